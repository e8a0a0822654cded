package com.garbevia.bestring.daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbevia.bestring.datamodel.BatchedTransaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatchedTransactionDaoTest {

    private static BatchedTransaction row(String id, BatchedTransaction.Type type) {
        BatchedTransaction bt = new BatchedTransaction();
        bt.setTransactionId(id);
        bt.setEncryptedTransaction("CAFE");
        bt.setType(type);
        return bt;
    }

    /** Rows queue in order, keep their type, and leave by example or by id. */
    @Test
    public void queueInsertCountDelete() throws Exception {
        BatchedTransactionDao dao = new BatchedTransactionDao(RuntimeEnvironment.getApplication());
        dao.save(row("T1", BatchedTransaction.Type.ADD));
        dao.save(row("T1", BatchedTransaction.Type.EMAIL));
        dao.save(row("T2", BatchedTransaction.Type.VOID));
        assertEquals(3, dao.getBatchedTransactionsCount());
        assertTrue(dao.isBatched("T1", BatchedTransaction.Type.EMAIL));
        assertFalse(dao.isBatched("T2", BatchedTransaction.Type.ADD));

        dao.deleteByExample(row("T1", BatchedTransaction.Type.ADD));
        BatchedTransaction first = dao.peek();
        assertEquals("T1", first.getTransactionId());
        assertEquals(BatchedTransaction.Type.EMAIL, first.getType());
        dao.delete(first);
        assertEquals(BatchedTransaction.Type.VOID, dao.peek().getType());
        assertEquals(1, dao.getBatchedTransactionsCount());
    }
}

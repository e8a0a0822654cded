/*
 * Keeps a local SQLite queue of batched transactions in the table batched_transactions of
 * fcs_transactions.db. Every public method locks on the class object, so all instances share one
 * lock. Each method opens the database, runs its work and closes it again, which means no
 * connection is kept between calls. Writes run inside a database transaction, and an insert or a
 * delete that removes at least one row sends the BATCHED_COUNT_CHANGED broadcast after the
 * transaction has ended.
 */
package com.garbevia.bestring.daos;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garbevia.bestring.datamodel.BatchedTransaction;
import com.garbevia.bestring.sqlitedatabase.AndroidDatabaseUpgrade;
import com.garbevia.bestring.sqlitedatabase.DatabaseStructureCreator;
import com.garbevia.bestring.sqlitedatabase.SQLiteException;

public class BatchedTransactionDao extends SQLiteOpenHelper {

	private static final String TAG = "BatchedTransactionDao";

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "fcs_transactions.db";

	private static final String ID_COLUMN = "id";
	private static final String TRANSACTION_ID_COLUMN = "transaction_id";
	private static final String ENCRYPTED_TRANSACTION_COLUMN = "encrypted_transaction";
	private static final String TYPE_COLUMN = "type";

	private Context mContext;

	public BatchedTransactionDao(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	private String getTableName() {
		return "batched_transactions";
	}

	/**
	 * On a new database this replays every upgrade step from version 0 up to DATABASE_VERSION, so
	 * creation and upgrade share one path.
	 */
	public void onCreate(SQLiteDatabase database) {
		synchronized (BatchedTransactionDao.class) {
			onUpgrade(database, 0, DATABASE_VERSION);
		}
	}

	public void onUpgrade(SQLiteDatabase database, int fromVersion,
		int targetVersion) {
		synchronized (BatchedTransactionDao.class) {
			// Runs each step in order, fromVersion+1 through targetVersion inclusive. For example,
			// going from 0 to 1 runs only step 1. A version with no matching case adds no
			// statements.
			for (int toVersion = fromVersion + 1; toVersion <= targetVersion; toVersion++) {
				AndroidDatabaseUpgrade androidDatabaseUpgrade = getDatabaseUpgradeExecutor(toVersion);
				if (androidDatabaseUpgrade != null) {
					androidDatabaseUpgrade
						.executeUpgradeStatements(database);
				}
			}
		}
	}

	/**
	 * Gets the database upgrade executor.
	 * 
	 * @param version
	 *            the version
	 * @return the database upgrade executor
	 */
	private AndroidDatabaseUpgrade getDatabaseUpgradeExecutor(int version) {
		synchronized (BatchedTransactionDao.class) {
			AndroidDatabaseUpgrade androidDatabaseUpgradeExecutor = null;
			switch (version) {
				case 1:
					// Version 1 creates the table structure.
					androidDatabaseUpgradeExecutor = new DatabaseStructureCreator();
					break;
			}
			return androidDatabaseUpgradeExecutor;
		}
	}

	public void save(BatchedTransaction batchedTransaction)
		throws SQLiteException {
		synchronized (BatchedTransactionDao.class) {
			SQLiteDatabase database = getWritableDatabase();
			database.beginTransaction();
			boolean insert = false;
			try {
				try {
					// insertOrThrow raises an SQLException on failure, which is rethrown as the
					// app's SQLiteException. setTransactionSuccessful is then skipped, so
					// endTransaction rolls the insert back.
					database.insertOrThrow(getTableName(), null, getContentValues(batchedTransaction));
					database.setTransactionSuccessful();
					insert = true;
				} catch (SQLException ge) {
					throw new SQLiteException(ge);
				}
			} finally {
				database.endTransaction();
				// Closes the database after every save, whether the insert worked or not.
				database.close();
			}
			// Broadcasts only after the transaction has ended, so receivers that re-count the rows
			// see the committed insert.
			if (insert) {
				Intent i = new Intent();
				i.setAction("com.garbevia.bestring.broadcast.BATCHED_COUNT_CHANGED");
				mContext.sendBroadcast(i);
			}
		}
	}

	public void delete(BatchedTransaction batchedTransaction) {
		synchronized (BatchedTransactionDao.class) {
			SQLiteDatabase database = getWritableDatabase();
			database.beginTransaction();
			int rowDeleted = 0;
			try {
				// Matches the row by its numeric id. Failures are only logged, rowDeleted stays 0
				// and no broadcast is sent.
				rowDeleted = database.delete(getTableName(), "id = "
						+ batchedTransaction.getId(), null);
				database.setTransactionSuccessful();
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
			} finally {
				database.endTransaction();
				database.close();
			}
			if (rowDeleted > 0) {
				Intent i = new Intent();
				i.setAction("com.garbevia.bestring.broadcast.BATCHED_COUNT_CHANGED");
				mContext.sendBroadcast(i);
			}
		}
	}

	public void deleteByExample(BatchedTransaction batchedTransaction) {
		synchronized (BatchedTransactionDao.class) {
			SQLiteDatabase database = getWritableDatabase();
			database.beginTransaction();
			int rowDeleted = 0;
			try {
				// Removes every row with the same transaction id and type. The type is compared as
				// the string form of showValue(), which matches how getContentValues stores it.
				rowDeleted = database.delete(getTableName(), TRANSACTION_ID_COLUMN + " = ? AND " + TYPE_COLUMN + " = ?",
					new String[]{batchedTransaction.getTransactionId(), String.valueOf(batchedTransaction.getType().showValue())});
				database.setTransactionSuccessful();
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
			} finally {
				database.endTransaction();
				database.close();
			}
			if (rowDeleted > 0) {
				Intent i = new Intent();
				i.setAction("com.garbevia.bestring.broadcast.BATCHED_COUNT_CHANGED");
				mContext.sendBroadcast(i);
			}
		}
	}

	public BatchedTransaction peek() {
		synchronized (BatchedTransactionDao.class) {
			BatchedTransaction retVal = null;
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			try {
				// Returns one row with no ORDER BY. On an empty table, getObject fails on the
				// unpositioned cursor, the exception is swallowed and null is returned.
				cursor = database.rawQuery("SELECT * FROM "
						+ getTableName() + " LIMIT 1", null);
				cursor.moveToFirst();
				retVal = getObject(cursor);
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				database.close();
			}
			return retVal;
		}
	}

	public long getBatchedTransactionsCount() {
		synchronized (BatchedTransactionDao.class) {
			SQLiteDatabase database = getReadableDatabase();
			long count = DatabaseUtils.queryNumEntries(database,
					getTableName());
			database.close();
			return count;
		}
	}

	public boolean isBatched(String transactionId, BatchedTransaction.Type type) {
		synchronized (BatchedTransactionDao.class) {
			SQLiteDatabase database = getReadableDatabase();
			long count = DatabaseUtils.queryNumEntries(database, getTableName(),
				TRANSACTION_ID_COLUMN + " = ? AND " + TYPE_COLUMN + " = ?",
				new String[] { transactionId, String.valueOf(type.showValue()) });
			database.close();
			// True when at least one row has this transaction id and type.
			return count > 0;
		}
	}

	private ContentValues getContentValues(BatchedTransaction batchedTransaction) {
		// The id column is not written here, so the database assigns it on insert.
		ContentValues cv = new ContentValues();
		cv.put(TRANSACTION_ID_COLUMN,
			batchedTransaction.getTransactionId());
		cv.put(ENCRYPTED_TRANSACTION_COLUMN,
			batchedTransaction.getEncryptedTransaction());
		cv.put(TYPE_COLUMN,
			batchedTransaction.getType().showValue());
		return cv;
	}

	private BatchedTransaction getObject(Cursor cursor) {
		BatchedTransaction batchedTransaction = new BatchedTransaction();
		batchedTransaction.setId(cursor.getInt(cursor
				.getColumnIndexOrThrow(ID_COLUMN)));
		batchedTransaction.setTransactionId(cursor.getString(cursor
				.getColumnIndexOrThrow(TRANSACTION_ID_COLUMN)));
		// The stored int is turned back into a Type through Type.getType. This mirrors the
		// showValue() written by getContentValues.
		batchedTransaction.setType(BatchedTransaction.Type.getType(cursor.getInt(cursor
			.getColumnIndexOrThrow(TYPE_COLUMN))));
		batchedTransaction
			.setEncryptedTransaction(cursor.getString(cursor
				.getColumnIndexOrThrow(ENCRYPTED_TRANSACTION_COLUMN)));
		return batchedTransaction;
	}

}

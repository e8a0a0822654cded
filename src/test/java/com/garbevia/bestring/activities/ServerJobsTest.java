/*
 * Runs sales, uploads, tag list downloads and stored-value lookups through the app's real code
 * against a local server from StandIns.app, and checks both what the app reports and what the
 * server received. setUp writes the CSV files the server serves from the temporary folder. It also
 * injects the app's dependencies into a LastTransactionActivity that is never started, so tests
 * can reach its transaction manager and product list. Replies arrive on the main looper, so await
 * idles it repeatedly until a condition holds, and process and upload both rely on await. Each
 * test starts its own server after writing its files, and tearDown stops it.
 */
package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.daos.BatchedTransactionDao;
import com.garbevia.bestring.datamodel.BatchedTransaction;
import com.garbevia.bestring.services.RFIDTagListService;
import com.garbevia.bestring.services.TransactionUploadService;
import com.garbevia.bestring.sqlitedatabase.RFIDDBManager;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.transaction.TransactionManager.TransactionResponse;
import com.garbevia.bestring.utilities.GeneralUtilities.RealTimeMode;
import com.garbevia.standin.AppServer;
import com.garbevia.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** The jobs that go through the app server, against its stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class ServerJobsTest {

    /**
     * A fresh folder for each test holds the CSV files the server reads, and JUnit deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These fields are created per test instance, after Robolectric has set up the application for
     * that test.
     */
    private final BestRingApp app = (BestRingApp) RuntimeEnvironment.getApplication();
    private final LastTransactionActivity probe = new LastTransactionActivity();
    /**
     * Reads the local queue of transactions waiting for upload; a count of zero means everything
     * queued was sent.
     */
    private final BatchedTransactionDao queue = new BatchedTransactionDao(app);
    /**
     * Only tests that start a server set this; it stays null otherwise, so tearDown skips it.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // Two tags for rfid_main_stage, 04A1B2C3 and 04FFFFFF. The realtime test expects the first
        // approved and the second declined, and the tag list test expects both rows.
        StandIns.write(new File(tmp.getRoot(), "tags/rfid_main_stage.csv"), "04A1B2C3,a@b.c,1234,1,0,0\n04FFFFFF,,,1,0,1");
        // A stored-value row for 04A1B2C3. Its 12.5 is the balance the lookup test expects shown
        // as $12.50.
        StandIns.write(new File(tmp.getRoot(), "storedvalue/rfid_main_stage.csv"), "04A1B2C3,null,null,1,0,0,0,0,null,12.5,1234,a@b.c,VISA");
        app.inject(probe);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** The product file of client Main Bar at event Main Stage, with the given settings, loaded. */
    private void menu(String settings) throws Exception {
        // The settings string is spliced in ahead of the discount element, so each test turns on
        // only the features it needs.
        StandIns.write(app.getFileStreamPath("main_bar.xml"), "<ClientProductList><Client>Main Bar</Client><Event>Main Stage</Event>"
                + settings + "<EmployeeDiscountPercentage>0</EmployeeDiscountPercentage><ItemList><Item>"
                + "<ItemDescription>Beer</ItemDescription><ItemPrice>5</ItemPrice><ItemSKU>1</ItemSKU></Item></ItemList>"
                + "<Category><CategoryName>Drinks</CategoryName><CategoryPage><PageName>1</PageName>"
                + "<CategoryItem>Beer</CategoryItem></CategoryPage></Category></ClientProductList>");
        // Loads the file into the probe's product list, so the settings take effect without
        // starting a menu activity.
        probe.mClientProducts.parseFromXMLFile(app, "main_bar.xml");
    }

    private static BestRingTransaction sale(RealTimeMode mode, String type, String tag) {
        BestRingTransaction sale = new BestRingTransaction();
        // nanoTime keeps transaction IDs distinct when one test makes several sales.
        sale.setTransactionID("C1-S1-" + System.nanoTime());
        sale.setEventName("Main Stage");
        sale.setRealTimeMode(mode);
        sale.setTransactionType(type);
        // A sale with no tag is flagged as cash.
        sale.setCash(tag == null);
        sale.setRFIDTag(tag);
        sale.setTotal(5.0);
        return sale;
    }

    /** Runs the main looper until the condition holds (replies come through it). */
    static <T> T await(Callable<T> value) throws Exception {
        // Up to 3000 rounds of looper work plus a 10 ms sleep, so roughly 30 seconds or more pass
        // before the wait gives up.
        for (int i = 0; i < 3000; i++) {
            T v = value.call();
            // Both null and Boolean.FALSE mean not yet. Any other value, such as a response object
            // or TRUE, ends the wait and is returned.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            // Idling runs the queued main-thread tasks that deliver replies; without it the polled
            // value would never change.
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to progress between idles.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private TransactionResponse process(BestRingTransaction sale) throws Exception {
        // The callback may run on another thread, so the reply is held in an AtomicReference that
        // await polls until it is non-null.
        AtomicReference<TransactionManager.Response> response = new AtomicReference<>();
        probe.mTransactionManager.processTransaction(app, sale, BatchedTransaction.Type.ADD).subscribe(response::set);
        return await(response::get).transactionResponse;
    }

    /** Runs the upload service until it stops itself. */
    private void upload() throws Exception {
        // startCommand runs the service's start logic once, with flags 0 and start id 1.
        ServiceController<TransactionUploadService> service = Robolectric.buildService(TransactionUploadService.class).create().startCommand(0, 1);
        // The service stopping itself is the signal that one upload pass is over.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service lets the next upload call build a fresh one.
        service.destroy();
    }

    @Test
    public void cashSaleInRealTimeModeIsSentAndAccepted() throws Exception {
        server = StandIns.app(tmp.getRoot());
        assertEquals(TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET, process(sale(RealTimeMode.ON, "CASH", null)));
        // This only checks that a start of the upload service was requested; the service does not
        // run until upload builds it.
        assertEquals(TransactionUploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        upload();
        // An empty queue after the pass means the server accepted the cash sale.
        assertEquals(0, queue.getBatchedTransactionsCount());
        // The server keeps each transaction body it received in order, so index 0 is this sale.
        assertTrue(server.transactions.get(0).contains("<Type>CASH</Type>"));
    }

    @Test
    public void saleWithServerDownIsQueuedThenUploaded() throws Exception {
        // the server is down: its port drops every connection
        ServerSocket down = StandIns.bind(() -> new ServerSocket(8080, 50, InetAddress.getByName("127.0.0.1")));
        // The accept loop runs on its own thread so the test can go on processing. Closing the
        // socket makes accept throw and ends the loop.
        new Thread(() -> {
            while (!down.isClosed()) {
                try {
                    down.accept().close();
                } catch (IOException closed) {
                    // the server comes back
                }
            }
        }).start();
        // In AUTO mode an unreachable server still yields logged-on-tablet, and the sale is
        // queued.
        assertEquals(TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET, process(sale(RealTimeMode.AUTO, "RFID", "04A1B2C3")));
        upload();
        // The first upload pass fails, so the sale stays queued.
        assertEquals(1, queue.getBatchedTransactionsCount());
        // Closing frees port 8080 before the working server binds it.
        down.close();
        server = StandIns.app(tmp.getRoot());
        // The second pass, with the server up, drains the queue.
        upload();
        assertEquals(0, queue.getBatchedTransactionsCount());
        assertTrue(server.transactions.get(0).contains("<RFIDTAG>04A1B2C3</RFIDTAG>"));
    }

    /** The server's rule reaches the sale: a known wristband is approved, a declined or unknown one declined. */
    @Test
    public void realTimeWristbandSalesGetTheServersAnswer() throws Exception {
        server = StandIns.app(tmp.getRoot());
        assertEquals(TransactionResponse.RESPONSE_TRANS_PROCESSED, process(sale(RealTimeMode.ON, "RFID", "04A1B2C3")));
        assertEquals(TransactionResponse.RESPONSE_TRANS_DECLINED, process(sale(RealTimeMode.ON, "RFID", "04FFFFFF")));
        // 04000000 appears in neither CSV file, so the server has no record of it.
        assertEquals(TransactionResponse.RESPONSE_TRANS_DECLINED, process(sale(RealTimeMode.ON, "RFID", "04000000")));
        // Realtime wristband sales get a direct answer, approved or declined, and none of them is
        // queued.
        assertEquals(0, queue.getBatchedTransactionsCount());
    }

    @Test
    public void tagListServiceFillsItsTableAndSettingsShowsTheCount() throws Exception {
        menu("<EnableRFID>yes</EnableRFID>");
        server = StandIns.app(tmp.getRoot());
        // Only create is called here; the test then waits for the service to stop itself, so its
        // work starts from creation.
        ServiceController<RFIDTagListService> service = Robolectric.buildService(RFIDTagListService.class).create();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Two rows, matching the two tag lines written in setUp, stored under the event's table
        // name.
        assertEquals(2, new RFIDDBManager(app, "rfid_main_stage").getCount());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView count = settings.findViewById(R.id.rfidCountTV);
        // The label is filled in asynchronously, so the test polls its text.
        await(() -> count.getText().toString().equals("RFID count: 2"));
    }

    @Test
    public void storedValueLookupShowsTheBalance() throws Exception {
        // Both RFID and stored-value currency are enabled for the lookup.
        menu("<EnableRFID>yes</EnableRFID><StoredValueCurrencyEnabled>yes</StoredValueCurrencyEnabled>");
        server = StandIns.app(tmp.getRoot());
        RFIDLookupActivity lookup = Robolectric.buildActivity(RFIDLookupActivity.class).setup().get();
        // Sends the tag-read broadcast with the UID extra; the lookup screen reacts by showing
        // that tag's balance.
        app.sendBroadcast(new Intent("com.garbevia.tools.device.RFID_TAG_READ").putExtra("com.garbevia.tools.device.EXTRA_UID", "04A1B2C3"));
        TextView balance = lookup.findViewById(R.id.storedValueCurrency);
        // The 12.5 from the stored-value CSV, formatted as dollars with two decimals.
        await(() -> balance.getText().toString().equals("$12.50"));
    }

    @Test
    public void lastTransactionScreenVoidsWithTheAdminCodeAndEmailsTheReceipt() throws Exception {
        // ModifyCode 4321 is the admin code the void dialog is given below.
        menu("<ModifyCode>4321</ModifyCode>");
        server = StandIns.app(tmp.getRoot());
        // A last transaction must exist before the last-transaction screen can void it or email
        // its receipt.
        assertEquals(TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET, process(sale(RealTimeMode.ON, "CASH", null)));

        Robolectric.buildActivity(LastTransactionActivity.class).setup().get().findViewById(R.id.buttonVoid).performClick();
        enter("4321");
        // The toast confirms the void before the email step starts.
        await(() -> "VOID CREATED".equals(ShadowToast.getTextOfLatestToast()));
        Robolectric.buildActivity(LastTransactionActivity.class).setup().get().findViewById(R.id.buttonSendEmail).performClick();
        enter("fan@example.com");
        // The test waits for two queued transactions; after upload the server has received the
        // void first and the receipt email second.
        await(() -> queue.getBatchedTransactionsCount() == 2);
        upload();
        assertEquals(0, queue.getBatchedTransactionsCount());
        assertTrue(server.transactions.get(0).contains("<TransactionType>VOID</TransactionType>"));
        assertTrue(server.transactions.get(1).contains("<ReceiptEmailAddress>fan@example.com</ReceiptEmailAddress>"));
    }

    private static void enter(String text) {
        // Both the admin-code prompt and the email prompt are single-field dialogs, so one helper
        // fills and confirms either.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.singleFieldEntry)).setText(text);
        dialog.findViewById(R.id.singleFieldOKButton).performClick();
    }
}

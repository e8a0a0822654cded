/*
 * Runs three periodic list services against a local HttpServer and checks what each one stores:
 * the stored-value tag table, the shared declined-card list, and the card-info table that
 * CCInfoManager reads. setUp binds the peer to the port in server_url, then writes and parses a
 * one-item menu so the services can find the event and the client. Each test sets reply before
 * run, which creates the service, idles the main looper until the service stops itself, and then
 * destroys it. Requests land in requests in arrival order, so index 0 is the first pass and index
 * 1 the second.
 */
package com.garbevia.bestring.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.daos.CCInfoManager;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.sqlitedatabase.RFIDStoredValueDBManager;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.standin.StandIns;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The list services against a small server peer on 127.0.0.1 at server_url. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class ListServicesTest {

    /**
     * Encrypts replies with key 1, the form the tests hand the services as list rows.
     */
    private final EncryptionUtilities eu = new EncryptionUtilities();
    private HttpServer peer;
    /** what the peer answers next, and the requests it got ("path?body") */
    private volatile String reply;
    /**
     * Written on the server's handler thread and read on the test thread, so adds are synchronized
     * on the list itself; each entry is the request URI, a '?', then the body.
     */
    private final List<String> requests = new ArrayList<>();
    private BestRingApp app;

    @Before
    public void setUp() throws Exception {
        app = (BestRingApp) RuntimeEnvironment.getApplication();
        // Taking the port from server_url lets the services reach this peer without changing their
        // configured URL; only the port is reused, and the host is fixed at 127.0.0.1.
        int port = Uri.parse(app.getString(R.string.server_url)).getPort();
        peer = StandIns.bind(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        // Every path is answered the same way, with status 200 and whatever reply holds when the
        // request arrives, so a test must set reply before run and can change it between passes.
        peer.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(exchange.getRequestURI() + "?" + body);
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // For the empty reply, a length of 0 makes HttpServer use chunked encoding, and
            // closing with nothing written still delivers an empty body.
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        peer.start();
        // the menu the list services read the event and client from, as ProductMenuActivity loads it
        StandIns.write(app.getFileStreamPath("main_bar.xml"), "<ClientProductList><Client>Main Bar</Client><Event>Main Stage</Event>"
                + "<EmployeeDiscountPercentage>0</EmployeeDiscountPercentage><ItemList><Item>"
                + "<ItemDescription>Beer</ItemDescription><ItemPrice>5</ItemPrice><ItemSKU>1</ItemSKU>"
                + "</Item></ItemList><Category><CategoryName>Drinks</CategoryName><CategoryPage>"
                + "<PageName>1</PageName><CategoryItem>Beer</CategoryItem></CategoryPage></Category>"
                + "</ClientProductList>");
        // A throwaway service instance is injected only to reach the injected menu object; parsing
        // main_bar.xml into it supplies the Main Stage event and the Main Bar client that the
        // later assertions look for.
        RFIDStoredValueListService probe = new RFIDStoredValueListService();
        app.inject(probe);
        probe.mClientProducts.parseFromXMLFile(app, "main_bar.xml");
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the listener at once, so the next test can bind the same port.
        peer.stop(0);
    }

    /** Runs the service once to its stopSelf, then destroys it, which re-arms its alarm. */
    private void run(Class<? extends Service> serviceClass) throws Exception {
        // create() runs onCreate; the loop then polls every 10 ms for up to 500 rounds, about 5
        // seconds, idling the main looper each time so callbacks the service posts there can run
        // and reach stopSelf.
        ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass).create();
        for (int i = 0; i < 500 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the service never stopped itself within the wait, rather than
        // destroying a service that is still working.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    /** The alarm onDestroy set is the one the callers cancel. */
    private void assertAlarmCancelledAsCallersDo(Class<? extends Service> serviceClass) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm is checked before cancelling, so a missing re-arm fails here and not at the
        // null check.
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
        // Cancel matches on the same service Intent, request code 0 and flags 0; if onDestroy
        // scheduled a different PendingIntent, the alarm would survive and the next assertion
        // would fail.
        am.cancel(PendingIntent.getService(app, 0, new Intent(app, serviceClass), 0));
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void storedValueListFillsTheStoredValueTable() throws Exception {
        // One stored-value row encrypted with key 1; of its values, the assertions use 12.5 as
        // loaded funds and 3 as the token counter.
        reply = eu.encrypt("04a1b2c3,null,null,1,0,0,3,0,5.0,12.5,null,null,VISA", 1);
        run(RFIDStoredValueListService.class);
        // The table name is derived from the menu's event name, so rows are found here only if the
        // service read Main Stage from the parsed menu.
        RFIDStoredValueDBManager db = new RFIDStoredValueDBManager(app, GeneralUtilities.getRFIDTableName("Main Stage"));
        // The row carries the tag in lower case, yet it is found by the upper-case form.
        assertEquals(12.5, db.getTagInfo("04A1B2C3").getLoadedFunds(), 0);
        assertAlarmCancelledAsCallersDo(RFIDStoredValueListService.class);

        // the next pass asks only for what changed since, and "NO UPDATES" keeps the rows
        reply = "NO UPDATES";
        run(RFIDStoredValueListService.class);
        // The first pass sends timestamp=0; the second must send some other value, which shows the
        // service kept a marker from the first reply.
        assertTrue(requests.get(0).contains("timestamp=0&"));
        assertFalse(requests.get(1).contains("timestamp=0&"));
        // NO UPDATES left the row as written, with the token counter still 3.
        assertEquals(3, db.getTagInfo("04A1B2C3").getTokenCounter());
    }

    @Test
    public void declinedCardListFillsTheSharedList() throws Exception {
        EncryptedPaymentData declined = new EncryptedPaymentData("4111111111111111", "JOHN DOE", "12", "30");
        EncryptedPaymentData other = new EncryptedPaymentData("5555555555554444", "JOHN DOE", "12", "30");
        DeclinedCardListService probe = new DeclinedCardListService();
        app.inject(probe);
        // Taken from the probe before run, so the assertions below see the list the service fills
        // only because both receive the same injected object.
        DeclinedCardList list = probe.mDeclinedCardList;
        // a JSON string, as the Retrofit call reads it
        reply = "\"" + declined.getEncryptedCardNumberAsString() + "\"";
        run(DeclinedCardListService.class);
        // The client name from the menu is sent form-encoded, with the space as '+'.
        assertTrue(requests.get(0).contains("ClientName=Main+Bar"));
        assertTrue(list.hasCardBeenDeclined(declined));
        // A different card with the same holder name stays undeclined.
        assertFalse(list.hasCardBeenDeclined(other));
        assertAlarmCancelledAsCallersDo(DeclinedCardListService.class);

        // A quoted NO UPDATES must keep the earlier entry rather than clear the list.
        reply = "\"NO UPDATES\"";
        run(DeclinedCardListService.class);
        assertTrue(list.hasCardBeenDeclined(declined));
    }

    @Test
    public void cardInfoListFillsTheTableCCInfoManagerReads() throws Exception {
        EncryptedPaymentData card = new EncryptedPaymentData("4111111111111111", "JOHN DOE", "12", "30");
        // The row id joins the encrypted last four digits and the encrypted last name with an
        // underscore; the lookup below uses the same id.
        String ccId = card.getEncryptedLastFourAsString() + "_" + card.getEncryptedLastNameAsString();
        String table = GeneralUtilities.getCCInfoTableName("Main Stage");
        // The email is encrypted on its own, and then the whole id,email row is encrypted again,
        // both with key 1.
        reply = eu.encrypt(ccId + "," + eu.encrypt("john@example.com", 1), 1);
        run(CCDataUpdateService.class);
        assertEquals("john@example.com", new CCInfoManager(app).getCreditCardInfo(ccId, table).getDecryptedEmailAddress());
        assertAlarmCancelledAsCallersDo(CCDataUpdateService.class);

        // the next pass sends the count already received, and "NO UPDATES" keeps the rows
        reply = "NO UPDATES";
        run(CCDataUpdateService.class);
        // The first pass sends counter=0, and the second sends counter=1 after one row arrived.
        assertTrue(requests.get(0).contains("counter=0&"));
        assertTrue(requests.get(1).contains("counter=1&"));
        assertEquals("john@example.com", new CCInfoManager(app).getCreditCardInfo(ccId, table).getDecryptedEmailAddress());

        // an empty reply ends the pass without asking again, and the counter stays for the next one
        reply = "";
        // The empty reply must still end in stopSelf within run's wait.
        run(CCDataUpdateService.class);
        reply = "NO UPDATES";
        run(CCDataUpdateService.class);
        // Four runs made four requests: the empty reply caused no extra request, and the pass
        // after it still sent counter=1.
        assertEquals(4, requests.size());
        assertTrue(requests.get(3).contains("counter=1&"));
    }
}

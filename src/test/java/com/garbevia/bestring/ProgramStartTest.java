/*
 * Drives the app the way Android starts it. The launcher intent opens LoginActivity, start waits
 * for the start-up sync to end, and each test then sets up files or stored data and checks what
 * the screens show. Each later screen is built from the intent the previous one started, so clicks
 * on the login and client menu screens lead on into the product menu.
 */
package com.garbevia.bestring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.activities.ClientMenuActivity;
import com.garbevia.bestring.activities.LoginActivity;
import com.garbevia.bestring.activities.ProductMenuActivity;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.daos.BatchedTransactionDao;
import com.garbevia.bestring.datamodel.BatchedTransaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileWriter;

/** The program as Android starts it: the application, then the launcher's login screen and on. */
@RunWith(RobolectricTestRunner.class)
public class ProgramStartTest {

    /** Starts the launcher activity the way the home screen does. */
    static LoginActivity start() {
        // Uses a MAIN/LAUNCHER intent aimed at LoginActivity, so the activity receives the intent
        // the home screen sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoginActivity.class.getName());
        // setup runs the activity through create, start and resume before the sync is awaited.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // the start syncs the menu files (festDemo); its end, here an error with no S3, comes back
        // on the main thread
        for (int i = 0; i < 300 && login.findViewById(R.id.sync_progress).isShown(); i++) {
            // Waits at most 300 × 100 ms, about 30 seconds, while the progress view shows; idling
            // the main looper lets the sync's result, posted to the main thread, run.
            SystemClock.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return login;
    }

    static TextView view(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    private static void write(Context context, String file, String text) throws Exception {
        // getFileStreamPath points into the app's private files directory, the same place
        // openFileInput reads from.
        try (FileWriter w = new FileWriter(context.getFileStreamPath(file))) {
            w.write(text);
        }
    }

    @Test
    public void startShowsTheLoginScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BestRingApp);
        // A stored lastSync value and one queued transaction are set up before start, so the login
        // screen has a sync time and a batched count of 1 to show.
        app.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putLong("lastSync", 1000L).commit();
        BatchedTransaction queued = new BatchedTransaction();
        queued.setTransactionId("T1");
        queued.setEncryptedTransaction("00");
        queued.setType(BatchedTransaction.Type.ADD);
        new BatchedTransactionDao(app).save(queued);

        LoginActivity login = start();

        assertEquals("BestRing Version 4.20.41", view(login, R.id.titleTextView).getText().toString());
        assertTrue(view(login, R.id.lastSyncTextView).getText().toString().startsWith("Last sync: "));
        assertEquals("Batched transactions: 1", view(login, R.id.batchedTextView).getText().toString());
        assertTrue(view(login, R.id.batchedTextView).isShown());
    }

    @Test
    public void loginOpensTheClientMenuOnlyForAKnownClientCode() throws Exception {
        LoginActivity login = start();
        // Written after start and before the click, and only for code 1234, so 9999 has no menu
        // file.
        write(login, "menulist_1234.xml", "<Menu><ClientList><Client>Main Bar</Client></ClientList></Menu>");
        view(login, R.id.loginClientCode).setText("9999");
        view(login, R.id.loginButton).performClick();
        // An unknown code must give an error dialog and start no activity.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Invalid client code", shadowOf(alert).getMessage().toString());
        assertTrue(shadowOf(login).getNextStartedActivity() == null);

        view(login, R.id.loginClientCode).setText("1234");
        view(login, R.id.loginButton).performClick();
        // A known code starts ClientMenuActivity; the test takes that intent and builds the
        // activity itself.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ClientMenuActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pickedClientOpensItsProductMenuAndAProductUpdatesTheCartTotal() throws Exception {
        LoginActivity login = start();
        write(login, "menulist_1234.xml", "<Menu><ClientList><Client>Main Bar</Client></ClientList></Menu>");
        // Holds three items in two categories: Drinks lists Beer and Water on page 1, and Food
        // lists Chips.
        write(login, "main_bar.xml", "<ClientProductList><Client>Main Bar</Client><Event>Main Stage</Event>"
                + "<EmployeeDiscountPercentage>0</EmployeeDiscountPercentage><ItemList>"
                + "<Item><ItemDescription>Beer</ItemDescription><ItemPrice>5.50</ItemPrice><ItemSKU>99910001</ItemSKU></Item>"
                + "<Item><ItemDescription>Water</ItemDescription><ItemPrice>2</ItemPrice><ItemSKU>99910002</ItemSKU></Item>"
                + "<Item><ItemDescription>Chips</ItemDescription><ItemPrice>3</ItemPrice><ItemSKU>99910003</ItemSKU></Item>"
                + "</ItemList><Category><CategoryName>Drinks</CategoryName><CategoryPage><PageName>1</PageName>"
                + "<CategoryItem>Beer</CategoryItem><CategoryItem>Water</CategoryItem></CategoryPage></Category>"
                + "<Category><CategoryName>Food</CategoryName><CategoryPage><PageName>1</PageName><CategoryItem>Chips</CategoryItem></CategoryPage></Category>"
                + "</ClientProductList>");
        view(login, R.id.loginClientCode).setText("1234");
        view(login, R.id.loginButton).performClick();

        ClientMenuActivity clients = Robolectric.buildActivity(ClientMenuActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) clients.findViewById(R.id.menuButtonGV);
        // Clicks the first button, the only client, Main Bar.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

        ProductMenuActivity menu = Robolectric.buildActivity(ProductMenuActivity.class,
                shadowOf(clients).getNextStartedActivity()).setup().get();
        // Two categories, and the grid shows the two products of the first category, Drinks.
        assertEquals(2, ((ListView) menu.findViewById(R.id.category_list)).getAdapter().getCount());
        GridView products = (GridView) menu.findViewById(R.id.product_list);
        assertEquals(2, products.getAdapter().getCount());
        // Clears first, so the total starts at $0.00.
        view(menu, R.id.clearButton).performClick();
        assertEquals("$0.00", view(menu, R.id.payButtonTotal).getText().toString());

        // Two clicks on position 0, Beer at 5.50, give 2 × 5.50 = $11.00 and an item count of 2.
        products.performItemClick(null, 0, 0);
        products.performItemClick(null, 0, 0);
        assertEquals("$11.00", view(menu, R.id.payButtonTotal).getText().toString());
        assertTrue(view(menu, R.id.payButtonItemsCount).getText().toString().contains("2"));
    }
}

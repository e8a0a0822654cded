/*
 * Exercises TabHomeActivity's open-tab screen: listing and searching tabs, closing them with admin
 * codes, putting the shared cart on a new, swiped or selected tab, and merging tabs. tabHome saves
 * each tab through BestRingTab.addCart with the singleton ShoppingCart before building the
 * activity, so the screen lists them on setup. click and row work through the list adapter
 * directly. logged polls because the transaction manager records transactions on a pool thread.
 * Several tests chain steps on one activity, so each assertion depends on the state the previous
 * step left.
 */
package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.daos.BatchedTransactionDao;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.garbevia.standin.printer.StarPrinterStandIn;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.userinterface.TabMergeDestinationDialog;
import com.garbevia.standin.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class TabHomeActivityTest {

    /** Named tabs and card tabs ("number/name") of one beer each, saved as the tab screen saves them. */
    static TabHomeActivity tabHome(String... tabs) {
        // The client name is set before any tab is saved or the activity is built.
        Application app = RuntimeEnvironment.getApplication();
        LoginInfo.setClientName(app, "Main Bar");
        ClientProducts menu = new ClientProducts();
        // ShoppingCart is a process-wide singleton shared with the activity. It is cleared before
        // each tab and once more at the end, so the test starts with an empty cart.
        ShoppingCart cart = ShoppingCart.getInstance();
        cart.setMenu(menu);
        for (String tab : tabs) {
            cart.clear();
            cart.addProductItem(beer());
            // A string with a slash becomes a card tab built from number and name plus fixed
            // remaining card fields; without a slash it becomes a named tab.
            String[] card = tab.split("/");
            (card.length == 1 ? new BestRingTab(app, tab, true, true, menu)
                    : new BestRingTab(new EncryptedPaymentData(card[0], card[1], "12", "40"), true, menu)).addCart(app);
        }
        cart.clear();
        return Robolectric.buildActivity(TabHomeActivity.class).setup().get();
    }

    static ProductItem beer() {
        ProductItem beer = new ProductItem();
        beer.setDescription("Beer");
        beer.setPrice(10.0);
        return beer;
    }

    static void click(ListView list, int position) {
        // Building the row view and passing it to performItemClick fires the list's item-click
        // listener as a tap would, with the position also used as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String row(ListView list, int position) {
        // Each call builds a fresh row view from the adapter, so this works for rows that were
        // never laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.BestRingTabName)).getText().toString();
    }

    @Test
    public void openTabsAreListedSearchedByNameAndCardTypeAndShownAgain() {
        // Two named tabs and two card tabs. Row 2 shows a card tab as surname, first name and the
        // last four digits.
        TabHomeActivity activity = tabHome("Ann", "Bob", "4111111111111111/JOHN SMITH", "5555555555554444/MARY JONES");
        ListView tabs = (ListView) activity.findViewById(R.id.BestRingTabList);
        assertEquals(4, tabs.getCount());
        assertEquals("JONES, MARY 4444", row(tabs, 2));
        click(tabs, 0);
        EditText name = (EditText) activity.findViewById(R.id.BestRingTabNameEntry);
        EditText type = (EditText) activity.findViewById(R.id.BestRingTabCardTypeEntry);
        // Filtering by card type MC leaves only one of the two card tabs.
        type.setText("MC");
        activity.findViewById(R.id.BestRingTabSearchButton).performClick();
        assertEquals(1, tabs.getCount());
        click(tabs, 0);
        // the card tab alone is selected: it can be paid, not walked
        assertTrue(activity.findViewById(R.id.BestRingTabPaymentButton).isEnabled());
        assertFalse(activity.findViewById(R.id.BestRingTabCloseButton).isEnabled());

        // The name filter o keeps three tabs, including both upper-case card names, so the match
        // ignores case. Ann drops out.
        name.setText("o");
        type.setText("");
        activity.findViewById(R.id.BestRingTabSearchButton).performClick();
        assertEquals(3, tabs.getCount());
        click(tabs, 0);
        click(tabs, 2);
        // Rows 0 and 2 of the filtered list are selected, and the merge dialog offers exactly
        // those two as destinations.
        activity.findViewById(R.id.BestRingTabMergeButton).performClick();
        ListView merging = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.tabMergeList);
        assertEquals("Bob", merging.getItemAtPosition(0));
        assertEquals("SMITH, JOHN 1111", merging.getItemAtPosition(1));
        // The dialog is dismissed without merging, so the next search runs over unchanged tabs.
        ShadowDialog.getLatestDialog().dismiss();
        // Lower-case visa still matches one card tab, so the type search also ignores case.
        type.setText("visa");
        activity.findViewById(R.id.BestRingTabSearchButton).performClick();
        assertEquals(1, tabs.getCount());
        assertEquals("SMITH, JOHN 1111", row(tabs, 0));

        // Show all restores the full list and empties the name field.
        activity.findViewById(R.id.BestRingTabShowAllButton).performClick();
        assertEquals(4, tabs.getCount());
        assertEquals("", name.getText().toString());
    }

    /** Types code into the latest admin-code dialog: OK stays off for a wrong one. */
    static void adminCode(String code) {
        Dialog d = ShadowDialog.getLatestDialog();
        EditText field = (EditText) d.findViewById(R.id.singleFieldEntry);
        // Appending a digit produces a wrong code for any code passed in.
        field.setText(code + "0");
        assertFalse(d.findViewById(R.id.singleFieldOKButton).isEnabled());
        field.setText(code);
        d.findViewById(R.id.singleFieldOKButton).performClick();
    }

    /** The transaction manager batches, then keeps the transaction as its last, on a pool thread. */
    static void logged(TabHomeActivity activity, BatchedTransactionDao batch, long count, String status) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, until the batch reaches count and
        // the last transaction has the expected status. The asserts after the loop then report
        // which part failed.
        for (int i = 0; i < 250 && (batch.getBatchedTransactionsCount() < count || activity.mTransactionManager.getLastTransaction() == null
                || !status.equals(activity.mTransactionManager.getLastTransaction().getTabStatus())); i++) {
            Thread.sleep(20);
        }
        assertEquals(count, batch.getBatchedTransactionsCount());
        assertEquals(status, activity.mTransactionManager.getLastTransaction().getTabStatus());
    }

    @Test
    public void closingTabsNeedsTheAdminCodesAndLogsEach() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Five tabs: four for the close actions and one left over for the discount and delete
        // steps.
        TabHomeActivity activity = tabHome("Ann", "Bob", "Cy", "Di", "Ed");
        // ModifyCode 1234 covers comp, spill, void, walk and discount, while RemoveCode 9999
        // covers delete.
        StandIns.write(app.getFileStreamPath("main_bar.xml"), "<ClientProductList><Client>Main Bar</Client><Event>Fest</Event>"
                + "<EmployeeDiscountPercentage>0</EmployeeDiscountPercentage><ModifyCode>1234</ModifyCode><RemoveCode>9999</RemoveCode>"
                + "<ItemList><Item><ItemDescription>Beer</ItemDescription><ItemPrice>10</ItemPrice><ItemSKU>1</ItemSKU></Item></ItemList>"
                + "<Category><CategoryName>Drinks</CategoryName><CategoryPage><PageName>1</PageName>"
                + "<CategoryItem>Beer</CategoryItem></CategoryPage></Category></ClientProductList>");
        // The activity was built before this file existed, so the file is parsed into its own
        // product list afterwards.
        activity.mClientProducts.parseFromXMLFile(app, "main_bar.xml");
        ListView tabs = (ListView) activity.findViewById(R.id.BestRingTabList);
        BatchedTransactionDao batch = new BatchedTransactionDao(app);
        // Expected counts are taken relative to whatever the queue already held.
        long logged = batch.getBatchedTransactionsCount();
        // Buttons and expected tab statuses are paired by index.
        int[] buttons = {R.id.BestRingTabCompButton, R.id.BestRingTabSpillButton, R.id.BestRingTabVoidButton, R.id.BestRingTabCloseButton};
        String[] statuses = {"COMPED", "SPILLED", "VOIDED", "WALKED"};
        for (int i = 0; i < 4; i++) {
            click(tabs, 0);
            activity.findViewById(buttons[i]).performClick();
            // Walking a tab first asks for confirmation. Accepting it and idling the looper brings
            // up the admin-code dialog.
            if (i == 3) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            adminCode("1234");
            // Each close adds exactly one queued transaction, so the expected count rises by one
            // per round.
            logged(activity, batch, ++logged, statuses[i]);
            // The closed tab leaves the list, so 4, 3, 2 and then 1 tabs remain after rounds 0 to
            // 3.
            assertEquals(4 - i, tabs.getCount());
        }
        // The last transaction is the walk, and its XML marks the tab as walked.
        assertTrue(activity.mTransactionManager.getLastTransaction().toXMLString().contains("<WalkedTab>YES"));

        click(tabs, 0);
        activity.findViewById(R.id.BestRingTabDiscountButton).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.duelFieldEntry1)).setText("1234");
        EditText percent = (EditText) d.findViewById(R.id.duelFieldEntry2);
        percent.setText("20");
        // setText does not reach key listeners, so a key-up event is dispatched as well.
        percent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
        d.findViewById(R.id.duelFieldOKButton).performClick();
        // 20 percent off one beer at 10.00 leaves 8.00.
        assertEquals("1 Item(s) DISCOUNTED $8.00", ((TextView) tabs.getAdapter().getView(0, null, tabs)
                .findViewById(R.id.BestRingTabStatus)).getText().toString());

        click(tabs, 0);
        activity.findViewById(R.id.BestRingTabDeleteButton).performClick();
        // Delete takes the RemoveCode, not the ModifyCode.
        adminCode("9999");
        logged(activity, batch, ++logged, "DELETED");
        activity.findViewById(R.id.BestRingTabShowAllButton).performClick();
        // With the last tab deleted, show all finds none.
        assertEquals(0, tabs.getCount());
    }

    @Test
    public void cartGoesOnANewNamedTabASwipedCardTabOrTheSelectedTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Adds a USB device with permission granted before FCSDeviceManager.init, so the device
        // manager finds a device; the ids are used as given.
        shadowOf(usb).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/2", 1155, 22352, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[0], "s", false, false, false, false, false).build(new IUsbSerialReader.Default()), true);
        FCSDeviceManager.init(app);
        ReceiptPrinter star = new ReceiptPrinter();
        star.setIpAddress("TCP:127.0.0.1");
        star.setPrinterMacAddress("00:11:62:5a:10:01");
        star.setPrinterStatus("Printer:Online");
        star.setPrinterModel(PrinterModel.STAR);
        // Saves a STAR-model printer at a local TCP target, so receipts go to the printer object
        // started next, whose jobs the test reads.
        StarPrinterUtilities.savePrinterInfo(app, star);
        StarPrinterStandIn printer = StandIns.bind(() -> new StarPrinterStandIn("127.0.0.1").start());
        // The finally block closes the printer even when an assertion fails, freeing its port.
        try {
            TabHomeActivity activity = tabHome("Ann");
            ShoppingCart cart = ShoppingCart.getInstance();
            cart.addProductItem(beer());
            activity.findViewById(R.id.BestRingTabCreateButton).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.singleFieldEntry)).setText("Zed");
            d.findViewById(R.id.singleFieldOKButton).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The work runs off the main thread, so the loop alternates sleeping and idling for up
            // to ten seconds until the activity finishes.
            for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The printed job is decoded as ISO-8859-1 and must carry the new tab's name.
            assertTrue(new String(printer.jobs().get(0), "ISO-8859-1").contains("TAB NAME: Zed"));
            // Putting the cart on a tab empties the shared cart.
            assertEquals(0, cart.getItemsCounter());
            activity.onPause(); // as a finished screen is, so it hears no more swipes

            activity = Robolectric.buildActivity(TabHomeActivity.class).setup().get();
            cart.addProductItem(beer());
            shadowOf(Looper.getMainLooper()).idle();
            // A swipe through the swipe controller while the cart holds a beer; the card data is
            // used as given.
            EmvSwipeReader.getEmvSwipeController().swipeCard("%B4761739001010010^DOE/JOHN^4012101000000?;4761739001010010=40121010000?");
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            activity.onPause();

            activity = Robolectric.buildActivity(TabHomeActivity.class).setup().get();
            cart.addProductItem(beer());
            ListView tabs = (ListView) activity.findViewById(R.id.BestRingTabList);
            // The swiped card tab is at row 1, shown as surname, first name and last four digits.
            assertEquals("DOE, JOHN 0010", row(tabs, 1));
            click(tabs, 0);
            // The cart goes onto the selected first tab, and the prompt is answered negative.
            activity.findViewById(R.id.BestRingTabAddButton).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Three open tabs: the first now has two beers, the card tab has one, and Zed comes
            // last.
            ArrayList<BestRingTab> open = activity.openTabs.getTabs(true, activity);
            assertEquals(3, open.size());
            assertEquals(2, open.get(0).getProductsCounter());
            assertEquals(1, open.get(1).getProductsCounter());
            assertEquals("Zed", open.get(2).getTabID());
        } finally {
            printer.close();
        }
    }

    @Test
    public void mergeDestinationMergesTheSelectedTabs() {
        // Three tabs, of which the first and last are selected, so the merge dialog offers two
        // destinations.
        TabHomeActivity activity = tabHome("Ann", "Bob", "Cy");
        ListView tabs = (ListView) activity.findViewById(R.id.BestRingTabList);
        click(tabs, 0);
        click(tabs, 2);
        activity.findViewById(R.id.BestRingTabMergeButton).performClick();
        TabMergeDestinationDialog dialog = (TabMergeDestinationDialog) ShadowDialog.getLatestDialog();
        ListView destinations = (ListView) dialog.findViewById(R.id.tabMergeList);
        assertEquals(2, destinations.getCount());
        // Picks the second destination, the last tab, passing no view.
        destinations.performItemClick(null, 1, 1);
        dialog.findViewById(R.id.tabMergeOKButton).performClick();

        // Two tabs remain: the untouched middle one with one beer, and the merged tab, whose ID
        // contains Cy, with both beers.
        ArrayList<BestRingTab> left = activity.openTabs.getTabs(true, activity);
        assertEquals(2, left.size());
        assertTrue(left.get(1).getTabID().contains("Cy"));
        assertEquals(2, left.get(1).getProductsCounter());
        assertEquals(1, left.get(0).getProductsCounter());
    }
}

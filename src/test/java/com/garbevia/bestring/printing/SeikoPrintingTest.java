package com.garbevia.bestring.printing;

import android.app.Activity;

import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities.PrintOption;
import com.garbevia.standin.printer.SeikoPrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SeikoPrintingTest implements PrintStarPrinterReceiptTaskListener {

    private static final String CUT = "\u001dVB\u0000", DRAWER = "\u0010\u0014\u0001\u0000\u0004";

    private Activity activity;
    private SeikoPrinterStandIn printer;
    private String result;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReceiptPrinter seiko = new ReceiptPrinter();
        seiko.setIpAddress("127.0.0.1");
        seiko.setPrinterMacAddress("00:40:1A:10:20:1A");
        seiko.setPrinterModel(PrinterModel.SIIE);
        seiko.setPrinterStatus("Online");
        StarPrinterUtilities.savePrinterInfo(activity, seiko);
        printer = new SeikoPrinterStandIn("127.0.0.1", "RP-E10").start(false);
    }

    @After
    public void tearDown() {
        printer.close();
    }

    @Override
    public void printReceiptComplete(PrintOption option, String result) {
        this.result = result;
    }

    /** Runs a print through the app's print dispatch and gives what the printer received meanwhile. */
    private String print(Runnable print) throws Exception {
        int before = printer.received().length;
        print.run();
        assertEquals("SUCCESS", Sales.await(() -> result));
        String all = Sales.text(printer.received());
        return all.substring(before);
    }

    @Test
    public void saleReceiptPrintsMerchantCopyThenDrawerThenCustomerCopy() throws Exception {
        String got = print(() -> GeneralUtilities.printReceipt(Sales.sale(activity), activity, this, Sales.menu()));
        int merchant = got.indexOf("*** MERCHANT COPY ***"), drawer = got.indexOf(DRAWER), customer = got.indexOf("*** CUSTOMER COPY ***");
        assertTrue(got.contains("Burger") && merchant > 0 && merchant < drawer && drawer < customer && got.indexOf(CUT, customer) > 0);
    }

    @Test
    public void cashDrawerOpens() throws Exception {
        assertTrue(print(() -> GeneralUtilities.openCashDrawer(activity, this, Sales.menu())).contains(DRAWER + "\u0012q\u000f"));
    }

    @Test
    public void tabBillAndLastTabItemsPrint() throws Exception {
        BestRingTab tab = new BestRingTab(activity, "Table 5", true, false, Sales.menu());
        tab.getItems().addAll(Sales.items());
        String bill = print(() -> GeneralUtilities.printTab(tab, Sales.sale(activity), activity, this, Sales.menu()));
        assertTrue(bill.contains("TAB ID: Table 5") && bill.contains("*** TAB SUMMARY ***") && bill.contains(CUT));
        result = null;
        String items = print(() -> GeneralUtilities.printLastTabItems("42", tab, Sales.items(), activity, this, Sales.menu()));
        assertTrue(items.contains("TAB NAME: Table 5") && items.contains("Items Sold: 3") && items.contains("Fries"));
    }
}

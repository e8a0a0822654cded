package com.garbevia.bestring.printing;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.activities.PrinterSetupActivity;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.userinterface.PrinterSelectionDialog;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.garbevia.standin.printer.SeikoPrinterStandIn;
import com.garbevia.standin.printer.StarPrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.NetworkInterface;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Printer searches broadcast, so this runs only inside the network namespace .ci/netns makes
 * (lo and the veth pair nsa/nsb, nothing else): .ci/netns mvn -o test-compile surefire:test -Dtest='*InNetns'
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class PrinterSetupSearchInNetns {

    private StarPrinterStandIn star;
    private SeikoPrinterStandIn seiko;
    private PrinterSetupActivity activity;

    @Before
    public void setUp() throws Exception {
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            assertTrue("not inside .ci/netns: " + i.getName(), i.getName().matches("lo|nsa|nsb"));
        }
        star = new StarPrinterStandIn("127.0.0.1").start(true);
        seiko = new SeikoPrinterStandIn("127.0.0.2", "RP-D10").start(true);
        activity = Robolectric.buildActivity(PrinterSetupActivity.class).setup().get();
        activity.findViewById(R.id.searchPrintersButton).performClick();
    }

    @After
    public void tearDown() {
        star.close();
        seiko.close();
    }

    @Test
    public void searchFindsThePrintersAndPickingOneSavesAndShowsIt() throws Exception {
        PrinterSelectionDialog found = Sales.await(() -> ShadowDialog.getLatestDialog() instanceof PrinterSelectionDialog
                ? (PrinterSelectionDialog) ShadowDialog.getLatestDialog() : null);
        ListView list = found.findViewById(R.id.printerList);
        String rows = "";
        for (int i = 0; i < list.getCount(); i++) rows += list.getItemAtPosition(i) + "\n";
        assertTrue(rows, rows.contains("0.1   TCP:127.0.0.1   STAR   Printer:Online"));
        int seikoRow = 0;
        while (seikoRow < list.getCount() && !"0.2   127.0.0.2   SIID   Online".equals(list.getItemAtPosition(seikoRow))) seikoRow++;
        list.performItemClick(null, seikoRow, seikoRow);

        ReceiptPrinter saved = StarPrinterUtilities.getPrinterInfo(activity);
        assertEquals(PrinterModel.SIID, saved.getPrinterModel());
        assertEquals("00:40:1A:10:20:1C", saved.getPrinterMacAddress());
        assertEquals("127.0.0.2", ((TextView) activity.findViewById(R.id.printerIPAddressValue)).getText().toString());
        assertEquals("0.2", ((TextView) activity.findViewById(R.id.printerNameValue)).getText().toString());
    }

    @Test
    public void cancelledSearchShowsNoResult() throws Exception {
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.findViewById(R.id.progressIndicatorCancelButton).performClick();
        assertTrue(!progress.isShowing());
        Thread.sleep(8000);
        Sales.await(() -> true);
        assertNull(ShadowDialog.getLatestDialog() == progress ? null : ShadowDialog.getLatestDialog());
    }
}

package com.garbevia.bestring.printing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.activities.PrinterSetupActivity;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.garbevia.standin.printer.SeikoPrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class PrinterSetupActivityTest {

    @Test
    public void clearPrinterImageMemoryOnTheSavedSeiko() throws Exception {
        ReceiptPrinter seiko = new ReceiptPrinter();
        seiko.setIpAddress("127.0.0.1");
        seiko.setPrinterMacAddress("00:40:1A:10:20:1C");
        seiko.setPrinterModel(PrinterModel.SIID);
        seiko.setPrinterStatus("Online");
        StarPrinterUtilities.savePrinterInfo(RuntimeEnvironment.getApplication(), seiko);
        try (SeikoPrinterStandIn printer = new SeikoPrinterStandIn("127.0.0.1", "RP-D10").start(false)) {
            PrinterSetupActivity activity = Robolectric.buildActivity(PrinterSetupActivity.class).setup().get();
            assertEquals("127.0.0.1", ((TextView) activity.findViewById(R.id.printerIPAddressValue)).getText().toString());

            activity.findViewById(R.id.clearPrinterImageMemory).performClick();
            AlertDialog done = Sales.await(() -> {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                return latest instanceof ProgressDialog ? null : latest;
            });
            assertEquals("Process successful", shadowOf(done).getMessage().toString());
            assertTrue(Sales.text(printer.received()).contains("\u001d(L\u0005\u00000ACLR"));
        }
    }
}

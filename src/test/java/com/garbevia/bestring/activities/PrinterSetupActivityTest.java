/*
 * Drives the kitchen printer setup dialog of PrinterSetupActivity under Robolectric and checks the
 * shared preferences file after each step. The test clicks the setup button, types a URL, picks a
 * model and saves, then reopens the dialog and disables the printer. The second half depends on
 * the values the first half saved.
 */
package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.userinterface.CUPSPrinterSetupDetailsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class PrinterSetupActivityTest {

    @Test
    public void kitchenPrinterSavedWithAParsableUrlThenDisabled() {
        PrinterSetupActivity activity = Robolectric.buildActivity(PrinterSetupActivity.class).setup().get();
        // The test reads the same preference file the activity writes. If the name differed from
        // the activity's, every read would return its default and the asserts would fail.
        SharedPreferences prefs = activity.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        activity.findViewById(R.id.setupKitchenPrinter).performClick();
        // getLatestDialog returns the most recently shown dialog, which is the one the click just
        // opened.
        CUPSPrinterSetupDetailsDialog dialog = (CUPSPrinterSetupDetailsDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.findViewById(R.id.cupsSaveButton).isEnabled());
        ((EditText) dialog.findViewById(R.id.cupsPrinterUrl)).setText("http://127.0.0.1:631/printers/kitchen");
        dialog.findViewById(R.id.cupsModelSIID).performClick();
        dialog.findViewById(R.id.cupsSaveButton).performClick();
        assertTrue(prefs.getBoolean("kitchen_printer_enabled", false));
        assertEquals("http://127.0.0.1:631/printers/kitchen", prefs.getString("kitchen_printer_url", ""));
        // The model is stored as the enum ordinal, so the fallback value only matters if the key
        // is missing.
        assertEquals(PrinterModel.SIID.ordinal(), prefs.getInt("kitchen_printer_model", 2));

        activity.findViewById(R.id.setupKitchenPrinter).performClick();
        // Reopening shows a new dialog, so the reference must be fetched again; its URL field is
        // filled from the saved preferences.
        dialog = (CUPSPrinterSetupDetailsDialog) ShadowDialog.getLatestDialog();
        assertEquals("http://127.0.0.1:631/printers/kitchen",
                ((EditText) dialog.findViewById(R.id.cupsPrinterUrl)).getText().toString());
        dialog.findViewById(R.id.cupsDisableButton).performClick();
        // With a fallback of true, this passes only if disabling writes false explicitly, while
        // the URL key itself is removed.
        assertFalse(prefs.getBoolean("kitchen_printer_enabled", true));
        assertFalse(prefs.contains("kitchen_printer_url"));
    }
}

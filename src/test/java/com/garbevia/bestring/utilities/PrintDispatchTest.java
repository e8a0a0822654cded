/*
 * Checks that openCashDrawer picks its path from the printer saved with StarPrinterUtilities and
 * reports back through the listener with OPEN_CASH_DRAWER_TASK in all three cases. With nothing
 * saved, the answer comes at once as NO_PRINTER_SELECTED. With a SIIE printer no dialog is shown,
 * with a STAR printer a ProgressDialog is, and both end in a result other than SUCCESS.
 */
package com.garbevia.bestring.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities.PrintOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Nothing listens on 127.0.0.1:9100 here, so every print fails, and the listener must hear it. */
@RunWith(RobolectricTestRunner.class)
public class PrintDispatchTest {

	/**
	 * Last values the listener received; save clears them, so awaitResult waits for the next call
	 * and not an old one.
	 */
	private PrintOption option;
	private String result;

	@Test
	public void savedPrinterChoosesStarOrSeikoAndListenerAlwaysHears() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ClientProducts cp = new ClientProducts();

		// The result is asserted straight after the call with no waiting, so this path must call
		// the listener synchronously.
		GeneralUtilities.openCashDrawer(activity, this::heard, cp);
		assertEquals(PrintOption.OPEN_CASH_DRAWER_TASK, option);
		assertEquals(GeneralUtilities.NO_PRINTER_SELECTED, result);

		save(activity, PrinterModel.SIIE, "127.0.0.1");
		GeneralUtilities.openCashDrawer(activity, this::heard, cp);
		awaitResult();
		// The SIIE path shows no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(PrintOption.OPEN_CASH_DRAWER_TASK, option);
		assertNotEquals("SUCCESS", result);

		// The Star address carries a TCP: prefix, and the SIIE one does not.
		save(activity, PrinterModel.STAR, "TCP:127.0.0.1");
		GeneralUtilities.openCashDrawer(activity, this::heard, cp);
		// Checked before waiting, while the job is still running.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		awaitResult();
		assertEquals(PrintOption.OPEN_CASH_DRAWER_TASK, option);
		assertNotEquals("SUCCESS", result);
	}

	/**
	 * Passed as this::heard, it serves as the print listener.
	 */
	private void heard(PrintOption option, String result) {
		this.option = option;
		this.result = result;
	}

	private void save(Activity activity, PrinterModel model, String address) {
		ReceiptPrinter printer = new ReceiptPrinter();
		printer.setPrinterModel(model);
		printer.setIpAddress(address);
		printer.setPrinterMacAddress("00:11:62:00:00:01");
		printer.setPrinterStatus("Online");
		StarPrinterUtilities.savePrinterInfo(activity, printer);
		option = null;
		result = null;
	}

	private void awaitResult() throws InterruptedException {
		// Up to 600 rounds of 50 ms, about 30 seconds, idling the main looper each time so results
		// posted there are delivered; the caller's assertions catch a timeout.
		for (int i = 0; i < 600 && result == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

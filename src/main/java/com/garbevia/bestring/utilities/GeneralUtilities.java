package com.garbevia.bestring.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.brilavik.sdk.thermalprinter.PrinterManager;
import com.garbevia.bestring.R;
import com.garbevia.bestring.asynctask.PrintStarPrinterReceiptTask;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.datamodel.ShoppingCartItem;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionCounter;
import com.garbevia.bestring.utilities.seikoprinter.SeikoPrinterUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities.PrintOption;

import java.io.File;
import java.util.ArrayList;

/**
 * Static helpers shared by the screens, the data classes and the services.
 */
public class GeneralUtilities {

	/** How transactions reach the server: always at once, always batched, or at once when possible */
	public enum RealTimeMode {
		ON,
		OFF,
		AUTO
	}

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Shows an alert with the message, the title and an OK button that only closes it.
	 */
	public static void showOKAlert(Context context, String message, String title) {
		showOKAlert(context, message, title, null);
	}

	/**
	 * Shows an alert that only its OK button closes; the button runs okListener.
	 */
	public static void showOKAlert(Context context, String message, String title, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, okListener);
		builder.show();
	}

	/**
	 * The alert (not yet shown) for a card payment whose order total is $0.00.
	 */
	public static AlertDialog getIncorrectTotalForCCDialog(Context context, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dlg_title_incorrect_order_total);
		builder.setMessage(R.string.dlg_msg_incorrect_total_for_cc);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, okListener);
		return builder.create();
	}

	/**
	 * The alert (not yet shown) refusing an item action while a coupon is applied, because the
	 * item's price exceeds the order total.
	 */
	public static AlertDialog getCannotPerformActionDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dlg_title_cannot_perform_action);
		builder.setMessage(R.string.dlg_msg_cannot_perform_action);
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}

	/**
	 * Name of the event's wristband table, locally and on the server.
	 */
	public static String getRFIDTableName(String eventName) {
		return "rfid_" + toIdentifier(eventName);
	}

	/**
	 * Name of the event's card-holder info table.
	 */
	public static String getCCInfoTableName(String eventName) {
		return "ccinfo_" + toIdentifier(eventName);
	}

	// lower case, every character other than a-z, 0-9 and _ made _, so it can stand unquoted in SQL
	private static String toIdentifier(String name) {
		return name.toLowerCase().replaceAll("[^a-z0-9_]", "_");
	}

	/**
	 * Bytes as upper-case hex text, two characters a byte.
	 */
	public static String byteArrayToString(byte[] data) {
		return byteArrayToHexString(data, data.length);
	}

	/**
	 * The first length bytes as upper-case hex text.
	 */
	public static String byteArrayToHexString(byte[] data, int length) {
		char[] hex = new char[length * 2];
		for (int i = 0; i < length; i++) {
			hex[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
			hex[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0F];
		}
		return new String(hex);
	}

	/**
	 * Hex text (either case) back to bytes, the inverse of byteArrayToString.
	 */
	public static byte[] stringToByteArray(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4) | Character.digit(hex.charAt(i * 2 + 1), 16));
		}
		return data;
	}

	/**
	 * How many times c occurs in s.
	 */
	public static int CharCount(char c, String s) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The next order number for the clerk: the clerk ID and the transaction counter, e.g. "1234-7".
	 */
	public static String getOrderID(String clerkID, TransactionCounter counter) {
		return clerkID + "-" + counter.incrementTransactionCount();
	}

	/**
	 * Battery charge in percent, or -1 when it is unknown.
	 */
	public static double getBatteryLevel(Context context) {
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return -1;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level < 0 || scale <= 0) {
			return -1;
		}
		return level * 100.0 / scale;
	}

	/**
	 * The largest text size (sp), from startSize down to minSize in steps of 1, at which text fits
	 * in maxWidth (dp).
	 */
	public static float getFittingTextSize(Context context, String text, float maxWidth, float minSize, float startSize) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float maxWidthPx = maxWidth * metrics.density;
		Paint paint = new Paint();
		float size = startSize;
		while (size > minSize) {
			paint.setTextSize(size * metrics.scaledDensity);
			if (paint.measureText(text) <= maxWidthPx) {
				break;
			}
			size--;
		}
		return Math.max(size, minSize);
	}

	/**
	 * dp in pixels on this screen.
	 */
	public static int getWidgetDimension(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	/* ---------------------------------------------------------------------------------------
	 * Printing. The printer saved in setup (StarPrinterUtilities.getPrinterInfo) decides the
	 * path: a Star printer prints through PrintStarPrinterReceiptTask, a Seiko one (SIID/SIIE)
	 * through SeikoPrinterUtilities over a PrinterManager TCP connection. Either way the listener
	 * hears the result ("SUCCESS" or the error text) on the UI thread.
	 * --------------------------------------------------------------------------------------- */

	/** result when no printer has been set up */
	public static final String NO_PRINTER_SELECTED = "No printer selected";

	/**
	 * Prints the transaction's merchant copies, opens the cash drawer, then prints its customer
	 * copies.
	 */
	public static void printReceipt(BestRingTransaction brt, Context context, PrintStarPrinterReceiptTaskListener listener, ClientProducts clientProducts) {
		ReceiptPrinter printer = StarPrinterUtilities.getPrinterInfo(context);
		if (printer != null && printer.getPrinterModel() == PrinterModel.STAR) {
			PrintStarPrinterReceiptTask task = new PrintStarPrinterReceiptTask(context, printer.getIpAddress(),
					BitmapFactory.decodeFile(getLogoPath(context, clientProducts)), brt, clientProducts);
			task.setListener(listener);
			task.execute(PrintOption.PRINT_TASK);
		} else {
			printOnSeiko(PrintOption.PRINT_TASK, printer, context, listener, clientProducts, brt, null, null, null);
		}
	}

	public static void openCashDrawer(Context context, PrintStarPrinterReceiptTaskListener listener, ClientProducts clientProducts) {
		ReceiptPrinter printer = StarPrinterUtilities.getPrinterInfo(context);
		if (printer != null && printer.getPrinterModel() == PrinterModel.STAR) {
			PrintStarPrinterReceiptTask task = new PrintStarPrinterReceiptTask(context, printer.getIpAddress(), clientProducts);
			task.setListener(listener);
			task.execute(PrintOption.OPEN_CASH_DRAWER_TASK);
		} else {
			printOnSeiko(PrintOption.OPEN_CASH_DRAWER_TASK, printer, context, listener, clientProducts, null, null, null, null);
		}
	}

	/**
	 * Prints the tab's summary.
	 */
	public static void printTab(BestRingTab tab, BestRingTransaction brt, Context context, PrintStarPrinterReceiptTaskListener listener, ClientProducts clientProducts) {
		ReceiptPrinter printer = StarPrinterUtilities.getPrinterInfo(context);
		if (printer != null && printer.getPrinterModel() == PrinterModel.STAR) {
			PrintStarPrinterReceiptTask task = new PrintStarPrinterReceiptTask(context, printer.getIpAddress(),
					BitmapFactory.decodeFile(getLogoPath(context, clientProducts)), tab, brt, clientProducts);
			task.setListener(listener);
			task.execute(PrintOption.PRINT_TAB);
		} else {
			printOnSeiko(PrintOption.PRINT_TAB, printer, context, listener, clientProducts, brt, tab, null, null);
		}
	}

	/**
	 * Prints the items just added to the tab.
	 */
	public static void printLastTabItems(String clerkID, BestRingTab tab, ArrayList<ShoppingCartItem> items, Context context, PrintStarPrinterReceiptTaskListener listener, ClientProducts clientProducts) {
		ReceiptPrinter printer = StarPrinterUtilities.getPrinterInfo(context);
		if (printer != null && printer.getPrinterModel() == PrinterModel.STAR) {
			PrintStarPrinterReceiptTask task = new PrintStarPrinterReceiptTask(context, printer.getIpAddress(),
					BitmapFactory.decodeFile(getLogoPath(context, clientProducts)), clerkID, tab, items, clientProducts);
			task.setListener(listener);
			task.execute(PrintOption.PRINT_LAST_TAB_ITEMS);
		} else {
			printOnSeiko(PrintOption.PRINT_LAST_TAB_ITEMS, printer, context, listener, clientProducts, null, tab, items, clerkID);
		}
	}

	// The event's logo, saved as a JPEG by ProductMenuActivity when the menu loads
	private static String getLogoPath(Context context, ClientProducts clientProducts) {
		return context.getFilesDir().getPath() + File.separator + clientProducts.getEventName() + ".jpg";
	}

	/**
	 * Runs the print on a Seiko printer off the UI thread; with no printer saved the listener
	 * hears NO_PRINTER_SELECTED at once.
	 */
	private static void printOnSeiko(final PrintOption option, final ReceiptPrinter printer, final Context context,
			final PrintStarPrinterReceiptTaskListener listener, final ClientProducts clientProducts,
			final BestRingTransaction brt, final BestRingTab tab, final ArrayList<ShoppingCartItem> items, final String clerkID) {
		if (printer == null) {
			listener.printReceiptComplete(option, NO_PRINTER_SELECTED);
			return;
		}
		final String logoPath = getLogoPath(context, clientProducts);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				PrinterManager printerManager = new PrinterManager();
				SeikoPrinterUtilities utils = new SeikoPrinterUtilities(context, printer.getIpAddress(), clientProducts);
				try {
					utils.connectPrinter(printer.getPrinterModel(), printerManager);
					try {
						switch (option) {
						case PRINT_TASK:
							for (int i = 0; i < brt.getMerchantReceiptCopies(); i++) {
								utils.printReceipt(StarPrinterUtilities.MERCHANT_COPY, brt, logoPath, printerManager);
							}
							utils.openCashDrawer(printerManager);
							for (int i = 0; i < brt.getCustomerReceiptCopies(); i++) {
								utils.printReceipt(StarPrinterUtilities.CUSTOMER_COPY, brt, logoPath, printerManager);
							}
							break;
						case OPEN_CASH_DRAWER_TASK:
							utils.openCashDrawer(printerManager);
							break;
						case PRINT_TAB:
							utils.printTabSummary(tab, brt, logoPath, printerManager);
							break;
						case PRINT_LAST_TAB_ITEMS:
							utils.printTabNewItems(tab, items, clerkID, logoPath, printerManager);
							break;
						default:
							break;
						}
					} finally {
						utils.disconnectPrinter(printerManager);
					}
					return "SUCCESS";
				} catch (Exception e) {
					FCSLogger.getInstance().exception(null, e);
					return e.getMessage() != null ? e.getMessage() : e.toString();
				}
			}

			@Override
			protected void onPostExecute(String result) {
				listener.printReceiptComplete(option, result);
			}
		}.execute();
	}
}

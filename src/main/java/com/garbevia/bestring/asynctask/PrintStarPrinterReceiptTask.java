package com.garbevia.bestring.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.ShoppingCartItem;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities.PrintOption;

import java.util.ArrayList;

/**
 * The Class PrintStarPrinterReceiptTask. This class asynchronously calls method to print receipt on Star Printer.
 */
public class PrintStarPrinterReceiptTask extends AsyncTask<PrintOption, Integer, String>{

	/** The progress bar indicating the print has started */
	private ProgressDialog progressDialog;
	/**
	 * The transaction-receipt constructor fills customerCopies and merchantCopies; the other
	 * constructors leave both at 0.
	 */
	private Context context =null;
	private BestRingTransaction brt = null;
	private BestRingTab tab = null;
	private ArrayList<ShoppingCartItem> items = null;
	String clerkId = null;

	/** The Option indicating which print option has been clicked */
	PrintOption task=null;

	/** The IP address of the printer to print on */
	private String printerIPAddress=null;

	/** The bitmap of the image to be printed */
	private Bitmap image=null;

	/** The listener. */
	private PrintStarPrinterReceiptTaskListener	listener = null;
	private ClientProducts mClientProducts;
	
	
	
	/**
	 * Instantiates a new PrintStarPrinterReceiptTask for printing a tab.
	 * 
	 * @param context
	 * context
	 * @param printerIPAddress
	 * printerIPAddress
	 * @param image
	 * Image Bitmap
	 * @param tab
	 * the tab to print
	 * @param brt
	 * the transaction
	 * @param clientProducts
	 * the client products
	 */
	public PrintStarPrinterReceiptTask(Context context,String printerIPAddress,Bitmap image,BestRingTab tab, BestRingTransaction brt, ClientProducts clientProducts){
		// The details required for the worker.
		this.context=context;
		this.printerIPAddress=printerIPAddress;
		this.image = image;
		this.tab = tab;
		this.brt = brt;
		mClientProducts = clientProducts;
	}

	/**
	 * Instantiates a new PrintStarPrinterReceiptTask for printing a transaction receipt.
	 * 
	 * @param context
	 * context
	 * @param printerIPAddress
	 * printerIPAddress
	 * @param image
	 * Image Bitmap
	 * @param brt
	 * the transaction, which also gives the number of customer and merchant copies
	 * @param clientProducts
	 * the client products
	 */
	public PrintStarPrinterReceiptTask(Context context,String printerIPAddress,Bitmap image,BestRingTransaction brt, ClientProducts clientProducts){
		// The details required for the worker.
		this.context=context;
		this.printerIPAddress=printerIPAddress;
		this.image = image;
		this.brt = brt;
		// Only this constructor reads the copy counts from the transaction. Field initializers run
		// before any constructor body, so the "= 0" declarations further down do not overwrite
		// these values.
		this.customerCopies = brt.getCustomerReceiptCopies();
		this.merchantCopies = brt.getMerchantReceiptCopies();
		mClientProducts = clientProducts;
	}
	
	
	
	
	/**
	 * Used for PRINT_LAST_TAB_ITEMS. brt stays null here, so this instance suits only that option.
	 */
	public PrintStarPrinterReceiptTask(Context context, String printerIPAddress, Bitmap bitmap, String clerkId, BestRingTab tab, ArrayList<ShoppingCartItem> items, ClientProducts clientProducts) {
		// The details required for the worker.
		this.context=context;
		this.printerIPAddress=printerIPAddress;
		this.image = bitmap;
		this.tab = tab;
		this.items = items;
		this.clerkId = clerkId;
		mClientProducts = clientProducts;
	}
	
	

	/**
	 * Instantiates a new PrintStarPrinterReceiptTask for cash drawer
	 * 
	 * @param context
	 * context
	 * @param printerIPAddress
	 * printerIPAddress
	 */
	public PrintStarPrinterReceiptTask(Context context,String printerIPAddress, ClientProducts clientProducts){
		// The details required for the worker.
		this.context=context;
		this.printerIPAddress=printerIPAddress;
		mClientProducts = clientProducts;
	}
	
	
	public void setListener(PrintStarPrinterReceiptTaskListener listener) {
		this.listener = listener;
	}




	@Override
	protected String doInBackground(PrintOption... params) {


		// Only the first option is used. This line is outside the try, so calling execute with no
		// arguments throws instead of returning an error string.
		task = params[0];
		// The listener receives "SUCCESS", "CANCEL", or the text of the exception that stopped the
		// print.
		String result="SUCCESS";
		try{
			if(!isCancelled()){
				switch(task) {
				case PRINT_TASK:
					StarPrinterUtilities.printReceipt(brt, context, printerIPAddress, "", image, customerCopies, merchantCopies, mClientProducts);
					break;
				case OPEN_CASH_DRAWER_TASK:
					StarPrinterUtilities.openCashDrawer(context,printerIPAddress,"");
					break;
				case PRINT_LAST_TAB_ITEMS:
					StarPrinterUtilities.printLastTabItems(clerkId, tab, items, context, printerIPAddress, "", image, mClientProducts);
					break;
				case PRINT_TAB:
					StarPrinterUtilities.printTab(tab, brt, context, printerIPAddress, "", image, mClientProducts);
					break;
				default:
					break;
				}
			}

			// Cancellation is checked again after the print call. A cancel that arrives during
			// printing still reports "CANCEL", even though the output was already sent.
			if(isCancelled()){
				result="CANCEL";
			}
		}catch (Exception e) {

			// Falls back to toString() so the result is never null when the exception has no
			// message.
			if(e.getMessage()!=null){
				result=e.getMessage();

			}else{
				result=e.toString();
			}

		}
		return result;
	}

	@Override
	protected void onPreExecute() { 
		progressDialog = new ProgressDialog(context);  
		progressDialog.setTitle("Printing");
		progressDialog.setMessage("Printing receipts on printer "+StarPrinterUtilities.getPrinterInfo(context).getPrinterName());
		// The dialog cannot be dismissed by the user while the printer job is running.
		progressDialog.setCancelable(false);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}



	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread. The option is returned with the result so one listener can tell
		// the four print options apart.
		progressDialog.dismiss();
		if (listener != null) {
			listener.printReceiptComplete(task, result);
		}
	}

	@Override
	protected void onCancelled() {
		// Runs on the UI thread instead of onPostExecute when the task has been cancelled.
		progressDialog.dismiss();
		if (listener != null) {
			listener.printReceiptComplete(task, "CANCEL");
		}
	}

	/**
	 * These are declared after the methods, but they are still initialised before any constructor
	 * body runs.
	 */
	int customerCopies = 0;
	int merchantCopies = 0;
}

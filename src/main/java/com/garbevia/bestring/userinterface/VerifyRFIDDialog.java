/*
 * Checks the typed PIN against the one on the transaction, then opens signature capture or goes
 * straight to handleTransaction; the signature callbacks lead to the same place. handleTransaction
 * sends the payment and switches on the response, and transactionDone runs the paid path. The
 * listener must be set before a button is pressed, since the outcomes reach it without a null
 * check.
 */
package com.garbevia.bestring.userinterface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.BatchedTransaction;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.RFIDSVWristbandInfo;
import com.garbevia.bestring.datamodel.Signature;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.interfaces.SignatureListener;
import com.garbevia.bestring.interfaces.VerifyRFIDDialogListener;
import com.garbevia.bestring.sqlitedatabase.RFIDStoredValueDBManager;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.utilities.CupsPrinterUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Asks for the wristband's PIN before a wristband payment. A wrong PIN is refused and the dialog
 * stays open; the right one closes it, takes a signature when the client asks for one on wristband
 * receipts, and sends the transaction the way TipDetailDialog does: the payment complete dialog on
 * success (its dismissal reports paymentComplete), kitchen and bar tickets, receipt or cash
 * drawer, and the local stored value balances reduced. Other results go to the listener.
 */
public class VerifyRFIDDialog extends Dialog implements View.OnClickListener, TextWatcher, SignatureListener {

	private static final String TAG = VerifyRFIDDialog.class.getName();

	private VerifyRFIDDialogListener listener;
	private BestRingTransaction brt;
	/**
	 * When true, receipts are printed after payment; when false, the cash drawer rule in
	 * transactionDone decides whether the drawer opens.
	 */
	private boolean printReceipt;
	/**
	 * Passed to the printing helpers, which report print and drawer results to it rather than to
	 * this dialog.
	 */
	private PrintStarPrinterReceiptTaskListener printReceiptTaskListener;
	private TransactionManager mTransactionManager;
	private ClientProducts mClientProducts;
	private Button okButton;
	private Button cancelButton;
	private EditText pinEntry;

	public VerifyRFIDDialog(Context context, BestRingTransaction brt, boolean printReceipt,
			PrintStarPrinterReceiptTaskListener printReceiptTaskListener, TransactionManager transactionManager,
			ClientProducts clientProducts) {
		super(context);

		this.brt = brt;
		this.printReceipt = printReceipt;
		this.printReceiptTaskListener = printReceiptTaskListener;
		this.mTransactionManager = transactionManager;
		this.mClientProducts = clientProducts;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_verify_rfid);
		setCanceledOnTouchOutside(false);

		okButton = (Button) findViewById(R.id.verifyRfidOKButton);
		okButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.verifyRfidCancelButton);
		cancelButton.setOnClickListener(this);
		pinEntry = (EditText) findViewById(R.id.verifyRfidPin);
		pinEntry.addTextChangedListener(this);
	}

	public void setListener(VerifyRFIDDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v == okButton) {
			String pin = pinEntry.getText().toString();
			if (!pin.equals(brt.getRfidPin())) {
				// Clearing the field also runs afterTextChanged, which disables OK until a new PIN
				// is typed.
				pinEntry.setText("");
				showAlert(R.string.dlg_title_incorrect_pin, R.string.dlg_msg_incorrect_pin);
				return;
			}
			// Done before dismiss, while the PIN field still belongs to a shown window whose token
			// the keyboard call needs.
			hideSoftKeyboard();
			dismiss();
			// The signature result comes back through signatureCaptureComplete or
			// signatureCaptureCancelled on this object, even though this dialog is already
			// dismissed.
			if (mClientProducts.isSignedReceiptsForRFID()) {
				CaptureSignatureDialog cap = new CaptureSignatureDialog(getContext(), brt.getTransactionID(), mClientProducts);
				cap.setSignatureListener(this);
				cap.show();
			} else {
				handleTransaction();
			}
		} else if (v == cancelButton) {
			hideSoftKeyboard();
			dismiss();
			listener.verifyDialogNegativeButtonClicked();
		}
	}

	/**
	 * Back works as Cancel, so the caller hears that the payment was abandoned.
	 */
	@Override
	public void onBackPressed() {
		onClick(cancelButton);
	}

	@Override
	public void signatureCaptureComplete(Bitmap image) {
		// The bitmap is stored base64-encoded on the transaction before it is sent, so the
		// signature goes with it.
		brt.setSignature(new Signature(Signature.encodeTobase64(image)));
		handleTransaction();
	}

	@Override
	public void signatureCaptureCancelled() {
		// Cancelling the signature abandons the payment, just as Cancel does here.
		listener.verifyDialogNegativeButtonClicked();
	}

	/**
	 * Sends the transaction and maps every response to a dialog or a listener callback.
	 */
	private void handleTransaction() {
		final ProgressIndicatorDialog transProcessDialog = new ProgressIndicatorDialog(getContext());
		transProcessDialog.setMessage(getContext().getString(R.string.dlg_msg_processing_transaction));
		transProcessDialog.displayCancelButton(false);
		// With no cancel button, the dialog stays up until the response or the error arrives, and
		// both dismiss it.
		transProcessDialog.show();
		// Results are moved to the main thread so the dialogs and listener calls below run on the
		// UI thread.
		mTransactionManager.processTransaction(getContext(), brt, BatchedTransaction.Type.ADD)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<TransactionManager.Response>() {
					@Override
					public void call(TransactionManager.Response response) {
						transProcessDialog.dismiss();
						switch (response.transactionResponse) {
							case RESPONSE_TRANS_PROCESSED:
							// A transaction logged on the tablet counts as paid, just like one
							// processed by the server, so both take the paid path.
							case RESPONSE_TRANS_LOGGED_TABLET:
								transactionDone();
								break;
							case RESPONSE_TRANS_DECLINED:
								listener.transactionDeclined();
								break;
							case RESPONSE_NO_INTERNET:
								listener.noInternetConnection("NO INTERNET CONNECTION");
								break;
							case RESPONSE_SERVER_TIMEOUT:
								listener.serverTimeout();
								break;
							case RESPONSE_INACTIVE_MERCHANT_ACCOUNT:
								listener.inactiveAccount();
								break;
							case RESPONSE_APP_SERVER_DOWN:
								listener.appServerDown();
								break;
							case RESPONSE_RFID_SERVER_DOWN:
								listener.rfidServerDown();
								break;
							case RESPONSE_APP_SERVER_CONNECT_FAILED:
								listener.appServerConnectFailed();
								break;
							// Any response not listed above is reported as not processed, the same
							// as an error from the stream.
							default:
								listener.transactionNotProcessed();
								break;
						}
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						transProcessDialog.dismiss();
						listener.transactionNotProcessed();
					}
				});
	}

	/**
	 * The paid path: summary, tickets, receipt or drawer, local balances.
	 */
	private void transactionDone() {
		// paymentComplete waits until this summary is dismissed, so the caller learns of the
		// payment only after the clerk closes it.
		PaymentCompleteDialog paymentCompleteDialog = new PaymentCompleteDialog(getContext(), brt);
		paymentCompleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				listener.paymentComplete();
			}
		});
		paymentCompleteDialog.show();

		// Kitchen and bar tickets of a tab were printed when its items were added.
		if (!brt.isTab()) {
			printKitchenAndBarReceipt();
		}

		if (printReceipt) {
			try {
				// Copy counts come from the client settings and are set on the transaction, where
				// the Seiko path reads them. That path also opens the drawer between the merchant
				// and customer copies, so no separate drawer call is made when printing.
				brt.setMerchantReceiptCopies(mClientProducts.getMerchantCopies());
				brt.setCustomerReceiptCopies(mClientProducts.getCustomerCopies());
				GeneralUtilities.printReceipt(brt, getContext(), printReceiptTaskListener, mClientProducts);
			} catch (Exception e) {
				Log.e(TAG, "Unable to print receipt: " + e.toString());
				showAlert(R.string.title_printer_error_message, R.string.error_unable_to_print);
			}
		} else if (mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.ALL) ||
				mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.CREDIT) ||
				mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.CASHLESS) ||
				mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.CASH_CREDIT)) {
			// Reached only when no receipt is printed and the drawer option is ALL, CREDIT,
			// CASHLESS or CASH_CREDIT; any other option leaves the drawer shut.
			try {
				GeneralUtilities.openCashDrawer(getContext(), printReceiptTaskListener, mClientProducts);
			} catch (Exception e) {
				Log.e(TAG, "Unable to open drawer: " + e.toString());
				showAlert(R.string.title_drawer_error, R.string.error_unable_to_open_drawer);
			}
		}

		if (mClientProducts.isStoredValueLocalized()) {
			// The event name is lower-cased and every character outside a-z, 0-9 and _ is
			// replaced, so "Summer Fest" gives rfid_summer_fest.
			String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
			RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(getContext(), tableName);
			if (brt.getToken() != null) {
				RFIDSVWristbandInfo tag = dbManager.getTagInfo(brt.getToken().getUid());
				// Subtracts the tokens spent in this transaction: a counter of 5 with 2 tokens
				// used is saved as 3.
				tag.setTokenCounter(tag.getTokenCounter() - brt.getToken().getCount());
				dbManager.updateTagTokenCount(tag);
			}
			if (brt.isChargeLoadedFunds()) {
				RFIDSVWristbandInfo tag = dbManager.getTagInfo(brt.getRFIDTagID());
				// Loaded funds drop by the whole transaction total, so 20.00 less a 7.50 total
				// leaves 12.50.
				tag.setLoadedFunds(tag.getLoadedFunds() - brt.getTotal());
				dbManager.updateTagLoadedFunds(tag);
			}
		}
	}

	private void printKitchenAndBarReceipt() {
		// Skipped entirely when neither the kitchen nor the bar printer is enabled, so no progress
		// dialog appears.
		if (CupsPrinterUtilities.isKitchenPrinterEnabled(getContext()) || CupsPrinterUtilities.isBarPrinterEnabled(getContext())) {
			final ProgressDialog dialog = new ProgressDialog(getContext());
			dialog.show();
			// Printing runs on the AsyncTask thread pool. The progress dialog is dismissed on
			// success or error, and the Boolean result is not otherwise used.
			CupsPrinterUtilities.printKitchenAndBarReceipts(getContext(), brt)
					.subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Boolean>() {
						@Override
						public void call(Boolean aBoolean) {
							dialog.dismiss();
						}
					}, new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {
							dialog.dismiss();
						}
					});
		}
	}

	private void showAlert(int title, int message) {
		// Not cancelable, so only OK closes it; OK has no action, and the payment state is left as
		// it was.
		new AlertDialog.Builder(getContext())
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", null)
				.show();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// OK follows the field: it is disabled when the field is emptied and enabled when it has
		// text.
		okButton.setEnabled(s.length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	private void hideSoftKeyboard() {
		InputMethodManager inputMgr = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService may return null, and then the keyboard is left as it is.
		if (inputMgr != null) {
			inputMgr.hideSoftInputFromWindow(pinEntry.getWindowToken(), 0);
		}
	}
}

/*
 * Shows the most recent transaction from TransactionManager and lets the clerk void it, email its
 * receipt or print it. onCreate injects ClientProducts and TransactionManager, then does one of
 * two things. It either shows a no-last-transaction message and stops, or it fills the views with
 * the timestamp, payment type, card or wristband details, tab status, signature, line items and
 * totals. A void always asks for an admin code. An email asks for an address only when none is
 * shown. Each confirmed action updates the transaction and hands it to processTransaction, then
 * closes the screen. Printing goes through GeneralUtilities.printReceipt and reports back through
 * printReceiptComplete.
 */
package com.garbevia.bestring.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.PaymentCompleteItemAdapter;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.asynctask.PrintStarPrinterReceiptTask;
import com.garbevia.bestring.daos.BatchedTransactionDao;
import com.garbevia.bestring.datamodel.BatchedTransaction;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.Signature;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class LastTransactionActivity extends BestRingActivity implements SingleFieldEntryDialogListener,View.OnClickListener, PrintStarPrinterReceiptTaskListener
{

    
    /**
     * Filled by BestRingApp.inject in onCreate. Supplies the tax settings, receipt copy counts and
     * the context that the entry dialogs receive.
     */
    @Inject ClientProducts mClientProducts;
    @Inject TransactionManager mTransactionManager;
    
    /**
     * Both dialog fields are kept so that the shared callbacks can tell which dialog fired by
     * comparing references.
     */
    private SingleFieldEntryDialog adminDialog;
    private SingleFieldEntryDialog emailAddressDialog;
    private LinearLayout allViews;
    private LinearLayout message;
    private ImageView imageSignature;
    private TextView timestampV;
    private TextView paymentType;
    private TextView emailValue;
    private LinearLayout tabStatusLabelLL;
    private LinearLayout tabStatusTextLL;
    private LinearLayout creditLabels;
    private LinearLayout creditValues;
    private TextView tabNameText;
    private TextView tabNameLabel;
    private TextView tabStatusText;
    private TextView cardName;
    private TextView cardNumber;
    private TextView cardExpiration;
    private TextView cardType;
    private TextView rfidWristbandTransaction;
    private ListView lista;
    private TextView subtotal;
    private TextView total;
    private TextView couponValue;
    private TextView couponLabel;
    private TextView tokenValue;
    private TextView tokenLabel;
    private TextView tips;
    private TextView taxes;
    private Button voidButton;
    private Button printReceiptButton;
    private Button sendEmailButton;
    private Button settingsButton;
    AlertDialog.Builder alertDialogNtoProcessTransaction;
    private PrintStarPrinterReceiptTask pt = null;
    /**
     * Set once in onCreate. Every action mutates this same object before passing it on.
     */
    private BestRingTransaction bt;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        ((BestRingApp) getApplication()).inject(this);
        
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_last_transaction);

        // Uses mTransactionManager, so the inject call above must run first.
        bt = mTransactionManager.getLastTransaction();
        
        timestampV = (TextView) findViewById(R.id.timestampV);
        paymentType = (TextView) findViewById(R.id.paymentTypeLT);
        emailValue = (TextView) findViewById(R.id.emailTextLT);
        tabStatusLabelLL = (LinearLayout) findViewById(R.id.tabStatusLabelLL);
        tabStatusTextLL = (LinearLayout) findViewById(R.id.tabStatusValueLL);
        creditLabels = (LinearLayout) findViewById(R.id.labelsCreditCardLT);
        creditValues = (LinearLayout) findViewById(R.id.valuesCreditCardLT);
        allViews = (LinearLayout) findViewById(R.id.todo);
        message = (LinearLayout) findViewById(R.id.messageNoLastTransaction);

        imageSignature = (ImageView) findViewById(R.id.imageSignatureLT);
        lista= (ListView) findViewById(R.id.listViewLastTransaction);
        subtotal = (TextView) findViewById(R.id.orderTotalValueLT);
        total = (TextView) findViewById(R.id.grandTotalValueLT);
        couponValue = (TextView) findViewById(R.id.couponValueLT);
        couponLabel = (TextView) findViewById(R.id.couponDiscountLT);
        tokenValue = (TextView) findViewById(R.id.tokenValueLT);
        tokenLabel = (TextView) findViewById(R.id.tokenDiscountLT);
        tips = (TextView) findViewById(R.id.tipsValueLT);
        taxes = (TextView) findViewById(R.id.taxValueLT);
        voidButton = (Button) findViewById(R.id.buttonVoid);
        printReceiptButton = (Button) findViewById(R.id.buttonPrintReceipt);
        printReceiptButton.setOnClickListener(this);
        sendEmailButton = (Button) findViewById(R.id.buttonSendEmail);
        settingsButton = (Button) findViewById(R.id.settingsButton);

        alertDialogNtoProcessTransaction = new AlertDialog.Builder(this);
        voidButton.setOnClickListener(this);
        sendEmailButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        if (bt != null)
        {
            allViews.setVisibility(View.VISIBLE);
            message.setVisibility(View.GONE);
        } else
        {
            allViews.setVisibility(View.GONE);
            message.setVisibility(View.VISIBLE);
            // With no last transaction, only the message view shows and none of the detail fields
            // below get set.
            return;
        }

        // The pattern gives a two-digit month, day and year with a 24-hour time. Locale.US keeps
        // the formatting the same whatever the device locale.
        SimpleDateFormat s = new SimpleDateFormat("MM/dd/yy, HH:mm:ss", Locale.US);
        timestampV.setText(s.format(bt.getTransactionOccuranceTimeStamp()));

        // The print button appears only when a Star printer is configured.
        if (StarPrinterUtilities.getPrinterInfo(this) != null)
        {
            printReceiptButton.setVisibility(View.VISIBLE);
        } else
        {
            printReceiptButton.setVisibility(View.GONE);
        }

        paymentType.setText(bt.getTransactionType());
        // A transaction whose type is already VOID cannot be voided again.
        if (bt.getTransactionType().equals("VOID"))
        {
            voidButton.setEnabled(false);
        }
        if (bt.getReceiptAddress() != null)
        {
            emailValue.setText(bt.getReceiptAddress());
        }

        // It was paid in credit and not rfid wristband therefore show information of such transaction
        if (!bt.isCash() && bt.getRFIDTagID() == null)
        {
            // Credit means neither cash nor wristband, so the generic type label set above is
            // replaced with CREDIT.
            paymentType.setText("CREDIT"); //We will change the previous one.
            creditLabels.setVisibility(View.VISIBLE);
            creditValues.setVisibility(View.VISIBLE);
            cardName = (TextView) findViewById(R.id.lastNameValueLT);
            cardNumber = (TextView) findViewById(R.id.cardNumberValueLT);
            cardExpiration = (TextView) findViewById(R.id.cardExpirationValueLT);
            cardType = (TextView) findViewById(R.id.cardTypeValueLT);

            cardName.setText(bt.getEpd().getLastName());
            // compareTo == 0 is an exact, case-sensitive match. For example, "amex" shows AMERICAN
            // EXPRESS, but "MC" or any unknown code falls back to VISA. When the card type is
            // null, the view keeps its layout text.
            String cardsType = "VISA";
            if (bt.getEpd().getCardType() != null) {
                if (bt.getEpd().getCardType().compareTo("mc") == 0) {
                    cardsType = "MASTERCARD";
                } else if (bt.getEpd().getCardType().compareTo("amex") == 0) {
                    cardsType = "AMERICAN EXPRESS";
                } else if (bt.getEpd().getCardType().compareTo("discover") == 0) {
                    cardsType = "DISCOVER";
                }
                cardType.setText(cardsType);
            }

            try
            {
                // The card getters can throw UnsupportedEncodingException. It is only logged, so
                // the number or expiry views may stay at their layout defaults.
                cardNumber.setText(bt.getEpd().getLastFour());
                cardExpiration.setText(bt.getEpd().getExpirationMonth() + " / " + bt.getEpd().getExpirationYear());
            } catch (UnsupportedEncodingException e)
            {
                Logger.errorNotify(e);
            }

        } else if (bt.getRFIDTagID() != null)
        {// It was a wristband transaction, so shows the UID of the wristband
            rfidWristbandTransaction = (TextView) findViewById(R.id.rfidTagText);
            rfidWristbandTransaction.setText("UID: " + bt.getRFIDTagID());
            rfidWristbandTransaction.setVisibility(View.VISIBLE);
        }

        // Tab rows appear only when their status or name exists. For a non-tab transaction, the
        // status rows are hidden outright.
        if (bt.isTab())
        {
            if (bt.getTabStatus() != null)
            {
                tabStatusText = (TextView) findViewById(R.id.tabStatusTextLT);
                tabStatusText.setText(bt.getTabStatus());
                tabStatusLabelLL.setVisibility(View.VISIBLE);
                tabStatusTextLL.setVisibility(View.VISIBLE);
            }

            if (bt.getTabName() != null)
            {
                tabNameText = (TextView) findViewById(R.id.tabNameTextLT);
                tabNameLabel = (TextView) findViewById(R.id.tabNameLabelLT);
                tabNameText.setText(bt.getTabName());
                tabNameLabel.setVisibility(View.VISIBLE);
                tabNameText.setVisibility(View.VISIBLE);
            }
        } else
        {
            tabStatusLabelLL.setVisibility(View.GONE);
            tabStatusTextLL.setVisibility(View.GONE);
        }

        if (bt.getSignature() != null)
        {
            // The signature is stored as base64 text and decoded to a bitmap for display.
            imageSignature.setImageBitmap(Signature.decodeBase64(bt.getSignature().getImageEncodedBase64()));
            imageSignature.setVisibility(View.VISIBLE);
        }
        
        bt.setVersion(1);
         PaymentCompleteItemAdapter adapter=new PaymentCompleteItemAdapter(this,bt.getItems());
         lista.setAdapter(adapter);
         // Always prints two decimals and at least one integer digit, with no grouping. For
         // example, 5.5 gives "$5.50", 0.25 gives "$0.25" and 1234567.891 gives "$1234567.89".
         DecimalFormat formatter= new DecimalFormat("$#####0.00");
         subtotal.setText(formatter.format(bt.getSubTotal()));
         if (bt.hasCoupon())
         {
             couponLabel.setVisibility(View.VISIBLE);
             couponValue.setVisibility(View.VISIBLE);
             couponValue.setText(formatter.format((bt.getCoupon().getAmount())));
         }
        if (bt.getToken() != null)
        {
            tokenLabel.setVisibility(View.VISIBLE);
            tokenValue.setVisibility(View.VISIBLE);
            tokenValue.setText(formatter.format((bt.getToken().getTotal())));
        }

         tips.setText(formatter.format(bt.getTips()));
         taxes.setText(formatter.format(bt.getTax()));
         total.setText(formatter.format(bt.getTotal()));

         // A tab in any of these five final statuses cannot be voided here. This is checked
         // separately from the VOID-type check above, and either one disables the button.
         if(bt.isTab() && bt.getTabStatus() != null )
         {
			 if(bt.getTabStatus().equals("COMPED") || bt.getTabStatus().equals("SPILLED") ||
				bt.getTabStatus().equals("VOIDED") || bt.getTabStatus().equals("WALKED") ||
				 bt.getTabStatus().equals("DELETED")){
				 voidButton.setEnabled(false);
			 }
		 }

    }

    public void voidTransaction(){

		// Only opens the admin-code dialog. The void itself is built in sfedPositiveButtonClicked
		// once this dialog's positive button fires.
		adminDialog = new SingleFieldEntryDialog(this,"VOID TRANSACTION","PLEASE ENTER ADMIN CODE", mClientProducts);
		adminDialog.setAdminCodeField(true, false);
		adminDialog.setListener(this);
		adminDialog.show();

	}

    public void sendEmail(){

    	// The comparison ignores case. When the view reads NONE (its text when no receipt address
    	// was shown), the clerk is asked for an address; otherwise the shown address is reused
    	// directly.
    	if(emailValue.getText().toString().equalsIgnoreCase("NONE")){

			emailAddressDialog = new SingleFieldEntryDialog(this,"PLEASE ENTER THE EMAIL ADDRESS","",mClientProducts);
			emailAddressDialog.setAdminCodeField(false, false);
			emailAddressDialog.setWidth(380);
			emailAddressDialog.setEmailAddress(true);
			emailAddressDialog.setFieldEntryType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			emailAddressDialog.setListener(this);
			emailAddressDialog.show();

		}else{
			bt.setReceiptAddress(emailValue.getText().toString());
			bt.setTransactionResult("TO EMAIL");
			// Tax settings are copied from the current ClientProducts before processing, as on the
			// void and print paths.
			bt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
			bt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
			bt.setTransactionType("TO_EMAIL");
			processTransaction(bt, BatchedTransaction.Type.EMAIL);
			// finish() runs right after subscribing, so the screen closes without waiting for the
			// server response.
			finish();

		}


	}


    
    @Override
    public void sfedPositiveButtonClicked(String fieldContents, SingleFieldEntryDialog dialog) {

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard that the dialog's text entry may have left open.
		imm.toggleSoftInput(0, 0);

		if(dialog == adminDialog){
			adminDialog.dismiss();
			bt.setTransactionResult("TO VOID");
			// Records the void time in epoch milliseconds at the moment the admin dialog is
			// confirmed.
			bt.setVoidTimestamp(Calendar.getInstance().getTimeInMillis());
			bt.setVoidReason("Manually voided from the last transaction screen.");
			bt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
			bt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());

			bt.setTransactionType("VOID");
			processTransaction(bt, BatchedTransaction.Type.VOID);

		} else if(dialog == emailAddressDialog){
			bt.setReceiptAddress(fieldContents);
			emailAddressDialog.dismiss();
			bt.setTransactionResult("TO EMAIL");
			bt.setTransactionType("TO_EMAIL");
			processTransaction(bt, BatchedTransaction.Type.EMAIL);
		}

		if (getWindow() != null) {
			// Keep the soft keyboard hidden
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		// Runs for either dialog. Processing continues in the subscription after the activity has
		// closed.
		finish();

	}

	/**
	 * Subscribes to the manager's result and handles it on the main thread, where the Toast and
	 * DAO calls run. Only a VOID that came back processed or logged on the tablet triggers the
	 * follow-up.
	 */
	private void processTransaction(BestRingTransaction transaction, BatchedTransaction.Type type) {
		mTransactionManager.processTransaction(this, transaction, type)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<TransactionManager.Response>() {
					@Override
					public void call(TransactionManager.Response response) {
						if (type == BatchedTransaction.Type.VOID &&
								(response.transactionResponse == TransactionManager.TransactionResponse.RESPONSE_TRANS_PROCESSED || response.transactionResponse == TransactionManager.TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET)) {

							// Used as a query template, so deleteByExample removes queued batch
							// entries of type ADD with this transaction ID.
							BatchedTransaction example = new BatchedTransaction();
							example.setType(BatchedTransaction.Type.ADD);
							example.setTransactionId(transaction.getTransactionID());

							BatchedTransactionDao dao = new BatchedTransactionDao(LastTransactionActivity.this);

							dao.deleteByExample(example);
							// Uses the application context because this activity has usually
							// already finished by the time the response arrives.
							Toast.makeText(getApplicationContext(), "VOID CREATED", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
    @Override
    public void sfedNegativeButtonClicked(SingleFieldEntryDialog dialog) {
        if(dialog == adminDialog){
          adminDialog.dismiss();
        } else if(dialog == emailAddressDialog){
          emailAddressDialog.dismiss();
        }
    }

    /**
     * Dispatches on the view ID. The settings button just closes the screen.
     */
    public void onClick(View v) {
      if(v.getId() == R.id.buttonSendEmail){
          sendEmail();
        } else if(v.getId() == R.id.buttonVoid){
            voidTransaction();
        } else if(v.getId() == R.id.settingsButton){
            finish();
        } else if (v.getId() == R.id.buttonPrintReceipt) {
            // Copy counts and tax settings are refreshed from ClientProducts before printing. This
            // activity, which implements PrintStarPrinterReceiptTaskListener, is passed in to
            // receive the completion.
            bt.setMerchantReceiptCopies(mClientProducts.getMerchantCopies());
            bt.setCustomerReceiptCopies(mClientProducts.getCustomerCopies());
            bt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
            bt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
            GeneralUtilities.printReceipt(bt, this, this, mClientProducts);
        }
    }

    /**
     * Called when the printing task is complete. If unsuccessful an alert dialog will be raised,
     * otherwise the activity is closed.
     */
    public void printReceiptComplete(StarPrinterUtilities.PrintOption printOption, String result) {
        // Only PRINT_TASK completions act. Any result other than exactly "SUCCESS", including
        // null, shows that text in the alert.
        if(printOption == StarPrinterUtilities.PrintOption.PRINT_TASK) {
            if (!"SUCCESS".equals(result)) {
                final AlertDialog.Builder printerErrorDialog = new AlertDialog.Builder(this);
                printerErrorDialog.setTitle("PRINT FAILED");
                printerErrorDialog.setMessage(result);
                // The alert cannot be cancelled, so only OK closes it. The screen stays open, and
                // printing can be tried again.
                printerErrorDialog.setCancelable(false);
                printerErrorDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                printerErrorDialog.show();
            } else {
                finish();
            }
        }
    }

}

/*
 * Drives the tip and receipt screen shown before a payment is finalized. It updates the tip, the
 * grand total and the receipt choice as the operator taps buttons or types. Each constructor sets
 * up a different flow: a gratuity-only flow, an EMV card flow, a card or RFID wristband flow, and
 * a loaded-funds wristband flow. On OK, the dialog writes the tip and total into the
 * BestRingTransaction. Depending on the flow, it then returns to the listener, starts the EMV
 * activity, asks for a signature or PIN, or submits the transaction through TransactionManager.
 * Results from those child dialogs and from the transaction observable come back through the
 * implemented callbacks and are forwarded to the TipDetailDialogListener, so setListener must be
 * called before the dialog is used.
 */
package com.garbevia.bestring.userinterface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.BatchedTransaction;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.Coupon;
import com.garbevia.bestring.datamodel.RFIDSVWristbandInfo;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.datamodel.Signature;
import com.garbevia.bestring.datamodel.Token;
import com.garbevia.bestring.enums.TipDisplayType;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.SignatureListener;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.interfaces.TipDetailDialogListener;
import com.garbevia.bestring.interfaces.VerifyRFIDDialogListener;
import com.garbevia.bestring.sqlitedatabase.RFIDStoredValueDBManager;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.utilities.BrandingImagesUtils;
import com.garbevia.bestring.utilities.CupsPrinterUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The dialog is its own listener for its buttons, its receipt radio group, its email field and
 * every child dialog it opens (signature capture, PIN verification, admin code entry, progress).
 * Callbacks from those dialogs land in the methods below, which mostly pass them on to the
 * TipDetailDialogListener.
 */
public class TipDetailDialog extends Dialog
        implements android.view.View.OnClickListener, DialogInterface.OnDismissListener, SignatureListener,
        TextWatcher, ProgressIndicatorDialogListener, RadioGroup.OnCheckedChangeListener, VerifyRFIDDialogListener,
        SingleFieldEntryDialogListener
{
    private static final String TAG = TipDetailDialog.class.getName();
    private Button inc$1Btn = null;
    private Button dec$1Btn = null;
    private EditText valueAmount = null;
    private Button okBtn = null;
    private Button hideKeyboard = null;
    private RadioButton printerRB = null;
    private RadioButton emailRB = null;
    private RadioButton noReceiptRB = null;
    private TextView ccEmailAddressFieldTV = null;
    private EditText ccEmailAddressField = null;
    private TextView grandTotalValue = null;
    private TextView totalTipValue = null;
    private LinearLayout ccEmailRL = null;
    /**
     * grandTotal is what the customer is charged, and tip is the running tip in dollars;
     * recalculateTotal rounds both to two decimals. orderTotal is the base that percentage tips
     * are computed from and that the tip-exceeds-total warning compares against.
     */
    private double grandTotal = 0;
    private double tip = 0;
    private double orderTotal = 0;
    private boolean isManualCC = false;
    private boolean isRFID = false;
    /**
     * printReceipt is true only while the print option is selected in the receipt group. It is
     * handed to EMV, PIN verification and the completion callback, and it also decides between
     * printing a receipt and opening the cash drawer.
     */
    private boolean printReceipt = false;
    /**
     * decryptedEmailAddress is the address already on file. It is put into the email field when
     * the email option is picked outside the EMV flow, and it is compared against edits to decide
     * whether the stored card info must be updated.
     */
    private String decryptedEmailAddress;
    private BestRingTransaction brt = null;
    private TipDetailDialogListener listener = null;
    private PrintStarPrinterReceiptTaskListener printReceiptTaskListener = null;
    private PaymentCompleteDialog paymentCompleteDialog = null;
    private ProgressIndicatorDialog transProcessDialog = null;
    /**
     * The format has no grouping separators, so 1234.5 shows as "$1234.50" and -2 shows as
     * "$-2.00".
     */
    private NumberFormat dollarFormatter = new DecimalFormat("$###0.00;$-###0.00");
    private TransactionManager mTransactionManager;

    private Button firstPercentageBtn;
    private Button secondPercentageBtn;
    private Button thirdPercentageBtn;
    private TextView textView2;
    /**
     * isEmvFlow is set only by the EMV constructor. It makes OK hand the transaction to
     * listener.startEMVActivity instead of processing it here.
     */
    private boolean isEmvFlow;
    /**
     * isLoadedFunds and loadedFundsBalance are set only by the loaded-funds constructor. Together
     * they make recalculateTotal block OK when the grand total is above the balance.
     */
    private boolean isLoadedFunds;
    private ClientProducts mClientProducts;
    private TextView tipDecimals;

    /**
     * isGratuity is true only for the first constructor. There, OK just records the tip and Cancel
     * needs no admin code.
     */
    private boolean isGratuity;
    private double loadedFundsBalance;

    /**
     * Gratuity-only flow: shows the tip controls without any receipt options. The order total and
     * the starting grand total are both the transaction's current total.
     */
    public TipDetailDialog(Context context, BestRingTransaction brt, ClientProducts clientProducts)
    {
        super(context);
        isGratuity = true;
        mClientProducts = clientProducts;
        this.brt = brt;
        this.setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard hidden when the dialog opens, and pans the window rather than
        // resizing it when the keyboard does appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // In this flow the tip is added on top of brt.getTotal(). In the other flows it is added
        // on top of subtotal plus tax.
        this.orderTotal = this.grandTotal = brt.getTotal();

        // The no-title feature has to be requested before setContentView, because Android does not
        // allow window features to change once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tip_detail);

        LinearLayout tipGL = findViewById(R.id.tipGL);
        TextView receiptTitle = findViewById(R.id.receiptTitle);
        RelativeLayout rfidEmailRL = findViewById(R.id.rfidEmailRL);
        ccEmailRL = findViewById(R.id.ccEmailRL);

        tipGL.setVisibility(View.VISIBLE);
        receiptTitle.setVisibility(View.GONE);

        Button clearTip = findViewById(R.id.clearTipButton);
        clearTip.setOnClickListener(this);
        inc$1Btn = findViewById(R.id.inc$1TipButton);
        inc$1Btn.setOnClickListener(this);
        dec$1Btn = findViewById(R.id.dec$1TipButton);
        dec$1Btn.setOnClickListener(this);

        firstPercentageBtn = findViewById(R.id.firstPercBtn);
        firstPercentageBtn.setText(mClientProducts.getTipPercentageFirst() + "%");
        firstPercentageBtn.setOnClickListener(this);

        secondPercentageBtn = findViewById(R.id.secondPercBtn);
        secondPercentageBtn.setText(mClientProducts.getTipPercentageSecond() + "%");
        secondPercentageBtn.setOnClickListener(this);

        thirdPercentageBtn = findViewById(R.id.thirdPercBtn);
        thirdPercentageBtn.setText(mClientProducts.getTipPercentageThird() + "%");
        thirdPercentageBtn.setOnClickListener(this);

        textView2 = findViewById(R.id.textView2);

        // PERCENTAGE_ONLY hides one label. INPUT_AND_PERCENTAGE shows a free-entry amount field
        // watched by tipWatcher. Any other type shows the three fixed-dollar tip buttons.
        if (mClientProducts.getTipDisplayType() == TipDisplayType.PERCENTAGE_ONLY) {
            textView2.setVisibility(View.GONE);
        } else if (mClientProducts.getTipDisplayType() == TipDisplayType.INPUT_AND_PERCENTAGE) {
            TextView textView = findViewById(R.id.label_amount);
            textView.setVisibility(View.VISIBLE);
            valueAmount = findViewById(R.id.value_amount);
            valueAmount.setVisibility(View.VISIBLE);
            tipDecimals = findViewById(R.id.tip_decimals);
            tipDecimals.setVisibility(View.VISIBLE);
            valueAmount.addTextChangedListener(tipWatcher);
        } else{
            showTipAmountButtons();
        }

        okBtn = findViewById(R.id.tipOKBtn);
        okBtn.setOnClickListener(this);

        Button cancelBtn = findViewById(R.id.tipCancelBtn);
        cancelBtn.setOnClickListener(this);

        // getBannerImage returns a drawable resource id. A value of 0 or less means there is no
        // banner for this event, so the banner view stays hidden.
        int bannerImg = BrandingImagesUtils.getBannerImage(mClientProducts.getEventName());
        if(bannerImg > 0){
            ImageView banner = findViewById(R.id.banner);
            banner.setVisibility(View.VISIBLE);
            banner.setImageDrawable(getContext().getResources().getDrawable(bannerImg));
        }

        grandTotalValue = findViewById(R.id.tipGrandTotalValue);
        grandTotalValue.setText(dollarFormatter.format(grandTotal));

        totalTipValue = findViewById(R.id.totalTipValue);
        totalTipValue.setText(dollarFormatter.format(tip));

        TextView orderTotalValue = findViewById(R.id.orderTotalValue);
        orderTotalValue.setText(dollarFormatter.format(orderTotal));

        RadioGroup receiptGroup = findViewById(R.id.receiptOptionRG);
        receiptGroup.setOnCheckedChangeListener(this);

        // This flow offers no receipt choice, so both email sections and the radio group stay
        // hidden. The receipt radio buttons and the hide-keyboard button are never looked up here.
        rfidEmailRL.setVisibility(View.GONE);
        ccEmailRL.setVisibility(View.GONE);
        receiptGroup.setVisibility(View.GONE);


        TextView dialogTitle = findViewById(R.id.tipDetailTitle);
        dialogTitle.setText("ENTER GRATUITY DETAILS");

        TextView dialogMessage = findViewById(R.id.textView1);
        dialogMessage.setText("WOULD YOU LIKE TO ADD A GRATUITY TO THIS TAB?");

        // A tip already on the transaction is added to the zero starting tip. For example, with a
        // total of 40.00 and an existing tip of 6.00, the grand total becomes 46.00.
        if(brt.getTips() > 0)
        {
            recalculateTotal(brt.getTips(), true);
        }
    }

    /**
     * EMV card flow: shows tip and receipt controls, and on OK defers payment to the EMV activity
     * through the listener instead of processing it here.
     */
    public TipDetailDialog(Context context, BestRingTransaction brt, ReceiptPrinter printer,
                           PrintStarPrinterReceiptTaskListener printListener, TransactionManager transactionManager, ClientProducts clientProducts)
    {
        super(context);
        isEmvFlow = true;
        mTransactionManager = transactionManager;
        mClientProducts = clientProducts;
        this.brt = brt;
        this.isRFID = brt.getRFIDTagID() != null;
        this.printReceiptTaskListener = printListener;
        this.setCanceledOnTouchOutside(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // grandTotal is only a provisional value for display. Whenever recalculateTotal runs, it
        // replaces this with orderTotal plus tip plus service fee, minus coupon and token amounts.
        this.orderTotal = brt.getSubTotal() + brt.getTax();
        this.grandTotal = brt.getTotal() + brt.getTips();


        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tip_detail);

        LinearLayout tipGL = findViewById(R.id.tipGL);
        TextView receiptTitle = findViewById(R.id.receiptTitle);
        RelativeLayout rfidEmailRL = findViewById(R.id.rfidEmailRL);
        ccEmailRL = findViewById(R.id.ccEmailRL);

        // When tips are turned off for the client, the tip grid is swapped for a receipt-only
        // title. Receipt handling stays the same either way.
        if(mClientProducts.displayTips()){
            tipGL.setVisibility(View.VISIBLE);
            receiptTitle.setVisibility(View.GONE);
        }else{
            tipGL.setVisibility(View.GONE);
            receiptTitle.setVisibility(View.VISIBLE);
        }

        hideKeyboard = findViewById(R.id.hideKeyboardButton);
        hideKeyboard.setOnClickListener(this);

        Button clearTip = findViewById(R.id.clearTipButton);
        clearTip.setOnClickListener(this);
        inc$1Btn = findViewById(R.id.inc$1TipButton);
        inc$1Btn.setOnClickListener(this);
        dec$1Btn = findViewById(R.id.dec$1TipButton);
        dec$1Btn.setOnClickListener(this);

        firstPercentageBtn = findViewById(R.id.firstPercBtn);
        firstPercentageBtn.setText(mClientProducts.getTipPercentageFirst() + "%");
        firstPercentageBtn.setOnClickListener(this);

        secondPercentageBtn = findViewById(R.id.secondPercBtn);
        secondPercentageBtn.setText(mClientProducts.getTipPercentageSecond() + "%");
        secondPercentageBtn.setOnClickListener(this);

        thirdPercentageBtn = findViewById(R.id.thirdPercBtn);
        thirdPercentageBtn.setText(mClientProducts.getTipPercentageThird() + "%");
        thirdPercentageBtn.setOnClickListener(this);

        textView2 = findViewById(R.id.textView2);

        okBtn = findViewById(R.id.tipOKBtn);
        okBtn.setOnClickListener(this);

        Button cancelBtn = findViewById(R.id.tipCancelBtn);
        cancelBtn.setOnClickListener(this);

        int bannerImg = BrandingImagesUtils.getBannerImage(mClientProducts.getEventName());
        if(bannerImg > 0){
            ImageView banner = findViewById(R.id.banner);
            banner.setVisibility(View.VISIBLE);
            banner.setImageDrawable(getContext().getResources().getDrawable(bannerImg));
        }

        grandTotalValue = findViewById(R.id.tipGrandTotalValue);
        grandTotalValue.setText(dollarFormatter.format(grandTotal));

        totalTipValue = findViewById(R.id.totalTipValue);
        totalTipValue.setText(dollarFormatter.format(tip));

        // The service fee row is shown only when the client displays service fees and the
        // transaction has a positive percentage. The fee is still included in the grand total even
        // when the row is hidden.
        if(mClientProducts.displayServiceFee() && brt.getServiceFeePercentage() > 0){
            TextView serviceFeeTV = findViewById(R.id.serviceFeeTV);
            TextView serviceFeeValue = findViewById(R.id.serviceFeeValue);

            serviceFeeTV.setText("Service Fee " + brt.getServiceFeePercentage() + "%:");
            serviceFeeTV.setVisibility(View.VISIBLE);

            serviceFeeValue.setText(dollarFormatter.format(brt.getServiceFee()));
            serviceFeeValue.setVisibility(View.VISIBLE);
        }

        if (mClientProducts.getTipDisplayType() == TipDisplayType.PERCENTAGE_ONLY) {
            textView2.setVisibility(View.GONE);
        } else if (mClientProducts.getTipDisplayType() == TipDisplayType.INPUT_AND_PERCENTAGE) {
            TextView textView = findViewById(R.id.label_amount);
            textView.setVisibility(View.VISIBLE);
            valueAmount = findViewById(R.id.value_amount);
            valueAmount.setVisibility(View.VISIBLE);
            tipDecimals = findViewById(R.id.tip_decimals);
            tipDecimals.setVisibility(View.VISIBLE);
            valueAmount.addTextChangedListener(tipWatcher);

            // Setting the text fires tipWatcher, which sets tip to this amount and recalculates
            // the total. This is why the final recalculation below passes 0 when the input field
            // exists.
            if(brt.getTips() > 0){
                valueAmount.setText("" + brt.getTips());
            }

        } else{
            showTipAmountButtons();
        }

        TextView orderTotalValue = findViewById(R.id.orderTotalValue);
        orderTotalValue.setText(dollarFormatter.format(orderTotal));

        // Coupon and token amounts are only displayed here. recalculateTotal subtracts them from
        // the grand total.
        Coupon coupon = brt.getCoupon();
        if(coupon != null) {
            TextView couponTV = findViewById(R.id.couponTV);
            couponTV.setVisibility(View.VISIBLE);
            TextView couponValue = findViewById(R.id.couponValue);
            couponValue.setVisibility(View.VISIBLE);
            couponValue.setText(dollarFormatter.format(coupon.getAmount()));
        }

        Token token = brt.getToken();
        if(token != null){
            TextView tokenTV = findViewById(R.id.tokenTV);
            tokenTV.setVisibility(View.VISIBLE);

            TextView tokenValue = findViewById(R.id.tokenValue);
            tokenValue.setVisibility(View.VISIBLE);
            tokenValue.setText(dollarFormatter.format(token.getTotal()));
            // For one specific event name and one specific token amount, the token label is
            // replaced by a dedicated string resource.
            if(clientProducts.getEventName().toLowerCase().equals("austin city limits 2019") && token.getAmount() == BrandingImagesUtils.ACL_2019_AMEX_TOKEN_AMOUNT){
                tokenTV.setText(R.string.label_amex_token);
            }
        }

        RadioGroup receiptGroup = findViewById(R.id.receiptOptionRG);
        receiptGroup.setOnCheckedChangeListener(this);

        noReceiptRB = findViewById(R.id.noReceiptRB);
        printerRB = findViewById(R.id.printRB);
        emailRB = findViewById(R.id.emailRB);
        // No receipt is checked first, so there is a valid selection even when setupReceiptUI is
        // skipped for cash or has no matching default.
        noReceiptRB.setChecked(true);

        ccEmailAddressFieldTV = ccEmailRL.findViewById(R.id.ccEmailAddress);
        ccEmailAddressField = ccEmailRL.findViewById(R.id.ccEmailAddressValue);
        ccEmailRL.setVisibility(View.VISIBLE);
        receiptGroup.setVisibility(View.VISIBLE);
        rfidEmailRL.setVisibility(View.GONE);
        // From here on, every edit of the email field runs afterTextChanged. That method validates
        // the address and enables or disables OK.
        ccEmailAddressField.addTextChangedListener(this);

        ClientProducts.PaymentType defaultReceiptPaymentType = clientProducts.getPaymentType();
        ClientProducts.DefaultReceipt defaultReceipt = clientProducts.getDefaultReceiptMode();
        // The default receipt mode is not applied to cash payments
        if(!defaultReceiptPaymentType.equals(ClientProducts.PaymentType.CASH)){
            setupReceiptUI(printer, defaultReceipt);
        }
        // INVISIBLE, not GONE, so the other radio buttons keep their positions when no printer is
        // configured.
        if(printer == null){
            printerRB.setVisibility(View.INVISIBLE);
        }

        if(brt.getTips() > 0 || brt.getServiceFeePercentage() > 0)
        {
            // Recalculation runs whenever there is a tip or a service fee, so the fee, coupon and
            // token are folded into the grand total. The tip is added only when no input field was
            // prefilled, so it is not counted twice. For example, with a 5.00 tip and no input
            // field: tip 0 + 5 = 5.00.
            recalculateTotal(valueAmount != null ? 0 : brt.getTips(), true);
        }
    }


    /**
     * Card or RFID wristband flow. It handles validation, optional signature or PIN, transaction
     * submission and receipt output inside this dialog.
     */
    public TipDetailDialog(
            Context context,
            BestRingTransaction brt,
            String decryptedEmailAddress,
            ReceiptPrinter printer,
            boolean isManualCC,
            PrintStarPrinterReceiptTaskListener printReceiptTaskListener,
            TransactionManager transactionManager,
            ClientProducts clientProducts) {
        super(context);
        isGratuity = false;
        mTransactionManager = transactionManager;
        mClientProducts = clientProducts;
        this.brt = brt;
        this.decryptedEmailAddress = decryptedEmailAddress;
        isRFID = brt.getRFIDTagID() != null;

        this.isManualCC = isManualCC;
        this.printReceiptTaskListener = printReceiptTaskListener;
        this.setCanceledOnTouchOutside(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        this.orderTotal = brt.getSubTotal() + brt.getTax();
        this.grandTotal = brt.getTotal() + brt.getTips();

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tip_detail);

        LinearLayout tipGL = findViewById(R.id.tipGL);
        TextView receiptTitle = findViewById(R.id.receiptTitle);
        RelativeLayout rfidEmailRL = findViewById(R.id.rfidEmailRL);
        ccEmailRL = findViewById(R.id.ccEmailRL);

        if(mClientProducts.displayTips()){
            tipGL.setVisibility(View.VISIBLE);
            receiptTitle.setVisibility(View.GONE);
        }else{
            tipGL.setVisibility(View.GONE);
            receiptTitle.setVisibility(View.VISIBLE);
        }

        hideKeyboard = findViewById(R.id.hideKeyboardButton);
        hideKeyboard.setOnClickListener(this);

        Button clearTip = findViewById(R.id.clearTipButton);
        clearTip.setOnClickListener(this);
        inc$1Btn = findViewById(R.id.inc$1TipButton);
        inc$1Btn.setOnClickListener(this);
        dec$1Btn = findViewById(R.id.dec$1TipButton);
        dec$1Btn.setOnClickListener(this);

        firstPercentageBtn = findViewById(R.id.firstPercBtn);
        firstPercentageBtn.setText(mClientProducts.getTipPercentageFirst() + "%");
        firstPercentageBtn.setOnClickListener(this);

        secondPercentageBtn = findViewById(R.id.secondPercBtn);
        secondPercentageBtn.setText(mClientProducts.getTipPercentageSecond() + "%");
        secondPercentageBtn.setOnClickListener(this);

        thirdPercentageBtn = findViewById(R.id.thirdPercBtn);
        thirdPercentageBtn.setText(mClientProducts.getTipPercentageThird() + "%");
        thirdPercentageBtn.setOnClickListener(this);

        textView2 = findViewById(R.id.textView2);

        okBtn = findViewById(R.id.tipOKBtn);
        okBtn.setOnClickListener(this);

        Button cancelBtn = findViewById(R.id.tipCancelBtn);
        cancelBtn.setOnClickListener(this);

        int bannerImg = BrandingImagesUtils.getBannerImage(mClientProducts.getEventName());
        if(bannerImg > 0){
            ImageView banner = findViewById(R.id.banner);
            banner.setVisibility(View.VISIBLE);
            banner.setImageDrawable(getContext().getResources().getDrawable(bannerImg));
        }

        grandTotalValue = findViewById(R.id.tipGrandTotalValue);
        grandTotalValue.setText(dollarFormatter.format(grandTotal));

        totalTipValue = findViewById(R.id.totalTipValue);
        totalTipValue.setText(dollarFormatter.format(tip));

        if(mClientProducts.displayServiceFee() && brt.getServiceFeePercentage() > 0){
            TextView serviceFeeTV = findViewById(R.id.serviceFeeTV);
            TextView serviceFeeValue = findViewById(R.id.serviceFeeValue);

            serviceFeeTV.setText("Service Fee " + brt.getServiceFeePercentage() + "%:");
            serviceFeeTV.setVisibility(View.VISIBLE);

            serviceFeeValue.setText(dollarFormatter.format(brt.getServiceFee()));
            serviceFeeValue.setVisibility(View.VISIBLE);
        }

        if (mClientProducts.getTipDisplayType() == TipDisplayType.PERCENTAGE_ONLY) {
            textView2.setVisibility(View.GONE);
        } else if (mClientProducts.getTipDisplayType() == TipDisplayType.INPUT_AND_PERCENTAGE) {
            TextView textView = findViewById(R.id.label_amount);
            textView.setVisibility(View.VISIBLE);
            valueAmount = findViewById(R.id.value_amount);
            valueAmount.setVisibility(View.VISIBLE);
            tipDecimals = findViewById(R.id.tip_decimals);
            tipDecimals.setVisibility(View.VISIBLE);
            valueAmount.addTextChangedListener(tipWatcher);

            if(brt.getTips() > 0){
                valueAmount.setText(brt.getTips() + "");
            }
        } else{
            showTipAmountButtons();
        }

        TextView orderTotalValue = findViewById(R.id.orderTotalValue);
        orderTotalValue.setText(dollarFormatter.format(orderTotal));

        Coupon coupon = brt.getCoupon();
        if(coupon != null) {
            TextView couponTV = findViewById(R.id.couponTV);
            couponTV.setVisibility(View.VISIBLE);
            TextView couponValue = findViewById(R.id.couponValue);
            couponValue.setVisibility(View.VISIBLE);
            couponValue.setText(dollarFormatter.format(coupon.getAmount()));
        }

        Token token = brt.getToken();
        if(token != null){
            TextView tokenTV = findViewById(R.id.tokenTV);
            tokenTV.setVisibility(View.VISIBLE);

            TextView tokenValue = findViewById(R.id.tokenValue);
            tokenValue.setVisibility(View.VISIBLE);
            tokenValue.setText(dollarFormatter.format(token.getTotal()));
            if(clientProducts.getEventName().toLowerCase().equals("austin city limits 2019") && token.getAmount() == BrandingImagesUtils.ACL_2019_AMEX_TOKEN_AMOUNT){
                tokenTV.setText(R.string.label_amex_token);
            }
        }

        RadioGroup receiptGroup = findViewById(R.id.receiptOptionRG);
        receiptGroup.setOnCheckedChangeListener(this);

        noReceiptRB = findViewById(R.id.noReceiptRB);
        printerRB = findViewById(R.id.printRB);
        emailRB = findViewById(R.id.emailRB);
        noReceiptRB.setChecked(true);

        ccEmailAddressFieldTV = ccEmailRL.findViewById(R.id.ccEmailAddress);
        ccEmailAddressField = ccEmailRL.findViewById(R.id.ccEmailAddressValue);
        // RFID payments show the wristband's receipt address as read-only text and hide the
        // receipt radio group. Card payments get the editable email field and the radio group.
        if (isRFID) {
            rfidEmailRL.setVisibility(View.VISIBLE);

            ccEmailRL.setVisibility(View.GONE);
            receiptGroup.setVisibility(View.GONE);
            // The listener is detached so that the default-receipt setup below cannot change
            // printReceipt or the field visibility for a hidden group.
            receiptGroup.setOnCheckedChangeListener(null);
            TextView rfidEmailAddressField = rfidEmailRL.findViewById(R.id.rfidEmailAddressValue);
            rfidEmailAddressField.setText(brt.getReceiptAddress());
        } else {
            ccEmailRL.setVisibility(View.VISIBLE);
            receiptGroup.setVisibility(View.VISIBLE);
            rfidEmailRL.setVisibility(View.GONE);
            // The address is filled before the text watcher is attached, so prefilling does not
            // trigger afterTextChanged or mark the card info for an update.
            ccEmailAddressField.setText(brt.getReceiptAddress());
            ccEmailAddressField.addTextChangedListener(this);
        }
        ClientProducts.PaymentType defaultReceiptPaymentType = clientProducts.getPaymentType();
        ClientProducts.DefaultReceipt defaultReceipt = clientProducts.getDefaultReceiptMode();
        // The default receipt mode is not applied to cash payments
        if(!defaultReceiptPaymentType.equals(ClientProducts.PaymentType.CASH)){
            setupReceiptUI(printer, defaultReceipt);
        }
        if(printer == null){
            printerRB.setVisibility(View.INVISIBLE);
        }

        if(brt.getTips() > 0 || brt.getServiceFeePercentage() > 0)
        {
            recalculateTotal(valueAmount != null ? 0 : brt.getTips(), true);
        }
    }

    /**
     * Loaded-funds flow: the same as the card or RFID flow, but OK is gated by the wristband's
     * remaining balance.
     */
    public TipDetailDialog(
            Context context,
            BestRingTransaction brt,
            String decryptedEmailAddress,
            ReceiptPrinter printer,
            boolean isManualCC,
            PrintStarPrinterReceiptTaskListener printReceiptTaskListener,
            TransactionManager transactionManager,
            ClientProducts clientProducts, double loadedFundsBalance)
    {
        this(context, brt, decryptedEmailAddress, printer, isManualCC, printReceiptTaskListener, transactionManager, clientProducts);
        // These fields are set after the delegated constructor returns. Any recalculation done
        // during construction therefore skips the balance check. Later tip changes apply it.
        this.loadedFundsBalance = loadedFundsBalance;
        this.isLoadedFunds = true;
    }

    /**
     * Each button's label and its amount both come from the same ClientProducts getter, so what is
     * shown always matches what onClick adds.
     */
    private void showTipAmountButtons() {
        Button tipAmountBtn1 = findViewById(R.id.tipAmountBtn1);
        tipAmountBtn1.setOnClickListener(this);
        tipAmountBtn1.setVisibility(View.VISIBLE);
        tipAmountBtn1.setText("$"+mClientProducts.getTipButtonAmountFirst());

        Button tipAmountBtn2 = findViewById(R.id.tipAmountBtn2);
        tipAmountBtn2.setOnClickListener(this);
        tipAmountBtn2.setVisibility(View.VISIBLE);
        tipAmountBtn2.setText("$"+mClientProducts.getTipButtonAmountSecond());

        Button tipAmountBtn3 = findViewById(R.id.tipAmountBtn3);
        tipAmountBtn3.setOnClickListener(this);
        tipAmountBtn3.setVisibility(View.VISIBLE);
        tipAmountBtn3.setText("$"+mClientProducts.getTipButtonAmountThird());
    }

    /**
     * Applies the client's default receipt choice by checking a radio button, which fires
     * onCheckedChanged. A print default with no printer falls back to no receipt. An email default
     * with an existing address fills the field outside EMV.
     */
    private void setupReceiptUI(ReceiptPrinter printer, ClientProducts.DefaultReceipt defaultReceipt){
        if (defaultReceipt == ClientProducts.DefaultReceipt.PRINT_RECEIPT) {
            if(printer != null){
                printReceipt = true;
                printerRB.setChecked(true);
            }else{
                noReceiptRB.setChecked(true);
            }

        } else if (defaultReceipt == ClientProducts.DefaultReceipt.NO_RECEIPT) {
            noReceiptRB.setChecked(true);
        } else if (defaultReceipt == ClientProducts.DefaultReceipt.EMAIL_RECEIPT) {
            emailRB.setChecked(true);
        }
    }

    public void setListener(TipDetailDialogListener listener)
    {
        this.listener = listener;
    }

    /**
     * Tip buttons all add to the current tip rather than replacing it. For example, $1 twice and
     * then 15% of a 20.00 order gives a tip of 1 + 1 + 3 = 5.00.
     */
    @Override
    public void onClick(View v)
    {
        double amount = 0.0;
        
        switch(v.getId())
        {
            case R.id.tipAmountBtn1:
                amount = mClientProducts.getTipButtonAmountFirst();
                recalculateTotal(amount, true);
                break;
            
            case R.id.tipAmountBtn2:
                amount = mClientProducts.getTipButtonAmountSecond();
                recalculateTotal(amount, true);
                break;
            
            case R.id.tipAmountBtn3:
                amount = mClientProducts.getTipButtonAmountThird();
                recalculateTotal(amount, true);
                break;

            // The percentage is taken of orderTotal, not of the grand total. For example, 18% of
            // 25.00 gives 4.50. All percentage buttons and the amount field are then disabled, so
            // only one percentage can be applied until the tip is cleared.
            case R.id.firstPercBtn:
                amount = orderTotal * mClientProducts.getTipPercentageFirst() / 100;
                recalculateTotal(amount, true);
                disablePercentageButtons();

                if (valueAmount != null) valueAmount.setEnabled(false);

                break;

            case R.id.secondPercBtn:
                amount = orderTotal * mClientProducts.getTipPercentageSecond() / 100;
                recalculateTotal(amount, true);
                disablePercentageButtons();

                if (valueAmount != null) valueAmount.setEnabled(false);

                break;

            case R.id.thirdPercBtn:
                amount = orderTotal * mClientProducts.getTipPercentageThird() / 100;
                recalculateTotal(amount, true);
                disablePercentageButtons();

                if (valueAmount != null) valueAmount.setEnabled(false);

                break;

            // The $1 button locks the typed amount field, so that manual entry cannot overwrite a
            // tip built with buttons.
            case R.id.inc$1TipButton:
                amount = 1;
                if (valueAmount != null) valueAmount.setEnabled(false);
                recalculateTotal(amount, true);
                break;

            case R.id.dec$1TipButton:
                // Decrements only when at least $1 remains, so the tip cannot go below zero. A tip
                // of 0.50 is left unchanged.
                if(tip >= 1)
                {
                    amount = 1;
                    recalculateTotal(amount, false);
                }
                break;
            
            case R.id.clearTipButton:
                // Subtracting the whole current tip brings it to 0 and recomputes the grand total.
                // Clearing the amount field then fires tipWatcher, which also sets the tip to 0,
                // so the explicit reset below leaves the same result.
                recalculateTotal(tip, false);

                enablePercentageButtons();

                inc$1Btn.setEnabled(true);
                dec$1Btn.setEnabled(true);

                if (valueAmount != null) {
                    valueAmount.setEnabled(true);
                    valueAmount.setText("");
                }

                tip = 0;
                totalTipValue.setText("$0.00");
                break;
            case R.id.hideKeyboardButton:
                hideSoftKeyboard();
                break;

            // The gratuity flow only records the tip and total and reports back. The payment flows
            // first reject a zero grand total, showing a different message for wristbands than for
            // cards.
            case R.id.tipOKBtn:
                if(isGratuity){
                    brt.setTips(tip);
                    brt.setTotal(grandTotal);
                    dismiss();
                    listener.paymentCompleteDialogDismissed(false);
                }else {
                    if (grandTotal == 0) {
                        if (isRFID) {
                            AlertDialog.Builder incorrectTotalDialog = new AlertDialog.Builder(getContext());
                            incorrectTotalDialog.setTitle("INCORRECT ORDER TOTAL");
                            incorrectTotalDialog.setMessage("Wristbands cannot be charged for $0.0");
                            incorrectTotalDialog.setCancelable(false);
                            incorrectTotalDialog.setPositiveButton("OK", null);
                            incorrectTotalDialog.show();
                        } else {
                            GeneralUtilities.getIncorrectTotalForCCDialog(getContext(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }

                        return;
                    }

                    // For EMV, the transaction gets its final tip and total before being passed
                    // on, because the EMV activity works from brt, not from this dialog.
                    if (isEmvFlow) {
                        brt.setTips(tip);
                        brt.setTotal(grandTotal);
                        listener.startEMVActivity(brt, printReceipt);
                        dismiss();

                        return;
                    }

                    // This dialog is closed before the signature or PIN dialogs open. Those
                    // dialogs still use this dialog's context and report back through its
                    // callbacks.
                    cancel();

                    // A signature is required for manually entered cards, or when the client wants
                    // signed receipts. It is never required for wristbands.
                    if ((isManualCC || mClientProducts.isSignedReceipts()) && !isRFID) {
                        CaptureSignatureDialog cap = new CaptureSignatureDialog(getContext(), brt.getTransactionID(), mClientProducts);
                        cap.setSignatureListener(this);
                        cap.show();
                    } else {
                        processTransaction();
                    }
                }
                break;
            
            case R.id.tipCancelBtn:
                // Outside the gratuity flow, cancelling needs a valid admin code, entered in
                // SingleFieldEntryDialog and checked in sfedPositiveButtonClicked.
                if(!isGratuity) {
                    SingleFieldEntryDialog adminCodeDialog = new SingleFieldEntryDialog(
                            getContext(),
                            "",
                            getContext().getString(R.string.dlg_enter_admin_code_msg),
                            mClientProducts);
                    adminCodeDialog.setAdminCodeField(true, true);
                    adminCodeDialog.setListener(this);
                    adminCodeDialog.show();
                }else{
                    // The keyboard is hidden explicitly because the amount field may still have
                    // focus when the dialog goes away.
                    if(valueAmount != null){
                        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(valueAmount.getWindowToken(), 0);
                    }
                    dismiss();
                    listener.tipDetailNegativeButtonClicked();
                }
                break;
        }
    }

    /**
     * Works only when some view in this dialog has focus, since the window token comes from that
     * view.
     */
    private void hideSoftKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Routes the payment: loaded funds go through PIN verification only when stored-value PINs are
     * enabled, RFID always goes through PIN verification, and everything else is submitted
     * directly.
     */
    private void processTransaction()
    {
        brt.setTips(tip);
        brt.setTotal(grandTotal);

        if(isLoadedFunds){
            if (mClientProducts.isStoredValuePinEnabled()) {
                VerifyRFIDDialog verifyPinDialog = new VerifyRFIDDialog(getContext(), brt, printReceipt, printReceiptTaskListener, mTransactionManager, mClientProducts);
                // onDismiss reacts only to the payment-complete dialog, so dismissing the PIN
                // dialog triggers nothing here. That dialog reports its outcome through the
                // VerifyRFIDDialogListener callbacks instead.
                verifyPinDialog.setOnDismissListener(this);
                verifyPinDialog.setListener(this);
                verifyPinDialog.show();
            } else {
                handleTransaction();
            }
        }else if(isRFID){
            VerifyRFIDDialog verifyPinDialog = new VerifyRFIDDialog(getContext(), brt, printReceipt, printReceiptTaskListener, mTransactionManager, mClientProducts);
            verifyPinDialog.setOnDismissListener(this);
            verifyPinDialog.setListener(this);
            verifyPinDialog.show();
        }else{
            handleTransaction();
        }
    }

    /**
     * Shows a progress dialog with no cancel button, then submits the transaction as an ADD.
     * Results are observed on the main thread, so all UI work in the callbacks is safe to do on
     * that thread.
     */
    private void handleTransaction() {
        transProcessDialog = new ProgressIndicatorDialog(getContext());
        transProcessDialog.setMessage(" Processing transaction, please wait..");
        transProcessDialog.setProgressIndicatorDialogListener(this);
        transProcessDialog.displayCancelButton(false);
        transProcessDialog.show();
        mTransactionManager.processTransaction(getContext(), brt, BatchedTransaction.Type.ADD)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TransactionManager.Response>() {
                    @Override
                    public void call(TransactionManager.Response response) {
                        if (TipDetailDialog.this.transProcessDialog != null) {
                            TipDetailDialog.this.transProcessDialog.dismiss();
                        }

                        switch (response.transactionResponse) {
                            // Both a processed response and one logged on the tablet count as
                            // success. The completion dialog's dismissal later calls
                            // paymentCompleteDialogDismissed with the receipt choice through
                            // onDismiss.
                            case RESPONSE_TRANS_PROCESSED:
                            case RESPONSE_TRANS_LOGGED_TABLET:
                                TipDetailDialog.this.paymentCompleteDialog = new PaymentCompleteDialog(getContext(), brt);
                                TipDetailDialog.this.paymentCompleteDialog.setOnDismissListener(TipDetailDialog.this);
                                TipDetailDialog.this.paymentCompleteDialog.show();

                                //Only print kitchen and bar receipts if the transaction is not a bar tab
                                if(!TipDetailDialog.this.brt.isTab()){
                                    printKitchenAndBarReceipt(brt);
                                }

                                //Print Receipt if enabled
                                if (printReceipt) {
                                    // Copy counts are set on the transaction just before printing.
                                    // Any exception from the print call is shown as a printer
                                    // error instead of cancelling the completed payment.
                                    try {
                                        TipDetailDialog.this.brt.setMerchantReceiptCopies(mClientProducts.getMerchantCopies());
                                        TipDetailDialog.this.brt.setCustomerReceiptCopies(mClientProducts.getCustomerCopies());
                                        GeneralUtilities.printReceipt(TipDetailDialog.this.brt, getContext(), printReceiptTaskListener, mClientProducts);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Unable to print receipt: " + e.toString());

                                        AlertDialog.Builder printerErrorDialog = new AlertDialog.Builder(getContext());
                                        printerErrorDialog.setTitle(R.string.title_printer_error_message);
                                        printerErrorDialog.setMessage(R.string.error_unable_to_print);
                                        printerErrorDialog.setCancelable(false);
                                        printerErrorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        printerErrorDialog.show();
                                    }
                                } else if (mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.ALL) ||
                                        mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.CREDIT) ||
                                        mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.CASHLESS) ||
                                        mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.CASH_CREDIT)) {
                                    // Open cash drawer if no receipt will be printed
                                    try {
                                        // The drawer opens only when no receipt is printed and the
                                        // cash drawer option is one of the four listed. Failures
                                        // are reported in a dialog, and the payment stays
                                        // complete.
                                        GeneralUtilities.openCashDrawer(getContext(), printReceiptTaskListener, mClientProducts);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Unable to open drawer: " + e.toString());

                                        AlertDialog.Builder drawerErrorDialog = new AlertDialog.Builder(getContext());
                                        drawerErrorDialog.setTitle(R.string.title_drawer_error);
                                        drawerErrorDialog.setMessage(R.string.error_unable_to_open_drawer);
                                        drawerErrorDialog.setCancelable(false);
                                        drawerErrorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        drawerErrorDialog.show();
                                    }
                                }

                                // With locally stored wristband value, the local record is reduced
                                // after success. The token counter drops by the tokens used, and
                                // loaded funds drop by the final total. For example, 50.00 loaded
                                // and a 22.00 total leaves 28.00.
                                if (mClientProducts.isStoredValueLocalized()) {
                                    if (TipDetailDialog.this.brt.getToken() != null) {
                                        String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
                                        RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(getContext(), tableName);
                                        RFIDSVWristbandInfo tag = dbManager.getTagInfo(TipDetailDialog.this.brt.getToken().getUid());
                                        tag.setTokenCounter(tag.getTokenCounter() - TipDetailDialog.this.brt.getToken().getCount());
                                        dbManager.updateTagTokenCount(tag);
                                    }

                                    if (TipDetailDialog.this.brt.isChargeLoadedFunds()) {
                                        String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
                                        RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(getContext(), tableName);
                                        RFIDSVWristbandInfo tag = dbManager.getTagInfo(TipDetailDialog.this.brt.getRFIDTagID());
                                        tag.setLoadedFunds(tag.getLoadedFunds() - TipDetailDialog.this.brt.getTotal());
                                        dbManager.updateTagLoadedFunds(tag);
                                    }
                                }
                                break;
                            // Each failure response maps to its own listener callback, and any
                            // unlisted response falls to transactionNotProcessed.
                            case RESPONSE_NULL_CC_DATA:
                                TipDetailDialog.this.listener.invalidCardData();
                                break;
                            case RESPONSE_TRANS_DECLINED:
                                if (TipDetailDialog.this.listener != null)
                                    TipDetailDialog.this.listener.transactionDeclined();
                                break;
                            case RESPONSE_NO_INTERNET:
                                if (TipDetailDialog.this.listener != null)
                                    TipDetailDialog.this.listener.noInternetConnection("YOU DON'T MATTER EITHER!!!");
                                break;
                            case RESPONSE_SERVER_TIMEOUT:
                                if (TipDetailDialog.this.listener != null)
                                    TipDetailDialog.this.listener.serverTimeout();
                                break;
                            case RESPONSE_INACTIVE_MERCHANT_ACCOUNT:
                                if (TipDetailDialog.this.listener != null)
                                    TipDetailDialog.this.listener.inactiveAccount();
                                break;
                            case RESPONSE_APP_SERVER_DOWN:
                                if (TipDetailDialog.this.listener != null)
                                    TipDetailDialog.this.listener.appServerDown();
                                break;
                            case RESPONSE_RFID_SERVER_DOWN:
                                if (TipDetailDialog.this.listener != null)
                                    TipDetailDialog.this.listener.rfidServerDown();
                                break;
                            case RESPONSE_APP_SERVER_CONNECT_FAILED:
                                if (TipDetailDialog.this.listener != null) {
                                    TipDetailDialog.this.listener.appServerConnectFailed();
                                }
                                break;
                            default:
                                if (TipDetailDialog.this.listener != null)
                                    TipDetailDialog.this.listener.transactionNotProcessed();
                                break;
                        }
                    }
                }, new Action1<Throwable>() {
                    // A thrown error is treated like an unprocessed transaction once the progress
                    // dialog is closed.
                    @Override
                    public void call(Throwable throwable) {
                        if (TipDetailDialog.this.transProcessDialog != null) {
                            TipDetailDialog.this.transProcessDialog.dismiss();
                        }
                        if (TipDetailDialog.this.listener != null)
                            TipDetailDialog.this.listener.transactionNotProcessed();
                    }
                });
    }

    private void enablePercentageButtons()
    {
        firstPercentageBtn.setEnabled(true);
        secondPercentageBtn.setEnabled(true);
        thirdPercentageBtn.setEnabled(true);
    }

    private void disablePercentageButtons()
    {
        firstPercentageBtn.setEnabled(false);
        secondPercentageBtn.setEnabled(false);
        thirdPercentageBtn.setEnabled(false);
    }

    /**
     * Adds or subtracts amount from the tip, then rebuilds the grand total as orderTotal + tip +
     * service fee − coupon − token, rounding half up to cents. For example: 20.00 + 3.00 + 1.00 −
     * 2.00 − 0 = 22.00. Passing 0 with add=true just recomputes the total.
     */
    private void recalculateTotal(double amount, boolean add)
    {
        double couponAmount = 0;
        if(brt.hasCoupon()){
            couponAmount = brt.getCoupon().getAmount();
        }
        double tokenAmount = 0;
        if(brt.getToken() != null) {
            tokenAmount = brt.getToken().getTotal();
        }

        if (add) {
            // new BigDecimal(double) keeps the exact binary value. setScale(2, HALF_UP) then gives
            // the cent result, so 0.1 + 0.2 is stored as 0.30.
            BigDecimal t = new BigDecimal(tip);
            t = t.add(new BigDecimal(amount));
            tip = t.setScale(2, RoundingMode.HALF_UP).doubleValue();
        } else {
            BigDecimal t = new BigDecimal(tip);
            t = t.subtract(new BigDecimal(amount));
            tip = t.setScale(2, RoundingMode.HALF_UP).doubleValue();

            // When subtraction reaches zero, the amount field is re-enabled, so typing is allowed
            // again after buttons have been undone.
            if (tip == 0 && valueAmount != null) {
                valueAmount.setEnabled(true);
            }
        }

        BigDecimal gt = new BigDecimal(orderTotal);
        gt = gt.add(new BigDecimal(tip));
        gt = gt.add(new BigDecimal(brt.getServiceFee()));
        gt = gt.subtract(new BigDecimal(couponAmount));
        gt = gt.subtract(new BigDecimal(tokenAmount));
        grandTotal = gt.setScale(2, RoundingMode.HALF_UP).doubleValue();

        totalTipValue.setText(dollarFormatter.format(tip));
        grandTotalValue.setText(dollarFormatter.format(grandTotal));

        // Runs on every recalculation in the loaded-funds flow. A total above the balance disables
        // OK and shows both a dialog and a toast each time. Bringing the total back within the
        // balance re-enables OK.
        if(isLoadedFunds){
            if(loadedFundsBalance < grandTotal){
                okBtn.setEnabled(false);

                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle("NOT ENOUGH FUNDS");
                dialog.setMessage("The grand total cannot exceed the loaded funds.\nBalance left: "+ dollarFormatter.format(loadedFundsBalance));
                dialog.setCancelable(true);
                dialog.setPositiveButton("OK", null);
                dialog.show();

                Toast.makeText(getContext(), "The grand total cannot exceed the loaded funds (balance left: " + String.valueOf(loadedFundsBalance) + ")", Toast.LENGTH_SHORT).show();

            }else{
                okBtn.setEnabled(true);
            }
        }

        // The warning fires when the tip exceeds orderTotal. For example, an 11.00 tip on a 10.00
        // order triggers it.
        if (tip > orderTotal && !toastShown) {
            toastShown = true;
            // The timer clears toastShown after 3 seconds, so rapid tip changes show the warning
            // at most once in that window.
            new CountDownTimer(3000, 3000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    toastShown = false;
                }
            }.start();

            String warning = "Be aware! Your tip exceeds the total!";
            SpannableStringBuilder sb = new SpannableStringBuilder(warning);
            // The size is given in density-independent units, because the second argument is true,
            // so the toast text is 50dp on any screen.
            AbsoluteSizeSpan fontSize = new AbsoluteSizeSpan(50, true);
            sb.setSpan(fontSize, 0, warning.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Toast toast = Toast.makeText(getContext(), sb, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * This is registered on both the payment-complete dialog and the PIN dialog, but only the
     * payment-complete dialog's dismissal is passed on.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if(dialog == paymentCompleteDialog){
            listener.paymentCompleteDialogDismissed(printReceipt);
        }
    }

    /**
     * Back always asks for an admin code, even in the gratuity flow where the Cancel button does
     * not.
     */
    @Override
    public void onBackPressed() {
        SingleFieldEntryDialog adminCodeDialog = new SingleFieldEntryDialog(
                getContext(),
                "",
                getContext().getString(R.string.dlg_enter_admin_code_msg),
                mClientProducts);
        adminCodeDialog.setAdminCodeField(true, true);
        adminCodeDialog.setListener(this);
        adminCodeDialog.show();
    }

    /**
     * Radio choices set printReceipt and show or hide the email field. Choosing email does not
     * touch OK directly; the field's text watcher decides whether OK is enabled.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.emailRB) {
            printReceipt = false;
            ccEmailRL.setVisibility(View.VISIBLE);
            ccEmailAddressFieldTV.setVisibility(View.VISIBLE);
            ccEmailAddressField.setVisibility(View.VISIBLE);

            // Outside EMV, the stored address is put back into the field. This runs
            // afterTextChanged, which enables OK if the address is valid.
            if (!isEmvFlow) {
                ccEmailAddressField.setText(decryptedEmailAddress);
            }

            hideKeyboard.setVisibility(View.VISIBLE);
        } else if (checkedId == R.id.noReceiptRB) {
            printReceipt = false;
            ccEmailAddressFieldTV.setVisibility(View.GONE);
            ccEmailAddressField.setVisibility(View.GONE);
            hideKeyboard.setVisibility(View.GONE);
            okBtn.setEnabled(true);
            hideSoftKeyboard();
            // Choosing no receipt clears the receipt address and re-enables OK, even if an invalid
            // email had disabled it.
            brt.setReceiptAddress(null);
        } else {
            printReceipt = true;
            ccEmailAddressFieldTV.setVisibility(View.GONE);
            ccEmailAddressField.setVisibility(View.GONE);
            okBtn.setEnabled(true);
            hideKeyboard.setVisibility(View.GONE);
        }
    }

    /**
     * A valid address becomes the receipt address. For card payments it is also written into the
     * payment data, and a change from the stored address flags the card info for an update.
     * Anything invalid blanks the receipt address and disables OK until it is fixed or another
     * option is picked.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        String emailAddress = ccEmailAddressField.getText().toString();
        if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            brt.setReceiptAddress(emailAddress);
            if (!brt.isCash() && brt.getRFIDTagID() == null) {
                try {
                    brt.getEpd().setEmailAddress(emailAddress);
                    if (!emailAddress.equals(decryptedEmailAddress)) {
                        brt.setUpdateCCInfo(true);
                    }
                } catch (UnsupportedEncodingException ue) {
                    Logger.errorNotify(ue);
                }
            }
            okBtn.setEnabled(true);
        } else {
            // An emptied field also clears the email in the payment data. If an address was on
            // file, that counts as a change and is flagged.
            if (emailAddress.equals("")) {
                try {
                    brt.getEpd().setEmailAddress("");
                    if (!emailAddress.equals(decryptedEmailAddress)) {
                        brt.setUpdateCCInfo(true);
                    }
                } catch (UnsupportedEncodingException ue) {
                    Logger.errorNotify(ue);
                }
            }
            brt.setReceiptAddress("");
            okBtn.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void pidCancelButtonClicked(ProgressIndicatorDialog pid) {
        if (transProcessDialog != null) {
            transProcessDialog.dismiss();
        }
    }

    /**
     * A null image means the signature was not taken, so the flow returns to the caller as a
     * cancel. Otherwise, the signature is attached along with the final tip and total, and
     * processing continues.
     */
    @Override
    public void signatureCaptureComplete(Bitmap image)
    {
        if (image != null) {
            String encodedImage = Signature.encodeTobase64(image);
            brt.setTips(tip);
            brt.setTotal(grandTotal);
            brt.setSignature(new Signature(encodedImage));

            processTransaction();
        }else{
            hideSoftKeyboard();
            listener.tipDetailNegativeButtonClicked();
        }
    }

    @Override
    public void signatureCaptureCancelled() {
        listener.tipDetailNegativeButtonClicked();
    }

    @Override
    public void verifyDialogNegativeButtonClicked() {
        listener.tipDetailNegativeButtonClicked();
    }

    /**
     * Called by the PIN dialog once it has completed the payment itself. It reports with the
     * current receipt choice, just as onDismiss does for the payment-complete dialog.
     */
    @Override
    public void paymentComplete() {
        listener.paymentCompleteDialogDismissed(printReceipt);
    }

    /**
     * These callbacks pass the PIN dialog's transaction results straight to this dialog's
     * listener.
     */
    @Override
    public void transactionNotProcessed() {
        listener.transactionNotProcessed();
    }

    @Override
    public void transactionDeclined() {
        listener.transactionDeclined();
    }

    @Override
    public void noInternetConnection(String errorMessage) {
        listener.noInternetConnection(errorMessage);
    }

    @Override
    public void serverTimeout() {
        listener.serverTimeout();
    }

    @Override
    public void appServerDown() {
        listener.appServerDown();
    }

    @Override
    public void appServerConnectFailed() {
        listener.appServerConnectFailed();
    }

    @Override
    public void rfidServerDown() {
        listener.rfidServerDown();
    }

    @Override
    public void inactiveAccount() {
        if (listener != null) {
            listener.inactiveAccount();
        }
    }

    /**
     * Either the modify code or the remove code is accepted. On a match, the admin dialog and this
     * dialog close and the caller gets a cancel. A wrong or null code leaves both dialogs open.
     */
    @Override
    public void sfedPositiveButtonClicked(String fieldData, SingleFieldEntryDialog dialog) {
        if ((fieldData != null) && ((fieldData.compareTo(mClientProducts.getModifyCode()) == 0) || (fieldData.compareTo(mClientProducts.getRemoveCode()) == 0))) {
            dialog.dismiss();
            // The keyboard state is reset before dismissing, so the admin code keyboard does not
            // stay up after this dialog closes.
            if (getWindow() != null) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
            dismiss();
            listener.tipDetailNegativeButtonClicked();
        }
    }

    @Override
    public void sfedNegativeButtonClicked(SingleFieldEntryDialog dialog) {
        dialog.dismiss();
    }


    /**
     * Runs only when a kitchen or bar printer is enabled. Printing happens on the AsyncTask thread
     * pool, and the spinner closes on the main thread whether printing succeeds or fails.
     */
    private void printKitchenAndBarReceipt(BestRingTransaction brt) {
        if (CupsPrinterUtilities.isKitchenPrinterEnabled(getContext()) || CupsPrinterUtilities.isBarPrinterEnabled(getContext())) {
            final ProgressDialog dialog = new ProgressDialog(getContext());
            dialog.show();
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

    /**
     * toastShown stops the tip-over-total warning from repeating until its 3-second timer runs
     * out.
     */
    private boolean toastShown;
    /**
     * Watches the free-entry amount field. A typed amount replaces the tip instead of adding to
     * it, and it locks the percentage and ±$1 buttons. Clearing the field unlocks them and sets
     * the tip back to 0.
     */
    private TextWatcher tipWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            double tipAmount = 0;

            if (s.length() > 0) {
                // A lone "." is read as 0, so typing a leading decimal point does not fail the
                // number parse.
                if (!s.toString().equals(".")) tipAmount = Double.valueOf(s.toString());

                disablePercentageButtons();
                dec$1Btn.setEnabled(false);
                inc$1Btn.setEnabled(false);
            } else {
                enablePercentageButtons();
                dec$1Btn.setEnabled(true);
                inc$1Btn.setEnabled(true);
            }

            // tip is set directly, and the zero-amount recalculation then rounds it to cents and
            // rebuilds the grand total. For example, typing 7.5 gives a tip of 7.50.
            tip = tipAmount;
            recalculateTotal(0, true);
        }
    };
}

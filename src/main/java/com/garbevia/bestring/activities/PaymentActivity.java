/*
 * Runs the checkout screen for the singleton ShoppingCart: it shows the cart and lets the clerk
 * edit items, apply a coupon or cash tokens, and take payment by cash, swiped or keyed card, the
 * EMV reader, or an RFID/NFC wristband. Card and tag reads arrive as broadcasts or NFC intents,
 * and each is used only while the canProcessCard flag is true; startReaders and stopReaders flip
 * that flag, and many dialogs resume reading from their OK or cancel buttons. Each payment path
 * builds a fresh BestRingTransaction in brt through createTransactionFromCart, adds its own
 * fields, and then goes to processTransaction, the tip or PIN dialogs, or EMVActivity. On success
 * the completion dialog's dismissal clears the cart and finishes the activity; on failure
 * cancelCreditTransaction drops brt and re-enables the payment buttons. Wristband reads pass
 * through a chain of stored-value steps (BOGO or item tokens, cash tokens, loaded funds) before
 * falling back to the card registered to the tag.
 */
package com.garbevia.bestring.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ShoppingCartListItemAdapter;
import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.daos.CCInfoManager;
import com.garbevia.bestring.datamodel.BatchedTransaction;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.Coupon;
import com.garbevia.bestring.datamodel.CreditCardInfo;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.datamodel.DeviceInfo;
import com.garbevia.bestring.datamodel.DeviceNFCReader;
import com.garbevia.bestring.datamodel.EmvSwipeData;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.NFCTag;
import com.garbevia.bestring.datamodel.RFIDSVWristbandInfo;
import com.garbevia.bestring.datamodel.RFIDWristbandInfo;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.datamodel.ShoppingCartItem;
import com.garbevia.bestring.datamodel.Token;
import com.garbevia.bestring.datamodel.responses.CashTokenInfo;
import com.garbevia.bestring.datamodel.responses.ItemTokenInfo;
import com.garbevia.bestring.datamodel.responses.SVCurrency;
import com.garbevia.bestring.datamodel.responses.StoredValueTagInfo;
import com.garbevia.bestring.datamodel.responses.StoredValueTagInfoResponse;
import com.garbevia.bestring.enums.CashTokenFlowType;
import com.garbevia.bestring.enums.DateValidation;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.interfaces.AddCouponListener;
import com.garbevia.bestring.interfaces.ChangeCalculatorDialogListener;
import com.garbevia.bestring.interfaces.ManualCardEntryListener;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.interfaces.TipDetailDialogListener;
import com.garbevia.bestring.interfaces.VerifyRFIDDialogListener;
import com.garbevia.bestring.services.CCDataUpdateService;
import com.garbevia.bestring.services.DeclinedCardListService;
import com.garbevia.bestring.services.RFIDStoredValueListService;
import com.garbevia.bestring.services.RFIDTagListService;
import com.garbevia.bestring.sqlitedatabase.RFIDDBManager;
import com.garbevia.bestring.sqlitedatabase.RFIDStoredValueDBManager;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionCounter;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.userinterface.ApplyCouponDialog;
import com.garbevia.bestring.userinterface.ApplyTokensDialog;
import com.garbevia.bestring.userinterface.CashPaymentChangeCalculatorDialog;
import com.garbevia.bestring.userinterface.ItemModificationDialog;
import com.garbevia.bestring.userinterface.ManualCardEntryDialog;
import com.garbevia.bestring.userinterface.PaymentCompleteDialog;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;
import com.garbevia.bestring.userinterface.TipDetailDialog;
import com.garbevia.bestring.userinterface.VerifyRFIDDialog;
import com.garbevia.bestring.utilities.BrandingImagesUtils;
import com.garbevia.bestring.utilities.CupsPrinterUtilities;
import com.garbevia.bestring.utilities.DisplayPriceFormatter;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.garbevia.tools.model.CCData;
import com.google.gson.Gson;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**PaymentActivity prepares the order for payment and processes the payment by cash, credit card
 * or RFID wristband. It displays items in the shopping cart, allows modifications of items,
 * allows entry of coupons and cashless tokens, accepts payment and prints receipts.
 * 
 * **/

public class PaymentActivity extends BestRingActivity implements AdapterView.OnItemClickListener,
                                                                 View.OnClickListener,
                                                                 DialogInterface.OnDismissListener,
                                                                 DialogInterface.OnClickListener,
                                                                 ManualCardEntryListener,
                                                                 ChangeCalculatorDialogListener,
                                                                 SingleFieldEntryDialogListener,
                                                                 PrintStarPrinterReceiptTaskListener,
                                                                 TipDetailDialogListener,
                                                                 AddCouponListener {

    private static final String TAG = PaymentActivity.class.getName();
    /**
     * Request codes that let onActivityResult tell a returning tab screen from a returning EMV
     * payment.
     */
    private static final int REQUEST_CODE_TAB_HOME = 1;
    private static final int REQUEST_CODE_EMV_ACTIVITY = 2;

    private ListView listView;

    /**
     * Cart items behind the list adapter; onItemClick indexes into it by position, so
     * refreshCartList re-reads it from the cart whenever items change.
     */
    private List<ShoppingCartItem> scrList;
    /**
     * Kept so onDismiss can tell an item-modification dismissal, which refreshes the list, from a
     * payment-complete dismissal, which clears the cart and finishes.
     */
    private ItemModificationDialog imd;
    private PaymentCompleteDialog paymentCompleteDialog;
    /**
     * Track data passed in by the launching intent; onResume processes it once and then nulls it,
     * so a later resume does not validate the same swipe again.
     */
    private String trackData;
    /**
     * Looks up saved card records, keyed by encrypted last four digits and last name, from which
     * the tip dialog takes a receipt email.
     */
    private CCInfoManager mCCInfoManager;
    private NfcAdapter mNfcAdapter;

    /**
     * Gate for every card and tag read: readers stay running from onResume to onPause, and any
     * read that arrives while this is false is dropped. It starts true, so a read right after
     * onCreate is accepted.
     */
    private boolean canProcessCard = true;

    private Button manualCCButton;
    private Button cashButton;
    private Button fastCashButton;
    private Button creditButton;
    private TextView cartSummary;
    private TextView taxesValue;
    private TextView tokenName;
    private TextView tokenValue;
    private EditText cardNumber;
    private TextView cardName;
    private TextView cardExpiryMonth;
    private TextView cardExpiryYear;
    private TextView expirySlash;
    private ImageView ccIcon;
    private Button menuButton;
    private Button tabButton;
    /**
     * Set when manual card entry is used and passed on to the tip dialog;
     * paymentCompleteDialogDismissed resets it.
     */
    private boolean isManualPressed;

    /**
     * Records whether onResume registered emvSwipeReceiver, so onPause unregisters it only in that
     * case; reset at the start of each resume.
     */
    private boolean emvSwipeReceiverRegistered;
    /**
     * True when EMV is enabled for the client and the reader is connected; the credit button then
     * drives the EMV flow and the swipe-mode receiver is not registered. onResume clears it when
     * the reader's key check fails, and only onCreate sets it again.
     */
    private boolean emvAvailable;

    // cash dialog
    private CashPaymentChangeCalculatorDialog cpcd;

    /**
     * Marks brt as a card transaction; set by setUpCCTransaction and cleared whenever brt is
     * dropped.
     */
    private boolean creditTrans;

    /**
     * Transaction being built or paid right now. Each payment path replaces it with a new one from
     * createTransactionFromCart, and it is nulled on completion or cancellation;
     * onClick(DialogInterface) and the success path of processTransaction read it.
     */
    private BestRingTransaction brt;

    /**
     * Denomination counts kept across the email-entry dialog so sfedPositiveButtonClicked can
     * rebuild the cash transaction with them.
     */
    private HashMap<String, Integer> denominationCount;
    /**
     * Change due, set by the four-argument cpcdPositiveButtonClicked and copied onto brt just
     * before a receipt is printed.
     */
    private double changeDue;

    private SingleFieldEntryDialog sfed;
    private ReceiptPrinter printer;
    private TransactionCounter transCounter;
    /**
     * Saved record for the card being paid with, or null when none is on file or the payment is
     * not by card; displayTipDialog takes the receipt email from it.
     */
    private CreditCardInfo ccInfo;
    /**
     * Encrypted data of the card being paid with; setUpCCTransaction copies it into brt and
     * clearPaymentFields nulls it.
     */
    private EncryptedPaymentData epd;
    /**
     * Stored-value balances of the scanned tag (cash tokens, item tokens, loaded funds); null when
     * no stored-value feature is enabled, in which case the verification chain is skipped.
     */
    private StoredValueTagInfo tagInfo;
    /**
     * Wristband being paid with, built by findTagInDB from the local tag tables; a status of 0
     * means it was not found there.
     */
    private NFCTag tag;
    /**
     * True only for one hard-coded event name; it switches the order of the stored-value steps
     * (see startCashlessFlowVerifications).
     */
    private boolean useACLFlow;

    /**
     * Taken once in onCreate and stamped on every transaction built by this activity.
     */
    private long shoppingCartEntryTimestamp;

    private ShoppingCart shoppingCart;

    private ManualCardEntryDialog mce;

    /**
     * Reset on each tag read and set whenever a stored-value question or notice has been shown.
     * cashlessVerificationStep uses it to decide whether to ask before charging the registered
     * card and whether a not-registered notice is still needed.
     */
    private boolean cashlessQuestionPopped;

    /**
     * Filled by the application's inject call at the top of onCreate; nothing reads them before
     * that call.
     */
    @Inject DeclinedCardList mDeclinedCardList;
    @Inject BestRingApi mApi;
    @Inject ClientProducts mClientProducts;
    @Inject TransactionManager mTransactionManager;

    // Advanced Features
    private Button applyCouponButton;
    private TextView couponName;
    private TextView couponValue;

    /**
     * Receives stripe track data from the card reader; processCardRead drops it while reading is
     * paused.
     */
    private BroadcastReceiver creditCardReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("Tracks received on PaymentActivity");
            String tracks = intent.getStringExtra("com.garbevia.tools.device.EXTRA_TRACKS");
            processCardRead(tracks);
        }
    };

    /**
     * Receives a tag UID from the UHF reader; NFC reads come in through onNewIntent instead, and
     * both go to processRfidRead.
     */
    private BroadcastReceiver rfidReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("RFID UID received on PaymentActivity");
            String uid = intent.getStringExtra("com.garbevia.tools.device.EXTRA_UID");
            processRfidRead(uid);
        }
    };

    /**
     * Handles swipes on the EMV reader in swipe-only mode, which onResume registers only when
     * emvAvailable is false. A stripe result with decoded data is validated like any other swipe,
     * a bad swipe pauses reading and shows an alert whose OK resumes it, and any other result is
     * ignored.
     */
    private BroadcastReceiver emvSwipeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (canProcessCard) {
                BBDeviceController.CheckCardResult result = (BBDeviceController.CheckCardResult) intent.getSerializableExtra("com.garbevia.tools.device.EMV_SWIPE_RESULT");
                Serializable data = intent.getSerializableExtra("com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_DATA");
                Map<String, String> decodeData = null;
                if (data != null) {
                    try {
                        // The cast is unchecked for the map's key and value types, so only a
                        // payload that is not a Map at all throws here; it is logged and the read
                        // is treated as having no data.
                        decodeData = (Map<String, String>) data;
                    } catch (ClassCastException e) {
                        Log.e(TAG, "Unable to cast the C2X Walker answer", e);
                    }
                }
                if (result == BBDeviceController.CheckCardResult.MSR && decodeData != null) {
                    EmvSwipeData emvSwipeData = new EmvSwipeData(decodeData);
                    processCardRead(emvSwipeData);
                } else if (result == BBDeviceController.CheckCardResult.BAD_SWIPE) {
                    stopReaders();
                    GeneralUtilities.showOKAlert(PaymentActivity.this, "BAD SWIPE or BAD MAGNETIC STRIP", "CARD ERROR", startReadersListener);
                }
            }
        }
    };

    /**
     * Shared OK handler for many error and notice dialogs: it turns reading back on and closes the
     * dialog.
     */
    private DialogInterface.OnClickListener startReadersListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Logger.debug("Start readers called from startReadersListener onClick from dialogs");
            startReaders();
            dialogInterface.dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("PaymentActivity ############################## onCreate ##############################");
        ((BestRingApp) getApplication()).inject(this);
        setContentView(R.layout.activity_payment);
        shoppingCartEntryTimestamp = Calendar.getInstance().getTimeInMillis();
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The cart is a singleton, so its contents outlive this activity; it is cleared explicitly
        // when a payment completes.
        shoppingCart = ShoppingCart.getInstance();
        shoppingCart.setMenu(mClientProducts);

        menuButton = (Button) findViewById(R.id.paymentMenuButton);
        menuButton.setOnClickListener(this);
        TextView rfidIndicatorTV = (TextView) findViewById(R.id.paymentRfidIndicatorTV);
        tabButton = (Button) findViewById(R.id.paymentTabButton);
        tabButton.setOnClickListener(this);

        manualCCButton = (Button) findViewById(R.id.paymentManEntry);
        manualCCButton.setOnClickListener(this);
        // With card payments off, the manual entry button and the swipe prompt are hidden.
        if (!mClientProducts.isCreditCardEnabled()) {
            manualCCButton.setVisibility(View.INVISIBLE);
            TextView swipeMessage = (TextView) findViewById(R.id.swipeMessage);
            swipeMessage.setVisibility(View.INVISIBLE);
        }

        /* Advanced Features Tab Code goes here */
        taxesValue = (TextView) findViewById(R.id.taxesValue);
        // Tax shown here is recomputed by refreshCartList and addCoupon whenever the cart changes.
        taxesValue.setText(DisplayPriceFormatter.format(shoppingCart.getTaxesTotal()));

        applyCouponButton = (Button) findViewById(R.id.paymentApplyCouponButton);
        couponName = (TextView) findViewById(R.id.paymentDiscountAmountText);
        couponValue = (TextView) findViewById(R.id.paymentDiscountAmountValue);

        // Token views
        tokenName = (TextView) findViewById(R.id.tokenText);
        tokenValue = (TextView) findViewById(R.id.tokenValue);

        cashButton = (Button) findViewById(R.id.cashButton);
        // Cash and fast cash buttons get a click listener only when enabled, so a hidden button
        // can never start a payment.
        if (mClientProducts.isCashEnabled()) {
            cashButton.setOnClickListener(this);
            cashButton.setVisibility(View.VISIBLE);
        } else {
            cashButton.setVisibility(View.INVISIBLE);
        }

        fastCashButton = (Button) findViewById(R.id.fastCashButton);
        if (mClientProducts.isFastCashEnabled()) {
            fastCashButton.setOnClickListener(this);
            fastCashButton.setVisibility(View.VISIBLE);
        } else {
            fastCashButton.setVisibility(View.INVISIBLE);
        }
        // EMV needs both the client setting and a connected reader; onResume can still turn it off
        // when the reader's key is not valid.
        emvAvailable = mClientProducts.isEmvEnabled() && EmvSwipeReader.isConnected();

        creditButton = (Button) findViewById(R.id.creditButton);
        if (emvAvailable) {
            creditButton.setVisibility(View.VISIBLE);
            creditButton.setOnClickListener(this);
        } else {
            // Without EMV, a connected reader is still used for swiping, so the prompt tells the
            // clerk how to swipe.
            if (EmvSwipeReader.isConnected() && mClientProducts.isCreditCardEnabled()) {
                TextView swipeMessage = (TextView) findViewById(R.id.swipeMessage);
                swipeMessage.setText("Please swipe card for Credit\n\nMag Swipe Faces You");
            }
        }

        if (!mClientProducts.areTabsAllowed()) {
            tabButton.setVisibility(View.INVISIBLE);
        }

        cartSummary = (TextView) findViewById(R.id.paymentCartSummaryText);
        cartSummary.setText(shoppingCart.getOrderSummary(this));
        ccIcon = (ImageView) findViewById(R.id.paymentCCIcon);
        ccIcon.setVisibility(View.INVISIBLE);
        listView = (ListView) findViewById(R.id.paymentCartList);
        scrList = shoppingCart.getShoppingCartItems();

        // Advanced Feature button Display
        if (mClientProducts.isEnableCoupon())
            applyCouponButton.setVisibility(View.VISIBLE);
        else
            applyCouponButton.setVisibility(View.GONE);

        // A coupon already on the cart is shown again when the screen opens; addCoupon keeps the
        // cart's existing coupon rather than replacing it.
        if (shoppingCart.hasCoupon() && mClientProducts.isEnableCoupon()) {
            addCoupon(shoppingCart.getCoupon().getName(), shoppingCart.getCoupon().getAmount());
        }

        // Using shopping cart token data
        if (mClientProducts.isCashTokenEnabled() && shoppingCart.getToken() != null) {
            tokenName.setVisibility(View.VISIBLE);
            tokenValue.setVisibility(View.VISIBLE);
            // The pattern requires no integer digit, so 12.5 is shown as $12.50 and 0.5 as $.50.
            DecimalFormat format = new DecimalFormat("$######.00");
            tokenValue.setText(format.format(shoppingCart.getToken().getTotal()));
            // For one hard-coded event, a token whose amount equals a fixed constant gets its own
            // label.
            if (mClientProducts.getEventName().toLowerCase().equals("austin city limits 2019") && shoppingCart.getToken().getAmount() == BrandingImagesUtils.ACL_2019_AMEX_TOKEN_AMOUNT) {
                tokenName.setText(R.string.label_amex_token);
            }
        }

        // A null item list leaves the list without an adapter.
        if (scrList != null) {
            ShoppingCartListItemAdapter adapter = new ShoppingCartListItemAdapter(this, R.layout.shoppingcart_listitem, scrList);
            listView.setAdapter(adapter);
        }
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setEnabled(true);
        listView.setOnItemClickListener(this);

        cardNumber = (EditText) findViewById(R.id.paymentCreditNumber);
        //hides keyboard on onResume
        cardNumber.setFocusable(false);
        cardNumber.setFocusableInTouchMode(false);
        cardName = (TextView) findViewById(R.id.paymentName);
        cardExpiryMonth = (TextView) findViewById(R.id.paymentExpiryMonth);
        cardExpiryYear = (TextView) findViewById(R.id.paymentExpiryYear);
        expirySlash = (TextView) findViewById(R.id.paymentSlash);
        setHeader();
        // Start with blank card fields and no epd.
        clearPaymentFields();
        transCounter = TransactionCounter.getInstance(this);
        printer = StarPrinterUtilities.getPrinterInfo(this);

        if (mClientProducts.isUsingRFID()) {
            rfidIndicatorTV.setText("RFID");
            TextView rfidMessage = (TextView) findViewById(R.id.rfid_message);
            rfidMessage.setVisibility(View.VISIBLE);
        } else {
            rfidIndicatorTV.setText("");
        }

        // Card records are looked up in event-specific tables through this manager during card
        // validation.
        mCCInfoManager = new CCInfoManager(this);

        trackData = getIntent().getStringExtra("com.garbevia.bestring.TRACKS");

        Logger.debug("Start readers called from onCreate");
        // The flag already defaults to true, so this only makes the starting state explicit.
        startReaders();
    }

    // Lifecycle stuff
    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("PaymentActivity ############################## onStart ##############################");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("PaymentActivity ############################## onResume ##############################");
        // The product configuration is applied to the cart again on every resume, not only in
        // onCreate.
        shoppingCart.setMenu(mClientProducts);
        emvSwipeReceiverRegistered = false;
        // Reader hardware and receivers are started here and stopped in onPause, so reads are
        // delivered only while the screen is in front; canProcessCard then decides whether each
        // read is used. The swipe-mode EMV reader and its receiver are used only when the EMV flow
        // is not.
        FCSDeviceManager.refresh(false);
        if (mClientProducts.isCreditCardEnabled()) {
            FCSDeviceManager.startCardReader();
            if (!emvAvailable) {
                FCSDeviceManager.startEmvSwipeReader();
                registerReceiver(emvSwipeReceiver, new IntentFilter("com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_READ"));
                emvSwipeReceiverRegistered = true;
            }
            registerReceiver(creditCardReceiver, new IntentFilter("com.garbevia.tools.device.CREDIT_CARD_READ"));
        }

        // A connected reader with an invalid key cannot be used for cards: the EMV button and
        // swipe prompt are hidden and a blocking error dialog is shown.
        if ((emvAvailable || mClientProducts.isCreditCardEnabled()) && EmvSwipeReader.isConnected() && !EmvSwipeReader.isValidKey()) {

            emvAvailable = false;
            creditButton.setVisibility(View.INVISIBLE);
            TextView swipeMessage = (TextView) findViewById(R.id.swipeMessage);
            swipeMessage.setVisibility(View.INVISIBLE);

            AlertDialog.Builder badKeyDialog = new AlertDialog.Builder(this);
            badKeyDialog.setTitle(R.string.dlg_title_error);
            badKeyDialog.setMessage(R.string.dls_msg_bad_walker_keys);
            badKeyDialog.setCancelable(false);
            badKeyDialog.setPositiveButton(R.string.ok, null);
            badKeyDialog.show();
        }

        // Tag reads come from two sources: NFC foreground dispatch, delivered to onNewIntent, when
        // the device has an NFC adapter, and the UHF reader's broadcast.
        if (mClientProducts.isUsingRFID()) {
            if (mNfcAdapter != null)
                DeviceNFCReader.setupForegroundDispatch(this, mNfcAdapter);
            registerReceiver(rfidReceiver, new IntentFilter("com.garbevia.tools.device.RFID_TAG_READ"));
            FCSDeviceManager.startUHFReader();
        }

        // Handled after the receivers are in place; nulled so the passed-in swipe is used only
        // once.
        if (trackData != null && !trackData.isEmpty()) {
            processCardRead(trackData);
            trackData = null;
        }
    }

    @Override
    public void onPause() {
        Logger.debug("PaymentActivity ############################## onPause ##############################");
        // Mirrors onResume: the receivers registered there are unregistered and the readers
        // stopped before the activity leaves the foreground.
        if (mClientProducts.isCreditCardEnabled()) {
            unregisterReceiver(creditCardReceiver);
            if (emvSwipeReceiverRegistered) {
                unregisterReceiver(emvSwipeReceiver);
            }
            FCSDeviceManager.stopCardReader();
            FCSDeviceManager.stopEMVReader();
        }

        if (mClientProducts.isUsingRFID()) {
            if (mNfcAdapter != null)
                DeviceNFCReader.stopForegroundDispatch(this, mNfcAdapter);
            unregisterReceiver(rfidReceiver);
            FCSDeviceManager.stopUHFReader();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("PaymentActivity ############################## onStop ################################");
    }

    @Override
    public void onDestroy() {
        Logger.debug("PaymentActivity ############################## onDestroy ##############################");
        super.onDestroy();
        // Only asks the runtime for a collection, which it may ignore.
        System.gc();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A completed tab ends checkout. A successful EMV payment clears the cart and finishes
        // exactly like a completed payment here; any other EMV result resumes reading so another
        // payment can be tried.
        if (requestCode == REQUEST_CODE_TAB_HOME && resultCode == RESULT_OK) {
            finish();
        } else if (requestCode == REQUEST_CODE_EMV_ACTIVITY && resultCode == RESULT_OK) {
            brt = null;
            creditTrans = false;
            clearPaymentFields();
            shoppingCart.clear();
            finish();
        } else if (requestCode == REQUEST_CODE_EMV_ACTIVITY) {
            startReaders();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("PaymentActivity onNewIntent");
        // NFC tags reach this activity through foreground dispatch; the UID is taken from the
        // intent and processed like a UHF read. processRfidRead may replace the tag created here
        // with the result of the database lookup.
        String uid = DeviceNFCReader.handleIntent(intent);
        tag = new NFCTag();
        tag.setType("Mifare");
        processRfidRead(uid);
    }

    // handle List item clicks
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.paymentCartList) {
            // Opens the edit dialog for the tapped item; onDismiss refreshes totals and the list
            // when it closes.
            ShoppingCartItem pi = scrList.get(position);
            imd = new ItemModificationDialog(this, pi, mClientProducts);
            imd.setOnDismissListener(this);
            imd.show();
        }
    }

    // handle Button clicks
    public void onClick(View v) {
        // Every view registered with this listener is a Button, so the cast holds for each click
        // routed here.
        Button b = (Button) v;
        // If an earlier attempt left its coupon only on the dropped transaction, the coupon is put
        // back on the cart, because createTransactionFromCart takes coupons from the cart.
        if (brt!=null && brt.hasCoupon() && !shoppingCart.hasCoupon()) {
            shoppingCart.setCoupon(brt.getCoupon());
        }
        if (b == menuButton) {
            // Going back to the menu keeps the cart and only clears the card details shown.
            clearPaymentFields();
            finish();
        } else if (b == tabButton) {
            clearPaymentFields();
            Intent i;
            i = new Intent(PaymentActivity.this, TabHomeActivity.class);
            // The tab screen's OK result finishes this activity (see onActivityResult).
            startActivityForResult(i, REQUEST_CODE_TAB_HOME);
        } else if (b == cashButton) {
            // when Cash is pressed, popup change dialog
            Logger.debug("Stop readers called from cashButton onClick");
            // Reading stays paused while the change calculator is open; its negative button
            // resumes it, and its positive buttons build the cash transaction.
            stopReaders();
            creditTrans = false;
            cpcd = new CashPaymentChangeCalculatorDialog(PaymentActivity.this, printer, shoppingCart.getItemsTotal(), shoppingCart.getTaxesTotal(), 0.0, shoppingCart.getCoupon(), shoppingCart.getToken(), mClientProducts);
            cpcd.setChangeCalculatorDialogListener(PaymentActivity.this);
            cpcd.show();
        } else if (b == fastCashButton) {
            // The payment buttons are disabled and reading paused so nothing else can start while
            // the cash sale is recorded. printReceipt is false, so processTransaction may only
            // open the cash drawer according to the configuration.
            fastCashButton.setEnabled(false);
            canProcessCard = false;
            cashButton.setEnabled(false);
            creditButton.setEnabled(false);
            manualCCButton.setEnabled(false);
            Logger.debug("Stop readers called from fastCashButton onClick");
            stopReaders();
            brt = null;
            brt = createTransactionFromCart();
            brt.setCash(true);
            brt.setTransactionType("CASH");
            brt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
            brt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
            processTransaction(brt, false);
        } else if (b == manualCCButton) {
            Logger.debug("Stop readers called from manualCCButton onClick");
            stopReaders();
            // Remembered for the tip dialog. A zero total is refused unless tips are enabled, and
            // the refusal dialog's OK resumes reading.
            isManualPressed = true;
            if (shoppingCart.getGrandTotal() == 0.00 && !mClientProducts.displayTips())
                GeneralUtilities.getIncorrectTotalForCCDialog(this, startReadersListener).show();
            else {
                mce = new ManualCardEntryDialog(this);
                mce.setManualCardEntryListener(PaymentActivity.this);
                mce.show();
            }
        } else if (v.getId() == R.id.creditButton) {
            // EMV flow: card data is read later in EMVActivity, so epd is cleared and
            // setUpCCTransaction keeps the configured real-time mode. startEMVActivity, part of
            // the tip dialog's listener interface, launches that activity.
            stopReaders();
            epd = null;
            setUpCCTransaction();
            // empty payment data placeholder for the EMV flow
            brt.setEpd(new EncryptedPaymentData());
            TipDetailDialog ttd = new TipDetailDialog(PaymentActivity.this, brt, printer, this, mTransactionManager, mClientProducts);
            ttd.setListener(this);
            // The dialog is not shown while the activity is finishing.
            if (!this.isFinishing()) {
                ttd.show();
            }
        }
    }

    private void payWithRFID() {
        payWithRFID(false);
    }

    /**
     * Builds an RFID transaction charged to the card registered to the scanned tag, copying its
     * UID, receipt email and PIN. In fast mode the transaction is sent at once with no tip or PIN
     * check; otherwise the tip dialog or, when tips are off, the PIN dialog with a zero tip takes
     * over and reports back through the verify listener.
     */
    private void payWithRFID(boolean fastCashless) {
        // Card state from any earlier attempt is cleared so the tip dialog does not pick up a
        // saved card email.
        ccInfo = null;
        brt = null;
        creditTrans = false;
        brt = createTransactionFromCart();
        brt.setCash(false);
        brt.setTransactionType("RFID");
        // tag is set by findTagInDB before this runs on the paths shown here; without a tag the
        // transaction carries no tag fields.
        if (tag != null) {
            brt.setRFIDTag(tag.getUid());
            brt.setReceiptAddress(tag.getEmailAddress());
            try {
                brt.setRfidPin(tag.getPin());
                brt.setRfidPin(tag.getPin());
            } catch (UnsupportedEncodingException e) {
                Logger.errorNotify(e);
            }
        }

        if (fastCashless) {
            processTransaction(brt, false);
        } else {
            // show the tip dialog when tips are enabled, otherwise go to PIN verification
            if (mClientProducts.displayTips()) {
                displayTipDialog();
            } else {
                brt.setTips(0.0);
                VerifyRFIDDialog verifyPinDialog = new VerifyRFIDDialog(this, brt, false, this, mTransactionManager, mClientProducts);
                verifyPinDialog.setOnDismissListener(this);
                verifyPinDialog.setListener(getVerifyDialogListener());
                verifyPinDialog.show();
            }
        }
    }

    private void setUpCCTransaction() { //Get basic setup for CC transactions, epd to be set before calling this
        creditTrans = true;
        brt = null;
        brt = createTransactionFromCart();
        // Real-time mode is forced on when the card data demands online validation; with no epd,
        // as in the EMV flow, the mode set by createTransactionFromCart stays.
        if (epd != null) {
            brt.setEpd(epd);
            if (epd.isOnlineValidationRequired()) {
                brt.setRealTimeMode(GeneralUtilities.RealTimeMode.ON);
            } else {
                brt.setRealTimeMode(mClientProducts.getRealTimeMode());
            }
        }
        // creditTrans was just set true, so this always marks the transaction as non-cash.
        brt.setCash(creditTrans ? false : true);
        brt.setTransactionType("AUTH_CAPTURE");
        // Both card-present and card-not-present credentials are attached to every card
        // transaction built here.
        brt.setCardPresentLoginID(mClientProducts.getCpLoginID());
        brt.setCardPresentTransactionKey(mClientProducts.getCpTransKey());
        brt.setCardNotPresentLoginID(mClientProducts.getCnpLoginID());
        brt.setCardNotPresentTransactionKey(mClientProducts.getCnpTransKey());
    }

    /**
     * Sends the transaction through TransactionManager and handles the outcome on the main thread.
     * It needs a client code and clerk ID from the login, and without them logs the device out. A
     * response of logged on the tablet or processed counts as success: local stored-value balances
     * are reduced, the payment-complete dialog is shown, kitchen and bar tickets are printed, and
     * then either the receipt is printed or the cash drawer opened. Any other response, or an
     * error, shows the not-processed dialog and resets the card state.
     */
    private void processTransaction(final BestRingTransaction transaction, final boolean printReceipt) {
        if (!TextUtils.isEmpty(transaction.getClientCode()) && !TextUtils.isEmpty(transaction.getClerkID())) {

            // Non-cancellable progress dialog; the success, failure and error paths all dismiss
            // it.
            final ProgressIndicatorDialog transProcessDialog = new ProgressIndicatorDialog(this);
            transProcessDialog.setMessage("Processing transaction, please wait..");
            transProcessDialog.displayCancelButton(false);
            transProcessDialog.show();

            mTransactionManager.processTransaction(this, transaction, BatchedTransaction.Type.ADD)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<TransactionManager.Response>() {
                        @Override
                        public void call(TransactionManager.Response response) {
                            if (TransactionManager.TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET.equals(response.transactionResponse) ||
                                    TransactionManager.TransactionResponse.RESPONSE_TRANS_PROCESSED.equals(response.transactionResponse)) {//if trans logged we should continue
                                // With stored value kept in the local database, the device updates
                                // its own copy of the tag balances after a successful payment.
                                // Example: a tag with a token counter of 4 that paid with 2 cash
                                // tokens is saved with 2.
                                if (mClientProducts.isStoredValueLocalized()) {
                                    if (transaction.getToken() != null) {
                                        String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
                                        RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(PaymentActivity.this, tableName);
                                        RFIDSVWristbandInfo tag = dbManager.getTagInfo(transaction.getToken().getUid());
                                        tag.setTokenCounter(tag.getTokenCounter() - transaction.getToken().getCount());
                                        dbManager.updateTagTokenCount(tag);
                                    }

                                    // Loaded funds drop by the full transaction total, so a
                                    // balance of 30.00 and a total of 12.50 leave 17.50.
                                    if (brt.isChargeLoadedFunds()) {
                                        String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
                                        RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(PaymentActivity.this, tableName);
                                        RFIDSVWristbandInfo tag = dbManager.getTagInfo(transaction.getRFIDTagID());
                                        tag.setLoadedFunds(tag.getLoadedFunds() - transaction.getTotal());
                                        dbManager.updateTagLoadedFunds(tag);
                                    }

                                    if (brt.getStoredValueCreditsUsed() > 0) {
                                        String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
                                        RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(PaymentActivity.this, tableName);
                                        RFIDSVWristbandInfo tag = dbManager.getTagInfo(transaction.getRFIDTagID());
                                        tag.setTokenCounter(tag.getTokenCounter() - brt.getStoredValueCreditsUsed());
                                        dbManager.updateTagTokenCount(tag);
                                    }

                                    // A BOGO promo uses exactly one token from the tag that
                                    // granted it, which can differ from the tag or card that pays.
                                    if (brt.getBogoTokenUID() != null) {
                                        String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
                                        RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(PaymentActivity.this, tableName);
                                        RFIDSVWristbandInfo tag = dbManager.getTagInfo(brt.getBogoTokenUID());
                                        tag.setTokenCounter(tag.getTokenCounter() - 1);
                                        dbManager.updateTagTokenCount(tag);
                                    }
                                }

                                transProcessDialog.dismiss();
                                // Dismissing this dialog clears the cart and finishes the activity
                                // (see onDismiss).
                                paymentCompleteDialog = new PaymentCompleteDialog(PaymentActivity.this, brt);
                                paymentCompleteDialog.setOnDismissListener(PaymentActivity.this);
                                paymentCompleteDialog.show();
                                // Kitchen and bar tickets are printed for every successful
                                // transaction, whatever the receipt choice.
                                printKitchenAndBarReceipt(brt);
                                if (printReceipt) {
                                    try {
                                        // Receipt-only fields are filled just before printing; the
                                        // printer reports back through printReceiptComplete.
                                        brt.setChangeDue(changeDue);
                                        brt.setMerchantReceiptCopies(mClientProducts.getMerchantCopies());
                                        brt.setCustomerReceiptCopies(mClientProducts.getCustomerCopies());

                                        // Tax inclusive parameters
                                        brt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
                                        brt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());

                                        GeneralUtilities.printReceipt(brt, PaymentActivity.this, PaymentActivity.this, mClientProducts);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Unable to print receipt: " + e.toString());
                                        AlertDialog.Builder printerErrorDialog = new AlertDialog.Builder(PaymentActivity.this);
                                        printerErrorDialog.setTitle(R.string.title_printer_error_message);
                                        printerErrorDialog.setMessage(R.string.error_unable_to_print);
                                        printerErrorDialog.setCancelable(false);
                                        printerErrorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        printerErrorDialog.show();
                                    }
                                } else if (mClientProducts.getOpenCashDrawer() == ClientProducts.CashDrawerOptions.ALL
                                        || (mClientProducts.getOpenCashDrawer() == ClientProducts.CashDrawerOptions.CASH && brt.isCash())
                                        || (mClientProducts.getOpenCashDrawer() == ClientProducts.CashDrawerOptions.CASH_CREDIT && (brt.isCash() || brt.getEpd() != null))) {
                                    // if printing of receipts is not wanted, just open the cash drawer when configured
                                    try {
                                        // Under CASH_CREDIT the drawer opens for cash or for any
                                        // transaction carrying card data in epd; an RFID payment
                                        // has no epd and opens it only under ALL.
                                        GeneralUtilities.openCashDrawer(PaymentActivity.this, PaymentActivity.this, mClientProducts);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Unable to open drawer: " + e.toString());
                                        AlertDialog.Builder drawerErrorDialog = new AlertDialog.Builder(PaymentActivity.this);
                                        drawerErrorDialog.setTitle(R.string.title_drawer_error);
                                        drawerErrorDialog.setMessage(R.string.error_unable_to_open_drawer);
                                        drawerErrorDialog.setCancelable(false);
                                        drawerErrorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        drawerErrorDialog.show();
                                    }
                                }
                            } else {// if trans wasn't logged or processed, show error
                                // The server did not accept the transaction: the error dialog
                                // resumes reading on OK and the card state is reset.
                                transProcessDialog.dismiss();
                                transactionNotProcessed();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            transProcessDialog.dismiss();
                            Logger.error(throwable);
                            transactionNotProcessed();
                        }
                    });
        } else {
            // With no client code or clerk ID the login is gone: OK cancels the alarms of four
            // background services, wipes the client configuration and cart, and opens the login
            // screen as a new task with the activities above it cleared.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dlg_msg_login_required)
                    .setTitle(R.string.dlg_title_login_required)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            // Each PendingIntent is rebuilt from the same service intent so
                            // AlarmManager can match and cancel the alarm set for it.
                            manager.cancel(PendingIntent.getService(PaymentActivity.this, 0, new Intent(PaymentActivity.this, DeclinedCardListService.class), 0));
                            manager.cancel(PendingIntent.getService(PaymentActivity.this, 0, new Intent(PaymentActivity.this, RFIDTagListService.class), 0));
                            manager.cancel(PendingIntent.getService(PaymentActivity.this, 0, new Intent(PaymentActivity.this, RFIDStoredValueListService.class), 0));
                            manager.cancel(PendingIntent.getService(PaymentActivity.this, 0, new Intent(PaymentActivity.this, CCDataUpdateService.class), 0));
                            if (mClientProducts != null)
                                mClientProducts.wipeout();
                            if (shoppingCart != null)
                                shoppingCart.clear();
                            Intent intent = new Intent(PaymentActivity.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void displayTipDialog() {
        // Shows the tip dialog for the current brt, pre-filling the receipt email from the saved
        // card record when one was found and an empty string otherwise. The dialog reports back
        // through this activity's TipDetailDialogListener methods.
        String email = "";
        if (ccInfo != null) {
            email = ccInfo.getDecryptedEmailAddress();
        }
        TipDetailDialog ttd = new TipDetailDialog(this, brt, email, printer, isManualPressed, this, mTransactionManager, mClientProducts);
        ttd.setListener(this);
        if (!this.isFinishing()) {
            ttd.show();
        }
    }

    // handle Alert dialog presses
    public void onClick(DialogInterface dialog, int id) {
        // Click handler for alert dialogs that use this activity as their listener: a successful
        // or cash transaction ends checkout and clears the cart, anything else resumes reading so
        // payment can be retried. brt is read here, so it is set whenever such a dialog is
        // clicked.
        dialog.cancel();
        if (brt.wasProcessedSuccessfully() || brt.isCash()) {
            brt = null;
            epd = null;
            creditTrans = false;
            clearPaymentFields();
            shoppingCart.clear();
            finish();
        } else {
            Logger.debug("Start readers called from onClick(DialogInterface dialog, int id)");
            startReaders();
        }
    }

    // handle dismissals of item modification and complete dialogs
    public void onDismiss(DialogInterface dialog) {
        // Only the item-modification and payment-complete dialogs act here; other dialogs that
        // register this listener, such as the PIN dialogs, cause nothing on dismissal.
        if (dialog == imd) {// if the item modification dialog was dismissed
            refreshCartList();
        } else if (dialog == paymentCompleteDialog) {// if the payment complete dialog was dismissed
            brt = null;
            creditTrans = false;
            clearPaymentFields();
            shoppingCart.clear();
            finish();
        }
    }

    // handle ChangeCalculatorDialog
    public void cpcdPositiveButtonClicked(boolean printReceipt, String emailAddress,
                                          HashMap<String, Integer> denominationCount, double changeDue) {
        // Builds and sends the cash transaction once the clerk confirms the tendered amount. Each
        // denomination count is read from the calculator's map under its fixed key; a non-empty
        // email becomes the receipt address and the soft keyboard is toggled. The calculator
        // dialog is closed before processing so the progress dialog is not behind it.
        this.changeDue = changeDue;
        brt = null;

        // build the cash transaction
        brt = createTransactionFromCart();
        brt.setCash(true);
        brt.setTransactionType("CASH");
        brt.setD$100Count(denominationCount.get("d$100Count"));
        brt.setD$50Count(denominationCount.get("d$50Count"));
        brt.setD$20Count(denominationCount.get("d$20Count"));
        brt.setD$10Count(denominationCount.get("d$10Count"));
        brt.setD$5Count(denominationCount.get("d$5Count"));
        brt.setD$1Count(denominationCount.get("d$1Count"));
        brt.setQtrCount(denominationCount.get("qtrCount"));
        brt.setDimeCount(denominationCount.get("dimeCount"));
        brt.setNickelCount(denominationCount.get("nickelCount"));
        brt.setPennyCount(denominationCount.get("pennyCount"));

        if ((emailAddress != null) && (emailAddress.length() > 0)) {
            brt.setReceiptAddress(emailAddress);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, 0);
        }

        if (cpcd != null)
            cpcd.dismiss();
        cpcd = null;

        processTransaction(brt, printReceipt);
    }

    /**
     * Variant used when the clerk wants an email receipt: only the denomination counts are stored
     * and an email entry dialog opens; sfedPositiveButtonClicked then finishes the sale with
     * printing off. With emailReceipt false nothing happens here.
     */
    public void cpcdPositiveButtonClicked(boolean emailReceipt, HashMap<String, Integer> denominationCount, double changeDue) {
        if (emailReceipt) {
            this.denominationCount = denominationCount;

            // pop up dialog for email entry
            sfed = new SingleFieldEntryDialog(PaymentActivity.this, "PLEASE ENTER THE EMAIL ADDRESS", "", mClientProducts);
            sfed.setAdminCodeField(false, false);
            sfed.setWidth(GeneralUtilities.getWidgetDimension(PaymentActivity.this, 380));
            sfed.setEmailAddress(true);
            sfed.setFieldEntryType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            sfed.setListener(PaymentActivity.this);
            sfed.show();
        }
    }

    /**
     * Cancelling the calculator returns to the cart with reading resumed.
     */
    public void cpcdNegativeButtonClicked() {
        if (cpcd != null)
            cpcd.cancel();
        cpcd = null;

        // begin listening for cards
        startReaders();
    }

    // Handler for email entry dialog ok
    public void sfedPositiveButtonClicked(String fieldContents, SingleFieldEntryDialog dialog) {
        // Completes the email-receipt cash sale with the entered address; printReceipt is false,
        // so only the cash drawer rule in processTransaction applies.
        if (sfed != null) {
            sfed.dismiss();
        }
        sfed = null;

        cpcdPositiveButtonClicked(false, fieldContents, denominationCount, changeDue);
    }

    // Handler for email entry dialog cancel
    public void sfedNegativeButtonClicked(SingleFieldEntryDialog dialog) {
        // Closes only the email dialog; no transaction is sent.
        if (sfed != null)
            sfed.cancel();
        sfed = null;
    }

    public void mcePositiveButtonClicked(EncryptedPaymentData epd) {
        // Checks keyed card data in order: number validity, the declined-card list, the unusable
        // and chip-card rules, then whether the data can be used at all. For the first four
        // failures the entry dialog stays open so the clerk can correct the entry. Usable data
        // closes the dialog and then goes through the same temporary-card, XML and saved-record
        // steps as a swiped card before the tip dialog.
        if (!epd.isCardNumberValid()) {
            GeneralUtilities.showOKAlert(this, "PLEASE VERIFY THE CREDIT CARD NUMBER", "CHECK CARD INFO");
        } else if (mDeclinedCardList.hasCardBeenDeclined(epd)) {
            GeneralUtilities.showOKAlert(this, "CARD IS DECLINED \n" + epd.getDisplayNumber() + "\n" +
                    epd.getExpirationMonth() + "/" + epd.getExpirationYear(), "CARD DECLINED");
        } else if (epd.unusableCard()) {
            GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER", "CARD ERROR");
        } else if (!mClientProducts.isChipCardAccepted() && epd.isChipCard()) {
            GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER", "CARD ERROR");
        } else if (epd.canUsePaymentData()) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            mce.dismiss();

            if (epd.isTempCard()) {
                // pop up may want to give user the option to edit the credit card manually
                // let them know that gift cards are non-tendered
                AlertDialog.Builder tempCardDialog = new AlertDialog.Builder(this);
                tempCardDialog.setTitle("INVALID CREDIT CARD");
                tempCardDialog.setMessage("TEMPORARY/PREPAID/GIFT CARDS NOT ACCEPTED. PLEASE USE ANOTHER FORM OF PAYMENT");
                tempCardDialog.setPositiveButton("OK", startReadersListener);
                tempCardDialog.show();
            } else if (epd.toXMLString() == null) {
                // let them know that credit card is invalid
                GeneralUtilities.showOKAlert(PaymentActivity.this, "UNABLE TO USE THIS CARD\nPLEASE TRY AGAIN", "CARD ERROR", startReadersListener);
            } else {
                // check if the credit card is in the database
                String tableName = GeneralUtilities.getCCInfoTableName(mClientProducts.getEventName());
                // Saved card records are keyed as encrypted last four + "_" + encrypted last name,
                // in a table named per event.
                String ccId = epd.getEncryptedLastFourAsString() + "_" + epd.getEncryptedLastNameAsString();
                ccInfo = mCCInfoManager.getCreditCardInfo(ccId, tableName);
                this.epd = epd;
                setUpCCTransaction();
                populateCCFields();
                displayTipDialog();
            }
        } else {
            // Data that cannot be used is explained by its expiry check: EXPIRED and INVALID get
            // their own message, anything else points at the name and number. These dialogs do
            // nothing on OK, and the entry dialog stays open.
            DateValidation dateValidation = epd.validateExpiryDate();
            if (dateValidation == DateValidation.EXPIRED) {
                new AlertDialog.Builder(PaymentActivity.this).setTitle("EXPIRED CARD").setMessage("This Card Has Expired.").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).create().show();
            } else if (dateValidation == DateValidation.INVALID) {
                new AlertDialog.Builder(PaymentActivity.this).setTitle("INVALID CARD").setMessage("This Card Has An Invalid Date.").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).create().show();
            } else {
                new AlertDialog.Builder(PaymentActivity.this).setTitle("CHECK CARD INFO").setMessage("Check Card Name and Number.").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).create().show();
            }
        }
    }

    public void mceNegativeButtonClicked() {
        Logger.debug("Start readers called from mceNegativeButtonClicked");
        // Closing manual entry resumes reading.
        startReaders();
        mce.dismiss();
    }

    private void validateCreditCard(EncryptedPaymentData paymentData) {
        // Runs every check a swiped card must pass, in a fixed order, and shows the first failure
        // in a dialog whose OK resumes reading: zero total without tips, bad read, non-bank card,
        // expired or invalid date, declined-card list, unusable track-one data without a KSN,
        // unusable card, chip card when chip cards are not accepted. A card that passes is still
        // refused if it is temporary, prepaid or gift, or cannot be turned into XML; otherwise it
        // becomes epd and goes to the tip dialog.
        System.gc();

        if (shoppingCart.getGrandTotal() == 0 && !mClientProducts.displayTips())
            GeneralUtilities.getIncorrectTotalForCCDialog(this, startReadersListener).show();
        else {
            Logger.debug("\n********************************\n" +
                    "   PROCESS CARD ENTRY   \n" +
                    "*****************************");
            DateValidation dateValidation = paymentData.validateExpiryDate();
            if (!paymentData.goodCardRead()) {
                GeneralUtilities.showOKAlert(this, "BAD SWIPE or BAD MAGNETIC STRIP", "CARD ERROR", startReadersListener);
            } else if (!paymentData.isBankCard()) {
                GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER", "CARD ERROR", startReadersListener);
            } else if (dateValidation == DateValidation.EXPIRED) {// if the card is expired
                // let them know card expired
                GeneralUtilities.showOKAlert(this, "CARD HAS EXPIRED : " + paymentData.getExpirationMonth() + "/" + paymentData.getExpirationYear(), "CARD ERROR", startReadersListener);
            } else if (dateValidation == DateValidation.INVALID) {// if card has invalid expiry date
                // let them know
                GeneralUtilities.showOKAlert(this, "CARD HAS INVALID EXPIRY DATE : " + paymentData.getExpirationMonth() + "/" + paymentData.getExpirationYear(), "CARD ERROR", startReadersListener);
            } else if (mDeclinedCardList.hasCardBeenDeclined(paymentData)) {
                GeneralUtilities.showOKAlert(this, "CARD IS DECLINED \n" + paymentData.getDisplayNumber() + "\n" +
                        paymentData.getExpirationMonth() + "/" + paymentData.getExpirationYear(), "CARD DECLINED", startReadersListener);
            } else if (paymentData.isUsingTrackOne() && paymentData.getKsn() == null && !paymentData.canUsePaymentData()) {// if using track one and no cipher
                // let them know that card needs to be keyed in.
                GeneralUtilities.showOKAlert(PaymentActivity.this, "UNABLE TO USE THIS CARD", "CARD ERROR", startReadersListener);
            } else if (paymentData.unusableCard()) {
                GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER", "CARD ERROR", startReadersListener);
            } else if (!mClientProducts.isChipCardAccepted() && paymentData.isChipCard()) {
                GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER", "CARD ERROR", startReadersListener);
            } else if (paymentData.isUsingTrackOne() && paymentData.getKsn() == null && !paymentData.canUsePaymentData()) {// if using track one and no cipher
                Logger.debug("Unable to use card");
                // let them know that card needs to be keyed in.
                GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD", "CARD ERROR", startReadersListener);
            } else {
                Logger.debug("Can use this card");
                if (paymentData.isTempCard()) {
                    Logger.debug("Card is temporal");
                    // pop up may want to give user the option to edit the credit card manually
                    // let them know that gift cards are non-tendered
                    AlertDialog.Builder tempCardDialog = new AlertDialog.Builder(PaymentActivity.this);
                    tempCardDialog.setTitle("INVALID CREDIT CARD");
                    tempCardDialog.setMessage("TEMPORARY/PREPAID/GIFT CARDS NOT ACCEPTED. PLEASE USE ANOTHER FORM OF PAYMENT");
                    tempCardDialog.setPositiveButton("OK", startReadersListener);
                    tempCardDialog.show();
                    // if it's not a gift card and it can't be turned into xml, something went wrong
                } else if (paymentData.toXMLString() == null) {
                    Logger.debug("Credit card to xml string is null");
                    // let them know that credit card is invalid
                    GeneralUtilities.showOKAlert(PaymentActivity.this, "UNABLE TO USE THIS CARD\nPLEASE TRY AGAIN", "CARD ERROR", startReadersListener);
                } else {
                    Logger.debug("Card is going to be processed");
                    // check if the credit card is in the database
                    this.epd = paymentData;
                    String tableName = GeneralUtilities.getCCInfoTableName(mClientProducts.getEventName());
                    String ccId = paymentData.getEncryptedLastFourAsString() + "_" + paymentData.getEncryptedLastNameAsString();
                    ccInfo = mCCInfoManager.getCreditCardInfo(ccId, tableName);
                    Logger.debug("Calling setUpCCTransaction");
                    setUpCCTransaction();
                    Logger.debug("Calling populateCCFields");
                    populateCCFields();
                    Logger.debug("Calling displayTipDialog");
                    displayTipDialog();
                }
            }
        }
    }

    private void populateCCFields() {
        // Shows the masked number, the "Last, First" name and the expiry of epd, and disables the
        // cash, fast cash and manual buttons so a second payment cannot start;
        // cancelCreditTransaction and tipDetailNegativeButtonClicked enable them again. For any
        // non-null card type the brand icon is made visible.
        String lastName = epd.getLastName();
        String expMonth = epd.getExpirationMonth();
        String firstName = epd.getFirstName();
        String displayNumber = epd.getDisplayNumber();

        cardNumber.setText(displayNumber);
        cardName.setText(lastName + ", " + firstName);
        cardExpiryYear.setText(epd.getExpirationYear());
        cardExpiryMonth.setText(expMonth);
        expirySlash.setVisibility(View.VISIBLE);
        cashButton.setEnabled(false);
        fastCashButton.setEnabled(false);
        manualCCButton.setEnabled(false);

        String cardType = epd.getCardType();
        if (cardType != null) {
            if (cardType.compareTo("amex") == 0)
                ccIcon.setImageResource(R.drawable.amex_icon);
            else if (cardType.compareTo("discover") == 0)
                ccIcon.setImageResource(R.drawable.discover_icon);
            else if (cardType.compareTo("mc") == 0)
                ccIcon.setImageResource(R.drawable.mc_icon);
            else if (cardType.compareTo("visa") == 0)
                ccIcon.setImageResource(R.drawable.visa_icon);
            ccIcon.setVisibility(View.VISIBLE);
        } else {
            ccIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshCartList() {
        // Recomputes the summary and tax text and rebuilds the adapter from the cart's current
        // items, keeping scrList and the list rows in step for onItemClick.
        cartSummary.setText(shoppingCart.getOrderSummary(this));
        taxesValue.setText(DisplayPriceFormatter.format(shoppingCart.getTaxesTotal()));
        this.scrList = shoppingCart.getShoppingCartItems();
        listView.removeAllViewsInLayout();
        if (scrList != null) {
            ShoppingCartListItemAdapter adapter = new ShoppingCartListItemAdapter(this, R.layout.shoppingcart_listitem, scrList);
            listView.setAdapter(adapter);
        } else {
            listView.setAdapter(null);
        }
    }

    private void clearPaymentFields() {
        // Blanks the card display and drops epd; brt and the cart are left alone.
        epd = null;
        cardNumber.setText("");
        cardName.setText("");
        cardExpiryMonth.setText("");
        cardExpiryYear.setText("");
        ccIcon.setVisibility(View.INVISIBLE);
        expirySlash.setVisibility(View.INVISIBLE);
    }

    private void setHeader() {
        // The header reads "client name - clerk ID", with a text size from getFittingTextSize for
        // a 690 width, kept between 10 and 30 and set in dip.
        TextView tv = (TextView) findViewById(R.id.paymentHeaderText);
        if (tv != null) {
            String name = LoginInfo.getClientName(this) + " - " + LoginInfo.getClerkID(this);
            tv.setText(name);
            float tSize = GeneralUtilities.getFittingTextSize(this, name, 690.0f, 10.0f, 30.0f);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tSize);
        }
    }

    public void printReceiptComplete(StarPrinterUtilities.PrintOption option, String result) {
        // Printer task callback: any result other than the exact string SUCCESS is shown to the
        // clerk, titled by whether printing or the cash drawer failed. Nothing is shown once the
        // activity is finishing.
        final AlertDialog.Builder printerErrorDialog = new AlertDialog.Builder(this);
        if (!this.isFinishing()) {
            if (option == StarPrinterUtilities.PrintOption.PRINT_TASK) {
                if (!"SUCCESS".equals(result)) {
                    printerErrorDialog.setTitle("PRINT FAILED");
                    printerErrorDialog.setMessage(result);
                    printerErrorDialog.setCancelable(false);
                    printerErrorDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    printerErrorDialog.show();
                }
            } else {
                if (!"SUCCESS".equals(result)) {
                    printerErrorDialog.setTitle("CANNOT OPEN CASH DRAWER");
                    printerErrorDialog.setMessage(result);
                    printerErrorDialog.setCancelable(false);
                    printerErrorDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    printerErrorDialog.show();
                }
            }
        }
    }

    public void paymentCompleteDialogDismissed(boolean printReceipt) {
        // Payment is done: state is reset, the shared cart cleared and checkout left.
        if (isManualPressed)
            isManualPressed = false;
        brt = null;
        creditTrans = false;
        clearPaymentFields();
        shoppingCart.clear();
        finish();
    }

    public void tipDetailNegativeButtonClicked() {
        // Tip or PIN dialog cancelled: the transaction is dropped, card fields cleared, the cash
        // and manual buttons enabled (fast cash only when configured) and reading resumed.
        creditTrans = false;
        brt = null;
        clearPaymentFields();
        manualCCButton.setEnabled(true);
        cashButton.setEnabled(true);
        if (mClientProducts.isFastCashEnabled())
            fastCashButton.setEnabled(true);
        Logger.debug("Start readers called from tipDetailNegativeButtonClicked");
        startReaders();
    }

    public void transactionNotProcessed() {
        // The server did not accept the transaction; the dialog's OK resumes reading, while the
        // card state is reset at once, before the clerk presses it.
        AlertDialog.Builder transErrorDialog = new AlertDialog.Builder(this);
        transErrorDialog.setTitle("TRANSACTION ERROR");
        transErrorDialog.setCancelable(false);
        transErrorDialog.setMessage("Server could not process transaction. Please try again");
        transErrorDialog.setPositiveButton("OK", startReadersListener);
        if (!this.isFinishing()) {
            transErrorDialog.show();
        }

        cancelCreditTransaction();
    }

    public void invalidCardData() {
        // Unlike the other failure callbacks, this one only shows the dialog and leaves brt and
        // the buttons as they are.
        AlertDialog.Builder invalidDataDialog = new AlertDialog.Builder(this);
        invalidDataDialog.setMessage("Invalid Credit Card Data");
        invalidDataDialog.setTitle("INVALID DATA");
        invalidDataDialog.setCancelable(false);
        invalidDataDialog.setPositiveButton("OK", startReadersListener);
        invalidDataDialog.show();
    }

    public void noInternetConnection(String message) {
        // Shown when the network is unavailable; the card transaction is reset so the clerk can
        // take another form of payment.
        AlertDialog.Builder noInternetDialog = new AlertDialog.Builder(this);
        noInternetDialog.setTitle("NO INTERNET CONNECTIVITY");
        noInternetDialog.setCancelable(false);
        noInternetDialog.setMessage("Internet connection is not available. Credit transactions cannot be processed. Cash Transactions only.");
        noInternetDialog.setPositiveButton("OK", startReadersListener);
        noInternetDialog.show();

        cancelCreditTransaction();
    }

    public void transactionDeclined() {
        AlertDialog.Builder transDeclinedDialog = new AlertDialog.Builder(this);
        transDeclinedDialog.setTitle("TRANSACTION DECLINED");
        transDeclinedDialog.setCancelable(false);
        transDeclinedDialog.setMessage("Transaction has been declined. Please use another form of payment.");
        transDeclinedDialog.setPositiveButton("OK", startReadersListener);
        transDeclinedDialog.show();

        cancelCreditTransaction();
    }

    private void cancelCreditTransaction() {
        // Common reset after a failed or refused payment: the coupon is moved back from the
        // dropped transaction to the cart if the cart lost it, brt and the card fields are
        // cleared, and the payment buttons are enabled again (fast cash only when configured).
        // Reading is not resumed here; the caller's dialog does that on OK.
        creditTrans = false;
        if (brt!=null && brt.hasCoupon() && !shoppingCart.hasCoupon()) {
            shoppingCart.setCoupon(brt.getCoupon());
        }
        brt = null;
        clearPaymentFields();
        manualCCButton.setEnabled(true);
        cashButton.setEnabled(true);
        creditButton.setEnabled(true);
        if (mClientProducts.isFastCashEnabled())
            fastCashButton.setEnabled(true);
    }

    public void serverTimeout() {
        // Each of these failure callbacks has the same shape: a non-cancellable dialog whose OK
        // resumes reading, followed at once by cancelCreditTransaction.
        AlertDialog.Builder serverTimeoutDialog = new AlertDialog.Builder(this);
        serverTimeoutDialog.setTitle("SERVER TIMEOUT");
        serverTimeoutDialog.setCancelable(false);
        serverTimeoutDialog.setMessage("Connection to the server timed out. Please try again or use another form of payment.");
        serverTimeoutDialog.setPositiveButton("OK", startReadersListener);
        serverTimeoutDialog.show();

        cancelCreditTransaction();
    }

    public void appServerDown() {
        AlertDialog.Builder appServerDownDialog = new AlertDialog.Builder(this);
        appServerDownDialog.setTitle("NO SERVER CONNECTION");
        appServerDownDialog.setCancelable(false);
        appServerDownDialog.setMessage("The connection to the server has been lost. Please try the transaction later.");
        appServerDownDialog.setPositiveButton("OK", startReadersListener);
        appServerDownDialog.show();

        cancelCreditTransaction();
    }

    public void rfidServerDown() {
        AlertDialog.Builder rfidServerDownDialog = new AlertDialog.Builder(this);
        rfidServerDownDialog.setTitle("RFID SERVER DOWN");
        rfidServerDownDialog.setCancelable(false);
        rfidServerDownDialog.setMessage("Cannot process RFID transaction. Please use another form of payment");
        rfidServerDownDialog.setPositiveButton("OK", startReadersListener);
        rfidServerDownDialog.show();

        cancelCreditTransaction();
    }

    public void appServerConnectFailed() {
        AlertDialog.Builder appServerConnectFailed = new AlertDialog.Builder(this);
        appServerConnectFailed.setTitle("CANNOT CONNECT TO APP SERVER");
        appServerConnectFailed.setCancelable(false);
        appServerConnectFailed.setMessage("Could not connect to app server. Please try again or use cash payment.");
        appServerConnectFailed.setPositiveButton("OK", startReadersListener);
        appServerConnectFailed.show();

        cancelCreditTransaction();
    }

    public void inactiveAccount() {
        AlertDialog.Builder inactiveMerchantAccountDialog = new AlertDialog.Builder(this);
        inactiveMerchantAccountDialog.setTitle("CANNOT PROCESS TRANSACTION");
        inactiveMerchantAccountDialog.setCancelable(false);
        inactiveMerchantAccountDialog.setMessage("Error processing transaction. CC processing account has been set incorrectly.");
        inactiveMerchantAccountDialog.setPositiveButton("OK", startReadersListener);
        inactiveMerchantAccountDialog.show();

        cancelCreditTransaction();
    }

    @Override
    public void startEMVActivity(BestRingTransaction brt, boolean printReceipt) {
        // Hands the prepared transaction to EMVActivity as a Gson JSON string together with the
        // receipt flag; onActivityResult finishes checkout on RESULT_OK and resumes reading
        // otherwise.
        Intent intent = new Intent(this, EMVActivity.class);
        intent.putExtra("print_receipt", printReceipt);
        intent.putExtra("transaction", new Gson().toJson(brt));
        startActivityForResult(intent, REQUEST_CODE_EMV_ACTIVITY);
    }

    public void showDialog(View v) {
        // Opens the coupon dialog with the current grand total and the client's modify code;
        // reading stays paused until addCoupon or cancelAddCoupon turns it back on.
        stopReaders();
        ApplyCouponDialog dia = new ApplyCouponDialog(this, shoppingCart.getGrandTotal(), mClientProducts.getModifyCode());
        dia.setListener(this);
        dia.show();
    }

    @Override
    public void addCoupon(String nameCoupon, double valueCoupon) {
        // Shows the coupon line and disables the coupon button so a second coupon cannot be
        // applied. The cart keeps a coupon it already has, and totals and tax are redrawn from the
        // cart. Reading resumes at the end, also when this is called from onCreate.
        if (applyCouponButton.getVisibility() == View.GONE)
            applyCouponButton.setVisibility(View.VISIBLE);
        applyCouponButton.setEnabled(false);

        DecimalFormat format = new DecimalFormat("$######.00");
        couponName.setText("COUPON DISCOUNT:");
        couponValue.setText(format.format(valueCoupon));

        couponName.setVisibility(View.VISIBLE);
        couponValue.setVisibility(View.VISIBLE);

        Coupon coupon = new Coupon(nameCoupon, valueCoupon);
        if (!shoppingCart.hasCoupon()) {
            shoppingCart.setCoupon(coupon);
        }

        cartSummary.setText(shoppingCart.getOrderSummary(this));
        taxesValue.setText(DisplayPriceFormatter.format(shoppingCart.getTaxesTotal()));
        startReaders();
    }

    @Override
    public void cancelAddCoupon() {
        startReaders();
    }

    private void processCardRead(String payload) {
        // Builds card data from stripe reader output: CCData splits the payload into tracks and
        // the non-empty ones are joined in order, so tracks "A", "" and "B" give "AB". Reading is
        // paused first, so a second swipe is dropped while this one is validated.
        Logger.debug("CC info came and flag is : " + canProcessCard);
        if (canProcessCard) {
            Logger.debug("Stop readers called from mCardListener onPayloadRead()");
            stopReaders();

            CCData ccData = new CCData(payload);
            String data = "";
            for (String track : ccData.getTracks()) {
                if (!TextUtils.isEmpty(track))
                    data += track;
            }
            EncryptedPaymentData paymentData = new EncryptedPaymentData(data);
            validateCreditCard(paymentData);
        }
    }

    private void processCardRead(EmvSwipeData data) {
        // Same as the string version, for data the EMV reader has already decoded in swipe mode.
        Logger.debug("CC info came and flag is : " + canProcessCard);
        if (canProcessCard) {
            Logger.debug("Stop readers called from mCardListener onPayloadRead()");
            stopReaders();
            EncryptedPaymentData paymentData = new EncryptedPaymentData(data);
            validateCreditCard(paymentData);
        }
    }

    private void showTagNotFoundDialog(String uid) {
        // Unregistered tag: its UID is shown and reading resumes on OK.
        AlertDialog.Builder tagNotFoundDialog = new AlertDialog.Builder(PaymentActivity.this);
        tagNotFoundDialog.setTitle("TAG NOT FOUND");
        tagNotFoundDialog.setMessage("Please register the tag  (UID: " + uid + ") ");
        tagNotFoundDialog.setNegativeButton("OK", startReadersListener);
        tagNotFoundDialog.show();
    }

    private VerifyRFIDDialogListener getVerifyDialogListener() {
        // Routes the PIN dialog's callbacks to this activity's handlers; a cancel is handled like
        // a cancelled tip dialog and a completed payment like a dismissed completion dialog.
        return new VerifyRFIDDialogListener() {
            public void verifyDialogNegativeButtonClicked() {
                tipDetailNegativeButtonClicked();
            }

            public void paymentComplete() {
                paymentCompleteDialogDismissed(false);
            }

            public void transactionNotProcessed() {
                PaymentActivity.this.transactionNotProcessed();
            }

            public void transactionDeclined() {
                PaymentActivity.this.transactionDeclined();
            }

            public void noInternetConnection(String message) {
                PaymentActivity.this.noInternetConnection(message);
            }

            public void serverTimeout() {
                PaymentActivity.this.serverTimeout();
            }

            public void appServerDown() {
                PaymentActivity.this.appServerDown();
            }

            public void appServerConnectFailed() {
                PaymentActivity.this.appServerConnectFailed();
            }

            @Override
            public void rfidServerDown() {
                PaymentActivity.this.rfidServerDown();
            }

            @Override
            public void inactiveAccount() {
                PaymentActivity.this.inactiveAccount();
            }
        };
    }

    private void startReaders() {
        // Reading is gated only in software: readers keep delivering reads and this flag decides
        // whether they are used.
        Logger.debug("## Setting canProcessCard in TRUE ##");
        canProcessCard = true;
    }

    private void stopReaders() {
        Logger.debug("## Setting canProcessCard in FALSE ##");
        canProcessCard = false;
    }

    private BestRingTransaction createTransactionFromCart() {
        // Creates a new transaction filled from the login, the client configuration, the device
        // and the cart's current totals, items, coupon, cash token and BOGO token; callers then
        // add payment-specific fields. Tip, tax, subtotal and total are copied as numbers, so
        // later cart changes do not alter them.
        BestRingTransaction newBRT = new BestRingTransaction();
        newBRT.setShoppingCartEntryTimestamp(shoppingCartEntryTimestamp);
        newBRT.setClientCode(LoginInfo.getClientCode(PaymentActivity.this));
        newBRT.setClientName(LoginInfo.getClientName(PaymentActivity.this));
        newBRT.setRealTimeMode(mClientProducts.getRealTimeMode());
        newBRT.setEventName(mClientProducts.getEventName());
        newBRT.setClerkID(LoginInfo.getClerkID(PaymentActivity.this));
        newBRT.setEmployeeDiscountPercentage(mClientProducts.getEmployeeDiscountPercentage());

        // Pass in tax inclusive parameters
        newBRT.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
        newBRT.setInclusiveTaxRate(mClientProducts.getTaxPercentage());

        newBRT.setTips(shoppingCart.getTip());
        newBRT.setTax(shoppingCart.getTaxesTotal());
        newBRT.setSubTotal(shoppingCart.getItemsTotal());
        newBRT.setTotal(shoppingCart.getGrandTotal());
        newBRT.setEmailWhiteLabelReceiptEnabled(mClientProducts.isEmailWhiteLabelReceiptEnabled());
        newBRT.addSummarizedItems(shoppingCart.getShoppingCartItems());
        if (shoppingCart.hasCoupon()) {
            newBRT.addCoupon(shoppingCart.getCoupon());
        }
        newBRT.setToken(shoppingCart.getToken());
        newBRT.setBogoTokenUID(shoppingCart.getBogoTokenUID());
        // A cash token checked against the remote stored-value service forces real-time mode; with
        // local stored value the configured mode stays.
        if (newBRT.getToken() != null && !mClientProducts.isStoredValueLocalized()) {
            newBRT.setRealTimeMode(GeneralUtilities.RealTimeMode.ON);
        }
        DeviceInfo devInfo = new DeviceInfo(PaymentActivity.this);
        String receiptLogo = mClientProducts.getReceiptLogo();
        if (receiptLogo != null) {
            newBRT.setReceiptLogo(receiptLogo);
        }

        newBRT.setDeviceInfo(devInfo);
        // The transaction ID joins client code, device serial number and the transaction's own
        // timestamp in milliseconds with "-", so C1, S9 and 1000 give "C1-S9-1000".
        newBRT.setTransactionID(LoginInfo.getClientCode(PaymentActivity.this) + "-" + devInfo.getSerialNumber() + "-" + newBRT.getTransactionOccuranceTimeStamp().getTime());
        newBRT.setBatteryLevel(GeneralUtilities.getBatteryLevel(PaymentActivity.this));
        // The order ID comes from the clerk ID and the shared transaction counter.
        newBRT.setOrderID(GeneralUtilities.getOrderID(LoginInfo.getClerkID(PaymentActivity.this), transCounter));
        newBRT.setItemTypes(mClientProducts.getItemTypes());

        return newBRT;
    }

    private void processRfidRead(String uidRead) {
        // Entry point for every tag read. The UID is normalised by reverseHex, and a read is used
        // only while reading is on and the activity is not finishing, after which reading is
        // paused. A UID of five or more characters clears the card display, resets
        // cashlessQuestionPopped and goes to the fast path or the stored-value steps; an empty or
        // shorter one shows a scan error whose OK resumes reading.
        String uid = reverseHex(uidRead);
        Logger.debug("PaymentActivity received RFID info: " + uid + " and flag is : " + canProcessCard);
        if (!isFinishing() && canProcessCard) {
            Logger.debug("Stop readers called from mRfidListener onPayloadRead()");
            stopReaders();
            if (!TextUtils.isEmpty(uid) && uid.length() > 4) {
                cardNumber.setText("");
                cardName.setText("");
                ccIcon.setVisibility(View.INVISIBLE);
                cardExpiryMonth.setText("");
                cardExpiryYear.setText("");
                expirySlash.setVisibility(View.INVISIBLE);
                cashlessQuestionPopped = false;

                if (mClientProducts.isFastRFIDEnabled()) {
                    // Fast mode charges the tag's registered card straight away, skipping every
                    // stored-value step.
                    tag = findTagInDB(uid);
                    processFastCashless();
                } else {
                    loadUIDInformation(uid);
                }
            } else {
                Logger.debug("TAG READ FAILURE");
                GeneralUtilities.showOKAlert(this, "Could not scan correctly, please try again", "SCAN ERROR", startReadersListener);
            }
        }
        if (!canProcessCard) {
            Logger.debug("canProcessCard is FALSE");
        } else {
            Logger.debug("PaymentActivity.isFinishing returns TRUE");
        }
    }

    private void loadUIDInformation(String uid) {
        // Looks the tag up locally, then goes straight to the registered-card step when no
        // stored-value feature (item tokens, cash tokens, loaded funds, BOGO) is enabled, or loads
        // the tag's balances first.
        tag = findTagInDB(uid);
        if (!mClientProducts.isItemTokenEnabled() && !mClientProducts.isCashTokenEnabled() && !mClientProducts.isStoredValueCurrencyEnabled() && !mClientProducts.isBogoPromoEnabled()) {
            tagInfo = null;
            cashlessVerificationStep();
        } else {
            loadStoredValueTagInfo(uid);
        }
    }

    private void loadStoredValueTagInfo(final String uid) {
        // Fills tagInfo from the local stored-value table when stored value is localized, or from
        // the server otherwise, and then starts the verification chain. A progress dialog covers
        // the lookup, and every branch dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(PaymentActivity.this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();

        if (mClientProducts.isStoredValueLocalized()) {
            String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
            RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(this, tableName);
            if (dbManager.isTableAvailable()) {
                RFIDSVWristbandInfo info = dbManager.getTagInfo(uid);
                if (info == null) {
                    progressDialog.dismiss();
                    showNoPaymentForUIDDialog();
                } else {
                    tagInfo = new StoredValueTagInfo();
                    // Loaded funds are offered only when both a PIN and an email are on record for
                    // the tag.
                    if (info.getSvPin() != null && info.getSvEmail() != null) {
                        tagInfo.svCurrency = new SVCurrency();
                        tagInfo.svCurrency.amountLeft = info.getLoadedFunds();
                        tagInfo.svCurrency.email = info.getSvEmail();
                        tagInfo.svCurrency.pin = info.getSvPin();
                    }
                    // Token type 0 maps to cash tokens and 2 to item tokens; any other type leaves
                    // both empty. The item token value is truncated to an int, so 5.75 becomes 5.
                    if (info.getTokenType() == 0) {
                        tagInfo.svCashTokens = new CashTokenInfo();
                        tagInfo.svCashTokens.count = info.getTokenCounter();
                        tagInfo.svCashTokens.value = info.getTokenValue();
                    } else if (info.getTokenType() == 2) {
                        tagInfo.svItemTokens = new ItemTokenInfo();
                        tagInfo.svItemTokens.count = info.getTokenCounter();
                        tagInfo.svItemTokens.value = Double.valueOf(info.getTokenValue()).intValue();
                    }
                    progressDialog.dismiss();
                    startCashlessFlowVerifications();
                }
            } else {
                progressDialog.dismiss();
                storedValueNotAvailable();
            }
        } else {
            // The server's event key is the lower-cased name with spaces replaced by underscores,
            // so "Main Stage" becomes "main_stage".
            String event = mClientProducts.getEventName().toLowerCase().replace(" ", "_");
            mApi.getStoredValueTagInfo(uid, event)
                    .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<StoredValueTagInfoResponse>() {
                        @Override
                        public void call(StoredValueTagInfoResponse response) {
                            progressDialog.dismiss();
                            if (response.getCode() == StoredValueTagInfoResponse.Code.OK && response.getContent() != null) {
                                tagInfo = response.getContent();
                                startCashlessFlowVerifications();
                            } else if (response.getCode() == StoredValueTagInfoResponse.Code.NOT_FOUND) {
                                if (mClientProducts.isRFIDEnabled()) {
                                    processCashlessTag();
                                } else {
                                    showNoPaymentForUIDDialog();
                                }
                            } else {
                                storedValueNotAvailable();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.e("####PaymentActivity####", throwable.toString());
                            progressDialog.dismiss();
                            storedValueNotAvailable();
                        }
                    });
        }
    }

    private void storedValueNotAvailable() {
        // The stored-value lookup failed: OK continues to the registered-card step and Cancel
        // resumes reading. Setting cashlessQuestionPopped makes that step ask before charging when
        // useACLFlow is false.
        cashlessQuestionPopped = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
        builder.setTitle(R.string.dlg_title_stored_value_not_available)
                .setMessage(R.string.dlg_msg_svc_not_available_continue_cashless)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cashlessVerificationStep();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startReaders();
                    }
                });
        builder.create().show();
    }

    private void startCashlessFlowVerifications() {
        // Two orders exist. By default: BOGO or item tokens, then cash tokens, then loaded funds,
        // then the registered card. With useACLFlow: loaded funds, then item tokens, then cash
        // tokens, then the registered card. Each step either ends the chain with a payment or a
        // message, or calls the next one; the event name is matched case-insensitively.
        useACLFlow = mClientProducts.getEventName().toLowerCase().equals("austin city limits 2019");

        if (useACLFlow) {
            loadedFundsVerificationStep();
        } else {
            itemTokenVerificationStep();
        }
    }

    private void itemTokenVerificationStep() {
        // With BOGO enabled this step only offers the promo and never pays with item tokens; the
        // promo is skipped when the tag has no item tokens or the cart already holds a BOGO token.
        // Without BOGO, item tokens pay the whole sale only when the tag has at least the cart's
        // item count, so 3 tokens cover a 3-item cart but not a 4-item one.
        if (mClientProducts.isBogoPromoEnabled()) {
            if (tagInfo.svItemTokens == null || tagInfo.svItemTokens.count <= 0 || ShoppingCart.getInstance().getBogoTokenUID() != null) {
                cashTokenVerificationStep();
            } else {
                if (ShoppingCart.getInstance().getItemsCounter() > 1) {
                    // pick the cheapest regular price item for the promo
                    ShoppingCartItem tempItem = null;
                    // Only REGULAR_PRICE items qualify, and the strict comparison keeps the first
                    // of equal prices, so prices 8.00, 5.00, 5.00 pick the first 5.00 item.
                    for (ShoppingCartItem item : ShoppingCart.getInstance().getShoppingCartItems()) {
                        if (item.getStatus() == ProductStatus.REGULAR_PRICE) {
                            if (tempItem == null) {
                                tempItem = item;
                            } else if (tempItem.getUnitPrice().compareTo(item.getUnitPrice()) > 0) {
                                tempItem = item;
                            }
                        }
                    }
                    if (tempItem == null) {
                        cashTokenVerificationStep();
                    } else {
                        cashlessQuestionPopped = true;

                        final ShoppingCartItem itemToUpdate = tempItem;
                        AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentActivity.this);
                        dialog.setTitle("BOGO PROMO");
                        dialog.setMessage("Use BOGO item credit?");
                        dialog.setCancelable(false);
                        dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting makes the chosen item free and records the tag as the
                                // BOGO source; reading then resumes, so the tag is scanned again
                                // to pay, and that scan skips the promo because the cart now holds
                                // a BOGO token.
                                itemToUpdate.setStatus(ProductStatus.BOGO_PROMO);
                                itemToUpdate.setUnitPrice(BigDecimal.ZERO);
                                refreshCartList();
                                ShoppingCart.getInstance().setBogoTokenUID(tag.getUid());
                                startReaders();
                            }
                        });
                        dialog.setNegativeButton("NO", startReadersListener);
                        dialog.show();
                    }
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentActivity.this);
                    dialog.setTitle("BOGO PROMO");
                    dialog.setMessage("Using BOGO requires at least 2 items in purchase.");
                    dialog.setCancelable(false);
                    dialog.setNegativeButton("OK", startReadersListener);
                    dialog.show();
                }
            }
        } else if (mClientProducts.isItemTokenEnabled() && tagInfo.svItemTokens != null && tagInfo.svItemTokens.count > 0) {
            if (tagInfo.svItemTokens.count >= ShoppingCart.getInstance().getItemsCounter()) {
                processSVItemTokenTransaction();
            } else {
                cashlessQuestionPopped = true;
                AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentActivity.this);
                dialog.setTitle("NOT ENOUGH CREDITS");
                dialog.setMessage("UID " + tag.getUid() + " has " + tagInfo.svItemTokens.count + " credits left and you need " + ShoppingCart.getInstance().getItemsCounter() + " credits for this transaction.");
                dialog.setCancelable(false);
                dialog.setPositiveButton("OK", startReadersListener);
                dialog.show();
            }
        } else {
            cashTokenVerificationStep();
        }
    }

    private void cashTokenVerificationStep() {
        // Offers the tag's cash tokens when it has any. With useACLFlow, a token value other than
        // 5 opens the multi-token dialog and a value of 5 asks once whether to use one token.
        // Otherwise SINGLE asks whether to use one token and any other flow type opens the
        // multi-token dialog. In the single-token cases a token already on the cart skips the
        // question; with no tokens the chain moves on.
        if (mClientProducts.isCashTokenEnabled() && tagInfo.svCashTokens != null && tagInfo.svCashTokens.count > 0) {
            if (useACLFlow) {
                if (tagInfo.svCashTokens.value != 5) {
                    int tokensUsed = 0;
                    if (ShoppingCart.getInstance().getToken() != null)
                        tokensUsed = ShoppingCart.getInstance().getToken().getCount();
                    cashlessQuestionPopped = true;
                    // The dialog gets the tokens already applied and the total before tokens, so
                    // the clerk can change the count; approval goes to applyCashTokens and cancel
                    // to the registered-card step.
                    ApplyTokensDialog dialog = new ApplyTokensDialog(PaymentActivity.this, tagInfo.svCashTokens, tokensUsed, ShoppingCart.getInstance().getTotalWithoutTokens(), new ApplyTokensDialog.ApplyTokensDialogListener() {
                        @Override
                        public void onTokensApproved(int tokensUsed) {
                            applyCashTokens(tokensUsed);
                        }

                        @Override
                        public void onTokensCancelled() {
                            cashlessVerificationStep();
                        }
                    });
                    dialog.show();
                } else {
                    if (ShoppingCart.getInstance().getToken() == null) {
                        cashlessQuestionPopped = true;
                        AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentActivity.this);
                        dialog.setTitle("American Express Credit Available");
                        dialog.setMessage("Would you like to use your $5 Cashless Credit provided by American Express?");
                        dialog.setCancelable(false);
                        dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                applyCashTokens(1);
                            }
                        });
                        dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (useACLFlow) {
                                    cashlessVerificationStep();
                                } else {
                                    loadedFundsVerificationStep();
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        cashlessVerificationStep();
                    }
                }
            } else if (mClientProducts.getCashTokenFlowType() == CashTokenFlowType.SINGLE) {
                if (ShoppingCart.getInstance().getToken() == null) {
                    cashlessQuestionPopped = true;
                    AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentActivity.this);
                    dialog.setTitle("TOKEN AVAILABLE");
                    dialog.setMessage("You have " + tagInfo.svCashTokens.count + " tokens left of " + DisplayPriceFormatter.format(tagInfo.svCashTokens.value) + ". Would you like to use it now?");
                    dialog.setCancelable(false);
                    dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applyCashTokens(1);
                        }
                    });
                    dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (useACLFlow) {
                                cashlessVerificationStep();
                            } else {
                                loadedFundsVerificationStep();
                            }
                        }
                    });
                    dialog.show();
                } else {
                    loadedFundsVerificationStep();
                }
            } else {
                int tokensUsed = 0;
                if (ShoppingCart.getInstance().getToken() != null)
                    tokensUsed = ShoppingCart.getInstance().getToken().getCount();
                cashlessQuestionPopped = true;
                // Same multi-token dialog as above; its cancel goes straight to the
                // registered-card step rather than to loaded funds.
                ApplyTokensDialog dialog = new ApplyTokensDialog(PaymentActivity.this, tagInfo.svCashTokens, tokensUsed, ShoppingCart.getInstance().getTotalWithoutTokens(), new ApplyTokensDialog.ApplyTokensDialogListener() {
                    @Override
                    public void onTokensApproved(int tokensUsed) {
                        applyCashTokens(tokensUsed);
                    }

                    @Override
                    public void onTokensCancelled() {
                        cashlessVerificationStep();
                    }
                });
                dialog.show();
            }
        } else {
            if (useACLFlow) {
                cashlessVerificationStep();
            } else {
                loadedFundsVerificationStep();
            }
        }
    }

    private void loadedFundsVerificationStep() {
        // Offers loaded funds only when the balance covers the whole grand total; nothing is paid
        // partly from the balance. A balance of 20.00 against a total of 23.50 shows the
        // not-enough-funds notice, while 25.00 asks whether to pay. Declining or the notice
        // continue with item tokens under useACLFlow, or with the registered-card step otherwise.
        if (mClientProducts.isStoredValueCurrencyEnabled() && tagInfo.svCurrency != null && tagInfo.svCurrency.amountLeft > 0.0) {
            if (tagInfo.svCurrency.amountLeft >= ShoppingCart.getInstance().getGrandTotal()) {
                cashlessQuestionPopped = true;
                AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentActivity.this);
                dialog.setTitle("LOADED FUNDS AVAILABLE");
                dialog.setMessage("You have " + DisplayPriceFormatter.format(tagInfo.svCurrency.amountLeft) + " left in your balance. Would you like to use it now?");
                dialog.setCancelable(false);
                dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processSVCurrencyTransaction();
                    }
                });
                dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (useACLFlow) {
                            itemTokenVerificationStep();
                        } else {
                            cashlessVerificationStep();
                        }
                    }
                });
                dialog.show();
            } else {
                cashlessQuestionPopped = true;
                AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentActivity.this);
                dialog.setTitle("NOT ENOUGH FUNDS");
                dialog.setMessage("Not enough funds to cover this transaction. Balance for UID " + tag.getUid() + " is " + DisplayPriceFormatter.format(tagInfo.svCurrency.amountLeft) + "\nPress OK to continue.");
                dialog.setCancelable(false);
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (useACLFlow) {
                            itemTokenVerificationStep();
                        } else {
                            cashlessVerificationStep();
                        }
                    }
                });
                dialog.show();
            }
        } else {
            if (useACLFlow) {
                itemTokenVerificationStep();
            } else {
                cashlessVerificationStep();
            }
        }
    }

    private void cashlessVerificationStep() {
        // Last step: charges the card registered to the tag when RFID payments are enabled and the
        // tag is known (status not 0) and not declined; when useACLFlow is false and an earlier
        // stored-value question was shown, the clerk is asked first. A declined tag gets a decline
        // message; otherwise a not-registered notice appears only if no earlier question was
        // shown, and reading simply resumes if one was.
        if (mClientProducts.isRFIDEnabled() && (tag.getStatus() != 0 && !tag.isDeclined())) {
            if (!useACLFlow && cashlessQuestionPopped) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentActivity.this);
                dialog.setTitle("CREDIT CARD REGISTERED");
                dialog.setMessage("Would you like to charge credit card attached to UID " + tag.getUid() + "?");
                dialog.setCancelable(false);
                dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processCashlessTag();
                    }
                });
                dialog.setNegativeButton("NO", startReadersListener);
                dialog.show();
            } else {
                processCashlessTag();
            }
        } else {
            if (mClientProducts.isRFIDEnabled() && tag.isDeclined()) {
                Logger.debug("TAG IS DECLINED");
                AlertDialog.Builder tagDeclinedDialog = new AlertDialog.Builder(this);
                tagDeclinedDialog.setTitle("TRANSACTION DECLINED");
                tagDeclinedDialog.setMessage("This transaction was declined. Please use another form of payment");
                tagDeclinedDialog.setNegativeButton("OK", startReadersListener);
                tagDeclinedDialog.show();
            } else {
                if (!cashlessQuestionPopped) {
                    showNoPaymentForUIDDialog();
                }
                else {
                    startReaders();
                }
            }
        }
    }

    private void showNoPaymentForUIDDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentActivity.this);
        dialog.setTitle("NOT REGISTERED");
        dialog.setMessage("No payment types available for UID " + tag.getUid());
        dialog.setCancelable(false);
        dialog.setPositiveButton("OK", startReadersListener);
        dialog.show();
    }

    public void applyCashTokens(int count) {
        // Puts count tokens of the tag's token value on the cart, or removes the cart's token when
        // count is 0 or less, and redraws the cart. If the tokens bring the grand total to exactly
        // 0, the sale is recorded at once as a CASH transaction with an emailed receipt to the
        // tag's address; otherwise the chain continues with the registered card under useACLFlow,
        // or loaded funds otherwise.
        if (count > 0) {
            Token token = new Token();
            token.setUid(tag.getUid());
            token.setAmount(tagInfo.svCashTokens.value);
            token.setCount(count);
            shoppingCart.setToken(token);

            tokenName.setVisibility(View.VISIBLE);
            tokenValue.setVisibility(View.VISIBLE);

            DecimalFormat format = new DecimalFormat("$######.00");
            tokenValue.setText(format.format(token.getTotal()));

            // For one hard-coded event, a token whose amount equals a fixed constant gets its own
            // label; every other token gets the cashless token label.
            if (mClientProducts.getEventName().toLowerCase().equals("austin city limits 2019") && token.getAmount() == BrandingImagesUtils.ACL_2019_AMEX_TOKEN_AMOUNT) {
                tokenName.setText(R.string.label_amex_token);
            } else {
                tokenName.setText(R.string.label_cashless_token);
            }
        } else {
            shoppingCart.setToken(null);
            tokenName.setVisibility(View.GONE);
            tokenValue.setVisibility(View.GONE);
            tokenValue.setText("");
        }

        refreshCartList();
        if (ShoppingCart.getInstance().getGrandTotal() == 0) {
            brt = null;
            brt = createTransactionFromCart();
            brt.setCash(true);
            brt.setTransactionType("CASH");
            brt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
            brt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
            brt.setReceiptStatus(BestRingTransaction.RECEIPT_EMAILED);
            brt.setReceiptAddress(tag.getEmailAddress());
            processTransaction(brt, false);
        } else {
            if (useACLFlow) {
                cashlessVerificationStep();
            } else {
                loadedFundsVerificationStep();
            }
        }
    }

    private void processCashlessTag() {
        // Charges the tag's registered card after checking that the total is not zero (unless tips
        // are on), that the tag is not declined and that it is registered. The other payment
        // buttons are disabled once the payment flow starts; cancellation enables them again.
        if (shoppingCart.getGrandTotal() == 0.00 && !mClientProducts.displayTips()) {
            // pop up dialog that says you cant chargeup cashless with a $0.00 total
            AlertDialog.Builder incorrectTotalDialog = new AlertDialog.Builder(this);
            incorrectTotalDialog.setTitle("INCORRECT ORDER TOTAL");
            incorrectTotalDialog.setMessage("Wristbands cannot be charged for $0.0");
            incorrectTotalDialog.setCancelable(false);
            incorrectTotalDialog.setPositiveButton("OK", startReadersListener);
            incorrectTotalDialog.show();
        } else {
            // Verify that tag is not declined
            if (tag.isDeclined()) {
                Logger.debug("TAG IS DECLINED");
                AlertDialog.Builder tagDeclinedDialog = new AlertDialog.Builder(this);
                tagDeclinedDialog.setTitle("TRANSACTION DECLINED");
                tagDeclinedDialog.setMessage("This transaction was declined. Please use another form of payment");
                tagDeclinedDialog.setNegativeButton("OK", startReadersListener);
                tagDeclinedDialog.show();
            } else if (tag.getStatus() == 0) {
                // Tag is unregistered
                showTagNotFoundDialog(tag.getUid());
            } else { // tag is fine
                Logger.debug("TAG is fine");
                payWithRFID();
                cashButton.setEnabled(false);
                fastCashButton.setEnabled(false);
                manualCCButton.setEnabled(false);
            }
        }
    }

    private void processSVCurrencyTransaction() {
        // Pays the whole sale from loaded funds; chargeLoadedFunds tells processTransaction to
        // deduct the local balance. Local stored value keeps the configured real-time mode, remote
        // stored value forces it on, and the stored PIN is decrypted for the PIN check when PINs
        // are enabled. Then the tip dialog (given the balance), the PIN dialog with a zero tip, or
        // direct processing follows, in that order of preference.
        ccInfo = null;
        creditTrans = false;
        brt = createTransactionFromCart();
        if (mClientProducts.isStoredValueLocalized()) {
            brt.setRealTimeMode(mClientProducts.getRealTimeMode());
        } else {
            brt.setRealTimeMode(GeneralUtilities.RealTimeMode.ON);
        }
        brt.setCash(false);
        brt.setTransactionType("RFID");
        brt.setRFIDTag(tag.getUid());
        brt.setChargeLoadedFunds(true);

        if (mClientProducts.isStoredValuePinEnabled()) {
            try {
                EncryptionUtilities eu = new EncryptionUtilities();
                brt.setRfidPin(eu.decrypt(tagInfo.svCurrency.pin, 3));
            } catch (UnsupportedEncodingException e) {
                Logger.errorNotify(e);
            }
        }
        brt.setReceiptAddress(tagInfo.svCurrency.email);

        if (mClientProducts.isStoredValueCurrencyTipsEnabled()) {
            TipDetailDialog ttd = new TipDetailDialog(this, brt, tagInfo.svCurrency.email, printer, isManualPressed, this, mTransactionManager, mClientProducts, tagInfo.svCurrency.amountLeft);
            ttd.setListener(this);
            if (!this.isFinishing()) {
                ttd.show();
            }
        } else if (mClientProducts.isStoredValuePinEnabled()) {
            brt.setTips(0.0);
            VerifyRFIDDialog verifyPinDialog = new VerifyRFIDDialog(this, brt, false, this, mTransactionManager, mClientProducts);
            verifyPinDialog.setOnDismissListener(this);
            verifyPinDialog.setListener(getVerifyDialogListener());
            verifyPinDialog.show();
        } else {
            processTransaction(brt, false);
        }
    }

    private void processSVItemTokenTransaction() {
        // Pays with item tokens, one per item counted by the cart, always in real-time mode and
        // without a tip or PIN step.
        ccInfo = null;
        brt = null;
        creditTrans = false;
        brt = createTransactionFromCart();
        brt.setRealTimeMode(GeneralUtilities.RealTimeMode.ON);
        brt.setCash(false);
        brt.setTransactionType("RFID");
        brt.setRFIDTag(tag.getUid());
        brt.setSVItemTokensUsed(shoppingCart.getItemsCounter());
        processTransaction(brt, false);
    }

    private void processFastCashless() {
        // Fast path for a scanned tag: an unregistered tag gets the not-found dialog, a declined
        // tag a decline message, and otherwise payWithRFID in fast mode sends the sale at once and
        // the other payment buttons are disabled.
        if (tag.getStatus() == 0) {
            showTagNotFoundDialog(tag.getUid());
        } else { // Verify that tag is not declined
            if (tag.isDeclined()) {
                Logger.debug("TAG IS DECLINED");
                AlertDialog.Builder tagDeclinedDialog = new AlertDialog.Builder(this);
                tagDeclinedDialog.setTitle("TRANSACTION DECLINED");
                tagDeclinedDialog.setMessage("This transaction was declined. Please use another form of payment");
                tagDeclinedDialog.setNegativeButton("OK", startReadersListener);
                tagDeclinedDialog.show();
            } else { // tag is fine
                Logger.debug("TAG is fine");
                payWithRFID(true);
                cashButton.setEnabled(false);
                fastCashButton.setEnabled(false);
                manualCCButton.setEnabled(false);
            }
        }
    }

    private NFCTag findTagInDB(String uid) {
        // Builds an NFCTag for a UID from local data: the stored-value table when stored value is
        // localized, otherwise the RFID table, whose rows are XML parsed by RFIDWristbandInfo.
        // Status 0 marks a tag that was not found, or, for the RFID table, one that could not be
        // parsed or whose table is unavailable. A declined value of 0 means not declined, any
        // other value means declined.
        NFCTag nfcTag = new NFCTag();
        nfcTag.setUID(uid);

        String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
        if (mClientProducts.isStoredValueLocalized()) {
            RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(this, tableName);
            RFIDSVWristbandInfo info = dbManager.getTagInfo(uid);
            if (info == null) {
                nfcTag.setStatus(0);
            } else {
                nfcTag.setStatus(info.getStatus());
                nfcTag.setPin(info.getPin());
                nfcTag.setEmailAddress(info.getEmailAddress());
                nfcTag.setEmailFrequency(info.getEmailFrequency());
                int i = info.getDeclined();
                nfcTag.setDeclined(i == 0 ? false : true);
            }
        } else {
            RFIDDBManager dbManager = new RFIDDBManager(this, tableName);
            String rwiXML = null;
            if (dbManager.isTableAvailable())
                rwiXML = dbManager.getTagInfo(uid);
            // The RFID manager is closed right after its single lookup.
            dbManager.close();

            if (rwiXML != null) {
                RFIDWristbandInfo rwi = RFIDWristbandInfo.parseFromXML(rwiXML);
                if (rwi != null) {
                    nfcTag.setPin(rwi.getPin());
                    nfcTag.setEmailAddress(rwi.getEmailAddress());
                    nfcTag.setEmailFrequency(rwi.getEmailFrequency());
                    int i = rwi.getDeclined();
                    nfcTag.setDeclined(i == 0 ? false : true);
                    nfcTag.setStatus(rwi.getStatus());
                } else {
                    nfcTag.setStatus(0);
                }
            } else {
                nfcTag.setStatus(0);
            }
        }
        return nfcTag;
    }

    private String reverseHex(String hex) {
        // When the client configures reversed UIDs, the hex string is rebuilt two characters, one
        // byte, at a time from the end, so "04A1B2" becomes "B2A104"; in both cases the result is
        // upper-cased.
        String s;
        if (mClientProducts.isReverseUID()) {
            // reverse the byte order of the UID
            StringBuilder result = new StringBuilder();
            for (int i = hex.length(); i > 0; i -= 2) {
                result.append(hex.substring(i - 2, i));
            }
            s = result.toString().toUpperCase();
        } else {
            s = hex.toUpperCase();
        }
        return s;
    }

    private void printKitchenAndBarReceipt(BestRingTransaction brt) {
        // Prints kitchen and bar tickets off the main thread when either printer is enabled; a
        // progress dialog stays up until the print finishes and is dismissed on success or error
        // alike.
        if (CupsPrinterUtilities.isKitchenPrinterEnabled(this) || CupsPrinterUtilities.isBarPrinterEnabled(this)) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.show();
            CupsPrinterUtilities.printKitchenAndBarReceipts(this, brt)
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
}

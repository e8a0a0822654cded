/*
 * Runs the payment screen for one open tab. It loads the tab picked by the "tabindex" extra, shows
 * its items, totals, card, coupon, tokens and service fee, and lets the clerk settle it by card
 * swipe, manual card entry, RFID wristband (optionally using stored-value funds or tokens), cash
 * or fast cash. Card and tag reads arrive through broadcast receivers and NFC intents and are
 * gated by the canProcessCard flag, which stopReaders and startReaders toggle around the dialogs.
 * Every payment path builds a BestRingTransaction in the static brt field and hands it to
 * TipDetailDialog or straight to processTransaction. On completion the tab is removed from the
 * open tabs, wiped, and the activity finishes with RESULT_OK.
 */
package com.garbevia.bestring.activities;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ShoppingCartListItemAdapter;
import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.daos.CCInfoManager;
import com.garbevia.bestring.datamodel.BatchedTransaction;
import com.garbevia.bestring.datamodel.BestRingTab;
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
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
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
import com.garbevia.bestring.enums.DateValidation;
import com.garbevia.bestring.interfaces.AddCouponListener;
import com.garbevia.bestring.interfaces.ChangeCalculatorDialogListener;
import com.garbevia.bestring.interfaces.ManualCardEntryListener;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.interfaces.TipDetailDialogListener;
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
import com.garbevia.bestring.userinterface.SelectCashlessMethodDialog;
import com.garbevia.bestring.userinterface.ServiceFeeDialog;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;
import com.garbevia.bestring.userinterface.TipDetailDialog;
import com.garbevia.bestring.utilities.BrandingImagesUtils;
import com.garbevia.bestring.utilities.DisplayPriceFormatter;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.RFIDUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.garbevia.tools.model.CCData;
import com.google.gson.Gson;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * This is and Activity where payments are made. However, we use special dialogs to handle those functionalities
 * and thus most of this Activity's attention is spent with displaying and processing the ShoppingCart.
 */
public class TabPaymentActivity extends BestRingActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
        DialogInterface.OnDismissListener, DialogInterface.OnClickListener,
        ChangeCalculatorDialogListener, ManualCardEntryListener,
        PrintStarPrinterReceiptTaskListener, SingleFieldEntryDialogListener,
        AddCouponListener, TipDetailDialogListener,
        SelectCashlessMethodDialog.SelectCashlessMethodDialogListener {

  /**
   * Tag for the Log.e calls in this class; the other diagnostics go through Logger.
   */
  private static final String TAG = TabPaymentActivity.class.getName();

  /**
   * Request code for EMVActivity. onActivityResult acts on a result only when it carries this code
   * together with RESULT_OK, and treats that as a finished payment.
   */
  private static final int REQUEST_CODE_EMV_ACTIVITY = 1;

  /**
   * The tab being paid. fillInData sets it from the open-tabs list, and onCreate dereferences it
   * right afterwards, so the activity needs a valid "tabindex" extra.
   */
  private BestRingTab barTab;
  /**
   * Shared cart singleton; this screen only clears its coupon after a successful payment.
   */
  private ShoppingCart shoppingCart;
  /**
   * Formats amounts with the pattern "$###0.00;$-###0.00", so 12.5 becomes "$12.50" and -3 becomes
   * "$-3.00".
   */
  private NumberFormat dollarFormatter;
  /**
   * The tab's items as handed to the list adapter. onItemClick indexes it by list position, so it
   * is reassigned whenever the adapter is rebuilt.
   */
  private ArrayList<ShoppingCartItem> scrList;
  private ListView listView;
  private Button menuButton;
  private Button cashButton;
  private Button fastCashButton;
  private Button creditButton;
  private Button tabButton;
  private Button printButton;
  private Button applyCouponButton;
  private Button manualCCButton;
  /**
   * The transaction currently being prepared. It is shared by the dialogs and callbacks of this
   * screen and set back to null after a payment completes or is abandoned.
   * onClick(DialogInterface) dereferences it without a null check.
   */
  static public BestRingTransaction brt;
  /**
   * Stored card-holder record found by the encrypted last four digits and last name;
   * displayTipDialog reads its email for the receipt. RFID paths clear it so the tip dialog
   * receives an empty email.
   */
  private CreditCardInfo ccInfo;
  private EditText cardNumber;
  private TextView cardName;
  private TextView cartSummary;
  private TextView couponName;
  private TextView couponValue;
  private TextView tokenName;
  private TextView tokenValue;

  private TextView taxesValue;
  private TextView serviceFeeLabel;
  private TextView serviceFeeValue;
  private TextView gratuity;
  private TextView cardExpiryMonth;
  private TextView cardExpiryYear;
  private TextView expirySlash;
  private ImageView ccIcon;
  /**
   * The dialog references below let the shared listener callbacks tell which dialog fired by
   * comparing identities.
   */
  private ManualCardEntryDialog mce;
  private SingleFieldEntryDialog authDialog;
  private PaymentCompleteDialog paymentCompleteDialog;
  private SingleFieldEntryDialog adminCodeDialog;
  private SingleFieldEntryDialog adminCodeFCDialog;
  private SingleFieldEntryDialog emailAddressDialog;
  private CashPaymentChangeCalculatorDialog cpcd;
  private ItemModificationDialog imd;
  /**
   * denominationCount and changeDue hold the change-calculator result while the email dialog is
   * open, so sfedPositiveButtonClicked can finish the cash payment with them afterwards.
   */
  private HashMap<String, Integer> denominationCount = null;
  private double changeDue = 0.00;
  private ReceiptPrinter printer;
  /**
   * Taken once in onCreate and stamped on every transaction built here, so all attempts on one
   * visit share the same cart-entry time.
   */
  private long shoppingCartEntryTimestamp;
  /**
   * Counter passed to GeneralUtilities.getOrderID when each transaction's order ID is built.
   */
  private TransactionCounter transCounter;
  /**
   * Gate for incoming reads. The hardware readers keep running between onResume and onPause, but
   * card and tag reads are dropped, not queued, while this is false. stopReaders clears it before
   * each dialog, and startReaders sets it again when the dialog ends.
   */
  private boolean canProcessCard = true;
  /**
   * Set by the manual-entry button and passed to TipDetailDialog. Only
   * paymentCompleteDialogDismissed resets it, so it survives a cancelled manual entry.
   */
  private boolean isManualCCpressed;
  private CCInfoManager mCCInfoManager;
  @Inject
  TransactionManager mTransactionManager;
  @Inject
  DeclinedCardList mDeclinedCardList;
  @Inject
  ClientProducts mClientProducts;
  @Inject
  OpenBestRingTabs openTabs;
  @Inject
  BestRingApi mApi;

  /**
   * May be null when the device has no NFC adapter; the foreground-dispatch calls are skipped in
   * that case.
   */
  private NfcAdapter mNfcAdapter;
  /**
   * The last wristband read, with the PIN, email, status and declined flag filled in by
   * findTagInDB. The RFID and stored-value paths read its UID.
   */
  NFCTag tag;
  /**
   * Stored-value details (currency, cash tokens, item tokens) for the current tag, set by
   * requestForStoredValueCreditInfo and used by the cashless-method callbacks.
   */
  private StoredValueTagInfo tagInfo;

  /**
   * True only when the client enables EMV and the reader is connected. onResume can force it to
   * false when the reader's key is invalid.
   */
  private boolean emvAvailable;
  /**
   * Records whether onResume registered emvSwipeReceiver. onPause uses it to unregister only in
   * that case, because Android throws IllegalArgumentException when an unregistered receiver is
   * unregistered.
   */
  private boolean emvSwipeReceiverRegistered;

  /**
   * Builds the screen. Injection must run before anything reads mClientProducts or openTabs.
   * fillInData must run before the coupon, gratuity and service-fee code, because that code reads
   * barTab. The method ends by opening the read gate.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((BestRingApp) getApplication()).inject(this);

    setContentView(R.layout.activity_tabpayment);

    shoppingCartEntryTimestamp = Calendar.getInstance().getTimeInMillis();

    // Computed once here. It decides whether the credit button shows and, in onResume, whether the
    // plain swipe receiver is registered instead.
    emvAvailable = mClientProducts.isEmvEnabled() && EmvSwipeReader.isConnected();
    mNfcAdapter = RFIDUtilities.getNFCAdapter();
    dollarFormatter = new DecimalFormat("$###0.00;$-###0.00");
    shoppingCart = ShoppingCart.getInstance();

    /*Initialize UI*/
    TextView rfidIndicatorTV = findViewById(R.id.tabPaymentRfidIndicatorTV);

    menuButton = (Button) findViewById(R.id.tabPaymentMenuButton);
    menuButton.setOnClickListener(this);

    tabButton = (Button) findViewById(R.id.tabPaymentTabButton);
    tabButton.setOnClickListener(this);

    cashButton = (Button) findViewById(R.id.cashButton);
    cashButton.setOnClickListener(this);

    fastCashButton = (Button) findViewById(R.id.fastCashButton);

    creditButton = (Button) findViewById(R.id.creditButton);
    creditButton.setOnClickListener(this);
    // The credit button is only made visible here. Otherwise it keeps its layout state until
    // fillInData or a successful card read shows it.
    if (emvAvailable)
      creditButton.setVisibility(View.VISIBLE);

    //create the print button only if the StarPrinter Info is provided
    if (StarPrinterUtilities.getPrinterInfo(this) != null) {
      printButton = (Button) findViewById(R.id.tabPaymentPrint);
      printButton.setOnClickListener(this);
      printButton.setVisibility(View.VISIBLE);
    }

    manualCCButton = (Button) findViewById(R.id.tabPaymentManEntry);
    manualCCButton.setOnClickListener(this);
    manualCCButton.setVisibility(View.VISIBLE);


    //get Field Elements
    cartSummary = (TextView) findViewById(R.id.tabPaymentCartSummaryText);
    taxesValue = (TextView) findViewById(R.id.taxesValue);

    applyCouponButton = (Button) findViewById(R.id.tabPaymentApplyCouponButton);
    couponName = (TextView) findViewById(R.id.tabPaymentDiscountAmountText);
    couponValue = (TextView) findViewById(R.id.tabPaymentDiscountAmountValue);
    tokenName = (TextView) findViewById(R.id.tokenText);
    tokenValue = (TextView) findViewById(R.id.tokenValue);
    gratuity = (TextView) findViewById(R.id.gratuity_value);
    ccIcon = (ImageView) findViewById(R.id.tabPaymentCCIcon);
    ccIcon.setVisibility(View.INVISIBLE);

    //configure list view
    listView = (ListView) findViewById(R.id.tabPaymentCartList);
    listView.setItemsCanFocus(true);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setEnabled(true);
    listView.setOnItemClickListener(this);

    //set up card editTexts
    cardNumber = (EditText) findViewById(R.id.tabPaymentCreditNumber);
    // The number field cannot take focus, so it is filled only from card data and never typed
    // into.
    cardNumber.setFocusableInTouchMode(false);
    cardNumber.setFocusable(false);

    cardName = (TextView) findViewById(R.id.tabPaymentName);
    cardExpiryMonth = (TextView) findViewById(R.id.tabPaymentExpiryMonth);
    cardExpiryYear = (TextView) findViewById(R.id.tabPaymentExpiryYear);
    expirySlash = (TextView) findViewById(R.id.tabPaymentSlash);

    setHeader();

    // Blanks the card display before fillInData, which then fills it back in only when the tab
    // already has a card.
    clearPaymentFields();

    // load the tab selected by the index passed as intent extra from openTabs
    int tabIndex = getIntent().getIntExtra("tabindex", -1);
    if (tabIndex > -1) {
      fillInData(tabIndex, null);
    }

    // Runs after fillInData, so this visibility overrides whatever addCoupon set there.
    if (mClientProducts.isEnableCoupon()) {
      applyCouponButton.setVisibility(View.VISIBLE);
    } else {
      applyCouponButton.setVisibility(View.GONE);
    }

    // Redisplays a coupon already stored on the tab. addCoupon skips adding it again because
    // hasCoupon is already true.
    if (barTab.hasCoupon() && mClientProducts.isEnableCoupon()) {
      addCoupon(barTab.getCoupon().getName(), barTab.getCoupon().getAmount());
    }

    if (mClientProducts.isFastCashEnabled()) {
      fastCashButton.setOnClickListener(this);
      fastCashButton.setVisibility(View.VISIBLE);
    } else {
      fastCashButton.setVisibility(View.INVISIBLE);
    }

    transCounter = TransactionCounter.getInstance(this);
    printer = StarPrinterUtilities.getPrinterInfo(this);

    if (mClientProducts.isUsingRFID()) {
      rfidIndicatorTV.setText("RFID");
    } else {
      rfidIndicatorTV.setText("");
    }

    gratuity.setText(dollarFormatter.format(barTab.getTips()));

    // The service-fee views are looked up only in this branch, which is why refreshItemList
    // touches serviceFeeLabel and serviceFeeValue only under the same displayServiceFee check.
    // When the section is hidden and the tab carries a fee tax percentage (fillInData copies it
    // from the client settings), both fee percentages are reset to 0 and saved.
    if(mClientProducts.displayServiceFee()) {
      LinearLayout serviceFeeSection = findViewById(R.id.service_fee_section);
      serviceFeeSection.setVisibility(View.VISIBLE);
      View divider = findViewById(R.id.service_fee_divider);
      divider.setVisibility(View.VISIBLE);
      Button addServiceFee = findViewById(R.id.tabPaymentServiceFee);
      addServiceFee.setVisibility(View.VISIBLE);
      serviceFeeLabel = findViewById(R.id.service_fee_label);
      serviceFeeValue = findViewById(R.id.service_fee_value);
      if(barTab.getServiceFeePercentage() > 0) {
        // For example, a percentage of 18 shows "Service Fee 18%:".
        serviceFeeLabel.setText("Service Fee " + barTab.getServiceFeePercentage() + "%:");
        serviceFeeValue.setText(dollarFormatter.format(barTab.getServiceFee()));
      }
    } else if(barTab.getServiceFeeTaxPercentage() > 0) {
      barTab.setServiceFeePercentage(0);
      barTab.setServiceFeeTaxPercentage(0);
      barTab.writeTabToDisk(this);
    }

    cartSummary.setText("TAB SUMMARY: " + barTab.getTabSummary());

    taxesValue.setText(DisplayPriceFormatter.format(barTab.getTaxesTotal()));

    mCCInfoManager = new CCInfoManager(this);

    Logger.debug("Start readers called from onCreate");
    // Only opens the read gate; the hardware readers themselves start in onResume.
    startReaders();
  }

  /**
   * Starts the readers and registers the receivers that onPause later removes, so the two methods
   * must stay symmetric.
   */
  @Override
  public void onResume() {
    super.onResume();

    // Reset on each resume, so onPause unregisters emvSwipeReceiver only if this resume registered
    // it.
    emvSwipeReceiverRegistered = false;
    FCSDeviceManager.startCardReader();

    // Without EMV, the EMV reader runs in swipe mode and its magnetic-stripe results come through
    // emvSwipeReceiver. creditCardReceiver is registered in both cases.
    if (!emvAvailable) {
      emvSwipeReceiverRegistered = true;
      FCSDeviceManager.startEmvSwipeReader();
      registerReceiver(emvSwipeReceiver,
          new IntentFilter("com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_READ"));
    }
    registerReceiver(creditCardReceiver,
        new IntentFilter("com.garbevia.tools.device.CREDIT_CARD_READ"));
    // A connected reader with an invalid key turns EMV off. The credit button is hidden unless the
    // tab already holds a swiped card, and a non-cancelable error is shown.
    if ((emvAvailable || mClientProducts.isCreditCardEnabled()) &&
        EmvSwipeReader.isConnected() && !EmvSwipeReader.isValidKey()) {
      emvAvailable = false;
      //check if card has not been swiped already
      if(barTab.getEpd() == null){
        creditButton.setVisibility(View.INVISIBLE);
      }
      AlertDialog.Builder badKeyDialog = new AlertDialog.Builder(this);
      badKeyDialog.setTitle(R.string.dlg_title_error);
      badKeyDialog.setMessage(R.string.dls_msg_bad_walker_keys);
      badKeyDialog.setCancelable(false);
      badKeyDialog.setPositiveButton(R.string.ok, null);
      badKeyDialog.show();
    }

    // NFC tags reach onNewIntent through foreground dispatch, while UHF reads arrive as broadcasts
    // on rfidReceiver.
    if (mClientProducts.isUsingRFID()) {
      if (mNfcAdapter != null)
        DeviceNFCReader.setupForegroundDispatch(this, mNfcAdapter);

      registerReceiver(rfidReceiver, new IntentFilter(
          "com.garbevia.tools.device.RFID_TAG_READ"));

      FCSDeviceManager.startUHFReader();
    }
  }

  /**
   * Mirrors onResume. creditCardReceiver is always unregistered because onResume always registers
   * it. The RFID teardown relies on isUsingRFID returning the same value as at resume.
   */
  @Override
  public void onPause() {
    unregisterReceiver(creditCardReceiver);
    if (emvSwipeReceiverRegistered) {
      unregisterReceiver(emvSwipeReceiver);
    }

    FCSDeviceManager.stopCardReader();
    FCSDeviceManager.stopEMVReader();

    if (mClientProducts.isUsingRFID()) {
      if (mNfcAdapter != null)
        DeviceNFCReader.stopForegroundDispatch(this, mNfcAdapter);

      Logger.debug("Calling mDeviceManager.stopRfidReader() in onPause");

      unregisterReceiver(rfidReceiver);

      FCSDeviceManager.stopUHFReader();
    }
    super.onPause();
  }

  /**
   * Handles an NFC tag delivered by foreground dispatch. The "Mifare" tag set here is replaced by
   * findTagInDB once processRfidRead accepts the UID.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String uid = DeviceNFCReader.handleIntent(intent);
    tag = new NFCTag();
    tag.setType("Mifare");
    processRfidRead(uid);
  }

  /**
   * A completed chip payment is finished the same way as other payments: the coupon is cleared,
   * the tab is removed and wiped, and the screen closes. Any other result is ignored.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_EMV_ACTIVITY && resultCode == RESULT_OK) {
      shoppingCart.setCoupon(null);
      clearPaymentFields();
      openTabs.removeFromTabs(barTab);
      barTab.wipeOut(this);
      setResult(RESULT_OK);
      finish();
    }
  }

  /**
   * Opens the item editor for the tapped row. Its dismissal reaches onDismiss, which rebuilds the
   * list and saves the tab.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (parent.getId() == R.id.tabPaymentCartList) {
      ShoppingCartItem pi = scrList.get(position);
      imd = new ItemModificationDialog(this, pi, barTab, mClientProducts);
      imd.setOnDismissListener(this);
      imd.show();
    }
  }

  /**
   * Single handler for the screen's buttons, dispatched by identity; the cast assumes only Buttons
   * register this listener.
   */
  @Override
  public void onClick(View v) {
    Button b = (Button) v;
    // Menu returns RESULT_OK. The tab button finishes without setting a result, which Android
    // reports as RESULT_CANCELED.
    if (b == menuButton) {
      clearPaymentFields();
      setResult(RESULT_OK);
      finish();
    } else if (b == tabButton) {
      clearPaymentFields();
      finish();
    } else if (b == creditButton) {
      // Reads stop first, so a swipe arriving while the chooser or tip dialog is open is ignored.
      stopReaders();
      // A zero total cannot be charged; that dialog's OK button restarts the readers.
      if (barTab.getGrandTotal() == 0) {
        GeneralUtilities.getIncorrectTotalForCCDialog(this, startReadersListener).show();
      } else {
        final EncryptedPaymentData epd = barTab.getEpd();
        // If the tab already has a card, EMV builds ask whether to use it. The "New payment
        // method" choice gives the transaction an empty EncryptedPaymentData and uses the
        // tip-dialog constructor without an email.
        if (epd != null) {
          if (emvAvailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TabPaymentActivity.this);
            builder.setTitle("Use the swiped card on file or " +
                "different card?")
                .setItems(new String[]{"Card on file", "New payment method"}, new
                    DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                          setUpCCTransaction();
                          String tableName = GeneralUtilities
                              .getCCInfoTableName(mClientProducts.getEventName());
                          // The stored record key is "<encrypted last four>_<encrypted last
                          // name>", the same key used by mcePositiveButtonClicked and
                          // validateCreditCard.
                          String ccId = epd.getEncryptedLastFourAsString() + "_" + epd
                              .getEncryptedLastNameAsString();
                          ccInfo = mCCInfoManager.getCreditCardInfo(ccId, tableName);
                          ttd = new TipDetailDialog(TabPaymentActivity.this, brt, ccInfo.getDecryptedEmailAddress(), printer, isManualCCpressed, TabPaymentActivity.this, mTransactionManager, mClientProducts);
                          ttd.setListener(TabPaymentActivity.this);
                          ttd.show();
                        } else {
                          setUpCCTransaction();
                          brt.setEpd(new EncryptedPaymentData());
                          TipDetailDialog ttd = new TipDetailDialog(TabPaymentActivity.this, brt, printer, TabPaymentActivity.this, mTransactionManager, mClientProducts);
                          ttd.setListener(TabPaymentActivity.this);
                          if (!isFinishing())
                            ttd.show();
                        }
                      }
                    });
            AlertDialog dialog = builder.create();

            dialog.show();
          } else {
            setUpCCTransaction();
            String tableName = GeneralUtilities.getCCInfoTableName(mClientProducts.getEventName());
            String ccId = epd.getEncryptedLastFourAsString() + "_" + epd.getEncryptedLastNameAsString();
            ccInfo = mCCInfoManager.getCreditCardInfo(ccId, tableName);
            ttd = new TipDetailDialog(this, brt, ccInfo.getDecryptedEmailAddress(), printer, isManualCCpressed, this, mTransactionManager, mClientProducts);
            ttd.setListener(this);
            ttd.show();
          }
        } else {
          setUpCCTransaction();
          brt.setEpd(new EncryptedPaymentData());
          TipDetailDialog ttd = new TipDetailDialog(this, brt, printer, this, mTransactionManager, mClientProducts);
          ttd.setListener(this);
          if (!isFinishing())
            ttd.show();
        }
      }
    } else if (b == cashButton) {
      stopReaders();
      adminCodeDialog = new SingleFieldEntryDialog(this, "CASH OUT THIS TAB?", "PLEASE ENTER ADMIN CODE", mClientProducts);
      adminCodeDialog.setAdminCodeField(true, false);
      adminCodeDialog.setListener(this);
      adminCodeDialog.show();
    } else if (b == printButton) {
      setUpCCTransaction();
      GeneralUtilities.printTab(barTab, brt, this, this, mClientProducts);
      brt = null;
    } else if (b == manualCCButton) {
      stopReaders();

      // The flag is set before the zero-total check, so it stays set even when only the error
      // dialog appears.
      isManualCCpressed = true;
      if (barTab.getGrandTotal() == 0) {
        GeneralUtilities.getIncorrectTotalForCCDialog(this, startReadersListener).show();
      } else {
        mce = new ManualCardEntryDialog(this);
        mce.setManualCardEntryListener(this);
        mce.show();
      }
    } else if (b == fastCashButton) {
      stopReaders();
      adminCodeFCDialog = new SingleFieldEntryDialog(this, "CASH OUT THIS TAB?", "PLEASE ENTER ADMIN CODE", mClientProducts);
      adminCodeFCDialog.setAdminCodeField(true, false);
      adminCodeFCDialog.setListener(this);
      adminCodeFCDialog.show();
    }
  }

  // ---RFID PAYMENT METHODS
  //Send RFID tag and create transaction object
  //and display tip dialog


  private void payWithRFID() {
    //create new transaction and set values
    brt = createTransactionFromTab();
    // Builds an RFID charge for the wristband in tag. ccInfo is cleared so displayTipDialog passes
    // an empty email and the receipt address comes from the tag instead.
    ccInfo = null;
    brt.setEventApiKey(mClientProducts.getEventApiKey());
    brt.setCash(false);
    // With no tag, the transaction carries no tag ID, receipt address or PIN.
    if (tag != null) {
      brt.setRFIDTag(tag.getUid());
      brt.setReceiptAddress(tag.getEmailAddress());
      // A PIN encoding failure is logged, and the charge continues without a PIN.
      try {
        brt.setRfidPin(tag.getPin());
      } catch (UnsupportedEncodingException uce) {
        Logger.errorNotify(uce);
      }
    }
    // The type is set last because createTransactionFromTab leaves it unset.
    brt.setTransactionType("RFID");

    displayTipDialog();
  }

  /**
   * Sends a finished transaction (cash, fast cash, item tokens or fully token-covered tabs)
   * without a tip dialog. A non-cancelable progress dialog blocks the screen until
   * TransactionManager answers on the main thread. Both "logged on tablet" and "processed" count
   * as success; any other response, or an error, goes to transactionNotProcessed.
   */
  private void processTransaction(final BestRingTransaction transaction, final boolean printReceipt) {
    final ProgressIndicatorDialog transProcessDialog = new ProgressIndicatorDialog(this);
    transProcessDialog.setMessage("Processing transaction, please wait..");
    transProcessDialog.displayCancelButton(false);
    transProcessDialog.show();

    mTransactionManager.processTransaction(this, transaction, BatchedTransaction.Type.ADD)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<TransactionManager.Response>() {
          @Override
          public void call(TransactionManager.Response response) {
            transProcessDialog.dismiss();

            if (TransactionManager.TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET.equals(response.transactionResponse) ||
                TransactionManager.TransactionResponse.RESPONSE_TRANS_PROCESSED.equals(response.transactionResponse)) {
              shoppingCart.setCoupon(null);
              // Dismissing this dialog reaches onDismiss, which wipes the tab and closes the
              // screen.
              paymentCompleteDialog = new PaymentCompleteDialog(TabPaymentActivity.this, brt);
              paymentCompleteDialog.setOnDismissListener(TabPaymentActivity.this);
              paymentCompleteDialog.show();

              // If receipt printing fails, an error dialog is shown, but the payment still stands.
              // With no receipt requested, the drawer opens when the client option is ALL, CASH or
              // CASH_CREDIT.
              if (printReceipt) {
                try {
                  brt.setChangeDue(changeDue);
                  brt.setMerchantReceiptCopies(mClientProducts.getMerchantCopies());
                  brt.setCustomerReceiptCopies(mClientProducts.getCustomerCopies());
                  brt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
                  brt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
                  GeneralUtilities.printReceipt(brt, TabPaymentActivity.this,
                      TabPaymentActivity.this,
                      mClientProducts);
                } catch (Exception e) {
                  Log.e(TAG, "Unable to print receipt: " + e.toString());
                  AlertDialog.Builder printerErrorDialog = new AlertDialog.Builder(TabPaymentActivity.this);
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
              }
              //else, if drawer opens on every transaction, open the drawer
              else if (mClientProducts.getOpenCashDrawer().equals(
                  ClientProducts.CashDrawerOptions.ALL) ||
                  mClientProducts.getOpenCashDrawer().equals(
                      ClientProducts.CashDrawerOptions.CASH) ||
                  mClientProducts.getOpenCashDrawer().equals(
                      ClientProducts.CashDrawerOptions.CASH_CREDIT)) {

                try {
                  GeneralUtilities.openCashDrawer(TabPaymentActivity.this,
                      TabPaymentActivity.this,
                      mClientProducts);
                } catch (Exception e) {
                  Log.e(TAG, "Unable to open drawer: " + e.toString());
                  AlertDialog.Builder drawerErrorDialog = new AlertDialog.Builder(TabPaymentActivity.this);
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

              // With stored value kept locally, the local wristband record is adjusted to match
              // the payment. For example, a token counter of 5 with 2 tokens used is saved as 3,
              // and loaded funds drop by the transaction total.
              if (mClientProducts.isStoredValueLocalized()) {
                if (transaction.getToken() != null) {
                  String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
                  RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(TabPaymentActivity.this, tableName);
                  RFIDSVWristbandInfo tag = dbManager.getTagInfo(transaction.getToken().getUid());
                  tag.setTokenCounter(tag.getTokenCounter() - transaction.getToken().getCount());
                  dbManager.updateTagTokenCount(tag);
                }

                if (brt.isChargeLoadedFunds()) {
                  String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
                  RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(TabPaymentActivity.this, tableName);
                  RFIDSVWristbandInfo tag = dbManager.getTagInfo(transaction.getRFIDTagID());
                  tag.setLoadedFunds(tag.getLoadedFunds() - transaction.getTotal());
                  dbManager.updateTagLoadedFunds(tag);
                }

                if (brt.getStoredValueCreditsUsed() > 0) {
                  String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
                  RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(TabPaymentActivity.this, tableName);
                  RFIDSVWristbandInfo tag = dbManager.getTagInfo(transaction.getRFIDTagID());
                  tag.setTokenCounter(tag.getTokenCounter() - brt.getStoredValueCreditsUsed());
                  dbManager.updateTagTokenCount(tag);
                }
              }
            } else {
              transactionNotProcessed();
            }
          }
        }, new Action1<Throwable>() {
          // Network or processing errors are treated the same as an unsuccessful response.
          @Override
          public void call(Throwable throwable) {
            transProcessDialog.dismiss();
            transactionNotProcessed();
          }
        });
  }

  /**
   * The tip dialog most recently opened through displayTipDialog and the card-on-file paths; some
   * branches use a local variable instead.
   */
  private TipDetailDialog ttd;

  /**
   * The receipt email comes from ccInfo when a stored card record was found, and is empty
   * otherwise.
   */
  private void displayTipDialog() {
    String email = "";
    if (ccInfo != null)
      email = ccInfo.getDecryptedEmailAddress();
    ttd = new TipDetailDialog(this, brt, email, printer, isManualCCpressed, TabPaymentActivity.this, mTransactionManager, mClientProducts);
    ttd.setListener(TabPaymentActivity.this);
    ttd.show();
  }

  /*
   * This method is used before processing a credit card transaction
   * it completes the necessary configurations of the BestRingTransaction
   */
  private void setUpCCTransaction() {
    // Base for card charges. The EPD is copied from the tab, so it is null when the tab has no
    // card; callers needing a new card replace it afterwards.
    brt = createTransactionFromTab();
    brt.setEpd(barTab.getEpd());
    brt.setCash(false);
    // Card data that needs online validation forces real-time mode ON; otherwise the client's
    // configured mode applies.
    if (brt.getEpd() != null && brt.getEpd().isOnlineValidationRequired())
      brt.setRealTimeMode(GeneralUtilities.RealTimeMode.ON);
    else
      brt.setRealTimeMode(mClientProducts.getRealTimeMode());
    brt.setTransactionType("AUTH_CAPTURE");
    // Both card-present and card-not-present credentials are copied, leaving the choice to whoever
    // processes the transaction.
    brt.setCardPresentLoginID(mClientProducts.getCpLoginID());
    brt.setCardPresentTransactionKey(mClientProducts.getCpTransKey());
    brt.setCardNotPresentLoginID(mClientProducts.getCnpLoginID());
    brt.setCardNotPresentTransactionKey(mClientProducts.getCnpTransKey());

  }

  // interface for general alert dialogs, perform the necessary actions based on the input value when different alert type dialogs are used
  @Override
  public void onClick(DialogInterface dialog, int id) {
    // After a failed non-card payment, the readers restart so another card can be tried. A
    // successful payment, or any cash attempt, closes out the tab like a completed payment.
    dialog.cancel();
    if (!brt.wasProcessedSuccessfully() && !brt.isCash()) {
      startReaders();
    } else {
      brt = null;
      clearPaymentFields();
      openTabs.removeFromTabs(barTab);
      barTab.wipeOut(this);
      setResult(RESULT_OK);
      finish();
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // The item editor's dismissal refreshes totals and saves the tab. The payment-complete
    // dialog's dismissal finishes the tab and closes the screen.
    if (dialog == imd) {
      refreshItemList();
    } else if (dialog == paymentCompleteDialog) {
      brt = null;
      clearPaymentFields();
      openTabs.removeFromTabs(barTab);
      barTab.wipeOut(this);
      setResult(RESULT_OK);
      finish();
    }
  }

  // consume every touch event
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Returning true consumes the event, so a view using this listener swallows all its touches.
    return true;
  }

  /**
   * Finishes a cash payment. The tip is dropped and the total excludes it; for example, a tab with
   * a total without tip of 40.00 and a 6.00 tip is charged 40.00. Each denomination count is
   * unboxed from the map by its fixed key. The calculator is dismissed before processing, and the
   * soft keyboard is toggled when an email was entered.
   */
  @Override
  public void cpcdPositiveButtonClicked(boolean printReceipt,
                                        String emailAddress, HashMap<String, Integer> denominationCount, double changeDue) {
    this.changeDue = changeDue;
    brt = createTransactionFromTab();
    brt.setTransactionType("CASH");
    brt.setTips(0);
    brt.setTotal(barTab.getTotalWithoutTip());
    brt.setCash(true);
    if (brt.getRealTimeMode().equals(GeneralUtilities.RealTimeMode.AUTO) ||
        brt.getRealTimeMode().equals(GeneralUtilities.RealTimeMode.ON)) {
      brt.setRealTimeTabDeclined(barTab.isRealTimeTabDeclined());
      brt.setOriginalTransResult(barTab.getTransactionProcessingResult());
    }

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

    if (emailAddress != null && emailAddress.length() > 0) {
      brt.setReceiptAddress(emailAddress);
      InputMethodManager imm = (InputMethodManager) getSystemService(
          Context.INPUT_METHOD_SERVICE);
      imm.toggleSoftInput(0, 0);
    }

    if (cpcd != null)
      cpcd.dismiss();
    cpcd = null;

    processTransaction(brt, printReceipt);
  }

  /**
   * Only does anything when an email receipt is wanted: it stores the calculator result and asks
   * for an address. sfedPositiveButtonClicked then calls the four-argument overload with
   * printReceipt false. When emailReceipt is false, this overload does nothing.
   */
  @Override
  public void cpcdPositiveButtonClicked(boolean emailReceipt, HashMap<String, Integer> denominationCount, double changeDue) {
    //If an email receipt is requested, wait for the email to be entered
    //before sending the transaction
    if (emailReceipt) {
      this.denominationCount = denominationCount;
      this.changeDue = changeDue;
      emailAddressDialog = new SingleFieldEntryDialog(this,
          "PLEASE ENTER THE EMAIL ADDRESS", "", mClientProducts);
      emailAddressDialog.setAdminCodeField(false, false);
      emailAddressDialog.setWidth(380);
      emailAddressDialog.setEmailAddress(true);
      emailAddressDialog.setFieldEntryType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      emailAddressDialog.setListener(this);
      emailAddressDialog.show();
    }
  }

  @Override
  public void cpcdNegativeButtonClicked() {
    if (cpcd != null)
      cpcd.cancel();
    cpcd = null;
    startReaders();
  }

  /**
   * Routes each single-field dialog by identity. An admin code is accepted when it exactly equals
   * the modify code or the remove code. A wrong code leaves the dialog open and the readers
   * stopped.
   */
  @Override
  public void sfedPositiveButtonClicked(String fieldData, SingleFieldEntryDialog dialog) {
    if (dialog == authDialog) {
        if (authDialog != null)
          authDialog.dismiss();
        authDialog = null;
        InputMethodManager imm = (InputMethodManager) getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, 0);
    } else if (dialog == emailAddressDialog) {
      if (emailAddressDialog != null)
        emailAddressDialog.dismiss();
      emailAddressDialog = null;
      cpcdPositiveButtonClicked(false, fieldData, denominationCount, changeDue);
    } else if (dialog == adminCodeDialog) {
      if (fieldData != null && (fieldData.compareTo(mClientProducts.getModifyCode()) == 0 || fieldData.compareTo(mClientProducts.getRemoveCode()) == 0)) {
        if (adminCodeDialog != null)
          adminCodeDialog.dismiss();
        // The calculator gets items, taxes, service fee, coupon and token separately so it can
        // work out the amount due and the change.
        cpcd = new CashPaymentChangeCalculatorDialog(this, printer, barTab.getItemsTotal(), barTab.getTaxesTotal(), barTab.getServiceFee(), barTab.getCoupon(), barTab.getToken(), mClientProducts);
        cpcd.setChangeCalculatorDialogListener(this);
        cpcd.show();
      }
    } else if (dialog == adminCodeFCDialog) {
      if (fieldData != null && (fieldData.compareTo(mClientProducts.getModifyCode()) == 0 || fieldData.compareTo(mClientProducts.getRemoveCode()) == 0)) {
        if (adminCodeFCDialog != null)
          adminCodeFCDialog.dismiss();
        // Fast cash builds the same cash transaction as the calculator path, but without
        // denominations, email or receipt.
        brt = createTransactionFromTab();
        brt.setCash(true);
        brt.setTransactionType("CASH");
        brt.setTips(0);
        brt.setTotal(barTab.getTotalWithoutTip());
        if (brt.getRealTimeMode().equals(GeneralUtilities.RealTimeMode.ON) ||
            brt.getRealTimeMode().equals(GeneralUtilities.RealTimeMode.AUTO)) {
          brt.setRealTimeTabDeclined(barTab.isRealTimeTabDeclined());
          brt.setOriginalTransResult(barTab.getTransactionProcessingResult());
        }
        processTransaction(brt, false);
      }
    }
  }

  /**
   * Cancelling any single-field dialog drops its reference and restarts the readers.
   */
  @Override
  public void sfedNegativeButtonClicked(SingleFieldEntryDialog dialog) {
    if (dialog == authDialog) {
      if (authDialog != null)
        authDialog.cancel();
      authDialog = null;
    } else if (dialog == emailAddressDialog) {
      if (emailAddressDialog != null)
        emailAddressDialog.cancel();
      emailAddressDialog = null;
    } else if (dialog == adminCodeDialog) {
      if (adminCodeDialog != null)
        adminCodeDialog.cancel();
      adminCodeDialog = null;
    } else if (dialog == adminCodeFCDialog) {
      if (adminCodeFCDialog != null)
        adminCodeFCDialog.cancel();
      adminCodeFCDialog = null;
    }

    startReaders();
  }

  /**
   * Called when a print or drawer task finishes. Any result other than "SUCCESS" is shown as the
   * message of a non-cancelable error, with a title that depends on whether printing or the drawer
   * failed.
   */
  @Override
  public void printReceiptComplete(StarPrinterUtilities.PrintOption printOption, String result) {
    AlertDialog.Builder printerErrorDialog = new AlertDialog.Builder(this);

    if (printOption == StarPrinterUtilities.PrintOption.PRINT_TASK || printOption == StarPrinterUtilities.PrintOption.PRINT_TAB) {
      if (!"SUCCESS".equals(result)) {
        printerErrorDialog.setTitle("PRINT FAILED");
        printerErrorDialog.setMessage(result);
        printerErrorDialog.setCancelable(false);
        printerErrorDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        printerErrorDialog.show();
      }
    } else {
      if (!result.equals("SUCCESS")) {
        printerErrorDialog.setTitle("CANNOT OPEN CASH DRAWER");
        printerErrorDialog.setMessage(result);
        printerErrorDialog.setCancelable(false);
        printerErrorDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        printerErrorDialog.show();
      }
    }
  }

  /**
   * Checks a manually entered card in order: expiry, invalid date, declined list, then usable bank
   * card. Only after that does it check for an unusable card, an unaccepted chip card, a temporary
   * card, and data that cannot be serialized. A card that passes is attached to the tab, unless
   * another open tab already uses it, and then goes to the tip dialog.
   */
  @Override
  public void mcePositiveButtonClicked(EncryptedPaymentData epd) {
    stopReaders();
    boolean updateCCDisplay = true; // if a tab exists with the given credit card info, then display error msg and don't update the CC display

    String expMonth = epd.getExpirationMonth();
    String displayNumber = epd.getDisplayNumber();
    String lastName = epd.getLastName();

    // See if card is expired
    DateValidation dateValidation = epd.validateExpiryDate();
    if (dateValidation == DateValidation.EXPIRED) {
      GeneralUtilities.showOKAlert(this,
          "CARD HAS EXPIRED : " + expMonth + "/"
              + epd.getExpirationYear(),
          "CARD ERROR");
    } else if (dateValidation == DateValidation.INVALID) {
      GeneralUtilities.showOKAlert(this,
          "CARD HAS AN INVALID EXPIRY DATE : " + expMonth + "/"
              + epd.getExpirationYear(),
          "CARD ERROR");
    } else
      // See if card has been declined
      if (mDeclinedCardList.hasCardBeenDeclined(epd)) {
        GeneralUtilities.showOKAlert(this,
            "CARD IS DECLINED \n" + displayNumber + "\n" + expMonth + "/"
                + epd.getExpirationYear(),
            "CARD DECLINED");
      } else if (epd.canUsePaymentData()
          && epd.isBankCard()) {
        if (epd.unusableCard()) {
          GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER", "CARD ERROR");
        } else if (!mClientProducts.isChipCardAccepted() && epd.isChipCard()) {
          GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER", "CARD ERROR");
        } else if (epd.canUsePaymentData()) {
          InputMethodManager imm = (InputMethodManager) getSystemService(
              Context.INPUT_METHOD_SERVICE);
          imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
          mce.dismiss();
          //if the epd is for a temporary card
          if (epd.isTempCard()) {
            AlertDialog.Builder tempCardDialog = new AlertDialog.Builder(this);
            tempCardDialog.setTitle("INVALID CREDIT CARD");
            tempCardDialog.setMessage("TEMPORARY/PREPAID/GIFT CARDS NOT ACCEPTED. PLEASE USE ANOTHER FORM OF PAYMENT");
            tempCardDialog.setPositiveButton("OK", startReadersListener);
            tempCardDialog.show();
          } else if (epd.toXMLString() == null) {
            GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nPLEASE TRY AGAIN", "CARD ERROR", startReadersListener);
          } else {
            String tableName = GeneralUtilities.getCCInfoTableName(mClientProducts.getEventName());
            String ccId = epd.getEncryptedLastFourAsString() + "_" + epd.getEncryptedLastNameAsString();
            ccInfo = mCCInfoManager.getCreditCardInfo(ccId, tableName);
            EncryptedPaymentData tabEPD = barTab.getEpd();
            // When the tab already has a card and the new one differs, the open tabs are reloaded.
            // If no tab uses the new card, this tab takes it, and the open tab still found by the
            // old card is deleted unless it was created manually. Re-entering the same card
            // changes nothing but still refreshes the display.
            if (tabEPD != null) { //if the tab being completed was already an existing tab
              if (!tabEPD.equals(epd)) {
                openTabs.getTabs(true, this); //check if tab with credit card exists
                if (openTabs.getTab(epd) == null) {
                  barTab.setEpd(epd, this);
                  BestRingTab brTab = openTabs.getTab(tabEPD);
                  if (brTab != null && !brTab.isManuallyCreated()) //If currently selected tab with new credit card exists, and is not manually created, delete the tab that had the old cc.
                    brTab.deleteTab(this);
                } else {
                  updateCCDisplay = false;
                  GeneralUtilities.showOKAlert(this, "A TAB USING THIS CREDIT CARD ALREADY EXISTS", "TAB ERROR", startReadersListener);
                }
              }
            } else {
              openTabs.getTabs(true, this); //check if tab with credit card exists
              if (openTabs.getTab(epd) == null) {
                barTab.setEpd(epd, this);
              } else {
                updateCCDisplay = false;
                GeneralUtilities.showOKAlert(this, "A TAB USING THIS CREDIT CARD ALREADY EXISTS", "TAB ERROR", startReadersListener);
              }
            }
            // A card-type string that matches none of the four keys leaves whatever image the icon
            // already had, but the icon is still made visible.
            if (updateCCDisplay) {
              cardNumber.setText(displayNumber);
              cardName.setText(lastName);
              cardExpiryMonth.setText(expMonth);
              cardExpiryYear.setText(epd.getExpirationYear());
              expirySlash.setVisibility(View.VISIBLE);

              if (ccIcon != null) {
                String cardType = epd.getCardType();

                if (cardType.compareTo("amex") == 0) {
                  ccIcon.setImageResource(R.drawable.amex_icon);
                } else if (cardType.compareTo("discover") == 0) {
                  ccIcon.setImageResource(R.drawable.discover_icon);
                } else if (cardType.compareTo("mc") == 0) {
                  ccIcon.setImageResource(R.drawable.mc_icon);
                } else if (cardType.compareTo("visa") == 0) {
                  ccIcon.setImageResource(R.drawable.visa_icon);
                }
                ccIcon.setVisibility(View.VISIBLE);
              }

              // With a card attached, credit becomes the only payment option left on screen.
              creditButton.setVisibility(View.VISIBLE);
              cashButton.setVisibility(View.INVISIBLE);
              fastCashButton.setVisibility(View.INVISIBLE);
              setUpCCTransaction();
              displayTipDialog();
            }
          }
        } else {
          AlertDialog alertDialog = new AlertDialog.Builder(this)
              .setTitle("CHECK CARD INFO")
              .setMessage("Check Card Name and Number.")
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
              })
              .create();

          alertDialog.show();
        }
      } else {
        GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD", "CARD ERROR");
      }
  }

  /**
   * Closes manual entry and reopens the read gate that the manual button closed.
   */
  @Override
  public void mceNegativeButtonClicked() {
    if (mce != null)
      mce.dismiss();
    startReaders();
  }

  /**
   * Recomputes the summary, taxes and service-fee text, and rebuilds the adapter from the tab's
   * current items; a null item list empties the list. It then saves the tab, so every edit that
   * ends here is persisted.
   */
  private void refreshItemList() {
    cartSummary.setText("TAB SUMMARY: " + barTab.getTabSummary());
    taxesValue.setText(DisplayPriceFormatter.format(barTab.getTaxesTotal()));

    if(mClientProducts.displayServiceFee()) {
      if(barTab.getServiceFeePercentage() > 0) {
        serviceFeeLabel.setText("Service Fee " + barTab.getServiceFeePercentage()
            + "%:");
        serviceFeeValue.setText(dollarFormatter.format(barTab.getServiceFee()));
      } else {
        // With no fee percentage, the row reads "Service Fee:" and $0.00 instead of keeping the
        // old value.
        serviceFeeLabel.setText("Service Fee:");
        serviceFeeValue.setText(dollarFormatter.format(0.0));
      }
    }

    scrList = barTab.getItems();
    if (scrList != null) {
      ShoppingCartListItemAdapter adapter = new ShoppingCartListItemAdapter(
          this,
          R.layout.shoppingcart_listitem,
          scrList);
      listView.setAdapter(adapter);
    } else {
      listView.setAdapter(null);
    }
    barTab.writeTabToDisk(this);
  }

  // clear payment info
  private void clearPaymentFields() {
    // Blanks only the card display; the card stored on barTab is not touched.
    cardNumber.setText("");
    cardName.setText("");
    cardExpiryMonth.setText("");
    cardExpiryYear.setText("");
    ccIcon.setVisibility(View.INVISIBLE);
    expirySlash.setVisibility(View.INVISIBLE);
    manualCCButton.setVisibility(View.VISIBLE);
  }

  /**
   * Loads the tab, either the one passed in or the entry at index in the open-tabs list read with
   * false; the index must be in range. The client's service-fee tax percentage is copied onto the
   * tab in both cases. Card details, items and coupon are then displayed.
   */
  private void fillInData(int index, BestRingTab brt) {
    if (brt != null) {
      barTab = brt;
      brt.setServiceFeeTaxPercentage(mClientProducts.getServiceFeeTax());
    } else {
      barTab = openTabs.getTabs(false, this).get(index);
      barTab.setServiceFeeTaxPercentage(mClientProducts.getServiceFeeTax());
    }

    if (barTab != null) {
      //if the tab has a credit card already associated with it
      if (barTab.getEpd() != null) {
        cardNumber.setText(barTab.getEpd().getDisplayNumber());

        String name = barTab.getEpd().getLastName();
        // The first name is appended only when present and not a single space, so the display
        // reads "LAST, FIRST" or just "LAST".
        if (barTab.getEpd().getFirstName() != null && barTab.getEpd().getFirstName().compareTo(" ") != 0)
          name += (", " + barTab.getEpd().getFirstName());
        cardName.setText(name);

        cardExpiryMonth.setText(barTab.getEpd().getExpirationMonth());
        cardExpiryYear.setText(barTab.getEpd().getExpirationYear());
        expirySlash.setVisibility(View.VISIBLE);

        if (ccIcon != null) {
          String cardType = barTab.getEpd().getCardType();
          if (cardType.compareTo("amex") == 0) {
            ccIcon.setImageResource(R.drawable.amex_icon);
          } else if (cardType.compareTo("discover") == 0) {
            ccIcon.setImageResource(R.drawable.discover_icon);
          } else if (cardType.compareTo("mc") == 0) {
            ccIcon.setImageResource(R.drawable.mc_icon);
          } else if (cardType.compareTo("visa") == 0) {
            ccIcon.setImageResource(R.drawable.visa_icon);
          }
          ccIcon.setVisibility(View.VISIBLE);
        }

        if (barTab != null) {
          // A card on file shows the credit button only for a positive total, so a $0 tab cannot
          // start a card charge.
          if (barTab.getGrandTotal() > 0) {
            creditButton.setVisibility(View.VISIBLE);
          } else {
            creditButton.setVisibility(View.INVISIBLE);
          }
        }
      }
      cashButton.setVisibility(View.VISIBLE);
      cartSummary.setText("TAB SUMMARY: " + barTab.getTabSummary());
      scrList = barTab.getItems();

      if (scrList != null) {
        ShoppingCartListItemAdapter adapter = new ShoppingCartListItemAdapter(
            this,
            R.layout.shoppingcart_listitem,
            scrList);
        listView.setAdapter(adapter);
      }

      if (barTab.hasCoupon()) {
        addCoupon(barTab.getCoupon().getName(), barTab.getCoupon().getAmount());
      }
    }
  }

  /**
   * Shows "<client name> - <clerk id>" in a size chosen by GeneralUtilities.getFittingTextSize
   * from the given limits, applied in dip.
   */
  private void setHeader() {
    TextView tv = (TextView) findViewById(R.id.tabPaymentHeaderText);
    if (tv != null) {
      String name = LoginInfo.getClientName(this) + " - " + LoginInfo.getClerkID(this);
      tv.setText(name);
      float tSize = GeneralUtilities.getFittingTextSize(this,
          name,
          690,
          10,
          30);

      tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tSize);
    }
  }

  /**
   * The clerk backed out of the tip dialog. The transaction is discarded, reads reopen, and the
   * payment buttons hidden by a card or tag read come back. The card display is left as it was.
   */
  @Override
  public void tipDetailNegativeButtonClicked() {
    startReaders();
    brt = null;
    cashButton.setVisibility(View.VISIBLE);
    if (mClientProducts.isFastCashEnabled()) {
      fastCashButton.setVisibility(View.VISIBLE);
    }
    manualCCButton.setVisibility(View.VISIBLE);
  }

  /**
   * Completion callback from TipDetailDialog. It closes out the tab, then starts
   * ProductMenuActivity with FLAG_ACTIVITY_REORDER_TO_FRONT so an existing instance in the task is
   * brought forward rather than recreated.
   */
  @Override
  public void paymentCompleteDialogDismissed(boolean printReceipt) {
    if (isManualCCpressed) {
      isManualCCpressed = false;
    }
    brt = null;
    clearPaymentFields();
    openTabs.removeFromTabs(barTab);
    barTab.wipeOut(this);
    setResult(RESULT_OK);
    finish();

    Intent i = new Intent(this, ProductMenuActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(i);
  }

  /**
   * This failure callback and the ones below show a non-cancelable alert whose OK restarts the
   * readers, then call cancelCreditTransaction. processTransaction also reaches this one for cash
   * and token payments.
   */
  @Override
  public void transactionNotProcessed() {
    AlertDialog.Builder transErrorDialog = new AlertDialog.Builder(this);
    transErrorDialog.setTitle("TRANSACTION ERROR");
    transErrorDialog.setCancelable(false);
    transErrorDialog.setMessage("Server could not process transaction. Please try again");
    transErrorDialog.setPositiveButton("OK", startReadersListener);
    transErrorDialog.show();

    cancelCreditTransaction();
  }

  @Override
  public void noInternetConnection(String message) {
    AlertDialog.Builder noInternetDialog = new AlertDialog.Builder(this);
    noInternetDialog.setTitle("NO INTERNET CONNECTIVITY");
    noInternetDialog.setCancelable(false);
    noInternetDialog.setMessage("Internet connection is not available. Credit transactions cannot be processed. Cash Transactions only.");
    noInternetDialog.setPositiveButton("OK", startReadersListener);
    noInternetDialog.show();

    cancelCreditTransaction();
  }

  @Override
  public void transactionDeclined() {
    AlertDialog.Builder transDeclinedDialog = new AlertDialog.Builder(this);
    transDeclinedDialog.setTitle("TRANSACTION DECLINED");
    transDeclinedDialog.setCancelable(false);
    transDeclinedDialog.setMessage("Transaction has been declined. Please use another form of payment.");
    transDeclinedDialog.setPositiveButton("OK", startReadersListener);
    transDeclinedDialog.show();

    cancelCreditTransaction();
  }

  /**
   * Drops the pending transaction and shows the alternative payment buttons again; fast cash
   * reappears only when enabled.
   */
  private void cancelCreditTransaction() {
    brt = null;
    manualCCButton.setVisibility(View.VISIBLE);
    cashButton.setVisibility(View.VISIBLE);
    if (mClientProducts.isFastCashEnabled()) {
      fastCashButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Unlike the other failure alerts, this one cancels the transaction and restarts the readers
   * only when OK is pressed.
   */
  @Override
  public void invalidCardData() {
    AlertDialog.Builder invalidDataDialog = new AlertDialog.Builder(this);
    invalidDataDialog.setMessage("Invalid Credit Card Data");
    invalidDataDialog.setTitle("INVALID DATA");
    invalidDataDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        cancelCreditTransaction();
        startReaders();
      }
    });
    invalidDataDialog.show();
  }

  @Override
  public void serverTimeout() {
    AlertDialog.Builder serverTimeoutDialog = new AlertDialog.Builder(this);
    serverTimeoutDialog.setTitle("SERVER TIMEOUT");
    serverTimeoutDialog.setCancelable(false);
    serverTimeoutDialog.setMessage("Connection to the server timed out. Please try again or use another form of payment.");
    serverTimeoutDialog.setPositiveButton("OK", startReadersListener);
    serverTimeoutDialog.show();

    cancelCreditTransaction();
  }

  @Override
  public void appServerDown() {
    AlertDialog.Builder appServerDownDialog = new AlertDialog.Builder(this);
    appServerDownDialog.setTitle("NO SERVER CONNECTION");
    appServerDownDialog.setCancelable(false);
    appServerDownDialog.setMessage("The connection to the server has been lost. Please try the transaction later.");
    appServerDownDialog.setPositiveButton("OK", startReadersListener);
    appServerDownDialog.show();

    cancelCreditTransaction();
  }

  @Override
  public void rfidServerDown() {
    AlertDialog.Builder rfidServerDownDialog = new AlertDialog.Builder(this);
    rfidServerDownDialog.setTitle("RFID SERVER DOWN");
    rfidServerDownDialog.setCancelable(false);
    rfidServerDownDialog.setMessage("Cannot process RFID transaction. Please use another form of payment");
    rfidServerDownDialog.setPositiveButton("OK", startReadersListener);
    rfidServerDownDialog.show();

    cancelCreditTransaction();
  }

  @Override
  public void appServerConnectFailed() {
    AlertDialog.Builder appServerConnectFailed = new AlertDialog.Builder(this);
    appServerConnectFailed.setTitle("CANNOT CONNECT TO APP SERVER");
    appServerConnectFailed.setCancelable(false);
    appServerConnectFailed.setMessage("Could not connect to app server. Please try again or use cash payment.");
    appServerConnectFailed.setPositiveButton("OK", startReadersListener);
    appServerConnectFailed.show();

    cancelCreditTransaction();
  }

  @Override
  public void inactiveAccount() {
    AlertDialog.Builder inactiveMerchantAccountDialog = new AlertDialog.Builder(this);
    inactiveMerchantAccountDialog.setTitle("CANNOT PROCESS TRANSACTION");
    inactiveMerchantAccountDialog.setCancelable(false);
    inactiveMerchantAccountDialog.setMessage("Error processing transaction. CC processing account has been set incorrectly.");
    inactiveMerchantAccountDialog.setPositiveButton("OK", startReadersListener);
    inactiveMerchantAccountDialog.show();

    cancelCreditTransaction();
  }

  /**
   * The transaction is passed to EMVActivity as Gson JSON. The result comes back through
   * onActivityResult with REQUEST_CODE_EMV_ACTIVITY.
   */
  @Override
  public void startEMVActivity(BestRingTransaction brt, boolean printReceipt) {
    Intent intent = new Intent(this, EMVActivity.class);
    intent.putExtra("print_receipt", printReceipt);
    intent.putExtra("transaction", new Gson().toJson(brt));
    startActivityForResult(intent, REQUEST_CODE_EMV_ACTIVITY);
  }

  /**
   * Opens the coupon dialog with the grand total and the modify code. addCoupon or cancelAddCoupon
   * reopens the reads. The apply button is disabled when the tab already holds a coupon.
   */
  public void showDialog(View v) {
    stopReaders();
    ApplyCouponDialog dia = new ApplyCouponDialog(this, barTab.getGrandTotal(), mClientProducts.getModifyCode());
    dia.setListener(this);
    dia.show();
    if (barTab.hasCoupon()) {
      applyCouponButton.setEnabled(false);
    }
  }

  /**
   * Adds a gratuity without taking payment. A tip-only TipDetailDialog works on a throwaway
   * transaction, and on completion its tip is added to the tab's tips: 5.00 already on the tab
   * plus 3.00 entered gives 8.00. The tab is then saved and the list refreshed. The
   * transaction-outcome callbacks do nothing here.
   */
  public void showGratuityDialog(View view) {
    stopReaders();
    brt = createTransactionFromTab();
    brt.setTips(0);
    brt.setTotal(barTab.getTotalWithoutTip());

    TipDetailDialog ttd = new TipDetailDialog(TabPaymentActivity.this, brt, mClientProducts);
    ttd.setListener(new TipDetailDialogListener() {
      @Override
      public void tipDetailNegativeButtonClicked() {
        brt = null;
        startReaders();
      }

      @Override
      public void paymentCompleteDialogDismissed(boolean printReceipt) {
        barTab.setTips(barTab.getTips() + brt.getTips());
        barTab.writeTabToDisk(TabPaymentActivity.this);
        gratuity.setText(dollarFormatter.format(barTab.getTips()));
        brt = null;
        startReaders();
        refreshItemList();
      }

      @Override
      public void transactionNotProcessed() {
      }

      @Override
      public void noInternetConnection(String message) {
      }

      @Override
      public void transactionDeclined() {
      }

      @Override
      public void serverTimeout() {
      }

      @Override
      public void invalidCardData() {
      }

      @Override
      public void appServerDown() {
      }

      @Override
      public void appServerConnectFailed() {
      }

      @Override
      public void rfidServerDown() {
      }

      @Override
      public void inactiveAccount() {
      }

      @Override
      public void startEMVActivity(BestRingTransaction brt, boolean printReceipt) {
      }
    });
    ttd.show();
  }

  /**
   * The chosen percentage replaces the tab's percentage and is saved before refreshItemList, which
   * saves again. Cancelling changes nothing. Both paths reopen the reads.
   */
  public void showServiceFeeDialog(View view) {
    stopReaders();
    ServiceFeeDialog dialog = new ServiceFeeDialog(this, barTab.getServiceFeePercentage(), new ServiceFeeDialog.ServiceFeeDialogListener() {
      @Override
      public void processServiceFee(Dialog dialog, int percentage) {
        barTab.setServiceFeePercentage(percentage);
        barTab.writeTabToDisk(TabPaymentActivity.this);
        refreshItemList();
        dialog.dismiss();
        startReaders();
      }

      @Override
      public void cancelServiceFee(Dialog dialog) {
        dialog.dismiss();
        startReaders();
      }
    });
    dialog.show();
  }

  /**
   * Shows a coupon and stores it on the tab only when the tab has none yet. A second call with a
   * different coupon updates the displayed value but keeps the first coupon on the tab. If the
   * coupon brings the grand total to 0, manual card entry is disabled.
   */
  @Override
  public void addCoupon(String nameCoupon, double valueCoupon) {
    if (applyCouponButton.getVisibility() == View.GONE) {
      applyCouponButton.setVisibility(View.VISIBLE);
    }
    applyCouponButton.setEnabled(false);
    couponName.setText("COUPON DISCOUNT:");
    couponValue.setText(dollarFormatter.format(valueCoupon));
    couponName.setVisibility(View.VISIBLE);
    couponValue.setVisibility(View.VISIBLE);

    Coupon coupon = new Coupon(nameCoupon, valueCoupon);
    if (!barTab.hasCoupon()) {
      barTab.addCoupon(coupon);
    }
    if (barTab.getGrandTotal() == 0) {
      manualCCButton.setEnabled(false);
    }
    cartSummary.setText("TAB SUMMARY: " + barTab.getTabSummary());
    barTab.writeTabToDisk(this);
    startReaders();
  }

  /**
   * The coupon dialog was closed without a coupon, so only the read gate reopens.
   */
  @Override
  public void cancelAddCoupon() {
    startReaders();
  }

  /**
   * Handles credit card track data read by the card reader
   */
  private void processCardRead(String payload) {
    // Swiped track data. The gate is checked first and closed at once, so a second swipe is
    // ignored until a dialog restarts the readers. Non-empty tracks are joined in order: "A", "",
    // "B" gives "AB".
    Logger.debug("CC info came and flag is : " + canProcessCard);
    if (canProcessCard) {
      Logger.debug("Stop readers called from mCardListener onPayloadRead()");
      stopReaders();

      CCData ccData = new CCData(payload);
      String data = "";
      for (String track : ccData.getTracks()) {
        if (!TextUtils.isEmpty(track)) {
          data += track;
        }
      }

      EncryptedPaymentData paymentData = new EncryptedPaymentData(data);
      validateCreditCard(paymentData);
    }
  }

  /**
   * Same gate as the track version, but the payment data is built from the swipe reader's tag map.
   */
  private void processCardRead(EmvSwipeData data) {
    Logger.debug("CC info came and flag is : " + canProcessCard);
    if (canProcessCard) {
      Logger.debug("Stop readers called from mCardListener onPayloadRead()");
      stopReaders();

      EncryptedPaymentData paymentData = new EncryptedPaymentData(data);
      validateCreditCard(paymentData);
    }
  }

  /**
   * Handles an rfid tag id that has been read
   */
  private void processRfidRead(String uidRead) {
    // The UID is byte-reversed first when the client requires it. Reads are handled only while the
    // gate is open and the activity is not finishing. A UID of 4 characters or fewer counts as a
    // failed scan.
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

        tag = findTagInDB(uid);

        // Any stored-value feature (currency, cash tokens or item tokens) sends the tag through
        // the stored-value lookup first; otherwise it is charged as a plain cashless wristband.
        if (mClientProducts.isStoredValueCurrencyEnabled() || mClientProducts.isCashTokenEnabled() || mClientProducts.isItemTokenEnabled()) {
          requestForStoredValueCreditInfo(uid);
        } else {
          processCashlessTag();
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

  /**
   * Builds an NFCTag for the UID from the local wristband store: the stored-value table when
   * stored value is localized, otherwise the XML records of the RFID table. Status 0 means the tag
   * is unknown, and processCashlessTag then asks for registration. A stored declined value of 0
   * maps to false, and any other value maps to true.
   */
  private NFCTag findTagInDB(String uid) {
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
        // In the stored-value table, PIN, email and declined flag are copied only for a non-zero
        // status.
        if (nfcTag.getStatus() != 0) {
          nfcTag.setPin(info.getPin());
          nfcTag.setEmailAddress(info.getEmailAddress());
          nfcTag.setEmailFrequency(info.getEmailFrequency());
          nfcTag.setDeclined(info.getDeclined() == 0 ? false : true);
        }
      }
    } else {
      RFIDWristbandInfo rwi;
      RFIDDBManager dbManager = new RFIDDBManager(this, tableName);
      String rwiXML = null;

      // If the RFID table is missing, or a record fails to parse, the tag is treated as unknown
      // (status 0).
      if (dbManager.isTableAvailable()) {
        rwiXML = dbManager.getTagInfo(uid);
      }

      dbManager.close();

      if (rwiXML != null) {
        rwi = RFIDWristbandInfo.parseFromXML(rwiXML);
        if (rwi != null) {
          nfcTag.setPin(rwi.getPin());
          nfcTag.setEmailAddress(rwi.getEmailAddress());
          nfcTag.setEmailFrequency(rwi.getEmailFrequency());
          nfcTag.setDeclined(rwi.getDeclined() == 0 ? false : true);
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

  /**
   * A $0 tab blocks a wristband charge only when tips are not displayed, since the tip dialog
   * could still add an amount. Unknown tags are sent to registration and declined tags rejected.
   * Otherwise the charge starts and the other payment buttons are hidden. tag must be set before
   * this is called.
   */
  private void processCashlessTag() {
    if (barTab.getGrandTotal() == 0 && !mClientProducts.displayTips()) {
      AlertDialog.Builder incorrectTotalDialog = new AlertDialog.Builder(this);
      incorrectTotalDialog.setTitle("INCORRECT ORDER TOTAL");
      incorrectTotalDialog.setMessage("Wristbands cannot be charged for $0.0");
      incorrectTotalDialog.setCancelable(false);
      incorrectTotalDialog.setPositiveButton("OK", startReadersListener);
      incorrectTotalDialog.show();
    } else {
      if (tag.getStatus() == 0) {
        // Tag needs to be assigned
        showTagNotFoundDialog(tag.getUid());
      } else {
        if (tag.isDeclined()) {
          Logger.debug("TAG IS DECLINED");
          AlertDialog.Builder tagDeclinedDialog = new AlertDialog.Builder(TabPaymentActivity.this);
          tagDeclinedDialog.setTitle("TRANSACTION DECLINED");
          tagDeclinedDialog.setMessage("This transaction was declined. Please use another form of payment");
          tagDeclinedDialog.setNegativeButton("OK", startReadersListener);
          tagDeclinedDialog.show();
        } else {
          Logger.debug("TAG is fine");
          payWithRFID();

          cashButton.setVisibility(View.INVISIBLE);
          fastCashButton.setVisibility(View.INVISIBLE);
          manualCCButton.setVisibility(View.INVISIBLE);
        }
      }


    }
  }

  /**
   * This Dialog is displayed when the tag is not found in the DB.
   */
  public void showTagNotFoundDialog(String uid) {
    // The OK button reopens the reads so another tag can be scanned.
    AlertDialog.Builder tagNotFoundDialog = new AlertDialog.Builder(TabPaymentActivity.this);
    tagNotFoundDialog.setTitle("TAG NOT FOUND");
    tagNotFoundDialog.setMessage("Please register the tag  (UID: " + uid + ") ");
    tagNotFoundDialog.setNegativeButton("OK", startReadersListener);
    tagNotFoundDialog.show();
  }

  /**
   * This listener is used in several dialogs for the OK button
   * When user presses the OK button, readers should be restarted, as they
   * were stopped before the dialog was shown
   */
  private DialogInterface.OnClickListener startReadersListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
      // Readers restart before the dialog is dismissed, so the gate is open again as soon as OK is
      // handled.
      startReaders();
      dialogInterface.dismiss();
    }
  };

  /**
   * Only opens the gate; the hardware readers' lifecycle belongs to onResume and onPause.
   */
  private void startReaders() {
    Logger.debug("## STARTING READERS - STARTING READERS - STARTING READERS - STARTING READERS - STARTING READERS - STARTING READERS - STARTING READERS - STARTING READERS ##");
    canProcessCard = true;
  }

  /**
   * Closing the gate makes the receivers drop incoming reads until startReaders is called.
   */
  private void stopReaders() {
    Logger.debug("## STOPPING READERS - STOPPING READERS - STOPPING READERS - STOPPING READERS - STOPPING READERS - STOPPING READERS - STOPPING READERS - STOPPING READERS ##");
    canProcessCard = false;
  }

  /**
   * Checks swiped payment data in order: zero total, bad read, non-bank card, expiry, invalid
   * date, declined list, usable data, unusable card, unaccepted chip card, temporary card, and
   * data that cannot be serialized. Every rejection's OK restarts the readers. A card that passes
   * goes through the same one-card-per-open-tab check as manual entry, then on to the tip dialog.
   */
  private void validateCreditCard(EncryptedPaymentData paymentData) {
    if (barTab.getGrandTotal() == 0) {
      GeneralUtilities.getIncorrectTotalForCCDialog(this, startReadersListener).show();
    } else {
      boolean updateCCDisplay = true; // if a tab exists with the given credit card info, then display error msg and don't update the CC display

      String expMonth = paymentData.getExpirationMonth();
      String displayNumber = paymentData.getDisplayNumber();

      // See if card is expired
      DateValidation dateValidation = paymentData.validateExpiryDate();

      //if the swipe was not successful, then send an error to discard the CC info
      if (!paymentData.goodCardRead()) {
        GeneralUtilities.showOKAlert(this, "BAD SWIPE or BAD MAGNETIC STRIP", "CARD ERROR", startReadersListener);
      } else if (!paymentData.isBankCard()) {
        GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER", "CARD ERROR", startReadersListener);
      } else if (dateValidation == DateValidation.EXPIRED) {
        GeneralUtilities.showOKAlert(this,
            "CARD HAS EXPIRED : " + expMonth + "/"
                + paymentData.getExpirationYear(),
            "CARD ERROR", startReadersListener);
      } else if (dateValidation == DateValidation.INVALID) {
        GeneralUtilities.showOKAlert(this,
            "CARD HAS AN INVALID EXPIRY DATE : " + expMonth + "/"
                + paymentData.getExpirationYear(),
            "CARD ERROR", startReadersListener);
      } else
        // See if card has been declined
        if (mDeclinedCardList.hasCardBeenDeclined(paymentData)) {
          GeneralUtilities.showOKAlert(this,
              "CARD IS DECLINED \n" + displayNumber + "\n" + expMonth + "/"
                  + paymentData.getExpirationYear(),
              "CARD DECLINED", startReadersListener);
        } else if (paymentData.getKsn() == null && !paymentData.canUsePaymentData()) {
          GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD", "CARD ERROR", startReadersListener);
        } else if (paymentData.unusableCard()) {
          GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER", "CARD ERROR", startReadersListener);
        } else if (!mClientProducts.isChipCardAccepted() && paymentData.isChipCard()) {
          GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER", "CARD ERROR", startReadersListener);
        } else if (paymentData.getKsn() != null || paymentData.canUsePaymentData()) {
          //if the epd is for a temporary card
          if (paymentData.isTempCard()) {
            AlertDialog.Builder tempCardDialog = new AlertDialog.Builder(this);
            tempCardDialog.setTitle("INVALID CREDIT CARD");
            tempCardDialog.setMessage("TEMPORARY/PREPAID/GIFT CARDS NOT ACCEPTED. PLEASE USE ANOTHER FORM OF PAYMENT");
            tempCardDialog.setPositiveButton("OK", startReadersListener);
            tempCardDialog.show();
          } else if (paymentData.toXMLString() == null) {
            GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nPLEASE TRY AGAIN", "CARD ERROR", startReadersListener);
          } else {
            String tableName = GeneralUtilities.getCCInfoTableName(mClientProducts.getEventName());
            String ccId = paymentData.getEncryptedLastFourAsString() + "_" + paymentData.getEncryptedLastNameAsString();
            ccInfo = mCCInfoManager.getCreditCardInfo(ccId, tableName);

            EncryptedPaymentData tabEPD = barTab.getEpd();
            if (tabEPD != null) { //if the tab being completed was already an existing tab
              if (!tabEPD.equals(paymentData)) {
                openTabs.getTabs(true, this); //check if tab with credit card exists
                if (openTabs.getTab(paymentData) == null) {
                  barTab.setEpd(paymentData, this);
                  BestRingTab brTab = openTabs.getTab(tabEPD);
                  if (brTab != null && !brTab.isManuallyCreated()) //If currently selected tab with new credit card exists, and is not manually created, delete the tab that had the old cc.
                    brTab.deleteTab(this);
                } else {
                  GeneralUtilities.showOKAlert(this, "A TAB USING THIS CREDIT CARD ALREADY EXISTS", "TAB ERROR", startReadersListener);
                  updateCCDisplay = false;
                }
              }
            } else {
              openTabs.getTabs(true, this); //check if tab with credit card exists
              if (openTabs.getTab(paymentData) == null) {
                barTab.setEpd(paymentData, this);
              } else {
                updateCCDisplay = false;
                GeneralUtilities.showOKAlert(this, "A TAB USING THIS CREDIT CARD ALREADY EXISTS", "TAB ERROR", startReadersListener);
              }
            }

            //this flag is put to false if another tab already uses this credit card
            if (updateCCDisplay) {
              expirySlash.setVisibility(View.VISIBLE);
              cashButton.setVisibility(View.INVISIBLE);
              fastCashButton.setVisibility(View.INVISIBLE);


              if (ccIcon != null) {
                String cardType = paymentData.getCardType();

                if (cardType.compareTo("amex") == 0) {
                  ccIcon.setImageResource(R.drawable.amex_icon);
                } else if (cardType.compareTo("discover") == 0) {
                  ccIcon.setImageResource(R.drawable.discover_icon);
                } else if (cardType.compareTo("mc") == 0) {
                  ccIcon.setImageResource(R.drawable.mc_icon);
                } else if (cardType.compareTo("visa") == 0) {
                  ccIcon.setImageResource(R.drawable.visa_icon);
                }
                ccIcon.setVisibility(View.VISIBLE);
              }

              cardNumber.setText(paymentData.getDisplayNumber());
              // Here the name always shows as "Last, First", without the single-space check that
              // fillInData applies.
              cardName.setText(paymentData.getLastName() + ", " + paymentData.getFirstName());
              cardExpiryYear.setText(paymentData.getExpirationYear());
              cardExpiryMonth.setText(paymentData.getExpirationMonth());

              try {
                // Pauses the calling thread for 200 ms before the transaction is built; an
                // interruption is logged and ignored.
                Thread.sleep(200);
              } catch (InterruptedException ie) {
                Logger.errorNotify(ie);
              }

              setUpCCTransaction();
              displayTipDialog();
            }
          }
        }
    }
  }

  /**
   * Finds out what stored value the tag holds. With localized stored value it reads the local
   * table; otherwise it asks the API, on the AsyncTask pool, and handles the answer on the main
   * thread. A usable result opens the cashless-method chooser; missing data falls back to a plain
   * wristband charge or an explanation dialog.
   */
  private void requestForStoredValueCreditInfo(String uid) {
    final ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.please_wait));

    if (mClientProducts.isStoredValueLocalized()) {
      String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
      RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(this, tableName);

      if (dbManager.isTableAvailable()) {
        RFIDSVWristbandInfo info = dbManager.getTagInfo(uid);
        if (info == null) {
          showTagNotFoundDialog(uid);
        } else {
          tagInfo = new StoredValueTagInfo();

          // Currency is offered only when both the stored-value PIN and email are present.
          if (info.getSvPin() != null && info.getSvEmail() != null) {
            tagInfo.svCurrency = new SVCurrency();
            tagInfo.svCurrency.amountLeft = info.getLoadedFunds();
            tagInfo.svCurrency.email = info.getSvEmail();
            tagInfo.svCurrency.pin = info.getSvPin();
          }

          // token type 0: cash tokens, 2: item tokens
          if (info.getTokenType() == 0) {
            tagInfo.svCashTokens = new CashTokenInfo();
            tagInfo.svCashTokens.count = info.getTokenCounter();
            tagInfo.svCashTokens.value = info.getTokenValue();
          } else if (info.getTokenType() == 2) {
            tagInfo.svItemTokens = new ItemTokenInfo();
            tagInfo.svItemTokens.count = info.getTokenCounter();
            // Item-token value is truncated to a whole number, so 2.75 becomes 2.
            tagInfo.svItemTokens.value = Double.valueOf(info.getTokenValue()).intValue();
          }

          progressDialog.dismiss();
          showSelectCashlessMethodDialog(tagInfo);
        }

      } else {
        progressDialog.dismiss();
        storedValueNotAvailable();
      }
    } else {
      // The event name becomes the API key by lower-casing it and replacing spaces with
      // underscores: "Summer Fest" becomes "summer_fest".
      String event = mClientProducts.getEventName().toLowerCase().replace(" ", "_");
      mApi.getStoredValueTagInfo(uid, event)
          .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<StoredValueTagInfoResponse>() {
            @Override
            public void call(StoredValueTagInfoResponse response) {
              progressDialog.dismiss();
              if (response.getCode() == StoredValueTagInfoResponse.Code.OK) {
                tagInfo = response.getContent();
                showSelectCashlessMethodDialog(tagInfo);
              } else if (response.getCode() == StoredValueTagInfoResponse.Code.NOT_FOUND) {
                if (mClientProducts.isRFIDEnabled()) {
                  processCashlessTag();
                } else {
                  showTokensNotActiveDialog();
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

  /**
   * The chooser reports back through onSVCurrencySelected, onSVCashTokenSelected,
   * onSVItemTokenSelected, onCreditCardChargeSelected or onSelectCashlessMethodCancelled.
   */
  private void showSelectCashlessMethodDialog(StoredValueTagInfo tagInfo) {
    SelectCashlessMethodDialog selectCashlessMethodDialog = new SelectCashlessMethodDialog(this, tag, tagInfo, barTab, this);
    selectCashlessMethodDialog.show();
  }

  /**
   * When stored value cannot be read, a registered, non-declined tag can still be charged as a
   * plain wristband if RFID is enabled; cancel restarts the readers. Otherwise only an explanation
   * is shown. It relies on tag being set by processRfidRead.
   */
  private void storedValueNotAvailable() {
    if (mClientProducts.isRFIDEnabled() &&
        tag.getStatus() != 0 &&
        !tag.isDeclined()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.dlg_title_stored_value_not_available)
          .setMessage(R.string.dlg_msg_svc_not_available_continue_cashless)
          .setCancelable(false)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              payWithRFID();
            }
          })
          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              startReaders();
            }
          });
      AlertDialog alertDialog = builder.create();
      alertDialog.show();
    } else {
      showStoredValueNotAvailableDialog();
    }
  }

  /**
   * OK reopens the reads so another payment can be tried.
   */
  private void showTokensNotActiveDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.dlg_title_tokens_not_active)
        .setMessage(R.string.dlg_msg_tokens_not_active)
        .setCancelable(false)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            startReaders();
          }
        });
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * OK reopens the reads so another payment can be tried.
   */
  private void showStoredValueNotAvailableDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.dlg_title_stored_value_not_available)
        .setMessage(R.string.dlg_msg_stored_value_not_available)
        .setCancelable(false)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            startReaders();
          }
        });
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Stored-value currency pays the whole tab from the wristband's loaded funds.
   */
  @Override
  public void onSVCurrencySelected(Dialog dialog) {
    dialog.dismiss();
    processSVCurrencyTransaction();
  }

  /**
   * The tokens already applied to the tab are passed in as the starting count. The dialog works
   * against the total before tokens, so re-applying replaces the earlier count instead of stacking
   * on it.
   */
  @Override
  public void onSVCashTokenSelected(Dialog dialog) {
    dialog.dismiss();
    int tokensUsed = 0;
    if (barTab.getToken() != null) {
      tokensUsed = barTab.getToken().getCount();
    }
    ApplyTokensDialog dialog1 = new ApplyTokensDialog(this, tagInfo.svCashTokens, tokensUsed, barTab.getTotalWithoutTokens(), new ApplyTokensDialog.ApplyTokensDialogListener() {
      @Override
      public void onTokensApproved(int tokensUsed) {
        applyCashTokens(tokensUsed);
      }

      @Override
      public void onTokensCancelled() {
        startReaders();
      }
    });

    dialog1.show();
  }

  @Override
  public void onSVItemTokenSelected(Dialog dialog) {
    dialog.dismiss();
    processSVItemTokenTransaction();
  }

  /**
   * Charges the wristband's linked card through the plain RFID path, hiding the other payment
   * buttons first.
   */
  @Override
  public void onCreditCardChargeSelected(Dialog dialog) {
    dialog.dismiss();

    cashButton.setVisibility(View.INVISIBLE);
    fastCashButton.setVisibility(View.INVISIBLE);
    manualCCButton.setVisibility(View.INVISIBLE);

    payWithRFID();
  }

  /**
   * Clears the tag so a later read starts fresh, then reopens the reads.
   */
  @Override
  public void onSelectCashlessMethodCancelled(Dialog dialog) {
    tag = null;
    startReaders();
    dialog.dismiss();
  }

  private void processSVCurrencyTransaction() {
    //create new transaction and set values
    brt = new BestRingTransaction();
    // Builds the transaction by hand instead of through createTransactionFromTab. Real-time mode
    // is forced ON, loaded funds are charged, the PIN is decrypted from the stored-value PIN, and
    // the receipt goes to the stored-value email. No token or tab name is set. tagInfo.svCurrency
    // must be non-null here.
    ccInfo = null;
    brt.setShoppingCartEntryTimestamp(shoppingCartEntryTimestamp);
    brt.setClientCode(LoginInfo.getClientCode(this));
    brt.setClientName(LoginInfo.getClientName(this));
    brt.setRealTimeMode(GeneralUtilities.RealTimeMode.ON);
    brt.setEventName(mClientProducts.getEventName());
    brt.setEventApiKey(mClientProducts.getEventApiKey());
    brt.setClerkID(LoginInfo.getClerkID(this));
    brt.setCash(false);
    brt.setTips(barTab.getTips());
    brt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
    brt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
    brt.setRFIDTag(tag.getUid());
    brt.setChargeLoadedFunds(true);
    brt.setEmailWhiteLabelReceiptEnabled(mClientProducts.isEmailWhiteLabelReceiptEnabled());
    try {
      EncryptionUtilities eu = new EncryptionUtilities();
      brt.setRfidPin(eu.decrypt(tagInfo.svCurrency.pin, 3));
    } catch (UnsupportedEncodingException uce) {
      Logger.errorNotify(uce);
    }
    brt.setReceiptAddress(tagInfo.svCurrency.email);
    brt.setEmployeeDiscountPercentage(mClientProducts.getEmployeeDiscountPercentage());
    brt.addSummarizedItems(barTab.getItems());
    brt.setTab(true);
    brt.addCoupon(barTab.getCoupon());
    brt.setServiceFeePercentage(barTab.getServiceFeePercentage());
    brt.setServiceFeeTax(barTab.getServiceFeeTax());
    brt.setServiceFee(barTab.getServiceFee());
    brt.setServiceFeeTaxPercentage(barTab.getServiceFeeTaxPercentage());
    brt.setTotal(barTab.getGrandTotal());
    brt.setTax(barTab.getTaxesTotal());
    brt.setSubTotal(barTab.getItemsTotal());

    String receiptLogo = mClientProducts.getReceiptLogo();
    if (receiptLogo != null) {
      brt.setReceiptLogo(receiptLogo);
    }

    DeviceInfo devInfo = new DeviceInfo(this);
    brt.setDeviceInfo(devInfo);

    // The transaction ID has the form "<client code>-<device serial>-<time in millis>", the same
    // form createTransactionFromTab uses.
    brt.setTransactionID(LoginInfo.getClientCode(this) + "-" + devInfo.getSerialNumber() + "-" + brt.getTransactionOccuranceTimeStamp().getTime());
    brt.setTransactionType("RFID");

    brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));
    brt.setTabStatus(barTab.getStatusString());

    brt.setOrderID(GeneralUtilities.getOrderID(LoginInfo.getClerkID(this), transCounter));

    brt.setItemTypes(mClientProducts.getItemTypes());

    // The tip dialog also gets the funds left on the wristband.
    ttd = new TipDetailDialog(this, brt, "", printer, isManualCCpressed, this, mTransactionManager, mClientProducts, tagInfo.svCurrency.amountLeft);
    ttd.setListener(this);
    ttd.show();
  }

  /**
   * Pays with item tokens. The number used is the tab's product counter, the mode is forced to
   * real time, and the transaction goes straight to processTransaction with no tip dialog or
   * receipt.
   */
  private void processSVItemTokenTransaction() {
    ccInfo = null;
    brt = createTransactionFromTab();
    brt.setRealTimeMode(GeneralUtilities.RealTimeMode.ON);
    brt.setCash(false);
    brt.setTransactionType("RFID");
    brt.setRFIDTag(tag.getUid());
    brt.setSVItemTokensUsed(barTab.getProductsCounter());

    processTransaction(brt, false);
  }

  /**
   * A positive count puts a token on the tab with the wristband's per-token value and shows the
   * token total. A count of 0 or less removes the token and hides its row. If the tab's grand
   * total is then 0 or less, the tokens settle it at once as a CASH transaction with no receipt;
   * otherwise reads reopen for the remaining balance.
   */
  public void applyCashTokens(int count) {
    if (count > 0) {
      Token token = new Token();
      token.setUid(tag.getUid());
      token.setAmount(tagInfo.svCashTokens.value);
      token.setCount(count);
      barTab.setToken(token);

      tokenName.setVisibility(View.VISIBLE);
      tokenValue.setVisibility(View.VISIBLE);
      // The pattern has no forced integer digit, so 12 shows as "$12.00" but 0.5 shows as "$.50".
      DecimalFormat format = new DecimalFormat("$######.00");
      tokenValue.setText(format.format(token.getTotal()));

      // For one configured event name and token amount, the label switches to a dedicated string
      // resource.
      if (mClientProducts.getEventName().toLowerCase().equals("austin city limits 2019")
          && token.getAmount() == BrandingImagesUtils.ACL_2019_AMEX_TOKEN_AMOUNT) {
        tokenName.setText(R.string.label_amex_token);
      }

    } else {
      barTab.setToken(null);
      tokenName.setVisibility(View.GONE);
      tokenValue.setVisibility(View.GONE);
      tokenValue.setText("");
    }

    cartSummary.setText("TAB SUMMARY: " + barTab.getTabSummary());

    if (barTab.getGrandTotal() <= 0) {
      brt = null;
      brt = createTransactionFromTab();
      brt.setCash(true);
      brt.setTransactionType("CASH");
      brt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
      brt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
      processTransaction(brt, false);
    } else {
      startReaders();
    }
  }

  /**
   * This BroadcastReceiver receives credit card data (tracks 1&2)
   */
  private BroadcastReceiver creditCardReceiver = new BroadcastReceiver() {
    // Hands the track string from the broadcast to processCardRead, which applies the read gate.
    @Override
    public void onReceive(Context c, Intent i) {
      Logger.debug("Tracks received on PaymentActivity");
      String tracks = i.getStringExtra("com.garbevia.tools.device.EXTRA_TRACKS");
      processCardRead(tracks);
    }
  };

  /**
   * Hands the UID from the broadcast to processRfidRead, which applies the gate and the optional
   * byte reversal.
   */
  private BroadcastReceiver rfidReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context c, Intent i) {
      Logger.debug("RFID UID received on TabPaymentActivity");
      String uid = i.getStringExtra("com.garbevia.tools.device.EXTRA_UID");
      processRfidRead(uid);
    }
  };

  private BroadcastReceiver emvSwipeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The gate is checked here as well as in processCardRead, so a bad swipe shows no alert
      // while reads are closed.
      if (canProcessCard) {
        BBDeviceController.CheckCardResult cardResult =
            (BBDeviceController.CheckCardResult) intent.getSerializableExtra("com.garbevia.tools.device.EMV_SWIPE_RESULT");
        Serializable serializable = intent.getSerializableExtra("com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_DATA");
        Map<String, String> fallThruTags = null;
        if (serializable != null) {
          try {
            fallThruTags = (Map<String, String>) serializable;
          } catch (ClassCastException e) {
            Log.e(TAG, "Unable to cast the C2X Walker answer", e);
          }
        }

        // Only a magnetic-stripe result with tag data becomes a payment. A bad swipe closes the
        // gate and shows an error whose OK reopens it. Any other result is ignored, and the gate
        // stays open.
        if (cardResult == BBDeviceController.CheckCardResult.MSR && fallThruTags != null) {
          EmvSwipeData emvSwipeData = new EmvSwipeData(fallThruTags);
          processCardRead(emvSwipeData);
        } else if (cardResult == BBDeviceController.CheckCardResult.BAD_SWIPE) {
          if (canProcessCard) {
            stopReaders();
            GeneralUtilities.showOKAlert(TabPaymentActivity.this,
                "BAD SWIPE or BAD MAGNETIC STRIP", "CARD ERROR", startReadersListener);
          }
        }
      }
    }
  };

  /**
   * When the client sets reverse-UID, hex pairs are taken from the end backwards: "04A1B2C3"
   * becomes "C3B2A104". The input is read as whole byte pairs, so it must have an even length.
   */
  private String reverseHex(String hex) {
    if (mClientProducts.isReverseUID()) {
      StringBuilder result = new StringBuilder();
      for (int i = hex.length(); i > 0; i -= 2) {
        result.append(hex.substring(i - 2, i));
      }

      return result.toString();
    } else {
      return hex;
    }
  }

  /**
   * Common base for the tab's transactions. It copies the tab's items, subtotal, tax, service fee,
   * tips, coupon and token, plus client, clerk, device, battery, order and receipt-logo details.
   * The tab name is included only for manually created tabs. Callers then set the transaction
   * type, the cash flag and any overrides.
   */
  private BestRingTransaction createTransactionFromTab() {
    BestRingTransaction newTransaction = new BestRingTransaction();
    newTransaction.setShoppingCartEntryTimestamp(shoppingCartEntryTimestamp);
    newTransaction.setClientCode(LoginInfo.getClientCode(this));
    newTransaction.setClientName(LoginInfo.getClientName(this));
    newTransaction.setClerkID(LoginInfo.getClerkID(this));

    if (barTab.isManuallyCreated())
      newTransaction.setTabName(barTab.getTabName());
    newTransaction.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
    newTransaction.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
    newTransaction.setEmployeeDiscountPercentage(mClientProducts.getEmployeeDiscountPercentage());
    newTransaction.setEventName(mClientProducts.getEventName());
    newTransaction.addSummarizedItems(barTab.getItems());
    newTransaction.setEmailWhiteLabelReceiptEnabled(mClientProducts.isEmailWhiteLabelReceiptEnabled());
    // put the tab's service fee values in the transaction
    newTransaction.setServiceFeePercentage(barTab.getServiceFeePercentage());
    newTransaction.setServiceFeeTax(barTab.getServiceFeeTax());
    newTransaction.setServiceFee(barTab.getServiceFee());
    newTransaction.setServiceFeeTaxPercentage(barTab.getServiceFeeTaxPercentage());
    newTransaction.setTotal(barTab.getGrandTotal());
    newTransaction.setTax(barTab.getTaxesTotal());
    newTransaction.setSubTotal(barTab.getItemsTotal());
    newTransaction.setTips(barTab.getTips());
    if (barTab.hasCoupon())
      newTransaction.addCoupon(barTab.getCoupon());
    newTransaction.setToken(barTab.getToken());
    newTransaction.setRealTimeMode(mClientProducts.getRealTimeMode());
    // A token on the tab forces real-time mode ON unless stored value is kept locally.
    if (newTransaction.getToken() != null && !mClientProducts.isStoredValueLocalized())
      newTransaction.setRealTimeMode(GeneralUtilities.RealTimeMode.ON);
    newTransaction.setTab(true);
    // In AUTO or ON mode, the tab's earlier real-time decline and processing result are carried
    // along.
    if (newTransaction.getRealTimeMode().equals(GeneralUtilities.RealTimeMode.AUTO) ||
        newTransaction.getRealTimeMode().equals(GeneralUtilities.RealTimeMode.ON)) {
      newTransaction.setRealTimeTabDeclined(barTab.isRealTimeTabDeclined());
      newTransaction.setOriginalTransResult(barTab.getTransactionProcessingResult());
    }
    DeviceInfo devInfo = new DeviceInfo(this);
    newTransaction.setDeviceInfo(devInfo);
    newTransaction.setTransactionID(LoginInfo.getClientCode(this) + "-" + devInfo.getSerialNumber() + "-" + newTransaction.getTransactionOccuranceTimeStamp().getTime());
    newTransaction.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));
    newTransaction.setTabStatus(barTab.getStatusString());
    newTransaction.setOrderID(GeneralUtilities.getOrderID(LoginInfo.getClerkID(this), transCounter));

    newTransaction.setItemTypes(mClientProducts.getItemTypes());

    String receiptLogo = mClientProducts.getReceiptLogo();
    if (receiptLogo != null) {
      newTransaction.setReceiptLogo(receiptLogo);
    }
    return newTransaction;
  }
}

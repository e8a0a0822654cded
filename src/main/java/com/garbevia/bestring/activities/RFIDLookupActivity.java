/*
 * Shows registration and stored-value details for a scanned wristband tag. A UID arrives either as
 * a broadcast from the UHF reader or as an NFC intent, and both go to processRfidRead. That method
 * normalizes the UID and looks it up in a local SQLite table named after the event. When stored
 * value is localized, the whole record, balances included, is read from that table. Otherwise
 * registration data comes from a local XML record and balances are fetched through an Rx API call.
 * displaySVInfo renders balances from either source into the same rows, and the read listeners run
 * only between onResume and onPause.
 */
package com.garbevia.bestring.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeviceNFCReader;
import com.garbevia.bestring.datamodel.RFIDSVWristbandInfo;
import com.garbevia.bestring.datamodel.RFIDWristbandInfo;
import com.garbevia.bestring.datamodel.responses.CashTokenInfo;
import com.garbevia.bestring.datamodel.responses.ItemTokenInfo;
import com.garbevia.bestring.datamodel.responses.SVCurrency;
import com.garbevia.bestring.datamodel.responses.StoredValueTagInfo;
import com.garbevia.bestring.datamodel.responses.StoredValueTagInfoResponse;
import com.garbevia.bestring.sqlitedatabase.RFIDDBManager;
import com.garbevia.bestring.sqlitedatabase.RFIDStoredValueDBManager;
import com.garbevia.bestring.utilities.BrandingImagesUtils;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.text.DecimalFormat;

import javax.inject.Inject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class RFIDLookupActivity extends BestRingActivity implements View.OnClickListener {

    /**
     * Package-visible so the inject adapter can assign it directly; it is null until the inject
     * call in onCreate runs.
     */
    @Inject
    ClientProducts mClientProducts;

    @Inject
    BestRingApi mApi;

    /**
     * Record parsed from the local XML in the non-localized path; set to null when the table has
     * no row, so a tag that is not found does not reuse the previous scan's record.
     */
    private RFIDWristbandInfo rwi;

    private NfcAdapter mNfcAdapter;

    private Button settingsButton;
    private TextView scanTV;
    private TableLayout rfidLookupGL;
    private TextView uidTV;
    private TableRow pinRow;
    private TextView pinTV;
    private TextView regStatusTV;
    private TableRow emailRow;
    private TextView emailAddressTV;
    private TableRow emailFrequencyRow;
    private TextView emailReceiptFreqTV;
    private TableRow declinedStatusRow;
    private TextView declinedStatusValue;

    private TableRow svEmailRow;
    private TextView svEmailTV;
    private TableRow svPinRow;
    private TextView svPinTV;
    private TextView storedValueCurrency;
    private TextView storedValueTokenItem;
    private TextView storedValueTokenCash;

    private TextView cardTypeTV;
    private TableRow cardTypeRow;

    /**
     * Only the most recent API lookup is kept here; onDestroy unsubscribes it so its callbacks
     * stop touching views after the screen is gone.
     */
    private Subscription mSvSubscription;
    /**
     * Last progress dialog shown for an API lookup, kept so onDestroy can dismiss it if it is
     * still open.
     */
    private ProgressDialog mProgressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BestRingApp) getApplication()).inject(this);

        setContentView(R.layout.activity_rfid_lookup);

        settingsButton = (Button) findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(this);

        scanTV = (TextView) findViewById(R.id.scanTagTV);
        rfidLookupGL = (TableLayout) findViewById(R.id.rfidInfoGL);

        uidTV = (TextView) findViewById(R.id.tagIDValue);

        pinRow = (TableRow) findViewById(R.id.rfidPinRow);
        pinTV = (TextView) findViewById(R.id.pinValue);
        regStatusTV = (TextView) findViewById(R.id.regStatusValue);

        emailRow = (TableRow) findViewById(R.id.rfidEmailRow);
        emailAddressTV = (TextView) findViewById(R.id.rfidEmailAddressValue);

        emailFrequencyRow = (TableRow) findViewById(R.id.emailFrequencyRow);
        emailReceiptFreqTV = (TextView) findViewById(R.id.rfidEmailFreqValue);

        declinedStatusRow = (TableRow) findViewById(R.id.declinedStatusRow);
        declinedStatusValue = (TextView) findViewById(R.id.declinedStatusValue);

        svEmailRow = (TableRow) findViewById(R.id.svEmailRow);
        svEmailTV = (TextView) findViewById(R.id.svEmail);

        svPinRow = (TableRow) findViewById(R.id.svPinRow);
        svPinTV = (TextView) findViewById(R.id.svPin);


        storedValueCurrency = (TextView) findViewById(R.id.storedValueCurrency);
        storedValueTokenItem = (TextView) findViewById(R.id.storedValueTokenItem);
        storedValueTokenCash = (TextView) findViewById(R.id.storedValueTokenCash);

        cardTypeRow = (TableRow) findViewById(R.id.cardTypeRow);
        cardTypeTV = (TextView) findViewById(R.id.cardType);

        TableRow svCurrencyRow = (TableRow) findViewById(R.id.svCurrencyRow);
        TableRow svItemTokenRow = (TableRow) findViewById(R.id.svItemTokenRow);
        TableRow svCashTokenRow = (TableRow) findViewById(R.id.svCashTokenRow);

        // These three rows are hidden only when neither stored-value currency nor the BOGO promo
        // is enabled; displaySVInfo may later show or hide the email and PIN rows again for each
        // tag.
        if (!mClientProducts.isStoredValueCurrencyEnabled() && !mClientProducts.isBogoPromoEnabled()) {
            svCurrencyRow.setVisibility(View.GONE);
            svEmailRow.setVisibility(View.GONE);
            svPinRow.setVisibility(View.GONE);
        }

        if (!mClientProducts.isCashTokenEnabled()) {
            svCashTokenRow.setVisibility(View.GONE);
        }

        if (!mClientProducts.isItemTokenEnabled()) {
            svItemTokenRow.setVisibility(View.GONE);
        }

        // Returns a drawable resource id; any value of zero or less means the event has no left
        // branding image, so the icon keeps its layout visibility.
        int leftImage = BrandingImagesUtils.getLeftImage(mClientProducts.getEventName());
        if (leftImage > 0) {
            ImageView leftIcon = (ImageView) findViewById(R.id.left_icon);
            leftIcon.setVisibility(View.VISIBLE);
            leftIcon.setImageDrawable(getResources().getDrawable(leftImage));
        }

        int rightImage = BrandingImagesUtils.getRightImage(mClientProducts.getEventName());
        if (rightImage > 0) {
            ImageView rightIcon = (ImageView) findViewById(R.id.right_icon);
            rightIcon.setVisibility(View.VISIBLE);
            rightIcon.setImageDrawable(getResources().getDrawable(rightImage));
        }

        // Null on devices without NFC; onResume and onPause check for null before using it.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        FCSDeviceManager.refresh(false);

        // The UHF reader runs only while the screen is resumed and is stopped again in onPause.
        FCSDeviceManager.startUHFReader();

        if (mNfcAdapter != null) {
            // Foreground dispatch sends NFC tag intents to this activity, where they arrive in
            // onNewIntent.
            DeviceNFCReader.setupForegroundDispatch(this, mNfcAdapter);
        }

        // Registered here and unregistered in onPause, so UHF reads are handled only while the
        // screen is in the foreground and each registration is matched by exactly one
        // unregistration.
        registerReceiver(rfidReceiver, new IntentFilter("com.garbevia.tools.device.RFID_TAG_READ"));
    }

    @Override
    public void onPause() {
        if (mNfcAdapter != null) {
            // Tears down in reverse of onResume, all before super.onPause runs.
            DeviceNFCReader.stopForegroundDispatch(this, mNfcAdapter);
        }
        unregisterReceiver(rfidReceiver);
        FCSDeviceManager.stopUHFReader();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Null when no scan has reached the API path.
        if (mSvSubscription != null) {
            mSvSubscription.unsubscribe();
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    private BroadcastReceiver rfidReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("RFID UID received on RFIDLookupActivity");

            // The extra may be missing, which gives null; processRfidRead then shows the bad-read
            // message.
            String uid = intent.getStringExtra("com.garbevia.tools.device.EXTRA_UID");
            processRfidRead(uid);
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        // Tags read by NFC take the same lookup path as UHF broadcasts.
        String uidString = DeviceNFCReader.handleIntent(intent);
        processRfidRead(uidString);
    }


    /**
     * Only a PIN of exactly four characters is masked, so "1234" becomes "XX34"; null or any other
     * length gives an empty string, so no PIN digits are shown.
     */
    private CharSequence getDisplayPin(String pinString) {
        return pinString != null && pinString.length() == 4 ? "XX" + pinString.substring(2) : "";
    }

    @Override
    public void onClick(View v) {
        // The settings button is the only view wired to this listener, and it closes the screen.
        if (v.getId() == settingsButton.getId()) {
            finish();
        }
    }

    /**
     * A payload is accepted only if it is non-empty and longer than four characters; "04A1" (four
     * characters) shows the bad-read message, while "04A1B2" goes on to the lookup.
     */
    private void processRfidRead(String payload) {
        if (!TextUtils.isEmpty(payload) && payload.length() > 4) {
            // The normalized UID is both the database key and the value shown on screen, so
            // lookups and display use the same form.
            String uid = reverseHex(payload);
            // Both database managers below use this event-specific table name.
            String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());

            if (mClientProducts.isStoredValueLocalized()) {

                // The manager is closed right after the single lookup, so each scan opens and
                // closes its own connection.
                RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(this, tableName);
                RFIDSVWristbandInfo info = dbManager.getTagInfo(uid);
                dbManager.close();

                if (info != null) {
                    rfidLookupGL.setVisibility(View.VISIBLE);
                    scanTV.setVisibility(View.GONE);

                    uidTV.setText(uid);
                    // Status 0 is treated as de-registered and any other value as registered; the
                    // personal rows, card type included, are hidden for a de-registered tag.
                    if (info.getStatus() == 0) {
                        regStatusTV.setText("DE-REGISTERED");
                        emailRow.setVisibility(View.GONE);
                        pinRow.setVisibility(View.GONE);
                        emailFrequencyRow.setVisibility(View.GONE);
                        declinedStatusRow.setVisibility(View.GONE);
                        cardTypeRow.setVisibility(View.GONE);
                    } else {
                        regStatusTV.setText("REGISTERED");
                        cardTypeRow.setVisibility(View.VISIBLE);
                        cardTypeTV.setText(info.getCcType());
                        emailRow.setVisibility(View.VISIBLE);
                        emailAddressTV.setText(info.getEmailAddress());
                        pinRow.setVisibility(View.VISIBLE);
                        String pin = getDisplayPin(info.getPin()).toString();
                        pinTV.setText(pin);
                        emailFrequencyRow.setVisibility(View.VISIBLE);

                        String emailFreq;
                        // A frequency of 0 shows NONE, and any other value shows EVERY
                        // TRANSACTION.
                        if (info.getEmailFrequency() == 0) {
                            emailFreq = "NONE";
                        } else {
                            emailFreq = "EVERY TRANSACTION";
                        }

                        emailReceiptFreqTV.setText(emailFreq);
                        declinedStatusRow.setVisibility(View.VISIBLE);
                        // Only a declined value of 1 shows YES; every other value shows NO.
                        declinedStatusValue.setText(info.getDeclined() == 1 ? "YES" : "NO");
                    }

                    // Display Stored Value Information
                    if (mClientProducts.isStoredValueCurrencyEnabled() ||
                            mClientProducts.isCashTokenEnabled() ||
                            mClientProducts.isItemTokenEnabled() ||
                            mClientProducts.isBogoPromoEnabled()) {

                        // Placeholder text that displaySVInfo overwrites within this same call,
                        // because in this path the data is local.
                        storedValueCurrency.setText("Loading...");
                        storedValueTokenItem.setText("Loading...");
                        storedValueTokenCash.setText("Loading...");

                        StoredValueTagInfo tagInfo = new StoredValueTagInfo();

                        // The currency block is built only when both the stored-value PIN and the
                        // email are non-null; otherwise svCurrency stays null and displaySVInfo
                        // shows NOT REGISTERED.
                        if (info.getSvPin() != null && info.getSvEmail() != null) {
                            tagInfo.svCurrency = new SVCurrency();

                            tagInfo.svCurrency.amountLeft = info.getLoadedFunds();
                            tagInfo.svCurrency.email = info.getSvEmail();
                            tagInfo.svCurrency.pin = info.getSvPin();
                        }

                        // Token type 0 fills cash tokens and 2 fills item tokens; any other type
                        // leaves both null, so both rows show NOT REGISTERED.
                        if (info.getTokenType() == 0) {
                            tagInfo.svCashTokens = new CashTokenInfo();
                            tagInfo.svCashTokens.count = info.getTokenCounter();
                            tagInfo.svCashTokens.value = info.getTokenValue();
                        } else if (info.getTokenType() == 2) {
                            tagInfo.svItemTokens = new ItemTokenInfo();
                            tagInfo.svItemTokens.count = info.getTokenCounter();
                            // Item token value is truncated to a whole number, for example 2.75
                            // becomes 2.
                            tagInfo.svItemTokens.value = Double.valueOf(info.getTokenValue()).intValue();
                        }
                        displaySVInfo(tagInfo);
                    }
                } else {
                    // Unknown tag in the localized path: the details table is hidden and the UID
                    // is shown so the operator can see what was read.
                    rfidLookupGL.setVisibility(View.GONE);
                    scanTV.setVisibility(View.VISIBLE);

                    scanTV.setText("TAG NOT FOUND UID: " + uid);
                }

            } else {

                RFIDDBManager dbManager = new RFIDDBManager(this, tableName);
                String rwiXML = dbManager.getTagInfo(uid);
                dbManager.close();
                if (rwiXML != null) {
                    // In this path the stored record is XML text, parsed into a wristband info
                    // object.
                    rwi = RFIDWristbandInfo.parseFromXML(rwiXML);
                } else {
                    rwi = null;
                }

                if (rwi != null) {
                    rfidLookupGL.setVisibility(View.VISIBLE);
                    scanTV.setVisibility(View.GONE);

                    uidTV.setText(uid);
                    // Same registration rules as the localized path, but the card type row is not
                    // touched here and keeps whatever visibility it had before.
                    if (rwi.getStatus() == 0) {
                        regStatusTV.setText("DE-REGISTERED");
                        emailRow.setVisibility(View.GONE);
                        pinRow.setVisibility(View.GONE);
                        emailFrequencyRow.setVisibility(View.GONE);
                        declinedStatusRow.setVisibility(View.GONE);
                    } else {
                        regStatusTV.setText("REGISTERED");
                        emailRow.setVisibility(View.VISIBLE);
                        pinRow.setVisibility(View.VISIBLE);
                        emailFrequencyRow.setVisibility(View.VISIBLE);
                        declinedStatusRow.setVisibility(View.VISIBLE);

                        String pin = rwi.getPin();

                        pin = getDisplayPin(pin).toString();

                        String emailFreq;
                        if (rwi.getEmailFrequency() == 0) {
                            emailFreq = "NONE";
                        } else {
                            emailFreq = "EVERY TRANSACTION";
                        }

                        pinTV.setText(pin);
                        emailAddressTV.setText(rwi.getEmailAddress());
                        emailReceiptFreqTV.setText(emailFreq);
                        declinedStatusValue.setText(rwi.getDeclined() == 1 ? "YES" : "NO");
                    }
                } else {
                    // With no local record but a stored-value product enabled, the tag is still
                    // shown as not registered with a credit card, so the API lookup below can fill
                    // in its balances; the BOGO promo is not part of this check.
                    if (mClientProducts.isStoredValueCurrencyEnabled() ||
                            mClientProducts.isCashTokenEnabled() ||
                            mClientProducts.isItemTokenEnabled()) {
                        uidTV.setText(uid);
                        regStatusTV.setText("NOT REGISTERED WITH CREDIT CARD");

                        rfidLookupGL.setVisibility(View.VISIBLE);
                        scanTV.setVisibility(View.GONE);

                        emailRow.setVisibility(View.GONE);
                        pinRow.setVisibility(View.GONE);
                        emailFrequencyRow.setVisibility(View.GONE);
                        declinedStatusRow.setVisibility(View.GONE);

                        // Clears text left over from the previous scan, since these views are
                        // reused for every tag.
                        emailAddressTV.setText("");
                        emailReceiptFreqTV.setText("");
                        declinedStatusValue.setText("");
                    } else {
                        rfidLookupGL.setVisibility(View.GONE);
                        scanTV.setVisibility(View.VISIBLE);

                        scanTV.setText("TAG NOT FOUND UID: " + uid);
                    }
                }
                // Display Stored Value Information

                if (mClientProducts.isStoredValueCurrencyEnabled() ||
                        mClientProducts.isCashTokenEnabled() ||
                        mClientProducts.isItemTokenEnabled()) {
                    // The API lookup runs whenever a stored-value product is enabled, whether or
                    // not a local record was found.
                    storedValueCurrency.setText("Loading...");
                    storedValueTokenItem.setText("Loading...");

                    // The dialog cannot be cancelled by the user; the success and error callbacks
                    // both dismiss it, and the field copy lets onDestroy dismiss it too.
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle("Please Wait");
                    progressDialog.setMessage("Please wait...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    mProgressDialog = progressDialog;
                    // The API expects the event in lower case with spaces turned into underscores,
                    // so "Summer Fest" becomes "summer_fest".
                    String event = mClientProducts.getEventName().toLowerCase();
                    event = event.replace(" ","_");
                    // The request runs on the AsyncTask thread pool and its result is delivered on
                    // the main thread, which the callbacks need because they update views.
                    mSvSubscription = mApi.getStoredValueTagInfo(uid, event)
                            .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<StoredValueTagInfoResponse>() {
                                @Override
                                public void call(StoredValueTagInfoResponse storedValueTagInfoResponse) {
                                    progressDialog.dismiss();
                                    // Any response code other than OK is shown the same way as a
                                    // network error.
                                    if (storedValueTagInfoResponse.getCode() == StoredValueTagInfoResponse.Code.OK) {
                                        StoredValueTagInfo tagInfo = storedValueTagInfoResponse.getContent();
                                        displaySVInfo(tagInfo);
                                    } else {
                                        storedValueCurrency.setText("INFORMATION NOT AVAILABLE");
                                        storedValueTokenItem.setText("INFORMATION NOT AVAILABLE");
                                        storedValueTokenCash.setText("INFORMATION NOT AVAILABLE");
                                        svEmailTV.setText("");
                                        svPinTV.setText("");
                                    }
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // Errors are logged and produce the same fallback text as a
                                    // non-OK response.
                                    progressDialog.dismiss();
                                    Log.e("RFIDLookupActivity", throwable.toString());
                                    storedValueCurrency.setText("INFORMATION NOT AVAILABLE");
                                    storedValueTokenItem.setText("INFORMATION NOT AVAILABLE");
                                    storedValueTokenCash.setText("INFORMATION NOT AVAILABLE");
                                    svEmailTV.setText("");
                                    svPinTV.setText("");
                                }
                            });
                }
            }
        } else {
            // Null, empty or payloads of four characters or fewer hide the details and ask for a
            // rescan.
            rfidLookupGL.setVisibility(View.GONE);
            scanTV.setVisibility(View.VISIBLE);

            scanTV.setText("BAD READ, PLEASE SCAN AGAIN");
        }
    }

    /**
     * The pattern always gives two decimals and no grouping, so 5 becomes "5.00", 1234.5 becomes
     * "1234.50" and -3.5 becomes "-3.50".
     */
    private void displaySVInfo(StoredValueTagInfo tagInfo) {
        DecimalFormat decimalFormat = new DecimalFormat("###0.00;-###0.00");
        // Stored Value Currency
        if (tagInfo.svCurrency != null && !tagInfo.svCurrency.pin.isEmpty() && !tagInfo.svCurrency.email.isEmpty()) {
            storedValueCurrency.setText("$" + decimalFormat.format(tagInfo.svCurrency.amountLeft));

            svEmailRow.setVisibility(View.VISIBLE);
            svEmailTV.setText(tagInfo.svCurrency.email);

            svPinRow.setVisibility(View.VISIBLE);
            EncryptionUtilities eu = new EncryptionUtilities();
            svPinTV.setText(eu.decrypt(tagInfo.svCurrency.pin, 3));
        } else {
            storedValueCurrency.setText("NOT REGISTERED");
            svEmailRow.setVisibility(View.GONE);
            svPinRow.setVisibility(View.GONE);
        }

        // Item Tokens
        if (tagInfo.svItemTokens != null && tagInfo.svItemTokens.count > 0 && tagInfo.svItemTokens.value > 0) {
            storedValueTokenItem.setText(String.valueOf(tagInfo.svItemTokens.count));
        } else {
            storedValueTokenItem.setText("NOT REGISTERED");
        }

        // Cash Tokens
        TextView storedValueTokenCashLabel = (TextView) findViewById(R.id.storedValueTokenCashLabel);
        // For one specific event name, compared in lower case, the cash-token label text is
        // replaced.
        if (mClientProducts.getEventName().toLowerCase().equals("austin city limits 2019")) {
            storedValueTokenCashLabel.setText("AMEX TOKENS:");
        }

        if (tagInfo.svCashTokens != null) {
            // The string resource takes two arguments: the token count and the token value
            // formatted with two decimals.
            storedValueTokenCash.setText(getString(R.string.cash_token_detail, tagInfo.svCashTokens.count, decimalFormat.format(tagInfo.svCashTokens.value)));
        } else {
            storedValueTokenCash.setText("NOT REGISTERED");
        }
    }

    /**
     * When reverse UID is enabled, the payload is read back two characters at a time from the end
     * and upper-cased, so "04a1b2c3" becomes "C3B2A104"; otherwise it is only upper-cased, giving
     * "04A1B2C3".
     */
    private String reverseHex(String payload) {
        String reverseUIDValue;
        if (mClientProducts.isReverseUID()) {
            StringBuilder sb = new StringBuilder();
            for (int i = payload.length(); i > 0; i -= 2) {
                sb.append(payload.substring(i - 2, i));
            }

            reverseUIDValue = sb.toString().toUpperCase();
        } else {
            reverseUIDValue = payload.toUpperCase();
        }

        return reverseUIDValue;
    }
}

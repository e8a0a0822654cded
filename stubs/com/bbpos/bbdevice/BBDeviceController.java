// Stand-in for the BBPOS card reader SDK's controller (com.bbpos.bbdevice.BBDeviceController), which
// no served package has. It plays a plain USB card reader: startUsb connects when a reader (product
// 0x5750 of vendor 0x0483 or 0x2C69) is attached; getDeviceInfo reports the serial numbers of its
// one key (KSN); checkCard/startEmv wait for a card that a run or test presents with the stand-in-only
// swipeCard, insertCard or tapCard, and the reader then calls back, on the main thread, in the order
// a real reader does. The stand-in holds no cipher key: its "enc" values carry the data as plain hex.
// Its online message is BER-TLV hex: 5F24 expiry, 82 AIP, DF01 KSN, DF02 the card's message
// (5A PAN, 5F24, 9F02 amount in cents, 5F2A currency, 82), DF03 masked PAN in ASCII; decodeTlv reads it.
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BBDeviceController {

    public enum CheckCardMode {
        SWIPE, SWIPE_OR_INSERT_OR_TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, INSERT, TAP
    }

    public enum CheckCardResult {
        NO_CARD, MSR, BAD_SWIPE
    }

    public enum DisplayText {
        APPROVED, CALL_YOUR_BANK, DECLINED, ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED,
        PIN_OK, PLEASE_WAIT, REMOVE_CARD, USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE,
        TRANSACTION_TERMINATED, PROCESSING, LAST_PIN_TRY, SELECT_ACCOUNT, APPROVED_PLEASE_SIGN, AUTHORISING,
        INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED, TIMEOUT, APPLICATION_EXPIRED, FINAL_CONFIRM,
        SHOW_THANK_YOU, PIN_TRY_LIMIT_EXCEEDED, PRESENT_CARD, PRESENT_CARD_AGAIN,
        INSERT_SWIPE_OR_TRY_ANOTHER_CARD, CARD_INSERTED, CARD_REMOVED, NOT_ICC_CARD
    }

    public enum Error {
        DEVICE_BUSY, DEVICE_NOT_CONNECTED
    }

    public enum TransactionType {
        GOODS
    }

    public enum CurrencyCharacter {
        DOLLAR
    }

    public enum TransactionResult {
        APPROVED, DECLINED, TERMINATED
    }

    // Types the app only names in callbacks it logs.
    public enum AccountSelectionResult {}
    public enum AudioAutoConfigError {}
    public enum BatteryStatus {}
    public enum ContactlessStatus {}
    public enum ContactlessStatusTone {}
    public enum DisplayPromptResult {}
    public enum FunctionKey {}
    public enum NfcDetectCardResult {}
    public enum PhoneEntryResult {}
    public enum PinEntryResult {}
    public enum PinEntrySource {}
    public enum PrintResult {}
    public enum SessionError {}
    public enum TerminalSettingStatus {}
    public enum VASResult {}

    public interface BBDeviceControllerListener {
        void onWaitingForCard(CheckCardMode checkCardMode);
        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);
        void onReturnCancelCheckCardResult(boolean isSuccess);
        void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decryptData);
        void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);
        void onReturnCAPKList(List<CAPK> list);
        void onReturnCAPKDetail(CAPK capk);
        void onReturnCAPKLocation(String capk);
        void onReturnUpdateCAPKResult(boolean capk);
        void onReturnEmvReportList(Hashtable<String, String> reportList);
        void onReturnEmvReport(String report);
        void onReturnTransactionResult(TransactionResult transactionResult);
        void onReturnBatchData(String tlv);
        void onReturnReversalData(String reversalData);
        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);
        void onReturnPowerOffIccResult(boolean isSuccess);
        void onReturnEmvCardDataResult(boolean isSuccess, String tlv);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status);
        void onRequestSelectApplication(ArrayList<String> appList);
        void onRequestSetAmount();
        void onRequestOnlineProcess(String tlv);
        void onRequestTerminalTime();
        void onRequestDisplayText(DisplayText displayText);
        void onRequestClearDisplay();
        void onRequestFinalConfirm();
        void onBatteryLow(BatteryStatus batteryStatus);
        void onDeviceHere(boolean isHere);
        void onError(Error error, String msg);
        void onPowerDown();
        void onUsbConnected();
        void onUsbDisconnected();
        void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data);
        void onWaitingReprintOrPrintNext();
        void onBTReturnScanResults(List<BluetoothDevice> devices);
        void onBTScanTimeout();
        void onBTScanStopped();
        void onBTConnected(BluetoothDevice device);
        void onBTDisconnected();
        void onSerialConnected();
        void onSerialDisconnected();
        void onReturnAmountConfirmResult(boolean isConfirmed);
        void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> data);
        void onReturnPrintResult(PrintResult printResult);
        void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult, int selectedAccountType);
        void onReturnAmount(Hashtable<String, String> amountData);
        void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> data);
        void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> data);
        void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> data);
        void onReturnReadAIDResult(Hashtable<String, Object> data);
        void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> data);
        void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> data);
        void onReturnEnableAccountSelectionResult(boolean isSuccess);
        void onReturnEnableInputAmountResult(boolean isSuccess);
        void onReturnDisableAccountSelectionResult(boolean isSuccess);
        void onReturnDisableInputAmountResult(boolean isSuccess);
        void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber);
        void onReturnEmvCardNumber(boolean isSuccess, String cardNumber);
        void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> data);
        void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data);
        void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data);
        void onRequestPinEntry(PinEntrySource pinEntrySource);
        void onRequestDisplayAsterisk(int numOfAsterisk);
        void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus);
        void onRequestProduceAudioTone(ContactlessStatusTone contactlessStatusTone);
        void onRequestPrintData(int index, boolean isReprint);
        void onPrintDataCancelled();
        void onPrintDataEnd();
        void onAudioDevicePlugged();
        void onAudioDeviceUnplugged();
        void onSessionInitialized();
        void onSessionError(SessionError sessionError, String msg);
        void onAudioAutoConfigProgressUpdate(double percentage);
        void onAudioAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings);
        void onAudioAutoConfigError(AudioAutoConfigError audioAutoConfigError);
        void onNoAudioDeviceDetected();
        void onPowerButtonPressed();
        void onDeviceReset();
        void onEnterStandbyMode();
        void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> data);
        void onReturnControlLEDResult(boolean isSuccess, String msg);
        void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> data);
        void onRequestStartEmv();
        void onBarcodeReaderConnected();
        void onBarcodeReaderDisconnected();
        void onReturnBarcode(String barcode);
        void onReturnReadTerminalSettingResult(Hashtable<String, Object> data);
        void onReturnRemoveCAPKResult(boolean isSuccess);
        void onDeviceDisplayingPrompt();
        void onRequestKeypadResponse();
        void onReturnDisplayPromptResult(DisplayPromptResult displayPromptResult);
        void onBTRequestPairing();
        void onReturnSetPinPadButtonsResult(boolean isSuccess);
        void onReturnFunctionKey(FunctionKey functionKey);
    }

    /** Serial number of the reader's key; the last 6 hex digits count its uses. */
    private static final String KEY_SERIAL = "80330000000000";

    private static final Pattern TRACK1 = Pattern.compile("%B(\\d{12,19})\\^([^^?]*)\\^(\\d{4})(\\d{3})[^?]*\\?");
    private static final Pattern TRACK2 = Pattern.compile(";(\\d{12,19})=(\\d{4})(\\d{3})[^?]*\\?");

    private static BBDeviceController instance;

    private final Context context;
    private final BBDeviceControllerListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean connected;
    private int keyUses;

    /** What the reader waits for; null when no card is awaited. */
    private CheckCardMode mode;
    /** Step of the chip card being read ("amount", "confirm", "online"); null when none. */
    private String step;
    private String pan, expiry, amount, currency;
    private boolean contactless;

    private final Runnable timeout = this::timedOut;

    private BBDeviceController(Context context, BBDeviceControllerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        if (instance == null) {
            instance = new BBDeviceController(context, listener);
        }
        return instance;
    }

    public void startUsb() {
        if (connected) {
            return;
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : manager.getDeviceList().values()) {
            if ((d.getVendorId() == 0x0483 || d.getVendorId() == 0x2C69) && d.getProductId() == 0x5750) {
                connected = true;
                handler.post(listener::onUsbConnected);
                return;
            }
        }
    }

    public void stopUsb() {
        if (connected) {
            connected = false;
            end();
            handler.post(listener::onUsbDisconnected);
        }
    }

    public void getDeviceInfo() {
        if (ready(false)) {
            Hashtable<String, String> info = new Hashtable<>();
            info.put("emvKsn", ksn());
            info.put("trackKsn", ksn());
            handler.post(() -> listener.onReturnDeviceInfo(info));
        }
    }

    /**
     * Unlike the SDK's checkCard, which only detects the card and reports an inserted or tapped
     * card through onReturnCheckCardResult, this stub runs the same wait as startEmv. An inserted
     * or tapped card therefore goes straight on to onRequestSetAmount, and CheckCardResult here
     * has no value for a chip or contactless card.
     */
    public void checkCard(Hashtable<String, Object> params) {
        waitForCard(params);
    }

    public void startEmv(Hashtable<String, Object> params) {
        waitForCard(params);
    }

    private void waitForCard(Hashtable<String, Object> params) {
        if (ready(true)) {
            // A new request replaces a wait on which no card has come yet.
            end();
            final CheckCardMode m = (CheckCardMode) params.get("checkCardMode");
            mode = m;
            handler.postDelayed(timeout, Long.parseLong((String) params.get("checkCardTimeout")) * 1000);
            handler.post(() -> listener.onWaitingForCard(m));
        }
    }

    private void timedOut() {
        if (mode != null && step == null) {
            end();
            listener.onReturnCheckCardResult(CheckCardResult.NO_CARD, null);
        }
    }

    private boolean ready(boolean needIdle) {
        if (!connected) {
            handler.post(() -> listener.onError(Error.DEVICE_NOT_CONNECTED, "reader not connected"));
            return false;
        }
        if (needIdle && step != null) {
            handler.post(() -> listener.onError(Error.DEVICE_BUSY, "a card is being read"));
            return false;
        }
        return true;
    }

    public boolean setAmount(String amount, String cashback, String currencyCode, TransactionType type,
                             CurrencyCharacter[] characters) {
        if (!"amount".equals(step)) {
            return false;
        }
        this.amount = amount;
        this.currency = currencyCode;
        if (contactless) {
            requestOnlineProcess();
        } else {
            step = "confirm";
            handler.post(listener::onRequestFinalConfirm);
        }
        return true;
    }

    public void sendFinalConfirmResult(boolean confirmed) {
        if ("confirm".equals(step)) {
            if (confirmed) {
                requestOnlineProcess();
            } else {
                finish(TransactionResult.TERMINATED, DisplayText.TRANSACTION_TERMINATED);
            }
        }
    }

    public void sendOnlineProcessResult(String issuerResponse) {
        if ("online".equals(step)) {
            // Authorisation response code "00" (tag 8A) approves.
            boolean approved = issuerResponse != null && issuerResponse.toUpperCase().contains("8A023030");
            finish(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED,
                    approved ? DisplayText.APPROVED : DisplayText.DECLINED);
        }
    }

    public void cancelSetAmount() {
        if ("amount".equals(step)) {
            end();
        }
    }

    public void cancelCheckCard() {
        boolean cancelled = mode != null;
        end();
        handler.post(() -> listener.onReturnCancelCheckCardResult(cancelled));
    }

    /**
     * Stand-in only: a card swiped through the reader, given as its raw tracks
     * ("%B...^NAME^YYMMsss...?;...=YYMMsss...?"); tracks that do not read give BAD_SWIPE. False when
     * the reader is not waiting for a swipe.
     */
    public boolean swipeCard(String tracks) {
        if (!waitsFor("SWIPE")) {
            return false;
        }
        end();
        Matcher t1 = TRACK1.matcher(tracks == null ? "" : tracks);
        Matcher t2 = TRACK2.matcher(tracks == null ? "" : tracks);
        boolean one = t1.find(), two = t2.find();
        Hashtable<String, String> data = null;
        if (one || two) {
            Matcher m = one ? t1 : t2;
            String number = m.group(1);
            data = new Hashtable<>();
            data.put("maskedPAN", mask(number));
            data.put("expiryDate", one ? t1.group(3) : t2.group(2));
            data.put("serviceCode", one ? t1.group(4) : t2.group(3));
            data.put("cardholderName", one ? t1.group(2) : "");
            data.put("encTrack1", one ? hex(t1.group().getBytes()) : "");
            data.put("encTrack2", two ? hex(t2.group().getBytes()) : "");
            data.put("ksn", ksn());
            keyUses++;
        }
        final Hashtable<String, String> result = data;
        handler.post(() -> listener.onReturnCheckCardResult(
                result == null ? CheckCardResult.BAD_SWIPE : CheckCardResult.MSR, result));
        return true;
    }

    /** Stand-in only: a chip card inserted, with its number and expiry (YYMMDD). */
    public boolean insertCard(String cardNumber, String expiryYYMMDD) {
        return chipCard(cardNumber, expiryYYMMDD, false);
    }

    /** Stand-in only: a contactless card tapped, with its number and expiry (YYMMDD). */
    public boolean tapCard(String cardNumber, String expiryYYMMDD) {
        return chipCard(cardNumber, expiryYYMMDD, true);
    }

    private boolean chipCard(String cardNumber, String expiryYYMMDD, boolean tap) {
        if (!waitsFor(tap ? "TAP" : "INSERT")) {
            return false;
        }
        handler.removeCallbacks(timeout);
        pan = cardNumber;
        expiry = expiryYYMMDD;
        contactless = tap;
        step = "amount";
        handler.post(listener::onRequestSetAmount);
        return true;
    }

    private boolean waitsFor(String way) {
        return mode != null && step == null && mode.name().contains(way);
    }

    private void requestOnlineProcess() {
        step = "online";
        String aip = contactless ? "1980" : "1900";
        String cents = String.format("%012d", new BigDecimal(amount).movePointRight(2).longValueExact());
        String message = tlv("5A", pan.length() % 2 == 0 ? pan : pan + "F") + tlv("5F24", expiry)
                + tlv("9F02", cents) + tlv("5F2A", String.format("%04d", Integer.parseInt(currency))) + tlv("82", aip);
        String online = tlv("5F24", expiry) + tlv("82", aip) + tlv("DF01", ksn()) + tlv("DF02", message)
                + tlv("DF03", hex(mask(pan).getBytes()));
        keyUses++;
        handler.post(() -> listener.onRequestOnlineProcess(online));
    }

    private void finish(TransactionResult result, DisplayText text) {
        end();
        handler.post(() -> {
            listener.onReturnTransactionResult(result);
            listener.onRequestDisplayText(text);
        });
    }

    private void end() {
        handler.removeCallbacks(timeout);
        mode = null;
        step = null;
        pan = expiry = amount = currency = null;
    }

    private String ksn() {
        return String.format("%s%06X", KEY_SERIAL, keyUses);
    }

    /**
     * Reads back the BER-TLV hex this reader gives: each tag's hex value under the tag, and the
     * reader's own tags under their names (onlineMessageKsn, encOnlineMessage, maskedPAN as text).
     */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Hashtable<String, String> map = new Hashtable<>();
        int i = 0;
        while (i + 4 <= tlv.length()) {
            int tagEnd = i + ((Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2);
            String tag = tlv.substring(i, tagEnd).toUpperCase();
            int len = Integer.parseInt(tlv.substring(tagEnd, tagEnd + 2), 16);
            i = tagEnd + 2;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = Integer.parseInt(tlv.substring(i, i + 2 * n), 16);
                i += 2 * n;
            }
            String value = tlv.substring(i, i + 2 * len);
            i += 2 * len;
            map.put(tag, value);
            if (tag.equals("DF01")) {
                map.put("onlineMessageKsn", value);
            } else if (tag.equals("DF02")) {
                map.put("encOnlineMessage", value);
            } else if (tag.equals("DF03")) {
                map.put("maskedPAN", new String(unhex(value)));
            }
        }
        return map;
    }

    private static String tlv(String tag, String hexValue) {
        int len = hexValue.length() / 2;
        String length = len < 0x80 ? String.format("%02X", len)
                : len < 0x100 ? String.format("81%02X", len) : String.format("82%04X", len);
        return tag + length + hexValue;
    }

    private static String mask(String number) {
        return number.substring(0, 6) + "X".repeat(number.length() - 10) + number.substring(number.length() - 4);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

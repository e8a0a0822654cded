/*
 * Drives a USB card reader through the BBDeviceController SDK and turns its callbacks into app
 * events. init starts USB, onUsbConnected asks for device info, and onReturnDeviceInfo checks both
 * key serial numbers against a prefix; if the reader is open it then starts a card read whose mode
 * comes from the three enabled flags. A card result goes to the optional listener, or, when none
 * is set, becomes a broadcast limited to this app's package, after which reading restarts while
 * still open. Connection, open state, key validity, the mode flags and the controller are static,
 * so all instances share them, while the context and listener belong to each instance.
 */
package com.garbevia.tools.devices.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.BBDeviceController.AccountSelectionResult;
import com.bbpos.bbdevice.BBDeviceController.AudioAutoConfigError;
import com.bbpos.bbdevice.BBDeviceController.BBDeviceControllerListener;
import com.bbpos.bbdevice.BBDeviceController.BatteryStatus;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.CheckCardResult;
import com.bbpos.bbdevice.BBDeviceController.ContactlessStatus;
import com.bbpos.bbdevice.BBDeviceController.ContactlessStatusTone;
import com.bbpos.bbdevice.BBDeviceController.DisplayPromptResult;
import com.bbpos.bbdevice.BBDeviceController.DisplayText;
import com.bbpos.bbdevice.BBDeviceController.FunctionKey;
import com.bbpos.bbdevice.BBDeviceController.NfcDetectCardResult;
import com.bbpos.bbdevice.BBDeviceController.PhoneEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntrySource;
import com.bbpos.bbdevice.BBDeviceController.PrintResult;
import com.bbpos.bbdevice.BBDeviceController.SessionError;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.bbdevice.BBDeviceController.VASResult;
import com.bbpos.bbdevice.CAPK;
import com.garbevia.tools.devices.FCSPeripheral;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Bridges the FCSPeripheral hooks (isUsbDevice, open, close) to the SDK listener interface, whose
 * callbacks mostly only log here and update shared state in a few places.
 */
public class EmvSwipeReader extends FCSPeripheral implements BBDeviceControllerListener
{
	public static final String TAG = EmvSwipeReader.class.getName();

	/**
	 * Compared in isUsbDevice together with PRODUCT_ID; the vendor check also accepts a second,
	 * inline value.
	 */
	private static final int VENDOR_ID = 1155;
	private static final int PRODUCT_ID = 22352;
	/**
	 * Both the EMV and the track key serial numbers must begin with this prefix for validKey to
	 * become true in onReturnDeviceInfo.
	 */
	private static final String PPS_ENCRYPTION_KEY_MASK = "8033";

	/**
	 * Set by open and cleared by close; it decides whether a valid key check starts a read and
	 * whether a read restarts after a card result.
	 */
	private static boolean isOpen = false;
	/**
	 * Changed only by the SDK's USB connect and disconnect callbacks, never by open or close.
	 */
	private static boolean isConnected = false;

	/**
	 * Recomputed on every device-info reply, so it reflects only the most recent check; it starts
	 * out false until the first reply.
	 */
	private static boolean validKey = false;

	/**
	 * Read by startDevice when a read starts, so changes to these three flags take effect on the
	 * next start, not on a read already running.
	 */
	private static boolean isSwipeEnabled;
	private static boolean isChipEnabled;
	private static boolean isContactlessEnabled;

	/**
	 * Created lazily in init; open, disconnect and the callbacks call it directly, so init must
	 * have run before they are used.
	 */
	private static BBDeviceController emvSwipeController;

	private Context mContext;

	/**
	 * When set, the check-card result goes here instead of becoming a broadcast, and the automatic
	 * restart after a result is skipped.
	 */
	private BestRingEMVListener mListener;

	/**
	 * The context is later used to get the SDK controller, to read the package name, and to send
	 * broadcasts.
	 */
	public EmvSwipeReader(Context context)
	{
		mContext = context;
	}

	// **************************************************
	// * Various API methods, setters/getters, etc..
	// **************************************************
	public void init()
	{
		// Only the first call creates the controller, passing that instance as its listener; later
		// init calls, from this or any other instance, reuse it and do not register themselves.
		if (emvSwipeController == null)
		{
			emvSwipeController = BBDeviceController.getInstance(mContext, this);
		}
		// Called on every init; the connection is reported later through onUsbConnected, not by
		// this call returning.
		emvSwipeController.startUsb();
	}

	public void setEMVListener(BestRingEMVListener listener)
	{
		mListener = listener;
	}

	/**
	 * Returns null until some instance has called init.
	 */
	public static BBDeviceController getEmvSwipeController()
	{
		return emvSwipeController;
	}

	/**
	 * Reflects only the last onReturnDeviceInfo, so it stays false until a connected device has
	 * replied at least once.
	 */
	public static boolean isValidKey()
	{
		return validKey;
	}

	public void setIsSwipeEnabled(boolean enabled)
	{
		EmvSwipeReader.isSwipeEnabled = enabled;
	}

	public void setIsChipEnabled(boolean enabled)
	{
		EmvSwipeReader.isChipEnabled = enabled;
	}

	public void setIsContactlessEnabled(boolean enabled)
	{
		EmvSwipeReader.isContactlessEnabled = enabled;
	}

	// **************************************************
	// * 'isConnected' - indicates that the device
	// * is attached over USB.
	// *
	// * 'open' - indicates that the reader should
	// * start reading cards once the key is validated.
	// **************************************************
	public static boolean isConnected()
	{
		return isConnected;
	}

	@Override
	public boolean isUsbDevice(UsbDevice device)
	{
		// A null device gives false; otherwise the product id must equal PRODUCT_ID and the vendor
		// id must be either of two accepted values.
		return (device != null && (device.getVendorId() == VENDOR_ID || device.getVendorId() == 11369)
				&& device.getProductId() == PRODUCT_ID);
	}

	// **************************************************
	// * Marks the reader as open and, if the device is
	// * connected, requests the device info so the key
	// * can be validated before reading starts.
	// **************************************************
	@Override
	public void open(UsbManager manager)
	{
		// The flag is set before the connection check so that, if the device connects later, the
		// onUsbConnected to onReturnDeviceInfo path still sees it and starts reading; the manager
		// argument is not used.
		isOpen = true;

		if (isConnected)
		{
			// The reply arrives in onReturnDeviceInfo, which re-checks the key and calls
			// startDevice; nothing is read directly here.
			emvSwipeController.getDeviceInfo();
		}
	}

	@Override
	public void close()
	{
		// A read already started is not cancelled here; clearing the flag only stops the next key
		// check from starting a read and the restart after a card result.
		isOpen = false;
	}

	public void disconnect()
	{
		// The guard skips stopUsb when no connection was reported; isConnected itself is cleared
		// later by onUsbDisconnected, not here.
		if (isConnected)
		{
			emvSwipeController.stopUsb();
		}
	}

	/**
	 * Reached only from onReturnDeviceInfo after a valid key while open; it picks a card mode from
	 * the three flags and starts either a plain card check or a full EMV flow.
	 */
	private void startDevice()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ Try to open EMV reader: isSwipe=" + isSwipeEnabled + ", isChip=" + isChipEnabled + ", isContactless=" + isContactlessEnabled);

		// Swipe alone takes a plain checkCard with a short timeout instead of an EMV session; all
		// other combinations go through startEmv.
		if (isSwipeEnabled && !isChipEnabled && !isContactlessEnabled)
		{
			Hashtable<String, Object> tbl = new Hashtable<String, Object>();
			tbl.put("checkCardTimeout", "5");
			tbl.put("checkCardMode", CheckCardMode.SWIPE);

			emvSwipeController.checkCard(tbl);
		}
		else
		{
			// The branches run from the widest mode down. For swipe and tap with chip off, the
			// first two tests fail and the third picks SWIPE_OR_TAP; swipe alone never gets here
			// because of the branch above. With all three flags off the mode stays null and
			// nothing is started.
			CheckCardMode checkCardMode = null;

			if (isSwipeEnabled && isChipEnabled && isContactlessEnabled)
			{
				checkCardMode = CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
			}
			else if (isSwipeEnabled && isChipEnabled)
			{
				checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
			}
			else if (isSwipeEnabled)
			{
				checkCardMode = CheckCardMode.SWIPE_OR_TAP;
			}
			else if (isChipEnabled && isContactlessEnabled)
			{
				checkCardMode = CheckCardMode.INSERT_OR_TAP;
			}
			else if (isChipEnabled)
			{
				checkCardMode = CheckCardMode.INSERT;
			}
			else if (isContactlessEnabled)
			{
				checkCardMode = CheckCardMode.TAP;
			}

			if (checkCardMode != null)
			{
				Log.d(TAG, "@@@@@@@@@@@@@@@@ Card Mode: " + checkCardMode);
				// Current local time as twelve digits in the pattern yyMMddHHmmss, handed to the
				// SDK with the EMV start.
				String terminalTime = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());
				Hashtable<String, Object> tbl = new Hashtable<String, Object>();
				tbl.put("terminalTime", terminalTime);
				// Every timeout is passed as a string, as the table's values are read by the SDK;
				// their units are whatever the SDK defines.
				tbl.put("checkCardTimeout", "1000");
				tbl.put("setAmountTimeout", "1000");
				tbl.put("selectApplicationTimeout", "1000");
				tbl.put("finalConfirmTimeout", "1000");
				tbl.put("onlineProcessTimeout", "1000");
				tbl.put("pinEntryTimeout", "1000");
				tbl.put("emvOption", "START");
				tbl.put("checkCardMode", checkCardMode);

				emvSwipeController.startEmv(tbl);
			}
		}
	}

	// **************************************************
	// * INTERFACE OVERRIDES
	// **************************************************
	@Override
	public void onWaitingForCard(CheckCardMode checkCardMode)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onWaitingForCard");

		if (mListener != null)
		{
			mListener.onWaitingForCard(checkCardMode);
		}
	}

	@Override
	public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData)
	{
		// Called after either checkCard or startEmv reports how the card was presented or read.
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnCheckCardResult");
		Log.d(TAG, "@@@@@@@@@@@@@@@@ IS OPEN IS: " + isOpen);
		Log.d(TAG, "@@@@@@@@@@@@@@@@ RESULT IS: " + checkCardResult);

		if (mListener != null)
		{
			mListener.onReturnCheckCardResult(checkCardResult, decodeData);
		}
		else
		{
			// With no listener, MSR sends a broadcast carrying both the decoded data and the
			// result, BAD_SWIPE sends one with the result only, and every other result sends
			// nothing.
			Intent intent = null;

			if (checkCardResult == BBDeviceController.CheckCardResult.MSR)
			{
				intent = new Intent("com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_READ");
				// Setting the package limits delivery to receivers in this app.
				intent.setPackage(mContext.getPackageName());
				intent.putExtra("com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_DATA", decodeData);
				intent.putExtra("com.garbevia.tools.device.EMV_SWIPE_RESULT", checkCardResult);

				Log.d(TAG, "@@@@@@@@@@@@@@@@ Sending broadcast with credit card info");

				mContext.sendBroadcast(intent);
			}
			else if (checkCardResult == BBDeviceController.CheckCardResult.BAD_SWIPE)
			{
				intent = new Intent("com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_READ");
				intent.setPackage(mContext.getPackageName());
				intent.putExtra("com.garbevia.tools.device.EMV_SWIPE_RESULT", checkCardResult);

				Log.d(TAG, "@@@@@@@@@@@@@@@@ Sending broadcast with BAD SWIPE");

				mContext.sendBroadcast(intent);
			}

			// resume
			if (isOpen)
			{
				open(null);
			}
		}
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnCancelCheckCardResult");
	}

	@Override
	public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decryptData)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEncryptDataResult");
	}

	@Override
	// NOTE: we validate the key serial numbers prior to starting the card request
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnDeviceInfo");

		String emvKsn = deviceInfo.get("emvKsn");
		String trackKsn = deviceInfo.get("trackKsn");

		// Any missing serial number, or one not starting with the prefix, makes the key invalid;
		// both must pass.
		if (emvKsn != null && emvKsn.startsWith(PPS_ENCRYPTION_KEY_MASK) && trackKsn != null
				&& trackKsn.startsWith(PPS_ENCRYPTION_KEY_MASK))
		{

			validKey = true;

			// A device that connects before open only records the key state here; the read starts
			// later when open requests device info again.
			if (isOpen)
			{
				startDevice();
			}

		}
		else
		{
			// Clears the result of any earlier check, so isValidKey never keeps a stale true after
			// a failed reply.
			validKey = false;
		}
	}

	@Override
	public void onReturnCAPKList(List<CAPK> list)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnCAPKList");
	}

	@Override
	public void onReturnCAPKDetail(CAPK capk)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnCAPKDetail");
	}

	@Override
	public void onReturnCAPKLocation(String capk)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnCAPKLocation");
	}

	@Override
	public void onReturnUpdateCAPKResult(boolean capk)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateCAPKResult");
	}

	@Override
	public void onReturnEmvReportList(Hashtable<String, String> reportList)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEmvReportList");
	}

	@Override
	public void onReturnEmvReport(String report)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEmvReport");
	}

	@Override
	public void onReturnTransactionResult(TransactionResult transactionResult)
	{
		// Forwarded only to the listener; unlike the check-card result, there is no broadcast
		// fallback.
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnTransactionResult1: " + transactionResult);

		if (mListener != null)
		{
			mListener.onReturnTransactionResult(transactionResult);
		}
	}

	@Override
	public void onReturnBatchData(String tlv)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnBatchData: " + tlv);
	}

	@Override
	public void onReturnReversalData(String reversalData)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnReversalData");
	}

	@Override
	public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnPowerOnIccResult");
	}

	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnPowerOffIccResult");
	}

	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String tlv)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEmvCardDataResult");
	}

	@Override
	public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateTerminalSettingResult");
	}

	@Override
	public void onRequestSelectApplication(ArrayList<String> appList)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestSelectApplication");
	}

	@Override
	public void onRequestSetAmount()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestSetAmount");

		// Forwarded as is; this class supplies no amount itself.
		if (mListener != null)
		{
			mListener.onRequestSetAmount();
		}
	}

	@Override
	public void onRequestOnlineProcess(String tlv)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestOnlineProcess");

		// The TLV from the reader is passed through untouched to the listener.
		if (mListener != null)
		{
			mListener.onRequestOnlineProcess(tlv);
		}
	}

	/**
	 * Only logged; the EMV start in startDevice already passes terminalTime in its table.
	 */
	@Override
	public void onRequestTerminalTime()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestTerminalTime");
	}

	@Override
	public void onRequestDisplayText(DisplayText displayText)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestDisplayText: " + displayText);

		if (mListener != null)
		{
			mListener.onRequestDisplayText(displayText);
		}
	}

	@Override
	public void onRequestClearDisplay()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestClearDisplay");

		if (mListener != null)
		{
			mListener.onRequestClearDisplay();
		}
	}

	@Override
	public void onRequestFinalConfirm()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestFinalConfirm");

		if (mListener != null)
		{
			mListener.onRequestFinalConfirm();
		}
	}

	@Override
	public void onBatteryLow(BatteryStatus batteryStatus)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBatteryLow");
	}

	@Override
	public void onDeviceHere(boolean isHere)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onDeviceHere");
	}

	@Override
	public void onError(BBDeviceController.Error error, String msg)
	{
		// Logged and forwarded only; no state flag is changed on error, so isOpen and isConnected
		// keep their values.
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onError: " + error.toString() + " : " + msg);

		if (mListener != null)
		{
			mListener.onError(error, msg);
		}
	}

	@Override
	public void onPowerDown()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onPowerDown");
	}

	@Override
	public void onUsbConnected()
	{
		// Device info is requested on every connect, even before open, so validKey is known early,
		// while onReturnDeviceInfo still waits for isOpen before starting a read.
		isConnected = true;

		Log.d(TAG, "@@@@@@@@@@@@@@@@ On AnyWhereCommerce device CONNECTED");
		Log.d(TAG, "@@@@@@@@@@@@@@@@ IS OPEN IS: " + isOpen);

		emvSwipeController.getDeviceInfo();
	}

	@Override
	public void onUsbDisconnected()
	{
		// isOpen is left as is, so if the device reconnects while still open, the connect path
		// re-checks the key and resumes reading.
		isConnected = false;

		Log.d(TAG, "@@@@@@@@@@@@@@@@ On AnyWhereCommerce device DISCONNECTED");
	}

	@Override
	public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnNfcDataExchangeResult");
	}

	@Override
	public void onWaitingReprintOrPrintNext()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onWaitingReprintOrPrintNext");
	}

	/**
	 * The reader is handled over USB only; the Bluetooth callbacks here just log and leave
	 * isConnected unchanged.
	 */
	@Override
	public void onBTReturnScanResults(List<BluetoothDevice> devices)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTReturnScanResults");
	}

	@Override
	public void onBTScanTimeout()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTScanTimeout");
	}

	@Override
	public void onBTScanStopped()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTScanStopped");
	}

	@Override
	public void onBTConnected(BluetoothDevice device)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTConnected");
	}

	@Override
	public void onBTDisconnected()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTDisconnected");
	}

	/**
	 * Serial connection events are logged only and do not affect isConnected.
	 */
	@Override
	public void onSerialConnected()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onSerialConnected");
	}

	@Override
	public void onSerialDisconnected()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onSerialDisconnected");
	}

	@Override
	public void onReturnAmountConfirmResult(boolean isConfirmed)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnAmountConfirmResult");
	}

	@Override
	public void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> data)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnPinEntryResult");
	}

	@Override
	public void onReturnPrintResult(PrintResult printResult)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnPrintResult");
	}

	@Override
	public void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult, int selectedAccountType)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnAccountSelectionResult");
	}

	@Override
	public void onReturnAmount(Hashtable<String, String> amountData)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnAmount");
	}

	@Override
	public void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> data)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateAIDResult");
	}

	@Override
	public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> data)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateGprsSettingsResult");
	}

	@Override
	public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> data)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateWiFiSettingsResult");
	}

	@Override
	public void onReturnReadAIDResult(Hashtable<String, Object> data)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnReadAIDResult");
	}

	@Override
	public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> data)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnReadGprsSettingsResult");
	}

	@Override
	public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> data)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnReadWiFiSettingsResult");
	}

	@Override
	public void onReturnEnableAccountSelectionResult(boolean isSuccess)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEnableAccountSelectionResult");
	}

	@Override
	public void onReturnEnableInputAmountResult(boolean isSuccess)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEnableInputAmountResult");
	}

	@Override
	public void onReturnDisableAccountSelectionResult(boolean isSuccess)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnDisableAccountSelectionResult");
	}

	@Override
	public void onReturnDisableInputAmountResult(boolean isSuccess)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnDisableInputAmountResult");
	}

	@Override
	public void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnPhoneNumber");
	}

	@Override
	public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEmvCardNumber");
	}

	@Override
	public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> data)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEncryptPinResult");
	}

	@Override
	public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnInjectSessionKeyResult");
	}

	@Override
	public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnApduResult");
	}

	/**
	 * The PIN request is logged here and is not one of the events forwarded to the listener.
	 */
	@Override
	public void onRequestPinEntry(PinEntrySource pinEntrySource)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestPinEntry");
	}

	@Override
	public void onRequestDisplayAsterisk(int numOfAsterisk)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestDisplayAsterisk");
	}

	@Override
	public void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestDisplayLEDIndicator");
	}

	@Override
	public void onRequestProduceAudioTone(ContactlessStatusTone contactlessStatusTone)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestProduceAudioTone");
	}

	@Override
	public void onRequestPrintData(int index, boolean isReprint)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestPrintData");
	}

	@Override
	public void onPrintDataCancelled()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onPrintDataCancelled");
	}

	@Override
	public void onPrintDataEnd()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onPrintDataEnd");
	}

	@Override
	public void onAudioDevicePlugged()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onAudioDevicePlugged");
	}

	@Override
	public void onAudioDeviceUnplugged()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onAudioDeviceUnplugged");
	}

	@Override
	public void onSessionInitialized()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onSessionInitialized");
	}

	@Override
	public void onSessionError(SessionError sessionError, String msg)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onSessionError");
	}

	@Override
	public void onAudioAutoConfigProgressUpdate(double percentage)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onAudioAutoConfigProgressUpdate");
	}

	@Override
	public void onAudioAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onAudioAutoConfigCompleted");
	}

	@Override
	public void onAudioAutoConfigError(AudioAutoConfigError audioAutoConfigError)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onAudioAutoConfigError");
	}

	@Override
	public void onNoAudioDeviceDetected()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onNoAudioDeviceDetected");
	}

	@Override
	public void onPowerButtonPressed()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onPowerButtonPressed");
	}

	@Override
	public void onDeviceReset()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onDeviceReset");
	}

	@Override
	public void onEnterStandbyMode()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onEnterStandbyMode");
	}

	@Override
	public void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> data)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnNfcDetectCardResult");
	}

	@Override
	public void onReturnControlLEDResult(boolean isSuccess, String msg)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnControlLEDResult");
	}

	@Override
	public void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> data)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnVasResult");
	}

	/**
	 * Logged only; EMV sessions are started from startDevice, not in response to this callback.
	 */
	@Override
	public void onRequestStartEmv()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestStartEmv");
	}

	@Override
	public void onBarcodeReaderConnected()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBarcodeReaderConnected");
	}

	@Override
	public void onBarcodeReaderDisconnected()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBarcodeReaderDisconnected");
	}

	@Override
	public void onReturnBarcode(String barcode)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnBarcode");
	}

	@Override
	public void onReturnReadTerminalSettingResult(Hashtable<String, Object> data)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnReadTerminalSettingResult");
	}

	@Override
	public void onReturnRemoveCAPKResult(boolean isSuccess)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnRemoveCAPKResult");
	}

	@Override
	public void onDeviceDisplayingPrompt()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onDeviceDisplayingPrompt");
	}

	@Override
	public void onRequestKeypadResponse()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestKeypadResponse");
	}

	@Override
	public void onReturnDisplayPromptResult(DisplayPromptResult displayPromptResult)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnDisplayPromptResult");
	}

	@Override
	public void onBTRequestPairing()
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTRequestPairing");
	}

	@Override
	public void onReturnSetPinPadButtonsResult(boolean isSuccess)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnSetPinPadButtonsResult: " + isSuccess);
	}

	@Override
	public void onReturnFunctionKey(FunctionKey functionKey)
	{
		Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnFunctionKey: " + functionKey);
	}

	/**
	 * Receives the nine events this class forwards, each with the same arguments the SDK passed;
	 * only the check-card result has a broadcast fallback when no listener is set.
	 */
	public interface BestRingEMVListener
	{
		public void onError(BBDeviceController.Error error, String msg);

		/**
		 * When implemented, this replaces both the broadcast and the automatic restart after a
		 * result, so the listener decides what happens next.
		 */
		public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

		public void onWaitingForCard(CheckCardMode checkCardMode);

		public void onRequestClearDisplay();

		public void onRequestSetAmount();

		public void onRequestOnlineProcess(String tlv);

		public void onRequestFinalConfirm();

		public void onRequestDisplayText(DisplayText displayText);

		public void onReturnTransactionResult(TransactionResult transactionResult);
	}
}

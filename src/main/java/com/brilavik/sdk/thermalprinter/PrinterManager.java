/*
 * Keeps one printer object that is chosen by model code and connection kind, and checks the
 * arguments of each public call before handing it to that object. Callers must connect before
 * printing. Until then, or after disconnect, the print and control methods throw -12. Timeouts,
 * country set and code page live in this object. They are given to each new printer at
 * construction and pushed to the live printer when changed, so they survive a reconnect. Printer
 * discovery runs through a separate port manager that each startDiscoveryPrinter call replaces.
 */
package com.brilavik.sdk.thermalprinter;

import android.content.Context;
import android.os.Build;

import com.brilavik.sdk.thermalprinter.port.BluetoothManager;
import com.brilavik.sdk.thermalprinter.port.ManagerBase;
import com.brilavik.sdk.thermalprinter.port.TcpManager;
import com.brilavik.sdk.thermalprinter.printer.DPU_S245;
import com.brilavik.sdk.thermalprinter.printer.DPU_S445;
import com.brilavik.sdk.thermalprinter.printer.PrinterBase;
import com.brilavik.sdk.thermalprinter.printer.RP_D10;
import com.brilavik.sdk.thermalprinter.printer.RP_E10;
import com.brilavik.sdk.thermalprinter.printerenum.BarcodeSymbol;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterBold;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterFont;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterReverse;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterScale;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterUnderline;
import com.brilavik.sdk.thermalprinter.printerenum.CuttingMethod;
import com.brilavik.sdk.thermalprinter.printerenum.DrawerNum;
import com.brilavik.sdk.thermalprinter.printerenum.ErrorCorrection;
import com.brilavik.sdk.thermalprinter.printerenum.HriPosition;
import com.brilavik.sdk.thermalprinter.printerenum.ModuleSize;
import com.brilavik.sdk.thermalprinter.printerenum.NwRatio;
import com.brilavik.sdk.thermalprinter.printerenum.Pdf417Symbol;
import com.brilavik.sdk.thermalprinter.printerenum.PrintAlignment;
import com.brilavik.sdk.thermalprinter.printerenum.PulseWidth;
import com.brilavik.sdk.thermalprinter.printerenum.QrModel;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterManager {

	/**
	 * Model codes accepted by connect; setPrinterModel rejects any other value with -9999 before a
	 * printer object is built.
	 */
	public static final int PRINTER_MODEL_DPU_S245 = 0x11C;
	public static final int PRINTER_MODEL_DPU_S445 = 0x119;
	public static final int PRINTER_MODEL_RP_E10 = 0x123;
	public static final int PRINTER_MODEL_RP_D10 = 0x127;

	/**
	 * Reported by getPrinterModel until a connect call records another model.
	 */
	public static final int PRINTER_MODEL_DEFAULT = PRINTER_MODEL_DPU_S245;

	/**
	 * Recorded by whichever connect overload last ran; resetPrinter reads it, and RP_D10 receives
	 * it in its constructor.
	 */
	public static final int PRINTER_TYPE_BLUETOOTH = 0;
	public static final int PRINTER_TYPE_USB = 1;
	public static final int PRINTER_TYPE_TCP = 2;

	/**
	 * Ids passed unchanged to getPrinterResponse; nothing in this class interprets them.
	 */
	public static final int PRINTER_RESPONSE_REQUEST = 0;
	public static final int PRINTER_RESPONSE_USER_AREA = 1;
	public static final int PRINTER_RESPONSE_ARRANGE_USER_AREA = 2;
	public static final int PRINTER_RESPONSE_NV_GRAPHICS = 3;
	public static final int PRINTER_RESPONSE_KEY_CODE = 4;
	public static final int PRINTER_RESPONSE_BATTERY_STATUS = 5;
	public static final int PRINTER_RESPONSE_EXTERNAL_RAM = 6;

	/**
	 * Codes accepted by setInternationalCharacter; values 13 to 16 are absent, so passing them
	 * leaves the setting as it was.
	 */
	public static final int COUNTRY_USA = 0;
	public static final int COUNTRY_FRANCE = 1;
	public static final int COUNTRY_GERMANY = 2;
	public static final int COUNTRY_ENGLAND = 3;
	public static final int COUNTRY_DENMARK_1 = 4;
	public static final int COUNTRY_SWEDEN = 5;
	public static final int COUNTRY_ITALY = 6;
	public static final int COUNTRY_SPAIN = 7;
	public static final int COUNTRY_JAPAN = 8;
	public static final int COUNTRY_NORWAY = 9;
	public static final int COUNTRY_DENMARK_2 = 10;
	public static final int COUNTRY_SPAIN_2 = 11;
	public static final int COUNTRY_LATIN_AMERICA = 12;
	public static final int COUNTRY_ARABIA = 17;

	/**
	 * Code pages accepted by setCodePage; only KATAKANA and 1252 also update the last mobile code
	 * page.
	 */
	public static final int CODE_PAGE_1251 = 46;
	public static final int CODE_PAGE_KATAKANA = 1;
	public static final int CODE_PAGE_1252 = 16;
	public static final int CODE_PAGE_864 = 37;
	public static final int CODE_PAGE_1250 = 45;
	public static final int CODE_PAGE_1253 = 47;
	public static final int CODE_PAGE_1254 = 48;

	public static final int BARCODE_HEIGHT_DEFAULT = 162;

	public static final int PDF417_MODULE_HEIGHT_DEFAULT = 10;
	public static final int PDF417_ROW_AUTO = 0;
	public static final int PDF417_COLUMN_AUTO = 0;

	/**
	 * Limits are inclusive, and an out-of-range value is replaced by the default rather than
	 * clamped. For example, setSendTimeout(50) stores 10000, not 100. The socket keeping default
	 * equals its maximum.
	 */
	private static final int RECEIVE_TIMEOUT_MIN = 100;
	private static final int RECEIVE_TIMEOUT_DEFAULT = 10000;
	private static final int RECEIVE_TIMEOUT_MAX = (90 * 1000);
	private static final int SEND_TIMEOUT_MIN = 100;
	private static final int SEND_TIMEOUT_DEFAULT = 10000;
	private static final int SEND_TIMEOUT_MAX = (90 * 1000);
	private static final int SOCKET_KEEPING_TIME_MIN = 60000;
	private static final int SOCKET_KEEPING_TIME_DEFAULT =  5 * 60000;
	private static final int SOCKET_KEEPING_TIME_MAX = 5 * 60000;

	/**
	 * Requires exactly six two-digit hex groups joined by colons, in either letter case and with
	 * nothing around them. A dash-separated form does not match, so connect(int, String) treats it
	 * as a TCP address.
	 */
	public static final String BLUETOOTH_ADDRES_REGEX = "^([0-9A-Fa-f]{2}[:]){5}[0-9A-Fa-f]{2}$";

	/**
	 * Null means no printer object. A connect call sets it before opening the port, so a failed
	 * open leaves an unconnected object here; the already-open guard still lets a later connect
	 * replace it.
	 */
	private PrinterBase mPrinter = null;

	/**
	 * Stays null until the first discovery call; cancelDiscoveryPrinter checks for that null.
	 */
	private ManagerBase mPortManager = null;

	/**
	 * Kept here rather than only in the printer, so each new printer object is built with the
	 * latest values.
	 */
	private int mSendTimeout = SEND_TIMEOUT_DEFAULT;
	private int mReceiveTimeout = RECEIVE_TIMEOUT_DEFAULT;
	private int mSocketKeepingTime = SOCKET_KEEPING_TIME_DEFAULT;

	/**
	 * The current country and code page, plus the last values set from the subsets that also
	 * update the mobile copies. Only the DPU constructors receive those copies.
	 */
	private int mInternationalCharacter;
	private int mCodePage;
	private int mLastMobileInternationalCharacter;
	private int mLastMobileCodePage;
	private int mPrinterModel;
	private int mPortType;

	private static final int INTERNATIONAL_CHARACTER_JAPAN_DEFAULT = COUNTRY_JAPAN;
	private static final int INTERNATIONAL_CHARACTER_OTHER_DEFAULT = COUNTRY_USA;
	private static final int CODE_PAGE_JAPAN_DEFAULT = CODE_PAGE_KATAKANA;
	private static final int CODE_PAGE_OTHER_DEFAULT = CODE_PAGE_1252;

	/**
	 * Compared with Build.VERSION.SDK_INT; API level 12 is where Android's USB host API first
	 * appears.
	 */
	private static final int USB_SUPPORT_VERSION = 12;

	/**
	 * Picks Japanese defaults only for an exact Locale.JAPAN match. Locale.equals compares
	 * language, country and variant, so a plain Japanese locale with no country gets the USA/1252
	 * defaults.
	 */
	public PrinterManager() {
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			mInternationalCharacter = INTERNATIONAL_CHARACTER_JAPAN_DEFAULT;
			mCodePage = CODE_PAGE_JAPAN_DEFAULT;
		} else {
			mInternationalCharacter = INTERNATIONAL_CHARACTER_OTHER_DEFAULT;
			mCodePage = CODE_PAGE_OTHER_DEFAULT;
		}
		// Both mobile copies start out equal to the current values, so the DPU models get matching
		// pairs until a setter changes one of them.
		mLastMobileInternationalCharacter = mInternationalCharacter;
		mLastMobileCodePage = mCodePage;
		mPrinterModel = PRINTER_MODEL_DEFAULT;
		mPortType = PRINTER_TYPE_BLUETOOTH;
	}

	/**
	 * Chooses the transport from the address format and allows only certain model/transport pairs:
	 * DPU models over Bluetooth, RP models over TCP. The model and port type are recorded before
	 * the pairing is checked, so a rejected pairing still changes getPrinterModel and getPortType.
	 */
	public void connect(int printerModel, String address) throws PrinterException {
		if ((address == null) || (address.length() == 0)) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:address is null or 0.");
		}
		// Only a connected object blocks the call; a leftover unconnected object is simply
		// replaced below.
		if ((mPrinter != null) && (mPrinter.isConnect() == true)) {
			throw new PrinterException(-11, "Port already open.");
		}

		// setPrinterModel already throws for unknown models, so the switch's default case repeats
		// that check.
		setPrinterModel(printerModel);

		boolean isBluetooth = isBluetoothAddress(address);

		if (isBluetooth == true) {
			setPortType(PRINTER_TYPE_BLUETOOTH);
		} else {
			setPortType(PRINTER_TYPE_TCP);
		}

		// DPU models take both the current and the last mobile country and code page; RP_E10 takes
		// only the current ones.
		switch (printerModel) {
		case PRINTER_MODEL_DPU_S445:
			if (isBluetooth == true) {
				mPrinter = new DPU_S445(mSendTimeout, mReceiveTimeout, mSocketKeepingTime,
										mInternationalCharacter, mLastMobileInternationalCharacter,
										mCodePage, mLastMobileCodePage);
			} else {
				throw new PrinterException(-1,
									"The port which cannot be used was specified.");
			}
			break;
		case PRINTER_MODEL_DPU_S245:
			if (isBluetooth == true) {
				mPrinter = new DPU_S245(mSendTimeout, mReceiveTimeout, mSocketKeepingTime,
										mInternationalCharacter, mLastMobileInternationalCharacter,
										mCodePage, mLastMobileCodePage);
			} else {
				throw new PrinterException(-1,
									"The port which cannot be used was specified.");
			}
			break;
		case PRINTER_MODEL_RP_E10:
			if (isBluetooth == false) {
				mPrinter = new RP_E10(mSendTimeout, mReceiveTimeout, mSocketKeepingTime,
									mInternationalCharacter, mCodePage);
			} else {
				throw new PrinterException(-1,
									"The port which cannot be used was specified.");
			}
			break;
		case PRINTER_MODEL_RP_D10:
			if (isBluetooth == false) {
				// RP_D10 also receives the port type, which here is always TCP because the
				// Bluetooth case throws.
				mPrinter = new RP_D10(mSendTimeout, mReceiveTimeout, mSocketKeepingTime,
									mInternationalCharacter, mCodePage, mPortType);
			} else {
				throw new PrinterException(-1,
										"The port which cannot be used was specified.");
			}
			break;
		default:
			throw new PrinterException(-9999,
					"Parameter is invalid.:printerModel=" + printerModel);
		}

		// Bluetooth connections from this overload always ask for a secure link.
		if (isBluetooth == true) {
			mPrinter.connect(printerModel, address, true);
		} else {
			mPrinter.connect(printerModel, address);
		}
	}

	/**
	 * Treats the address as Bluetooth without matching it against the regex, and allows all four
	 * models. The first overload instead refuses RP models over Bluetooth.
	 */
	public void connect(int printerModel, String address, boolean secure) throws PrinterException {
		if ((address == null) || (address.length() == 0)) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:address is null or 0.");
		}
		if ((mPrinter != null) && (mPrinter.isConnect() == true)) {
			throw new PrinterException(-11, "Port already open.");
		}

		setPrinterModel(printerModel);
		setPortType(PRINTER_TYPE_BLUETOOTH);

		switch (printerModel) {
		case PRINTER_MODEL_DPU_S445:
			mPrinter = new DPU_S445(mSendTimeout, mReceiveTimeout, mSocketKeepingTime,
									mInternationalCharacter, mLastMobileInternationalCharacter,
									mCodePage, mLastMobileCodePage);
			break;
		case PRINTER_MODEL_DPU_S245:
			mPrinter = new DPU_S245(mSendTimeout, mReceiveTimeout, mSocketKeepingTime,
									mInternationalCharacter, mLastMobileInternationalCharacter,
									mCodePage, mLastMobileCodePage);
			break;
		case PRINTER_MODEL_RP_E10:
			mPrinter = new RP_E10(mSendTimeout, mReceiveTimeout, mSocketKeepingTime,
								mInternationalCharacter, mCodePage);
			break;
		case PRINTER_MODEL_RP_D10:
			mPrinter = new RP_D10(mSendTimeout, mReceiveTimeout, mSocketKeepingTime,
								mInternationalCharacter, mCodePage, mPortType);
			break;
		default:
			throw new PrinterException(-9999,
					"Parameter is invalid.:printerModel=" + printerModel);
		}

		mPrinter.connect(printerModel, address, secure);
	}

	/**
	 * Checks run in this order: null context, then Android version, then already open. On an old
	 * device the call therefore fails with -1 even if a port is open.
	 */
	public void connect(int printerModel, Context context) throws PrinterException {
		if (context == null) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:activity is null.");
		}
		if (Build.VERSION.SDK_INT < USB_SUPPORT_VERSION) {
			throw new PrinterException(-1, "Failed to get handle.");
		}
		if ((mPrinter != null) && (mPrinter.isConnect() == true)) {
			throw new PrinterException(-11, "Port already open.");
		}

		setPrinterModel(printerModel);
		setPortType(PRINTER_TYPE_USB);

		switch (printerModel) {
		case PRINTER_MODEL_DPU_S445:
			mPrinter = new DPU_S445(mSendTimeout, mReceiveTimeout, mSocketKeepingTime,
									mInternationalCharacter, mLastMobileInternationalCharacter,
									mCodePage, mLastMobileCodePage);
			break;
		case PRINTER_MODEL_DPU_S245:
			mPrinter = new DPU_S245(mSendTimeout, mReceiveTimeout, mSocketKeepingTime,
									mInternationalCharacter, mLastMobileInternationalCharacter,
									mCodePage, mLastMobileCodePage);
			break;
		case PRINTER_MODEL_RP_E10:
			mPrinter = new RP_E10(mSendTimeout, mReceiveTimeout, mSocketKeepingTime,
								mInternationalCharacter, mCodePage);
			break;
		case PRINTER_MODEL_RP_D10:
			mPrinter = new RP_D10(mSendTimeout, mReceiveTimeout, mSocketKeepingTime,
								mInternationalCharacter, mCodePage, mPortType);
			break;
		default:
			throw new PrinterException(-9999,
					"Parameter is invalid.:printerModel=" + printerModel);
		}

		mPrinter.connect(printerModel, context);
	}

	/**
	 * The reference is cleared only when the printer's disconnect returns normally. If that call
	 * throws, the object stays and later calls still reach it.
	 */
	public void disconnect() throws PrinterException {
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}

		mPrinter.disconnect();

		mPrinter = null;
	}

	/**
	 * The empty-text check comes before the port check, so empty text with no printer gives -101,
	 * not -12.
	 */
	public void sendText(String text) throws PrinterException {
		if ((text == null) || (text.length() == 0)) {
			throw new PrinterException(-101,
					"The data whose data size is 0 byte was specified.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.sendText(text);
	}

	/**
	 * Shorter form without reverse and alignment. The enum arguments are forwarded unchecked,
	 * including null.
	 */
	public void sendTextEx(String text, CharacterBold bold, CharacterUnderline underline,
			CharacterFont font, CharacterScale scale) throws PrinterException {
		if ((text == null) || (text.length() == 0)) {
			throw new PrinterException(-101,
					"The data whose data size is 0 byte was specified.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.sendTextEx(text, bold, underline, font, scale);

	}

	public void sendTextEx(String text, CharacterBold bold, CharacterUnderline underline,
			CharacterReverse reverse, CharacterFont font, CharacterScale scale, PrintAlignment alignment)
			throws PrinterException {
		if ((text == null) || (text.length() == 0)) {
			throw new PrinterException(-101,
					"The data whose data size is 0 byte was specified.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.sendTextEx(text, bold, underline, reverse, font, scale, alignment);
	}

	/**
	 * Only the data is checked here; height and the enum arguments go to the printer as given.
	 */
	public void printBarcode(BarcodeSymbol symbology, String data, ModuleSize module, int height,
			HriPosition hriPos, CharacterFont hriFont, PrintAlignment alignment) throws PrinterException {
		if ((data == null) || (data.length() == 0)) {
			throw new PrinterException(-101,
					"The data whose data size is 0 byte was specified.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}

		mPrinter.printBarcode(symbology, data, module, height, hriPos, hriFont, alignment);
	}

	public void printBarcode(BarcodeSymbol symbology, String data, ModuleSize module, int height,
			HriPosition hriPos, CharacterFont hriFont, PrintAlignment alignment, NwRatio ratio)
			throws PrinterException {
		if ((data == null) || (data.length() == 0)) {
			throw new PrinterException(-101,
					"The data whose data size is 0 byte was specified.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}

		mPrinter.printBarcode(symbology, data, module, height, hriPos, hriFont, alignment, ratio);
	}

	/**
	 * Byte form of the barcode call, with the same empty-data rule applied to the array length.
	 */
	public void printBarcode(BarcodeSymbol symbology, byte[] data, ModuleSize module, int height,
			HriPosition hriPos, CharacterFont hriFont, PrintAlignment alignment) throws PrinterException {
		if ((data == null) || (data.length == 0)) {
			throw new PrinterException(-101,
					"The data whose data size is 0 byte was specified.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}

		mPrinter.printBarcode(symbology, data, module, height, hriPos, hriFont, alignment);
	}

	/**
	 * Same as the full form with the symbol fixed to PDF417_STANDARD.
	 */
	public void printPDF417(String data, ErrorCorrection level, int symbolRow, int symbolColum,
			ModuleSize module, int dotCol, PrintAlignment alignment) throws PrinterException
	{
		printPDF417(data, level, symbolRow, symbolColum, module, dotCol, alignment,
						Pdf417Symbol.PDF417_STANDARD);
	}

	public void printPDF417(String data, ErrorCorrection level, int symbolRow, int symbolColum,
			ModuleSize module, int dotCol, PrintAlignment alignment, Pdf417Symbol symbol) throws PrinterException {
		if ((data == null) || (data.length() == 0)) {
			throw new PrinterException(-101,
					"The data whose data size is 0 byte was specified.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}

		mPrinter.printPDF417(data, level, symbolRow, symbolColum, module, dotCol, alignment, symbol);
	}

	public void printQRcode(String data, ErrorCorrection level, ModuleSize module,
			PrintAlignment alignment) throws PrinterException {
		if ((data == null) || (data.length() == 0)) {
			throw new PrinterException(-101,
					"The data whose data size is 0 byte was specified.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}

		mPrinter.printQRcode(data, level, module, alignment);
	}

	/**
	 * Adds a QR model argument; otherwise checked the same way as the four-argument form.
	 */
	public void printQRcode(String data, ErrorCorrection level, ModuleSize module,
			PrintAlignment alignment, QrModel model) throws PrinterException {
		if ((data == null) || (data.length() == 0)) {
			throw new PrinterException(-101,
					"The data whose data size is 0 byte was specified.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}

		mPrinter.printQRcode(data, level, module, alignment, model);
	}

	/**
	 * No argument checks; a null cutting method is passed on as is.
	 */
	public void cutPaper(CuttingMethod cutMethod) throws PrinterException {
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.cutPaper(cutMethod);
	}

	public void openDrawer(DrawerNum num, PulseWidth onTime) throws PrinterException {
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.openDrawer(num, onTime);
	}

	/**
	 * The on and off times are not range-checked here.
	 */
	public void buzzer(int onTime, int offTime) throws PrinterException {
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.buzzer(onTime, offTime);
	}

	public void sendBinary(byte[] data) throws PrinterException {
		if ((data == null) || (data.length == 0)) {
			throw new PrinterException(-101,
					"The data whose data size is 0 byte was specified.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.sendBinary(data);
	}

	/**
	 * Only rejects a null or empty name; whether the file exists is left to the printer object.
	 */
	public void sendDataFile(String fileName) throws PrinterException {
		if ((fileName == null) || (fileName.length() == 0)) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:fileName is null or 0.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.sendDataFile(fileName);
	}

	public void sendDataFile(String fileName, PrintAlignment align) throws PrinterException {
		if ((fileName == null) || (fileName.length() == 0)) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:fileName is null or 0.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.sendDataFile(fileName, align);
	}

	/**
	 * The first element is zeroed before the port check, so a caller sees 0 there even when -12 is
	 * thrown. Other elements are left untouched.
	 */
	public void getStatus(int[] buffer) throws PrinterException {
		if ((buffer == null) || (buffer.length == 0)) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:buffer is null or 0.");
		}

		buffer[0] = 0;
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.getStatus(buffer);
	}

	public void abort() throws PrinterException {
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.abort();
	}

	/**
	 * The numeric id is forwarded without a range check.
	 */
	public void registerLogo(String fileName, int id) throws PrinterException {
		if ((fileName == null) || (fileName.length() == 0)) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:fileName is null or 0.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.registerLogo(fileName, id);
	}

	/**
	 * Builds the logo key from the first two bytes of id in the platform default charset (UTF-8 on
	 * Android) and ignores the rest. For example, "A1" gives 65 and 49. A single "é" also passes,
	 * giving -61 and -87, because Java bytes are signed.
	 */
	public void registerLogo(String fileName, String id) throws PrinterException {
		if ((fileName == null) || (fileName.length() == 0)) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:fileName is null or 0.");
		}
		if ((id == null) || (id.length() == 0)) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:id is null or 0.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}

		byte[] strBytes = id.getBytes();
		if (strBytes.length < 2) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:id =" + id);
		}

		int first = strBytes[0];
		int second = strBytes[1];
		mPrinter.registerLogo(fileName, first, second);
	}

	public void printLogo(int id) throws PrinterException {
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.printLogo(id);
	}

	/**
	 * The two-byte length is only validated; the printer receives the string itself, not the two
	 * bytes.
	 */
	public void printLogo(String id, PrintAlignment align) throws PrinterException {
		if ((id == null) || (id.length() == 0)) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:id is null or 0.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		byte[] strBytes = id.getBytes();
		if (strBytes.length < 2) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:id =" + id);
		}
		mPrinter.printLogo(id, align);
	}

	public void unregisterLogo(int id) throws PrinterException {
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.unregisterLogo(id);
	}

	/**
	 * Same length rule as printLogo(String, PrintAlignment); the whole string is forwarded.
	 */
	public void unregisterLogo(String id) throws PrinterException {
		if ((id == null) || (id.length() == 0)) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:id is null or 0.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		byte[] strBytes = id.getBytes();
		if (strBytes.length < 2) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:id =" + id);
		}
		mPrinter.unregisterLogo(id);
	}

	/**
	 * The id is forwarded unchecked; only the file name is validated here.
	 */
	public void registerStyleSheet(String fileName, int id) throws PrinterException {
		if ((fileName == null) || (fileName.length() == 0)) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:fileName is null or 0.");
		}
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.registerStyleSheet(fileName, id);
	}

	public void unregisterStyleSheet(int id) throws PrinterException {
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.unregisterStyleSheet(id);
	}

	/**
	 * Allowed only when the last connect used USB or TCP; a Bluetooth session gets -1 even while
	 * connected.
	 */
	public void resetPrinter() throws PrinterException {
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		// mPortType reflects the most recent connect call, including one that failed after
		// recording its port type.
		if ((mPortType == PRINTER_TYPE_USB) || (mPortType == PRINTER_TYPE_TCP)) {
			mPrinter.resetPrinter();
		} else {
			throw new PrinterException(-1,
								"The port which cannot be used was specified.");
		}
	}

	/**
	 * On any PrinterException, including the null and port checks here, the caller's buffer is
	 * reset before the exception is rethrown. Other exception types pass through without resetting
	 * it.
	 */
	public void getPrinterResponse(int id, Object buffer) throws PrinterException {
		try {
			if (buffer == null) {
				throw new PrinterException(-9999,
						"Parameter is invalid.:buffer is null or 0.");
			}
			if (mPrinter == null) {
				throw new PrinterException(-12, "Port closed.");
			}
			mPrinter.getPrinterResponse(id, buffer);
		} catch (PrinterException ex) {
			// An int[] buffer gets only its first element zeroed; an empty array is left alone.
			if (buffer instanceof int[]) {
				int[] arrayInfo = (int[]) buffer;
				if (arrayInfo.length > 0) {
					arrayInfo[0] = 0;
				}
			} else if (buffer instanceof ArrayList<?>) {
				// The unchecked cast does not matter for clear(), which empties the list whatever
				// its element type. Other buffer types, including null, are left unchanged.
				ArrayList<?> list = (ArrayList<?>)buffer;
				// ここの型推論は解決できない
				@SuppressWarnings("unchecked")
				ArrayList<String> strArray = (ArrayList<String>)list;
				strArray.clear();
			}
			throw ex;
		}
	}

	/**
	 * Starts Bluetooth discovery with a new manager each time. cancelDiscoveryPrinter and
	 * getFoundPrinter then act only on the manager from the latest call.
	 */
	public void startDiscoveryPrinter(PrinterListener listener, Context context) throws PrinterException {
		if (context == null) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:context is null.");
		}
		mPortManager = new BluetoothManager(BluetoothManager.SPP);

		mPortManager.startDiscoveryPrinter(listener, context);
	}

	/**
	 * Zero is accepted for both retry and timeout; only negative values are rejected.
	 */
	public void startDiscoveryPrinter(PrinterListener listener, int retry, int timeout) throws PrinterException {
		if (retry < 0) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:retry is invalid.");
		}
		if (timeout < 0) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:timeout is invalid.");
		}
		mPortManager = new TcpManager(0);

		mPortManager.startDiscoveryPrinter(listener, retry, timeout);
	}

	/**
	 * Does nothing when no discovery has been started.
	 */
	public void cancelDiscoveryPrinter() {
		if (mPortManager != null) {
			mPortManager.cancelDiscoveryPrinter();
		}
	}

	/**
	 * Returns the list held by the manager from the most recent discovery call.
	 */
	public ArrayList<PrinterInfo> getFoundPrinter() {
		return mPortManager.getFoundPrinter();
	}

	/**
	 * Zeroes the first byte before the port check, the same way getStatus treats its buffer.
	 */
	public void getFunctionSetting(byte[] buffer) throws PrinterException {
		if ((buffer == null) || (buffer.length == 0)) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:buffer is null or 0.");
		}

		buffer[0] = 0;
		if (mPrinter == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		mPrinter.getFunctionSetting(buffer);
	}

	public int getSendTimeout() {
		return mSendTimeout;
	}

	/**
	 * Stores the checked value, then applies it to a live printer object. Without one, it takes
	 * effect at the next connect. For example, 95000 exceeds 90000, so 10000 is stored.
	 */
	public void setSendTimeout(int timeout) {
		if ((timeout < SEND_TIMEOUT_MIN) || (timeout > SEND_TIMEOUT_MAX)) {
			mSendTimeout = SEND_TIMEOUT_DEFAULT;
		} else {
			mSendTimeout = timeout;
		}

		if (mPrinter != null) {
			mPrinter.setSendTimeout(mSendTimeout);
		}
	}

	public int getReceiveTimeout() {
		return mReceiveTimeout;
	}

	/**
	 * Same rule as the send timeout: 100 to 90000 is kept, anything else becomes 10000.
	 */
	public void setReceiveTimeout(int timeout) {
		if ((timeout < RECEIVE_TIMEOUT_MIN) || (timeout > RECEIVE_TIMEOUT_MAX)) {
			mReceiveTimeout = RECEIVE_TIMEOUT_DEFAULT;
		} else {
			mReceiveTimeout = timeout;
		}

		if (mPrinter != null) {
			mPrinter.setReceiveTimeout(mReceiveTimeout);
		}
	}

	public int getSocketKeepingTime() {
		return mSocketKeepingTime;
	}

	/**
	 * Accepts 60000 to 300000. Because the default equals the maximum, a value that is too small,
	 * such as 30000, is stored as 300000.
	 */
	public void setSocketKeepingTime(int timeout) {
		if ((timeout < SOCKET_KEEPING_TIME_MIN) || (timeout > SOCKET_KEEPING_TIME_MAX)) {
			mSocketKeepingTime = SOCKET_KEEPING_TIME_DEFAULT;
		} else {
			mSocketKeepingTime = timeout;
		}

		if (mPrinter != null) {
			mPrinter.setSocketKeepingTime(mSocketKeepingTime);
		}
	}

	public int getInternationalCharacter() {
		return mInternationalCharacter;
	}

	/**
	 * Unknown codes are ignored silently. Codes 0 to 12 also update the mobile copy, while 17
	 * updates only the current value.
	 */
	public void setInternationalCharacter(int countryCode) {
		switch (countryCode) {
		case COUNTRY_USA:
		case COUNTRY_FRANCE:
		case COUNTRY_GERMANY:
		case COUNTRY_ENGLAND:
		case COUNTRY_DENMARK_1:
		case COUNTRY_SWEDEN:
		case COUNTRY_ITALY:
		case COUNTRY_SPAIN:
		case COUNTRY_JAPAN:
		case COUNTRY_NORWAY:
		case COUNTRY_DENMARK_2:
		case COUNTRY_SPAIN_2:
		case COUNTRY_LATIN_AMERICA:
			mLastMobileInternationalCharacter = countryCode;
			//$FALL-THROUGH$
		case COUNTRY_ARABIA:
			mInternationalCharacter = countryCode;
			// With a printer object present, its return value replaces the stored code, so
			// getInternationalCharacter may report something other than the code passed in. The
			// mobile copy is not sent to the live printer; it reaches only DPU objects built at
			// the next connect.
			if (mPrinter != null) {
				mInternationalCharacter = mPrinter.setInternationalCharacter(countryCode);
			}
			break;
		default:
			break;
		}
	}

	public int getCodePage() {
		return mCodePage;
	}

	/**
	 * Works like setInternationalCharacter: unlisted codes are ignored, and KATAKANA and 1252 fall
	 * through after also updating the mobile copy.
	 */
	public void setCodePage(int code) {
		switch (code) {
		case CODE_PAGE_KATAKANA:
		case CODE_PAGE_1252:
			mLastMobileCodePage = code;
			//$FALL-THROUGH$
		case CODE_PAGE_864:
		case CODE_PAGE_1250:
		case CODE_PAGE_1251:
		case CODE_PAGE_1253:
		case CODE_PAGE_1254:
			mCodePage = code;
			// The printer's returned code page overrides the requested one while a printer object
			// exists.
			if (mPrinter != null) {
				mCodePage = mPrinter.setCodePage(code);
			}
			break;
		default:
			break;
		}

	}

	public int getPrinterModel() {
		return mPrinterModel;
	}

	/**
	 * Throws -9999 for an unknown model without changing the stored model.
	 */
	private void setPrinterModel(int model) throws PrinterException {
		switch (model) {
		case PRINTER_MODEL_DPU_S445:
		case PRINTER_MODEL_DPU_S245:
		case PRINTER_MODEL_RP_E10:
		case PRINTER_MODEL_RP_D10:
			mPrinterModel = model;
			break;
		default:
			throw new PrinterException(-9999,
					"Parameter is invalid.:printerModel=" + model);
		}
	}

	public int getPortType() {
		return mPortType;
	}

	private void setPortType(int type) {
		mPortType = type;
	}

	/**
	 * Reports false when no printer object exists; otherwise the printer object's own connection
	 * state decides.
	 */
	public boolean isConnect() {
		return (mPrinter == null) ? false : mPrinter.isConnect();
	}

	private boolean isBluetoothAddress(String address) {

		// The pattern is compiled on every call, and matches() requires the whole address to fit
		// it rather than a substring.
		Pattern p = Pattern.compile(BLUETOOTH_ADDRES_REGEX);
		Matcher m = p.matcher(address);

		return m.matches();
	}
}

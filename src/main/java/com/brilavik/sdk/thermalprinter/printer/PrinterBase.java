package com.brilavik.sdk.thermalprinter.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.port.BluetoothManager;
import com.brilavik.sdk.thermalprinter.port.ManagerBase;
import com.brilavik.sdk.thermalprinter.port.TcpManager;
import com.brilavik.sdk.thermalprinter.port.UsbManager;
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
import com.brilavik.sdk.thermalprinter.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shared driver for Seiko thermal printers. It checks parameters, streams data through a port
 * manager, and brackets every API call with preprocessor and postprocessor. Subclasses supply the
 * command bytes, the text encoding and the model-specific limits.
 */
public abstract class PrinterBase {

	// charset
	public static final String CHARSET_SHIFT_JIS = "SJIS";
	public static final String CHARSET_CODE_PAGE_1250 = "Cp1250";
	public static final String CHARSET_CODE_PAGE_1251 = "Cp1251";
	public static final String CHARSET_CODE_PAGE_1252 = "Cp1252";
	public static final String CHARSET_CODE_PAGE_1253 = "Cp1253";
	public static final String CHARSET_CODE_PAGE_1254 = "Cp1254";
	public static final String CHARSET_CODE_PAGE_864 = "Cp864";

	// API ID
	public static final int API_ID_CONNECT = 1;
	public static final int API_ID_DISCONNECT = 2;
	public static final int API_ID_SEND_TEXT = 3;
	public static final int API_ID_SEND_BINARY = 4;
	public static final int API_ID_SEND_DATA_FILE = 5;
	public static final int API_ID_GET_STATUS = 6;
	public static final int API_ID_ABORT = 7;
	public static final int API_ID_REGISTER_LOGO = 8;
	public static final int API_ID_UNREGISTER_LOGO = 9;
	public static final int API_ID_REGISTER_STYLE_SHEET = 10;
	public static final int API_ID_UNREGISTER_STYLE_SHEET = 11;
	public static final int API_ID_RESET_PRINTER = 12;
	public static final int API_ID_GET_PRINTER_RESPONSE = 13;
	public static final int API_ID_SEND_TEXT_EX = 14;
	public static final int API_ID_PRINT_BARCODE = 15;
	public static final int API_ID_PRINT_PDF417 = 16;
	public static final int API_ID_PRINT_QRCODE = 17;
	public static final int API_ID_PRINT_LOGO = 18;
	public static final int API_ID_CUT_PAPER = 19;
	public static final int API_ID_OPEN_DRAWER = 20;
	public static final int API_ID_BUZZER = 21;
	public static final int API_ID_GET_FUNCTION_SETTING = 22;

	// Constant
	public static final int MAX_TEXT_SIZE = 16384;
	public static final int MAX_BINARY_SIZE = 16384;
	/**
	 * Files larger than this are refused. 1024 * 1024 is 1048576 bytes.
	 */
	private static final int MAX_FILE_SIZE = 1024 * 1024;
	/**
	 * Used by abort() when no image is in flight, which means 102 chunks of 10240 bytes plus 4096.
	 */
	private static final int MAX_ABORT_SIZE = 1024 * 1024;
	/**
	 * Chunk size for file streaming and abort padding.
	 */
	private static final int MAX_SEND_BUFFER_SIZE = 10240;
	public static final int MAX_FUNCTION_SETTING_SIZE = 254;
	public static final int MAX_QRCODE_SIZE = 7089;

	// Filter extension
	private static final String FILE_EXTENSION_TEXT = "txt";
	private static final String FILE_EXTENSION_BINARY1 = "bin";
	private static final String FILE_EXTENSION_BINARY2 = "dat";
	protected static final String FILE_EXTENSION_JPEG1 = "jpg";
	protected static final String FILE_EXTENSION_JPEG2 = "jpeg";
	protected static final String FILE_EXTENSION_BITMAP = "bmp";
	private static final String FILE_EXTENSION_HTML1 = "htm";
	private static final String FILE_EXTENSION_HTML2 = "html";
	private static final String FILE_EXTENSION_CSS = "css";

	// Buzzer
	private static final int BUZZER_TIME_MIN = 0;
	/**
	 * Buzzer on and off times share this 0 to 510 inclusive range.
	 */
	private static final int BUZZER_TIME_MAX = 510;

	// User area
	private static final int USER_AREA_CLEARS = 0;
	/**
	 * Last parameter of the user-area command: 0 releases an entry and 1 registers one.
	 */
	private static final int USER_AREA_REGISTERS = 1;
	private static final int USER_AREA_OPTIONAL_FONTS = 2;
	private static final int USER_AREA_STAMP = 3;
	private static final int USER_AREA_ROUTINE_FORMAT = 4;
	private static final int USER_AREA_ROUTINE_PARAMETER = 5;
	private static final int USER_AREA_DOWNLOADED_CHARACTERS = 0;
	private static final int USER_AREA_USER_DEFINED_USER_AREA_DOWNLOADED_CHARACTERS = 1;

	// Barcode
	protected static final int BARCODE_MAX_LENGTH = 255;
	protected static final int BARCODE_HEIGHT_MIN = 1;
	protected static final int BARCODE_HEIGHT_MAX = 255;
	protected static final int BARCODE_JAN13_LENGTH_1 = 12;
	protected static final int BARCODE_JAN13_LENGTH_2 = 13;
	/**
	 * The add-on lengths are the JAN13 lengths plus 2 or 5 add-on digits: 12+2, 13+2, 12+5 and
	 * 13+5.
	 */
	protected static final int BARCODE_JAN13_ADDON_LENGTH_1 = 14;
	protected static final int BARCODE_JAN13_ADDON_LENGTH_2 = 15;
	protected static final int BARCODE_JAN13_ADDON_LENGTH_3 = 17;
	protected static final int BARCODE_JAN13_ADDON_LENGTH_4 = 18;
	protected static final int BARCODE_JAN8_LENGTH_1 = 7;
	protected static final int BARCODE_JAN8_LENGTH_2 = 8;
	protected static final int BARCODE_UPC_LENGTH_1 = 11;
	protected static final int BARCODE_UPC_LENGTH_2 = 12;
	protected static final int CODE128_DATA_CODE_MIN = 0;
	protected static final int CODE128_DATA_CODE_MAX = 102;
	protected static final int CODE128_STOP_CODE_MIN = 103;
	protected static final int CODE128_START_CODE_MIN = 103;
	protected static final int CODE128_START_CODE_MAX = 105;
	protected static final int CODE93_DATA_CODE_MIN = 0;
	protected static final int CODE93_DATA_CODE_MAX = 46;
	protected static final int CODE93_STOP_CODE_MIN = 47;
	/**
	 * CODE39 data may hold only digits, capitals, space and $ % + - . /, at least one character.
	 */
	protected static final String REGEX_CODE39 = "^[ \\$%\\+\\-\\./0-9A-Z]+$";
	/**
	 * CODABAR data must begin and end with A to D, with at least one digit or symbol in between.
	 */
	protected static final String REGEX_CODABAR = "^[A-D][0-9\\+\\./:\\$\\-]+[A-D]$";

	// Pdf417
	protected static final int PDF417_ROW_MIN = 3;
	protected static final int PDF417_ROW_MAX = 90;
	protected static final int PDF417_COLUMN_MIN = 1;
	protected static final int PDF417_COLUMN_MAX = 30;

	protected static final String REGEX_NUMBER = "^[0-9]+$";

	/**
	 * The port manager is null until the first connect, and isConnect treats null as closed.
	 */
	protected ManagerBase mPortManager = null;

	protected int mSendTimeout;
	protected int mReceiveTimeout;
	protected int mSocketKeepingTime;

	protected int mInternationalCharacter;
	protected int mCodePage;

	/**
	 * mLastImageSize and mSendImageSize track the image being transferred, so abort() knows how
	 * many bytes the printer still expects.
	 */
	private int mLastImageSize;
	private int mSendImageSize;

	// International character change flag
	protected boolean mChangeInternationalCharacter;
	// Page transition flag
	protected boolean mChangeCodePage;
	// Bitmap command change flag
	protected boolean mChangeSelectImageLsbMsb;
	// Received data
	protected byte[] mReceiveData;
	// Receive offset
	protected int mReceiveOffset;

	// Command
	public static final int COMMAND_SELECT_INTERNATIONAL_CHARACTER = 100;
	/**
	 * Command ids are keys for getPrinterCommand, not printer bytes. Several values coincide with
	 * API ids, so the two sets must not be mixed.
	 */
	public static final int COMMAND_SELECT_CHARACTER_CODE_TABLE = 101;
	public static final int COMMAND_SELECT_KANJI_CODE_SYSTEM = 102;
	public static final int COMMAND_CHARACTER_BOLD = 103;
	public static final int COMMAND_CHARACTER_UNDERLINE = 104;
	public static final int COMMAND_CHARACTER_REVERSE = 105;
	public static final int COMMAND_CHARACTER_FONT = 106;
	public static final int COMMAND_CHARACTER_SIZE = 107;
	public static final int COMMAND_PRINT_POSITION = 108;
	public static final int COMMAND_SELECT_IMAGE_MSB = 400;
	public static final int COMMAND_PRINT_RASTER_BIT_IMAGE = 200;
	public static final int COMMAND_USER_AREA_DATA_RESISTRATION_CLEARS = 201;
	public static final int COMMAND_REGISTER_STYLE_SHEET = 20;
	public static final int COMMAND_UNREGISTER_STYLE_SHEET = 21;
	public static final int COMMAND_PRINT_QRCODE = 700;
	public static final int COMMAND_QRCODE_MODULE_SIZE = 701;
	public static final int COMMAND_PRINT_PDF417 = 600;
	public static final int COMMAND_PDF_ROW_HEIGHT = 601;
	public static final int COMMAND_PDF_NARROW_WIDTH = 602;
	public static final int COMMAND_PRINT_BARCODE = 500;
	public static final int COMMAND_BARCODE_HORIZONTAL_SIZE = 501;
	public static final int COMMAND_BARCODE_HEIGHT = 502;
	public static final int COMMAND_BARCODE_POSITION = 503;
	public static final int COMMAND_BARCODE_NW_RATIO = 504;
	public static final int COMMAND_HRI_CHARACTER_SIZE = 505;
	public static final int COMMAND_HRI_PRINT_POSITION = 506;
	public static final int COMMAND_CUT_PAPER = 800;
	public static final int COMMAND_GENERATE_PULSE = 801;
	public static final int COMMAND_BUZZER = 802;
	public static final int COMMAND_REGISTER_LOGO = 10;
	public static final int COMMAND_PRINT_LOGO = 12;
	public static final int COMMAND_UNREGISTER_LOGO = 11;
	public static final int COMMAND_START_TAG_PROCESSING = 300;
	public static final int COMMAND_EXECUTION_RESPONSE_REQUEST = 2;
	public static final int COMMAND_USER_AREA_REMAINING_CAPACITY_RESPONSE = 3;
	public static final int COMMAND_ARRANGE_USER_AREA_REMAINING_CAPACITY_RESPONSE = 4;
	public static final int COMMAND_NV_GRAPHICS_MEMORY_REMAINING_CAPACITY = 5;
	public static final int COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE = 6;
	public static final int COMMAND_EXTERNAL_RAM_REMAINING_CAPACITY_RESPONSE = 7;
	public static final int COMMAND_FUNCTION_SETTING_RESPONSE = 8;
	public static final int COMMAND_SEND_PRINTER_ID = 9;
	public static final int COMMAND_PRINTER_STATUS = 1;

	/**
	 * Constructor
	 *
	 * @param sendTimeout
	 *            Send timeout
	 * @param receiveTimeout
	 *            Receive timeout
	 * @param socketKeepingTime
	 *            TCP socket keeping time
	 * @param internationalCharacter
	 *            International character
	 * @param codePage
	 *            Code page
	 */
	public PrinterBase(int sendTimeout, int receiveTimeout, int socketKeepingTime, int internationalCharacter,
			int codePage) {
		// Timeouts are in the units the port manager expects and are stored unchecked. The
		// selection flags start false, so nothing is re-sent until a setter, reset or reconnect
		// raises them.
		mSendTimeout = sendTimeout;
		mReceiveTimeout = receiveTimeout;
		mSocketKeepingTime = socketKeepingTime;
		mInternationalCharacter = internationalCharacter;
		mCodePage = codePage;

		mLastImageSize = 0;
		mSendImageSize = 0;

		mChangeInternationalCharacter = false;
		mChangeCodePage = false;
		mChangeSelectImageLsbMsb = false;
	}

	/**
	 * Connect TCP/IP
	 *
	 * @param printerModel
	 *            Printer model
	 * @param address
	 *            IP address
	 * @exception PrinterException:
	 *                Parameter is invalid.<br>
	 *                Port already open.<br>
	 *                Socket creation failed.<br>
	 *                Runtime exception occured.
	 */
	public void connect(int printerModel, String address) throws PrinterException {
		// TCP port
		if (mPortManager == null) {
			// The port manager is created on the first connect and kept afterwards. A later
			// connect of another kind reuses the existing manager rather than replacing it.
			mPortManager = new TcpManager(mSocketKeepingTime);
		}

		// Connect
		mPortManager.connect(address);

		try {
			// Check whether printer setting
			initializePrinter(2, printerModel);
		} catch (PrinterException e) {
			// On a failed initialization the port is closed before the error is reported. The
			// original exception is replaced by -31.
			mPortManager.close(true);
			throw new PrinterException(-31, "Failed to initialize.");
		}

		// Of the three connect overloads, only the TCP one runs postprocessor, which also requests
		// an execution response.
		postprocessor(API_ID_CONNECT, true);

		// The abort bookkeeping is cleared on every new connection, so abort() does not size its
		// padding from an image sent on an earlier link.
		mLastImageSize = 0;
		mSendImageSize = 0;
	}

	/**
	 * Connect Bluetooth
	 *
	 * @param printerModel
	 *            Printer model
	 * @param address
	 *            Bluetooth Address
	 * @param secure
	 *            true:Secure communication false:Unsecure communication
	 * @exception PrinterException:
	 *                Parameter is invalid.<br>
	 *                Port already open.<br>
	 *                Socket creation failed.<br>
	 *                Runtime exception occured.
	 */
	public void connect(int printerModel, String address, boolean secure) throws PrinterException {
		// Bluetooth port
		if (mPortManager == null) {
			mPortManager = new BluetoothManager(BluetoothManager.SPP);
		}

		// Connect
		mPortManager.connect(address, secure);

		try {
			// Check whether printer setting
			initializePrinter(0, printerModel);
		} catch (PrinterException e) {
			mPortManager.close(false);
			throw new PrinterException(-31, "Failed to initialize.");
		}

		mLastImageSize = 0;
		mSendImageSize = 0;
	}

	/**
	 * Connect USB
	 *
	 * @param printerModel
	 *            Printer model
	 * @param context
	 *            Context
	 * @exception PrinterException
	 *                Parameter is invalid.<br>
	 *                Port already open.<br>
	 *                Socket creation failed.<br>
	 *                Runtime exception occured.
	 */
	public void connect(int printerModel, Context context) throws PrinterException {
		// USB port
		if (mPortManager == null) {
			mPortManager = new UsbManager(context);
		}

		// Connect
		mPortManager.connect(Integer.valueOf(printerModel));

		try {
			// setting check
			initializePrinter(1, printerModel);
		} catch (PrinterException e) {
			mPortManager.close(false);
			throw new PrinterException(-31, "Failed to initialize.");
		}

		mLastImageSize = 0;
		mSendImageSize = 0;
	}

	/**
	 * Printer settings check for automatic
	 * 
	 * @param printerType
	 *            Port type (0:Bluetooth 1:USB 2:TCP/IP)
	 * @param printerModel
	 *            Printer model
	 * @exception PrinterException
	 *                Parameter is invalid.<br>
	 *                Port already open.<br>
	 *                Socket creation failed.<br>
	 *                Runtime exception occured.
	 */
	protected void initializePrinter(int printerType, int printerModel) throws PrinterException {

	}

	/**
	 * Disconnect
	 *
	 * @exception PrinterException
	 *                Port closed.<br>
	 */
	public void disconnect() throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		preprocessor(API_ID_DISCONNECT);

		// close
		mPortManager.close(false);
	}

	/**
	 * Send text string data
	 *
	 * @param text:
	 *            Text string data
	 * @exception PrinterException:
	 *                Data size is over 16KB.<br>
	 *                Port closed.<br>
	 */
	public void sendText(String text) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Convert to binary data
		byte[] textBytes = getTextBinaryData(text);
		// The limit applies to the converted bytes, not to the string length. Exactly 16384 bytes
		// is still accepted.
		if (textBytes.length > MAX_TEXT_SIZE) {
			throw new PrinterException(-102, "Data size is over 16KB.");
		}

		boolean checkResponse = false;
		try {
			preprocessor(API_ID_SEND_TEXT);
			byte[] command = null;

			// Change international characters
			if (mChangeInternationalCharacter) {
				// Send binary
				command = getPrinterCommand(COMMAND_SELECT_INTERNATIONAL_CHARACTER);
				// The international character command goes out only once after a change. The flag
				// is cleared only after the send succeeded, so a failed send retries it.
				mPortManager.send(API_ID_SEND_TEXT, command, mSendTimeout);
				mChangeInternationalCharacter = false;
			}

			// Change code Page
			if (mChangeCodePage) {
				// Page transition command
				command = getPrinterCommand(COMMAND_SELECT_CHARACTER_CODE_TABLE);
				// The code page follows the international character and precedes the kanji
				// selection and the text.
				mPortManager.send(API_ID_SEND_TEXT, command, mSendTimeout);
				mChangeCodePage = false;
			}

			// Select kanji code system
			command = getPrinterCommand(COMMAND_SELECT_KANJI_CODE_SYSTEM);
			// The kanji code system is sent before every text block, not only after a change.
			mPortManager.send(API_ID_SEND_TEXT, command, mSendTimeout);

			// Send text data
			mPortManager.send(API_ID_SEND_TEXT, textBytes, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_SEND_TEXT, checkResponse);
		}
	}

	/**
	 * Get binary data from text string data
	 * 
	 * @param text
	 *            Text string data
	 * @return Binary data
	 * @exception PrinterException:
	 *                Data size is over 16KB.<br>
	 */
	protected byte[] getTextBinaryData(String text) throws PrinterException {
		// The base returns an empty array. Text, barcode and file sends then transmit no data
		// unless a subclass overrides this.
		return new byte[0];
	}

	/**
	 * Print text string (character style specified)
	 *
	 * @param text
	 *            Text string
	 * @param bold
	 *            Text bold
	 * @param underline
	 *            Text underline
	 * @param font
	 *            Text font
	 * @param scale
	 *            Text scale
	 * @exception PrinterException
	 *                Parameter is invalid.<br>
	 *                Data size is over 16KB.<br>
	 *                Port closed.
	 */
	public void sendTextEx(String text, CharacterBold bold, CharacterUnderline underline, CharacterFont font,
			CharacterScale scale) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Only this overload runs checkParamSendTextEx. The seven-argument overload does not check
		// underline or scale.
		if (!checkParamSendTextEx(underline, scale)) {
			throw new PrinterException(-9999, "Parameter is invalid.");
		}

		// Convert to binary data
		byte[] textBytes = getTextBinaryData(text);
		if (textBytes.length > MAX_TEXT_SIZE) {
			throw new PrinterException(-102, "Data size is over 16KB.");
		}

		boolean checkResponse = false;
		try {
			preprocessor(API_ID_SEND_TEXT_EX);
			byte[] command = null;

			if (mChangeInternationalCharacter) {
				// Send binary
				command = getPrinterCommand(COMMAND_SELECT_INTERNATIONAL_CHARACTER);
				mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);
				mChangeInternationalCharacter = false;
			}

			if (mChangeCodePage) {
				// Page transition command
				command = getPrinterCommand(COMMAND_SELECT_CHARACTER_CODE_TABLE);
				mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);
				mChangeCodePage = false;
			}

			// Select kanji code system
			command = getPrinterCommand(COMMAND_SELECT_KANJI_CODE_SYSTEM);
			mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);

			// Set character decoration
			command = getPrinterCommandTextDecoration(bold, underline, CharacterReverse.REVERSE_CANCEL, font, scale,
					PrintAlignment.ALIGNMENT_LEFT);
			mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);

			// Send Text data
			mPortManager.send(API_ID_SEND_TEXT_EX, textBytes, mSendTimeout);

			// Reset character decoration
			command = getPrinterCommandTextDecoration(CharacterBold.BOLD_CANCEL, CharacterUnderline.UNDERLINE_CANCEL,
					CharacterReverse.REVERSE_CANCEL, CharacterFont.FONT_A, CharacterScale.VARTICAL_1_HORIZONTAL_1,
					PrintAlignment.ALIGNMENT_LEFT);
			// Decoration is reset to bold off, underline off, font A, 1x1 scale and left
			// alignment, so a following plain sendText is not printed in this style.
			mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_SEND_TEXT_EX, checkResponse);
		}
	}

	/**
	 * Print text string (character style specified)
	 *
	 * @param text
	 *            Text string
	 * @param bold
	 *            Text bold
	 * @param underline
	 *            Text underline
	 * @param reverse
	 *            Text reverse
	 * @param font
	 *            Text font
	 * @param scale
	 *            Text scale
	 * @param alignment
	 *            Print position
	 * @exception PrinterException
	 *                Data size is over 16KB.<br>
	 *                Port closed.
	 */
	public void sendTextEx(String text, CharacterBold bold, CharacterUnderline underline, CharacterReverse reverse,
			CharacterFont font, CharacterScale scale, PrintAlignment alignment) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Convert to binary data
		byte[] textBytes = getTextBinaryData(text);
		if (textBytes.length > MAX_TEXT_SIZE) {
			throw new PrinterException(-102, "Data size is over 16KB.");
		}

		boolean checkResponse = false;
		try {
			preprocessor(API_ID_SEND_TEXT_EX);
			byte[] command = null;

			// Change international characters
			if (mChangeInternationalCharacter) {
				// Send binary
				command = getPrinterCommand(COMMAND_SELECT_INTERNATIONAL_CHARACTER);
				mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);
				mChangeInternationalCharacter = false;
			}

			// Change code pages
			if (mChangeCodePage) {
				// Page transition command
				command = getPrinterCommand(COMMAND_SELECT_CHARACTER_CODE_TABLE);
				mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);
				mChangeCodePage = false;
			}

			// Select kanji code system
			command = getPrinterCommand(COMMAND_SELECT_KANJI_CODE_SYSTEM);
			mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);

			// Set character decoration
			command = getPrinterCommandTextDecoration(bold, underline, reverse, font, scale, alignment);
			mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);

			// Send text data
			mPortManager.send(API_ID_SEND_TEXT_EX, textBytes, mSendTimeout);

			// Reset character decoration
			command = getPrinterCommandTextDecoration(CharacterBold.BOLD_CANCEL, CharacterUnderline.UNDERLINE_CANCEL,
					CharacterReverse.REVERSE_CANCEL, CharacterFont.FONT_A, CharacterScale.VARTICAL_1_HORIZONTAL_1,
					PrintAlignment.ALIGNMENT_LEFT);
			mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_SEND_TEXT_EX, checkResponse);
		}
	}

	/**
	 * Check for invalid parameter
	 * 
	 * @param underline
	 *            Text underline
	 * @param scale
	 *            Text scale
	 * @return true:normal false:parameter error
	 */
	protected boolean checkParamSendTextEx(CharacterUnderline underline, CharacterScale scale) {
		return true;
	}

	/**
	 * Print barcode
	 * 
	 * @param barcodeSymbol
	 *            Barcode symbol
	 * @param text
	 *            Barcode data
	 * @param moduleWidth
	 *            Module Size Setting
	 * @param moduleHeight
	 *            Height of barcode
	 * @param hriPosition
	 *            HRI Print Position
	 * @param hriFont
	 *            HRI character font
	 * @param alignment
	 *            Barcode Print Position
	 * @exception PrinterException:
	 *                Parameter is invalid.<br>
	 *                Data size is over 16KB.<br>
	 *                Port closed.
	 */
	public void printBarcode(BarcodeSymbol barcodeSymbol, String text, ModuleSize moduleWidth, int moduleHeight,
			HriPosition hriPosition, CharacterFont hriFont, PrintAlignment alignment) throws PrinterException {

	}

	/**
	 * Set the Module width of barcode set the relative size rate of width and height
	 * 
	 * @param barcodeSymbol
	 *            Barcode symbol
	 * @param text
	 *            Barcode data
	 * @param moduleWidth
	 *            Module Size Setting
	 * @param moduleHeight
	 *            Height of barcode
	 * @param hriPosition
	 *            HRI Print Position
	 * @param hriFont
	 *            HRI character font
	 * @param alignment
	 *            Barcode Print Position
	 * @param nwRatio
	 *            Set the bar and space ratio
	 * @exception PrinterException:
	 *                Parameter is invalid.<br>
	 *                Data size is over 16KB.<br>
	 *                Port closed.
	 */
	public void printBarcode(BarcodeSymbol barcodeSymbol, String text, ModuleSize moduleWidth, int moduleHeight,
			HriPosition hriPosition, CharacterFont hriFont, PrintAlignment alignment, NwRatio nwRatio)
			throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Only CODE39, ITF and CODABAR reach the nwRatio path. Every other symbol is rejected here
		// before any data is converted.
		switch (barcodeSymbol) {
		// check parameters
		case BARCODE_SYMBOL_CODE39:
		case BARCODE_SYMBOL_ITF:
		case BARCODE_SYMBOL_CODABAR:
			checkParamPrintBarcode(barcodeSymbol, text, moduleWidth, moduleHeight, nwRatio);
			break;
		default:
			throw new PrinterException(-9999,
					"Parameter is invalid.:barcode Symbol is invalid.");
		}

		// Printing is delegated after the symbol check. printBarcodeProcess itself checks neither
		// the connection nor the parameters.
		printBarcodeProcess(barcodeSymbol, text, moduleWidth, moduleHeight, hriPosition, hriFont, alignment, nwRatio);
	}

	/**
	 * Print Barcode
	 * 
	 * @param barcodeSymbol
	 *            Barcode symbol
	 * @param text
	 *            Barcode data
	 * @param moduleWidth
	 *            Module Size Setting
	 * @param moduleHeight
	 *            Height of barcode
	 * @param hriPosition
	 *            HRI Print Position
	 * @param hriFont
	 *            HRI character font
	 * @param alignment
	 *            Barcode Print Position
	 * @param nwRatio
	 *            Set the bar and space ratio
	 * @exception PrinterException:
	 *                Port closed.
	 */
	public void printBarcodeProcess(BarcodeSymbol barcodeSymbol, String text, ModuleSize moduleWidth, int moduleHeight,
			HriPosition hriPosition, CharacterFont hriFont, PrintAlignment alignment, NwRatio nwRatio)
			throws PrinterException {
		boolean checkResponse = false;
		// The text is converted before the preprocessor runs, so a conversion error leaves the
		// port manager untouched.
		byte[] dataBytes = getTextBinaryData(text);
		try {
			// Printing barcode process start
			preprocessor(API_ID_PRINT_BARCODE);
			byte[] command = null;

			// Set the Module width
			command = getPrinterCommandBarcodeModuleSize(moduleWidth, nwRatio);
			mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

			// Set the barcode height
			command = getPrinterCommand(COMMAND_BARCODE_HEIGHT, moduleHeight);
			mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

			// Set the HRI font
			command = getPrinterCommand(COMMAND_HRI_CHARACTER_SIZE, hriFont.getValue());
			mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

			// Set the HRI print position
			command = getPrinterCommand(COMMAND_HRI_PRINT_POSITION, hriPosition.getValue());
			mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

			// Set the barcode print position
			command = getPrinterCommand(COMMAND_BARCODE_POSITION, alignment.getValue());
			mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

			// Set the barcode type
			command = getPrinterCommand(COMMAND_PRINT_BARCODE, barcodeSymbol.getValue());
			mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

			// Add-On/ Barcode data
			if (barcodeSymbol == BarcodeSymbol.BARCODE_SYMBOL_EAN13_ADDON
					|| barcodeSymbol == BarcodeSymbol.BARCODE_SYMBOL_JAN13_ADDON) {
				int addonLength = 2;
				// The add-on length is derived from the total data length. 14 or 15 bytes (a 12-
				// or 13-digit code plus 2) give a 2-digit add-on, and 17 or 18 bytes (plus 5) give
				// a 5-digit add-on. Any other length falls through with 2.
				switch (dataBytes.length) {
				case BARCODE_JAN13_ADDON_LENGTH_1:
				case BARCODE_JAN13_ADDON_LENGTH_2:
					break;
				case BARCODE_JAN13_ADDON_LENGTH_3:
				case BARCODE_JAN13_ADDON_LENGTH_4:
					addonLength = 5;
					break;
				default:
					break;
				}

				// Send Binary
				int start = 0;
				// The main part goes first. For a 14-byte value this sends bytes 0..11, then the
				// 0x00 delimiter, then bytes 12..13 as the add-on.
				mPortManager.send(API_ID_PRINT_BARCODE, dataBytes, start, dataBytes.length - addonLength, mSendTimeout);

				command = new byte[] { 0x00 };
				// Delimiter
				mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);
				// start marks where the add-on begins, so the second send covers exactly the
				// remaining addonLength bytes.
				start = dataBytes.length - addonLength;
				// Addon part
				mPortManager.send(API_ID_PRINT_BARCODE, dataBytes, start, dataBytes.length - start, mSendTimeout);
			} else {
				// Data of the barcode
				mPortManager.send(API_ID_PRINT_BARCODE, dataBytes, mSendTimeout);
			}
			// A 0x00 ends the barcode data in this text form. The byte[] overload sends the length
			// inside the command instead and has no terminator.
			command = new byte[] { 0x00 };
			mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

			// Set the barcode print position
			command = getPrinterCommand(COMMAND_BARCODE_POSITION, PrintAlignment.ALIGNMENT_LEFT.getValue());
			// The barcode position is always returned to left at the end of a successful run.
			mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_PRINT_BARCODE, checkResponse);
		}
	}

	/**
	 * Set the Module width of barcode set the relative size rate of width and height
	 * 
	 * @param barcodeSymbol
	 *            barcode Symbol
	 * @param data
	 *            Barcode data
	 * @param moduleWidth
	 *            Module Size Setting
	 * @param height
	 *            Height of barcode
	 * @param hriPosition
	 *            HRI Print Position
	 * @param hriSize
	 *            HRI character font
	 * @param alignment
	 *            Barcode Print Position
	 * @exception PrinterException:
	 *                Parameter is invalid.<br>
	 *                Data size is over 16KB.<br>
	 *                Port closed.
	 */
	public void printBarcode(BarcodeSymbol barcodeSymbol, byte[] data, ModuleSize moduleWidth, int height,
			HriPosition hriPosition, CharacterFont hriSize, PrintAlignment alignment) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// check parameters
		checkParamPrintBarcode(barcodeSymbol, data, moduleWidth, height);

		boolean checkResponse = false;
		try {
			// Start printing barcode process
			preprocessor(API_ID_PRINT_BARCODE);
			byte[] command = null;

			// Set the Module Width
			command = getPrinterCommandBarcodeModuleSize(moduleWidth);
			mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

			// Set the barcode height
			command = getPrinterCommand(COMMAND_BARCODE_HEIGHT, height);
			mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

			// Set the HRI font
			command = getPrinterCommand(COMMAND_HRI_CHARACTER_SIZE, hriSize.getValue());
			mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

			// Set the HRI print position
			command = getPrinterCommand(COMMAND_HRI_PRINT_POSITION, hriPosition.getValue());
			mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

			// Set the barcode print position
			command = getPrinterCommand(COMMAND_BARCODE_POSITION, alignment.getValue());
			mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

			// Set the barcode type
			command = getPrinterCommand(COMMAND_PRINT_BARCODE, barcodeSymbol.getValue(), data.length);
			// In this form the data length goes inside the barcode command, so no 0x00 terminator
			// follows the data.
			mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

			// Send the data of the barcode
			mPortManager.send(API_ID_PRINT_BARCODE, data, mSendTimeout);

			// Set the barcode print position
			command = getPrinterCommand(COMMAND_BARCODE_POSITION, PrintAlignment.ALIGNMENT_LEFT.getValue());
			mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_PRINT_BARCODE, checkResponse);
		}
	}

	/**
	 * Check for parameter exception
	 * 
	 * @param barcodeSymbol
	 *            Barcode symbol
	 * @param text
	 *            Barcode data
	 * @param moduleWidth
	 *            Module Size Setting
	 * @param moduleHeight
	 *            Height of barcode
	 * @param nwRatio
	 *            Set the bar and space ratio
	 * @exception PrinterException:
	 *                Parameter is invalid.
	 */
	protected void checkParamPrintBarcode(BarcodeSymbol barcodeSymbol, String text, ModuleSize moduleWidth,
			int moduleHeight, NwRatio nwRatio) throws PrinterException {

	}

	/**
	 * Check for parameter exception
	 * 
	 * @param barcodeSymbol
	 *            Barcode symbol
	 * @param data
	 *            Barcode data
	 * @param moduleWidth
	 *            Module Size Setting
	 * @param height
	 *            Height of barcode
	 * @exception PrinterException:
	 *                Parameter is invalid.
	 */
	protected void checkParamPrintBarcode(BarcodeSymbol barcodeSymbol, byte[] data, ModuleSize moduleWidth, int height)
			throws PrinterException {

	}

	/**
	 * Print PDF417
	 *
	 * @param data
	 *            Print data
	 * @param errorCorrect
	 * @param row
	 * @param column
	 * @param moduleWidth
	 *            Width
	 * @param moduleHeight
	 *            Module Size
	 * @param alignment
	 *            Print position
	 * @param pdf417Symbol
	 * @exception PrinterException:
	 *                Parameter is invalid.<br>
	 *                Data size is over 16KB.<br>
	 *                Port closed.
	 */
	public void printPDF417(String data, ErrorCorrection errorCorrect, int row, int column, ModuleSize moduleWidth,
			int moduleHeight, PrintAlignment alignment, Pdf417Symbol pdf417Symbol) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Convert to binary data
		byte[] dataBytes = getTextBinaryData(data);

		// check parameters
		checkParamPrintPDF417(dataBytes.length, errorCorrect, row, column, moduleWidth, moduleHeight, pdf417Symbol);

		boolean checkResponse = false;
		try {
			// printing PDF417 barcode process start
			preprocessor(API_ID_PRINT_PDF417);
			byte[] command = null;

			// Set module Height
			command = getPrinterCommand(COMMAND_PDF_ROW_HEIGHT, moduleHeight);
			mPortManager.send(API_ID_PRINT_PDF417, command, mSendTimeout);

			// Set Narrow Bar Width
			command = getPrinterCommand(COMMAND_PDF_NARROW_WIDTH, moduleWidth.getValue());
			mPortManager.send(API_ID_PRINT_PDF417, command, mSendTimeout);

			// Set the barcode print position
			command = getPrinterCommand(COMMAND_BARCODE_POSITION, alignment.getValue());
			mPortManager.send(API_ID_PRINT_PDF417, command, mSendTimeout);

			// Set the barcode type
			command = getPrinterCommand(COMMAND_PRINT_PDF417, pdf417Symbol.getValue(), errorCorrect.getValue(), row,
					column);
			mPortManager.send(API_ID_PRINT_PDF417, command, mSendTimeout);

			// Set data byte size
			command = new byte[2];
			// The data length goes out as a two-byte little-endian count. For example, 300 bytes
			// gives nl 44 and nh 1. Lengths of 65536 or more would lose their high bits in nh.
			int nl = dataBytes.length % 256;
			int nh = dataBytes.length / 256;
			command[0] = (byte) (nl & 0xff);
			command[1] = (byte) (nh & 0xff);
			mPortManager.send(API_ID_PRINT_PDF417, command, mSendTimeout);

			// Set the PDF417 data
			mPortManager.send(API_ID_PRINT_PDF417, dataBytes, mSendTimeout);

			// Set the barcode print position
			command = getPrinterCommand(COMMAND_BARCODE_POSITION, PrintAlignment.ALIGNMENT_LEFT.getValue());
			mPortManager.send(API_ID_PRINT_PDF417, command, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_PRINT_PDF417, checkResponse);
		}
	}

	/**
	 * Check for parameter exception
	 * 
	 * @param length
	 *            Data length
	 * @param errorCorrect
	 * @param row
	 * @param column
	 * @param moduleWidth
	 * @param moduleHeight
	 * @param pdf417Symbol
	 * @exception PrinterException:
	 *                Parameter is invalid.<br>
	 */
	protected void checkParamPrintPDF417(int length, ErrorCorrection errorCorrect, int row, int column,
			ModuleSize moduleWidth, int moduleHeight, Pdf417Symbol pdf417Symbol) throws PrinterException {

	}

	/**
	 * Print QRCode
	 *
	 * @param data
	 *            Print data
	 * @param errorCorrect
	 * @param moduleSize
	 *            Module Size
	 * @param alignment
	 *            Print position
	 * @exception PrinterException:
	 *                Parameter is invalid.<br>
	 *                Data size is over 7089 bytes.<br>
	 *                Port closed.
	 */
	public void printQRcode(String data, ErrorCorrection errorCorrect, ModuleSize moduleSize, PrintAlignment alignment)
			throws PrinterException {
		// The short form always prints QR model 2.
		printQRcode(data, errorCorrect, moduleSize, alignment, QrModel.QR_MODEL_2);
	}

	/**
	 * Print QRCode
	 *
	 * @param text
	 *            Print data
	 * @param errorCorrect
	 * @param moduleSize
	 *            Module Size
	 * @param alignment
	 *            Print position
	 * @param model
	 *            QR code model
	 * @exception PrinterException:
	 *                Parameter is invalid.<br>
	 *                Data size is over 7089 bytes.<br>
	 *                Port closed.
	 */
	public void printQRcode(String text, ErrorCorrection errorCorrect, ModuleSize moduleSize, PrintAlignment alignment,
			QrModel model) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Convert to binary data
		byte[] dataBytes = getTextBinaryData(text);

		// check parameters
		checkParamPrintQRcode(dataBytes.length, errorCorrect, moduleSize, model);

		boolean checkResponse = false;
		try {
			// Set QRCode printing process start
			preprocessor(API_ID_PRINT_QRCODE);
			byte[] command = null;

			// Set module size
			command = getPrinterCommand(COMMAND_QRCODE_MODULE_SIZE, moduleSize.getValue());
			mPortManager.send(API_ID_PRINT_QRCODE, command, mSendTimeout);

			// Set the barcode print position
			command = getPrinterCommand(COMMAND_BARCODE_POSITION, alignment.getValue());
			mPortManager.send(API_ID_PRINT_QRCODE, command, mSendTimeout);

			// Set the selection option
			command = getPrinterCommand(COMMAND_PRINT_QRCODE, model.getValue(), errorCorrect.getValue(),
					moduleSize.getValue());
			mPortManager.send(API_ID_PRINT_QRCODE, command, mSendTimeout);

			// Set data byte size
			command = new byte[2];
			// Same little-endian count as PDF417. At the 7089-byte maximum, nl is 177 and nh is
			// 27.
			int nl = dataBytes.length % 256;
			int nh = dataBytes.length / 256;
			command[0] = (byte) (nl & 0xff);
			command[1] = (byte) (nh & 0xff);
			mPortManager.send(API_ID_PRINT_QRCODE, command, mSendTimeout);

			// Set bar code data
			mPortManager.send(API_ID_PRINT_QRCODE, dataBytes, mSendTimeout);

			// Set the barcode print position
			command = getPrinterCommand(COMMAND_BARCODE_POSITION, PrintAlignment.ALIGNMENT_LEFT.getValue());
			mPortManager.send(API_ID_PRINT_QRCODE, command, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_PRINT_QRCODE, checkResponse);
		}
	}

	/**
	 * Check for parameter exception
	 * 
	 * @param length
	 *            Data length
	 * @param errorCorrect
	 * @param moduleSize
	 * @param model
	 * @exception PrinterException:
	 *                Parameter is invalid.<br>
	 */
	protected void checkParamPrintQRcode(int length, ErrorCorrection errorCorrect, ModuleSize moduleSize, QrModel model)
			throws PrinterException {
		// Check for exception configuration parameters

		// Check the QR code size (max 7089Bytes)
		if (MAX_QRCODE_SIZE < length) {
			// The limit is on encoded bytes. Exactly 7089 bytes is allowed.
			throw new PrinterException(-102, "QRcode data size is over 7089 bytes.");
		}

		// Check the error correction level
		switch (errorCorrect) {
		// OK
		case QR_ERROR_CORRECTION_L:
		// All four correction levels are accepted. Other ErrorCorrection values are rejected.
		case QR_ERROR_CORRECTION_M:
		case QR_ERROR_CORRECTION_Q:
		case QR_ERROR_CORRECTION_H:
			break;
		default:
			throw new PrinterException(-9999,
					"Parameter is invalid.:errorCorrect is invalid.");
		}

		// Check the module size
		switch (moduleSize) {
		// OK
		case QR_MODULE_SIZE_2:
		// Only module sizes 2 through 11 are valid for QR. Other ModuleSize values raise -9999.
		case QR_MODULE_SIZE_3:
		case QR_MODULE_SIZE_4:
		case QR_MODULE_SIZE_5:
		case QR_MODULE_SIZE_6:
		case QR_MODULE_SIZE_7:
		case QR_MODULE_SIZE_8:
		case QR_MODULE_SIZE_9:
		case QR_MODULE_SIZE_10:
		case QR_MODULE_SIZE_11:
			break;
		default:
			throw new PrinterException(-9999, "Parameter is invalid.:moduleSize is invalid.");
		}

		// Check the QR code model Finish
		switch (model) {
		// OK
		case QR_MODEL_1:
		case QR_MODEL_2:
			break;
		default:
			throw new PrinterException(-9999, "Parameter is invalid.:model is invalid.");
		}
	}

	/**
	 * Cut paper
	 *
	 * @param cuttingMethod
	 *            Cutting method
	 * @exception PrinterException:
	 *                Communication error.<br>
	 *                Overtime.<br>
	 *                Port closed.
	 */
	public void cutPaper(CuttingMethod cuttingMethod) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		boolean checkResponse = false;
		try {
			preprocessor(API_ID_CUT_PAPER);
			byte[] command = null;

			// Cut Paper command
			command = getPrinterCommand(COMMAND_CUT_PAPER, cuttingMethod.getValue());
			// The cutting method value is passed through unchecked. Any enum value is sent as is.
			mPortManager.send(API_ID_CUT_PAPER, command, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_CUT_PAPER, checkResponse);
		}
	}

	/**
	 * Open Cash box
	 *
	 * @param drawerNum
	 *            Drawer number
	 * @param onOffTime
	 *            Pulse width
	 * @exception PrinterException:
	 *                Communication error.<br>
	 *                Overtime.<br>
	 *                Port closed.
	 */
	public void openDrawer(DrawerNum drawerNum, PulseWidth onOffTime) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		boolean checkResponse = false;
		try {
			// Open/Close the cash drawer process start
			preprocessor(API_ID_OPEN_DRAWER);
			byte[] command = null;

			// Generate pulse command
			command = getPrinterCommand(COMMAND_GENERATE_PULSE, drawerNum.getValue(), onOffTime.getValue());
			mPortManager.send(API_ID_OPEN_DRAWER, command, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_OPEN_DRAWER, checkResponse);
		}
	}

	/**
	 * Buzzer
	 *
	 * @param onTime
	 *            Buzzer ON time[ms]
	 * @param offTime
	 *            Buzzer OFF time[ms]
	 * @exception PrinterException:<br>
	 *                Parameter is invalid.<br>
	 *                Communication error.<br>
	 *                Overtime.<br>
	 *                Port closed.
	 */
	public void buzzer(int onTime, int offTime) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// check parameters
		checkParamBuzzer(onTime, offTime);

		boolean checkResponse = false;
		try {
			// Check for the settings
			preprocessor(API_ID_BUZZER);
			byte[] command = null;

			// Buzzer command
			command = getPrinterCommand(COMMAND_BUZZER, onTime, offTime);
			mPortManager.send(API_ID_BUZZER, command, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_BUZZER, checkResponse);
		}
	}

	/**
	 * Check the buzzer parameters
	 * 
	 * @param onTime
	 *            Buzzer ON time
	 * @param offTime
	 *            Buzzer OFF time
	 * @exception PrinterException:
	 *                Parameter is invalid.
	 */
	protected void checkParamBuzzer(int onTime, int offTime) throws PrinterException {
		// Check the ON time
		if (onTime < BUZZER_TIME_MIN || BUZZER_TIME_MAX < onTime) {
			// On and off times must each be within 0 to 510 inclusive. The off time is checked
			// only after the on time passed.
			throw new PrinterException(-9999, "Parameter is invalid.:onTime is invalid.");
		}

		// Check the OFF time
		if (offTime < BUZZER_TIME_MIN || BUZZER_TIME_MAX < offTime) {
			throw new PrinterException(-9999, "Parameter is invalid.:offTime is invalid.");
		}

	}

	/**
	 * Send binary data
	 *
	 * @param binary
	 *            Binary data
	 * @exception PrinterException:
	 *                Data size is over 16KB.<br>
	 *                Port closed.
	 */
	public void sendBinary(byte[] binary) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Binary data is sent as given, with no conversion. Exactly 16384 bytes still passes.
		if (binary.length > MAX_BINARY_SIZE) {
			throw new PrinterException(-102, "Data size is over 16KB.");
		}

		boolean checkResponse = false;
		try {
			// Check
			preprocessor(API_ID_SEND_BINARY);

			// Send binary
			mPortManager.send(API_ID_SEND_BINARY, binary, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_SEND_BINARY, checkResponse);
		}
	}

	/**
	 * Send the data file (filename)
	 *
	 * @param fileName
	 *            Data file name
	 * @exception PrinterException:
	 *                Parameter is invalid. (fileName is null)<br>
	 *                File does not exist.<br>
	 *                File is invalid. (file size, file format)<br>
	 *                Data size is over 1 MB.<br>
	 *                The specified file is being used by another process.<br>
	 *                Port closed.
	 */
	public void sendDataFile(String fileName) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// File checking process
		boolean check = checkFile(fileName);
		if (!check) {
			throw new PrinterException(-303, "File is invalid.");
		}

		// File extension
		File file = new File(fileName);
		// The extension is taken from the file name only, never from the content, once checkFile
		// has passed.
		String extension = getFileExtension(file.getName());

		// This dispatch must stay in step with the extension mapping in checkFile, which has
		// already validated the content for the same extension.
		if (FILE_EXTENSION_BITMAP.equals(extension)) {
			sendBitmapFile(fileName, null);
			// JPEG
		} else if (FILE_EXTENSION_JPEG1.equals(extension) || FILE_EXTENSION_JPEG2.equals(extension)) {
			sendJpegFile(fileName, null);
			// Text
		} else if (FILE_EXTENSION_TEXT.equals(extension)) {
			// Only text files get the alignment. Binary and HTML files ignore it.
			sendTextFile(file, null);
			// Binary
		} else if (FILE_EXTENSION_BINARY1.equals(extension) || FILE_EXTENSION_BINARY2.equals(extension)) {
			sendBinaryFile(file);
			// HTML
		} else if (FILE_EXTENSION_HTML1.equals(extension) || FILE_EXTENSION_HTML2.equals(extension)) {
			sendHtmlFile(file);
		} else {
			throw new PrinterException(-303, "File is invalid.");
		}
	}

	/**
	 * Send the data file (filename, printing location)
	 *
	 * @param fileName
	 *            Data file name
	 * @param alignment
	 *            Print position
	 * @exception PrinterException:
	 *                Parameter is invalid. (fileName is null)<br>
	 *                File does not exist.<br>
	 *                File is invalid. (File size, file format)<br>
	 *                Data size is over 1 MB.<br>
	 *                The specified file is being used by another process.<br>
	 *                Port closed.
	 */
	public void sendDataFile(String fileName, PrintAlignment alignment) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// File checking process
		boolean check = checkFile(fileName);
		if (!check) {
			throw new PrinterException(-303, "File is invalid.");
		}

		// File extension
		File file = new File(fileName);
		String extension = getFileExtension(file.getName());

		if (FILE_EXTENSION_BITMAP.equals(extension)) {
			sendBitmapFile(fileName, alignment);
			// JPEG
		} else if (FILE_EXTENSION_JPEG1.equals(extension) || FILE_EXTENSION_JPEG2.equals(extension)) {
			sendJpegFile(fileName, alignment);
			// Text
		} else if (FILE_EXTENSION_TEXT.equals(extension)) {
			sendTextFile(file, alignment);
			// Binary
		} else if (FILE_EXTENSION_BINARY1.equals(extension) || FILE_EXTENSION_BINARY2.equals(extension)) {
			sendBinaryFile(file);
			// HTML
		} else if (FILE_EXTENSION_HTML1.equals(extension) || FILE_EXTENSION_HTML2.equals(extension)) {
			sendHtmlFile(file);
		} else {
			throw new PrinterException(-303, "File is invalid.");
		}
	}

	/**
	 * File checking process
	 * 
	 * @param fileName
	 *            Target file name
	 * @return File's validity boolean
	 * @exception PrinterException:
	 *                Parameter is invalid. (fileName is null)<br>
	 *                File does not exist.<br>
	 *                File is invalid. (file size)<br>
	 *                Data size is over 1 MB.
	 */
	private boolean checkFile(String fileName) throws PrinterException {
		// Is fileName null?
		if (fileName == null || fileName.length() == 0) {
			// The order of checks is fixed: name, existence, empty file, size, then content. An
			// empty file therefore reports -101 before its format is examined.
			throw new PrinterException(-9999, "Parameter is invalid.:fileName is null or 0.");
		}

		// Whether the file exists or not
		File file = new File(fileName);
		boolean check = file.exists();
		if (!check) {
			throw new PrinterException(-301, "File does not exist.");
		}

		// Is the file size 0?
		if (file.length() == 0L) {
			throw new PrinterException(-101, "The data whose data size is 0 byte was specified.");
		}

		// Is the file size over 1 MB?
		if (file.length() > MAX_FILE_SIZE) {
			// MAX_FILE_SIZE itself is allowed. Only files strictly larger than 1 MB are refused.
			throw new PrinterException(-102, "File size is over 1MB.");
		}

		// File extension
		check = false;
		String extension = getFileExtension(file.getName());

		if (FILE_EXTENSION_BITMAP.equals(extension)) {
			// Check the BMP header
			check = FileUtil.checkBmpFile(file);
		} else if (FILE_EXTENSION_JPEG1.equals(extension) || FILE_EXTENSION_JPEG2.equals(extension)) {
			// JPEG check the header
			check = FileUtil.checkJpegFile(file);
		} else if (FILE_EXTENSION_TEXT.equals(extension)) {
			check = true;
		} else if (FILE_EXTENSION_BINARY1.equals(extension) || FILE_EXTENSION_BINARY2.equals(extension)) {
			check = true;
		} else if (FILE_EXTENSION_HTML1.equals(extension) || FILE_EXTENSION_HTML2.equals(extension)) {
			// HTML
			if (this instanceof PosPrinter) {
				// HTML is accepted only on PosPrinter. Other printers get false and thus -303.
				check = FileUtil.checkHtmlFile(file);
			} else {
				check = false;
			}
		}

		// An unknown extension leaves check false, so the caller reports -303.
		return check;
	}

	/**
	 * Get the file extension
	 * 
	 * @param fileName
	 *            File name
	 * @return File extension
	 */
	protected String getFileExtension(String fileName) {
		// File extension
		int i = fileName.lastIndexOf(".");
		String extension = null;

		// Extracting the file extension
		if (i != -1) {
			// Only the text after the last dot is taken, and it is lowercased. "a.tar.BMP" yields
			// "bmp". A name with no dot is returned whole, so a file named "bmp" is treated as a
			// bitmap. A name ending in a dot yields "".
			extension = fileName.substring(i + 1);
		} else {
			extension = fileName;
		}

		// Convert to lowercase
		extension = extension.toLowerCase();

		return extension;
	}

	/**
	 * Send Bitmap data file (fileName)
	 *
	 * @param fileName
	 *            BMP File name
	 * @param alignment
	 *            Print position
	 * @exception PrinterException:
	 *                Out of memory.<br>
	 *                Image data is over width and height.<br>
	 *                Port closed.
	 */
	private void sendBitmapFile(String fileName, PrintAlignment alignment) throws PrinterException {
		// Send image data
		sendImageFile(fileName, alignment);
	}

	/**
	 * Send JPEG data file (fileName)
	 *
	 * @param fileName
	 *            JPEG file name
	 * @param alignment
	 *            Print position
	 * @exception PrinterException:
	 *                Out of memory.<br>
	 *                Image data is over width and height.<br>
	 *                Port closed.
	 */
	private void sendJpegFile(String fileName, PrintAlignment alignment) throws PrinterException {
		// Send image data
		sendImageFile(fileName, alignment);
	}

	/**
	 * Send the image data file (fileName)
	 *
	 * @param fileName
	 *            Image file name
	 * @param alignment
	 *            Print position
	 * @exception PrinterException:
	 *                Out of memory.<br>
	 *                Image data is over width and height.<br>
	 *                Port closed.
	 */
	private void sendImageFile(String fileName, PrintAlignment alignment) throws PrinterException {
		try {
			// Decode the image file
			Bitmap image = BitmapFactory.decodeFile(fileName);

			// Generate monochrome image
			Bitmap monochromeImage = FileUtil.getMonoChromeImage(image);

			// image width
			int width = monochromeImage.getWidth();

			// image height
			int height = monochromeImage.getHeight();

			// header
			int command = COMMAND_PRINT_RASTER_BIT_IMAGE;

			// Check the sizes of Bitmap image data
			boolean result = checkImageFileSize(command, width, height);
			// The raster command size limits are enforced before any data is sent, so an oversized
			// image sends nothing.
			if (!result) {
				throw new PrinterException(-312, "Image data is over width and height.");
			}

			// Get and send bitmap image binary data
			byte[] image_bytes = FileUtil.getRasterBitImage(monochromeImage);

			boolean checkResponse = false;
			try {
				// Execute sending of image process
				preprocessor(API_ID_SEND_DATA_FILE);
				byte[] buf = null;

				// Recorded before the transfer so that abort() can work out how much of the image
				// is still outstanding.
				mLastImageSize = image_bytes.length;
				mSendImageSize = 0;

				// With a null alignment the printer's current position setting is left alone and
				// nothing is reset afterwards.
				if (alignment != null) {
					// Set the barcode print position
					buf = getPrinterCommand(COMMAND_BARCODE_POSITION, alignment.getValue());
					mPortManager.send(API_ID_SEND_DATA_FILE, buf, mSendTimeout);
				}

				if (mChangeSelectImageLsbMsb) {
					// Send binary command
					buf = getPrinterCommand(COMMAND_SELECT_IMAGE_MSB);
					mPortManager.send(API_ID_SEND_DATA_FILE, buf, mSendTimeout);
					// The flag is cleared only after the command was sent, so a failed send
					// retries the selection next time.
					mChangeSelectImageLsbMsb = false;
				}

				// Send the raster bit image command
				buf = getPrinterCommand(command, width, height);
				mPortManager.send(API_ID_SEND_DATA_FILE, buf, mSendTimeout);

				// Send the bitmap data
				try {
					mPortManager.send(API_ID_SEND_DATA_FILE, image_bytes, mSendTimeout);
				} catch (PrinterException e) {
					// On a failed data send, the partial byte count from the port manager is kept.
					// abort() then pads only the unsent part.
					mSendImageSize = mPortManager.getLastSendSize();
					throw e;
				}

				// Cleared after a complete send, so a later abort falls back to its fixed size.
				mLastImageSize = 0;
				mSendImageSize = 0;

				// The position is returned to left only when this call changed it.
				if (alignment != null) {
					// Set the barcode print position left-justified
					buf = getPrinterCommand(COMMAND_BARCODE_POSITION, PrintAlignment.ALIGNMENT_LEFT.getValue());
					mPortManager.send(API_ID_SEND_DATA_FILE, buf, mSendTimeout);
				}

				checkResponse = true;
			} finally {
				postprocessor(API_ID_SEND_DATA_FILE, checkResponse);
			}
		} catch (OutOfMemoryError e) {
			throw new PrinterException(-311, "Out of Memory.");
		}
	}

	/**
	 * Size check of image data
	 * 
	 * @param command
	 *            Command header
	 * @param width
	 *            Image's width
	 * @param height
	 *            Image's height
	 * @return Width and height of the image is the permitted size
	 *         (true:Permitted size false:Excess)
	 */
	protected boolean checkImageFileSize(int command, int width, int height) {
		// The base returns false, so every image and logo is rejected with -312 unless a subclass
		// overrides this.
		return false;
	}

	/**
	 * Send Text file data (fileName)
	 *
	 * @param file
	 *            Text File
	 * @param alignment
	 *            Print position
	 * @exception PrinterException:
	 *                The specified file is being used by another process.<br>
	 *                Port closed.
	 */
	private void sendTextFile(File file, PrintAlignment alignment) throws PrinterException {
		boolean checkResponse = false;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		ByteArrayOutputStream baos = null;
		try {
			// Start sending the data file
			preprocessor(API_ID_SEND_DATA_FILE);

			// Read data from file I/O
			try {
				fis = new FileInputStream(file);
				// The file is always decoded as UTF-8. The printer encoding is then applied per
				// chunk by getTextBinaryData.
				isr = new InputStreamReader(fis, "UTF8");
				baos = new ByteArrayOutputStream();
				int c;
				StringBuffer sb = new StringBuffer();
				boolean check = true;
				// Characters are read one by one from the UTF-8 stream and converted a line at a
				// time. Each chunk keeps its \r or \n terminator. For "ab\ncd" the chunk "ab\n" is
				// converted at the newline and "cd" at end of file.
				do {
					c = isr.read();
					if (c != -1) {
						sb.append((char) c);
						// A chunk ends only at \r or \n, so a surrogate pair is never split across
						// two getTextBinaryData calls.
						if (c == '\r' || c == '\n') {
							// Convert to binary data
							byte[] textBytes = getTextBinaryData(sb.toString());
							baos.write(textBytes);
							sb = new StringBuffer();
							check = true;
						} else {
							check = false;
						}
					} else {
						// check is false only while characters remain unconverted. A file ending
						// in a newline therefore adds no extra empty chunk.
						if (!check) {
							// Convert to binary data
							byte[] textBytes = getTextBinaryData(sb.toString());
							baos.write(textBytes);
						}
						break;
					}
				} while (true);
			} catch (IOException e) {
				throw new PrinterException(-302,
						"The specified file is being used by another process.");
			}

			byte[] buf = null;

			// Set the barcode print position
			if (alignment != null) {
				buf = getPrinterCommand(COMMAND_BARCODE_POSITION, alignment.getValue());
				mPortManager.send(API_ID_SEND_DATA_FILE, buf, mSendTimeout);
			}

			// Change international characters
			if (mChangeInternationalCharacter) {
				// Send binary command
				buf = getPrinterCommand(COMMAND_SELECT_INTERNATIONAL_CHARACTER);
				mPortManager.send(API_ID_SEND_DATA_FILE, buf, mSendTimeout);
				mChangeInternationalCharacter = false;
			}

			// Change code Page
			if (mChangeCodePage) {
				// Page transition command
				buf = getPrinterCommand(COMMAND_SELECT_CHARACTER_CODE_TABLE);
				mPortManager.send(API_ID_SEND_DATA_FILE, buf, mSendTimeout);
				mChangeCodePage = false;
			}

			// Select kanji code system
			buf = getPrinterCommand(COMMAND_SELECT_KANJI_CODE_SYSTEM);
			mPortManager.send(API_ID_SEND_DATA_FILE, buf, mSendTimeout);

			// Send the text data
			mPortManager.send(API_ID_SEND_DATA_FILE, baos.toByteArray(), mSendTimeout);

			// Set the barcode print position
			if (alignment != null) {
				buf = getPrinterCommand(COMMAND_BARCODE_POSITION, PrintAlignment.ALIGNMENT_LEFT.getValue());
				mPortManager.send(API_ID_SEND_DATA_FILE, buf, mSendTimeout);
			}

			checkResponse = true;
		} finally {
			// Streams are closed before postprocessor, so the file is released even if the
			// response check fails.
			FileUtil.closeReader(isr);
			FileUtil.closeStream(fis);
			FileUtil.closeStream(baos);
			postprocessor(API_ID_SEND_DATA_FILE, checkResponse);
		}
	}

	/**
	 * Send binary data file (fileName)
	 *
	 * @param file
	 *            Binary file
	 * @exception PrinterException:
	 *                The specified file is being used by another process.<br>
	 *                Port closed.
	 */
	private void sendBinaryFile(File file) throws PrinterException {
		boolean checkResponse = false;
		FileInputStream fis = null;
		try {
			// Start the data file send process
			preprocessor(API_ID_SEND_DATA_FILE);

			// Read data from file I/O
			try {
				fis = new FileInputStream(file);
			} catch (IOException e) {
				// A failure to open the file is reported as -302 whatever the underlying cause.
				throw new PrinterException(-302,
						"The specified file is being used by another process.");
			}

			// Send binary data
			try {
				byte[] buf = new byte[MAX_SEND_BUFFER_SIZE];
				int readSize = 0;
				int elapsed = 0;
				long start = (new Date()).getTime();
				long end = 0;
				while (true) {
					readSize = fis.read(buf);
					if (readSize == -1) {
						break;
					} else {
						end = (new Date()).getTime();
						// Elapsed time is subtracted from mSendTimeout before each chunk, so the
						// whole file shares one timeout budget instead of getting a fresh timeout
						// per chunk.
						elapsed = (int) (end - start);
						mPortManager.send(API_ID_SEND_DATA_FILE, buf, 0, readSize, mSendTimeout - elapsed);
					}
				}
			} catch (IOException e) {
				// Read errors in mid-transfer are reported as -302 too. Chunks already sent are
				// not recalled.
				throw new PrinterException(-302,
						"The specified file is being used by another process.");
			}

			checkResponse = true;
		} finally {
			FileUtil.closeStream(fis);
			postprocessor(API_ID_SEND_DATA_FILE, checkResponse);
		}
	}

	/**
	 * Send html file data (fileName)
	 *
	 * @param file
	 *            Html file
	 * @exception PrinterException:
	 *                The specified file is being used by another process.<br>
	 *                Port close.
	 */
	private void sendHtmlFile(File file) throws PrinterException {
		boolean checkResponse = false;
		FileInputStream fis = null;
		try {
			// Start data file send process
			preprocessor(API_ID_SEND_DATA_FILE);

			// Read data from file I/O
			try {
				fis = new FileInputStream(file);
			} catch (IOException e) {
				throw new PrinterException(-302,
						"The specified file is being used by another process.");
			}

			try {
				// Select kanji code system
				byte[] buf = getPrinterCommand(COMMAND_SELECT_KANJI_CODE_SYSTEM, 1);
				// HTML and CSS transfers send the kanji selection with parameter 1, unlike text
				// sends, which use the default of 0.
				mPortManager.send(API_ID_SEND_DATA_FILE, buf, mSendTimeout);

				// Start tag processing
				buf = getPrinterCommand(COMMAND_START_TAG_PROCESSING);
				// Tag processing must be started before the raw HTML bytes, which follow
				// unconverted.
				mPortManager.send(API_ID_SEND_DATA_FILE, buf, mSendTimeout);

				// Transmission data from the file
				byte[] textBytes = new byte[MAX_SEND_BUFFER_SIZE];
				int readSize = 0;
				int elapsed = 0;
				long start = (new Date()).getTime();
				long end = 0;
				while (true) {
					readSize = fis.read(textBytes);
					if (readSize == -1) {
						break;
					} else {
						end = (new Date()).getTime();
						// Same shared time budget as the binary file: every 10240-byte chunk gets
						// what remains of mSendTimeout since the first read.
						elapsed = (int) (end - start);
						mPortManager.send(API_ID_SEND_DATA_FILE, textBytes, 0, readSize, mSendTimeout - elapsed);
					}
				}
			} catch (IOException e) {
				throw new PrinterException(-302,
						"The specified file is being used by another process.");
			}
			checkResponse = true;
		} finally {
			FileUtil.closeStream(fis);
			postprocessor(API_ID_SEND_DATA_FILE, checkResponse);
		}
	}

	/**
	 * Get the printer status
	 *
	 * @param buf
	 *            Buffer status[0]:Printer status(All data is the sum of each byte and contained)
	 *            bit0:Shutoff bit1:Low voltage bit2:Overheat bit3:Paper end bit4:Paper near end
	 *            bit5-6:Battery status 0:Normal,1:Battery low,2:Waiting to quick charge,3:Steady
	 *            charge bit7:Cutter error
	 * @throws PrinterException:
	 *             Parameter is invalid.<br>
	 *             Communication error.<br>
	 *             Overtime.
	 */
	public void getStatus(int[] buf) throws PrinterException {
		if (buf == null || buf.length == 0) {
			throw new PrinterException(-9999, "Parameter is invalid.:buffer is null or 0.");
		}

		if (!isConnect()) {
			// The status slot is zeroed before reporting a closed port, so callers do not read a
			// stale value.
			buf[0] = 0;
			throw new PrinterException(-12, "Port closed.");
		}

		try {
			// Status acquisition command Send
			preprocessor(API_ID_GET_STATUS);
			byte[] command = null;

			command = getPrinterCommand(COMMAND_PRINTER_STATUS);
			// The receive buffer is cleared before the request so analyzeReceiveData parses only
			// this status reply.
			deleteReceiveData(API_ID_GET_STATUS);
			mPortManager.send(API_ID_GET_STATUS, command, mSendTimeout);

			// Get the printer status, and analyze the data into status
			analyzeReceiveData(buf, COMMAND_PRINTER_STATUS);
		} finally {
			// Status queries never ask for an execution response, because they read their own
			// reply.
			postprocessor(API_ID_GET_STATUS, false);
		}
	}

	/**
	 * Get the printer command
	 * 
	 * @param commandId
	 *            Command ID
	 * @return Printer command
	 */
	protected byte[] getPrinterCommand(int commandId) {
		// The shorter overloads pad missing parameters with 0 and all end in the five-parameter
		// form, which subclasses override to build the bytes.
		return getPrinterCommand(commandId, 0);
	}

	/**
	 * Get the printer command
	 * 
	 * @param commandId
	 *            Command ID
	 * @param p1
	 *            Parameter #1
	 * @return Printer command
	 */
	protected byte[] getPrinterCommand(int commandId, int p1) {
		return getPrinterCommand(commandId, p1, 0);
	}

	/**
	 * Get the printer command
	 * 
	 * @param commandId
	 *            Command ID
	 * @param p1
	 *            Parameter #1
	 * @param p2
	 *            Parameter #2
	 * @return Printer command
	 */
	protected byte[] getPrinterCommand(int commandId, int p1, int p2) {
		return getPrinterCommand(commandId, p1, p2, 0);
	}

	/**
	 * Get the printer command
	 * 
	 * @param commandId
	 *            Command ID
	 * @param p1
	 *            Parameter #1
	 * @param p2
	 *            Parameter #2
	 * @param p3
	 *            Parameter #3
	 * @return Printer command
	 */
	protected byte[] getPrinterCommand(int commandId, int p1, int p2, int p3) {
		return getPrinterCommand(commandId, p1, p2, p3, 0);
	}

	/**
	 * Get the printer command
	 * 
	 * @param commandId
	 *            Command ID
	 * @param p1
	 *            Parameter #1
	 * @param p2
	 *            Parameter #2
	 * @param p3
	 *            Parameter #3
	 * @param p4
	 *            Parameter #4
	 * @return Printer Command
	 */
	protected byte[] getPrinterCommand(int commandId, int p1, int p2, int p3, int p4) {
		return new byte[0];
	}

	/**
	 * Get the printer command for text font change
	 * 
	 * @param bold
	 *            Text bold
	 * @param underline
	 *            Text underline
	 * @param reverse
	 *            Text reverse
	 * @param font
	 *            Text font
	 * @param scale
	 *            Text scale
	 * @param alignment
	 *            Print position
	 * @return Printer Command
	 */
	protected byte[] getPrinterCommandTextDecoration(CharacterBold bold, CharacterUnderline underline,
			CharacterReverse reverse, CharacterFont font, CharacterScale scale, PrintAlignment alignment)
					throws PrinterException {
		return new byte[0];
	}

	/**
	 * Get the printer command to set the barcode module size
	 * 
	 * @param moduleWidth
	 *            Module size
	 * @return Printer Command
	 */
	protected byte[] getPrinterCommandBarcodeModuleSize(ModuleSize moduleWidth) throws PrinterException {
		return new byte[0];
	}

	/**
	 * Get the printer command to set the barcode module size
	 * 
	 * @param moduleWidth
	 *            Module size
	 * @param nwRatio
	 *            Bar and space ratio
	 * @return Printer Command
	 */
	protected byte[] getPrinterCommandBarcodeModuleSize(ModuleSize moduleWidth, NwRatio nwRatio)
			throws PrinterException {
		return new byte[0];
	}

	/**
	 * Analyze the printer response
	 * 
	 * @param buf
	 *            Buffer
	 * @param commandId
	 *            Command ID
	 * @throws PrinterException:
	 *             Communication error.<br>
	 *             Overtime.
	 */
	protected void analyzeReceiveData(int[] buf, int commandId) throws PrinterException {
		// Initialize the value
		buf[0] = 0;
	}

	/**
	 * Analyze the printer response
	 * 
	 * @param buf
	 *            Bitmap key code
	 * @param id
	 *            Command ID
	 * @throws PrinterException:
	 *             Communication error.<br>
	 *             Overtime.
	 */
	protected void analyzeReceiveData(ArrayList<String> buf, int id) throws PrinterException {
		// Initialize the array
		buf.clear();
	}

	/**
	 * Delete the receive data
	 * 
	 * @param apiId
	 *            API ID
	 * @throws PrinterException:
	 *             Error occured.
	 */
	protected void deleteReceiveData(int apiId) throws PrinterException {
		// A null port manager is skipped, and any error while clearing is ignored, so clearing
		// never stops the request that follows.
		if (mPortManager != null) {
			try {
				mPortManager.deleteReceiveData(apiId);
			} catch (PrinterException e) {
				// Do nothing.
			}
		}
	}

	/**
	 * Abort sending
	 *
	 * @exception PrinterException Port closed. Communication error.<br>
	 *                Overtime.
	 */
	public void abort() throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Sizes the abort padding from the bytes of the last image that never reached the printer.
		// For example, mLastImageSize 20000 with mSendImageSize 8000 gives 12000. When nothing is
		// outstanding, both fields are 0 after a completed or reset transfer, and a fixed 1 MB is
		// sent instead.
		int sendSize = (mLastImageSize - mSendImageSize);
		if (sendSize <= 0) {
			sendSize = MAX_ABORT_SIZE;
		}

		int size = 0;
		// One chunk is at most MAX_SEND_BUFFER_SIZE bytes. The buffer is never larger than the
		// total to send, so a 12000-byte abort allocates 10240 bytes and a 500-byte abort
		// allocates only 500.
		if (sendSize > MAX_SEND_BUFFER_SIZE) {
			size = MAX_SEND_BUFFER_SIZE;
		} else {
			size = sendSize;
		}

		// Generate buffer
		byte[] abortBuffer = new byte[size];
		// fill data
		for (int i = 0; i < abortBuffer.length; i++) {
			// The padding is all zero bytes. The same buffer is reused for every chunk, and the
			// surplus send takes only its first bytes.
			abortBuffer[i] = 0x00;
		}

		boolean checkResponse = false;
		try {
			// Start abort process
			preprocessor(API_ID_ABORT);

			// Get the current time
			long startTime = (new Date()).getTime();
			long endTime = 0;
			int elapsed = 0;

			// Full chunks are sent first and the remainder last. With 12000 bytes that is 1 full
			// send of 10240 and a surplus of 1760. With the 1 MB fallback it is 102 full sends and
			// a surplus of 4096.
			int times = sendSize / MAX_SEND_BUFFER_SIZE;
			for (int n = 0; n < times; n++) {
				// Get the progress time
				endTime = (new Date()).getTime();
				// Each send gets only what is left of mSendTimeout since the abort started, so the
				// whole abort shares one time budget rather than one per chunk.
				elapsed = (int) (endTime - startTime);

				// Send the data
				mPortManager.send(API_ID_ABORT, abortBuffer, mSendTimeout - elapsed);
			}

			int surplus = sendSize % MAX_SEND_BUFFER_SIZE;
			if (surplus > 0) {
				// Get the progress time
				endTime = (new Date()).getTime();
				elapsed = (int) (endTime - startTime);

				// Send the data
				mPortManager.send(API_ID_ABORT, abortBuffer, 0, surplus, mSendTimeout - elapsed);
			}

			checkResponse = true;
		} finally {
			postprocessor(API_ID_ABORT, checkResponse);
		}
	}

	/**
	 * Register to memory a monochrome bitmap file in the printer (key code="00": printer)
	 *
	 * @param fileName
	 *            Image file name
	 * @param id
	 *            Key code
	 * @exception PrinterException:
	 *                Out of memory.<br>
	 *                Parameter is invalid.<br>
	 *                File does not exist.<br>
	 *                Data size is over 1 MB.<br>
	 *                File is invalid. (file size / file format)<br>
	 *                Image data is over width and height.<br>
	 *                Port closed.
	 */
	public void registerLogo(String fileName, int id) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Check the key codes
		boolean check = checkLogoId(id);
		if (!check) {
			throw new PrinterException(-9999, "Parameter is invalid.:id=" + id);
		}

		// File checking process
		boolean result = checkLogoFile(fileName);
		// Only BMP and JPEG pass checkLogoFile, so the extension branches below both lead to the
		// same sender.
		if (!result) {
			throw new PrinterException(-303, "File is invalid.");
		}

		// File extension
		File file = new File(fileName);
		String extension = getFileExtension(file.getName());

		if (FILE_EXTENSION_BITMAP.equals(extension)) {
			sendLogoFile(fileName, id);
		} else if (FILE_EXTENSION_JPEG1.equals(extension) || FILE_EXTENSION_JPEG2.equals(extension)) {
			sendLogoFile(fileName, id);
		} else {
			throw new PrinterException(-303, "File is invalid.");
		}
	}

	/**
	 * Register to memory a monochrome bitmap file in the printer
	 *
	 * @param fileName
	 *            Image file name
	 * @param id1
	 *            * key code
	 * @param id2
	 *            * key code
	 * @exception PrinterException:
	 *                Out of memory.<br>
	 *                Parameter is invalid.<br>
	 *                File does not exist.<br>
	 *                Data size is over 1 MB.<br>
	 *                File is invalid. (file size / file format)<br>
	 *                Image data is over width and height.<br>
	 *                Port closed.
	 */
	public void registerLogo(String fileName, int id1, int id2) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Check the key codes
		boolean check = checkLogoId(id1, id2);
		if (!check) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:id1=" + id1 + ", id2=" + id2);
		}

		// File checking process
		boolean result = checkLogoFile(fileName);
		if (!result) {
			throw new PrinterException(-303, "File is invalid.");
		}

		// File extension
		File file = new File(fileName);
		String extension = getFileExtension(file.getName());

		if (FILE_EXTENSION_BITMAP.equals(extension)) {
			sendLogoFile(fileName, id1, id2);
		} else if (FILE_EXTENSION_JPEG1.equals(extension) || FILE_EXTENSION_JPEG2.equals(extension)) {
			sendLogoFile(fileName, id1, id2);
		} else {
			throw new PrinterException(-303, "File is invalid.");
		}
	}

	/**
	 * 
	 * @param id
	 *            Key code
	 * @return To confirm the exception parameter is true: OK false: ABNORMAL
	 */
	protected boolean checkLogoId(int id) {
		// The base rejects every key code, so logo calls fail with -9999 unless a subclass
		// overrides this.
		return false;
	}

	/**
	 * 
	 * @param id1
	 *            * Key code
	 * @param id2
	 *            * Key code
	 * @return To confirm the exception parameter is true: OK false: ABNORMAL
	 */
	protected boolean checkLogoId(int id1, int id2) {
		return false;
	}

	/**
	 * File checking process
	 *
	 * @param fileName
	 *            Target file name
	 * @return File's validity exception
	 * @exception PrinterException:
	 *                Parameter if invalid. (fileName is null)<br>
	 *                File does not exist.<br>
	 *                File is invalid. (File size)<br>
	 *                Data size is over 1 MB.
	 */
	private boolean checkLogoFile(String fileName) throws PrinterException {
		// Is fileName null?
		if (fileName == null || fileName.length() == 0) {
			throw new PrinterException(-9999, "Parameter is invalid.:fileName is null or 0.");
		}

		// Whether the file exists or not
		File file = new File(fileName);
		boolean ret = file.exists();
		if (!ret) {
			throw new PrinterException(-301, "File does not exist.");
		}

		// Is the file size 0?
		if (file.length() == 0L) {
			throw new PrinterException(-101, "The data whose data size is 0 byte was specified.");
		}

		// Is file size over 1 MB?
		if (file.length() > MAX_FILE_SIZE) {
			throw new PrinterException(-102, "File size is over 1MB.");
		}

		// File extension
		String extension = getFileExtension(file.getName());

		if (FILE_EXTENSION_BITMAP.equals(extension)) {
			// Check the BMP header
			ret = FileUtil.checkBmpFile(file);
		} else if (FILE_EXTENSION_JPEG1.equals(extension) || FILE_EXTENSION_JPEG2.equals(extension)) {
			// JPEG check the header
			ret = FileUtil.checkJpegFile(file);
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Send the logo file data (One byte key code = 00: printer specific)
	 *
	 * @param fileName
	 *            Image file name
	 * @param id
	 *            Key code
	 * @exception PrinterException Out of memory. Image data is over
	 *                width and height. Insufficient capacity. Port closed. Overtime.
	 */
	protected void sendLogoFile(String fileName, int id) throws PrinterException {
		// Last monochrome bitmap data to get the size
		byte[] image_bytes;
		int width;
		int height;

		try {
			// Decode the image file
			Bitmap image = BitmapFactory.decodeFile(fileName);

			// Generate monochrome image
			Bitmap monochromeImage = FileUtil.getMonoChromeImage(image);

			// image width
			width = monochromeImage.getWidth();

			// image height
			height = monochromeImage.getHeight();
			// header
			int command = COMMAND_REGISTER_LOGO;

			// Check the size of the image data
			boolean result = checkImageFileSize(command, width, height);
			if (!result) {
				throw new PrinterException(-312, "Image data is over width and height.");
			}

			// Get monochrome bitmap data
			int[] buf = new int[1];
			image_bytes = FileUtil.getRasterBitImage(monochromeImage);

			// Get the value of the external RAM remaining capacity
			getExternalRamRemainingCapacityResponse(buf);

			// Insufficient free space external RAM
			long externaRamCapacity = (buf[0] & 0x00000000ffffffffL);
			// The reply is widened as an unsigned 32-bit value, so an int of -1 compares as
			// 4294967295 rather than as negative.
			if (externaRamCapacity < image_bytes.length) {
				throw new PrinterException(-402, "The remaining capacity of a external RAM is insufficient.");
			}

			// Get the value of the user memory remaining capacity
			getUserAreaRemainingCapacityResponse(buf);

			// The insufficient user memory free space
			long userAreaCapacity = (buf[0] & 0x00000000ffffffffL);
			// Registration needs room for the whole raster in both external RAM and the user area.
			// Either shortfall stops the transfer before anything is sent.
			if (userAreaCapacity < image_bytes.length) {
				throw new PrinterException(-401, "The remaining capacity of a user area is insufficient.");
			}
		} catch (OutOfMemoryError e) {
			throw new PrinterException(-311, "Out of Memory.");
		}

		boolean checkResponse = false;
		try {
			// Start logo registration process
			preprocessor(API_ID_REGISTER_LOGO);
			byte[] command = null;

			mLastImageSize = image_bytes.length;
			mSendImageSize = 0;

			if (mChangeSelectImageLsbMsb) {
				// Send binary command
				command = getPrinterCommand(COMMAND_SELECT_IMAGE_MSB);
				mPortManager.send(API_ID_REGISTER_LOGO, command, mSendTimeout);
				// The bit-order command is sent before the register command, so the image data is
				// read in the selected order.
				mChangeSelectImageLsbMsb = false;
			}

			// Send the register logo command
			command = getPrinterCommand(COMMAND_REGISTER_LOGO, id, width, height);
			mPortManager.send(API_ID_REGISTER_LOGO, command, mSendTimeout);

			// Send the bitmap data
			try {
				mPortManager.send(API_ID_REGISTER_LOGO, image_bytes, mSendTimeout);
			} catch (PrinterException e) {
				// A partial image send records how far it got, for abort().
				mSendImageSize = mPortManager.getLastSendSize();
				throw e;
			}

			// Register the data in the user area
			command = getPrinterCommand(COMMAND_USER_AREA_DATA_RESISTRATION_CLEARS, USER_AREA_STAMP, id,
					USER_AREA_REGISTERS);
			try {
				mPortManager.send(API_ID_REGISTER_LOGO, command, mSendTimeout);
			} catch (PrinterException e) {
				// The user-area registration failure records getLastSendSize too. That value then
				// refers to this short command, not to the image.
				mSendImageSize = mPortManager.getLastSendSize();
				throw e;
			}

			// Unregister logo command
			command = getPrinterCommand(COMMAND_UNREGISTER_LOGO, id);
			mPortManager.send(API_ID_REGISTER_LOGO, command, mSendTimeout);

			// Reaching this line means the whole image went out, so the abort bookkeeping is
			// cleared.
			mLastImageSize = 0;
			mSendImageSize = 0;

			checkResponse = true;
		} catch (OutOfMemoryError e) {
			throw new PrinterException(-311, "Out of Memory.");
		} finally {
			postprocessor(API_ID_REGISTER_LOGO, checkResponse);
		}
	}

	/**
	 * Send the logo file data (two bytes upper 8 bits logo key - Lower 8 bits of the code as 0 fixed)
	 *
	 * @param fileName
	 *            Image file name
	 * @param id1
	 *            Upper 8 bits of logo code
	 * @param id2
	 *            Lower 8 bits of logo code
	 * @exception PrinterException:
	 *                Out of memory.<br>
	 *                Port closed.<br>
	 *                Overtime.
	 */
	protected void sendLogoFile(String fileName, int id1, int id2) throws PrinterException {
		// Last monochrome bitmap data to get the size
		byte[] image_bytes;
		int width;
		int height;

		try {
			// Decode the image file
			Bitmap image = BitmapFactory.decodeFile(fileName);

			// Generate monochrome image
			Bitmap monochromeImage = FileUtil.getMonoChromeImage(image);

			// image width
			width = monochromeImage.getWidth();

			// image height
			height = monochromeImage.getHeight();
			// header
			int command = COMMAND_REGISTER_LOGO;

			// Check the size of the image data
			boolean result = checkImageFileSize(command, width, height);
			if (!result) {
				throw new PrinterException(-312, "Image data is over width and height.");
			}

			// This overload checks only the user area. External RAM is not queried here.
			int[] buf = new int[1];
			// Get the value of the user memory remaining capacity
			getUserAreaRemainingCapacityResponse(buf);

			// The insufficient user memory free space
			long userAreaCapacity = (buf[0] & 0x00000000ffffffffL);

			// Get monochrome bitmap data
			image_bytes = FileUtil.getRasterBitImage(monochromeImage);

			// The insufficient user memory free space
			if (userAreaCapacity < image_bytes.length) {
				throw new PrinterException(-401,
						"The remaining capacity of a user area is insufficient.");
			}
		} catch (OutOfMemoryError e) {
			throw new PrinterException(-311, "Out of Memory.");
		}

		boolean checkResponse = false;
		try {
			// Start logo registration process
			preprocessor(API_ID_REGISTER_LOGO);
			byte[] command = null;

			mLastImageSize = image_bytes.length;
			mSendImageSize = 0;

			if (mChangeSelectImageLsbMsb) {
				// Send binary command
				command = getPrinterCommand(COMMAND_SELECT_IMAGE_MSB);
				mPortManager.send(API_ID_REGISTER_LOGO, command, mSendTimeout);
				mChangeSelectImageLsbMsb = false;
			}

			// Send the register logo command
			command = getPrinterCommand(COMMAND_REGISTER_LOGO, id1, id2, width, height);
			// The two-byte key form carries id1 and id2 separately in the register command.
			mPortManager.send(API_ID_REGISTER_LOGO, command, mSendTimeout);

			// Send the bitmap data
			try {
				mPortManager.send(API_ID_REGISTER_LOGO, image_bytes, mSendTimeout);
			} catch (PrinterException e) {
				mSendImageSize = mPortManager.getLastSendSize();
				throw e;
			}

			mLastImageSize = 0;
			mSendImageSize = 0;

			checkResponse = true;
		} catch (OutOfMemoryError e) {
			throw new PrinterException(-311, "Out of Memory.");
		} finally {
			postprocessor(API_ID_REGISTER_LOGO, checkResponse);
		}
	}

	/**
	 * Print the logo (Key code="00": printer)
	 *
	 * @param id
	 *            * Key code
	 * @exception PrinterException:
	 *                Parameter is invalid.<br>
	 *                Port closed.
	 */
	public void printLogo(int id) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Check the logo ID
		boolean check = checkLogoId(id);
		if (!check) {
			throw new PrinterException(-9999, "Parameter is invalid.:id=" + id);
		}

		boolean checkResponse = false;
		try {
			// Start logo print process
			preprocessor(API_ID_PRINT_LOGO);
			byte[] command = null;

			// Print logo command
			command = getPrinterCommand(COMMAND_PRINT_LOGO, id);
			mPortManager.send(API_ID_PRINT_LOGO, command, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_PRINT_LOGO, checkResponse);
		}
	}

	/**
	 * Print the logo (Two bytes upper 8 bits logo key - Lower 8 bits of the code as 0 fixed)
	 *
	 * @param id
	 *            * Key code
	 * @param alignment
	 *            Print position
	 * @exception PrinterException:
	 *                Parameter is invalid.<br>
	 *                Image of the key code specified is not registered.<br>
	 *                Port closed.<br>
	 *                Overtime.
	 */
	public void printLogo(String id, PrintAlignment alignment) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Check the logo ID
		byte[] ids = id.getBytes();
		// Only the first two bytes of the platform default encoding of id are used, as id1 and
		// id2. An id that encodes to fewer than two bytes throws ArrayIndexOutOfBoundsException
		// here.
		int id1 = ids[0];
		int id2 = ids[1];
		boolean check = checkLogoId(id1, id2);
		if (!check) {
			throw new PrinterException(-9999, "Parameter is invalid.:id=" + id);
		}

		boolean checkResponse = false;
		try {
			// Start logo print process
			preprocessor(API_ID_PRINT_LOGO);
			byte[] command = null;

			// Check the key code
			ArrayList<String> list = new ArrayList<String>();
			command = getPrinterCommand(COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE);
			// The key-code query is sent under the printer-response API id, and its receive buffer
			// is cleared first, although the surrounding pre- and postprocessor use the print-logo
			// id.
			deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);
			mPortManager.send(API_ID_GET_PRINTER_RESPONSE, command, mSendTimeout);
			analyzeReceiveData(list, COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE);

			// Check the key code
			if (!list.contains(id)) {
				// The check compares the whole id string against the key codes the printer
				// reported. A mismatch stops the call before anything is printed.
				throw new PrinterException(-313,
						"Image of the key code specified is not registered.");
			}

			// Set the barcode position
			command = getPrinterCommand(COMMAND_BARCODE_POSITION, alignment.getValue());
			mPortManager.send(API_ID_PRINT_LOGO, command, mSendTimeout);

			// Print logo command
			command = getPrinterCommand(COMMAND_PRINT_LOGO, id1, id2);
			mPortManager.send(API_ID_PRINT_LOGO, command, mSendTimeout);

			// Set the barcode print position
			command = getPrinterCommand(COMMAND_BARCODE_POSITION, PrintAlignment.ALIGNMENT_LEFT.getValue());
			mPortManager.send(API_ID_PRINT_LOGO, command, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_PRINT_LOGO, checkResponse);
		}
	}

	/**
	 * Delete the Bitmap in the printer (Key code="00": printer dedicated)
	 *
	 * @param id
	 *            * Key code
	 * @exception PrinterException:
	 *                Parameter is invalid.<br>
	 *                Port closed.
	 */
	public void unregisterLogo(int id) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Check logo ID
		boolean check = checkLogoId(id);
		if (!check) {
			throw new PrinterException(-9999, "Parameter is invalid.:id=" + id);
		}

		boolean checkResponse = false;
		try {
			// Start logo unregistration process
			preprocessor(API_ID_UNREGISTER_LOGO);
			byte[] command = null;

			// User memory registration release
			command = getPrinterCommand(COMMAND_USER_AREA_DATA_RESISTRATION_CLEARS, USER_AREA_STAMP, id,
					USER_AREA_CLEARS);
			mPortManager.send(API_ID_UNREGISTER_LOGO, command, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_UNREGISTER_LOGO, checkResponse);
		}
	}

	/**
	 * Delete the Bitmap in the printer (Two bytes upper 8 bits logo key - Lower 8 bits of the code as 0 fixed)
	 *
	 * @param id
	 *            * Key code
	 * @exception PrinterException:
	 *                Parameter is invalid.<br>
	 *                Image of the key code specified is not registered.<br>
	 *                Port closed.<br>
	 *                Overtime.
	 */
	public void unregisterLogo(String id) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Check the logo ID
		byte[] ids = id.getBytes();
		// Same two-byte split as printLogo(String): bytes 0 and 1 of the default encoding. A
		// shorter id throws before validation.
		int id1 = ids[0];
		int id2 = ids[1];
		boolean check = checkLogoId(id1, id2);
		if (!check) {
			throw new PrinterException(-9999,
					"Parameter is invalid.:id1=" + id1 + ", id2=" + id2);
		}

		boolean checkResponse = false;
		try {
			// Start logo unregistration process
			preprocessor(API_ID_UNREGISTER_LOGO);
			byte[] command = null;

			// Check the key code
			ArrayList<String> list = new ArrayList<String>();
			command = getPrinterCommand(COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE);
			deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);
			mPortManager.send(API_ID_GET_PRINTER_RESPONSE, command, mSendTimeout);
			analyzeReceiveData(list, COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE);

			// Check the key code
			if (!list.contains(id)) {
				// Unregistering also requires the key code to be present in the printer's reported
				// list.
				throw new PrinterException(-313,
						"Image of the key code specified is not registered.");
			}

			// Delete logo command
			command = getPrinterCommand(COMMAND_UNREGISTER_LOGO, id1, id2);
			mPortManager.send(API_ID_UNREGISTER_LOGO, command, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_UNREGISTER_LOGO, checkResponse);
		}
	}

	/**
	 * Send a CSS file
	 *
	 * @param fileName
	 *            CSS file name
	 * @param id
	 *            Style sheet code
	 * @exception PrinterException:
	 *                Parameter is invalid.<br>
	 *                Data size is over 1 MB.<br>
	 *                File does not exist.<br>
	 *                File format is invalid.<br>
	 *                The specified file is being used by another process.<br>
	 *                Port closed.<br>
	 *                Overtime.
	 */
	public void registerStyleSheet(String fileName, int id) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Check style sheet number
		boolean check = checkStyleSheetNum(id);
		if (!check) {
			// The number is checked before the file, so an invalid number is reported even when
			// the file is missing.
			throw new PrinterException(-501, "Style sheet number is invalid.");
		}

		// File checking process
		boolean result = checkStyleSheetFile(fileName);
		if (!result) {
			throw new PrinterException(-303, "File is invalid.");
		}

		// Get the number of styles
		File file = new File(fileName);
		int styleNum = countStyleNum(file);
		// A file with no styles is treated as invalid and nothing is sent.
		if (styleNum == 0) {
			throw new PrinterException(-303, "File is invalid.");
		}

		sendCssFile(file, id, styleNum);
	}

	/**
	 * Check the style sheet number
	 * 
	 * @param id
	 *            ID
	 * @return true:OK false:Invalid
	 */
	protected boolean checkStyleSheetNum(int id) {
		// The base rejects every number, so style sheet calls fail with -501 unless overridden.
		return false;
	}

	/**
	 * File checking process
	 *
	 * @param fileName
	 *            Target file name
	 * @return File's validity check
	 * @exception PrinterException:
	 *                Parameter is invalid. (fileName is null)<br>
	 *                File does not exist.<br>
	 *                File is invalid. (file size)
	 */
	private boolean checkStyleSheetFile(String fileName) throws PrinterException {
		// fileName is null? 
		if (fileName == null || fileName.length() == 0) {
			throw new PrinterException(-9999, "Parameter is invalid.:fileName is null or 0.");
		}

		// Whether the file exists or not 
		File file = new File(fileName);
		boolean ret = file.exists();
		if (!ret) {
			throw new PrinterException(-301, "File does not exist.");
		}

		// Is the file size 0?
		if (file.length() == 0L) {
			throw new PrinterException(-101, "The data whose data size is 0 byte was specified.");
		}

		// Is the file size over 1 MB?
		if (file.length() > MAX_FILE_SIZE) {
			throw new PrinterException(-102, "File size is over 1MB.");
		}

		// File extension determination 
		String extension = getFileExtension(file.getName());

		if (FILE_EXTENSION_CSS.equals(extension)) {
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Get the number of styles
	 * 
	 * @param file
	 *            Input file
	 * @return Number of style
	 * @exception PrinterException:
	 *                File is invalid.<br>
	 *                The specified file is being used by another process.
	 */
	protected int countStyleNum(File file) throws PrinterException {
		// A count of 0 makes registerStyleSheet refuse the file, so the base refuses every CSS
		// file.
		return 0;
	}

	/**
	 * Send the data region of a CSS file
	 *
	 * @param file
	 *            CSS file
	 * @param id
	 *            Style sheet code
	 * @param styleNum
	 *            Number of styles
	 * @exception PrinterException:
	 *                The specified file is being used by another process.<br>
	 *                Port closed.<br>
	 *                Overtime.
	 */
	private void sendCssFile(File file, int id, int styleNum) throws PrinterException {
		boolean checkResponse = false;
		FileInputStream fis = null;
		try {
			// Start style sheet registration process
			preprocessor(API_ID_REGISTER_STYLE_SHEET);

			// Read data from file I/O
			try {
				fis = new FileInputStream(file);
			} catch (IOException e) {
				throw new PrinterException(-302,
						"The specified file is being used by another process.");
			}

			try {
				// Select kanji code system
				byte[] buf = getPrinterCommand(COMMAND_SELECT_KANJI_CODE_SYSTEM, 1);
				mPortManager.send(API_ID_REGISTER_STYLE_SHEET, buf, mSendTimeout);

				// Register style sheet command
				buf = getPrinterCommand(COMMAND_REGISTER_STYLE_SHEET, id, styleNum);
				mPortManager.send(API_ID_REGISTER_STYLE_SHEET, buf, mSendTimeout);

				// Send the CSS file
				byte[] textBytes = new byte[MAX_SEND_BUFFER_SIZE];
				int readSize = 0;
				int elapsed = 0;
				long start = (new Date()).getTime();
				long end = 0;
				while (true) {
					readSize = fis.read(textBytes);
					if (readSize == -1) {
						// Terminator
						buf = new byte[1];
						// A single 0x00 closes the style sheet data after the last chunk. It is
						// sent only when the read reaches end of file.
						buf[0] = 0x00;
						mPortManager.send(API_ID_REGISTER_STYLE_SHEET, buf, mSendTimeout);
						break;
					} else {
						end = (new Date()).getTime();
						// The CSS body is streamed in 10240-byte chunks under one shared time
						// budget. The terminator that follows uses the full mSendTimeout.
						elapsed = (int) (end - start);
						mPortManager.send(API_ID_REGISTER_STYLE_SHEET, textBytes, 0, readSize,
								mSendTimeout - elapsed);
					}
				}
			} catch (IOException e) {
				throw new PrinterException(-302,
						"The specified file is being used by another process.");
			}
			checkResponse = true;
		} finally {
			FileUtil.closeStream(fis);
			postprocessor(API_ID_REGISTER_STYLE_SHEET, checkResponse);
		}
	}

	/**
	 * Delete the style sheet in the printer
	 *
	 * @param id
	 *            Style sheet code
	 * @exception PrinterException:
	 *                Style sheet number is invalid.<br>
	 *                Port closed.<br>
	 *                Overtime.
	 */
	public void unregisterStyleSheet(int id) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Check the style sheet NO
		boolean check = checkStyleSheetNum(id);
		if (!check) {
			throw new PrinterException(-501, "Style sheet number is invalid.");
		}

		boolean checkResponse = false;
		try {
			// Delete stylesheet process
			preprocessor(API_ID_UNREGISTER_STYLE_SHEET);
			byte[] command = null;

			// Unregister style sheet command
			command = getPrinterCommand(COMMAND_UNREGISTER_STYLE_SHEET, id);
			mPortManager.send(API_ID_UNREGISTER_STYLE_SHEET, command, mSendTimeout);

			checkResponse = true;
		} finally {
			postprocessor(API_ID_UNREGISTER_STYLE_SHEET, checkResponse);
		}
	}

	/**
	 * Reset the printer
	 *
	 * @exception PrinterException Port closed. Overtime.
	 */
	public void resetPrinter() throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		boolean checkResponse = false;
		try {
			// Start the printer reset process
			preprocessor(API_ID_RESET_PRINTER);

			// Reset the printer
			mPortManager.reset(mSendTimeout);

			// Reset parameters
			mChangeCodePage = true;
			// A reset clears the printer's selections, so all three commands are re-sent by the
			// next operation that needs them.
			mChangeInternationalCharacter = true;
			mChangeSelectImageLsbMsb = true;

			checkResponse = true;
		} finally {
			postprocessor(API_ID_RESET_PRINTER, checkResponse);
		}
	}

	/**
	 * Get the printer response
	 *
	 * @param id
	 *            Response ID
	 * @param buf
	 *            Response data
	 * @exception PrinterException:
	 *                Parameter is invalid. (buffer is null)<br>
	 *                Communication error.<br>
	 *                Port closed.
	 */
	public void getPrinterResponse(int id, Object buf) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		// Response ids 2, 3 and 4 are accepted only for PosPrinter, and 5 and 6 only for other
		// printers. Ids outside 0 to 6 are always rejected.
		boolean isPosPrinter = this instanceof PosPrinter;

		switch (id) {
		case 0:
			// A null buf fails the instanceof test, so it is reported as the wrong type rather
			// than as null.
			if (buf instanceof int[]) {
				getExecutionResponseRequest((int[]) buf);
			} else {
				throw new PrinterException(-9999, "Parameter is invalid.:buffer is not int[] class.");
			}
			break;
		case 1:
			if (buf instanceof int[]) {
				getUserAreaRemainingCapacityResponse((int[]) buf);
			} else {
				throw new PrinterException(-9999, "Parameter is invalid.:buffer is not int[] class.");
			}
			break;
		case 2:
			if (isPosPrinter) {
				if (buf instanceof int[]) {
					getArrangeUserAreaRemainingCapacityResponse((int[]) buf);
				} else {
					throw new PrinterException(-9999,
							"Parameter is invalid.:buffer is not int[] class.");
				}
			} else {
				throw new PrinterException(-9999, "Parameter is invalid.:id=" + id);
			}
			break;
		case 3:
			if (isPosPrinter) {
				if (buf instanceof int[]) {
					getNvGraphicsMemoryRemainingCapacity((int[]) buf);
				} else {
					throw new PrinterException(-9999,
							"Parameter is invalid.:buffer is not int[] class.");
				}
			} else {
				throw new PrinterException(-9999, "Parameter is invalid.:id=" + id);
			}
			break;
		case 4:
			if (isPosPrinter) {
				// The list element type cannot be checked at run time. The buffer must be an
				// ArrayList<String> for the key codes to be added correctly.
				if (buf instanceof ArrayList) {
					@SuppressWarnings("unchecked")
					ArrayList<String> keyCodes = (ArrayList<String>) buf;
					getNvGraphicsMemoryKeyCode(keyCodes);
				} else {
					throw new PrinterException(-9999,
							"Parameter is invalid.:buffer is not int[] class.");
				}
			} else {
				throw new PrinterException(-9999, "Parameter is invalid.:id=" + id);
			}
			break;
		case 5:
			if (isPosPrinter) {
				throw new PrinterException(-9999, "Parameter is invalid.:id=" + id);
			} else {
				if (buf instanceof int[]) {
					getBatteryStatus((int[]) buf);
				} else {
					throw new PrinterException(-9999,
							"Parameter is invalid.:buffer is not int[] class.");
				}
			}
			break;
		case 6:
			if (isPosPrinter) {
				throw new PrinterException(-9999, "Parameter is invalid.:id=" + id);
			} else {
				if (buf instanceof int[]) {
					getExternalRamRemainingCapacityResponse((int[]) buf);
				} else {
					throw new PrinterException(-9999,
							"Parameter is invalid.:buffer is not int[] class.");
				}
			}
			break;
		default:
			throw new PrinterException(-9999, "Parameter is invalid.:id=" + id);
		}
	}

	/**
	 * Get the execution response request
	 *
	 * @param buf
	 *            Buffer
	 * @exception PrinterException:
	 *                Parameter is invalid. (buffer is null)<br>
	 *                Communication error.<br>
	 *                Port closed.
	 */
	private void getExecutionResponseRequest(int[] buf) throws PrinterException {
		if (buf == null || buf.length == 0) {
			throw new PrinterException(-9999, "Parameter is invalid.:buffer is null or 0.");
		}

		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		try {
			// Start printer response get process
			preprocessor(API_ID_GET_PRINTER_RESPONSE);
			byte[] command = null;

			// Execution response request command
			command = getPrinterCommand(COMMAND_EXECUTION_RESPONSE_REQUEST, buf[0]);
			deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);
			mPortManager.send(API_ID_GET_PRINTER_RESPONSE, command, mSendTimeout);

			// Get and analyze the printer response
			analyzeReceiveData(buf, COMMAND_EXECUTION_RESPONSE_REQUEST);
		} finally {
			// Response queries pass false, so no second execution response is requested after this
			// one.
			postprocessor(API_ID_GET_PRINTER_RESPONSE, false);
		}
	}

	/**
	 * Get the External Ram available space
	 *
	 * @param buf
	 *            Buffer
	 * @exception PrinterException:
	 *                Parameter is invalid. (buffer is null)<br>
	 *                Communication error.<br>
	 *                Port closed.
	 */
	private void getExternalRamRemainingCapacityResponse(int[] buf) throws PrinterException {
		if (buf == null || buf.length == 0) {
			throw new PrinterException(-9999, "Parameter is invalid.:buffer is null or 0.");
		}

		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		try {
			// Start Printer response Get process
			preprocessor(API_ID_GET_PRINTER_RESPONSE);
			byte[] command = null;

			// External RAM capacity get command
			command = getPrinterCommand(COMMAND_EXTERNAL_RAM_REMAINING_CAPACITY_RESPONSE);
			deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);
			mPortManager.send(API_ID_GET_PRINTER_RESPONSE, command, mSendTimeout);

			// Get and analyze the printer response
			analyzeReceiveData(buf, COMMAND_EXTERNAL_RAM_REMAINING_CAPACITY_RESPONSE);
		} finally {
			postprocessor(API_ID_GET_PRINTER_RESPONSE, false);
		}
	}

	/**
	 * Get the user memory free space
	 *
	 * @param buf
	 *            Buffer
	 * @exception PrinterException:
	 *                Parameter is invalid. (buffer is null)<br>
	 *                Communication error.<br>
	 *                Port closed.
	 */
	private void getUserAreaRemainingCapacityResponse(int[] buf) throws PrinterException {
		if (buf == null || buf.length == 0) {
			throw new PrinterException(-9999, "Parameter is invalid.:buffer is null or 0.");
		}

		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		try {
			// Start printer Response get process
			preprocessor(API_ID_GET_PRINTER_RESPONSE);
			byte[] command = null;

			// User memory capacity acquisition command
			command = getPrinterCommand(COMMAND_USER_AREA_REMAINING_CAPACITY_RESPONSE);
			deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);
			mPortManager.send(API_ID_GET_PRINTER_RESPONSE, command, mSendTimeout);

			// Get and analyze the printer response
			analyzeReceiveData(buf, COMMAND_USER_AREA_REMAINING_CAPACITY_RESPONSE);
		} finally {
			postprocessor(API_ID_GET_PRINTER_RESPONSE, false);
		}
	}

	/**
	 * Obtains the file memory size in the user memory
	 *
	 * @param buf
	 *            Buffer
	 * @exception PrinterException:
	 *                Parameter is invalid. (buffer is null)<br>
	 *                Communication error.<br>
	 *                Port closed.
	 */
	protected void getArrangeUserAreaRemainingCapacityResponse(int[] buf) throws PrinterException {
		if (buf == null || buf.length == 0) {
			throw new PrinterException(-9999, "Parameter is invalid.:buffer is null or 0.");
		}

		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		try {
			// Start Printer Response Get process
			preprocessor(API_ID_GET_PRINTER_RESPONSE);
			byte[] command = null;

			// logic arrangement command
			command = getPrinterCommand(COMMAND_ARRANGE_USER_AREA_REMAINING_CAPACITY_RESPONSE);
			deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);
			mPortManager.send(API_ID_GET_PRINTER_RESPONSE, command, mSendTimeout);

			// Get and analyze the printer response
			analyzeReceiveData(buf, COMMAND_ARRANGE_USER_AREA_REMAINING_CAPACITY_RESPONSE);
		} finally {
			postprocessor(API_ID_GET_PRINTER_RESPONSE, false);
		}
	}

	/**
	 * Get the memory remaining capacity of the NV Graphics
	 *
	 * @param buf
	 *            Buffer
	 * @exception PrinterException:
	 *                Parameter is invalid. (buffer is null)<br>
	 *                Communication error.<br>
	 *                Port closed.
	 */
	private void getNvGraphicsMemoryRemainingCapacity(int[] buf) throws PrinterException {
		if (buf == null || buf.length == 0) {
			throw new PrinterException(-9999, "Parameter is invalid.:buffer is null or 0.");
		}

		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		try {
			// Start printer response get process
			preprocessor(API_ID_GET_PRINTER_RESPONSE);
			byte[] command = null;

			// NV graphics memory capacity acquisition command
			command = getPrinterCommand(COMMAND_NV_GRAPHICS_MEMORY_REMAINING_CAPACITY);
			deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);
			mPortManager.send(API_ID_GET_PRINTER_RESPONSE, command, mSendTimeout);

			// Get and analyze the printer response
			analyzeReceiveData(buf, COMMAND_NV_GRAPHICS_MEMORY_REMAINING_CAPACITY);
		} finally {
			postprocessor(API_ID_GET_PRINTER_RESPONSE, false);
		}
	}

	/**
	 * Get the key code of the NV Graphics memory
	 *
	 * @param buf
	 *            Bitmap key code
	 * @exception PrinterException:
	 *                Parameter is invalid. (buffer is null)<br>
	 *                Communication error.<br>
	 *                Port closed.
	 */
	private void getNvGraphicsMemoryKeyCode(ArrayList<String> buf) throws PrinterException {
		if (buf == null) {
			throw new PrinterException(-9999, "Parameter is invalid.:buffer is null or 0.");
		}

		if (!isConnect()) {
			throw new PrinterException(-12, "Port closed.");
		}

		try {
			// Start printer Response get processing
			preprocessor(API_ID_GET_PRINTER_RESPONSE);
			byte[] command = null;

			// NV graphics memory key code acquisition command
			command = getPrinterCommand(COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE);
			deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);
			mPortManager.send(API_ID_GET_PRINTER_RESPONSE, command, mSendTimeout);

			// Get and analyze the printer response
			analyzeReceiveData(buf, COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE);
		} finally {
			postprocessor(API_ID_GET_PRINTER_RESPONSE, false);
		}
	}

	/**
	 * Get the battery status
	 *
	 * @param buf
	 *            Buffer
	 * @exception PrinterException:
	 *                Communication error.<br>
	 *                Port closed.
	 */
	private void getBatteryStatus(int[] buf) throws PrinterException {
		// This delegates to getStatus, which runs its own pre- and postprocessing, so no
		// preprocessor call is made here.
		int[] status = new int[1];

		// Battery status get processing
		getStatus(status);

		// Extract the battery status
		int batteryStatus = status[0] & 0x60;
		// Bits 5 and 6 of the status byte hold the battery state. For example, status 0x48 masks
		// to 0x40, and shifting right by 5 gives 2.
		buf[0] = batteryStatus >> 5;
	}

	/**
	 * Get the function setting
	 * 
	 * @param buf
	 *            Buffer
	 * @exception PrinterException:
	 *                Parameter is invalid. (buffer is null)<br>
	 *                Communication error.<br>
	 *                Port closed.
	 */
	public void getFunctionSetting(byte[] buf) throws PrinterException {
		if (buf == null || buf.length == 0) {
			throw new PrinterException(-9999, "Parameter is invalid.:buffer is null or 0.");
		}

		if (!isConnect()) {
			// The first byte is cleared before reporting a closed port, as getStatus does.
			buf[0] = 0x00;
			throw new PrinterException(-12, "Port closed.");
		}

		try {
			// Start printer setting response get process
			preprocessor(API_ID_GET_FUNCTION_SETTING);
			byte[] command = null;

			// Printer setting response get command
			command = getPrinterCommand(COMMAND_FUNCTION_SETTING_RESPONSE);
			deleteReceiveData(API_ID_GET_FUNCTION_SETTING);
			mPortManager.send(API_ID_GET_FUNCTION_SETTING, command, mSendTimeout);

			// Get the printer response
			int[] printerSettingInf = new int[MAX_FUNCTION_SETTING_SIZE];
			// The reply is parsed into a 254-entry int array, and setFunctionSettingValue then
			// copies it into the caller's byte buffer.
			analyzeReceiveData(printerSettingInf, COMMAND_FUNCTION_SETTING_RESPONSE);

			setFunctionSettingValue(buf, printerSettingInf);
		} finally {
			postprocessor(API_ID_GET_FUNCTION_SETTING, false);
		}
	}

	/**
	 * Set the printer setting response
	 * 
	 * @param buf
	 *            Buffer
	 * @param printerSettingInf
	 *            Printer setting information
	 */
	protected void setFunctionSettingValue(byte[] buf, int[] printerSettingInf) throws PrinterException {

	}

	/**
	 * Set the send timeout
	 *
	 * @param sendTimeout
	 *            sendTimeout
	 */
	public void setSendTimeout(int sendTimeout) {
		mSendTimeout = sendTimeout;
	}

	/**
	 * Set the receive waiting time of TCP/IP socket communication
	 *
	 * @param receiveTimeout
	 *            Receive waiting time(ms)
	 */
	public void setReceiveTimeout(int receiveTimeout) {
		mReceiveTimeout = receiveTimeout;
	}

	/**
	 * Set the connection retaining time of TCP/IP socket communication
	 *
	 * @param socketKeepingTime
	 *            Connection retaining time(ms)
	 */
	public void setSocketKeepingTime(int socketKeepingTime) {
		mSocketKeepingTime = socketKeepingTime;
	}

	/**
	 * Get the International character information
	 *
	 * @return InternationalCharacter byte
	 */
	public int getInternationalCharacter() {
		return mInternationalCharacter;
	}

	/**
	 * Set the International character information
	 *
	 * @param internationalCharacter
	 *            International character
	 * @return InternationalCharacter byte currently set
	 */
	public int setInternationalCharacter(int internationalCharacter) {
		switch (internationalCharacter) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 17:
			// Accepted values are 0 through 12 and 17. Any other value is ignored without error.
			mInternationalCharacter = internationalCharacter;
			// The flag defers the printer command until the next text send, which transmits it and
			// clears the flag.
			mChangeInternationalCharacter = true;
			break;
		default:
			break;
		}

		// The value in effect is returned, so a caller can detect a rejected value by comparing it
		// with the argument.
		return mInternationalCharacter;
	}

	/**
	 * Set the printing character code
	 *
	 * @param codePage
	 *            Character code
	 * @return CodePage byte currently setting
	 */
	public int setCodePage(int codePage) {
		switch (codePage) {
		case 1:
		case 16:
		case 37:
		case 45:
		case 46:
		case 47:
		case 48:
			// Only 1, 16, 37, 45, 46, 47 and 48 are accepted. Other values leave the current code
			// page unchanged.
			mCodePage = codePage;
			mChangeCodePage = true;
			break;
		default:
			break;
		}

		return mCodePage;
	}

	/**
	 * Check whether you are connected
	 *
	 * @return Not connected:false<br>
	 *         Connected:true
	 */
	public boolean isConnect() {
		// Only a connect state of 3 counts as connected. A null port manager, or any other state,
		// is treated as closed.
		return (mPortManager != null && (mPortManager.getConnectState() == ManagerBase.STATE_CONNECTED));
	}

	/**
	 * Preprocess of API
	 *
	 * @param apiId
	 *            API ID
	 * @throws PrinterException
	 *             Internal error occured.<br>
	 *             Port closed.<br>
	 *             Port already open.<br>
	 *             Invalid IP address.<br>
	 *             Illegal argument.<br>
	 *             Invalid socket creation.<br>
	 */
	protected void preprocessor(int apiId) throws PrinterException {
		// When the port manager reports that it reconnected, all three selection flags are raised.
		// The next text or image send then re-sends the international character, code page and
		// image bit-order commands.
		boolean reconnect = mPortManager.preprocessor(apiId);
		if (reconnect) {
			// Change international characters
			mChangeInternationalCharacter = true;
			// Change code Page
			mChangeCodePage = true;
			// Bitmap command change flag
			mChangeSelectImageLsbMsb = true;
		}
	}

	/**
	 * Postproces of API
	 *
	 * @param apiId
	 *            API ID
	 * @param checkResponse
	 *            Whether to request an execution response (TCP/IP only)
	 * @throws PrinterException
	 *             Internal error occured.<br>
	 *             Port closed.<br>
	 *             Port already open.<br>
	 *             Invalid IP address.<br>
	 *             Illegal argument.<br>
	 *             Invalid socket creation.<br>
	 */
	protected void postprocessor(int apiId, boolean checkResponse) throws PrinterException {
		try {
			// An execution response is requested only over TCP and only when the API body
			// finished. Query APIs pass false because they have already read their own reply.
			if (mPortManager instanceof TcpManager && checkResponse) {
				// Pending received data is discarded first so the reply parsed below belongs to
				// this request.
				deleteReceiveData(apiId);
				int[] buf = new int[1];
				// 0x0f is passed as the request parameter, and the same array receives the parsed
				// reply.
				buf[0] = 0x0f;
				byte[] command = getPrinterCommand(COMMAND_EXECUTION_RESPONSE_REQUEST, buf[0]);
				// Sent under the caller's API id, so the port manager attributes the reply to that
				// call.
				mPortManager.send(apiId, command, mSendTimeout);
				analyzeReceiveData(buf, COMMAND_EXECUTION_RESPONSE_REQUEST);
			}
		} finally {
			// The port manager's postprocessor always runs, even when the response request above
			// throws. Every preprocessor call in this class is paired with this call in a finally
			// block.
			mPortManager.postprocessor(apiId);
		}
	}
}

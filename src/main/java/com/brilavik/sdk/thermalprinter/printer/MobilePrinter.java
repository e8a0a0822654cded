/*
 * Builds the byte commands for one printer family, sends its setup sequence and parses its
 * replies, using PrinterBase's port manager, timeouts and receive buffer. initializePrinter resets
 * the device, picks MSB-first image order and reads a dip switch dump while automatic status is
 * off. It then selects the international character set, code table and kanji code system. The CPU
 * and ROM ids taken from that dump drive isCodePageFontPackage, which decides which character sets
 * and code pages the check and set methods accept, so the dump must be read before those choices
 * are validated. getPrinterCommand maps numeric ids to small builders that append masked parameter
 * bytes to fixed prefixes. analyzeReceiveData keeps receiving chunks until checkPrinterResponse
 * has assembled a complete reply, and the remaining methods validate barcode, PDF417, image and
 * text parameters.
 */
package com.brilavik.sdk.thermalprinter.printer;

import com.brilavik.sdk.thermalprinter.PrinterException;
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

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes PrinterBase state such as mPortManager, the timeouts, mInternationalCharacter,
 * mCodePage and mReceiveData/mReceiveOffset. Device-specific limits come from subclasses through
 * the protected setters, and several public operations throw on every call.
 */
public class MobilePrinter extends PrinterBase {

    /**
     * Code page fallbacks for initializePrinter when mCodePage fails checkCodePage; 1 and 16 are
     * the two ids accepted on every device, and convertCharsetName maps them to SJIS and Cp1252.
     */
    private static final int CODE_PAGE_JAPAN_DEFAULT = 1;
    private static final int CODE_PAGE_OTHER_DEFAULT = 16;

    /**
     * International character set fallbacks; both lie in the 0x00 to 0x0C range that
     * checkInternationalCharacter accepts without the code page font package.
     */
    private static final int INTERNATIONAL_CHARACTER_JAPAN_DEFAULT = 8;
    private static final int INTERNATIONAL_CHARACTER_OTHER_DEFAULT = 0;

    /**
     * Stamp limits: checkLogoId accepts ids 0 to REGISTER_STAMP_MAX_NUM, and checkImageFileSize
     * applies the width, height and size limits to COMMAND_REGISTER_LOGO. A 1016-dot width packs
     * into 127 bytes, which fits the single width byte of getCommandRegisterStamp.
     */
    private static final int REGISTER_STAMP_MAX_NUM = 127;
    private static final int REGISTER_STAMP_MAX_WIDTH = 1016;
    private static final int REGISTER_STAMP_MAX_HEIGHT = 2047;
    private static final int REGISTER_STAMP_MAX_SIZE = 65535;

    /**
     * Bounds enforced by checkParamPrintPDF417 on data length and module height.
     */
    private static final int PDF417_DATA_SIZE_MAX = 1023;
    private static final int PDF417_MODULE_HEIGHT_MIN = 2;
    private static final int PDF417_MODULE_HEIGHT_MAX = 85;

    // ROM ID
    private static final int ROM_ID_ORIGINAL_FONTS = 0x00;
    /**
     * isCodePageFontPackage needs the ROM id from the dip switch reply to equal
     * ROM_ID_CODE_PAGE_FONTS.
     */
    private static final int ROM_ID_CODE_PAGE_FONTS = 0x08;

    // printer command
    private static final byte[] INITIALIZE_PRINTER = {
        (byte)0x1B, (byte)0x40
    };

    /**
     * Prefix whose one-byte parameter is IMAGE_MSB or IMAGE_LSB. initializePrinter sends prefix
     * and parameter as two separate sends, while getCommandSelectImageLsbMsb joins them into one
     * three-byte array.
     */
    private static final byte[] SELECT_IMAGE_LSB_MSB = {
        (byte)0x12, (byte)0x3D
    };

    private static final byte[] IMAGE_MSB = {
        (byte)0x01
    };

    private static final byte[] IMAGE_LSB = {
        (byte)0x00
    };

    /**
     * Prefix for switching automatic status responses, followed by AUTO_STATUS_RESPONSE_ON or
     * AUTO_STATUS_RESPONSE_OFF. initializePrinter turns it off only around the dip switch
     * exchange, and command id 1 builds the same off-then-on pair.
     */
    private static final byte[] AUTO_STATUS_RESPONSE = {
        (byte)0x12, (byte)0x65
    };

    private static final byte[] AUTO_STATUS_RESPONSE_ON = {
        (byte)0x01
    };

    private static final byte[] AUTO_STATUS_RESPONSE_OFF = {
        (byte)0x00
    };

    /**
     * Request for the dip switch batch reply. initializePrinter sends it whole and command id 8
     * returns it unchanged; its reply is collected by response id 8 into DIP_BATCH_RESPONSE_SIZE
     * values.
     */
    private static final byte[] DIP_BATCH_RESPONSE = {
        (byte)0x11, (byte)0x40,
            (byte)0xAA, (byte)0x55, (byte)0x00, (byte)0xFF,
            (byte)0xAA, (byte)0x55, (byte)0x00, (byte)0xFF,
            (byte)0xAA, (byte)0x55, (byte)0x00, (byte)0xFF,
            (byte)0xAA, (byte)0x55, (byte)0x00, (byte)0xFF,
            (byte)0x44, (byte)0x41, (byte)0x52
    };

    /**
     * Positions in the 254-value dip switch reply, 253 being the last entry; the values there
     * become mCpuId and mRomId. CPU_ID_UNSUPPORTED is also the initial mCpuId, so no code page
     * font package is assumed before the reply arrives.
     */
    private static final int DIP_BATCH_RESPONSE_CPU_ID_INDEX = 253;
    private static final int DIP_BATCH_RESPONSE_ROM_ID_INDEX = 248;
    private static final int DIP_BATCH_RESPONSE_SIZE = 254;
    private static final int CPU_ID_UNSUPPORTED = 0xFF;

    private static final byte[] SELECT_INTERNATIONAL_CHARACTER = {
        (byte)0x1B, (byte)0x52
    };

    private static final byte[] SELECT_CHARA_CODE_TABLE = {
        (byte)0x1B, (byte)0x74
    };

    /**
     * Code table parameters used by getCommandCharacterCode only when the code page font package
     * is absent: code page 1 picks KATAKANA, 16 picks CODE_PAGE_1252, and any other id picks
     * IGNORE.
     */
    private static final byte[] CHARA_CODE_TABLE_KATAKANA = {
        (byte)0x01
    };

    private static final byte[] CHARA_CODE_TABLE_CODE_PAGE_1252 = {
        (byte)0x02
    };

    private static final byte[] CHARA_CODE_TABLE_IGNORE = {
        (byte)0x03
    };

    /**
     * getCommandKanjiCodeSystem appends SJIS to this prefix for code page 1 and JIS for every
     * other code page.
     */
    private static final byte[] SELECT_KANJI_CODE_SYSTEM = {
        (byte)0x1C, (byte)0x43
    };

    private static final byte[] KANJI_CODE_SYSTEM_JIS = {
        (byte)0x00
    };

    private static final byte[] KANJI_CODE_SYSTEM_SJIS = {
        (byte)0x01
    };

    private static final byte[] CANCEL_KANJI_MODE = {
        (byte)0x1C, (byte)0x2E
    };

    /**
     * Height and kanji batch parameters written by getPrinterCommandTextDecoration from the
     * CharacterScale; KANJI_DOUBLE_HEIGHT and KANJI_DOUBLE_WIDTH are separate bits, so adding both
     * gives 0x0C.
     */
    private static final byte[] SET_DOUBLE_HEIGHT = {
        (byte)0x1B, (byte)0x77
    };

    private static final byte[] DOUBLE_HEIGHT = {
        (byte)0x01
    };

    private static final byte[] DEFAULT_HEIGHT = {
        (byte)0x00
    };

    private static final byte[] KANJI_BATCH_SPECIFICATION = {
        (byte)0x1C, (byte)0x21
    };

    private static final byte[] KANJI_DOUBLE_HEIGHT = {
        (byte)0x08
    };

    private static final byte[] KANJI_DOUBLE_WIDTH = {
        (byte)0x04
    };

    /**
     * BOLD, DOUBLE_WIDTH and UNDERLINE occupy different bits of the batch byte, so
     * getPrinterCommandTextDecoration can add them without carries; all three together give 0xA8.
     */
    private static final byte[] BATCH_SPECIFICATION = {
        (byte)0x1B, (byte)0x21
    };

    private static final byte[] BOLD = {
        (byte)0x08
    };

    private static final byte[] DOUBLE_WIDTH = {
        (byte)0x20
    };

    private static final byte[] UNDERLINE = {
        (byte)0x80
    };

    /**
     * Kanji underline parameters; unlike the single UNDERLINE bit, these tell UNDERLINE_1 and
     * UNDERLINE_2 apart.
     */
    private static final byte[] SET_KANJI_UNDERLINE = {
        (byte)0x1C, (byte)0x2D
    };

    private static final byte[] KANJI_UNDERLINE_DEFAULT = {
        (byte)0x00
    };

    private static final byte[] KANJI_UNDERLINE_1 = {
        (byte)0x01
    };

    private static final byte[] KANJI_UNDERLINE_2 = {
        (byte)0x02
    };

    private static final byte[] SELECT_FONT_SIZE = {
        (byte)0x12, (byte)0x46
    };

    private static final byte[] FONT_SIZE_16 = {
        (byte)0x00
    };

    private static final byte[] FONT_SIZE_24 = {
        (byte)0x01
    };

    /**
     * Four-byte prefix; getCommandPrintRasterBitImage appends the width in bytes and the height in
     * dots, each as two low-first bytes.
     */
    private static final byte[] PRINT_RASTER_BIT_IMAGE = {
        (byte)0x1D, (byte)0x76, (byte)0x30, (byte)0x00
    };

    /**
     * Stamp commands: REGISTER_STAMP carries id, byte width and two height bytes; SELECT_STAMP and
     * PRINT_STAMP are chained by getCommandPrintStamp; UNREGISTER_STAMP takes the id alone.
     */
    private static final byte[] REGISTER_STAMP = {
        (byte)0x12, (byte)0x54
    };

    private static final byte[] SELECT_STAMP = {
        (byte)0x12, (byte)0x53
    };

    private static final byte[] PRINT_STAMP = {
        (byte)0x12, (byte)0x56
    };

    private static final byte[] UNREGISTER_STAMP = {
        (byte)0x12, (byte)0x55
    };

    /**
     * Request prefixes reached through getPrinterCommand ids 2, 7 and 3; analyzeReceiveData uses
     * the same numbers as response ids, reading ids 3 and 7 as six hex digits.
     */
    private static final byte[] EXECUTION_RESPONSE_REQUEST = {
        (byte)0x12, (byte)0x6A
    };

    private static final byte[] USER_AREA_REMAINING_CAPACITY_RESPONSE = {
        (byte)0x12, (byte)0x2A, (byte)0x32
    };

    private static final byte[] EXTERNAL_RAM_REMAINING_CAPACITY_RESPONSE = {
        (byte)0x12, (byte)0x72
    };

    /**
     * Prefix followed by three masked bytes: a 3-bit type, a 7-bit id and a 1-bit register or
     * clear flag.
     */
    private static final byte[] USER_AREA_DATA_RESISTRATION_CLEARS = {
        (byte)0x12, (byte)0x7B
    };

    /**
     * Barcode setup prefixes, each completed by one or two parameter bytes in its builder method.
     */
    private static final byte[] PRINT_BARCODE = {
        (byte)0x1D, (byte)0x6B
    };

    private static final byte[] BARCODE_HORIZONTAL_SIZE = {
        (byte)0x1D, (byte)0x77
    };

    private static final byte[] BARCODE_HEIGHT = {
        (byte)0x1D, (byte)0x68
    };

    private static final byte[] BARCODE_POSITION = {
        (byte)0x1D, (byte)0x50
    };

    private static final byte[] HRI_CHARACTER_SIZE = {
        (byte)0x1D, (byte)0x66
    };

    private static final byte[] HRI_PRINT_POSITION = {
        (byte)0x1D, (byte)0x48
    };

    /**
     * PDF417 and QR print prefixes share their first two bytes and differ in the third; each is
     * followed by four parameter bytes.
     */
    private static final byte[] PRINT_PDF417 = {
        (byte)0x1D, (byte)0x70, (byte)0x00
    };

    private static final byte[] PDF_ROW_HEIGHT = {
        (byte)0x1D, (byte)0x6F
    };

    private static final byte[] PDF_NARROW_WIDTH = {
        (byte)0x1D, (byte)0x6E
    };

    private static final byte[] PRINT_QRCODE = {
        (byte)0x1D, (byte)0x70, (byte)0x01
    };

    private static final byte[] QRCODE_MODULE_SIZE = {
        (byte)0x12, (byte)0x3B
    };

    /**
     * Set from the dip switch reply by initializePrinter through setCpuId and setRomId; until then
     * both hold 0xFF, so isCodePageFontPackage is false.
     */
    protected int mCpuId = CPU_ID_UNSUPPORTED;
    protected int mRomId = 0xFF;

    /**
     * Device limits for checkImageFileSize and isCodePageFontPackage. They stay 0 until the
     * protected setters are called: with 0 limits every raster image larger than 0 dots is
     * rejected, and any reported CPU id other than 0xFF passes the minimum.
     */
    private int mRasterBitImageMaxWidth;
    private int mRasterBitImageMaxHeight;
    private int mMaxPrintSpan;
    private int mMinimumCodePageCpuId;

    /**
     * Fallbacks that initializePrinter applies when the configured international character set or
     * code page is rejected.
     */
    private int mDefaultInternationalCharacter;
    private int mDefaultCodePage;

    // コンストラクタ
    public MobilePrinter(int sendTimeout,
                         int receiveTimeout,
                         int socketKeepingTime,
                         int internationalCharacter,
                         int codePage) {
        super(sendTimeout, receiveTimeout, socketKeepingTime, internationalCharacter, codePage);

        // Locale.JAPAN is ja_JP, so only that exact default locale selects the Japanese fallbacks;
        // plain ja or other regions take the others.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            mDefaultInternationalCharacter = INTERNATIONAL_CHARACTER_JAPAN_DEFAULT;
            mDefaultCodePage = CODE_PAGE_JAPAN_DEFAULT;
        } else {
            mDefaultInternationalCharacter = INTERNATIONAL_CHARACTER_OTHER_DEFAULT;
            mDefaultCodePage = CODE_PAGE_OTHER_DEFAULT;
        }
    }

    // コンストラクタ(デフォルト値指定)
    public MobilePrinter(int sendTimeout,
                         int receiveTimeout,
                         int socketKeepingTime,
                         int internationalCharacter,
                         int defaultInternationalCharacter,
                         int codePage,
                         int defaultCodePage) {
        super(sendTimeout, receiveTimeout, socketKeepingTime, internationalCharacter, codePage);

        // Caller-provided fallbacks replace the locale-based choice; they are not checked here and
        // are sent as given if initializePrinter needs them.
        mDefaultInternationalCharacter = defaultInternationalCharacter;
        mDefaultCodePage = defaultCodePage;
    }

    // プリンタ初期化(プリンタ情報を突き止める）
    @Override
    public void initializePrinter(
            int printerType,
            int printerModel)
            throws PrinterException {

        // 受信データ削除
        deleteReceiveData(1);

        // プリンタ初期化
        mPortManager.send(
                1,
                INITIALIZE_PRINTER,                  // IN:  コマンドバイナリ
                mSendTimeout);                     // IN:  タイムアウト期間(ms)

        // 2バイトイメージデータ転送のLSB、または MSB先行の選択
        mPortManager.send(
                1,
                SELECT_IMAGE_LSB_MSB,                // IN:  コマンドバイナリ
                mSendTimeout);                     // IN:  タイムアウト期間(ms)
        // Parameter byte of the preceding prefix; the two sends form one command and must stay
        // together in this order.
        mPortManager.send(
                1,
                IMAGE_MSB,                           // IN:  コマンドバイナリ
                mSendTimeout);                     // IN:  タイムアウト期間(ms)

        // レスポンスモード設定電文要求
        mPortManager.send(
                1,
                AUTO_STATUS_RESPONSE,                // IN:  コマンドバイナリ
                mSendTimeout);                     // IN:  タイムアウト期間(ms)

        // レスポンスモード設定
        mPortManager.send(
                1,
                AUTO_STATUS_RESPONSE_OFF,            // IN:  コマンドバイナリ
                mSendTimeout);                     // IN:  タイムアウト期間(ms)

        // ディップスイッチ一括指定電文要求
        mPortManager.send(
                1,
                DIP_BATCH_RESPONSE,                  // IN:  コマンドバイナリ
                mSendTimeout);                     // IN:  タイムアウト期間(ms)

        // ディップスイッチ／ディップスイッチ一括指定 レスポンス
        int buf[] = new int[DIP_BATCH_RESPONSE_SIZE];
        // Blocks until checkPrinterResponse has gathered 508 nibbles. Response id 8 restarts that
        // count on any byte whose upper four bits are set, so automatic status stays off until
        // this read ends.
        analyzeReceiveData(buf,                      // OUT: レスポンス格納配列
                8);                                // IN:  レスポンスID
        // Reply entries pass through a byte cast and may be negative; masking brings them back to
        // 0 to 255. These ids must be stored before the checks below, because
        // isCodePageFontPackage reads them.
        setCpuId(buf[DIP_BATCH_RESPONSE_CPU_ID_INDEX] & 0xFF);
        setRomId(buf[DIP_BATCH_RESPONSE_ROM_ID_INDEX] & 0xFF);

        // レスポンスモード設定電文要求
        mPortManager.send(
                1,
                AUTO_STATUS_RESPONSE,                // IN:  コマンドバイナリ
                mSendTimeout);                     // IN:  タイムアウト期間(ms)

        // レスポンスモード設定
        mPortManager.send(
                1,
                AUTO_STATUS_RESPONSE_ON,             // IN:  コマンドバイナリ
                mSendTimeout);                     // IN:  タイムアウト期間(ms)

        // 国際文字セットの選択
        boolean check = checkInternationalCharacter(mInternationalCharacter);
        // A rejected set falls back to mDefaultInternationalCharacter; with the first constructor
        // in a ja_JP locale, 0x11 on a device without the code page font package becomes 8.
        if (!check) {
            mInternationalCharacter = mDefaultInternationalCharacter;
        }

        // Built after the fallback, so the set byte carries the final mInternationalCharacter.
        mPortManager.send(
                1,
                getCommandInternationalCharacter(),  // IN:  コマンドバイナリ
                mSendTimeout);                     // IN:  タイムアウト期間(ms)

        // 文字・コードページの選択
        if (!checkCodePage(mCodePage)) {
            // Same fallback for the code page; with the first constructor outside ja_JP, 45 on a
            // device without the package becomes 16.
            mCodePage = mDefaultCodePage;
        }

        // The code table and kanji code commands both derive from mCodePage, so they are built
        // only after its fallback.
        mPortManager.send(
                1,
                getCommandCharacterCode(),           // IN:  コマンドバイナリ
                mSendTimeout);                     // IN:  タイムアウト期間(ms)

        mPortManager.send(
                1,
                getCommandKanjiCodeSystem(),         // IN:  コマンドバイナリ
                mSendTimeout);                     // IN:  タイムアウト期間(ms)

        // 漢字印字モード解除
        mPortManager.send(
                1,
                CANCEL_KANJI_MODE,                   // IN:  コマンドバイナリ
                mSendTimeout);                     // IN:  タイムアウト期間(ms)
    }

    // テキスト文字列のバイナリデータ取得
    @Override
    public byte[] getTextBinaryData(String text) throws PrinterException {

        // Every id accepted by checkCodePage and setCodePage has a name in convertCharsetName; an
        // empty name means an id outside that list and ends in error -111.
        String charsetName = convertCharsetName(mCodePage);

        if ("".equals(charsetName)) {
            throw new PrinterException(
                    -111,
                    "Failed to encode text data.");
        }

        try {
            Charset charset = Charset.forName(charsetName);
            CharsetEncoder charsetEncoder = charset.newEncoder();

            // A fresh encoder reports unmappable or malformed input instead of replacing it, so a
            // character absent from the code page throws CharacterCodingException and becomes
            // error -111. The returned buffer starts at position 0, so its limit is the encoded
            // length: "Abc" in Cp1252 gives 3 bytes.
            ByteBuffer bytebuf = charsetEncoder.encode(CharBuffer.wrap(text));
            byte[] textBytes = new byte[bytebuf.limit()];
            bytebuf.get(textBytes);

            return textBytes;

        } catch (CharacterCodingException e) {
            throw new PrinterException(
                    -111,
                    "Failed to encode text data.");
        } catch (BufferUnderflowException e) {
            throw new PrinterException(
                    -111,
                    "Failed to encode text data.");
        }
    }

    // プリンタコマンド取得
    @Override
    public byte[] getPrinterCommand(int commandId, int param1, int param2,
                                    int param3, int param4) {
        byte[] command;

        // Maps numeric command ids to builders; parameters a builder does not take are ignored,
        // and an unknown id yields an empty array rather than an exception.
        switch (commandId) {
            case 1:
                command = getCommandAutoStatusResponse();
                break;
            case 100:
                command = getCommandInternationalCharacter();
                break;
            case 101:
                command = getCommandCharacterCode();
                break;
            case 102:
                command = getCommandKanjiCodeSystem();
                break;
            case 500:
                command = getCommandPrintBarcode(param1);
                break;
            case 501:
                command = getCommandBarcodeHorizontalSize(param1, param2);
                break;
            case 502:
                command = getCommandBarcodeHeight(param1);
                break;
            case 503:
                command = getCommandBarcodePosition(param1);
                break;
            case 505:
                command = getCommandHriCharacterSize(param1);
                break;
            case 506:
                command = getCommandHriPrintPosition(param1);
                break;
            case 600:
                command = getCommandPrintPdf417(param1, param2, param3, param4);
                break;
            case 601:
                command = getCommandPdfRowHeight(param1);
                break;
            case 602:
                command = getCommandPdfNarrowWidth(param1);
                break;
            case 700:
                command = getCommandPrintQrcode(param1, param2, param3);
                break;
            case 701:
                command = getCommandQrcodeModuleSize(param1);
                break;
            case 200:
                command = getCommandPrintRasterBitImage(param1, param2);
                break;
            case 10:
                command = getCommandRegisterStamp(param1, param2, param3);
                break;
            case 12:
                command = getCommandPrintStamp(param1);
                break;
            case 11:
                command = getCommandUnregisterStamp(param1);
                break;
            // Ids 8, 7 and 3 return the shared constant arrays themselves, so a caller that writes
            // into the result changes every later request.
            case 8:
                command = getCommandFunctionSettingResponse();
                break;
            case 400:
                command = getCommandSelectImageMsb();
                break;
            case 201:
                command = getCommandUserAreaDataResistrationClears(param1, param2, param3);
                break;
            case 7:
                command = getCommandExternalRamRemainingCapacityResponse();
                break;
            case 3:
                command = getCommandUserAreaRemainingCapacityResponse();
                break;
            case 2:
                command = getCommandExecutionResponseRequest(param1);
                break;
            default:
                command = new byte[0];
                break;
        }

        return command;
    }

    // プリンタコマンド取得 (手動ステータス送信指定)
    private byte[] getCommandAutoStatusResponse() {
        byte[] command;
        int length;
        int offset;

        // Six bytes: the off pair followed by the on pair, the same sequence initializePrinter
        // sends around the dip switch read.
        length = AUTO_STATUS_RESPONSE.length
                + AUTO_STATUS_RESPONSE_OFF.length
                + AUTO_STATUS_RESPONSE.length
                + AUTO_STATUS_RESPONSE_ON.length;

        offset = 0;
        command = new byte[length];

        System.arraycopy(AUTO_STATUS_RESPONSE, 0,
                command, offset, AUTO_STATUS_RESPONSE.length);
        offset += AUTO_STATUS_RESPONSE.length;

        System.arraycopy(AUTO_STATUS_RESPONSE_OFF, 0,
                command, offset, AUTO_STATUS_RESPONSE_OFF.length);
        offset += AUTO_STATUS_RESPONSE_OFF.length;

        System.arraycopy(AUTO_STATUS_RESPONSE, 0,
                command, offset, AUTO_STATUS_RESPONSE.length);
        offset += AUTO_STATUS_RESPONSE.length;

        System.arraycopy(AUTO_STATUS_RESPONSE_ON, 0,
                command, offset, AUTO_STATUS_RESPONSE_ON.length);

        return command;
    }

    // プリンタコマンド取得 (国際文字セットの選択)
    private byte[] getCommandInternationalCharacter() {
        byte[] command;
        int length;
        int offset;

        length = SELECT_INTERNATIONAL_CHARACTER.length
                + 1;

        offset = 0;
        command = new byte[length];

        System.arraycopy(SELECT_INTERNATIONAL_CHARACTER, 0,
                command, offset, SELECT_INTERNATIONAL_CHARACTER.length);
        offset += SELECT_INTERNATIONAL_CHARACTER.length;

        // Only the low byte of mInternationalCharacter is sent; the accepted ids 0x00 to 0x0C and
        // 0x11 all fit.
        command[offset] = (byte) (mInternationalCharacter & 0xFF);

        return command;
    }

    // プリンタコマンド取得 (文字・コードページの選択)
    private byte[] getCommandCharacterCode() {
        byte[] command;
        int length;
        int offset;

        // One parameter byte; the KATAKANA array length only supplies that size.
        length = SELECT_CHARA_CODE_TABLE.length
                + CHARA_CODE_TABLE_KATAKANA.length;

        offset = 0;
        command = new byte[length];

        System.arraycopy(SELECT_CHARA_CODE_TABLE, 0,
                command, offset, SELECT_CHARA_CODE_TABLE.length);
        offset += SELECT_CHARA_CODE_TABLE.length;

        // With the code page font package the code page id itself is the parameter, so 37 goes out
        // as 0x25; without it the id is translated to one of three fixed values.
        if (isCodePageFontPackage()) {
            command[offset] = (byte) (mCodePage & 0xFF);
        } else {
            switch (mCodePage) {
                case 1:     // カタカナ
                    System.arraycopy(CHARA_CODE_TABLE_KATAKANA, 0,
                            command, offset,
                            CHARA_CODE_TABLE_KATAKANA.length);
                    break;
                case 16:    // Code Page 1252 (Latin-I)
                    System.arraycopy(CHARA_CODE_TABLE_CODE_PAGE_1252, 0,
                            command, offset,
                            CHARA_CODE_TABLE_CODE_PAGE_1252.length);
                    break;
                default:    // その他
                    System.arraycopy(CHARA_CODE_TABLE_IGNORE, 0,
                            command, offset,
                            CHARA_CODE_TABLE_IGNORE.length);
                    break;
            }
        }

        return command;
    }

    // プリンタコマンド取得 (漢字コードの選択)
    private byte[] getCommandKanjiCodeSystem() {
        byte[] command;
        int length;
        int offset;

        length = SELECT_KANJI_CODE_SYSTEM.length
                + KANJI_CODE_SYSTEM_SJIS.length;

        offset = 0;
        command = new byte[length];

        System.arraycopy(SELECT_KANJI_CODE_SYSTEM, 0,
                command, offset, SELECT_KANJI_CODE_SYSTEM.length);
        offset += SELECT_KANJI_CODE_SYSTEM.length;

        switch (mCodePage) {
            case 1:     // シフトJIS
                System.arraycopy(KANJI_CODE_SYSTEM_SJIS, 0,
                        command, offset, KANJI_CODE_SYSTEM_SJIS.length);
                break;
            default:    // JISコード
                System.arraycopy(KANJI_CODE_SYSTEM_JIS, 0,
                        command, offset, KANJI_CODE_SYSTEM_JIS.length);
                break;
        }

        return command;
    }

    // プリンタコマンド取得 (バーコード印字)
    private byte[] getCommandPrintBarcode(int type) {
        byte[] command;
        int length;
        int offset;

        length = PRINT_BARCODE.length
                + 1;

        offset = 0;
        command = new byte[length];

        System.arraycopy(PRINT_BARCODE, 0,
                command, offset, PRINT_BARCODE.length);
        offset += PRINT_BARCODE.length;

        // CODE128 is always sent as type 7; every other type is reduced to 7 bits, so 0x85 would
        // go out as 0x05.
        if (type == BarcodeSymbol.BARCODE_SYMBOL_CODE128.getValue()) {
            command[offset] = (byte) 7;
        } else {
            command[offset] = (byte) (type & 0x7F);
        }

        return command;
    }

    // プリンタコマンド取得 (バーコード横倍率設定)
    private byte[] getCommandBarcodeHorizontalSize(int moduleWidth, int nwRatio) {
        byte[] command;
        int length;
        int offset;

        length = BARCODE_HORIZONTAL_SIZE.length
                + 2;

        offset = 0;
        command = new byte[length];

        System.arraycopy(BARCODE_HORIZONTAL_SIZE, 0,
                command, offset, BARCODE_HORIZONTAL_SIZE.length);
        offset += BARCODE_HORIZONTAL_SIZE.length;

        // Both values are offset before masking: module width 3 and ratio 3 give bytes 1 and 2,
        // and the smallest accepted values, 2 and 1, encode as 0.
        command[offset++] = (byte) ((moduleWidth - 2) & 0x7F);
        command[offset++] = (byte) ((nwRatio - 1) & 0x7F);

        return command;
    }

    // プリンタコマンド取得 (バーコード高さ設定)
    private byte[] getCommandBarcodeHeight(int height) {
        byte[] command;
        int length;
        int offset;

        length = BARCODE_HEIGHT.length
                + 1;

        offset = 0;
        command = new byte[length];

        System.arraycopy(BARCODE_HEIGHT, 0,
                command, offset, BARCODE_HEIGHT.length);
        offset += BARCODE_HEIGHT.length;

        // Low byte only, so 256 would encode as 0; checkParamPrintBarcode keeps heights between 1
        // and 255.
        command[offset] = (byte) (height & 0xFF);

        return command;
    }

    // プリンタコマンド取得 (HRI位置設定)
    private byte[] getCommandBarcodePosition(int position) {
        byte[] command;
        int length;
        int offset;

        length = BARCODE_POSITION.length
                + 1;

        offset = 0;
        command = new byte[length];

        System.arraycopy(BARCODE_POSITION, 0,
                command, offset, BARCODE_POSITION.length);
        offset += BARCODE_POSITION.length;

        // Full low byte here, whereas the two HRI builders below mask to 7 bits.
        command[offset] = (byte) (position & 0xFF);

        return command;
    }

    // プリンタコマンド取得 (HRI文字種設定)
    private byte[] getCommandHriCharacterSize(int size) {
        byte[] command;
        int length;
        int offset;

        length = HRI_CHARACTER_SIZE.length
                + 1;

        offset = 0;
        command = new byte[length];

        System.arraycopy(HRI_CHARACTER_SIZE, 0,
                command, offset, HRI_CHARACTER_SIZE.length);
        offset += HRI_CHARACTER_SIZE.length;

        command[offset] = (byte) (size & 0x7F);

        return command;
    }

    // プリンタコマンド取得 (HRI印字位置設定)
    private byte[] getCommandHriPrintPosition(int position) {
        byte[] command;
        int length;
        int offset;

        length = HRI_PRINT_POSITION.length
                + 1;

        offset = 0;
        command = new byte[length];

        System.arraycopy(HRI_PRINT_POSITION, 0,
                command, offset, HRI_PRINT_POSITION.length);
        offset += HRI_PRINT_POSITION.length;

        command[offset] = (byte) (position & 0x7F);

        return command;
    }

    // プリンタコマンド取得 (PDF417バーコード印字)
    private byte[] getCommandPrintPdf417(int mode, int err, int row, int column) {
        byte[] command;
        int length;
        int offset;

        length = PRINT_PDF417.length
                + 4;

        offset = 0;
        command = new byte[length];

        System.arraycopy(PRINT_PDF417, 0,
                command, offset, PRINT_PDF417.length);
        offset += PRINT_PDF417.length;

        // Seven bytes in all; each parameter is cut to 7 bits, which holds the rows 3 to 90 and
        // columns 1 to 30 that checkParamPrintPDF417 accepts.
        command[offset++] = (byte) (mode & 0x7F);
        command[offset++] = (byte) (err & 0x7F);
        command[offset++] = (byte) (row & 0x7F);
        command[offset++] = (byte) (column & 0x7F);

        return command;
    }

    // プリンタコマンド取得 (PDF417バーコード行高設定)
    private byte[] getCommandPdfRowHeight(int height) {
        byte[] command;
        int length;
        int offset;

        length = PDF_ROW_HEIGHT.length
                + 1;

        offset = 0;
        command = new byte[length];

        System.arraycopy(PDF_ROW_HEIGHT, 0,
                command, offset, PDF_ROW_HEIGHT.length);
        offset += PDF_ROW_HEIGHT.length;

        // 7-bit height; the accepted module heights 2 to 85 pass unchanged.
        command[offset] = (byte) (height & 0x7F);

        return command;
    }

    // プリンタコマンド取得 (PDF417バーコード幅設定)
    private byte[] getCommandPdfNarrowWidth(int width) {
        byte[] command;
        int length;
        int offset;

        length = PDF_NARROW_WIDTH.length
                + 1;

        offset = 0;
        command = new byte[length];

        System.arraycopy(PDF_NARROW_WIDTH, 0,
                command, offset, PDF_NARROW_WIDTH.length);
        offset += PDF_NARROW_WIDTH.length;

        command[offset] = (byte) (width & 0x7F);

        return command;
    }

    // プリンタコマンド取得 (QRコード印字)
    private byte[] getCommandPrintQrcode(int model, int err, int version) {
        byte[] command;
        int length;
        int offset;

        length = PRINT_QRCODE.length
                + 4;

        offset = 0;
        command = new byte[length];

        System.arraycopy(PRINT_QRCODE, 0,
                command, offset, PRINT_QRCODE.length);
        offset += PRINT_QRCODE.length;

        // Model and error level are cut to 7 bits each.
        command[offset++] = (byte) (model & 0x7F);
        command[offset++] = (byte) (err & 0x7F);

        command[offset++] = (byte) 0x00;
        command[offset++] = (byte) 0x4D;    // 固定値

        return command;
    }

    // プリンタコマンド取得 (QRコード1モジュールサイズ設定)
    private byte[] getCommandQrcodeModuleSize(int size) {
        byte[] command;
        int length;
        int offset;

        length = QRCODE_MODULE_SIZE.length
                + 1;

        offset = 0;
        command = new byte[length];

        System.arraycopy(QRCODE_MODULE_SIZE, 0,
                command, offset, QRCODE_MODULE_SIZE.length);
        offset += QRCODE_MODULE_SIZE.length;

        command[offset] = (byte) (size & 0x7F);

        return command;
    }

    // プリンタコマンド取得 (ラスタビットイメージ印字)
    private byte[] getCommandPrintRasterBitImage(int width, int height) {
        byte[] command;
        int length;
        int offset;

        length = PRINT_RASTER_BIT_IMAGE.length
                + 4;

        offset = 0;
        command = new byte[length];

        System.arraycopy(PRINT_RASTER_BIT_IMAGE, 0,
                command, offset, PRINT_RASTER_BIT_IMAGE.length);
        offset += PRINT_RASTER_BIT_IMAGE.length;

        // Dots are converted to bytes by rounding up: 385 dots are 48 full bytes plus a partial
        // one, so 49.
        int x = width / 8;
        if ((width % 8) != 0) {
            x++;
        }
        // Both sizes go out low byte first: 49 gives xl 49 and xh 0, and a height of 300 gives yl
        // 44 and yh 1.
        int xl = x % 256;
        int xh = x / 256;
        command[offset++] = (byte) (xl & 0xFF);
        command[offset++] = (byte) (xh & 0xFF);

        int yl = height % 256;
        int yh = height / 256;
        command[offset++] = (byte) (yl & 0xFF);
        command[offset++] = (byte) (yh & 0xFF);

        return command;
    }

    // プリンタコマンド取得 (スタンプ登録)
    private byte[] getCommandRegisterStamp(int num, int width, int height) {
        byte[] command;
        int length;
        int offset;

        length = REGISTER_STAMP.length
                + 4;

        offset = 0;
        command = new byte[length];

        System.arraycopy(REGISTER_STAMP, 0,
                command, offset, REGISTER_STAMP.length);
        offset += REGISTER_STAMP.length;

        command[offset++] = (byte) (num & 0xFF);

        // Width is rounded up to whole bytes and sent in a single byte, so the 1016-dot maximum
        // becomes 127; height uses two low-first bytes, so 515 rows give 3 and 2.
        int x = width / 8;
        if ((width % 8) != 0) {
            x++;
        }
        command[offset++] = (byte) (x & 0xFF);

        int yl = height % 256;
        int yh = height / 256;
        command[offset++] = (byte) (yl & 0xFF);
        command[offset++] = (byte) (yh & 0xFF);

        return command;
    }

    // プリンタコマンド取得 (スタンプ選択)
    private byte[] getCommandPrintStamp(int num) {
        byte[] command;
        int length;
        int offset;

        // Six bytes: select prefix, id, a zero byte, then the print prefix, so one array both
        // selects and prints the stamp.
        length = SELECT_STAMP.length
                + 2
                + PRINT_STAMP.length;

        offset = 0;
        command = new byte[length];

        System.arraycopy(SELECT_STAMP, 0,
                command, offset, SELECT_STAMP.length);
        offset += SELECT_STAMP.length;

        // The id is cut to 7 bits, matching the 0 to 127 range of checkLogoId.
        command[offset++] = (byte) (num & 0x7F);
        command[offset++] = (byte) 0x00;

        System.arraycopy(PRINT_STAMP, 0,
                command, offset, PRINT_STAMP.length);

        return command;
    }

    // プリンタコマンド取得 (スタンプキャンセル)
    private byte[] getCommandUnregisterStamp(int num) {
        byte[] command;
        int length;
        int offset;

        length = UNREGISTER_STAMP.length
                + 1;

        offset = 0;
        command = new byte[length];

        System.arraycopy(UNREGISTER_STAMP, 0,
                command, offset, UNREGISTER_STAMP.length);
        offset += UNREGISTER_STAMP.length;

        command[offset] = (byte) (num & 0xFF);

        return command;
    }

    // プリンタコマンド取得 (実行結果レスポンス要求)
    private byte[] getCommandExecutionResponseRequest(int code) {
        byte[] command;
        int length;
        int offset;

        length = EXECUTION_RESPONSE_REQUEST.length
                + 1;

        offset = 0;
        command = new byte[length];

        System.arraycopy(EXECUTION_RESPONSE_REQUEST, 0,
                command, offset, EXECUTION_RESPONSE_REQUEST.length);
        offset += EXECUTION_RESPONSE_REQUEST.length;

        command[offset] = (byte) (code & 0xFF);

        return command;
    }

    // プリンタコマンド取得 (ユーザ領域残容量レスポンス)
    private byte[] getCommandUserAreaRemainingCapacityResponse() {
        return USER_AREA_REMAINING_CAPACITY_RESPONSE;
    }

    // プリンタコマンド取得 (外部RAM残容量レスポンス)
    private byte[] getCommandExternalRamRemainingCapacityResponse() {
        return EXTERNAL_RAM_REMAINING_CAPACITY_RESPONSE;
    }

    // プリンタコマンド取得 (ユーザ領域データ削除・登録)
    private byte[] getCommandUserAreaDataResistrationClears(int type, int id, int registerOrClear) {
        byte[] command;
        int length;
        int offset;

        length = USER_AREA_DATA_RESISTRATION_CLEARS.length
                + 3;

        offset = 0;
        command = new byte[length];

        System.arraycopy(USER_AREA_DATA_RESISTRATION_CLEARS, 0,
                command, offset, USER_AREA_DATA_RESISTRATION_CLEARS.length);
        offset += USER_AREA_DATA_RESISTRATION_CLEARS.length;

        // Five bytes; the masks keep type in 0 to 7, id in 0 to 127 and the flag in 0 or 1, so
        // type 9 would be sent as 1.
        command[offset++] = (byte) (type & 0x07);
        command[offset++] = (byte) (id & 0x7F);
        command[offset++] = (byte) (registerOrClear & 0x01);

        return command;
    }

    // プリンタコマンド取得 (イメージデータの送信順序指定 (MSB))
    private byte[] getCommandSelectImageMsb() {
        byte[] command;

        // Always asks for MSB-first order, the same choice initializePrinter sends.
        command = getCommandSelectImageLsbMsb(true);

        return command;
    }

    // プリンタコマンド取得 (イメージデータの送信順序指定)
    private byte[] getCommandSelectImageLsbMsb(Boolean Msb) {
        byte[] command;
        int length;
        int offset;

        // Msb is a boxed Boolean unboxed here, so it must not be null.
        length = SELECT_IMAGE_LSB_MSB.length
                + (Msb ? IMAGE_MSB.length : IMAGE_LSB.length);

        offset = 0;
        command = new byte[length];

        System.arraycopy(SELECT_IMAGE_LSB_MSB, 0,
                command, offset, SELECT_IMAGE_LSB_MSB.length);
        offset += SELECT_IMAGE_LSB_MSB.length;

        System.arraycopy(Msb ? IMAGE_MSB : IMAGE_LSB, 0,
                command, offset, (Msb ? IMAGE_MSB.length : IMAGE_LSB.length));

        return command;
    }

    // プリンタコマンド取得 (文字装飾)
    @Override
    public byte[] getPrinterCommandTextDecoration(
            CharacterBold bold,                      // IN:  太字
            CharacterUnderline underline,            // IN:  下線
            CharacterReverse reverse,                // IN:  白黒反転
            CharacterFont font,                      // IN:  文字フォント
            CharacterScale scale,                    // IN:  文字倍率
            PrintAlignment alignment)                // IN:  水平配置
            throws PrinterException {

        byte[] command;
        int length;
        int offset;
        byte value;

        // Fifteen bytes: five two-byte prefixes, each followed by one parameter, in the order
        // height, kanji batch, batch, kanji underline, font size.
        length = SET_DOUBLE_HEIGHT.length
                + KANJI_BATCH_SPECIFICATION.length
                + BATCH_SPECIFICATION.length
                + SET_KANJI_UNDERLINE.length
                + SELECT_FONT_SIZE.length
                + 5;
        offset = 0;
        command = new byte[length];

        System.arraycopy(SET_DOUBLE_HEIGHT, 0,
                command, offset, SET_DOUBLE_HEIGHT.length);
        offset += SET_DOUBLE_HEIGHT.length;

        // This is the only scale switch that throws; the later scale switches rely on it having
        // rejected every other value.
        switch (scale) {
            case VARTICAL_1_HORIZONTAL_1:
            case VARTICAL_1_HORIZONTAL_2:
                command[offset++] = DEFAULT_HEIGHT[0];
                break;
            case VARTICAL_2_HORIZONTAL_1:
            case VARTICAL_2_HORIZONTAL_2:
                command[offset++] = DOUBLE_HEIGHT[0];
                break;
            default:
                throw new PrinterException(
                        -9999,
                        "Parameter is invalid.");
        }

        System.arraycopy(KANJI_BATCH_SPECIFICATION, 0,
                command, offset, KANJI_BATCH_SPECIFICATION.length);
        offset += KANJI_BATCH_SPECIFICATION.length;

        value = 0x00;

        // Kanji scale bits: 1x2 adds width 0x04, 2x1 adds height 0x08, and 2x2 adds both for 0x0C.
        switch (scale) {
            case VARTICAL_1_HORIZONTAL_1:
                break;
            case VARTICAL_1_HORIZONTAL_2:
                value += KANJI_DOUBLE_WIDTH[0];
                break;
            case VARTICAL_2_HORIZONTAL_1:
                value += KANJI_DOUBLE_HEIGHT[0];
                break;
            case VARTICAL_2_HORIZONTAL_2:
                value += KANJI_DOUBLE_HEIGHT[0];
                value += KANJI_DOUBLE_WIDTH[0];
                break;
        }

        command[offset++] = value;

        System.arraycopy(BATCH_SPECIFICATION, 0,
                command, offset, BATCH_SPECIFICATION.length);
        offset += BATCH_SPECIFICATION.length;

        // The batch byte combines bold, double width and underline; BOLD with
        // VARTICAL_1_HORIZONTAL_2 and UNDERLINE_1 gives 0x08 + 0x20 + 0x80 = 0xA8. Double height
        // is not part of this byte; the first command carries it.
        value = 0x00;

        switch (bold) {
            case BOLD_CANCEL:
                break;
            case BOLD:
                value += BOLD[0];
                break;
        }

        switch (scale) {
            case VARTICAL_1_HORIZONTAL_1:
                break;
            case VARTICAL_1_HORIZONTAL_2:
            case VARTICAL_2_HORIZONTAL_2:
                value += DOUBLE_WIDTH[0];
                break;
        }

        // Both underline styles set the same bit here and the kanji underline byte below tells
        // them apart; any other value throws.
        switch (underline) {
            case UNDERLINE_CANCEL:
                break;
            case UNDERLINE_1:
            case UNDERLINE_2:
                value += UNDERLINE[0];
                break;
            default:
                throw new PrinterException(
                        -9999,
                        "Parameter is invalid.");
        }

        command[offset++] = value;

        System.arraycopy(SET_KANJI_UNDERLINE, 0,
                command, offset, SET_KANJI_UNDERLINE.length);
        offset += SET_KANJI_UNDERLINE.length;

        // No default is needed, since any other underline value already threw above.
        switch (underline) {
            case UNDERLINE_CANCEL:
                command[offset++] = KANJI_UNDERLINE_DEFAULT[0];
                break;
            case UNDERLINE_1:
                command[offset++] = KANJI_UNDERLINE_1[0];
                break;
            case UNDERLINE_2:
                command[offset++] = KANJI_UNDERLINE_2[0];
                break;
        }

        System.arraycopy(SELECT_FONT_SIZE, 0,
                command, offset, SELECT_FONT_SIZE.length);
        offset += SELECT_FONT_SIZE.length;

        // FONT_A selects the 24 size and FONT_B the 16 size; any other font throws.
        switch (font) {
            case FONT_A:
                command[offset++] = FONT_SIZE_24[0];
                break;
            case FONT_B:
                command[offset++] = FONT_SIZE_16[0];
                break;
            default:
                throw new PrinterException(
                        -9999,
                        "Parameter is invalid.");
        }

        return command;
    }

    // プリンタコマンド取得 (バーコード・モジュールサイズ設定)
    @Override
    protected byte[] getPrinterCommandBarcodeModuleSize(
            ModuleSize moduleWidth)
            throws PrinterException {

        // Fixes the narrow-to-wide ratio at WIDE_WIDTH_3, the ratio printBarcode also validates
        // and prints with.
        return getPrinterCommandBarcodeModuleSize(moduleWidth,
                NwRatio.WIDE_WIDTH_3);
    }

    // プリンタコマンド取得 (バーコード・モジュールサイズ設定)
    @Override
    protected byte[] getPrinterCommandBarcodeModuleSize(
            ModuleSize moduleWidth,
            NwRatio nwRatio)
            throws PrinterException {

        byte[] command;
        int length;
        int offset;

        length = BARCODE_HORIZONTAL_SIZE.length
                + 2;

        offset = 0;
        command = new byte[length];

        System.arraycopy(BARCODE_HORIZONTAL_SIZE, 0,
                command, offset, BARCODE_HORIZONTAL_SIZE.length);
        offset += BARCODE_HORIZONTAL_SIZE.length;

        // Same encoding as getCommandBarcodeHorizontalSize, taken from the enum values: a getValue
        // of 2 for width and 1 for ratio both encode as 0.
        command[offset++] = (byte) ((moduleWidth.getValue() - 2) & 0x7F);
        command[offset++] = (byte) ((nwRatio.getValue() - 1) & 0x7F);

        return command;
    }

    // プリンタコマンド取得 (ディップスイッチ一括指定電文要求)
    private byte[] getCommandFunctionSettingResponse() {
        return DIP_BATCH_RESPONSE;
    }

    // 受信データ解析
    @Override
    protected void analyzeReceiveData(int[] buf, int responseId)
            throws PrinterException {

        byte[] receive;
        boolean result;
        int apiId;

        // Picks the port manager API id for each reply kind and, for replies assembled across
        // chunks, resets mReceiveData and mReceiveOffset before the first chunk. Ids 1 and 2 judge
        // each chunk on its own and leave the buffer alone; unknown ids use API id 0.
        switch (responseId) {
            case 1:
                // 各レスポンス(ステータスフィールド)
                apiId = API_ID_GET_STATUS;
                break;
            case 8:
                // ディップスイッチ／ディップスイッチ一括指定 レスポンス
                apiId = 1;
                // Room for 254 reply values that arrive as two nibbles each.
                mReceiveData = new byte[508];   // 254 * 2
                mReceiveOffset = 0;
                break;
            case 2:
                // ステータスチェック
                apiId = API_ID_GET_PRINTER_RESPONSE;
                break;
            case 3:
            case 7:
                // ユーザ領域残容量レスポンス／外部RAM残容量レスポンス
                apiId = API_ID_GET_PRINTER_RESPONSE;
                // Room for the six hex digits of a capacity reply.
                mReceiveData = new byte[6];
                mReceiveOffset = 0;
                break;
            default:
                apiId = 0;
                break;
        }

        // 受信データの解析
        do {
            // Keeps receiving until checkPrinterResponse reports a complete answer; null or empty
            // chunks just continue the loop, and partial progress carries over in mReceiveData and
            // mReceiveOffset.
            receive = mPortManager.receive(
                    apiId,                               // IN:  API ID
                    mReceiveTimeout);                    // IN:  タイムアウト期間(ms)

            result = checkPrinterResponse(buf, receive, responseId);
        } while (!result);
    }

    /**
     * Scans one received chunk for the reply of the given kind, writes the result into buf and
     * returns whether the reply is complete; unknown ids never complete.
     */
    private boolean checkPrinterResponse(int[] buf, byte[] response, int responseId)
            throws PrinterException {

        boolean found;
        int index;
        boolean isNumber;
        boolean isUpperAtoF;
        boolean isLowerAtoF;
        String hex;

        if ((response == null) || (response.length == 0)) {
            found = false;
            return found;
        }

        found = false;

        switch (responseId) {
            case 1:
                // 各レスポンス(ステータスフィールド)
                for (index = 0; index < response.length; index++) {
                    // Any byte with the top bit set counts as status; if a chunk holds several,
                    // the last wins, so 0x81 then 0x90 leave 0x90 in buf[0].
                    if ((response[index] & 0x80) > 0) {
                        buf[0] = response[index] & 0xFF;
                        found = true;
                    }
                }
                break;
            case 2:
                // ステータスチェック
                for (index = 0; index < response.length; index++) {
                    // A match must lie in 0x50 to 0x5F and share its low nibble with the value
                    // already in buf[0], so the caller must preload buf[0]; with buf[0] = 0x03
                    // only 0x53 matches.
                    if ((response[index] >= 0x50) &&
                            (response[index] <= 0x5F) &&
                            ((buf[0] & 0x0F) == (response[index] & 0x0F))) {
                        buf[0] = response[index] & 0xFF;
                        found = true;
                    }
                }
                break;
            case 3:
            case 7:
                // ユーザ領域残容量レスポンス／外部RAM残容量レスポンス
                for (index = 0; index < response.length; index++) {
                    // Only ASCII hex digits count; any other byte discards the digits gathered so
                    // far, while an unfinished run carries over to the next chunk.
                    isNumber = ('0' <= response[index]) && (response[index] <= '9');
                    isUpperAtoF = ('A' <= response[index]) && (response[index] <= 'F');
                    isLowerAtoF = ('a' <= response[index]) && (response[index] <= 'f');

                    if (!(isNumber || isUpperAtoF || isLowerAtoF)) {
                        // 数値, A-F, a-f 以外
                        mReceiveOffset = 0;
                        continue;
                    }

                    mReceiveData[mReceiveOffset++] = response[index];

                    // Six digits are read as one hex number, so "00FF10" gives 65296; the rest of
                    // the chunk is not examined.
                    if (mReceiveOffset >= 6) {
                        hex = new String(mReceiveData);
                        try {
                            buf[0] = Integer.parseInt(hex, 16);
                        } catch (NumberFormatException e) {
                            buf[0] = 0;
                        }
                        found = true;
                        break;
                    }
                }
                break;
            case 8:
                // ディップスイッチ一括指定
                for (index = 0; index < response.length; index++) {
                    // Only bytes whose upper four bits are zero carry data, one nibble each; any
                    // other byte restarts collection from zero.
                    if ((response[index] & 0xF0) == 0x00) {
                        mReceiveData[mReceiveOffset++] = (byte) (response[index] & 0x0F);

                        // After 508 nibbles each pair forms one value, second nibble high and
                        // first low, so 0x0A then 0x03 give 0x3A. The byte cast makes values above
                        // 0x7F negative in buf, which is why readers mask with 0xFF.
                        if (mReceiveOffset >= DIP_BATCH_RESPONSE_SIZE * 2) {
                            int offset = 0;
                            int bufOffset = 0;
                            while (offset < mReceiveOffset) {
                                buf[bufOffset++] =
                                        (byte) ((mReceiveData[offset + 1] << 4) + mReceiveData[offset]);
                                offset += 2;
                            }
                            found = true;
                            break;
                        }
                    } else {
                        mReceiveOffset = 0;
                    }
                }
                break;
            default:
                break;
        }

        return found;
    }

    /**
     * Maps code page ids to Java charset names; the ids are exactly those accepted by
     * checkCodePage and setCodePage, and any other id gives an empty name that getTextBinaryData
     * turns into error -111.
     */
    private String convertCharsetName(int charsetId) {
        String charsetName;

        switch (charsetId) {
            case 1:
                charsetName = "SJIS";
                break;
            case 16:
                charsetName = "Cp1252";
                break;
            case 37:
                charsetName = "Cp864";
                break;
            case 45:
                charsetName = "Cp1250";
                break;
            case 46:
                charsetName = "Cp1251";
                break;
            case 47:
                charsetName = "Cp1253";
                break;
            case 48:
                charsetName = "Cp1254";
                break;
            default:
                charsetName = "";
                break;
        }

        return charsetName;
    }

    // 画像ファイルサイズチェック
    @Override
    protected boolean checkImageFileSize(int type, int width, int height) {
        boolean check;

        switch (type) {
            case COMMAND_PRINT_RASTER_BIT_IMAGE:
                // One dimension may exceed mMaxPrintSpan, but not both: with a span of 400, 500 by
                // 300 passes and 500 by 450 fails, as long as both stay within the raster
                // maximums.
                if ((width > mRasterBitImageMaxWidth) ||
                        (height > mRasterBitImageMaxHeight) ||
                        ((width > mMaxPrintSpan) &&
                                (height > mMaxPrintSpan))) {
                    check = false;
                } else {
                    check = true;
                }
                break;
            // Besides the size estimate, the stamp width and height limits and the same print span
            // rule as raster images apply.
            case COMMAND_REGISTER_LOGO:
                // The stamp estimate is width / 8 (rounded up) * height + 11, and it must stay
                // below 65535. At the full 1016-dot width that is 127 * h + 11. Up to 515 rows
                // pass (65416) and 516 rows fail (65543).
                if ((width > REGISTER_STAMP_MAX_WIDTH) ||
                        (height > REGISTER_STAMP_MAX_HEIGHT) ||
                        ((width > mMaxPrintSpan) &&
                                (height > mMaxPrintSpan)) ||
                        ((((width + 7) / 8) * height) + 11) >= REGISTER_STAMP_MAX_SIZE) {
                    check = false;
                } else {
                    check = true;
                }
                break;
            default:
                check = false;
                break;
        }

        return check;
    }

    // テキスト印刷(文字装飾対応)
    @Override
    public void sendTextEx(
            String text,                             // IN:  印字文字列
            CharacterBold bold,                      // IN:  文字飾り[太字]
            CharacterUnderline underline,            // IN:  文字飾り[下線]
            CharacterReverse reverse,                // IN:  文字飾り[反転]
            CharacterFont font,                      // IN:  文字飾り[フォント種]
            CharacterScale scale,                    // IN:  文字飾り[拡大文字]
            PrintAlignment alignment)                // IN:  文字飾り[水平位置]
            throws PrinterException {
        // Every call ends in PrinterException -1, whatever the arguments.
        throw new PrinterException(
                -1,
                "Failed to get handle.");
    }

    // テキスト印刷(文字装飾対応)有効パラメータチェック
    @Override
    protected boolean checkParamSendTextEx(
            CharacterUnderline underline,            // IN:  文字飾り[下線]
            CharacterScale scale)                    // IN:  文字飾り[拡大文字]
    {
        boolean valid;

        // Accepts exactly the underline and scale values that getPrinterCommandTextDecoration
        // handles without throwing for those two arguments, but answers false instead of throwing.
        switch (underline) {
            case UNDERLINE_CANCEL:
            case UNDERLINE_1:
            case UNDERLINE_2:
                break;
            default:
                return false;
        }

        switch (scale) {
            case VARTICAL_1_HORIZONTAL_1:
            case VARTICAL_1_HORIZONTAL_2:
            case VARTICAL_2_HORIZONTAL_1:
            case VARTICAL_2_HORIZONTAL_2:
                break;
            default:
                return false;
        }

        valid = true;

        return valid;
    }

    // バーコード印字
    @Override
    public void printBarcode(BarcodeSymbol barcodeSymbol,    // IN: バーコード種類
                             String text,                    // IN: バーコードデータ
                             ModuleSize moduleWidth,         // IN: モジュールサイズ（モジュール幅）
                             int moduleHeight,               // IN: モジュールサイズ（高さ）
                             HriPosition hriPosition,        // IN: HRI：印字場所
                             CharacterFont hriFont,          // IN: HRI：フォント
                             PrintAlignment alignment)       // IN: アライメント
            throws PrinterException {

        // Checked before validation, so a closed port reports -12 even when the parameters are
        // also invalid.
        if (!isConnect()) {
            throw new PrinterException(
                    -12,
                    "Port closed.");
        }

        // The ratio is not a caller parameter; validation and printing both use WIDE_WIDTH_3.
        NwRatio nwRatio = NwRatio.WIDE_WIDTH_3;

        // パラメータチェック
        checkParamPrintBarcode(
                barcodeSymbol,
                text,
                moduleWidth,
                moduleHeight,
                nwRatio);

        // バーコード印字
        printBarcodeProcess(
                barcodeSymbol,
                text,
                moduleWidth,
                moduleHeight,
                hriPosition,
                hriFont,
                alignment,
                nwRatio);
    }

    // バーコード印字 有効パラメータチェック
    @Override
    protected void checkParamPrintBarcode(
            BarcodeSymbol barcodeSymbol,    // IN: バーコード種類
            String text,                    // IN: バーコードデータ
            ModuleSize moduleWidth,         // IN: モジュールサイズ（モジュール幅）
            int moduleHeight,               // IN: モジュールサイズ（高さ）
            NwRatio nwRatio)                // IN: N,W比
            throws PrinterException {

        Pattern p;
        Matcher m;
        int length;

        // Rules run in a fixed order, so the first failing one decides the message: module width,
        // height, ratio, length, then symbol-specific content.
        switch (moduleWidth) {
            case BARCODE_MODULE_WIDTH_2:
            case BARCODE_MODULE_WIDTH_3:
            case BARCODE_MODULE_WIDTH_4:
                break;
            default:
                throw new PrinterException(
                        -9999,
                        "Parameter is invalid.:moduleWidth is invalid.");
        }

        if ((moduleHeight < 1) || (moduleHeight > 255)) {
            throw new PrinterException(
                    -9999,
                    "Parameter is invalid.:height is invalid.");
        }

        switch (nwRatio) {
            case WIDE_WIDTH_1:
            case WIDE_WIDTH_2:
            case WIDE_WIDTH_3:
            case WIDE_WIDTH_4:
                break;
            default:
                throw new PrinterException(
                        -9999,
                        "Parameter is invalid.:nwRatio is invalid.");
        }

        length = text.length();
        if (length > 255) {
            throw new PrinterException(
                    -102,
                    "Barcode data size is over 255 bytes.");
        }

        // UPC needs exactly 11 digits, JAN13/EAN13 12 and JAN8/EAN8 7; a 12-digit EAN13 string
        // passes and 13 digits fail. CODE128 is not listed and is rejected here.
        switch (barcodeSymbol) {
            case BARCODE_SYMBOL_UPC_A:
            case BARCODE_SYMBOL_UPC_E:
                if (length != 11) {
                    throw new PrinterException(
                            -9999,
                            "Parameter is invalid.:data length is invalid.");
                }
                p = Pattern.compile("^[0-9]+$");
                m = p.matcher(text);
                if (!m.matches()) {
                    throw new PrinterException(
                            -9999,
                            "Parameter is invalid.:data is invalid.");
                }
                break;
            case BARCODE_SYMBOL_JAN13:
            case BARCODE_SYMBOL_EAN13:
                if (length != 12) {
                    throw new PrinterException(
                            -9999,
                            "Parameter is invalid.:data length is invalid.");
                }
                p = Pattern.compile("^[0-9]+$");
                m = p.matcher(text);
                if (!m.matches()) {
                    throw new PrinterException(
                            -9999,
                            "Parameter is invalid.:data is invalid.");
                }
                break;
            case BARCODE_SYMBOL_JAN8:
            case BARCODE_SYMBOL_EAN8:
                if (length != 7) {
                    throw new PrinterException(
                            -9999,
                            "Parameter is invalid.:data length is invalid.");
                }
                p = Pattern.compile("^[0-9]+$");
                m = p.matcher(text);
                if (!m.matches()) {
                    throw new PrinterException(
                            -9999,
                            "Parameter is invalid.:data is invalid.");
                }
                break;
            case BARCODE_SYMBOL_CODE39:
                // Code 39 data may use digits, upper-case letters, space and $ % + - . /; at least
                // one character is required, so an empty string fails.
                p = Pattern.compile("^[ \\$%\\+\\-\\./0-9A-Z]+$");
                m = p.matcher(text);
                if (!m.matches()) {
                    throw new PrinterException(
                            -9999,
                            "Parameter is invalid.:data is invalid.");
                }
                break;
            case BARCODE_SYMBOL_ITF:
                // ITF needs an even number of digits; an empty string has even length but fails
                // the pattern.
                if (length % 2 != 0) {
                    throw new PrinterException(
                            -9999,
                            "Parameter is invalid.:data length is invalid.");
                }
                p = Pattern.compile("^[0-9]+$");
                m = p.matcher(text);
                if (!m.matches()) {
                    throw new PrinterException(
                            -9999,
                            "Parameter is invalid.:data is invalid.");
                }
                break;
            case BARCODE_SYMBOL_CODABAR:
                // Codabar needs an A to D start and stop character around at least one data
                // character, so "A123B" passes and "AB" fails.
                p = Pattern.compile("^[A-D][0-9\\+\\./:\\$\\-]+[A-D]$");
                m = p.matcher(text);
                if (!m.matches()) {
                    throw new PrinterException(
                            -9999,
                            "Parameter is invalid.:data is invalid.");
                }
                break;
            default:
                throw new PrinterException(
                        -9999,
                        "Parameter is invalid.:barcode Symbol is invalid.");
        }
    }

    // バーコード印字 有効パラメータチェック
    protected void checkParamPrintBarcode(
            BarcodeSymbol barcodeSymbol,    // IN: バーコード種類
            byte[] data,                    // IN: バーコードデータ
            ModuleSize moduleWidth,         // IN: モジュールサイズ（モジュール幅）
            int height,                     // IN: モジュールサイズ（高さ）
            NwRatio nwRatio)                // IN: N,W比
            throws PrinterException {

        int dataInt;
        int lastDataIndex;

        switch (moduleWidth) {
            case BARCODE_MODULE_WIDTH_2:
            case BARCODE_MODULE_WIDTH_3:
            case BARCODE_MODULE_WIDTH_4:
                break;
            default:
                throw new PrinterException(
                        -9999,
                        "Parameter is invalid.:moduleWidth is invalid.");
        }

        if ((height < 1) || (height > 255)) {
            throw new PrinterException(
                    -9999,
                    "Parameter is invalid.:height is invalid.");
        }

        switch (nwRatio) {
            case WIDE_WIDTH_1:
            case WIDE_WIDTH_2:
            case WIDE_WIDTH_3:
            case WIDE_WIDTH_4:
                break;
            default:
                throw new PrinterException(
                        -9999,
                        "Parameter is invalid.:nwRatio is invalid.");
        }

        if (data.length > 255) {
            throw new PrinterException(
                    -102,
                    "Barcode data size is over 255 bytes.");
        }

        // Only CODE128 is accepted: the first value must be 103 to 105, each inner value at most
        // 102, the last at least 103. {104, 33, 17, 106} passes, and {104} alone also passes
        // because it is both first and last.
        switch (barcodeSymbol) {
            case BARCODE_SYMBOL_CODE128:
                dataInt = data[0] & 0xFF;
                if ((dataInt < 103) || (dataInt > 105)) {   // 103-105
                    throw new PrinterException(
                            -9999,
                            "Parameter is invalid.:data is invalid.");
                }
                lastDataIndex = data.length - 1;
                for (int index = 1; index < lastDataIndex; index++) {
                    dataInt = data[index] & 0xFF;
                    if ((dataInt < 0) || (dataInt > 102)) { // 00-66
                        throw new PrinterException(
                                -9999,
                                "Parameter is invalid.:data length is invalid.");
                    }
                }
                dataInt = data[lastDataIndex] & 0xFF;
                if (dataInt < 103) {    // 103-
                    throw new PrinterException(
                            -9999,
                            "Parameter is invalid.:data is invalid.");
                }
                break;
            default:
                throw new PrinterException(
                        -9999,
                        "Parameter is invalid.:barcode Symbol is invalid.");
        }
    }

    // PDF417バーコード印字 有効パラメータチェック
    @Override
    protected void checkParamPrintPDF417(
            int length,                         // IN: データ数
            ErrorCorrection errorCorrect,       // IN: エラー訂正レベル
            int row,                            // IN: シンボル行数
            int column,                         // IN: シンボル列数
            ModuleSize moduleWidth,             // IN: モジュールサイズ（モジュール幅）
            int moduleHeight,                   // IN: モジュールサイズ（高さ）
            Pdf417Symbol pdf417Symbol)          // IN: PDF417モード
            throws PrinterException {

        // Rules run in order: data length, mode, error level 0 to 8, row, column, module width 2
        // to 8, module height 2 to 85.
        if (length > PDF417_DATA_SIZE_MAX) {
            throw new PrinterException(
                    -102,
                    "PDF417 data size is over " + PDF417_DATA_SIZE_MAX + " bytes.");
        }

        switch (pdf417Symbol) {
            case PDF417_STANDARD:
            case PDF417_COMPACT:
                break;
            default:
                throw new PrinterException(
                        -9999,
                        "Parameter is invalid.:mode is invalid.");
        }

        switch (errorCorrect) {
            case PDF417_ERROR_CORRECTION_0:
            case PDF417_ERROR_CORRECTION_1:
            case PDF417_ERROR_CORRECTION_2:
            case PDF417_ERROR_CORRECTION_3:
            case PDF417_ERROR_CORRECTION_4:
            case PDF417_ERROR_CORRECTION_5:
            case PDF417_ERROR_CORRECTION_6:
            case PDF417_ERROR_CORRECTION_7:
            case PDF417_ERROR_CORRECTION_8:
                break;
            default:
                throw new PrinterException(
                        -9999,
                        "Parameter is invalid.:errorCorrect is invalid.");
        }

        // Zero passes for row and column as its own case; otherwise rows must be 3 to 90 and
        // columns 1 to 30, so a row of 2 fails.
        if (row != 0) {
            if ((row < 3) || (row > 90)) {
                throw new PrinterException(
                        -9999,
                        "Parameter is invalid.:row is invalid.");
            }
        }

        if (column != 0) {
            if ((column < 1) || (column > 30)) {
                throw new PrinterException(
                        -9999,
                        "Parameter is invalid.:column is invalid.");
            }
        }

        switch (moduleWidth) {
            case PDF417_MODULE_WIDTH_2:
            case PDF417_MODULE_WIDTH_3:
            case PDF417_MODULE_WIDTH_4:
            case PDF417_MODULE_WIDTH_5:
            case PDF417_MODULE_WIDTH_6:
            case PDF417_MODULE_WIDTH_7:
            case PDF417_MODULE_WIDTH_8:
                break;
            default:
                throw new PrinterException(
                        -9999,
                        "Parameter is invalid.:moduleWidth is invalid.");
        }

        if ((moduleHeight < PDF417_MODULE_HEIGHT_MIN)||
                (moduleHeight > PDF417_MODULE_HEIGHT_MAX)) {
            throw new PrinterException(
                    -9999,
                    "Parameter is invalid.:moduleHeight is invalid.");
        }
    }

    // 用紙カット
    @Override
    public void cutPaper(CuttingMethod type)
            throws PrinterException {
        // Like sendTextEx, openDrawer and buzzer, this throws code -1 with the handle message on
        // every call.
        throw new PrinterException(
                -1,
                "Failed to get handle.");
    }

    // キャッシュドロワ開放
    @Override
    public void openDrawer(
            DrawerNum drawerNum,                             // IN:  キャッシュドロワ番号
            PulseWidth onOffTime)                            // IN:  パルス幅
            throws PrinterException {
        throw new PrinterException(
                -1,
                "Failed to get handle.");
    }

    // 内蔵ブザー鳴動
    @Override
    public void buzzer(
            int onTime,                                  // IN:  鳴動時間
            int offTime)                                 // IN:  停止時間
            throws PrinterException {
        throw new PrinterException(
                -1,
                "Failed to get handle.");
    }

    // データファイル送信
    @Override
    public void sendDataFile(
            String fileName,                         // IN:  ファイル名
            PrintAlignment alignment)                // IN:  文字飾り：水平位置
            throws PrinterException {
        // The data file, logo and style sheet operations all throw code -1 with the unusable port
        // message on every call.
        throw new PrinterException(
                -1,
                "The port which cannot be used was specified.");
    }

    // 外部ROMへのデータ登録
    @Override
    public void registerLogo(
            String fileName,                         // IN:  ファイル名
            int id1,
            int id2)
            throws PrinterException {
        throw new PrinterException(
                -1,
                "The port which cannot be used was specified.");
    }

    // 外部ROMに登録したデータの印字
    @Override
    public void printLogo(
            String id,                               // IN:  外部ROM ID
            PrintAlignment alignment)                // IN:  文字飾り：水平位置
            throws PrinterException {
        throw new PrinterException(
                -1,
                "The port which cannot be used was specified.");
    }

    // 外部ROMに登録したデータの削除
    @Override
    public void unregisterLogo(
            String id)                               // IN:  外部ROM ID
            throws PrinterException {
        throw new PrinterException(
                -1,
                "The port which cannot be used was specified.");
    }

    // ロゴIDチェック
    @Override
    public boolean checkLogoId(int id) {

        // Matches the 7-bit stamp id range used by getCommandPrintStamp.
        return (id >= 0) && (id <= REGISTER_STAMP_MAX_NUM);
    }

    // スタイルシート登録
    @Override
    public void registerStyleSheet(
            String file,                             // IN:  スタイルシートファイル
            int num)                                 // IN:  スタイル番号
            throws PrinterException {
        throw new PrinterException(
                -1,
                "The port which cannot be used was specified.");
    }

    // スタイルシート登録削除
    @Override
    public void unregisterStyleSheet(
            int num)                                 // IN:  スタイル番号
            throws PrinterException {
        throw new PrinterException(
                -1,
                "The port which cannot be used was specified.");
    }

    /**
     * Ids 0x00 to 0x0C pass on any device and 0x11 only when isCodePageFontPackage is true, so the
     * answer depends on the dip switch ids read during initialization.
     */
    private boolean checkInternationalCharacter(int internationalCharacter) {
        boolean check = false;

        switch (internationalCharacter) {
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x0B:
            case 0x0C:
                check = true;
                break;
            case 0x11:
                if (isCodePageFontPackage()) {
                    check = true;
                }
                break;
            default:
                break;
        }

        return check;
    }

    // 国際文字セットの選択 (ランタイムのみ)
    @Override
    public int setInternationalCharacter(int internationalCharacter) {

        // Same acceptance rules as checkInternationalCharacter. A rejected id leaves both the
        // value and the change flag untouched, and the value now in effect is returned either way.
        switch (internationalCharacter) {
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x0B:
            case 0x0C:
                mInternationalCharacter = internationalCharacter;
                mChangeInternationalCharacter = true;
                break;
            case 0x11:
                if (isCodePageFontPackage()) {
                    mInternationalCharacter = internationalCharacter;
                    mChangeInternationalCharacter = true;
                }
                break;
            default:
                break;
        }

        return mInternationalCharacter;
    }

    /**
     * 1 and 16 pass on any device; 37 and 45 to 48 only with the code page font package.
     */
    private boolean checkCodePage(int codePage) {
        boolean check = false;

        switch (codePage) {
            case 1:
            case 16:
                check = true;
                break;
            case 37:
            case 45:
            case 46:
            case 47:
            case 48:
                if (isCodePageFontPackage()) {
                    check = true;
                }
                break;
            default:
                break;
        }

        return check;
    }

    // コードページの設定 (ランタイムのみ)
    @Override
    public int setCodePage(int codePage) {

        // Same rules as checkCodePage; mChangeCodePage is set only when the id is taken, and the
        // code page in effect is returned.
        switch (codePage) {
            case 1:
            case 16:
                mCodePage = codePage;
                mChangeCodePage = true;
                break;
            case 37:
            case 45:
            case 46:
            case 47:
            case 48:
                if (isCodePageFontPackage()) {
                    mCodePage = codePage;
                    mChangeCodePage = true;
                }
                break;
            default:
                break;
        }

        return mCodePage;
    }

    /**
     * Protected setters for device limits; each field stays 0 until set.
     */
    protected void setRasterBitImageMaxWidth(int width) {
        mRasterBitImageMaxWidth = width;
    }

    protected void setRasterBitImageMaxHeight(int height) {
        mRasterBitImageMaxHeight = height;
    }

    protected void setMaxPrintSpan(int span) {
        mMaxPrintSpan = span;
    }

    /**
     * initializePrinter calls this and setRomId with the masked dip switch values.
     */
    protected void setCpuId(int id) {
        mCpuId = id;
    }

    protected void setMinimumCodePageCpuId(int id) {
        mMinimumCodePageCpuId = id;
    }

    protected void setRomId(int id) {
        mRomId = id;
    }

    /**
     * True only after a dip switch reply with a CPU id other than 0xFF, at least
     * mMinimumCodePageCpuId, and ROM id 0x08. CPU 0x20 with minimum 0x10 and ROM 0x08 gives true;
     * the same CPU with ROM 0x00 gives false.
     */
    private boolean isCodePageFontPackage() {

        return  (mCpuId != CPU_ID_UNSUPPORTED) &&
                (mCpuId >= mMinimumCodePageCpuId) &&
                (mRomId != ROM_ID_ORIGINAL_FONTS) &&
                (mRomId == ROM_ID_CODE_PAGE_FONTS);
    }

    @Override
    protected void setFunctionSettingValue(byte[] buf, int[] response)
            throws PrinterException {
        // buf must hold at least 254 bytes; the first 254 response values are copied as their low
        // bytes, so -6 is stored as 0xFA.
        if ((buf == null) ||
                (buf.length < DIP_BATCH_RESPONSE_SIZE)) {
            throw new PrinterException(
                    -9999,
                    "Parameter is invalid.:buffer size is less than " + DIP_BATCH_RESPONSE_SIZE + ".");
        }

        int length = DIP_BATCH_RESPONSE_SIZE;
        int index;
        for (index = 0; index < length; index++) {
            buf[index] = (byte) (response[index] & 0xFF);
        }
    }
}

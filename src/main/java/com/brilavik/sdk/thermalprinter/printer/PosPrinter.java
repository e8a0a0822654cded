/*
 * Drives a POS thermal printer by building its byte commands and parsing its replies.
 * initializePrinter runs a fixed sequence: it sends the initialize command, reads the printer ID
 * and rejects a mismatch with mPrinterID, reads the 40 function setting bytes to set
 * mMaxPrintSpan, then sends image bit order, auto status, character set and kanji settings.
 * getPrinterCommand maps numeric command IDs to private builders, each of which copies a fixed
 * prefix and appends or patches parameter bytes. analyzeReceiveData calls the port's receive
 * repeatedly until checkPrinterResponse has reassembled a complete reply into the caller's buffer.
 * Reassembly uses the shared mReceiveData and mReceiveOffset, which analyzeReceiveData sizes and
 * resets for each ID before any chunk is checked.
 */
package com.brilavik.sdk.thermalprinter.printer;

import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.data.TcpRequestPacket;
import com.brilavik.sdk.thermalprinter.port.TcpManager;
import com.brilavik.sdk.thermalprinter.port.UsbManager;
import com.brilavik.sdk.thermalprinter.printerenum.BarcodeSymbol;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterBold;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterFont;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterReverse;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterScale;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterUnderline;
import com.brilavik.sdk.thermalprinter.printerenum.ErrorCorrection;
import com.brilavik.sdk.thermalprinter.printerenum.HriPosition;
import com.brilavik.sdk.thermalprinter.printerenum.ModuleSize;
import com.brilavik.sdk.thermalprinter.printerenum.NwRatio;
import com.brilavik.sdk.thermalprinter.printerenum.Pdf417Symbol;
import com.brilavik.sdk.thermalprinter.printerenum.PrintAlignment;
import com.brilavik.sdk.thermalprinter.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for controlling POS Printer.
 */
public class PosPrinter extends PrinterBase {

    /**
     * Maximum size of barcode data.
     */
    public static final int BARCODE_SIZE_MAX = 150;

    /**
     * Command prefixes and fixed payloads; the builders below copy them and append or overwrite
     * parameter bytes, so each array's length sets the size of the command built from it.
     */
    private static final byte[] INITIALIZE_PRINTER = {(byte) 0x1B, (byte) 0x40};
    private static final byte[] SEND_PRINTER_ID = {(byte) 0x1D, (byte) 0x49, (byte) 0x01};
    private static final byte[] SELECT_IMAGE_LSB_MSB = {(byte) 0x12, (byte) 0x3D};
    private static final byte[] IMAGE_MSB = {(byte) 0x01};
    private static final byte[] IMAGE_LSB = {(byte) 0x00};
    private static final byte[] AUTO_STATUS_RESPONSE = {(byte) 0x1D, (byte) 0x61};
    private static final byte[] AUTO_STATUS_RESPONSE_ON = {(byte) 0xFF};
    private static final byte[] FUNCTION_SET_RESPONCE = {(byte) 0x12, (byte) 0x6C, (byte) 0x00};
    private static final byte[] SELECT_INTERNATIONAL_CHARACTER = {(byte) 0x1B, (byte) 0x52};
    private static final byte[] SELECT_CHARA_CODE_TABLE = {(byte) 0x1B, (byte) 0x74};
    private static final byte[] SELECT_KANJI_CODE_SYSTEM = {(byte) 0x1C, (byte) 0x43};
    private static final byte[] KANJI_CODE_SYSTEM_JIS = {(byte) 0x00};
    private static final byte[] KANJI_CODE_SYSTEM_SJIS = {(byte) 0x01};
    private static final byte[] CANCEL_KANJI_MODE = {(byte) 0x1C, (byte) 0x2E};
    private static final byte[] SET_BOLD = {(byte) 0x1B, (byte) 0x45};
    private static final byte[] BOLD_DEFAULT = {(byte) 0x00};
    private static final byte[] BOLD = {(byte) 0x01};
    private static final byte[] SET_UNDERLINE = {(byte) 0x1C, (byte) 0x2D};
    private static final byte[] SET_KANJI_UNDERLINE = {(byte) 0x1B, (byte) 0x2D};
    private static final byte[] SET_REVERSE = {(byte) 0x1D, (byte) 0x42};
    private static final byte[] REVERSE_DEFAULT = {(byte) 0x00};
    private static final byte[] REVERSE = {(byte) 0x01};
    private static final byte[] SELECT_FONT_SIZE = {(byte) 0x1B, (byte) 0x4D};
    private static final byte[] SELECT_KANJI_FONT_SIZE = {(byte) 0x12, (byte) 0x2E};
    private static final byte[] FONT_SIZE_16 = {(byte) 0x01};
    private static final byte[] FONT_SIZE_24 = {(byte) 0x00};
    private static final byte[] SELECT_CHARA_SIZE = {(byte) 0x1D, (byte) 0x21};
    private static final byte[] SET_POSITION = {(byte) 0x1B, (byte) 0x61};
    private static final byte[] FEED_FORWARD_PAPER = {(byte) 0x1B, (byte) 0x4A, (byte) 0x00};
    private static final byte[] PRINT_RASTER_BIT_IMAGE = {(byte) 0x1D, (byte) 0x76, (byte)0x30, (byte) 0x00};
    private static final byte[] START_TAG_PROCESSING = {(byte) 0x1D, (byte) 0x7B, (byte)0x30};
    /**
     * Template that getCommandRegisterStamp copies and patches: bytes 3 to 6 get the total byte
     * count, bytes 10 and 11 the two key codes, and bytes 13 to 16 the width and height; every
     * other byte, including the last, is sent as written here.
     */
    private static final byte[] REGISTER_STAMP = {(byte) 0x1D, (byte) 0x38, (byte) 0x4C, (byte) 0x00, (byte) 0x00,
                                                  (byte) 0x00, (byte) 0x00, (byte) 0x30, (byte) 0x43,
                                                  (byte) 0x30, (byte) 0x00, (byte) 0x00, (byte) 0x01,
                                                  (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,(byte) 0x31};
    /**
     * Template whose bytes 7 and 8 are overwritten with the two key codes by getCommandPrintStamp;
     * all other bytes are sent unchanged.
     */
    private static final byte[] PRINT_STAMP = {(byte) 0x1D, (byte) 0x28, (byte) 0x4C, (byte) 0x06,
                                                (byte) 0x00, (byte) 0x30, (byte) 0x45, (byte) 0x00,
                                                (byte) 0x00, (byte) 0x01, (byte) 0x01};
    /**
     * Template whose bytes 7 and 8 are overwritten with the two key codes by
     * getCommandUnregisterStamp; the length fields before them stay fixed.
     */
    private static final byte[] UNREGISTER_STAMP = {(byte) 0x1D, (byte) 0x28, (byte) 0x4C, (byte) 0x04,
                                                (byte) 0x00, (byte) 0x30, (byte) 0x42, (byte) 0x00,
                                                (byte) 0x00};
    private static final byte[] REGISTER_STYLE_SHEET = {(byte) 0x1D, (byte) 0x7B, (byte) 0x31};
    private static final byte[] UNREGISTER_STYLE_SHEET = {(byte) 0x1D, (byte) 0x7B, (byte) 0x32};
    private static final byte[] EXECUTION_RESPONSE_REQUEST = {(byte) 0x12, (byte) 0x71};
    private static final byte[] USER_AREA_REMAINING_CAPACITY_RESPONSE = {(byte) 0x12, (byte) 0x2A, (byte) 0x32};
    private static final byte[] ARRANGE_USER_AREA_REMAINING_CAPACITY_RESPONSE = {(byte) 0x12, (byte) 0x2A, (byte) 0x36};
    private static final byte[] NV_GRAPHICS_MEMORY_REMAINING_CAPACITY = {(byte) 0x1D, (byte) 0x28, (byte) 0x4C, (byte) 0x02,
                                         (byte) 0x00, (byte) 0x30, (byte) 0x03};
    private static final byte[] NV_GRAPHICS_MEMORY_KEY_CODE = {(byte) 0x1D, (byte) 0x28, (byte) 0x4C,
                                                (byte) 0x04, (byte) 0x00, (byte) 0x30,
                                                (byte) 0x40, (byte) 0x4B, (byte) 0x43};
    private static final byte[] PRINT_BARCODE = {(byte) 0x1D, (byte) 0x6B};
    private static final byte[] BARCODE_HORIZONTAL_SIZE = {(byte) 0x1D, (byte) 0x77};
    private static final byte[] BARCODE_HEIGHT = {(byte) 0x1D, (byte) 0x68};
    private static final byte[] BARCODE_NW_RATIO = {(byte) 0x12, (byte) 0x3A};
    private static final byte[] HRI_CHARACTER_SIZE = {(byte) 0x1D, (byte) 0x66};
    private static final byte[] HRI_PRINT_POSITION = {(byte) 0x1D, (byte) 0x48};
    private static final byte[] PRINT_PDF417 = {(byte) 0x1D, (byte) 0x70, (byte) 0x00};
    private static final byte[] PDF_ROW_HEIGHT = {(byte) 0x1D, (byte) 0x6F};
    private static final byte[] PDF_NARROW_WIDTH = {(byte) 0x1D, (byte) 0x6E};
    private static final byte[] PRINT_QRCODE = {(byte) 0x1D, (byte) 0x70, (byte) 0x01};
    private static final byte[] QRCODE_MODULE_SIZE = {(byte) 0x12, (byte) 0x3B};
    private static final byte[] CUT_PAPER = {(byte) 0x1D, (byte) 0x56, (byte) 0x00, (byte) 0x00};
    private static final byte[] GENERATE_PULSE = {(byte) 0x10, (byte) 0x14, (byte) 0x01};
    private static final byte[] BUZZER = {(byte) 0x1B, (byte) 0x1E};

    /**
     * Internal IDs that differ from every other case value in getPrinterCommand,
     * analyzeReceiveData and checkPrinterResponse, so they always select their own branches there.
     */
    private static final int COMMAND_INITIALIZE_PRINTER = 1000;
    private static final int COMMAND_PRINTER_RESET = 1001;

    /**
     * Both logo key codes must lie in 32 to 126 inclusive (checkLogoId); width and height limits
     * apply to COMMAND_REGISTER_LOGO in checkImageFileSize.
     */
    private static final int REGISTER_STAMP_MIN_NUM = 32;
    private static final int REGISTER_STAMP_MAX_NUM = 126;
    private static final int REGISTER_STAMP_MAX_WIDTH = 2400;
    private static final int REGISTER_STAMP_MAX_HEIGHT = 2304;
    private static final int REGISTER_STYLE_SHEET_MIN_NUM = 1;
    private static final int REGISTER_STYLE_SHEET_MAX_NUM = 4;
    private static final int REGISTER_STYLE_SHEET_MAX_STYLE = 64;

    /**
     * The two symbol values for which getCommandPrintBarcode appends a data length byte after the
     * symbol byte; all other symbols get no length byte.
     */
    private static final int BARCODE_SYMBOL_CODE93 = 0x48;
    private static final int BARCODE_SYMBOL_CODE128 = 0x49;

    /**
     * Limits enforced by checkParamPrintPDF417: data size up to 499, module height 2 to 127
     * inclusive.
     */
    private static final int PDF417_DATA_SIZE_MAX = 499;
    private static final int PDF417_MODULE_HEIGHT_MIN = 2;
    private static final int PDF417_MODULE_HEIGHT_MAX = 127;

    /**
     * Upper bounds for COMMAND_PRINT_RASTER_BIT_IMAGE in checkImageFileSize, each checked
     * separately for width and height.
     */
    private static final int PRINT_RASTER_BIT_IMAGE_MAX_WIDTH = 2400;
    private static final int PRINT_RASTER_BIT_IMAGE_MAX_HEIGHT = 2400;

    /**
     * Print widths in dots that analyzePrintSpan chooses from, depending on the paper size bits.
     */
    private static final int MAX_PRINT_SPAN_512 = 512;
    private static final int MAX_PRINT_SPAN_432 = 432;
    private static final int MAX_PRINT_SPAN_360 = 360;
    private static final int MAX_PRINT_SPAN_576 = 576;

    /**
     * Mask for the paper size bits in function setting byte 3; 0x18 keeps bits 3 and 4, so the
     * masked value is one of 0x00, 0x08, 0x10 or 0x18.
     */
    private static final byte MS_MUSK_PAPER_SIZE = (byte)0x18;
    private static final int MS_NUM_PAPER_SIZE = 3;

    /**
     * Counts of decoded bytes; each decoded byte arrives as two nibble bytes, so the receive
     * buffers for these replies hold size * 2 + 2 bytes.
     */
    private static final int PRINTER_ID_SIZE = 1;
    private static final int FUNCTION_SETTING_RESPONSE_SIZE = 40;

    /** Maximum print width in dots for the paper width of the connected printer. */
    private int mMaxPrintSpan;

    /** Printer ID expected for this printer model. */
    protected byte mPrinterID;

    /**
    * Initializes an instance of the POS Printer.
    *
    * @param sendTimeout
    *            send timeout.
    * @param receiveTimeout
    *            receive timeout.
    * @param socketKeepingTime
     *           socket keeping time.
    * @param internationalCharacter
    *            local character.
    * @param codePage
    *            code page.
    */
    public PosPrinter(int sendTimeout, int receiveTimeout, int socketKeepingTime, int internationalCharacter, int codePage) {
        // Everything is passed to the base constructor; mMaxPrintSpan stays 0 until
        // initializePrinter calls analyzePrintSpan, and until then checkImageFileSize rejects any
        // image whose width and height are both positive.
        super(sendTimeout, receiveTimeout, socketKeepingTime, internationalCharacter, codePage);
    }

    /**
     * Initialize Printer.
     * @param printerType printer type.
     * @param printerModel printer model.
     * @throws PrinterException Occurrence of unspecified error at the time of input parameter error and API execution.
     */
    @Override
    public void initializePrinter(int printerType, int printerModel) throws PrinterException {
        deleteReceiveData(1);
        mPortManager.send(1, INITIALIZE_PRINTER, mSendTimeout);
        // One 40-element buffer serves both the initialize reply and the function setting reply,
        // the second read overwriting the first.
        int[] buf = new int[FUNCTION_SETTING_RESPONSE_SIZE];
        // For COMMAND_INITIALIZE_PRINTER no receive buffer is allocated; checkPrinterResponse only
        // waits for a 0xB2 byte in the incoming data.
        analyzeReceiveData(buf, COMMAND_INITIALIZE_PRINTER);
        mPortManager.send(1,SEND_PRINTER_ID, mSendTimeout);
        int[] printerID = new int[PRINTER_ID_SIZE];
        // ID 9 reassembles one byte from two nibble bytes, low nibble first; for example 0xF5,
        // 0xE3, 0x00 yields 0x35 in printerID[0].
        analyzeReceiveData(printerID, 0x09);

        // printerID[0] was cast to byte in checkPrinterResponse, so a value of 0x80 or more is
        // negative just as mPrinterID would be, and the comparison is not thrown off by sign.
        if (mPrinterID != printerID[0]) {
            throw new PrinterException(-9999, "Parameter is invalid.:Printer model does not match.");
        }

        mPortManager.send(1,FUNCTION_SET_RESPONCE, mSendTimeout);
        // ID 8 reads 80 nibbles and fills all 40 entries of buf, which the print span analysis
        // below depends on.
        analyzeReceiveData(buf, 8);
        // Only the paper size bits of byte 3 are used; for example buf[3] = 0x3A masks to 0x18,
        // which analyzePrintSpan maps to 576 dots.
        analyzePrintSpan((byte)(buf[3] & MS_MUSK_PAPER_SIZE));

        // Selects MSB-first image bit order, sent as prefix and payload in two separate sends.
        mPortManager.send(1, SELECT_IMAGE_LSB_MSB, mSendTimeout);
        mPortManager.send(1, IMAGE_MSB, mSendTimeout);

        // Turns on automatic status responses, again as prefix and payload in two sends.
        mPortManager.send(1,AUTO_STATUS_RESPONSE, mSendTimeout);
        mPortManager.send(1, AUTO_STATUS_RESPONSE_ON, mSendTimeout);

        // Character settings come from mInternationalCharacter and mCodePage; the kanji system
        // builder is called with code 0, so SJIS is chosen only when mCodePage is 1.
        mPortManager.send(1, getCommandInternationalCharacter(), mSendTimeout);
        mPortManager.send(1, getCommandCharacterCode(), mSendTimeout);
        mPortManager.send(1, getCommandKanjiCodeSystem(), mSendTimeout);
        mPortManager.send(1, CANCEL_KANJI_MODE, mSendTimeout);

        // Hook that does nothing in this class; it runs after all setup commands have been sent,
        // so an override sees a fully configured printer.
        setRealTimeCommand();
    }

    /**
     * Generates binary data of the text in the current code page.
     * @param text text data.
     * @return text binary data.
     * @throws PrinterException Failed to encode text data.
     */
    @Override
    public byte[] getTextBinaryData(String text) throws PrinterException {
        // Only code pages known to convertCharsetName can be encoded; an empty name means an
        // unsupported code page and fails with -111 before any Charset lookup.
        String charName = convertCharsetName(mCodePage);
        if ("".equals(charName)) {
            throw new PrinterException(-111, "Failed to encode text data.");
        }

        try {
            Charset charset = Charset.forName(charName);
            CharsetEncoder encoder = charset.newEncoder();

            // A fresh encoder reports unmappable or malformed characters as
            // CharacterCodingException rather than replacing them, so text the code page cannot
            // represent fails with -111; empty text gives an empty array.
            ByteBuffer bytebuf = encoder.encode(CharBuffer.wrap(text));
            // limit is the number of encoded bytes, because encode returns the buffer flipped with
            // position 0; the buffer's backing array can be larger.
            byte[] textBytes = new byte[bytebuf.limit()];
            bytebuf.get(textBytes);
            return textBytes;
        } catch (CharacterCodingException e) {
            throw new PrinterException(-111, "Failed to encode text data.");
        } catch (BufferUnderflowException e) {
            throw new PrinterException(-111, "Failed to encode text data.");
        }
    }

    /**
     * Generate command to perform processing from a set of the command ID and the parameters.
     *
     * @param commandId command ID for processing.
     * @param param1    parameter 1 to be processed by the API.
     * @param param2    parameter 2 to be processed by the API.
     * @param param3    parameter 3 to be processed by the API.
     * @param param4    parameter 4 to be processed by the API.
     * @return command data, empty for an unknown command ID.
     */
    @Override
    public byte[] getPrinterCommand(int commandId, int param1, int param2, int param3, int param4) {
        byte[] command;
        // Each case uses only the parameters its builder needs and ignores the rest.
        switch (commandId) {
            case 1:
                // Status requests differ by transport: non-TCP ports get the auto status command,
                // TCP gets a TcpRequestPacket, matching the split in analyzeReceiveData and
                // checkPrinterResponse for ID 1.
                if (!(mPortManager instanceof TcpManager)) {
                    command = getCommandAutoStatusResponse();
                } else {
                    command = getCommandTcpStatusResponse();
                }
                break;
            case 2:
                command = getCommandExecutionResponseRequest(param1);
                break;
            case 3:
                command = getCommandUserAreaRemainingCapacityResponse();
                break;
            case 4:
                command = getCommandArrangeUserAreaRemainingCapacityResponse();
                break;
            case 5:
                command = getCommandNvGraphicsMemoryRemainingCapacity();
                break;
            case 6:
                command = getCommandNvGraphicsMemoryKeyCode();
                break;
            case 9:
                command = getCommandSendPrinterID();
                break;
            case 10:
                command = getCommandRegisterStamp(param1, param2, param3, param4);
                break;
            case 11:
                command = getCommandUnregisterStamp(param1, param2);
                break;
            case 12:
                command = getCommandPrintStamp(param1, param2);
                break;
            case 20:
                command = getCommandRegisterStyleSheet(param1, param2);
                break;
            case 21:
                command = getCommandUnregisterStyleSheet(param1);
                break;
            case 100:
                command = getCommandInternationalCharacter();
                break;
            case 101:
                command = getCommandCharacterCode();
                break;
            case 102:
                command = getCommandKanjiCodeSystem(param1);
                break;
            case 200:
                command = getCommandPrintRasterBitImage(param1, param2);
                break;
            case 300:
                command = getCommandTagProcessing();
                break;
            case 400:
                command = getCommandSelectImageMsb();
                break;
            case 500:
                command = getCommandPrintBarcode(param1, param2);
                break;
            case 501:
                command = getCommandBarcodeHorizontalSize(param1);
                break;
            case 502:
                command = getCommandBarcodeHeight(param1);
                break;
            case 503:
                command = getCommandBarcodePosition(param1);
                break;
            case 504:
                command = getCommandBarcodeNwRatio(param1);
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
            case 800:
                command = getCommandCutPaper(param1);
                break;
            case 801:
                command = getCommandGeneratePulse(param1, param2);
                break;
            case 802:
                command = getCommandBuzzer(param1, param2);
                break;
            case COMMAND_PRINTER_RESET:
                command = getCommandTcpResetRequest();
                break;
            default:
                // An unknown ID yields an empty array instead of an exception.
                command = new byte[0];
                break;
        }
        return command;
    }

    private byte[] getCommandAutoStatusResponse() {
        // Prefix followed by the one-byte payload, three bytes in total.
        byte[] command = new byte[AUTO_STATUS_RESPONSE.length + AUTO_STATUS_RESPONSE_ON.length];
        int index = 0;
        System.arraycopy(AUTO_STATUS_RESPONSE, 0, command, index, AUTO_STATUS_RESPONSE.length);
        index += AUTO_STATUS_RESPONSE.length;

        System.arraycopy(AUTO_STATUS_RESPONSE_ON, 0, command, index, AUTO_STATUS_RESPONSE_ON.length);
        return command;
    }

    private byte[] getCommandTcpStatusResponse() {
        // Built by TcpRequestPacket from a one-byte request code; getCommandTcpResetRequest
        // follows the same path with a different code.
        TcpRequestPacket request = new TcpRequestPacket((byte) 0x00);
        return request.getPacketData();
    }

    private byte[] getCommandInternationalCharacter() {
        byte[] command = new byte[(SELECT_INTERNATIONAL_CHARACTER.length + 1)];
        int index = 0;
        System.arraycopy(SELECT_INTERNATIONAL_CHARACTER, 0, command, index, SELECT_INTERNATIONAL_CHARACTER.length);
        index += SELECT_INTERNATIONAL_CHARACTER.length;

        // Only the low byte of mInternationalCharacter is sent; for example 257 becomes 1.
        command[index] = (byte)(mInternationalCharacter & 0xFF);
        return command;
    }

    private byte[] getCommandCharacterCode() {
        byte[] command = new byte[(SELECT_CHARA_CODE_TABLE.length + 1)];
        int index = 0;
        System.arraycopy(SELECT_CHARA_CODE_TABLE, 0, command, index, SELECT_CHARA_CODE_TABLE.length);
        index += SELECT_CHARA_CODE_TABLE.length;

        // Only the low byte of mCodePage is sent; the same value also selects the Java charset in
        // getTextBinaryData.
        command[index] = (byte)(mCodePage & 0xFF);
        return command;
    }

    private byte[] getCommandKanjiCodeSystem() {
        // Code 0 leaves the choice to mCodePage.
        return getCommandKanjiCodeSystem(0);
    }

    private byte[] getCommandKanjiCodeSystem(int code) {
        byte[] command = new byte[(SELECT_KANJI_CODE_SYSTEM.length + KANJI_CODE_SYSTEM_SJIS.length)];
        int index = 0;
        System.arraycopy(SELECT_KANJI_CODE_SYSTEM, 0, command, index, SELECT_KANJI_CODE_SYSTEM.length);
        index += SELECT_KANJI_CODE_SYSTEM.length;

        // 1 forces JIS regardless of the code page
        if (code == 1) {
            System.arraycopy(KANJI_CODE_SYSTEM_JIS, 0, command, index, KANJI_CODE_SYSTEM_JIS.length);
            return command;
        }

        // Code page 1, which convertCharsetName maps to SJIS, selects SJIS; every other code page
        // selects JIS.
        switch (mCodePage) {
            case 1:
                System.arraycopy(KANJI_CODE_SYSTEM_SJIS, 0, command, index, KANJI_CODE_SYSTEM_SJIS.length);
                break;
            default:
                System.arraycopy(KANJI_CODE_SYSTEM_JIS, 0, command, index, KANJI_CODE_SYSTEM_JIS.length);
                break;
        }
        return command;
    }

    private byte[] getCommandPrintBarcode(int barcodeSymbol, int dataSize) {
        byte[] command;
        // The array size is fixed before writing: CODE93 and CODE128 need room for the symbol byte
        // plus a length byte, every other symbol only the symbol byte.
        switch (barcodeSymbol) {
            case BARCODE_SYMBOL_CODE93:
            case BARCODE_SYMBOL_CODE128:
                command = new byte[(PRINT_BARCODE.length + 2)];
                break;
            default:
                command = new byte[(PRINT_BARCODE.length + 1)];
                break;
        }

        int index = 0;
        System.arraycopy(PRINT_BARCODE, 0, command, index, PRINT_BARCODE.length);
        index += PRINT_BARCODE.length;

        // The symbol is masked to 7 bits; both special symbols 0x48 and 0x49 pass through
        // unchanged.
        command[index++] = (byte)(barcodeSymbol & 0x7F);

        switch (barcodeSymbol) {
            case BARCODE_SYMBOL_CODE93:
            case BARCODE_SYMBOL_CODE128:
                // The data size is sent as its low byte; the 150-byte limit in
                // checkParamPrintBarcode keeps it within one byte, for example 20 becomes 0x14.
                command[index++] = (byte)(dataSize & 0xFF);
                break;
            default:
                break;
        }
        return command;
    }

    private byte[] getCommandBarcodeHorizontalSize(int moduleWidth) {
        byte[] command = new byte[(BARCODE_HORIZONTAL_SIZE.length + 1)];
        int	index = 0;
        System.arraycopy(BARCODE_HORIZONTAL_SIZE, 0, command, index, BARCODE_HORIZONTAL_SIZE.length);
        index += BARCODE_HORIZONTAL_SIZE.length;

        // Masked to 7 bits, so for example 130 would be sent as 2.
        command[index] = (byte)(moduleWidth & 0x7F);
        return command;
    }

    private byte[] getCommandBarcodeHeight(int barcodeHeight) {
        byte[] command = new byte[(BARCODE_HEIGHT.length + 1)];
        int	index = 0;
        System.arraycopy(BARCODE_HEIGHT, 0, command, index, BARCODE_HEIGHT.length);
        index += BARCODE_HEIGHT.length;

        // Full low byte; checkParamPrintBarcode limits the height to 1 to 255, which fits.
        command[index] = (byte)(barcodeHeight & 0xFF);
        return command;
    }

    private byte[] getCommandBarcodePosition(int textAlignment) {
        byte[] command = new byte[(SET_POSITION.length + 1)];
        int index = 0;
        System.arraycopy(SET_POSITION, 0, command, index, SET_POSITION.length);
        index += SET_POSITION.length;

        // Barcode alignment uses the same SET_POSITION prefix as text alignment, so it also
        // changes the alignment of following text.
        command[index] = (byte)(textAlignment & 0xFF);
        return command;
    }

    private byte[] getCommandBarcodeNwRatio(int nwRatio) {
        byte[] command = new byte[(BARCODE_NW_RATIO.length + 1)];
        int index = 0;
        System.arraycopy(BARCODE_NW_RATIO, 0, command, index, BARCODE_NW_RATIO.length);
        index += BARCODE_NW_RATIO.length;

        // The ratio value is offset by 11 before sending; for example a value of 13 is sent as 2.
        command[index] = (byte)((nwRatio - 11) & 0x7F);
        return command;
    }

    private byte[] getCommandHriCharacterSize(int barcodeFont) {
        byte[] command = new byte[(HRI_CHARACTER_SIZE.length + 1)];
        int index = 0;
        System.arraycopy(HRI_CHARACTER_SIZE, 0, command, index, HRI_CHARACTER_SIZE.length);
        index += HRI_CHARACTER_SIZE.length;

        // HRI font value, masked to 7 bits.
        command[index] = (byte)(barcodeFont & 0x7F);
        return command;
    }

    private byte[] getCommandHriPrintPosition(int hriAlignment) {
        byte[] command = new byte[(HRI_PRINT_POSITION.length + 1)];
        int index = 0;
        System.arraycopy(HRI_PRINT_POSITION, 0, command, index, HRI_PRINT_POSITION.length);
        index += HRI_PRINT_POSITION.length;

        // HRI position value, masked to 7 bits.
        command[index] = (byte)(hriAlignment & 0x7F);
        return command;
    }

    private byte[] getCommandPrintPdf417(int mode, int errorCorrect, int row, int column) {
        byte[] command = new byte[(PRINT_PDF417.length + 4)];
        int index = 0;
        System.arraycopy(PRINT_PDF417, 0, command, index, PRINT_PDF417.length);
        index += PRINT_PDF417.length;

        // Mode, error correction, rows and columns each fill one byte masked to 7 bits, in that
        // order after the three-byte prefix.
        command[index++] = (byte)(mode & 0x7F);
        command[index++] = (byte)(errorCorrect & 0x7F);
        command[index++] = (byte)(row & 0x7F);
        command[index++] = (byte)(column & 0x7F);

        return command;
    }

    private byte[] getCommandPdfRowHeight(int rowHeight) {
        byte[] command = new byte[(PDF_ROW_HEIGHT.length + 1)];
        int index = 0;
        System.arraycopy(PDF_ROW_HEIGHT, 0, command, index, PDF_ROW_HEIGHT.length);
        index += PDF_ROW_HEIGHT.length;

        command[index] = (byte)(rowHeight & 0x7F);
        return command;
    }

    private byte[] getCommandPdfNarrowWidth(int narrowWidth) {
        byte[] command = new byte[(PDF_NARROW_WIDTH.length + 1)];
        int index = 0;
        System.arraycopy(PDF_NARROW_WIDTH, 0, command, index, PDF_NARROW_WIDTH.length);
        index += PDF_NARROW_WIDTH.length;

        command[index] = (byte)(narrowWidth & 0x7F);
        return command;
    }

    private byte[] getCommandPrintQrcode(int model, int error, int magnificationPower) {
        byte[] command = new byte[(PRINT_QRCODE.length + 4)];
        int index = 0;
        System.arraycopy(PRINT_QRCODE, 0, command, index, PRINT_QRCODE.length);
        index += PRINT_QRCODE.length;

        // Model and error level are masked to 7 bits; the two bytes after them are the same for
        // every call.
        command[index++] = (byte)(model & 0x7F);
        command[index++] = (byte)(error & 0x7F);
        command[index++] = 0x00;
        command[index++] = 0x4D;

        return command;
    }

    private byte[] getCommandQrcodeModuleSize(int moduleSize) {
        byte[] command = new byte[(QRCODE_MODULE_SIZE.length + 1)];
        int	index = 0;
        System.arraycopy(QRCODE_MODULE_SIZE, 0, command, index, QRCODE_MODULE_SIZE.length);
        index += QRCODE_MODULE_SIZE.length;

        command[index] = (byte)(moduleSize & 0x7F);
        return command;
    }

    private byte[] getCommandCutPaper(int cutType) {
        byte[] command = new byte[(CUT_PAPER.length)];
        System.arraycopy(CUT_PAPER, 0, command, 0, CUT_PAPER.length);
        // Byte 2 of the template is replaced with the cut type; byte 3 stays 0.
        command[2] = (byte) (cutType & 0x7F);
        return command;
    }

    private byte[] getCommandGeneratePulse(int drawer, int length) {
        byte[] command = new byte[(GENERATE_PULSE.length + 2)];
        int index = 0;
        System.arraycopy(GENERATE_PULSE, 0, command, index, GENERATE_PULSE.length);
        index += GENERATE_PULSE.length;

        // Drawer numbers start at 1 here and at 0 in the command, so drawer 1 is sent as 0 and
        // drawer 2 as 1.
        command[index++] = (byte)((drawer - 1) & 0x7F);
        command[index++] = (byte)(length & 0x7F);
        return command;
    }

    private byte[] getCommandBuzzer(int times, int length) {
        byte[] command = new byte[(BUZZER.length + 2)];
        int index = 0;
        System.arraycopy(BUZZER, 0, command, index, BUZZER.length);
        index += BUZZER.length;

        // Both counts are halved and rounded up: times 5 is sent as 3, times 4 as 2, length 1 as
        // 1.
        command[index++] = (byte)(((times + 1) / 2) & 0xFF);
        command[index++] = (byte)(((length + 1) / 2) & 0xFF);
        return command;
    }

    private byte[] getCommandPrintRasterBitImage(int width, int height) {
        // Four trailing bytes: width in bytes as low and high byte, then height in dots as low and
        // high byte.
        byte[] command = new byte[(PRINT_RASTER_BIT_IMAGE.length + 4)];
        int index = 0;
        System.arraycopy(PRINT_RASTER_BIT_IMAGE, 0, command, index, PRINT_RASTER_BIT_IMAGE.length);
        index += PRINT_RASTER_BIT_IMAGE.length;

        int xL;
        int xH;
        // The width is converted to bytes per row and rounded up; for example width 577 gives 73
        // bytes (xL 73, xH 0), and width 2400 gives 300 bytes (xL 44, xH 1).
        if (width % 8 != 0) {
            xL = (width / 8 + 1) % 256;
            xH = (width / 8 + 1) / 256;
        } else {
            xL = (width / 8) % 256;
            xH = (width / 8) / 256;
        }

        // Height stays in dots; for example 2400 gives yL 96 and yH 9.
        int yL = height % 256;
        int yH = height / 256;

        command[index++] = (byte)(xL & 0xFF);
        command[index++] = (byte)(xH & 0xFF);
        command[index++] = (byte)(yL & 0xFF);
        command[index] = (byte)(yH & 0xFF);

        return command;
    }

    private byte[] getCommandTagProcessing() {
        // Returns the constant array itself rather than a copy.
        return START_TAG_PROCESSING;
    }

    private byte[] getCommandRegisterStamp(int markNum, int arrayNum, int width, int height) {
        byte[] command = new byte[(REGISTER_STAMP.length)];
        System.arraycopy(REGISTER_STAMP, 0, command, 0, command.length);
        int index = 3;

        int totalByte;
        // Total bytes are bytes per row times height plus 11 fixed bytes; for example width 100
        // and height 50 give 13 * 50 + 11 = 661.
        if (width % 8 == 0) {
            totalByte = (width / 8) * height + 11;
        } else {
            totalByte = (width / 8 + 1) * height + 11;
        }
        // Written little-endian; each quotient is cut to its low byte on store, so 661 gives bytes
        // 149, 2, 0, 0.
        int b0 = totalByte % 256;
        int b1 = totalByte / 256;
        int b2 = totalByte / 65536;
        int b3 = totalByte / 16777216;
        command[index++] = (byte)(b0 & 0xFF);
        command[index++] = (byte)(b1 & 0xFF);
        command[index++] = (byte)(b2 & 0xFF);
        command[index++] = (byte)(b3 & 0xFF);

        // The following fields go to fixed template offsets, not to where the previous write
        // ended.
        index = 10;
        command[index++] = (byte)(markNum & 0xFF);
        command[index++] = (byte)(arrayNum & 0xFF);

        int xL, xH;
        // The width is rounded up to a whole multiple of 8 dots; for example 100 becomes 104, sent
        // as xL 104 and xH 0.
        if (width % 8 == 0) {
            xL = (width / 8 * 8) % 256;
            xH = (width / 8 * 8) / 256;
        } else {
            xL = ((width / 8 + 1) * 8) % 256;
            xH = ((width / 8 + 1) * 8) / 256;
        }
        int yL = height % 256;
        int yH = height / 256;
        index = 13;
        command[index++] = (byte) (xL & 0xFF);
        command[index++] = (byte) (xH & 0xFF);
        command[index++] = (byte) (yL & 0xFF);
        command[index++] = (byte) (yH & 0xFF);

        return command;
    }

    private byte[] getCommandPrintStamp(int markNum, int arrayNum) {
        byte[] command = new byte[(PRINT_STAMP.length)];
        System.arraycopy(PRINT_STAMP, 0, command, 0, command.length);

        // Key codes overwrite template bytes 7 and 8, each as its low byte.
        int index = 7;
        command[index++] = (byte)(markNum & 0xFF);
        command[index++] = (byte)(arrayNum & 0xFF);
        return command;
    }

    private byte[] getCommandUnregisterStamp(int markNum, int arrayNum) {
        byte[] command = new byte[(UNREGISTER_STAMP.length)];
        System.arraycopy(UNREGISTER_STAMP, 0, command, 0, command.length);

        // Key codes overwrite template bytes 7 and 8, each as its low byte.
        int index = 7;
        command[index++] = (byte)(markNum & 0xFF);
        command[index++] = (byte)(arrayNum & 0xFF);
        return command;
    }

    private byte[] getCommandRegisterStyleSheet(int letterNum, int tagNum) {
        byte[] command = new byte[(REGISTER_STYLE_SHEET.length + 2)];
        int index = 0;
        System.arraycopy(REGISTER_STYLE_SHEET, 0, command, index, REGISTER_STYLE_SHEET.length);
        index += REGISTER_STYLE_SHEET.length;

        // The letter number and tag count follow the prefix, each as its low byte.
        command[index++] = (byte)(letterNum & 0xFF);
        command[index++] = (byte)(tagNum & 0xFF);
        return command;
    }

    private byte[] getCommandUnregisterStyleSheet(int letterNum) {
        // The array has room for two parameter bytes but only the letter number is written, so the
        // final byte stays 0.
        byte[] command = new byte[(UNREGISTER_STYLE_SHEET.length + 2)];
        int index = 0;
        System.arraycopy(UNREGISTER_STYLE_SHEET, 0, command, index, UNREGISTER_STYLE_SHEET.length);
        index += UNREGISTER_STYLE_SHEET.length;

        command[index] = (byte)(letterNum & 0xFF);
        return command;
    }

    private byte[] getCommandExecutionResponseRequest(int funcName) {
        byte[] command = new byte[(EXECUTION_RESPONSE_REQUEST.length + 1)];
        int index = 0;
        System.arraycopy(EXECUTION_RESPONSE_REQUEST, 0, command, index, EXECUTION_RESPONSE_REQUEST.length);
        index += EXECUTION_RESPONSE_REQUEST.length;

        // The function name goes out as its low byte; for ID 2, checkPrinterResponse accepts a
        // reply byte in 0x80 to 0x8F whose low nibble equals the low nibble already in buf[0].
        command[index] = (byte)(funcName & 0xFF);
        return command;
    }

    private byte[] getCommandUserAreaRemainingCapacityResponse() {
        return USER_AREA_REMAINING_CAPACITY_RESPONSE;
    }

    private byte[] getCommandArrangeUserAreaRemainingCapacityResponse() {
        return ARRANGE_USER_AREA_REMAINING_CAPACITY_RESPONSE;
    }

    private byte[] getCommandNvGraphicsMemoryRemainingCapacity() {
        return NV_GRAPHICS_MEMORY_REMAINING_CAPACITY;
    }

    private byte[] getCommandNvGraphicsMemoryKeyCode() {
        return NV_GRAPHICS_MEMORY_KEY_CODE;
    }

    private byte[] getCommandSelectImageMsb() {
        // Always selects MSB order; the LSB payload is never requested through getPrinterCommand.
        return getCommandSelectImageLsbMsb(true);
    }

    private byte[] getCommandSelectImageLsbMsb(Boolean msb) {
        byte[] command = new byte[(SELECT_IMAGE_LSB_MSB.length + IMAGE_MSB.length)];
        int index = 0;
        System.arraycopy(SELECT_IMAGE_LSB_MSB, 0, command, index, SELECT_IMAGE_LSB_MSB.length);
        index += SELECT_IMAGE_LSB_MSB.length;

        // Both payloads are one byte long, so the array sized from IMAGE_MSB fits either choice.
        System.arraycopy(msb ? IMAGE_MSB : IMAGE_LSB, 0, command, index, msb ? IMAGE_MSB.length : IMAGE_LSB.length);
        return command;
    }

    private byte[] getCommandSendPrinterID() {
        // Returns the constant array itself rather than a copy.
        return SEND_PRINTER_ID;
    }

    private byte[] getCommandTcpResetRequest() {
        // Same TcpRequestPacket path as the status request, with a different request code.
        TcpRequestPacket request = new TcpRequestPacket((byte) 0x40);
        return request.getPacketData();
    }

    /**
     * Returns data converted to the print the text decoration for the printer command data.
     * @param bold for specifying the character bold.
     * @param underline for specifying the character underscore.
     * @param reverse for specifying the character reverse printing.
     * @param font for specifying the character font type.
     * @param scale for specifying the character scale.
     * @param alignment for specifying the character text alignment.
     * @return text decoration printer command data.
     * @throws PrinterException Occurrence of unspecified error at the time of input parameter error and API execution.
     */
    @Override
    public byte[] getPrinterCommandTextDecoration(CharacterBold bold, CharacterUnderline underline, CharacterReverse reverse,
                                                     CharacterFont font, CharacterScale scale, PrintAlignment alignment)
            throws PrinterException {
        // Sized for every prefix plus 8 parameter bytes (font, kanji font, bold, underline, kanji
        // underline, reverse, scale, alignment); FEED_FORWARD_PAPER carries its own parameter byte
        // in the constant.
        byte[] command = new byte[(SELECT_FONT_SIZE.length + SELECT_KANJI_FONT_SIZE.length + SET_BOLD.length +
                SET_UNDERLINE.length + SET_KANJI_UNDERLINE.length + SET_REVERSE.length + SELECT_CHARA_SIZE.length +
                SET_POSITION.length + FEED_FORWARD_PAPER.length + 8)];
        int index = 0;
        // The feed comes first, with the feed amount 0 taken from the constant.
        System.arraycopy(FEED_FORWARD_PAPER, 0, command, index, FEED_FORWARD_PAPER.length);
        index += FEED_FORWARD_PAPER.length;

        System.arraycopy(SELECT_FONT_SIZE, 0, command, index, SELECT_FONT_SIZE.length);
        index += SELECT_FONT_SIZE.length;
        // FONT_A selects FONT_SIZE_24 and FONT_B selects FONT_SIZE_16; the same choice is repeated
        // for the kanji font below, so both stay in step.
        switch (font) {
            case FONT_A:
                command[index++] = FONT_SIZE_24[0];
                break;
            case FONT_B:
                command[index++] = FONT_SIZE_16[0];
                break;
        }

        System.arraycopy(SELECT_KANJI_FONT_SIZE, 0, command, index, SELECT_KANJI_FONT_SIZE.length);
        index += SELECT_KANJI_FONT_SIZE.length;
        switch (font) {
            case FONT_A:
                command[index++] = FONT_SIZE_24[0];
                break;
            case FONT_B:
                command[index++] = FONT_SIZE_16[0];
                break;
        }

        System.arraycopy(SET_BOLD, 0, command, index, SET_BOLD.length);
        index += SET_BOLD.length;
        // Only BOLD_CANCEL and BOLD write a byte; any other value writes nothing and later fields
        // move up by one, leaving a trailing zero.
        switch (bold) {
            case BOLD_CANCEL:
                command[index++] = BOLD_DEFAULT[0];
                break;
            case BOLD:
                command[index++] = BOLD[0];
                break;
        }

        System.arraycopy(SET_UNDERLINE, 0, command, index, SET_UNDERLINE.length);
        index += SET_UNDERLINE.length;
        // The underline value is sent twice, once after each underline prefix, masked to 7 bits
        // both times.
        command[index++] = (byte)(underline.getValue() & 0x7F);

        System.arraycopy(SET_KANJI_UNDERLINE, 0, command, index, SET_KANJI_UNDERLINE.length);
        index += SET_KANJI_UNDERLINE.length;
        command[index++] = (byte)(underline.getValue() & 0x7F);

        System.arraycopy(SET_REVERSE, 0, command, index, SET_REVERSE.length);
        index += SET_REVERSE.length;
        // Only REVERSE_CANCEL and REVERSE write a byte; any other value writes nothing here.
        switch (reverse) {
            case REVERSE_CANCEL:
                command[index++] = REVERSE_DEFAULT[0];
                break;
            case REVERSE:
                command[index++] = REVERSE[0];
                break;
        }

        System.arraycopy(SELECT_CHARA_SIZE, 0, command, index, SELECT_CHARA_SIZE.length);
        index += SELECT_CHARA_SIZE.length;
        // The scale value is sent as a single byte masked to 7 bits.
        command[index++] = (byte)(scale.getValue() & 0x7F);

        // Alignment is written only for left, center and right; for any other value the last four
        // bytes of the array stay zero.
        switch (alignment) {
            case ALIGNMENT_LEFT:
            case ALIGNMENT_CENTER:
            case ALIGNMENT_RIGHT:
                System.arraycopy(SET_POSITION, 0, command, index, SET_POSITION.length);
                index += SET_POSITION.length;
                command[index++] = (byte)(alignment.getValue() & 0x7F);
                break;
        }
        return command;
    }

    /**
     * Returns data converted to the module size for the printer command data.
     * @param moduleWidth for specifying the width.
     * @return module size printer command data.
     * @throws PrinterException Occurrence of unspecified error at the time of input parameter error and API execution.
     */
    @Override
    protected byte[] getPrinterCommandBarcodeModuleSize(ModuleSize moduleWidth) throws PrinterException {
        // Uses NWRATIO_1TO2_5 as the default ratio, the same value printBarcode passes.
        return getPrinterCommandBarcodeModuleSize(moduleWidth, NwRatio.NWRATIO_1TO2_5);
    }

    /**
     * Returns data converted to the module size for the printer command data.
     * @param moduleWidth for specifying the width.
     * @param nwRatio specifies the ratio of the width of wide elements.
     * @return ModuleSize Printer command data.
     * @throws PrinterException Occurrence of unspecified error at the time of input parameter error and API execution.
     */
    @Override
    protected byte[] getPrinterCommandBarcodeModuleSize(ModuleSize moduleWidth, NwRatio nwRatio) throws PrinterException {
        // Two commands in one array: horizontal size with the module width, then the wide/narrow
        // ratio, each with one parameter byte.
        byte[] command = new byte[(BARCODE_HORIZONTAL_SIZE.length + BARCODE_NW_RATIO.length + 2)];
        int index = 0;
        System.arraycopy(BARCODE_HORIZONTAL_SIZE, 0, command, index, BARCODE_HORIZONTAL_SIZE.length);
        index += BARCODE_HORIZONTAL_SIZE.length;

        command[index++] = (byte)(moduleWidth.getValue() & 0x7F);

        System.arraycopy(BARCODE_NW_RATIO, 0, command, index, BARCODE_NW_RATIO.length);
        index += BARCODE_NW_RATIO.length;

        // Same offset of 11 as getCommandBarcodeNwRatio; for example a value of 12 is sent as 1.
        command[index++] = (byte)((nwRatio.getValue() - 11) & 0x7F);

        return command;
    }

    /**
     * Set real time command for Initialize printer.
     */
    protected void setRealTimeCommand() throws PrinterException {
    }

    /**
     * Analyze the buffer containing the received data from the printer in the case of receipt of SDK allocation of received data.
     * @param buf buffer for receiving the printer response.
     * @param id name identifier of API.
     * @throws PrinterException Failed to receive data.
     */
    @Override
    protected void analyzeReceiveData(int[] buf, int id) throws PrinterException {
        int type = 0;
        // The deadline is fixed once, so every receive below gets only the time left, not a fresh
        // full timeout.
        long receiveTime = new Date().getTime() + mReceiveTimeout;
        boolean receiveResult = false;
        long timeRemaining = 0;

        // Each ID picks the receive type and a reassembly buffer sized for its complete reply; IDs
        // 2 and COMMAND_INITIALIZE_PRINTER allocate none because their checks look only at the
        // incoming chunk.
        switch (id) {
            case 1:
                if (!(mPortManager instanceof TcpManager)) {
                    type = API_ID_GET_STATUS;
                    // Eight bytes hold the eight status nibbles of a non-TCP status reply.
                    mReceiveData = new byte[8];
                    mReceiveOffset = 0;
                } else {
                    type = API_ID_GET_STATUS;
                    // 21 bytes hold a complete TCP status frame.
                    mReceiveData = new byte[21];
                    mReceiveOffset = 0;
                }
                break;
            case 2:
                type = API_ID_GET_PRINTER_RESPONSE;
                break;
            case 3:
            case 4:
            case 5:
                type = API_ID_GET_PRINTER_RESPONSE;
                mReceiveData = new byte[8];
                mReceiveOffset = 0;
                break;
            case 8:
                type = 1;
                // 82 bytes hold the 80 nibbles of the 40 function setting bytes.
                mReceiveData = new byte[(FUNCTION_SETTING_RESPONSE_SIZE * 2 + 2)];
                mReceiveOffset = 0;
                break;
            case 9:
                type = 1;
                // Four bytes hold the two nibbles of the one-byte printer ID.
                mReceiveData = new byte[(PRINTER_ID_SIZE * 2 + 2)];
                mReceiveOffset = 0;
                break;
            case COMMAND_PRINTER_RESET:
                if (mPortManager instanceof TcpManager) {
                    type = API_ID_RESET_PRINTER;
                    mReceiveData = new byte[21];
                    mReceiveOffset = 0;
                } else {
                    type = API_ID_RESET_PRINTER;
                    mReceiveOffset = 0;
                }
                break;
            case COMMAND_INITIALIZE_PRINTER:
                type = 1;
                break;
            default:
                break;
        }

        // mReceiveOffset carries over between chunks, so a reply split across several receives is
        // still assembled; the loop ends only when a check succeeds or a call throws.
        do {
            long nowTime = new Date().getTime();
            // Remaining time is the deadline minus now, narrowed to int before it goes to receive.
            timeRemaining = (int)(receiveTime - nowTime);
            byte[] receiveData = mPortManager.receive(type, (int)timeRemaining);
            receiveResult = checkPrinterResponse(buf, receiveData, id);
        }while(!receiveResult);
    }

    /**
     * Analyze the array list containing the received data from the printer in the case of receipt of SDK allocation of received data.
     * @param buf array list for receiving the printer response.
     * @param id name identifier of API.
     * @throws PrinterException Failed to receive data.
     */
    @Override
    protected void analyzeReceiveData(ArrayList<String> buf, int id) throws PrinterException {
        int type = 0;
        long receiveTime = new Date().getTime() + mReceiveTimeout;
        boolean receiveResult = false;
        long timeRemaining = 0;

        switch (id) {
            case 6:
                type = API_ID_GET_PRINTER_RESPONSE;
                // Room for 128 printable bytes of the key code reply.
                mReceiveData = new byte[2 * 64];
                mReceiveOffset = 0;
                break;
            default:
                break;
        }

        // Same loop as the int version, using the ArrayList check, which sends a byte back to the
        // printer after each complete frame.
        do {
            long nowTime = new Date().getTime();
            timeRemaining = receiveTime - nowTime;
            byte[] receiveData = mPortManager.receive(type, (int)timeRemaining);
            receiveResult = checkPrinterResponse(buf, receiveData, id);
        }while(!receiveResult);
    }

    private boolean checkPrinterResponse(int[] buf, byte[] data, int id) throws PrinterException {
        // An empty or null chunk counts as not yet complete, so the caller simply receives again.
        if ((data == null) || (data.length == 0)) {
            return false;
        }

        boolean receiveResult = false;

        switch (id) {
            case 1:
                if (!(mPortManager instanceof TcpManager)) {
                    for (int i = 0; i < data.length; i++) {
                        // A byte with high nibble 0xC starts a new status frame and gives nibble
                        // 0, even partway through an earlier frame.
                        if ((data[i] & 0xF0) == 0xC0) {
                            mReceiveOffset = 0;
                            mReceiveData[mReceiveOffset++] = (byte) (data[i] & 0x0F);
                        } else if ((mReceiveOffset > 0) && ((data[i] & 0xF0) == 0xD0)) {
                            mReceiveData[mReceiveOffset++] = (byte) (data[i] & 0x0F);
                            if (mReceiveOffset == 8) {
                                int receiveSize = 4;
                                byte[] statusData = new byte[receiveSize];
                                // mReceiveData[0] is the least significant nibble, and readInt
                                // reads statusData big-endian. For example, nibbles 5, 3, 0, 0, 0, 0, 0,
                                // 1 give statusData 10 00 00 35, which is 0x10000035.
                                statusData[0] = (byte) ((mReceiveData[7] << 4) + mReceiveData[6]);
                                statusData[1] = (byte) ((mReceiveData[5] << 4) + mReceiveData[4]);
                                statusData[2] = (byte) ((mReceiveData[3] << 4) + mReceiveData[2]);
                                statusData[3] = (byte) ((mReceiveData[1] << 4) + mReceiveData[0]);
                                DataInputStream input = null;
                                try {
                                    input = new DataInputStream(new ByteArrayInputStream(statusData));
                                    // readInt reads the four bytes big-endian; the catch branch
                                    // stores 0.
                                    buf[0] = input.readInt();
                                } catch (IOException e) {
                                    buf[0] = 0;
                                } finally {
                                    if (input != null) {
                                        try {
                                            input.close();
                                        } catch (IOException e){
                                            // no work so that there is no particular processing.
                                        }
                                    }
                                }
                                receiveResult = true;
                                // The break ends the scan of this chunk, so any bytes after the
                                // completed frame are not looked at.
                                break;
                            }
                        } else if ((data[i] & 0xF0) == 0x10) {
                            // no work so that there is no particular processing.
                        } else {
                            // Any other byte drops the partial frame.
                            mReceiveOffset = 0;
                        }
                    }
                } else {
                    // A TCP frame starts at a 0x53 byte, and a 0x53 byte anywhere restarts it; a
                    // 0xC0 as the sixth byte ends the frame at once with status 0, otherwise 21
                    // bytes are collected.
                    for (int i = 0; i < data.length; i++) {
                        if (data[i] == (byte) 0x53) {
                            mReceiveOffset = 0;
                            mReceiveData[mReceiveOffset++] = data[i];
                        } else {
                            mReceiveData[mReceiveOffset++] = data[i];
                            if (mReceiveOffset == 6) {
                                if (data[i] == (byte) 0xC0) {
                                    buf[0] = 0x00000000;
                                    receiveResult = true;
                                    break;
                                }
                            } else if (mReceiveOffset == 21){
                                int receiveSize = 4;
                                byte[] statusData = new byte[receiveSize];
                                // Status comes from the low nibbles of frame bytes 13 to 20, with
                                // byte 20 most significant; for example nibbles 1, 0, 0, 0, 0, 0,
                                // 0, 2 at bytes 13 to 20 give 0x20000001.
                                statusData[0] = (byte) ((byte) ((byte) (mReceiveData[20] & 0x0F) << 4) + (byte) (mReceiveData[19] & 0x0F));
                                statusData[1] = (byte) ((byte) ((byte) (mReceiveData[18] & 0x0F) << 4) + (byte) (mReceiveData[17] & 0x0F));
                                statusData[2] = (byte) ((byte) ((byte) (mReceiveData[16] & 0x0F) << 4) + (byte) (mReceiveData[15] & 0x0F));
                                statusData[3] = (byte) ((byte) ((byte) (mReceiveData[14] & 0x0F) << 4) + (byte) (mReceiveData[13] & 0x0F));

                                DataInputStream input = null;
                                try {
                                    input = new DataInputStream(new ByteArrayInputStream(statusData));
                                    buf[0] = input.readInt();
                                } catch (IOException e) {
                                    buf[0] = 0;
                                } finally {
                                    if(input != null) {
                                        try {
                                            input.close();
                                        } catch (IOException e) {
                                            // no work so that there is no particular processing.
                                        }
                                    }
                                }
                                receiveResult = true;
                                break;
                            }
                        }
                    }
                }
                break;
            case 2:
                // The loop does not stop at a match, so a later matching byte in the same chunk
                // replaces buf[0] again; buf[0] must hold the request's identifier before the
                // call.
                for (int i = 0; i < data.length; i++) {
                    int res = data[i] & 0xFF;
                    if ((res >= 0x80) && (res <= 0x8F)) {
                        if ((buf[0] & 0x0F) == (data[i] & 0x0F)) {
                            buf[0] = res;
                            receiveResult = true;
                        }
                    }
                }
                break;
            case 3:
            case 4:
            case 5:
                // Frames open with 0x0E, carry nibbles in bytes with high nibble 0xE or 0xF, and
                // close with 0x00; a 0x00 at any count other than 8 is ignored and the frame stays
                // open.
                for (int i = 0; i < data.length; i++) {
                    if ((data[i] & 0xFF) == 0x0E) {
                        mReceiveOffset = 0;
                    } else if ((data[i] & 0xFF) == 0x00) {
                        if (mReceiveOffset == 8) {
                            int receiveSize = 4;
                            byte[] statusData = new byte[receiveSize];
                            // The eight nibbles are packed with the first one least significant,
                            // the same layout as the non-TCP status in case 1.
                            statusData[0] = (byte) ((mReceiveData[7] << 4) + mReceiveData[6]);
                            statusData[1] = (byte) ((mReceiveData[5] << 4) + mReceiveData[4]);
                            statusData[2] = (byte) ((mReceiveData[3] << 4) + mReceiveData[2]);
                            statusData[3] = (byte) ((mReceiveData[1] << 4) + mReceiveData[0]);
                            DataInputStream input  = null;
                            try {
                                input  = new DataInputStream(new ByteArrayInputStream(statusData));
                                buf[0] = input.readInt();
                            } catch (IOException e) {
                                buf[0] = 0;
                            } finally {
                                if (input != null) {
                                    try {
                                        input.close();
                                    } catch (IOException e) {
                                        // no work so that there is no particular processing.
                                    }
                                }
                            }
                            receiveResult = true;
                            break;
                        }
                    } else if (((data[i] & 0xF0) == 0xF0) || ((data[i] & 0xF0) == 0xE0)) {
                        mReceiveData[mReceiveOffset++] = (byte) (data[i] & 0x0F);
                    } else if ((data[i] & 0xF0) == 0x10) {
                        // no work so that there is no particular processing.
                    } else {
                        mReceiveOffset = 0;
                    }
                }
                break;
            case 8:
                // Same framing as cases 3 to 5, but the frame completes only at 80 nibbles, one
                // pair for each of the 40 setting bytes.
                for (int i = 0; i < data.length; i++) {
                    if ((data[i] & 0xFF) == 0x0E) {
                        mReceiveOffset = 0;
                    } else if ((data[i] & 0xFF) == 0x00) {
                        if (mReceiveOffset == 80) {
                            for (int cnt = 0; cnt < FUNCTION_SETTING_RESPONSE_SIZE; cnt++) {
                                // Each pair holds the low nibble first; for example nibbles 0xA
                                // then 0x3 give 0x3A. The byte cast makes values of 0x80 or more
                                // negative in buf.
                                buf[cnt] = (byte) ((mReceiveData[(cnt * 2) + 1] << 4) + mReceiveData[((cnt * 2))]);
                            }
                            receiveResult = true;
                            break;
                        }
                    } else if (((data[i] & 0xF0) == 0xF0) || ((data[i] & 0xF0) == 0xE0)) {
                        mReceiveData[mReceiveOffset++] = (byte) (data[i] & 0x0F);
                    } else if ((data[i] & 0xF0) != 0x10) {
                        mReceiveOffset = 0;
                    }
                }
                break;
            case 9:
                // Same framing again, completing at two nibbles for the single printer ID byte.
                for (int i = 0; i < data.length; i++) {
                    if ((data[i] & 0xFF) == 0x0E) {
                        mReceiveOffset = 0;
                    } else if ((data[i] & 0xFF) == 0x00) {
                        if (mReceiveOffset == (PRINTER_ID_SIZE * 2)) {
                            for (int cnt = 0; cnt < PRINTER_ID_SIZE; cnt++) {
                                buf[cnt] = (byte) ((mReceiveData[(cnt * 2) + 1] << 4) + mReceiveData[((cnt * 2))]);
                            }
                            receiveResult = true;
                            break;
                        }
                    } else if (((data[i] & 0xF0) == 0xF0) || ((data[i] & 0xF0) == 0xE0)) {
                        mReceiveData[mReceiveOffset++] = (byte) (data[i] & 0x0F);
                    } else if ((data[i] & 0xF0) != 0x10) {
                        mReceiveOffset = 0;
                    }
                }
                break;
            case COMMAND_INITIALIZE_PRINTER:
                for (int i = 0; i < data.length; i++) {
                    // Any 0xB2 byte completes the reply; buf[0] gets the sign-extended byte, -78.
                    if ((data[i] & 0xFF) == 0xB2) {
                        buf[0] = data[i];
                        receiveResult = true;
                    }
                }
                break;
            case COMMAND_PRINTER_RESET:
                // On USB any 0xB1 byte completes the reset reply and buf[0] becomes -79; other
                // ports parse the same 0x53 frame as the TCP status.
                if (mPortManager instanceof UsbManager) {
                    for (int i = 0; i < data.length; i++) {
                        if ((data[i] & 0xFF) == 0xB1) {
                            buf[0] = data[i];
                            receiveResult = true;
                        }
                    }
                } else {
                    for (int i = 0; i < data.length; i++) {
                        if (data[i] == (byte) 0x53) {
                            mReceiveOffset = 0;
                            mReceiveData[mReceiveOffset++] = data[i];
                        } else {
                            mReceiveData[mReceiveOffset++] = data[i];
                            if (mReceiveOffset == 6) {
                                if (data[i] == (byte) 0xC0) {
                                    buf[0] = 0x00000000;
                                    receiveResult = true;
                                    break;
                                }
                            } else if (mReceiveOffset == 21) {
                                int receiveSize = 4;
                                byte[] statusData = new byte[receiveSize];
                                statusData[0] = (byte) ((byte) ((byte) (mReceiveData[20] & 0x0F) << 4) + (byte) (mReceiveData[19] & 0x0F));
                                statusData[1] = (byte) ((byte) ((byte) (mReceiveData[18] & 0x0F) << 4) + (byte) (mReceiveData[17] & 0x0F));
                                statusData[2] = (byte) ((byte) ((byte) (mReceiveData[16] & 0x0F) << 4) + (byte) (mReceiveData[15] & 0x0F));
                                statusData[3] = (byte) ((byte) ((byte) (mReceiveData[14] & 0x0F) << 4) + (byte) (mReceiveData[13] & 0x0F));
                                DataInputStream input = null;
                                try {
                                    input = new DataInputStream(new ByteArrayInputStream(statusData));
                                    buf[0] = input.readInt();
                                } catch (IOException e) {
                                    buf[0] = 0;
                                } finally {
                                    if (input != null) {
                                        try {
                                            input.close();
                                        } catch (IOException e) {
                                            // no work so that there is no particular processing.
                                        }
                                    }
                                }
                                receiveResult = true;
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        return receiveResult;
    }

    private boolean checkPrinterResponse(ArrayList<String> buf, byte[] data, int id) throws PrinterException {
        if ((data == null) || (data.length == 0)) {
            return false;
        }

        boolean receiveResult = false;

        switch (id) {
            case 6:
                for (int i = 0; i < data.length; i++) {
                    // 0x02 opens a frame, printable bytes 0x20 to 0x7F are stored, and 0x00 closes
                    // it; bytes of 0x80 or more are negative as Java bytes and fail the printable
                    // test.
                    if ((data[i] & 0xff) == 0x02) {
                        mReceiveOffset = 0;
                    } else if ((data[i] & 0xff) == 0x00) {
                        // Characters after the first stored byte are read in pairs; with offset 7
                        // this gives pairs at 1, 3 and 5, while with offset 6 it gives pairs at 1
                        // and 3 and the character at 5 is left out.
                        int len = (mReceiveOffset - 1);
                        for (int j = 1; j < len; j += 2) {
                            String str = new String(mReceiveData, j, 2);
                            buf.add(str);
                        }

                        // The byte 0x06 is sent back after every closed frame, before its first
                        // byte is checked.
                        byte[] sendData = new byte[1];
                        sendData[0] = (byte) 0x06;
                        mPortManager.send(API_ID_GET_PRINTER_RESPONSE, sendData, 0, 1, mSendTimeout);
                        // Only a frame whose first stored byte is 0x40 completes the reply;
                        // otherwise the caller receives another frame, but pairs already added to
                        // buf stay in it.
                        if (mReceiveData[0] == (byte) 0x40) {
                            receiveResult = true;
                        }
                        break;
                    } else if ((data[i] >= 0x20) && (data[i] <= 0x7F)) {
                        mReceiveData[mReceiveOffset++] = data[i];
                    } else if ((data[i] & 0xF0) == 0x10) {
                        // no work so that there is no particular processing.
                    } else {
                        mReceiveOffset = 0;
                    }
                }
                break;
            default:
                break;
        }

        return receiveResult;
    }

    private String convertCharsetName(int code){

        String charName;
        // Maps the printer's code page numbers to Java charset names; any number not listed gives
        // an empty name, which getTextBinaryData rejects.
        switch (code){
            case 1:
                charName="SJIS";
                break;
            case 16:
                charName="Cp1252";
                break;
            case 37:
                charName="Cp864";
                break;
            case 45:
                charName="Cp1250";
                break;
            case 46:
                charName="Cp1251";
                break;
            case 47:
                charName="Cp1253";
                break;
            case 48:
                charName="Cp1254";
                break;
            default:
                charName="";
                break;
        }
        return charName;
    }

    /**
     * Checks that an image does not exceed the maximum size and fits the print area.
     *
     * @param type type of method called by this method.
     * @param width width of image.
     * @param height height of image.
     * @return result of image check.
     */
    @Override
    protected boolean checkImageFileSize(int type, int width, int height) {
        boolean result = true;
        // An image fails when it exceeds the type's fixed limits or when both width and height
        // exceed mMaxPrintSpan; with a 576-dot span, 600x500 passes and 600x600 fails.
        switch (type) {
            case COMMAND_PRINT_RASTER_BIT_IMAGE:
                if (width > PRINT_RASTER_BIT_IMAGE_MAX_WIDTH || height > PRINT_RASTER_BIT_IMAGE_MAX_HEIGHT
                    || (width > mMaxPrintSpan && height > mMaxPrintSpan)) {
                    result = false;
                }
                break;
            case COMMAND_REGISTER_LOGO:
                if (width > REGISTER_STAMP_MAX_WIDTH || height > REGISTER_STAMP_MAX_HEIGHT
                    || (width > mMaxPrintSpan && height > mMaxPrintSpan)) {
                    result = false;
                }
                break;
            default:
                // Types other than raster image and logo registration are always rejected.
                result = false;
                break;
        }
        return result;
    }

    /**
     * In POS printer, do nothing.
     * In the case of calling the API, PrinterException is thrown.
     * @param text print data.
     * @param bold for specifying the character bold.
     * @param underline for specifying the character underline.
     * @param font for specifying the character font type.
     * @param scale for specifying the character scale.
     * @throws PrinterException Calling the API.
     */
    @Override
    public void sendTextEx(String text, CharacterBold bold, CharacterUnderline underline, CharacterFont font, CharacterScale scale) throws PrinterException {
        // Text printing through this method is not available on this printer and always fails with
        // -1.
        throw new PrinterException(-1, "Failed to get handle.");
    }

    /**
     * Prints a barcode with the default wide/narrow ratio.
     * @param barcodeSymbol barcode symbol.
     * @param text print data.
     * @param moduleWidth module width.
     * @param moduleHeight barcode height.
     * @param hriPosition for specifying the hri position.
     * @param hriFont for specifying the hri font.
     * @param alignment for specifying the barcode alignment.
     * @throws PrinterException Port closed, invalid parameter or print error.
     */
    @Override
    public void printBarcode(BarcodeSymbol barcodeSymbol, String text, ModuleSize moduleWidth, int moduleHeight, HriPosition hriPosition, CharacterFont hriFont, PrintAlignment alignment) throws PrinterException {
        // The connection is checked before any parameter, so a closed port reports -12 even for
        // bad input.
        if (!isConnect()) {
            throw new PrinterException(-12, "Port closed.");
        }

        // The wide/narrow ratio is fixed at 1:2.5 here and passed to both validation and printing.
        NwRatio nwRatio = NwRatio.NWRATIO_1TO2_5;
        checkParamPrintBarcode(barcodeSymbol, text, moduleWidth, moduleHeight, nwRatio);

        printBarcodeProcess(barcodeSymbol, text, moduleWidth, moduleHeight, hriPosition, hriFont, alignment , nwRatio);

    }

    /**
     * Check the parameter to perform barcode printing.
     * @param barcodeSymbol barcode symbol.
     * @param barcodeData print data.
     * @param moduleWidth module width.
     * @param barcodeHeight barcode height.
     * @param nwRatio nwRatio.
     * @throws PrinterException Occurrence of unspecified error at the time of input parameter error and API execution.
     */
    @Override
    protected void checkParamPrintBarcode(BarcodeSymbol barcodeSymbol, String barcodeData, ModuleSize moduleWidth, int barcodeHeight, NwRatio nwRatio) throws PrinterException {
        // Checks run in a fixed order (length, module width, height, ratio, then symbol rules),
        // and the first failure decides the error; the length limit counts characters, not encoded
        // bytes.
        int dataLen = barcodeData.length();
        if (BARCODE_SIZE_MAX < dataLen) {
            throw new PrinterException(-102, "Barcode data size is over " + BARCODE_SIZE_MAX + " bytes.");
        }

        switch (moduleWidth) {
            case BARCODE_MODULE_WIDTH_2:
            case BARCODE_MODULE_WIDTH_3:
            case BARCODE_MODULE_WIDTH_4:
            case BARCODE_MODULE_WIDTH_5:
            case BARCODE_MODULE_WIDTH_6:
                break;
            default:
                throw new PrinterException(-9999, "Parameter is invalid.:moduleWidth is invalid.");
        }

        // 1 to 255 is the range that getCommandBarcodeHeight can send in its single byte.
        if ((barcodeHeight < 1) || (barcodeHeight > 255)) {
            throw new PrinterException(-9999, "Parameter is invalid.:height is invalid.");
        }

        switch (nwRatio) {
            case NWRATIO_1TO2:
            case NWRATIO_1TO2_5:
            case NWRATIO_1TO3:
                break;
            default:
                throw new PrinterException(-9999, "Parameter is invalid.:nwRatio is invalid.");
        }

        switch (barcodeSymbol) {
            case BARCODE_SYMBOL_UPC_A:
            case BARCODE_SYMBOL_UPC_E:
                // UPC accepts 11 or 12 characters, all of them digits.
                if((dataLen == 11) || (dataLen == 12)) {
                    Pattern pt = Pattern.compile("^[0-9]+$");
                    Matcher m = pt.matcher(barcodeData);
                    boolean result = m.matches();
                    if (!result) {
                        throw new PrinterException(-9999, "Parameter is invalid.:data is invalid.");
                    }
                } else {
                    throw new PrinterException(-9999, "Parameter is invalid.:data length is invalid.");
                }
                break;
            case BARCODE_SYMBOL_EAN8:
            case BARCODE_SYMBOL_JAN8:
                // EAN8 and JAN8 accept 7 or 8 characters, all of them digits.
                if((dataLen == 7) || (dataLen == 8)){
                    Pattern pt = Pattern.compile("^[0-9]+$");
                    Matcher m = pt.matcher(barcodeData);
                    boolean result = m.matches();
                    if (!result) {
                        throw new PrinterException(-9999, "Parameter is invalid.:data is invalid.");
                    }
                } else {
                    throw new PrinterException(-9999, "Parameter is invalid.:data length is invalid.");
                }
                break;
            case BARCODE_SYMBOL_EAN13:
            case BARCODE_SYMBOL_JAN13:
                // EAN13 and JAN13 accept 12 or 13 characters, all of them digits.
                if((dataLen == 12) || (dataLen == 13)) {
                    Pattern pt = Pattern.compile("^[0-9]+$");
                    Matcher m = pt.matcher(barcodeData);
                    boolean result = m.matches();
                    if (!result) {
                        throw new PrinterException(-9999, "Parameter is invalid.:data is invalid.");
                    }
                } else {
                    throw new PrinterException(-9999, "Parameter is invalid.:data length is invalid.");
                }
                break;
            case BARCODE_SYMBOL_EAN13_ADDON:
            case BARCODE_SYMBOL_JAN13_ADDON:
                // Add-on variants accept 14, 15, 17 or 18 digits; 16 is rejected as a bad length.
                if((dataLen == 14) || (dataLen == 15) || (dataLen == 17) || (dataLen == 18)) {
                    Pattern pt = Pattern.compile("^[0-9]+$");
                    Matcher m = pt.matcher(barcodeData);
                    boolean result = m.matches();
                    if (!result) {
                        throw new PrinterException(-9999, "Parameter is invalid.:data is invalid.");
                    }
                } else {
                    throw new PrinterException(-9999, "Parameter is invalid.:data length is invalid.");
                }
                break;
            case BARCODE_SYMBOL_CODABAR:
                {
                    // Codabar needs a start and a stop character from A to D with at least one
                    // allowed character between them; for example "A123B" passes and "AB" fails.
                    Pattern pt = Pattern.compile("^[A-D][0-9\\+\\./:\\$\\-]+[A-D]$");
                    Matcher m = pt.matcher(barcodeData);
                    boolean result = m.matches();
                    if (!result) {
                        throw new PrinterException(-9999, "Parameter is invalid.:data is invalid.");
                    }
                }
                break;
            case BARCODE_SYMBOL_CODE39:
                {
                    // Code39 accepts one or more of space, $ % + - . /, digits and uppercase
                    // letters; lowercase or empty data fails.
                    Pattern pt = Pattern.compile("^[ \\$%\\+\\-\\./0-9A-Z]+$");
                    Matcher m = pt.matcher(barcodeData);
                    boolean result = m.matches();
                    if (!result) {
                        throw new PrinterException(-9999, "Parameter is invalid.:data is invalid.");
                    }

                }
                break;
            case BARCODE_SYMBOL_ITF:
                // ITF requires an even count of digits; an empty string passes the length test but
                // fails the pattern, so it reports invalid data.
                if ((dataLen % 2) == 0) {
                    Pattern pt = Pattern.compile("^[0-9]+$");
                    Matcher m = pt.matcher(barcodeData);
                    boolean result = m.matches();
                    if (!result) {
                        throw new PrinterException(-9999, "Parameter is invalid.:data is invalid.");
                    }
                } else {
                    throw new PrinterException(-9999, "Parameter is invalid.:data length is invalid.");
                }
                break;
            // Symbols not listed here, including CODE93 and CODE128, which take the byte array
            // variant, are rejected.
            default:
                throw new PrinterException(-9999, "Parameter is invalid.:barcode Symbol is invalid.");
        }
    }

    /**
     * Check the parameter to perform barcode printing with binary data (CODE93 and CODE128).
     *
     * @param barcodeSymbol barcode symbol.
     * @param barcodeData print data.
     * @param moduleWidth module width.
     * @param barcodeHeight barcode height.
     * @throws PrinterException Occurrence of unspecified error at the time of input parameter error and API execution.
     */
    @Override
    protected void checkParamPrintBarcode(BarcodeSymbol barcodeSymbol, byte[] barcodeData, ModuleSize moduleWidth, int barcodeHeight) throws PrinterException {
        // The same 150 limit applies here, counted in bytes.
        if (BARCODE_SIZE_MAX < barcodeData.length) {
            throw new PrinterException(-102, "Barcode data size is over " + BARCODE_SIZE_MAX + " bytes.");
        }

        switch (moduleWidth) {
            case BARCODE_MODULE_WIDTH_2:
            case BARCODE_MODULE_WIDTH_3:
            case BARCODE_MODULE_WIDTH_4:
            case BARCODE_MODULE_WIDTH_5:
            case BARCODE_MODULE_WIDTH_6:
                break;
            default:
                throw new PrinterException(-9999, "Parameter is invalid.:moduleWidth is invalid.");
        }

        if ((barcodeHeight < 1) || (barcodeHeight > 255)) {
            throw new PrinterException(-9999, "Parameter is invalid.:height is invalid.");
        }

        switch (barcodeSymbol) {
            case BARCODE_SYMBOL_CODE93:
                {
                    // CODE93: every byte before the last must be 0 to 46 and the last must be 47
                    // or more; for example {1, 2, 47} passes and {1, 50, 47} fails at 50.
                    int dataLen = barcodeData.length - 1;
                    for (int i=0; i < dataLen; i++) {
                        int val = barcodeData[i] & 0xFF;
                        if ((val < 0) || (val > 46)) {
                            throw new PrinterException(-9999, "Parameter is invalid.:data length is invalid.");
                        }
                    }
                    if ((barcodeData[dataLen] & 0xFF) < 47) {
                        throw new PrinterException(-9999, "Parameter is invalid.:data is invalid.");
                    }
                }
                break;
            case BARCODE_SYMBOL_CODE128:
                {
                    // CODE128: the first byte must be 103 to 105, the bytes between 0 to 102, and
                    // the last 103 or more; for example {104, 10, 20, 106} passes.
                    int val = barcodeData[0] & 0xFF;
                    if ((val < 103) || (val > 105)) {
                        throw new PrinterException(-9999, "Parameter is invalid.:data is invalid.");
                    }
                    int dataLen = barcodeData.length - 1;
                    for (int i=1; i < dataLen; i++) {
                        val = barcodeData[i] & 0xFF;
                        if ((val < 0) || (val > 102)) {
                            throw new PrinterException(-9999, "Parameter is invalid.:data length is invalid.");
                        }
                    }
                    if ((barcodeData[dataLen] & 0xFF) < 103) {
                        throw new PrinterException(-9999, "Parameter is invalid.:data is invalid.");
                    }
                }
                break;
            default:
                throw new PrinterException(-9999, "Parameter is invalid.:barcode Symbol is invalid.");
        }
    }

    /**
     * Check the parameter to perform PDF417 printing.
     *
     * @param dataSize Print data size.
     * @param securityLevel PDF417 security level.
     * @param row PDF417 row size.
     * @param column PDF417 column size.
     * @param wModule PDF417 module width.
     * @param hModule PDF417 module height.
     * @param symbolType PDF417 symbol.
     * @throws PrinterException Occurrence of unspecified error at the time of input parameter error and API execution.
     */
    @Override
    protected void checkParamPrintPDF417(int dataSize, ErrorCorrection securityLevel, int row, int column, ModuleSize wModule, int hModule, Pdf417Symbol symbolType) throws PrinterException {
        // Checks run in order (size, symbol type, error level, rows, columns, module width, module
        // height), and the first failure decides the error.
        if (PDF417_DATA_SIZE_MAX < dataSize) {
            throw new PrinterException(-102, "PDF417 data size is over " + PDF417_DATA_SIZE_MAX + " bytes.");
        }

        switch (symbolType) {
            case PDF417_STANDARD:
            case PDF417_COMPACT:
                break;
            default:
                throw new PrinterException(-9999, "Parameter is invalid.:mode is invalid.");
        }

        switch (securityLevel) {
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
                throw new PrinterException(-9999, "Parameter is invalid.:errorCorrect is invalid.");
        }


        // A row count of 0 skips the range check; any other value must be 3 to 90.
        if ((row != 0)) {
            if ((row < 3) || (row > 90)) {
                throw new PrinterException(-9999, "Parameter is invalid.:row is invalid.");
            }
        }

        // A column count of 0 skips the range check; any other value must be 1 to 30.
        if ((column != 0)) {
            if ((column < 1) || (column > 30)) {
                throw new PrinterException(-9999, "Parameter is invalid.:column is invalid.");
            }
        }

        // Only module widths 2, 3 and 4 are accepted for PDF417.
        switch (wModule) {
            case PDF417_MODULE_WIDTH_2:
            case PDF417_MODULE_WIDTH_3:
            case PDF417_MODULE_WIDTH_4:
                break;
            default:
                throw new PrinterException(-9999, "Parameter is invalid.:moduleWidth is invalid.");
        }

        if ((hModule < PDF417_MODULE_HEIGHT_MIN) || (hModule > PDF417_MODULE_HEIGHT_MAX)) {
            throw new PrinterException(-9999, "Parameter is invalid.:moduleHeight is invalid.");
        }
    }

    /**
     * In POS printer, do nothing.
     * In the case of calling the API, PrinterException is thrown.
     * @param fileName file path of registered image.
     * @param id register number of logo.
     * @throws PrinterException Calling the API.
     */
    @Override
    public void registerLogo(String fileName, int id) throws PrinterException {
        // Logo registration through this method is not available on this printer and always fails
        // with -1.
        throw new PrinterException(-1, "The port which cannot be used was specified.");
    }

    /**
     * In POS printer, do nothing.
     * In the case of calling the API, PrinterException is thrown.
     * @param id register number of logo.
     * @throws PrinterException Calling the API.
     */
    @Override
    public void printLogo(int id) throws PrinterException {
        // Logo printing through this method always fails with -1 on this printer.
        throw new PrinterException(-1, "The port which cannot be used was specified.");
    }

    /**
     * In POS printer, do nothing.
     * In the case of calling the API, PrinterException is thrown.
     * @param id register number of logo.
     * @throws PrinterException Calling the API.
     */

    @Override
    public void unregisterLogo(int id) throws PrinterException {
        // Logo removal through this method always fails with -1 on this printer.
        throw new PrinterException(-1, "The port which cannot be used was specified.");
    }

    /**
     * Check that logo registration number and logo print number is in range.
     * @param id1 first key code of the logo.
     * @param id2 second key code of the logo.
     * @return true if both are in range.
     */
    @Override
    protected boolean checkLogoId(int id1, int id2) {
        boolean result = true;
        // Both key codes must lie in 32 to 126 inclusive; for example (32, 126) passes and (31,
        // 40) fails.
        if ((id1 < REGISTER_STAMP_MIN_NUM)
            || (id1 > REGISTER_STAMP_MAX_NUM)
            || (id2 < REGISTER_STAMP_MIN_NUM)
            || (id2 > REGISTER_STAMP_MAX_NUM)) {
            result = false;
        }
        return result;
    }

    /**
     * Check that style sheet registration number is in range.
     * @param styleNum style sheet registration number.
     */
    @Override
    protected boolean checkStyleSheetNum(int styleNum) {
        boolean result = true;
        // Accepts 1 to 4 inclusive; 0 and 5 fail.
        if ((styleNum < REGISTER_STYLE_SHEET_MIN_NUM)
            || (styleNum > REGISTER_STYLE_SHEET_MAX_NUM)) {
            result = false;
        }
        return result;
    }

    /**
     * Counts the number of styles set in the style sheet file.
     * @param styleSheetFile style sheet file.
     * @return style sheet count.
     * @throws PrinterException Maximum number of styles (64) was exceeded.
     */
    @Override
    protected int countStyleNum(File styleSheetFile) throws PrinterException {
        // More than 64 styles throws -502; a negative count from FileUtil is reported as 0.
        int styleNum = FileUtil.countStyleNum(styleSheetFile);
        if (styleNum > REGISTER_STYLE_SHEET_MAX_STYLE) {
            throw new PrinterException(-502, "The number of styles is over 64.");
        } else if (styleNum < 0) {
            styleNum = 0;
        }
        return styleNum;
    }

    /**
     * Generate a reset request to the printer.
     * @throws PrinterException Occurrence of unspecified error at the time of input parameter error and API execution.
     */
    @Override
    public void resetPrinter() throws PrinterException {
        // A closed port fails with -12 before preprocessor runs, so postprocessor is not called in
        // that case.
        if (!isConnect()) {
            throw new PrinterException(-12, "Port closed.");
        }
        try {
            preprocessor(API_ID_RESET_PRINTER);
            deleteReceiveData(API_ID_RESET_PRINTER);
            // USB resets through the port manager; other ports send the reset command and wait for
            // its reply frame.
            if (mPortManager instanceof UsbManager) {
                mPortManager.reset(mSendTimeout);
            } else {
                byte[] command = getPrinterCommand(COMMAND_PRINTER_RESET);
                mPortManager.send(API_ID_RESET_PRINTER, command, mSendTimeout);
            }
            // These flags are set before the reply is awaited, so they remain set even if the wait
            // throws.
            mChangeCodePage = true;
            mChangeInternationalCharacter = true;
            mChangeSelectImageLsbMsb = true;
            int[] buf = new int[1];
            // Waits for 0xB1 on USB or for the 0x53 reply frame on other ports, within the receive
            // timeout.
            analyzeReceiveData(buf, COMMAND_PRINTER_RESET);
            // The connection is closed only after a reply is accepted; if the wait throws, it
            // stays open and only postprocessor runs.
            mPortManager.closeConnection();
        } finally {
            postprocessor(API_ID_RESET_PRINTER,false);
        }
    }

    /**
     * Analyze the maximum print width corresponding to the paper width.
     * @param span Paper width bits of the function setting.
     */
    public void analyzePrintSpan(int span) {
        // Maps masked paper size bits to a print width: 0x00 gives 360, 0x08 gives 512, 0x10 gives
        // 432 and 0x18 gives 576; any other value also gives 576.
        switch (span) {
            case 0x00:
                mMaxPrintSpan = MAX_PRINT_SPAN_360;
                break;
            case 0x08:
                mMaxPrintSpan = MAX_PRINT_SPAN_512;
                break;
            case 0x10:
                mMaxPrintSpan = MAX_PRINT_SPAN_432;
                break;
            case MS_MUSK_PAPER_SIZE:
                mMaxPrintSpan = MAX_PRINT_SPAN_576;
                break;
            default:
                mMaxPrintSpan = MAX_PRINT_SPAN_576;
                break;
        }
    }

    /**
     * Copies the function setting values received from the printer into the buffer.
     * @param functionSetValue buffer for the function setting values.
     * @param respond function setting values received from the printer.
     * @throws PrinterException Buffer size is less than 40 (fixed).
     */
    @Override
    protected void setFunctionSettingValue(byte[] functionSetValue, int[] respond) throws PrinterException {
        // The target must hold at least 40 bytes; a null or shorter array fails before anything is
        // copied.
        if ((functionSetValue == null) || (functionSetValue.length < FUNCTION_SETTING_RESPONSE_SIZE)) {
            throw new PrinterException(-9999, "Parameter is invalid.:buffer size is less than " + FUNCTION_SETTING_RESPONSE_SIZE + ".");
        }

        int len = FUNCTION_SETTING_RESPONSE_SIZE;
        for (int i = 0; i < len; i++) {
            // Keeps the low byte of each value, so -58 from the byte cast in checkPrinterResponse
            // becomes 0xC6 again; respond must have at least 40 entries, and target bytes past 40
            // are left unchanged.
            functionSetValue[i] = (byte) (respond[i] & 0xFF);
        }
    }
}

package com.brilavik.sdk.thermalprinter.printer;

import com.brilavik.sdk.thermalprinter.PrinterException;

import java.util.Date;

/**
 * This is a class to control RP-D10 printer.
 */
public class RP_D10 extends PosPrinter {

    /**
     * PrinterID of a printer that supports connection for either Wi-Fi or Bluetooth.
     */
    public static final byte PRINTER_ID = (byte) 0x1C;

    /**
     * PrinterID of a printer that supports connection for Bluetooth.
     */
    public static final byte PRINTER_ID_BT = (byte) 0x1E;

    /**
     * Response ID for function settings command.
     */
    public static final int COMMAND_RESPONSE_FUNCTION_SETTING = 2000;

    /**
     * Command requesting the function settings.
     */
    private static final byte[] RESPONSE_FUNCTION_SETTING = {0x12, 0x6C, 0x00};

    /**
     * Bit that enables the selection by real time commands.
     */
    private static final byte ENABLE_SELECT_REAL_TIME_COMMAND = 0x04;

    private static final int INDEX_COMMAND_SETTING = 0x0C;

    /** Function setting command. */
    private byte[] mChangeFunctionSetting = {0x12, 0x77, 0x0D, 0x00, 0x00};

    /**
     * Initializes the class instance.
     *
     * @param sendTimeout         Sending timeout (millisecond order)
     * @param receiveTimeout      Receiving timeout (millisecond order)
     * @param socketKeepingTime   Desired disconnecting time (millisecond order). Initiate connection disconnection after this time has elapsed since most recent response was received from the printer.
     * @param internationalCharset International Defines the format of character sets to be passed.
     * @param codePageSetting     CodePage Defines the CodePage of character sets to be passed.
     * @param portType            Specifies the port type.
     *                            0: Bluetooth.
     *                            1: LAN/Wi-Fi
     */
    public RP_D10(int sendTimeout, int receiveTimeout, int socketKeepingTime, int internationalCharset, int codePageSetting, int portType) {
        super(sendTimeout, receiveTimeout, socketKeepingTime, internationalCharset, codePageSetting);
        // Port type 0 selects the Bluetooth-only ID. Any other value, including unknown ones,
        // selects the ID for Wi-Fi or Bluetooth.
        switch (portType) {
            case 0:
                mPrinterID = PRINTER_ID_BT;
                break;
            default:
                mPrinterID = PRINTER_ID;
        }
    }

    /**
     * Enables the selection by real time commands.
     *
     * @throws PrinterException When encounters any errors.
     */
    @Override
    protected void setRealTimeCommand() throws PrinterException {
        deleteReceiveData(1);
        mPortManager.send(1, RESPONSE_FUNCTION_SETTING, mSendTimeout);
        byte[] buf = new byte[40];
        analyzeReceiveData(buf, COMMAND_RESPONSE_FUNCTION_SETTING);

        // Bit 0x04 of byte 12 in the decoded settings is the real-time command selection flag.
        // When it is already set, nothing is sent back to the printer.
        if ((buf[INDEX_COMMAND_SETTING] & ENABLE_SELECT_REAL_TIME_COMMAND) != ENABLE_SELECT_REAL_TIME_COMMAND) {
            // The OR keeps the other bits of that byte as the printer reported them. The value
            // stays in the instance array for later sends.
            mChangeFunctionSetting[3] = (byte) (buf[INDEX_COMMAND_SETTING] | ENABLE_SELECT_REAL_TIME_COMMAND);
            mPortManager.send(1, mChangeFunctionSetting, mSendTimeout);
        }
    }

    /**
     * Receives response data from the printer.
     *
     * @param buf    A byte array receiving response data.
     * @param apiId  ID identifying in command.
     * @throws PrinterException When encounters any errors.
     */
    protected void analyzeReceiveData(byte[] buf, int apiId) throws PrinterException {
        int requestMode = 0;
        switch(apiId) {
            // Only the function-setting reply gets a fresh 80-byte collection buffer, two received
            // bytes for each of the 40 decoded bytes.
            case COMMAND_RESPONSE_FUNCTION_SETTING:
                requestMode = 1;
                mReceiveData = new byte[80];
                mReceiveOffset = 0;
                break;
            default:
                break;
        }

        // The deadline is fixed once, so each receive call gets only the time left of
        // mReceiveTimeout, not a fresh full timeout.
        long lapseTime = new Date().getTime() + mReceiveTimeout;
        boolean isNormalEnd;
        do {
            long currentTime = new Date().getTime();
            long nextTimeout = lapseTime - currentTime;

            byte[] receiveData = mPortManager.receive(requestMode, (int) nextTimeout);

            isNormalEnd = checkPrinterResponse(buf, receiveData, apiId);
        } while (isNormalEnd == false);
    }

    /**
     * Analyzes and interprets the response data, determining whether to end communication.
     *
     * @param buf         A byte array containing the data specified for the input argument of the corresponding API.
     * @param receiveData Received data
     * @param apiId       API ID
     * @return true:Completion of receiving data / false:Incompletion of receiving data
     * @throws PrinterException When encounters any errors.
     */
    private boolean checkPrinterResponse(byte[] buf, byte[] receiveData, int apiId) throws PrinterException {

        boolean res = false;
        // A null or empty chunk does not end the reply, so the caller receives again with the time
        // left.
        if (receiveData == null || receiveData.length == 0) {
            return res;
        }
        switch (apiId) {
            case COMMAND_RESPONSE_FUNCTION_SETTING:
                for (int i = 0; i < receiveData.length; i++) {
                    // 0x0E restarts collection of a reply and 0x00 ends it. Any other byte is
                    // stored as payload, and bytes after the 0x00 in the same chunk are dropped.
                    if ((receiveData[i] & 0xFF) == 0x0E) {
                        mReceiveOffset = 0;
                    } else if ((receiveData[i] & 0xFF) == 0x00) {
                        int outputIndex = 0;
                        for (int k = 0; k < mReceiveData.length; k += 2) {
                            // Each output byte is built from the low nibbles of two received
                            // bytes, the second giving the high half, so 0x35 then 0x3A gives
                            // 0xA5. All 80 slots become 40 bytes, so buf must hold at least 40.
                            byte upperByte = (byte) (mReceiveData[k + 1] & 0xF);
                            byte resultUpper = (byte) (upperByte << 4);
                            byte lowerByte = (byte) (mReceiveData[k] & 0xF);
                            buf[outputIndex++] = (byte) (resultUpper + lowerByte);
                        }
                        res = true;
                        break;
                    } else {
                        mReceiveData[mReceiveOffset++] = receiveData[i];
                    }
                }
                break;
            default:
                break;
        }

        return res;
    }
}

package com.brilavik.sdk.thermalprinter.printer;

/**
 * This is a class to control RP-E10 printer.
 */
public class RP_E10 extends PosPrinter {

    /**
     * PrinterID the RP-E10 answers to the printer ID request (1D 49 01).
     */
    public static final byte PRINTER_ID = (byte) 0x1A;

    /**
     * Initializes the class instance.
     *
     * @param sendTimeout            Sending timeout (millisecond order)
     * @param receiveTimeout         Receiving timeout (millisecond order)
     * @param socketKeepingTime      Desired disconnecting time (millisecond order).
     * @param internationalCharacter International character set.
     * @param codePage               Code page.
     */
    public RP_E10(int sendTimeout, int receiveTimeout, int socketKeepingTime, int internationalCharacter, int codePage) {
        super(sendTimeout, receiveTimeout, socketKeepingTime, internationalCharacter, codePage);
        mPrinterID = PRINTER_ID;
    }
}

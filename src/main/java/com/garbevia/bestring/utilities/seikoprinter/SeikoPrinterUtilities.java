/*
 * Builds receipts for a network thermal printer and sends them through a PrinterManager that each
 * public method receives from the caller. The print methods collect text and command bytes in the
 * shared outputStream buffer. printReceiptHeader allocates a fresh buffer and writes the store
 * header, and printReceiptProducts appends the item table. The calling method then adds totals and
 * footer, and finishes with one sendBinary, a partial cut and a reset. Images (the logo, and the
 * card signature on the merchant copy) go out through sendDataFile instead, so buffered text must
 * be sent before them to keep print order.
 */
package com.garbevia.bestring.utilities.seikoprinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.ShoppingCartItem;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterManager;
import com.brilavik.sdk.thermalprinter.printerenum.CuttingMethod;
import com.brilavik.sdk.thermalprinter.printerenum.DrawerNum;
import com.brilavik.sdk.thermalprinter.printerenum.PrintAlignment;
import com.brilavik.sdk.thermalprinter.printerenum.PulseWidth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Keeps no connection of its own, but outputStream is shared instance state, so one instance must
 * not build two printouts at the same time.
 */
public class SeikoPrinterUtilities {
    /**
     * Read only by connectPrinter, and only when the manager is not yet connected.
     */
    private String printerIpAddress;
    private Context context;

    /**
     * Supplies the store name, address lines, optional receipt header and footer. Only
     * getReceiptHeader is checked for null; the other values are expected to be present.
     */
    private ClientProducts clientProducts;
    /**
     * printReceiptHeader replaces this buffer on every printout, and each send is followed by
     * reset, so bytes never carry over from one printout into the next.
     */
    private ByteArrayOutputStream outputStream;
    /**
     * MERCHANT_COPY alone turns on the receipt header, the signature or signature line, and the
     * merchant label. Any other number prints as the customer copy.
     */
    private static final int MERCHANT_COPY = 1;
    private static final int CUSTOMER_COPY = 2;

    /**
     * Written as plain bytes, so it prints at whatever alignment and size are active at that
     * point.
     */
    private static final String lineSeparator = "------------------------------------------------";

    /**
     * Raw command sequences, either written into the buffer or sent with sendBinary. The first
     * three are used only by clearAndDefragmentGraphicsMemory, in the order declared.
     */
    private static final byte[] NV_DATA_BATCH_DELETION = new byte[]{0x1D, 0x28, 0x4C, 0x05, 0x00, 0x30, 0x41, 0x43, 0x4C, 0x52 };
    private static final byte[] USER_AREA_DEFRAGMENT = new byte[]{0x12, 0x2A, 0x31, 0x00};
    private static final byte[] USER_AREA_INITIALIZATION = new byte[]{0x12, 0x52, 0x01};
    private static final byte[] PRINTER_INITIALIZE = new byte[]{0x1B, 0x40};
    private static final byte[] BOLD_SPECIFY = new byte[]{0x1B, 0x45, 0x01};
    private static final byte[] BOLD_CANCEL = new byte[]{0x1B, 0x45, 0x00};
    private static final byte[] ALIGNMENT_CENTER = new byte[]{0x1B, 0x61, 0x01};
    private static final byte[] ALIGNMENT_LEFT = new byte[]{0x1B, 0x61, 0x00};
    private static final byte[] LINE_FEED = new byte[]{0x0A};
    private static final byte[] PRINT_FEED = new byte[]{0x1B, 0x64, 0x02};
    private static final byte[] HORIZONTAL_TAB = new byte[]{0x09};
    /**
     * Written before every HORIZONTAL_TAB that precedes a price: in the heading row, each item row
     * and each total row. All price columns therefore depend on this one sequence.
     */
    private static final byte[] PRICE_HEADER_TAB = new byte[]{0x1B, 0x44, 0x29, 0x00};
    /**
     * Used only in item rows, between the description and the status text.
     */
    private static final byte[] PRODUCT_STATE_TAB = new byte[]{0x1B, 0x44, 0x18, 0x00};
    /**
     * Written after each enlarged line so that later text returns to the default size.
     */
    private static final byte[] DEFAULT_FONT_SIZE = new byte[]{0x1D, 0x21, 0x00};
    private static final byte[] TRIPLE_FONT_VERTICAL_SIZE = new byte[]{0x1D, 0x21, 0x02};
    private static final byte[] TRIPLE_FONT_HORIZONTAL_SIZE = new byte[]{0x1D, 0x21, 0x20};
    private static final byte[] DOUBLE_FONT_VERTICAL_SIZE = new byte[]{0x1D, 0x21, 0x01};
    private static final byte[] DOUBLE_FONT_HORIZONTAL_SIZE = new byte[]{0x1D, 0x21, 0x10};

    /**
     * Stores the references only; no connection is made here.
     */
    public SeikoPrinterUtilities(Context context, String printerIPAddress, ClientProducts clientProducts) {
        this.printerIpAddress = printerIPAddress;
        this.clientProducts = clientProducts;
        this.context = context;
    }

    /**
     * When the manager reports no connection, connects with a model-specific value:
     * PrinterModel.SIIE uses one value and every other model the other. When already connected, it
     * only sends PRINTER_INITIALIZE, so a reused connection starts from reset settings. A fresh
     * connection is not initialized in this method.
     */
    public void connectPrinter(PrinterModel printerModel, PrinterManager mPrinterManager) throws PrinterException {

        if (!mPrinterManager.isConnect()) {			// printer disconnected
            if (printerModel.equals(PrinterModel.SIIE))
                mPrinterManager.connect(291, printerIpAddress);
            else
                mPrinterManager.connect(295, printerIpAddress);
        } else {       // already connected: only re-initialize the printer

            initializePrinter(mPrinterManager);
        }
    }

    /**
     * Closes whatever connection the given manager holds; this class tracks no connection state
     * that would need updating.
     */
    public void disconnectPrinter(PrinterManager mPrinterManager) throws PrinterException {
        mPrinterManager.disconnect();
    }

    /**
     * Prints one copy of a finished transaction; call it once per copy number. It does not
     * initialize the printer, and PrinterException and IOException reach the caller. Tips and the
     * service fee appear only for non-cash payments, and the service fee only when its percentage
     * is above zero.
     */
    public void printReceipt(int receiptNumber, BestRingTransaction bestRingTransaction, String logoPath, PrinterManager mPrinterManager) throws PrinterException, IOException {

        double totalPrice;
        // printReceiptHeader replaces this buffer with its own, so the header always starts the
        // bytes that are sent.
        outputStream = new ByteArrayOutputStream();

        // Inside this call the logo file, if it exists, is sent straight to the printer ahead of
        // any buffered text.
        printReceiptHeader(logoPath, receiptNumber, mPrinterManager);
        outputStream.write(context.getResources().getString(R.string.txt_clerk_id, bestRingTransaction.getClerkID()).getBytes());
        outputStream.write(LINE_FEED);
        outputStream.write(lineSeparator.getBytes());

        printReceiptProducts(bestRingTransaction.getItems());

        outputStream.write(ALIGNMENT_LEFT);
        outputStream.write(context.getText(R.string.txt_subtotal).toString().getBytes());
        outputStream.write(PRICE_HEADER_TAB);
        outputStream.write(HORIZONTAL_TAB);
        // Formatting uses Locale.US whatever the device locale, so a subtotal of 12.5 prints as
        // $12.50.
        outputStream.write(NumberFormat.getCurrencyInstance(Locale.US).format(bestRingTransaction.getSubTotal()).getBytes());
        outputStream.write(LINE_FEED);

        outputStream.write(context.getText(R.string.txt_tax).toString().getBytes());
        outputStream.write(PRICE_HEADER_TAB);
        outputStream.write(HORIZONTAL_TAB);
        outputStream.write(NumberFormat.getCurrencyInstance(Locale.US).format(bestRingTransaction.getTax()).getBytes());
        outputStream.write(LINE_FEED);

        if (!bestRingTransaction.isCash()) {
            outputStream.write(context.getText(R.string.txt_tips).toString().getBytes());
            outputStream.write(PRICE_HEADER_TAB);
            outputStream.write(HORIZONTAL_TAB);
            outputStream.write(NumberFormat.getCurrencyInstance(Locale.US).format(bestRingTransaction.getTips()).getBytes());
            outputStream.write(LINE_FEED);

            if (bestRingTransaction.getServiceFeePercentage() > 0) {
                outputStream.write(context.getText(R.string.txt_service_fee).toString().getBytes());
                outputStream.write(PRICE_HEADER_TAB);
                outputStream.write(HORIZONTAL_TAB);
                outputStream.write(NumberFormat.getCurrencyInstance(Locale.US).format(bestRingTransaction.getServiceFee()).getBytes());
                outputStream.write(LINE_FEED);
            }
        }

        outputStream.write(lineSeparator.getBytes());
        outputStream.write(LINE_FEED);
        totalPrice = bestRingTransaction.getTotal();
        outputStream.write(context.getText(R.string.txt_total).toString().getBytes());
        outputStream.write(PRICE_HEADER_TAB);
        outputStream.write(HORIZONTAL_TAB);
        outputStream.write(NumberFormat.getCurrencyInstance(Locale.US).format(totalPrice).getBytes());
        outputStream.write(LINE_FEED);
        outputStream.write(lineSeparator.getBytes());
        outputStream.write(PRINT_FEED);
        outputStream.write(ALIGNMENT_CENTER);

        // The count is the number of entries in the items list, the same rows printed in the item
        // table above.
        outputStream.write(context.getResources().getString(R.string.txt_items_sold, String.valueOf(bestRingTransaction.getItems().size())).getBytes());
        outputStream.write(PRINT_FEED);

        // The literal is both printed and compared, so changing it changes the printed text and
        // the branch together.
        String paymentMethod = bestRingTransaction.isCash() ? "CASH" : "CREDIT";
        if (paymentMethod.equals("CASH")) {
            outputStream.write(paymentMethod.getBytes());
            outputStream.write(LINE_FEED);

            outputStream.write(context.getResources().getString(R.string.txt_change_due, NumberFormat.getCurrencyInstance(Locale.US).format(bestRingTransaction.getChangeDue())).getBytes());
            outputStream.write(LINE_FEED);
        } else {
            outputStream.write(paymentMethod.getBytes());
            outputStream.write(LINE_FEED);
            // The card line and the name line are each guarded on getEpd; with no card data the
            // credit section shows only CREDIT.
            if (bestRingTransaction.getEpd() != null) {
                outputStream.write((bestRingTransaction.getEpd().getCardType() + " " + bestRingTransaction.getEpd().getDisplayNumber()).getBytes());
                outputStream.write(LINE_FEED);
            }

            if (bestRingTransaction.getEpd() != null) {
                outputStream.write(context.getResources().getString(R.string.txt_name, bestRingTransaction.getEpd().getLastName() + " " + bestRingTransaction.getEpd().getFirstName()).getBytes());
                outputStream.write(PRINT_FEED);
            }

            if (receiptNumber == MERCHANT_COPY) {
                if (bestRingTransaction.getSignature() != null) {
                    // The stored signature is Base64 text; it is decoded to bytes and then to a
                    // Bitmap before it can be sized and saved.
                    byte[] decodedString = Base64.decode(bestRingTransaction.getSignature().getImageEncodedBase64(), Base64.DEFAULT);
                    Bitmap image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    // scale the signature down to the 576-dot print width
                    if (image.getWidth() > 576) {
                        // Example: a 1152x400 signature gives (400*576)/1152 = 200, so it prints
                        // at 576x200. Integer division drops any fraction, and images 576 wide or
                        // narrower keep their size.
                        int newImageHeight = (image.getHeight() * 576) / image.getWidth();
                        image = Bitmap.createScaledBitmap(image, 576, newImageHeight, true);
                    }

                    // sendDataFile takes a file path, so the bitmap is saved as a JPEG under the
                    // app's external directory. Every signature overwrites the same file name.
                    String extDir = Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getString(R.string.external_dir) + "/";
                    File jpgFile = new File(extDir + "transactionID.jpg");
                    FileOutputStream fos = new FileOutputStream(jpgFile);
                    image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();

                    // The text buffered so far is sent, and the buffer cleared, before the image.
                    // This places the signature after the name line and before the order ID.
                    mPrinterManager.sendBinary(outputStream.toByteArray());
                    outputStream.reset();
                    mPrinterManager.sendDataFile(jpgFile.getAbsolutePath(), PrintAlignment.ALIGNMENT_CENTER);
                } else {
                    // With no captured signature, the merchant copy prints the signature text from
                    // resources in its place.
                    outputStream.write(context.getText(R.string.txt_signature).toString().getBytes());
                    outputStream.write(LINE_FEED);
                }
            }
        }

        outputStream.write(LINE_FEED);
        outputStream.write(LINE_FEED);

        outputStream.write(ALIGNMENT_CENTER);

        // The order ID is printed large and bold; DEFAULT_FONT_SIZE right after keeps the MAC
        // address and footer at normal size.
        outputStream.write(DOUBLE_FONT_VERTICAL_SIZE);
        outputStream.write(DOUBLE_FONT_HORIZONTAL_SIZE);
        outputStream.write(BOLD_SPECIFY);
        outputStream.write(context.getResources().getString(R.string.txt_order_id, bestRingTransaction.getOrderID()).getBytes());
        outputStream.write(BOLD_CANCEL);
        outputStream.write(DEFAULT_FONT_SIZE);
        outputStream.write(PRINT_FEED);

        outputStream.write(context.getResources().getString(R.string.txt_mac_address, bestRingTransaction.getDeviceInfo().getMacAddress()).getBytes());
        outputStream.write(PRINT_FEED);

        // The footer is written without a null check, unlike the receipt header.
        outputStream.write(clientProducts.getReceiptFooter().getBytes());
        outputStream.write(PRINT_FEED);

        // Both branches send, cut and reset in the same way; only the copy label differs.
        if (receiptNumber == MERCHANT_COPY) {
            outputStream.write(context.getText(R.string.txt_merchant_copy).toString().getBytes());
            outputStream.write(PRINT_FEED);

            mPrinterManager.sendBinary(outputStream.toByteArray());
            mPrinterManager.cutPaper(CuttingMethod.CUT_PARTIAL);
            outputStream.reset();
        } else {
            outputStream.write(context.getText(R.string.txt_customer_copy).toString().getBytes());
            outputStream.write(PRINT_FEED);

            mPrinterManager.sendBinary(outputStream.toByteArray());
            mPrinterManager.cutPaper(CuttingMethod.CUT_PARTIAL);
            outputStream.reset();
        }
    }

    /**
     * Prints an open tab's running total with blank lines for a handwritten tip, total and
     * signature. It initializes the printer first and always uses the customer layout, so no
     * receipt header appears. PrinterException and IOException are caught and only printed, so
     * callers get no sign of failure. No tips line is printed, and the service fee line depends
     * only on its percentage, not on the payment type.
     */
    public void printTabSummary(BestRingTab tab, BestRingTransaction bestRingTransaction, String logoPath, PrinterManager mPrinterManager) {
        try {
            double totalPrice;
            initializePrinter(mPrinterManager);

            printReceiptHeader(logoPath, CUSTOMER_COPY, mPrinterManager);
            outputStream.write(context.getResources().getString(R.string.txt_clerk_id, bestRingTransaction.getClerkID()).getBytes());
            outputStream.write(LINE_FEED);
            outputStream.write(lineSeparator.getBytes());

            printReceiptProducts(bestRingTransaction.getItems());

            outputStream.write(ALIGNMENT_LEFT);
            outputStream.write(context.getText(R.string.txt_subtotal).toString().getBytes());
            outputStream.write(PRICE_HEADER_TAB);
            outputStream.write(HORIZONTAL_TAB);
            outputStream.write(NumberFormat.getCurrencyInstance(Locale.US).format(bestRingTransaction.getSubTotal()).getBytes());
            outputStream.write(LINE_FEED);

            outputStream.write(context.getText(R.string.txt_tax).toString().getBytes());
            outputStream.write(PRICE_HEADER_TAB);
            outputStream.write(HORIZONTAL_TAB);
            outputStream.write(NumberFormat.getCurrencyInstance(Locale.US).format(bestRingTransaction.getTax()).getBytes());
            outputStream.write(LINE_FEED);

            if (bestRingTransaction.getServiceFeePercentage() > 0) {
                outputStream.write(context.getText(R.string.txt_service_fee).toString().getBytes());
                outputStream.write(PRICE_HEADER_TAB);
                outputStream.write(HORIZONTAL_TAB);
                outputStream.write(NumberFormat.getCurrencyInstance(Locale.US).format(bestRingTransaction.getServiceFee()).getBytes());
                outputStream.write(LINE_FEED);
            }

            outputStream.write(lineSeparator.getBytes());
            outputStream.write(LINE_FEED);
            totalPrice = bestRingTransaction.getTotal();
            outputStream.write(context.getText(R.string.txt_total).toString().getBytes());
            outputStream.write(PRICE_HEADER_TAB);
            outputStream.write(HORIZONTAL_TAB);
            outputStream.write(NumberFormat.getCurrencyInstance(Locale.US).format(totalPrice).getBytes());
            outputStream.write(LINE_FEED);
            outputStream.write(lineSeparator.getBytes());
            outputStream.write(PRINT_FEED);

            // Fixed strings, not resources, so these lines are not localized and keep their
            // spacing exactly as written.
            outputStream.write("                     Tip Amount: _______________".getBytes());
            outputStream.write(LINE_FEED);
            outputStream.write(LINE_FEED);
            outputStream.write("                Total with Tip: ________________".getBytes());
            outputStream.write(LINE_FEED);
            outputStream.write(LINE_FEED);
            outputStream.write(LINE_FEED);
            outputStream.write("Signature: _____________________________________".getBytes());
            outputStream.write(LINE_FEED);
            outputStream.write(LINE_FEED);
            outputStream.write(ALIGNMENT_CENTER);

            outputStream.write(context.getResources().getString(R.string.txt_items_sold, String.valueOf(bestRingTransaction.getItems().size())).getBytes());
            outputStream.write(PRINT_FEED);


            outputStream.write(DOUBLE_FONT_VERTICAL_SIZE);
            outputStream.write(DOUBLE_FONT_HORIZONTAL_SIZE);
            // The tab ID is printed double size but, unlike the order ID on receipts, not in bold.
            outputStream.write(context.getResources().getString(R.string.txt_tab_id, tab.getTabID()).getBytes());
            outputStream.write(DEFAULT_FONT_SIZE);
            outputStream.write(PRINT_FEED);

            outputStream.write(context.getResources().getString(R.string.txt_mac_address, bestRingTransaction.getDeviceInfo().getMacAddress()).getBytes());
            outputStream.write(PRINT_FEED);

            // The summary label takes the place that the merchant or customer copy label holds on
            // a receipt.
            outputStream.write(context.getText(R.string.txt_tab_summary).toString().getBytes());
            outputStream.write(PRINT_FEED);

            mPrinterManager.sendBinary(outputStream.toByteArray());
            mPrinterManager.cutPaper(CuttingMethod.CUT_PARTIAL);
            outputStream.reset();
        } catch (PrinterException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints a slip for items just added to a tab: the header, the given items with their line
     * prices, the item count, the tab ID in double size and the tab name. No totals are printed.
     * Errors are caught and printed as in printTabSummary.
     */
    public void printTabNewItems(BestRingTab tab, ArrayList<ShoppingCartItem> items, String clerkId, String logoPath, PrinterManager mPrinterManager) {
        try {
            initializePrinter(mPrinterManager);

            printReceiptHeader(logoPath, CUSTOMER_COPY, mPrinterManager);
            outputStream.write(context.getResources().getString(R.string.txt_clerk_id, clerkId).getBytes());
            outputStream.write(LINE_FEED);
            outputStream.write(lineSeparator.getBytes());

            printReceiptProducts(items);

            outputStream.write(ALIGNMENT_CENTER);

            outputStream.write(context.getResources().getString(R.string.txt_items_sold, String.valueOf(items.size())).getBytes());
            outputStream.write(PRINT_FEED);

            outputStream.write(DOUBLE_FONT_VERTICAL_SIZE);
            outputStream.write(DOUBLE_FONT_HORIZONTAL_SIZE);
            outputStream.write(context.getResources().getString(R.string.txt_tab_id, tab.getTabID()).getBytes());
            outputStream.write(DEFAULT_FONT_SIZE);
            outputStream.write(PRINT_FEED);
            outputStream.write(context.getResources().getString(R.string.txt_tab_name, tab.getTabName()).getBytes());
            outputStream.write(PRINT_FEED);

            mPrinterManager.sendBinary(outputStream.toByteArray());
            mPrinterManager.cutPaper(CuttingMethod.CUT_PARTIAL);
            outputStream.reset();
        } catch (PrinterException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts every printout. It allocates a new buffer and sends the logo at once when the file
     * exists. It then buffers the optional receipt header, the store name in triple size and bold,
     * two address lines, and the current date and time. A path to a missing file is treated the
     * same as no logo.
     */
    private void printReceiptHeader(String logoPath, int receiptNumber, PrinterManager mPrinterManager) throws PrinterException, IOException {
        outputStream = new ByteArrayOutputStream();

        File file = new File(logoPath);
        if (!file.exists()) {
            logoPath = "";
        }

        if (!logoPath.isEmpty()) {
            mPrinterManager.sendDataFile(logoPath, PrintAlignment.ALIGNMENT_CENTER);
        }

        outputStream.write(LINE_FEED);
        outputStream.write(ALIGNMENT_CENTER);
        // Needs both a non-null header and MERCHANT_COPY; the tab methods pass CUSTOMER_COPY, so
        // tab slips never show it.
        if (clientProducts.getReceiptHeader() != null && receiptNumber == MERCHANT_COPY) {
            outputStream.write(clientProducts.getReceiptHeader().getBytes());
            outputStream.write(PRINT_FEED);
        }

        outputStream.write(TRIPLE_FONT_VERTICAL_SIZE);
        outputStream.write(TRIPLE_FONT_HORIZONTAL_SIZE);
        outputStream.write(BOLD_SPECIFY);
        outputStream.write(clientProducts.getName().getBytes());
        outputStream.write(BOLD_CANCEL);
        outputStream.write(DEFAULT_FONT_SIZE);
        outputStream.write(LINE_FEED);
        outputStream.write(clientProducts.getReceiptAddress1().getBytes());
        outputStream.write(LINE_FEED);
        outputStream.write(clientProducts.getReceiptAddress2().getBytes());
        outputStream.write(PRINT_FEED);

        // Two-digit month and day, four-digit year, two spaces, then 24-hour time with seconds,
        // taken from the device clock when the header is built.
        String dateString = new SimpleDateFormat("MM/dd/yyyy  HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
        outputStream.write(dateString.getBytes());
        outputStream.write(LINE_FEED);
    }

    /**
     * Appends a bold item and price heading, then one row per item, then a separator. Each row
     * holds the description, the status after PRODUCT_STATE_TAB and the formatted total price
     * after PRICE_HEADER_TAB. It writes into the buffer that printReceiptHeader creates, so it
     * must run after that method. An empty list prints only the heading and the separator.
     */
    private void printReceiptProducts(ArrayList<ShoppingCartItem> itemsList) throws PrinterException, IOException {
        outputStream.write(BOLD_SPECIFY);
        outputStream.write(context.getText(R.string.txt_item_header).toString().getBytes());
        outputStream.write(PRICE_HEADER_TAB);
        outputStream.write(HORIZONTAL_TAB);
        outputStream.write(context.getText(R.string.txt_price_header).toString().getBytes());
        outputStream.write(BOLD_CANCEL);
        outputStream.write(LINE_FEED);

        for (ShoppingCartItem item : itemsList) {
            String status;
            // Employee and tab discounts print the abbreviated state string; every other status
            // prints the full one.
            if (item.getStatus() == ProductStatus.EMPLOYEE_DISCOUNT || item.getStatus() == ProductStatus.TAB_DISCOUNT)
                status = item.getAbbrevStateString();
            else
                status = item.getStateString();
            String prodDesc = item.getProduct().getDescription();
            // Descriptions of 24 characters or more are cut to 22. A 30-character name prints its
            // first 22 characters, while a 23-character name prints whole.
            if (prodDesc.length() >= 24){
                prodDesc = prodDesc.substring(0, 22);
            }

            outputStream.write(prodDesc.getBytes());
            outputStream.write(PRODUCT_STATE_TAB);
            outputStream.write(HORIZONTAL_TAB);
            outputStream.write(status.getBytes());
            outputStream.write(PRICE_HEADER_TAB);
            outputStream.write(HORIZONTAL_TAB);
            // Uses the item's total price rather than a unit price, formatted in US currency like
            // the totals.
            String price = NumberFormat.getCurrencyInstance(Locale.US).format(item.getTotalPrice());
            outputStream.write(price.getBytes());
            outputStream.write(LINE_FEED);
        }
        outputStream.write(lineSeparator.getBytes());
        outputStream.write(LINE_FEED);
    }

    /**
     * Sends PRINTER_INITIALIZE straight to the printer, not through the buffer. Failures are only
     * printed, so callers carry on as if it succeeded.
     */
    public void initializePrinter(PrinterManager mPrinterManager) {
        try {
            mPrinterManager.sendBinary(PRINTER_INITIALIZE);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always pulses drawer 1 with the SDK's ON_OFF_TIME_400 pulse width; failures reach the
     * caller.
     */
    public void openCashDrawer(PrinterManager mPrinterManager) throws PrinterException {
        mPrinterManager.openDrawer(DrawerNum.DRAWER_1, PulseWidth.ON_OFF_TIME_400);
    }


    /**
     * Sends the three memory sequences as separate sendBinary calls in a fixed order. An exception
     * on one stops the ones after it.
     */
    public void clearAndDefragmentGraphicsMemory(PrinterManager printerManager) throws PrinterException {
        printerManager.sendBinary(NV_DATA_BATCH_DELETION);
        printerManager.sendBinary(USER_AREA_DEFRAGMENT);
        printerManager.sendBinary(USER_AREA_INITIALIZATION);
    }
}

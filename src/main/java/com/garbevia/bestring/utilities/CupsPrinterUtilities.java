/*
 * Renders kitchen and bar order tickets for a transaction into bitmaps and sends each one as an
 * IPP Print-Job over HTTP. Each printer's URL and model come from shared preferences.
 * printKitchenAndBarReceipts filters cart items by product type, and for each enabled printer with
 * matching items it calls print. print fills a receipt layout, converts the bitmap into Star or
 * Seiko raster bytes and passes them with an IPP header to sendRequest. Nothing runs until the
 * returned Observable is subscribed; the work then runs on the AsyncTask thread pool and emits one
 * Boolean followed by completion.
 */
package com.garbevia.bestring.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import ch.ethz.vppserver.ippclient.IppTag;
import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ShoppingCartItem;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.exceptions.RasterIOException;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.seikoprinter.SeikoPrinterRasterBitmap;
import com.garbevia.bestring.utilities.starprinter.StarPrinterRasterBitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class CupsPrinterUtilities {
    /**
     * Keys in the shared-preferences file: the enabled flags are read by the isXPrinterEnabled
     * methods, while the URL and model keys are read in print.
     */
    public static final String KITCHEN_PRINTER_ENABLED = "kitchen_printer_enabled";
    public static final String KITCHEN_PRINTER_URL = "kitchen_printer_url";
    public static final String KITCHEN_PRINTER_MODEL = "kitchen_printer_model";
    public static final String BAR_PRINTER_ENABLED = "bar_printer_enabled";
    public static final String BAR_PRINTER_URL = "bar_printer_url";
    public static final String BAR_PRINTER_MODEL = "bar_printer_model";

    private static final String IPP_MIME_TYPE = "application/ipp";
    private static final String TAG = CupsPrinterUtilities.class.getName();
    private static final byte[] START_CUT_PAPER = {0x1b, 0x64, 0x02};

    /**
     * Selects both the preference keys for the target printer and the copy label printed on the
     * ticket.
     */
    enum CopyType {
        KITCHEN,
        BAR,
    }

    public static Observable<Boolean> printKitchenAndBarReceipts(final Context context, final BestRingTransaction brt) {
        // Return an observable reference which gets executed in a background thread
        Log.i(TAG, "Creating observable");
        // Each subscription re-reads the preferences and prints again, so subscribing twice sends
        // duplicate jobs.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try
                {
                    Log.i(TAG, "Calling the print bitmap");
                    // Kitchen is printed before bar inside one try block, so if the kitchen job
                    // throws, the bar job is never attempted.
                    if (isKitchenPrinterEnabled(context)) {
                        // Strip out the products which are intended for the kitchen printer
                        List<ShoppingCartItem> kitchenItems = new ArrayList<>();
                        for (ShoppingCartItem item : brt.getItems()) {
                            // A lowercased substring match: a type of "Kitchen" matches, and a
                            // type containing both words goes to both printers.
                            if (item.getProduct().getType().toLowerCase().contains("kitchen")) {
                                kitchenItems.add(item);
                            }
                        }

                        // print a kitchen copy if we have kitchen items to print
                        if (!kitchenItems.isEmpty()) {
                            print(context, brt, kitchenItems, CopyType.KITCHEN);
                        }
                    }

                    if (isBarPrinterEnabled(context)) {
                        // Strip out the products which are intended for the bar printer
                        List<ShoppingCartItem> barItems = new ArrayList<>();
                        for (ShoppingCartItem item : brt.getItems()) {
                            if (item.getProduct().getType().toLowerCase().contains("bar")) {
                                barItems.add(item);
                            }
                        }

                        // print a bar copy if we have bar items to print
                        if (!barItems.isEmpty()) {
                            print(context, brt, barItems, CopyType.BAR);
                        }
                    }

                    // Emitted as true even when neither printer is enabled or no item matched.
                    subscriber.onNext(true);
                } catch (Exception e) {
                    // Every failure, from a malformed URL to a network error, becomes
                    // onNext(false) rather than onError, and onCompleted still follows.
                    subscriber.onNext(false);
                }
                subscriber.onCompleted();
            }
            // So the Android main thread doesn't lock up, print on a background thread
        }).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    public static void print(Context context, BestRingTransaction brt, List<ShoppingCartItem> itemsToPrint, CopyType copyType) throws Exception {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("requesting-user-name","anonymous");
        attrs.put("job-name", "no-name");
        attrs.put("job-attributes", "copies:integer:1");

        InputStream imageToPrint = null;
        // The bitmap is rendered before the URL is read, so a bad URL fails only after rendering.
        Bitmap bitmapFromBRT = createBitmapFromBRT(context, brt, itemsToPrint, copyType);

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        URL url;
        PrinterModel printerModel;
        if(copyType == CopyType.KITCHEN) {
            // With the default empty string, new URL throws MalformedURLException, which the
            // observable reports as false.
            url = new URL(sharedPreferences.getString(KITCHEN_PRINTER_URL, ""));
            // The stored int is used as an ordinal into PrinterModel.values(). An out-of-range
            // value throws ArrayIndexOutOfBoundsException, and any model other than STAR takes the
            // Seiko branch.
            printerModel = PrinterModel.values()[sharedPreferences.getInt(KITCHEN_PRINTER_MODEL, 2)];
        } else {
            url = new URL(sharedPreferences.getString(BAR_PRINTER_URL, ""));
            printerModel = PrinterModel.values()[sharedPreferences.getInt(BAR_PRINTER_MODEL, 2)];
        }

        if(printerModel == PrinterModel.STAR) {
            // The same width value, 576, is passed to both the Star and Seiko converters.
            StarPrinterRasterBitmap starPrinter = new StarPrinterRasterBitmap(bitmapFromBRT, false, 576);

            ByteArrayOutputStream printByteStream = new ByteArrayOutputStream();
            printByteStream.write(starPrinter.getImageRasterDataForPrinting(true));

            // There is a special byte sequence the Star printers looks for in order to trigger cutting the paper
            printByteStream.write(START_CUT_PAPER);

            // The whole job is buffered in memory before the connection is opened.
            imageToPrint = new ByteArrayInputStream(printByteStream.toByteArray());
        } else {
            // Convert the bitmap into a form we can print on the Seiko printer
            SeikoPrinterRasterBitmap seikoPrinter = new SeikoPrinterRasterBitmap(bitmapFromBRT, 576);

            // A raster failure here is logged and rethrown, so no job is sent and the observable
            // emits false.
            try {
                // Unlike the Star branch, no cut sequence is appended here.
                imageToPrint = new ByteArrayInputStream(seikoPrinter.getImageRasterDataForCUPS());
            } catch (RasterIOException e) {
                Log.e(TAG, "Could not convert receipt bitmap for printing: " + e.getLocalizedMessage());
                throw new Exception(e);
            }
        }

        // Print the bitmap
        sendRequest(url, getIppHeader(url, attrs), imageToPrint);
    }

    /**
     * Sends the IPP header bytes followed by the document as one POST body, then reads the
     * response to its end before disconnecting.
     */
    private static void sendRequest(URL url, ByteBuffer ippBuf, InputStream in) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            //Header section
            conn.setRequestMethod("POST");
            // Both timeouts are 10 seconds, so an unreachable printer fails the job instead of
            // blocking the pool thread indefinitely.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a Content-Length.
            conn.setChunkedStreamingMode(0);
            conn.setRequestProperty("Content-Type", IPP_MIME_TYPE);

            // ippBuf must already be flipped, as getIppHeader does, so that limit equals the
            // header length. If getIppHeader returned null, this line throws, and the exception is
            // logged and rethrown.
            byte[] ippBufBytes = new byte[ippBuf.limit()];
            ippBuf.get(ippBufBytes);
            final InputStream headers = new ByteArrayInputStream(ippBufBytes);

            final InputStream content;
            if (in != null) {
                // SequenceInputStream yields the header then the document, so copy writes them
                // back-to-back as IPP requires.
                content = new SequenceInputStream(headers, in);
            } else {
                content = headers;
            }

            conn.connect();
            OutputStream out = conn.getOutputStream();

            copy(content, out);

            // HttpURLConnection throws IOException here for HTTP error statuses, so a printer
            // rejection surfaces as an exception.
            InputStream responseInStream = conn.getInputStream();
            readInputStream(responseInStream);

            conn.getResponseCode();
            Log.i(TAG, "Success");
        } catch (Exception exception) {
            Log.e(TAG, "Caught exception while connecting to printer "
                    + url + ": " + exception.getLocalizedMessage());
            // Rethrown so that print fails and the observable emits false.
            throw exception;
        } finally {
            // Runs after both success and failure, releasing the connection either way.
            conn.disconnect();
        }
    }

    @NonNull
    protected static String stripPortNumber(@NonNull URL url) {
        return url.getProtocol() + "://" + url.getHost() + url.getPath();
    }

    @Nullable
    private static ByteBuffer getIppHeader(URL url, Map<String, String> attrs)
            throws UnsupportedEncodingException {
        // 0x02 is the IPP Print-Job operation id.
        final short IPP_PRINT_JOB = 0x02;

        // IPP protocol
        final int bufferSize = 8 * 1024;

        // create an empty buffer
        ByteBuffer ippBuf = ByteBuffer.allocateDirect(bufferSize);

        // The order to append IPP headers is IMPORTANT
        ippBuf = IppTag.getOperation(ippBuf, IPP_PRINT_JOB); //pass on the IPP operation
        // Of the attributes in attrs, only requesting-user-name is written into the header.
        ippBuf = IppTag.getUri(ippBuf, "printer-uri", stripPortNumber(url)); //send the uri of the printer
        ippBuf = IppTag.getNameWithoutLanguage(ippBuf, "requesting-user-name", attrs.get("requesting-user-name")); //send the name of the requesting user
        ippBuf = IppTag.getEnd(ippBuf);
        if (ippBuf != null)
        {
            // flip sets limit to the bytes written and position to 0, so sendRequest copies
            // exactly the header.
            ippBuf.flip();
        }
        return ippBuf;
    }

    public static long copy(@NonNull InputStream from, @NonNull OutputStream to) throws IOException {
        // Returns the byte count; for example, a 10,000-byte stream is read in three passes (4096
        // + 4096 + 1808).
        byte[] buf = new byte[0x1000]; // 4K
        long total = 0;
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }

    @NonNull
    private static byte[] readInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[16384];

        // Draining the response until -1 lets the exchange finish; the bytes themselves are
        // returned but not inspected by sendRequest.
        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();

        return buffer.toByteArray();
    }

    private static Bitmap createBitmapFromBRT(Context context, BestRingTransaction brt, List<ShoppingCartItem> itemsToPrint, CopyType copyType) {
        // Inflate a view of an already formatted receipt that we can insert this transaction's data into
        View receiptView = LinearLayout.inflate(context, R.layout.receipt_template, null);
        ReceiptViewHolder viewHolder = new ReceiptViewHolder(receiptView);

        // Fill out the clerk id
        viewHolder.clerkId.setText(context.getString(R.string.receipt_clerk_username, brt.getClerkID()));

        // Extract the date from the BRT and fill it out
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        // SimpleDateFormat uses the default locale and time zone, so both date and time reflect
        // the device settings.
        viewHolder.date.setText(context.getString(R.string.receipt_date, dateFormat.format(brt.getTransactionOccuranceTimeStamp())));

        // Extract the time from the BRT and fill it out
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        viewHolder.time.setText(context.getString(R.string.receipt_time, timeFormat.format(brt.getTransactionOccuranceTimeStamp())));

        // Fill out the order id
        viewHolder.orderId.setText(context.getString(R.string.receipt_order_id, brt.getOrderID()));

        // Fill out the copy you are printing (kitchen, bar, etc)
        if(copyType == CopyType.KITCHEN) {
            viewHolder.copyType.setText(R.string.receipt_kitchen_copy);
        } else if(copyType == CopyType.BAR) {
            viewHolder.copyType.setText(R.string.receipt_bar_copy);
        }

        // Loop through the shopping cart items and fill out each row in the table
        for (ShoppingCartItem orderItem : itemsToPrint) {
            // One row per item, showing the item counter followed by the product description.
            View productView = LinearLayout.inflate(context, R.layout.receipt_product, null); // cell
            TextView productName = (TextView) productView.findViewById(R.id.product_name);
            productName.setText(context.getString(R.string.receipt_product_description,
                    orderItem.getCounter(), orderItem.getProduct().getDescription()));
            viewHolder.productsTable.addView(productView); // adds the cell to the table
        }

        // Render the receipt view into a bitmap
        receiptView.setDrawingCacheEnabled(true);    // this is important
        // UNSPECIFIED specs let the detached view take its natural width and height, and layout
        // then gives it that size so the drawing cache has content.
        receiptView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        receiptView.layout(0, 0, receiptView.getMeasuredWidth(), receiptView.getMeasuredHeight());
        receiptView.buildDrawingCache(true);
        // The cache bitmap is copied so that the result survives disabling the cache on the next
        // line.
        Bitmap bitmapReceipt = Bitmap.createBitmap(receiptView.getDrawingCache());
        receiptView.setDrawingCacheEnabled(false);

        return bitmapReceipt;
    }

    /**
     * Looks up the receipt template's child views once per inflated receipt.
     */
    static class ReceiptViewHolder {
        TextView clerkId;
        TextView date;
        TextView time;
        TableLayout productsTable;
        TextView orderId;
        TextView copyType;

        ReceiptViewHolder(View v) {
            clerkId = (TextView) v.findViewById(R.id.clerk_id);
            date = (TextView) v.findViewById(R.id.date);
            time = (TextView) v.findViewById(R.id.time);
            productsTable = (TableLayout) v.findViewById(R.id.products_table);
            orderId = (TextView) v.findViewById(R.id.order_id);
            copyType = (TextView) v.findViewById(R.id.copy_type);
        }
    }

    /**
     * Returns false when the flag has never been stored; the bar check works the same way.
     */
    public static boolean isKitchenPrinterEnabled(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        return sharedPref.getBoolean(KITCHEN_PRINTER_ENABLED, false);
    }

    public static boolean isBarPrinterEnabled(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        return sharedPref.getBoolean(BAR_PRINTER_ENABLED, false);
    }
}

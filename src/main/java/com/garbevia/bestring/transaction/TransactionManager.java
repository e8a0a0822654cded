/*
 * Decides, for each transaction, whether to send it to the server in real time or to batch it in
 * the local database for later upload, and hands one Response to the caller through an RxJava
 * Observable. processTransaction picks the path. The live path goes through
 * sendRealTimeTransaction and VolleyManager, and getTransactionResponse then maps the server's
 * text onto a TransactionResponse. The batch path goes through batchTransaction, which saves the
 * encrypted payload and starts TransactionUploadService. The latest transaction that was batched
 * or approved is kept in memory and as JSON in SharedPreferences, and the constructor restores it;
 * the constructor also injects ClientProducts, which processTransaction needs.
 */
package com.garbevia.bestring.transaction;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.daos.BatchedTransactionDao;
import com.garbevia.bestring.datamodel.BatchedTransaction;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.enums.ServerStatus;
import com.garbevia.bestring.services.TransactionUploadService;
import com.garbevia.bestring.sqlitedatabase.SQLiteException;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.NetworkUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TransactionManager {

    /**
     * Key inside the "transactions" preferences file that holds the JSON of the cached last
     * transaction.
     */
    private static final String KEY_LAST_TRANSACTION = "lastTransaction";
    private static final String SHARED_PREFS_NAME = "transactions";

    /**
     * Type strings are compared with getTransactionType(); VOID is also written onto transactions
     * that are batched after a failed live send.
     */
    public static final String TRANS_TYPE_AUTH_CAPTURE = "AUTH_CAPTURE";
    public static final String TRANS_TYPE_VOID = "VOID";
    public static final String TRANS_TYPE_CASH = "CASH";
    public static final String TRANS_TYPE_EMAIL_ONLY = "TO_EMAIL";
    public static final String TRANS_TYPE_RFID = "RFID";

    /**
     * Every reply marker is lowercase because getTransactionResponse lowercases the reply before
     * it matches by substring.
     */
    private static final String SERVER_RESPONSE_UNEXPECTED_ERROR = "unexpected error occurred";
    private static final String SERVER_RESPONSE_INACTIVE_ACCOUNT = "inactive merchant account";
    private static final String SERVER_RESPONSE_ERROR_PROCESSING_TRANSACTION = "error processing transaction";
    private static final String SERVER_RESPONSE_DECLINED = "declined";
    private static final String SERVER_RESPONSE_APPROVED = "approved";
    /**
     * This holds the same text as SERVER_RESPONSE_ERROR_CONNECTIVITY, so in getTransactionResponse
     * any reply that contains it is mapped to RESPONSE_RFID_SERVER_DOWN.
     */
    private static final String SERVER_RESPONSE_FGT_CONNECTIVITY_ERROR = "error in connectivity";
    /**
     * These four markers are package-private because TransactionUploadTask checks upload replies
     * for the same failure texts.
     */
    static final String SERVER_RESPONSE_NOT_PROCESSED = "not processed";
    static final String SERVER_RESPONSE_TRANSACTION_NOT_LOGGED = "error: transaction not logged";
    static final String SERVER_RESPONSE_ERROR_CONNECTIVITY = "error in connectivity";
    static final String SERVER_RESPONSE_SERVLET_EXCEPTION = "servelet exception";

    private static final String TAG = "###TransactionManager##";
    private BatchedTransactionDao batchedTransactionDao;
    private SharedPreferences mPrefs;
    /**
     * Updated only by cacheLastTransaction and restored from preferences at construction; it is
     * null until one of those succeeds.
     */
    private BestRingTransaction mLastTransaction;
    @Inject ClientProducts mClientProducts;

    /**
     * Preferences must be opened before inflateLastTransaction reads them, and mClientProducts is
     * set only by the inject call at the end.
     */
    public TransactionManager(Context context) {
        batchedTransactionDao = new BatchedTransactionDao(context);
        mPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        inflateLastTransaction();
        ((BestRingApp) context.getApplicationContext()).inject(this);
    }

    /**
     * Nothing runs until the Observable is subscribed; then the decision and any network or
     * database work run on the AsyncTask thread pool. The dbOPeration argument is the row type
     * that a batched record is saved with.
     */
    public Observable<Response> processTransaction(final Context context, final BestRingTransaction transaction,
                                                   final BatchedTransaction.Type dbOPeration) {
        return Observable.create(new Observable.OnSubscribe<Response>() {
            @Override
            public void call(Subscriber<? super Response> subscriber) {
                // Batch-only if stored value is localized and the transaction is offline, charges
                // loaded funds, uses stored-value credits or is cash; or, when it is not
                // localized, if there is no token and it is offline or cash. For example, a
                // localized setup in ON mode with 2 credits used is batched without contacting the
                // server.
                if ((mClientProducts.isStoredValueLocalized() &&
                        ((transaction.getRealTimeMode() == GeneralUtilities.RealTimeMode.OFF) ||
                                transaction.isChargeLoadedFunds() ||
                                transaction.getStoredValueCreditsUsed() > 0 ||
                                TRANS_TYPE_CASH.equals(transaction.getTransactionType()))) ||
                        (!mClientProducts.isStoredValueLocalized() && transaction.getToken() == null &&
                                    ((transaction.getRealTimeMode() == GeneralUtilities.RealTimeMode.OFF) ||
                                            TRANS_TYPE_CASH.equals(transaction.getTransactionType())))) {
                    // Batch locally only; no real-time request is sent
                    try {
                        // Batching runs before caching, so a failed save leaves the cached last
                        // transaction unchanged and reports a batch error instead.
                        batchTransaction(context, transaction, dbOPeration);
                        cacheLastTransaction(transaction);
                        subscriber.onNext(new Response(TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET));
                    } catch (SQLiteException e) {
                        subscriber.onNext(new Response(TransactionResponse.RESPONSE_TRANS_BATCH_ERROR));
                        Logger.errorNotify("An error occurred trying to batch a transaction");
                    }
                } else {
                    // Both checks run only on the live path, before the mode is examined.
                    ServerStatus serverStatus = VolleyManager.pokeServer(context);
                    boolean wifiOn = NetworkUtils.hasNetworkConnection(context);
                    switch (transaction.getRealTimeMode()) {
                        case ON:
                            // ON mode sends only when there is a network and the server is UP; the
                            // other outcomes just report the reason and batch nothing.
                            if (wifiOn && serverStatus == ServerStatus.UP) {
                                Response response = sendRealTimeTransaction(context, transaction);
                                //which ones of the responses should we try to batch the transaction?
                                if (dbOPeration == BatchedTransaction.Type.ADD &&
                                        response.transactionResponse != TransactionResponse.RESPONSE_TRANS_PROCESSED &&
                                        response.transactionResponse != TransactionResponse.RESPONSE_TRANS_DECLINED) {
                                    transaction.setTransactionType(TRANS_TYPE_VOID);
                                    transaction.setTransactionResult("TO VOID");
                                    transaction.setVoidTimestamp(Calendar.getInstance().getTimeInMillis());
                                    transaction.setVoidReason(response.message);
                                    if (response.exception != null) {
                                        Writer writer = new StringWriter();
                                        response.exception.printStackTrace(new PrintWriter(writer));
                                        transaction.setVoidExceptionStackTrace(writer.toString());
                                    }
                                    try {
                                        batchTransaction(context, transaction, dbOPeration);
                                    } catch (SQLiteException e) {
                                        Logger.errorNotify("An error occurred trying to batch a transaction");
                                    }
                                }
                                subscriber.onNext(response);
                            } else if (wifiOn && serverStatus == ServerStatus.DOWN) {
                                subscriber.onNext(new Response(TransactionResponse.RESPONSE_APP_SERVER_DOWN));
                            } else if (wifiOn && serverStatus != ServerStatus.NO_CONNECTION) {
                                subscriber.onNext(new Response(TransactionResponse.RESPONSE_TRANS_NOT_PROCESSED));
                            } else {
                                // Reached whenever there is no network, or when the status is
                                // NO_CONNECTION, whatever else was seen.
                                subscriber.onNext(new Response(TransactionResponse.RESPONSE_NO_INTERNET));
                            }
                            break;
                        // AUTO sends live when there is a network and falls back to batching only
                        // on a timeout or a failed connection; a declined reply or a server error
                        // is passed to the caller as it is.
                        case AUTO:
                            if (wifiOn) {
                                Log.d(TAG, "Tablet has network");
                                try {
                                    Response response = sendRealTimeTransaction(context, transaction);
                                    // These are the two codes that sendRealTimeTransaction
                                    // produces from exceptions, so only transport failures lead to
                                    // a batch.
                                    if (response.transactionResponse != TransactionResponse.RESPONSE_SERVER_TIMEOUT &&
                                            response.transactionResponse != TransactionResponse.RESPONSE_APP_SERVER_CONNECT_FAILED) {
                                        subscriber.onNext(response);
                                    } else {
                                        try {
                                            batchTransaction(context, transaction, dbOPeration);
                                            cacheLastTransaction(transaction);
                                            subscriber.onNext(new Response(TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET));
                                        } catch (SQLiteException e) {
                                            Logger.errorNotify("An error occurred trying to batch a transaction");
                                            subscriber.onNext(new Response(TransactionResponse.RESPONSE_TRANS_BATCH_ERROR));
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any exception thrown elsewhere in this block ends in the
                                    // same batch fallback that a timeout gets.
                                    Log.e(TAG, "Transaction sending failed", e);
                                    try {
                                        batchTransaction(context, transaction, dbOPeration);
                                        cacheLastTransaction(transaction);
                                        Log.d(TAG, "Transaction " + transaction.getTransactionID() + " batched");
                                        subscriber.onNext(new Response(TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET));
                                    } catch (SQLiteException e1) {
                                        Log.e(TAG, "Transaction " + transaction.getTransactionID() + " not batched", e1);
                                        subscriber.onNext(new Response(TransactionResponse.RESPONSE_TRANS_BATCH_ERROR));
                                    }
                                }
                            } else {
                                // No network in AUTO mode: the transaction is batched without any
                                // send attempt.
                                Log.d(TAG, "Tablet has NO network");
                                try {
                                    batchTransaction(context, transaction, dbOPeration);
                                    cacheLastTransaction(transaction);
                                    Log.d(TAG, "Transaction " + transaction.getTransactionID() + " batched");
                                    subscriber.onNext(new Response(TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET));
                                } catch (SQLiteException e) {
                                    Log.e(TAG, "Transaction " + transaction.getTransactionID() + " not batched", e);
                                    subscriber.onNext(new Response(TransactionResponse.RESPONSE_TRANS_BATCH_ERROR));
                                }
                            }
                            break;
                        default:
                            // Any other mode reaches onCompleted without calling onNext.
                            break;
                    }
                }
                // Each path through the switch emits at most one Response before completion.
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "Sending has fallen in doOnError", throwable);
                        transaction.setTransactionType(TRANS_TYPE_VOID);
                        transaction.setTransactionResult("TO VOID");
                        transaction.setVoidTimestamp(Calendar.getInstance().getTimeInMillis());
                        transaction.setVoidReason("Unexpected error at the observer's level, see stack trace for details.");
                        Writer writer = new StringWriter();
                        throwable.printStackTrace(new PrintWriter(writer));
                        transaction.setVoidExceptionStackTrace(writer.toString());
                        try {
                            batchTransaction(context, transaction, dbOPeration);
                        } catch (SQLiteException e) {
                            Logger.errorNotify("An error occurred trying to batch a transaction");
                        }
                    }
                });
    }

    /**
     * Never throws. A TimeoutException becomes RESPONSE_SERVER_TIMEOUT, and every other exception,
     * including one from parsing the reply, becomes RESPONSE_APP_SERVER_CONNECT_FAILED with a
     * message and the exception attached for the void record.
     */
    private Response sendRealTimeTransaction(final Context context, final BestRingTransaction transaction) {
        Response transactionResponse;
        try {
            String response = VolleyManager.executeUploadTransactionRequest(context, transaction);
            transactionResponse = getTransactionResponse(response, transaction);
        } catch (TimeoutException e) {
            Log.e(TAG, e.toString());
            transactionResponse = new Response(TransactionResponse.RESPONSE_SERVER_TIMEOUT, "The connection timed out", e);
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
            transactionResponse = new Response(TransactionResponse.RESPONSE_APP_SERVER_CONNECT_FAILED, "Interrupted exception", e);
        } catch (ExecutionException e) {
            Log.e(TAG, e.toString());
            transactionResponse = new Response(TransactionResponse.RESPONSE_APP_SERVER_CONNECT_FAILED, "Execution exception", e);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            transactionResponse = new Response(TransactionResponse.RESPONSE_APP_SERVER_CONNECT_FAILED, "Unexpected exception, see stack trace for details", e);
        }
        return transactionResponse;
    }

    public BestRingTransaction getLastTransaction() {
        return mLastTransaction;
    }

    /**
     * A missing or empty value leaves mLastTransaction null; unreadable JSON is removed so later
     * starts do not try to parse it again.
     */
    private void inflateLastTransaction() {
        String lastTransactionJson = mPrefs.getString(KEY_LAST_TRANSACTION, "");
        if (!TextUtils.isEmpty(lastTransactionJson)) {
            Gson gson = new Gson();
            try {
                mLastTransaction = gson.fromJson(lastTransactionJson, BestRingTransaction.class);
            } catch (JsonSyntaxException ignore) {
                mPrefs.edit().remove(KEY_LAST_TRANSACTION).apply();
            }

        }
    }

    /**
     * Synchronized because it is called from the pool threads that run processTransaction. A null
     * transaction is ignored, and apply() writes the preference asynchronously.
     */
    private synchronized void cacheLastTransaction(BestRingTransaction transaction) {
        if (transaction != null) {
            mLastTransaction = transaction;
            Gson gson = new Gson();
            mPrefs.edit().putString(KEY_LAST_TRANSACTION, gson.toJson(transaction)).apply();
        }
    }

    public enum TransactionResponse {
        RESPONSE_NO_INTERNET,
        RESPONSE_TRANS_PROCESSED /* The transaction was processed successfully by the server */,
        RESPONSE_TRANS_DECLINED,
        RESPONSE_TRANS_NOT_PROCESSED,
        RESPONSE_TRANS_ERROR,
        RESPONSE_NULL_CC_DATA,
        RESPONSE_TRANS_LOGGED_TABLET,
        RESPONSE_RFID_SERVER_DOWN,
        RESPONSE_APP_SERVER_DOWN,
        RESPONSE_INACTIVE_MERCHANT_ACCOUNT,
        RESPONSE_APP_SERVER_CONNECT_FAILED,
        RESPONSE_SERVER_TIMEOUT,
        RESPONSE_TRANS_BATCH_ERROR
    }

    /**
     * An inner, non-static class, so each Response is tied to a TransactionManager instance. On an
     * approved reply that holds EMV data, message carries that data instead of a void reason.
     */
    public class Response {
        public TransactionResponse transactionResponse;
        //The following two fields are currently used for non-VOID transactions, so we are able to void
        // them later, if needed, indicating a reason and including a stack trace when an exception
        // needs to be logged...
        public String message;
        public Exception exception;

        public Response(TransactionResponse transactionResponse) {
            this.transactionResponse = transactionResponse;
        }

        public Response(TransactionResponse transactionResponse, String message, Exception exception) {
            this.transactionResponse = transactionResponse;
            this.message = message;
            this.exception = exception;
        }
    }

    /**
     * Checks run in a fixed order: failure markers, then approved, declined, processing error,
     * inactive account and unexpected error. A reply that contains both "not processed" and
     * "approved" is therefore NOT_PROCESSED, and text that matches nothing is also NOT_PROCESSED.
     */
    private Response getTransactionResponse(String response, BestRingTransaction transaction) {
        Response transactionResponse;
        // A null reply throws NullPointerException here, which sendRealTimeTransaction turns into
        // RESPONSE_APP_SERVER_CONNECT_FAILED.
        String serverResponse = response.toLowerCase(); // Case insensitivity

        Log.d(TAG, "Server response: " + serverResponse);

        if (serverResponse.contains(SERVER_RESPONSE_SERVLET_EXCEPTION)
                || serverResponse.contains(SERVER_RESPONSE_TRANSACTION_NOT_LOGGED)
                || serverResponse.contains(SERVER_RESPONSE_ERROR_CONNECTIVITY)
                || serverResponse.contains(SERVER_RESPONSE_NOT_PROCESSED)) {
            if (serverResponse.contains(SERVER_RESPONSE_FGT_CONNECTIVITY_ERROR)) {
                transactionResponse = new Response(TransactionResponse.RESPONSE_RFID_SERVER_DOWN);
            } else {
                transactionResponse = new Response(TransactionResponse.RESPONSE_TRANS_NOT_PROCESSED);
            }
        } else if (serverResponse.contains(SERVER_RESPONSE_APPROVED)) {
            // Only an approval from the server updates the cached last transaction on the live
            // path.
            cacheLastTransaction(transaction);
            transactionResponse = new Response(TransactionResponse.RESPONSE_TRANS_PROCESSED);
            // The following code is to parse out emvData, and this code is only hit when the transaction is completed

            if (response.contains("emvData:")) {
                // Parses the reply with its case kept, and takes the text after "emvData:" (8
                // characters) up to the next comma. For example, "id:approved,emvData: X1 ,more"
                // gives the message "X1"; only the first match is used.
                String[] splitResponse = response.split(",");
                int i = 0;
                while (i < splitResponse.length) {
                    if (splitResponse[i].contains("emvData:")) {
                        int index = splitResponse[i].indexOf("emvData:");
                        String emvData = splitResponse[i].substring(index + 8, splitResponse[i].length());
                        transactionResponse.message = emvData.trim();
                        break;
                    }

                    i++;
                }
            }
        } else if (serverResponse.contains(SERVER_RESPONSE_DECLINED)) {
            transactionResponse = new Response(TransactionResponse.RESPONSE_TRANS_DECLINED);
        } else if (serverResponse.contains(SERVER_RESPONSE_ERROR_PROCESSING_TRANSACTION)) {
            transactionResponse = new Response(TransactionResponse.RESPONSE_TRANS_ERROR);
        } else if (serverResponse.contains(SERVER_RESPONSE_INACTIVE_ACCOUNT)) {
            transactionResponse = new Response(TransactionResponse.RESPONSE_INACTIVE_MERCHANT_ACCOUNT);
        } else if (serverResponse.contains(SERVER_RESPONSE_UNEXPECTED_ERROR)) {
            transactionResponse = new Response(TransactionResponse.RESPONSE_TRANS_ERROR);
        } else {
            transactionResponse = new Response(TransactionResponse.RESPONSE_TRANS_NOT_PROCESSED);
        }

        return transactionResponse;
    }

    /**
     * Also sets the caller's transaction to OFF mode before its encrypted XML is read. If save
     * throws SQLiteException, the upload service is not started.
     */
    private void batchTransaction(Context context, BestRingTransaction brt, BatchedTransaction.Type operation) throws SQLiteException {
        // persist it in DB and start the upload service
        BatchedTransaction bt = new BatchedTransaction();

        brt.setRealTimeMode(GeneralUtilities.RealTimeMode.OFF);
        bt.setEncryptedTransaction(brt.getEncryptedXMLString());
        bt.setTransactionId(brt.getTransactionID());
        bt.setType(operation);

        batchedTransactionDao.save(bt);

        // The upload service is started after every successful save.
        context.startService(new Intent(context, TransactionUploadService.class));
    }
}

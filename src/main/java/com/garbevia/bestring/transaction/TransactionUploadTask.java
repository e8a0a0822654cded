/*
 * Uploads the encrypted payload of one batched transaction to the server and reports the result
 * through a Callback on the Android main thread. The server URL is read from resources at
 * construction, so execute needs no Context. The upload counts as a success only if the lowercased
 * reply begins with the transaction id and a colon and contains none of the failure markers that
 * TransactionManager uses for live replies. Network errors, empty replies and rejected replies all
 * reach onFailure.
 */
package com.garbevia.bestring.transaction;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garbevia.bestring.R;
import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.datamodel.BatchedTransaction;
import com.garbevia.bestring.utilities.Logger;

import java.io.Serializable;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TransactionUploadTask implements Serializable {
    private static final long serialVersionUID = 126142781146165256L;

    private static final String TAG = TransactionUploadTask.class.getName();
    private BatchedTransaction transaction;
    /**
     * Read once from the server_url string resource when the task is built.
     */
    private String baseServerUrl;

    public TransactionUploadTask(Context context, BatchedTransaction tx) {
        transaction = tx;
        baseServerUrl = context.getString(R.string.server_url);
    }

    /**
     * Builds a new RestAdapter on every call. The request runs on the AsyncTask thread pool, and
     * both callback paths are delivered on the main thread.
     */
    public void execute(final Callback callback) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(baseServerUrl).build();
        BestRingApi api = restAdapter.create(BestRingApi.class);
        api.postTransaction(transaction.getEncryptedTransaction())
                .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        if (response != null && response.getBody() != null) {
                            // The body is decoded with the platform default charset and lowercased
                            // before it is matched.
                            String serverResponse = new String (((TypedByteArray)response.getBody()).getBytes()).toLowerCase();
                            Log.i(TAG, "SERVER RESPONSE: " + serverResponse);
                            // For id "TX9", the reply "tx9:approved" succeeds, while "tx9:not
                            // processed" or a reply for another id fails; the id is lowercased as
                            // well so the match ignores case.
                            if (serverResponse.startsWith(transaction.getTransactionId().toLowerCase() + ":") &&
                                    !serverResponse.contains(TransactionManager.SERVER_RESPONSE_SERVLET_EXCEPTION) &&
                                    !serverResponse.contains(TransactionManager.SERVER_RESPONSE_TRANSACTION_NOT_LOGGED) &&
                                    !serverResponse.contains(TransactionManager.SERVER_RESPONSE_ERROR_CONNECTIVITY) &&
                                    !serverResponse.contains(TransactionManager.SERVER_RESPONSE_NOT_PROCESSED)
                                ) {
                                Log.d(TAG, "transaction upload success!!");
                                callback.onSuccess();
                            } else {
                                Log.d(TAG, "transaction upload failed with server answering!!");
                                callback.onFailure(new Exception("Apparently we got back a response from the server that meant the transaction must be batched again"));
                            }
                        } else {
                            // A response with no body goes to onFailure here.
                            Log.e(TAG, "It is maybe not our server the one responding");
                            callback.onFailure(new Exception("It is maybe not our server the one responding"));
                        }
                    }

                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors from the request itself, such as network failures, arrive here
                        // and go to onFailure.
                        Logger.error(throwable);
                        callback.onFailure(throwable);
                    }
                });
    }

    /**
     * Gets the result of one execute call, always on the main thread.
     */
    public interface Callback {
        void onSuccess();

        void onFailure(Throwable throwable);
    }
}

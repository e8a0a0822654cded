/*
 * Two blocking server calls built on Volley's RequestFuture. Each one builds a POST StringRequest
 * whose success and error listener is the future, queues it through VolleyHelper, then waits on
 * the future. Because of that wait, neither method should run on the main thread. pokeServer turns
 * every outcome into a ServerStatus, while the upload call returns the response body and passes
 * failures on to its caller.
 */
package com.garbevia.bestring.webservices;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.ServerStatus;
import com.garbevia.bestring.transaction.BestRingTransaction;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Various wrapper methods for server communications.
 *
 */
public class VolleyManager {
    private static final String TAG = VolleyManager.class.getName();

    public static ServerStatus pokeServer(Context context) {

        RequestFuture<String> future = RequestFuture.newFuture();

        // The current time in milliseconds is added as a query string, so each poke goes to a
        // different URL and no cached answer can be reused.
        String url = context.getString(R.string.server_url) + "/Poke?" + System.currentTimeMillis();


        StringRequest request = new StringRequest(Request.Method.POST, url,
                future,
                future);

        // The short policy's 10000 ms timeout matches the 10-second wait below.
        VolleyHelper.addShortRequest(request);

        ServerStatus status;
        try {
            String response = future.get(10, TimeUnit.SECONDS);
            // Only the exact body "TUANIS" means UP. Any other body, including an empty one, gives
            // UNKNOWN.
            status = "TUANIS".equals(response) ? ServerStatus.UP : ServerStatus.UNKNOWN;
        } catch (ExecutionException e) {
            Log.e(TAG, "Exception occurred", e);
            if (e.getCause() instanceof ServerError) {
                ServerError error = (ServerError) e.getCause();
                // A 503 or 404 status means DOWN. Any other status, such as 500, gives UNKNOWN.
                status = error.networkResponse.statusCode == 503 || error.networkResponse.statusCode == 404 ? ServerStatus.DOWN : ServerStatus.UNKNOWN;
            } else if (e.getCause() instanceof NoConnectionError) {
                status = ServerStatus.NO_CONNECTION;
            } else {
                status = ServerStatus.UNKNOWN;
            }
        } catch (Exception e) {
            // Covers the timeout and interrupt cases from the wait, which both give UNKNOWN.
            Log.e(TAG, "Exception occurred", e);
            status = ServerStatus.UNKNOWN;
        }

        return status;
    }

    /**
     * Returns the raw response body. An ExecutionException, a TimeoutException or an
     * InterruptedException from the wait reaches the caller unchanged.
     */
    public static String executeUploadTransactionRequest(Context context, final BestRingTransaction transaction)
            throws Exception {

        RequestFuture<String> future = RequestFuture.newFuture();

        String url = context.getString(R.string.server_url) + "/TransactionHandler";

        final StringRequest request = new StringRequest(Request.Method.POST, url,
                future,
                future) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley's default body builder form-encodes these params, so the encrypted XML is
                // sent as the single field transactionData, matching the content type below.
                Map<String, String> params = new HashMap<>();
                params.put("transactionData", transaction.getEncryptedXMLString());
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        VolleyHelper.addRequest(request);

        // wait as long as the request's own timeout
        return future.get(VolleyHelper.TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }
}

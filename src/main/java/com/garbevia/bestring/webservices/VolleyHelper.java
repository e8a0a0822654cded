/*
 * Holds one static Volley request queue and two retry policies for every request the webservices
 * code sends. init must run before addRequest, addShortRequest or either cancelAll, because each
 * of them uses the static queue without a null check. Both policies allow zero retries and use a
 * backoff multiplier of 1, so each request is sent once and only the timeout differs: 25000 ms or
 * 10000 ms.
 */
package com.garbevia.bestring.webservices;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class VolleyHelper {

    private static RequestQueue mRequestQueue;
    private static RetryPolicy mPolicy;
    private static RetryPolicy mShortTryPolicy;

    /**
     * Zero retries, so a timed-out or failed request is reported as an error at once and is not
     * sent again.
     */
    private static final int MAX_RETRIES = 0;

    /**
     * if response from bona-fide server takes longer than 25 seconds then give up
     */
    final static int TIMEOUT_MS = 25000;

    private VolleyHelper() {
        // Never called
    }

    /**
     * Initialize
     *
     * @param context Android Context
     */
    public static void init(Context context) {
        // The connection is set to chunked streaming with length 0, which means the default chunk
        // size. The request body is then streamed in chunks instead of being buffered first to
        // work out a Content-Length.
        mRequestQueue = Volley.newRequestQueue(context, new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                connection.setChunkedStreamingMode(0);
                return connection;
            }
        });

        mPolicy = new DefaultRetryPolicy(
                TIMEOUT_MS,
                MAX_RETRIES,
                1F);

        // 15000 - 5000 gives a 10000 ms timeout for quick checks.
        mShortTryPolicy = new DefaultRetryPolicy(15000 - 5000, MAX_RETRIES, 1F);
    }


    static void addRequest(Request s) {
        s.setRetryPolicy(mPolicy);
        mRequestQueue.add(s);
    }

    static void addShortRequest(Request s) {
        s.setRetryPolicy(mShortTryPolicy);
        mRequestQueue.add(s);
    }

    public static void cancelAll() {
        // The filter returns true for every request, so every pending and in-flight request in the
        // queue is cancelled.
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Cancels only the requests whose tag equals the given object.
     */
    public static void cancelAll(Object object) {
        mRequestQueue.cancelAll(object);
    }

}

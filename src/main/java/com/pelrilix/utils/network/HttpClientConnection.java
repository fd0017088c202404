/*
 * Executes ServiceRequests through HttpURLConnection and reads each whole body into a Response for
 * OmgBaseController.parseResponse; getInstance shares one executor across all callers.
 */
package com.pelrilix.utils.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends queued ServiceRequests one after another on its own thread and hands each answer to the
 * request's controller there. A failed request is only logged, so the cache stays for the next try.
 */
public class HttpClientConnection {

    private static final String LOG_TAG = "HttpClientConnection";
    private static HttpClientConnection instance;

    /**
     * One worker thread means requests run in the order addRequest queued them, never two at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized HttpClientConnection getInstance() {
        if (instance == null) {
            instance = new HttpClientConnection();
        }
        return instance;
    }

    public void addRequest(final ServiceRequest request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
    }

    private void perform(ServiceRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // httpMethod 0 gives GET; any other byte, such as 1 or -1, gives POST.
            connection.setRequestMethod(request.getHttpMethod() == 0 ? "GET" : "POST");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getInputStream throws an IOException for an HTTP error status, so such answers skip
            // parseResponse and land in the catch.
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[4096];
                int len;
                // read returns -1 at the end of the stream; the body is copied in chunks of up to
                // 4096 bytes.
                while ((len = in.read(buf)) > 0) {
                    body.write(buf, 0, len);
                }
            }
            // parseResponse runs on the worker thread, not on the main thread.
            request.getResponseController().parseResponse(new Response(body.toByteArray()));
        } catch (IOException e) {
            Log.w(LOG_TAG, "request failed", e);
        } finally {
            if (connection != null) {
                // Disconnects on success and on failure alike.
                connection.disconnect();
            }
        }
    }
}

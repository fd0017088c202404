package com.pelrilix.utils.network;

import android.app.Activity;
import android.util.Log;

import com.pelrilix.sdk.controller.OmgBaseController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends queued ServiceRequests one after another on its own thread. An answered request (HTTP 2xx)
 * hands its body to the request's controller; a failed one is only logged, so whatever the
 * controller would clear stays for the next try.
 */
public class HttpClientConnection {

    private static final String LOG_TAG = "HttpClientConnection";
    private static HttpClientConnection instance;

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
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(request.getHttpMethod() == 0 ? "GET" : "POST");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(LOG_TAG, "request failed with HTTP " + code);
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) {
                    body.write(buf, 0, len);
                }
            }
            deliver(request.getResponseController(), new Response(body.toByteArray()));
        } catch (IOException e) {
            Log.w(LOG_TAG, "request failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void deliver(final OmgBaseController controller, final Response response) {
        if (controller == null) {
            return;
        }
        Activity activity = controller.getActivity();
        Runnable handOver = new Runnable() {
            @Override
            public void run() {
                controller.parseResponse(response);
            }
        };
        if (activity != null) {
            activity.runOnUiThread(handOver);
        } else {
            handOver.run();
        }
    }
}

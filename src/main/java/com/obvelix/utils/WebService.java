/*
 * Runs one HTTP request on an AsyncTask and reports its outcome to a single listener. The caller
 * builds it with url, form params and method, registers the listener with result, then calls
 * execute. doInBackground does the network work and stores any failure text in error.
 * onPostExecute then runs on the main thread and passes either the body or that text to the
 * listener.
 */
package com.obvelix.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request run off the main thread: method 0 is a GET of the url, 1 a form POST of params.
 * The listener gets the body, or the reason of the failure, on the main thread.
 */
public class WebService extends AsyncTask<Void, Void, String> {

    /**
     * S is the success payload and E the error payload; this class uses String for both.
     */
    public interface WebServiceInterface<S, E> {
        void success(S response);

        void error(E error);
    }

    private final String url;
    private final String params;
    private final int method;
    /**
     * Set by result before execute; if it is never set, the outcome is dropped.
     */
    private WebServiceInterface<String, String> listener;
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    private String error;

    public WebService(String url, String params, int method) {
        this.url = url;
        this.params = params;
        this.method = method;
    }

    public void result(WebServiceInterface<String, String> listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... nothing) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any method other than 1 sends no body, so params only matter for a POST.
            if (method == 1) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(params.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Anything but 200 is a failure, other 2xx codes included, e.g. a 404 gives the error
            // text "HTTP 404" and no body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + connection.getResponseCode();
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; the collected
                // bytes are decoded as UTF-8 only once complete.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } catch (IOException e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (listener == null) {
            return;
        }
        // null always means failure, because a successful run returns a body string, possibly
        // empty.
        if (response != null) {
            listener.success(response);
        } else {
            listener.error(error);
        }
    }
}

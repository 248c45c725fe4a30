package com.cyratro.sdk.network;

import android.os.AsyncTask;

import com.cyratro.sdk.core.BannerRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * Talks to the ad server: posts banner requests and fetches tracking and click URLs.
 */
public final class ApiClient {
    /**
     * The only instance, since the constructor is private.
     */
    private static final ApiClient INSTANCE = new ApiClient();
    /**
     * Volatile so that background tasks see an address set on the main thread.
     */
    private static volatile String serverUrl;

    /** The last interstitial or video request, so that only one runs at a time. */
    public AsyncTask<Void, Void, JSONObject> task;

    private ApiClient() {}

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    /** Sets the ad server's address; the host app gives it before it requests ads. */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * Posts the request's JSON to the ad server on the given executor. The reply's JSON reaches
     * the handler on the main thread; a failed call or a reply that is not JSON reaches onError.
     */
    public AsyncTask<Void, Void, JSONObject> postAsync(Executor executor, final BannerRequest request, final JsonResponseHandler handler) {
        // The caller's executor decides whether requests run one after another or side by side.
        // onPostExecute runs on the main thread.
        return new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    // A null or malformed address throws MalformedURLException, which is an
                    // IOException, and so reaches onError.
                    return new JSONObject(send(serverUrl, request.toJson().toString()));
                } catch (IOException | JSONException | RuntimeException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                // Null stands for every failure above, so the handler gets onError and never
                // onJson.
                if (response == null) {
                    handler.onError();
                    return;
                }
                try {
                    // A JSONException thrown by the handler's own reading of the reply becomes
                    // onError. Other exceptions are not caught.
                    handler.onJson(response);
                } catch (JSONException e) {
                    handler.onError();
                }
            }
        }.executeOnExecutor(executor);
    }

    /** GETs each URL in the background; the replies are not read. */
    public void fetch(final String... urls) {
        // All URLs are sent one after another in a single runnable. A failed one is skipped and
        // the next is still sent.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    try {
                        send(url, null);
                    } catch (IOException | RuntimeException ignored) {
                    }
                }
            }
        });
    }

    /** A POST of the body when there is one, else a GET; returns the reply's text. */
    private static String send(String url, String body) throws IOException {
        // A URL whose connection is not HTTP fails this cast with a RuntimeException, which both
        // callers catch.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // HttpURLConnection throws here for HTTP status 400 and above, so error replies count
            // as failures.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, n);
                }
                // The reply is decoded as UTF-8 whatever charset the server declares.
                return reply.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs after a failure too, so no connection is left open.
            connection.disconnect();
        }
    }
}

/*
 * Stand-in for the Brightcove Player SDK (com.brightcove.player), an outside video platform
 * library that no package registry serves. This is NOT the real library: it is a small
 * replacement with only the members this project uses. Catalog asks the playback route
 * of the local stub server (system property "brightcove.playback.url", by default
 * http://127.0.0.1:5984/_portal/playback) for a video: GET <base>/<account>/videos/<id> with
 * the header "BCOV-Policy: <policy>".
 */
package com.brightcove.player.edge;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Looks videos up in an account's catalogue through the playback route.
 */
public class Catalog {
    /** System property naming the base address of the playback route. */
    public static final String PLAYBACK_URL_PROPERTY = "brightcove.playback.url";
    /** Base address used when the property is not set. */
    public static final String DEFAULT_PLAYBACK_URL = "http://127.0.0.1:5984/_portal/playback";

    private static final int TIMEOUT_MS = 15000;

    private final EventEmitter mEventEmitter;
    private final String mAccount;
    private final String mPolicy;

    private Catalog(Builder builder) {
        mEventEmitter = builder.mEventEmitter;
        mAccount = builder.mAccount;
        mPolicy = builder.mPolicy;
    }

    /**
     * Builds a {@link Catalog}.
     */
    public static class Builder {
        private final EventEmitter mEventEmitter;
        private final String mAccount;
        private String mPolicy;

        /**
         * @param eventEmitter the emitter of the video view
         * @param account      the account id
         */
        public Builder(EventEmitter eventEmitter, String account) {
            mEventEmitter = eventEmitter;
            mAccount = account;
        }

        /**
         * @param policy the policy key sent with each request
         * @return this builder
         */
        public Builder setPolicy(String policy) {
            mPolicy = policy;
            return this;
        }

        /**
         * @return the catalog
         */
        public Catalog build() {
            return new Catalog(this);
        }
    }

    /**
     * Fetches a video on a background thread; the listener is called on the main thread with
     * {@link VideoListener#onVideo} or, on a non-200 answer or any failure, {@link VideoListener#onError}.
     *
     * @param videoId  the video's id
     * @param listener receives the answer
     */
    public void findVideoByID(final String videoId, final VideoListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Video video = null;
                String error = null;
                try {
                    video = fetch(videoId);
                } catch (Exception e) {
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                final Video found = video;
                final String message = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (found != null) {
                            listener.onVideo(found);
                        } else {
                            listener.onError(message);
                        }
                    }
                });
            }
        }, "Catalog");
        worker.setDaemon(true);
        worker.start();
    }

    private Video fetch(String videoId) throws Exception {
        String base = System.getProperty(PLAYBACK_URL_PROPERTY, DEFAULT_PLAYBACK_URL);
        String address = base + "/" + encode(mAccount) + "/videos/" + encode(videoId);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (mPolicy != null) {
                connection.setRequestProperty("BCOV-Policy", mPolicy);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                InputStream err = connection.getErrorStream();
                String body = err != null ? read(err) : "";
                throw new IOException("HTTP " + code + " for video " + videoId + (body.isEmpty() ? "" : ": " + body));
            }
            return Video.fromJSON(new JSONObject(read(connection.getInputStream())));
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}

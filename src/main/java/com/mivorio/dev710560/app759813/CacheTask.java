package com.mivorio.dev710560.app759813;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its SHOUTcast v1 status page, scheme://host:port/7.html,
 * whose body is "current,status,peak,max,unique,bitrate,song title". The result goes to the
 * listener on the UI thread; a cancelled task reports nothing.
 */
public class CacheTask extends AsyncTask<String, Void, TrackInfo2> implements TrackInfoTask {

    /** Error codes for onError: no page (connection, HTTP or IO error); page not parseable. */
    private static final int ERROR_IO = -1, ERROR_PARSE = -3;

    /** Receives the stream status; onError comes first on failure, then onResult(TrackInfo2.empty()). */
    public interface ResultListener {
        void onResult(TrackInfo2 info);
        void onError(String url, int code);
    }

    private ResultListener listener;
    private String url;
    private int error;

    public CacheTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            try {
                // SHOUTcast v1 serves 7.html only to browsers.
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_IO;
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0 && !isCancelled(); ) {
                        out.write(buf, 0, n);
                    }
                }
                page = out.toString(StandardCharsets.UTF_8.name());
            } finally {
                conn.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            error = ERROR_IO;
            return null;
        }
        TrackInfo2 info = parse(page);
        if (info == null) {
            error = ERROR_PARSE;
        }
        return info;
    }

    /** Parses the page text without its tags; null if it has not 6 numbers and a title. */
    private static TrackInfo2 parse(String page) {
        String[] f = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (f.length < 7) {
            return null;
        }
        try {
            TrackInfo2 info = new TrackInfo2(f[6].trim());
            info.currentListeners = Integer.parseInt(f[0].trim());
            info.online = Integer.parseInt(f[1].trim()) != 0;
            info.peakListeners = Integer.parseInt(f[2].trim());
            info.maxListeners = Integer.parseInt(f[3].trim());
            info.uniqueListeners = Integer.parseInt(f[4].trim());
            info.bitrate = Integer.parseInt(f[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (isCancelled() || listener == null) {
            return;
        }
        if (info == null) {
            listener.onError(url, error);
            info = TrackInfo2.empty();
        }
        listener.onResult(info);
    }
}

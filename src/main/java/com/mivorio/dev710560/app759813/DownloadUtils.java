package com.mivorio.dev710560.app759813;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/** HTTP helpers for FileDownloader. */
public final class DownloadUtils {

    /** Told of the transfer's size and progress; onProgress returns true to stop the transfer. */
    public interface ProgressCallback {
        boolean onProgress(long bytes);

        void addTotalBytes(long bytes);
    }

    private DownloadUtils() {
    }

    /**
     * An unconnected GET connection to url with the given timeouts (ms). Accept and User-Agent
     * are sent when not null. Throws for a URL that is not http(s).
     */
    public static HttpURLConnection createConnection(String url, String accept, String userAgent, int connectMs, int readMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(connectMs);
        http.setReadTimeout(readMs);
        http.setInstanceFollowRedirects(true);
        if (accept != null) http.setRequestProperty("Accept", accept);
        if (userAgent != null) http.setRequestProperty("User-Agent", userAgent);
        return http;
    }

    /**
     * Whether the response's content type (without parameters, e.g. "text/html" of
     * "text/html; charset=utf-8") is one of the given types. Connects if not yet connected.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) return false;
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : types) {
            if (type.equalsIgnoreCase(unacceptable)) return true;
        }
        return false;
    }

    /**
     * Copies the response body to file, reporting the content length (when known) and the bytes
     * read so far. The body goes to file + ".part", renamed to file only when complete, so file
     * exists only as a whole download. A stop requested by the callback drops the part file.
     * HTTP errors throw (FileNotFoundException for 404 and the like).
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        File part = new File(file.getPath() + ".part");
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            long length = connection.getContentLengthLong();
            if (length > 0 && callback != null) callback.addTotalBytes(length);
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
                if (callback != null && callback.onProgress(total)) break;
            }
            complete = n == -1;
        } finally {
            connection.disconnect();
            if (!complete) part.delete();
        }
        if (!complete) return;
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}

package com.mivorio.dev137436.app300438;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * The HTTP side of FileDownloader: opens a URL, checks the answer's type and stores its body in a
 * file.
 */
final class HttpDownloader {
    interface Callback {
        /** Bytes read between two progress steps; asked after setTotalBytes. */
        int getBufferSize();

        /** The bytes stored so far, after each step. Answering true cancels the download. */
        boolean onProgress(long progressBytes);

        /** The length the server announced, 0 when it announced none. */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens spec and reads the answer's status. acceptMimeTypes goes out as the Accept header and
     * userAgent as the User-Agent header, each when not null; redirects are followed. A status
     * outside 2xx throws, so no error page is ever stored.
     */
    static HttpURLConnection connect(String spec, String acceptMimeTypes, String userAgent,
                                     int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        URLConnection connection = new URL(spec).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new MalformedURLException("Not an HTTP URL: " + spec);
        }
        HttpURLConnection conn = (HttpURLConnection) connection;
        conn.setConnectTimeout(connectTimeoutMillis);
        conn.setReadTimeout(readTimeoutMillis);
        conn.setInstanceFollowRedirects(true);
        if (acceptMimeTypes != null) {
            conn.setRequestProperty("Accept", acceptMimeTypes);
        }
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        int status = conn.getResponseCode();
        if (status < 200 || status > 299) {
            conn.disconnect();
            throw new FileNotFoundException(spec + ": HTTP " + status);
        }
        return conn;
    }

    /**
     * True when the answer's media type, without parameters such as charset, is one of
     * unacceptableMimeTypes (case ignored). An answer without a type is accepted.
     */
    static boolean isUnacceptableContentType(HttpURLConnection conn, Collection<String> unacceptableMimeTypes) {
        String contentType = conn.getContentType();
        if (contentType == null) {
            return false;
        }
        int end = contentType.indexOf(';');
        String mimeType = (end >= 0 ? contentType.substring(0, end) : contentType).trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the answer's body in file, reading it in steps of getBufferSize() bytes; after each
     * step the count so far goes to onProgress, whose true answer stops the download. A cancelled,
     * failed or short download leaves no file behind.
     */
    static void download(HttpURLConnection conn, File file, Callback callback) throws IOException {
        long totalBytes = Math.max(conn.getContentLength(), 0);
        callback.setTotalBytes(totalBytes);
        byte[] buffer = new byte[callback.getBufferSize()];
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            long progressBytes = 0;
            int count = 0;
            while (count >= 0) {
                int filled = 0;
                while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                    filled += count;
                }
                out.write(buffer, 0, filled);
                progressBytes += filled;
                if (callback.onProgress(progressBytes)) {
                    return;
                }
            }
            if (totalBytes > 0 && progressBytes != totalBytes) {
                throw new IOException("Connection closed after " + progressBytes + " of " + totalBytes + " bytes.");
            }
            complete = true;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            conn.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}

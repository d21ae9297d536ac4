package com.mivorio.dev137436.app300438;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast v1 status: the page /7.html on the stream's host and port,
 * whose one line, wrapped in HTML, reads
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * (the song title may hold commas).
 *
 * The lookup always ends in onDownloaded, on the main thread, with the info;
 * ShoutcastInfo.empty() when the server gave no SHOUTcast data; or null when the page could not
 * be fetched. Before a failed one, onError gets the requested stream URL and a code:
 * -1 the page holds no status line (HTML instead of SHOUTcast data);
 * -2 no connection, or the page could not be read;
 * -3 the server answered /7.html with an HTTP error status.
 * The screens remember the URL on -1 and -3, so as not to ask it again.
 */
final class Downloader extends TrackInfoTask<String, ShoutcastInfo> {
    static final int ERROR_NOT_SHOUTCAST = -1;
    static final int ERROR_CONNECTION = -2;
    static final int ERROR_BAD_RESPONSE = -3;

    private static final int TIMEOUT_MS = 10000;
    // Enough for the status page; a server that answers with a stream is cut off here.
    private static final int MAX_PAGE_BYTES = 8192;

    interface DownloadListener {
        void onDownloaded(ShoutcastInfo info);

        /** Called before onDownloaded when the lookup failed; url is the requested stream URL. */
        default void onError(String url, int code) {
        }
    }

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 servers send this page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(ERROR_BAD_RESPONSE);
            }
            ShoutcastInfo info = parse(read(connection.getInputStream()));
            return info != null ? info : fail(ERROR_NOT_SHOUTCAST);
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onDownloaded(info);
    }

    private ShoutcastInfo fail(int code) {
        errorCode = code;
        return ShoutcastInfo.empty();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line's values, or null when the page holds none. */
    @SuppressWarnings("deprecation")
    private static ShoutcastInfo parse(String page) {
        // The markup is dropped and entities decoded; the title keeps whatever follows the sixth comma.
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(number(values[0]), number(values[1]), number(values[2]),
                    number(values[3]), number(values[4]), number(values[5]), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String value) {
        return Integer.parseInt(value.trim());
    }
}

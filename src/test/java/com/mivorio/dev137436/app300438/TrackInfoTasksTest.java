/*
 * Tests the background tasks that look up a stream's status page and read a track's tags, running
 * each task for real and then draining the main looper. fetch drives a Downloader against a stream
 * URL and records the listener's callbacks, in order, in the shared calls list; each test reads
 * that record or its own results list. One test serves a real status page, one serves a page that
 * does not parse or answers 404 or nothing at all, and one registers tags with Robolectric's
 * metadata retriever shadow.
 */
package com.mivorio.dev137436.app300438;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Shared by every fetch in a test, so fetch clears it first and returns a copy that a later
     * fetch cannot change.
     */
    private final List<Object> calls = new ArrayList<>();

    /** What the listener got, in order: onError's url and code, then onDownloaded's info. */
    private List<Object> fetch(String streamUrl) throws Exception {
        calls.clear();
        finish(new Downloader(new Downloader.DownloadListener() {
            @Override
            public void onDownloaded(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url);
                calls.add(code);
            }
        }).execute(streamUrl));
        return new ArrayList<>(calls);
    }

    /**
     * get waits up to 20 seconds for the background work and throws on timeout. AsyncTask hands
     * its result to the main looper, so the listener runs only once that looper is idled; without
     * the idle, calls and results would still be empty.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesItsNumbersAndTheWholeSongTitle() throws Exception {
        // Port 0 lets the system pick a free port. The comma in the title checks that the title is
        // not cut at a comma of the comma-separated status line.
        StationServer station = new StationServer(0, "Song, with a comma").start();
        try {
            List<Object> result = fetch(station.url("/stream"));
            assertEquals(1, result.size());
            ShoutcastInfo info = (ShoutcastInfo) result.get(0);
            // No stream connection is open, so current, peak and unique listeners are 0. Status is
            // 1, the maximum is 32, and the bitrate is 8000 * 8 / 1000 = 64.
            assertEquals(Arrays.asList(0, 1, 0, StationServer.MAX_LISTENERS, 0, StationServer.BITRATE_KBPS),
                    Arrays.asList(info.currentListeners, info.status, info.peakListeners, info.maxListeners,
                            info.uniqueListeners, info.bitrate));
            assertEquals("Song, with a comma", info.getSongTitle());
        } finally {
            station.stop();
        }
    }

    @Test
    public void failedLookupsReportTheStreamUrlAndACodeThenEndInEmptyOrNull() throws Exception {
        // An array, so the handler lambda can read a code that the test changes between fetches.
        final int[] status = {200};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>News, sport, music, talk, weather, traffic, and more</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // A 200 page whose fields are words instead of the status numbers ends in code -1 and
            // then an empty info.
            assertEquals(Arrays.asList(url, -1, ShoutcastInfo.empty()), fetch(url));
            status[0] = 404;
            assertEquals(Arrays.asList(url, -3, ShoutcastInfo.empty()), fetch(url));
        } finally {
            server.stop(0);
        }

        // Binding and then closing a socket yields a port with nothing listening on it. That
        // lookup reports -2 and then null info.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/live";
        socket.close();
        assertEquals(Arrays.asList(unreachable, -2, null), fetch(unreachable));
    }

    @Test
    public void tagReadersReadAnAssetAndAUrlAndGiveNullForAFileThatCannotBeRead() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // Keyed by the same descriptor, offset and length as the asset, so the tags are found when
        // the task reads that asset. The empty temp file's contents never matter.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_YEAR, "1999");
        String url = "https://stream.example/track.mp3";
        // Only the artist is registered for the URL, so its title comes back null.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Remote artist");
        String missing = new File(file.getParentFile(), "missing.mp3").getPath();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing),
                new IllegalArgumentException("no such file"));

        // Each finish waits for its task, so results hold the asset, the URL and the missing file,
        // in that order.
        final List<TrackInfo> results = new ArrayList<>();
        finish(new AssetInfoTask(results::add).execute(asset));
        finish(new FileInfoTask(results::add).execute(url));
        finish(new FileInfoTask(results::add).execute(missing));

        TrackInfo tags = results.get(0);
        assertEquals(Arrays.asList("Title", "Artist", "Album", "1999"),
                Arrays.asList(tags.title, tags.artist, tags.album, tags.year));
        assertEquals(Arrays.asList(null, "Remote artist"), Arrays.asList(results.get(1).title, results.get(1).artist));
        assertEquals(null, results.get(2));
        // Three entries show that each task reported exactly once, the missing file included as
        // null.
        assertEquals(3, results.size());
    }
}

package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What Radio41790 alone does; its jobs shared with the other screens are in RadioScreenTest. Its
 * track info comes through its helper classes Radio41790DownloadListener, TrackInfoCallback,
 * ShowInfoTask and ErrorTask; the toast of ErrorTask is for a progress dialog that the system
 * restores with no lookup pending, which Robolectric doesn't do.
 * Its share text and context entries 11-19 are switched off, and its autoplay gate is Radio41788's
 * (Radio41788Test).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio41790Test extends ScreenTestBase {
    private static final String FOLDER = "Radio41790/radio_playlist_10";

    public Radio41790Test() {
        super(Radio41790_PlaylistManager.class, true);
    }

    @Test
    public void aStreamWhoseServerGaveNoStatusIsNotAskedAgainButOneWhoseServerWasDownIs() throws Exception {
        // A server with no status page: it answers 404 to all.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.start();
        try {
            Activity a = openSaved(Radio41790.class, FOLDER,
                    new String[]{"http://127.0.0.1:" + other.getAddress().getPort() + "/stream", station.url("/stream")},
                    new String[]{"Other station", "Radio 41790 live"}, new String[2], "LIVE_STREAM", "LIVE_STREAM");
            assertEquals(Arrays.asList("Other station", null, null, null, null, null), RadioScreenTest.trackInfo(r, a, 0));

            // It has a status page now, but the screen, turned meanwhile (recreated from its saved
            // state), remembers the stream and doesn't ask it. (Each lookup here is made on a screen
            // of its own, since Robolectric prepares a screen's dialog only once.)
            other.createContext("/7.html", exchange -> {
                byte[] page = "<html><body>1,1,1,32,1,64,Other song</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
            });
            a = r.recreate(a);
            assertNull(RadioScreenTest.trackInfo(r, a, 0).get(4));

            // A stream whose server was down is asked again once the server is back.
            station.stop();
            a = r.recreate(a);
            assertNull(RadioScreenTest.trackInfo(r, a, 1).get(4));
            station = AppRunner.startStation(AppRunner.STATION_PORT);
            a = r.recreate(a);
            assertNotNull(RadioScreenTest.trackInfo(r, a, 1).get(4));
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        Activity a = openSaved(Radio41790.class, FOLDER, new String[]{"missing.wav"}, new String[]{"Chime"},
                new String[]{"A chime that is not there."}, "ASSET");

        assertEquals(Arrays.asList("Chime", null, null, null, null, "A chime that is not there."), RadioScreenTest.trackInfo(r, a, 0));
    }
}

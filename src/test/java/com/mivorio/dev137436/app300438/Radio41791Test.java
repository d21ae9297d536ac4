package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What Radio41791 alone does (RadioScreenTest covers the jobs it shares with the other screens):
 * its stream lookups remember a station whose status page answered wrongly, its fallback for an
 * asset that can't be opened, and its autoplay gate. Its share items and context entries 11-19
 * are switched off, so its share-text order and context case 18 are not reached; nor is its toast
 * for a lookup dialog left with no track (the dialog closes before a turn of the screen).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio41791Test extends ScreenTestBase {
    private static final String FOLDER = "Radio41791/radio_playlist_11";

    public Radio41791Test() {
        super(Radio41791_PlaylistManager.class, true);
    }

    @Test
    public void aStreamIsLookedUpAgainAfterItsStationWasUnreachableButNotAfterItAnsweredAnError() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Activity a = openSaved(Radio41791.class, FOLDER, new String[]{"http://127.0.0.1:" + port + "/stream"}, new String[]{"Station"},
                new String[1], "LIVE_STREAM");
        assertEquals(Arrays.asList("Station", null, null, null, null, null), RadioScreenTest.trackInfo(r, a, 0));

        // Now the station is there, but its status page answers 404. (Robolectric shows a dialog
        // again without preparing it, so only the lookups are counted from here.)
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            ShadowDialog.getLatestDialog().cancel();
            RadioScreenTest.trackInfo(r, a, 0);
            assertEquals(1, asked.get());
            ShadowDialog.getLatestDialog().cancel();
            RadioScreenTest.trackInfo(r, a, 0);
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescriptionOnly() throws Exception {
        Activity a = openSaved(Radio41791.class, FOLDER, new String[]{"missing.wav"}, new String[]{"Missing"}, new String[]{"Gone."}, "ASSET");

        assertEquals(Arrays.asList("Missing", null, null, null, null, "Gone."), RadioScreenTest.trackInfo(r, a, 0));
    }

    @Test
    public void autoPlayLeavesAnotherListPlayingButStartsOverItWhilePaused() {
        checkAutoPlayLeavesAnotherListPlayingButStartsOverItWhilePaused(Radio41791.class);
    }
}

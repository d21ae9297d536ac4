package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import station.StationServer;

/**
 * What Radio41791 alone does (RadioScreenTest covers the jobs it shares with the other screens):
 * its stream lookups remember a station whose status page answered wrongly, its fallback for an
 * asset that can't be opened, and its autoplay gate. Its share items and context entries 11-19
 * are switched off, so its share-text order and context case 18 are not reached; nor is its toast
 * for a lookup dialog left with no track (the dialog closes before a turn of the screen).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio41791Test {
    private AppRunner r;
    private StationServer station;

    @Before
    public void setUp() throws Exception {
        station = AppRunner.startStation(AppRunner.STATION_PORT);
        r = new AppRunner();
        Radio41791_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        r.finish();
        station.stop();
    }

    /** Opens the screen on a list it saved earlier (fresh, so its manager loads it). */
    private Activity openSaved(String[] files, String[] titles, String[] descriptions, String... types) throws IOException {
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(Radio41791.class.getName(), "Radio41791/radio_playlist_11")
                .expand(files, titles, descriptions, types).build()).save(r.app, "Radio41791_playlist.json");
        return r.open(Radio41791.class, new Intent(r.app, Radio41791.class));
    }

    private Activity open(int autoPlayTrack) {
        return r.open(Radio41791.class, new Intent(r.app, Radio41791.class).putExtra("AutoPlayTrack", autoPlayTrack));
    }

    @Test
    public void aStreamIsLookedUpAgainAfterItsStationWasUnreachableButNotAfterItAnsweredAnError() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Activity a = openSaved(new String[]{"http://127.0.0.1:" + port + "/stream"}, new String[]{"Station"}, new String[1], "LIVE_STREAM");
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
        Activity a = openSaved(new String[]{"missing.wav"}, new String[]{"Missing"}, new String[]{"Gone."}, "ASSET");

        assertEquals(Arrays.asList("Missing", null, null, null, null, "Gone."), RadioScreenTest.trackInfo(r, a, 0));
    }

    @Test
    public void autoPlayLeavesAnotherListPlayingButStartsOverItWhilePaused() {
        Playlist other = PlaylistTest.remoteFiles("another screen", 2);
        r.audio.setPlaylist(other);
        r.audio.onStartCommand(new Intent(r.audio.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        r.run();

        r.close(open(1));
        assertTrue(r.audio.isPlaying());
        assertSame(other.getItem(0), r.audio.getCurrentItem());

        r.audio.onStartCommand(new Intent(r.audio.getPauseAction()), 0, 2);
        Activity a = open(1);
        assertTrue(r.audio.isPlaying());
        assertSame(RadioScreenTest.item(a, 1), r.audio.getCurrentItem());
    }
}

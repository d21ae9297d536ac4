package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import station.StationServer;

/**
 * What only Radio41789 does (RadioScreenTest covers the jobs it shares with the other screens): a
 * stream whose status page is missing is remembered and not asked again, track info that can't be
 * read shows nothing at all, and its manager's EXPAND carries the list's four paths over.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio41789Test {
    private static final String EXTRA = "com.mivorio.dev137436.app300438.PlaylistManager.extra.";

    private AppRunner r;
    private StationServer station;

    @Before
    public void setUp() throws Exception {
        station = AppRunner.startStation(AppRunner.STATION_PORT);
        r = new AppRunner();
        Radio41789_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        r.finish();
        station.stop();
    }

    /** Opens the screen on a fresh saved list of these tracks, which its manager loads. */
    private Activity openWith(String[] files, String[] types) throws IOException {
        Playlist saved = new Playlist.PlaylistExpander(Radio41789.class.getName(), "Radio41789/radio_playlist_9")
                .expand(files, new String[]{"First", "Second"}, new String[]{"The first.", "The second."}, types).build();
        new Playlist.PlaylistLoader(saved).save(r.app, "Radio41789_playlist.json");
        return r.open(Radio41789.class, new Intent(r.app, Radio41789.class));
    }

    @Test
    public void aStreamWhoseStatusPageIsMissingShowsItsTitleOnlyAndIsNotAskedAgain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        Activity a = openWith(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"}, new String[]{"LIVE_STREAM"});
        List<String> titleOnly = Arrays.asList("First", null, null, null, null, "The first.");
        assertEquals(titleOnly, RadioScreenTest.trackInfo(r, a, 0));

        // Asked now, the server would not answer, and no info would show.
        server.stop(0);
        assertEquals(titleOnly, RadioScreenTest.trackInfo(r, a, 0));
    }

    @Test
    public void aFileWhoseTagsCantBeReadOrAnAssetThatCantBeOpenedShowsNoTrackInfo() throws Exception {
        String file = station.url("/track.wav");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException("unreadable"));
        Activity a = openWith(new String[]{file, "missing.wav"}, new String[]{"REMOTE_FILE", "ASSET"});

        RadioScreenTest.trackInfoShowsNothing(r, a, 0);
        RadioScreenTest.trackInfoShowsNothing(r, a, 1);
    }

    @Test
    public void theManagersExpandCarriesTheListsPathsOver() {
        Playlist staged = new Playlist.PlaylistExpander(Radio41789.class.getName(), "Radio41789/radio_playlist_9").build();
        staged.rootPath = "root";
        staged.storagePath = "storage";
        staged.cachePath = "cache";
        staged.fileUrl = station.url("/track.wav");
        Radio41789_PlaylistManager.setCurrentPlaylist(staged);

        r.app.startService(new Intent("com.mivorio.dev137436.app300438.Radio41789.PlaylistManager.action.EXPAND")
                .setClass(r.app, Radio41789_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio41789_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio41789_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio41789_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio41789_track_types));
        r.run();

        Playlist expanded = Radio41789_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.EXPANDED, Radio41789_PlaylistManager.getStatus(r.app));
        assertEquals(Arrays.asList(4, "root", "storage", "cache", station.url("/track.wav")),
                Arrays.asList(expanded.size(), expanded.rootPath, expanded.storagePath, expanded.cachePath, expanded.fileUrl));
    }
}

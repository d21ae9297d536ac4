package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What only Radio41789 does (RadioScreenTest covers the jobs it shares with the other screens): a
 * stream whose status page is missing is remembered and not asked again, track info that can't be
 * read shows nothing at all, and its manager's EXPAND carries the list's four paths over.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio41789Test extends ScreenTestBase {

    public Radio41789Test() {
        super(Radio41789_PlaylistManager.class, true);
    }

    /** Opens the screen on a fresh saved list of these tracks ("First", "Second"), which its manager loads. */
    private Activity openWith(String[] files, String[] types) throws IOException {
        return openSaved(Radio41789.class, "Radio41789/radio_playlist_9", files, new String[]{"First", "Second"},
                new String[]{"The first.", "The second."}, types);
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

        expandTheArrays(Radio41789_PlaylistManager.class, false);

        Playlist expanded = Radio41789_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.EXPANDED, Radio41789_PlaylistManager.getStatus(r.app));
        assertEquals(Arrays.asList(4, "root", "storage", "cache", station.url("/track.wav")),
                Arrays.asList(expanded.size(), expanded.rootPath, expanded.storagePath, expanded.cachePath, expanded.fileUrl));
    }
}

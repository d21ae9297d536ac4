package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What only Radio72784 does (RadioScreenTest covers its shared jobs): its file track info takes the
 * tag reader's result apart itself, falling back to the row's title, and its manager's EXPAND carries
 * the staged list's description, image, order and repeat mode into the expanded one.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio72784Test extends ScreenTestBase {

    public Radio72784Test() {
        super(Radio72784_PlaylistManager.class, true);
    }

    private Activity open() {
        return r.open(Radio72784.class, new Intent(r.app, Radio72784.class));
    }

    /** The row's track info (RadioScreenTest.trackInfo): the shown title, artist, album, year and description. */
    private List<String> trackInfo(Activity a, int row) {
        List<String> info = new ArrayList<>(RadioScreenTest.trackInfo(r, a, row));
        info.remove(4);
        return info;
    }

    @Test
    public void aFileWithoutATitleTagShowsTheRowTitleWithItsTagsAndAnUnreadableOneTheTitleOnly() {
        String description = "A short track from the station's server.";
        DataSource file = DataSource.toDataSource(station.url("/track.wav"));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Activity a = open();
        assertEquals(Arrays.asList("Radio 72784 track", "Artist", null, "1999", description), trackInfo(a, 1));
        r.close(a);

        // The tag reader delivers no result at all for a file it can't open. (A fresh screen shows it:
        // Robolectric prepares a managed dialog only when it creates it.)
        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("unreadable"));
        assertEquals(Arrays.asList("Radio 72784 track", null, null, null, description), trackInfo(open(), 1));
    }

    @Test
    public void theManagerExpandsTheStagedListKeepingItsDetailsThenSavesAndLoadsIt() {
        Playlist staged = new Playlist.PlaylistExpander(Radio72784.class.getName(), "Radio72784/radio_playlist_4").build();
        staged.description = "The station";
        staged.imageUrl = "http://127.0.0.1:8765/logo.png";
        staged.order = Playlist.PlaylistOrder.SHUFFLE;
        staged.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Radio72784_PlaylistManager.setCurrentPlaylist(staged);

        expandTheArrays(Radio72784_PlaylistManager.class, true);

        Playlist expanded = Radio72784_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(staged.id, "Radio72784/radio_playlist_4", "The station", staged.imageUrl,
                Playlist.PlaylistOrder.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, "Radio 72784 live", "Radio 72784 track"),
                Arrays.asList(expanded.id, expanded.folder, expanded.description, expanded.imageUrl,
                        expanded.order, expanded.repeatMode, expanded.getItem(0).title, expanded.getItem(1).title));
        assertEquals(PlaylistStatus.SAVED, Radio72784_PlaylistManager.getStatus(r.app));

        Radio72784_PlaylistManager.setCurrentPlaylist(null);
        r.app.startService(Radio72784_PlaylistManager.createLoadIntent(r.app, "Radio72784_playlist.json"));
        r.run();
        assertEquals(PlaylistStatus.FRESH, Radio72784_PlaylistManager.getStatus(r.app));
        assertEquals(station.url("/track.wav"), Radio72784_PlaylistManager.getCurrentPlaylist().getUri(1));
    }
}

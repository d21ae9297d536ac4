/*
 * Opens Radio41785 through ScreenTestBase to read a row's track info, and drives
 * Radio41785_PlaylistManager directly: a current playlist is set, the screen's arrays are expanded
 * into it, and a load intent started as a service reads the list back from its JSON file.
 */
package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What Radio41785 alone does; its common jobs are in RadioScreenTest. Its list (a live stream and
 * a remote file) is built from its arrays before the service connects, and its share text and
 * context entries 11-19 are switched off, so its autoplay gate, share-text order and context case
 * 18 are not reached.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio41785Test extends ScreenTestBase {

    public Radio41785Test() {
        super(Radio41785_PlaylistManager.class, true);
    }

    @Test
    public void aFilesTrackInfoTitleIsItsTitleTagWithNoFallbackToTheRowTitle() {
        // The file has an artist tag but no title tag, so its title becomes "Untitled track" and
        // not the row's title.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://127.0.0.1:8765/track.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        Activity a = r.open(Radio41785.class, new Intent(r.app, Radio41785.class));

        // Entries are title, artist, three empty entries and the row's description.
        assertEquals(Arrays.asList("Untitled track", "Artist", null, null, null, "An audio file on the station's server."),
                RadioScreenTest.trackInfo(r, a, 1));
    }

    @Test
    public void aStreamWhoseLookupFailedIsNotLookedUpAgainEvenAfterRecreation() throws Exception {
        // The shared check gets the opened screen and the track info expected for its stream row
        // once the lookup has failed.
        checkAFailedLookupIsNotMadeAgainAfterRecreation(r.open(Radio41785.class, new Intent(r.app, Radio41785.class)),
                Arrays.asList("Radio 41785 live", null, null, null, null, "The station's live stream."));
    }

    @Test
    public void itsManagerExpandsTheArraysKeepingTheIndexRepeatAndOrderThenSavesAndLoadsTheList() throws Exception {
        // The list that is set has this screen's class name as id, index 1, ALL_TRACKS and
        // SHUFFLE; expansion must carry all of them over.
        Playlist base = PlaylistTest.remoteFiles(Radio41785.class.getName(), 2);
        // The name set here is what the expanded list reports as its folder.
        base.name = "Radio41785/radio_playlist_5";
        base.setCurrentIndex(1);
        base.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        base.order = Playlist.PlaylistOrder.SHUFFLE;
        Radio41785_PlaylistManager.setCurrentPlaylist(base);

        // Expansion replaces the items with the array titles, keeps the index, repeat mode and
        // order, and leaves the manager's status SAVED.
        expandTheArrays(Radio41785_PlaylistManager.class, true);

        Playlist expanded = Radio41785_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("Radio 41785 live", "Radio 41785 track", 1, Playlist.RepeatMode.ALL_TRACKS,
                        Playlist.PlaylistOrder.SHUFFLE, "Radio41785/radio_playlist_5"),
                Arrays.asList(expanded.getItem(0).title, expanded.getItem(1).title, expanded.getCurrentIndex(),
                        expanded.repeatMode, expanded.order, expanded.folder));
        assertEquals(PlaylistStatus.SAVED, Radio41785_PlaylistManager.getStatus(r.app));

        // The load runs as a service start; the current playlist afterwards is a new object
        // matching the expanded one, still at index 1, and the status is FRESH.
        r.app.startService(Radio41785_PlaylistManager.createLoadIntent(r.app, "Radio41785_playlist.json"));
        r.run();
        Playlist loaded = Radio41785_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(PlaylistStatus.FRESH, Radio41785_PlaylistManager.getStatus(r.app));
    }
}

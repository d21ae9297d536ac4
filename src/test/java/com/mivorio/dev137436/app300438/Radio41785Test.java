package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import station.StationServer;

/**
 * What Radio41785 alone does; its common jobs are in RadioScreenTest. Its list (a live stream and
 * a remote file) is built from its arrays before the service connects, and its share text and
 * context entries 11-19 are switched off, so its autoplay gate, share-text order and context case
 * 18 are not reached.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio41785Test {
    private static final String EXTRA = "com.mivorio.dev137436.app300438.PlaylistManager.extra.";

    private AppRunner r;
    private StationServer station;

    @Before
    public void setUp() throws Exception {
        station = AppRunner.startStation(AppRunner.STATION_PORT);
        r = new AppRunner();
        Radio41785_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        r.finish();
        station.stop();
    }

    /** Picks "Track info" in the row's context menu; returns the info dialog's texts, null for a hidden one. */
    private List<String> trackInfo(Activity a, int row) {
        ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        r.run();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        r.run();
        r.runUntil(() -> Integer.valueOf(2).equals(shadowOf(a).getLastShownDialogId()));
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) info.findViewById(id);
            shown.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return shown;
    }

    @Test
    public void aFilesTrackInfoTitleIsItsTitleTagWithNoFallbackToTheRowTitle() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://127.0.0.1:8765/track.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        Activity a = r.open(Radio41785.class, new Intent(r.app, Radio41785.class));

        assertEquals(Arrays.asList("Untitled track", "Artist", null, null, null, "An audio file on the station's server."),
                trackInfo(a, 1));
    }

    @Test
    public void aStreamWhoseLookupFailedIsNotLookedUpAgainEvenAfterRecreation() throws Exception {
        Activity a = r.open(Radio41785.class, new Intent(r.app, Radio41785.class));
        station.stop();
        List<String> titleOnly = Arrays.asList("Radio 41785 live", null, null, null, null, "The station's live stream.");
        assertEquals(titleOnly, trackInfo(a, 0));
        ShadowDialog.getLatestDialog().cancel();

        // The station is back, but the screen, recreated from its saved state, does not ask it.
        station = AppRunner.startStation(AppRunner.STATION_PORT);
        Activity again = r.controllerOf(a).recreate().get();
        r.run();
        assertEquals(titleOnly, trackInfo(again, 0));
    }

    @Test
    public void itsManagerExpandsTheArraysKeepingTheIndexRepeatAndOrderThenSavesAndLoadsTheList() throws Exception {
        Playlist base = PlaylistTest.remoteFiles(Radio41785.class.getName(), 2);
        base.name = "Radio41785/radio_playlist_5";
        base.setCurrentIndex(1);
        base.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        base.order = Playlist.PlaylistOrder.SHUFFLE;
        Radio41785_PlaylistManager.setCurrentPlaylist(base);
        String prefix = Radio41785_PlaylistManager.getActionPrefix();

        r.app.startService(new Intent(prefix + "action.EXPAND").setClass(r.app, Radio41785_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio41785_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio41785_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio41785_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio41785_track_types)
                .putExtra(EXTRA + "FILENAME", "Radio41785_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        r.run();

        Playlist expanded = Radio41785_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("Radio 41785 live", "Radio 41785 track", 1, Playlist.RepeatMode.ALL_TRACKS,
                        Playlist.PlaylistOrder.SHUFFLE, "Radio41785/radio_playlist_5"),
                Arrays.asList(expanded.getItem(0).title, expanded.getItem(1).title, expanded.getCurrentIndex(),
                        expanded.repeatMode, expanded.order, expanded.folder));
        assertEquals(PlaylistStatus.SAVED, Radio41785_PlaylistManager.getStatus(r.app));

        r.app.startService(Radio41785_PlaylistManager.createLoadIntent(r.app, "Radio41785_playlist.json"));
        r.run();
        Playlist loaded = Radio41785_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(PlaylistStatus.FRESH, Radio41785_PlaylistManager.getStatus(r.app));
    }
}

package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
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
 * What only Radio72784 does (RadioScreenTest covers its shared jobs): its file track info takes the
 * tag reader's result apart itself, falling back to the row's title, and its manager's EXPAND carries
 * the staged list's description, image, order and repeat mode into the expanded one.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio72784Test {
    private static final String ACTION = "com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.action.";
    private static final String EXTRA = "com.mivorio.dev137436.app300438.PlaylistManager.extra.";

    private AppRunner r;
    private StationServer station;

    @Before
    public void setUp() throws Exception {
        station = AppRunner.startStation(AppRunner.STATION_PORT);
        r = new AppRunner();
        Radio72784_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        r.finish();
        station.stop();
    }

    private Activity open() {
        return r.open(Radio72784.class, new Intent(r.app, Radio72784.class));
    }

    /** Opens the row's track info from its context menu; the shown title, artist, album, year and description. */
    private List<String> trackInfo(Activity a, int row) {
        ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        r.run();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        r.run();
        r.runUntil(() -> Integer.valueOf(2).equals(shadowOf(a).getLastShownDialogId()));
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text}) {
            TextView view = (TextView) info.findViewById(id);
            shown.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return shown;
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

        r.app.startService(new Intent(ACTION + "EXPAND").setClass(r.app, Radio72784_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio72784_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio72784_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio72784_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio72784_track_types)
                .putExtra(EXTRA + "FILENAME", "Radio72784_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        r.run();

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

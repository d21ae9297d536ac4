package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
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

/**
 * What Radio72782 alone does (RadioScreenTest covers the jobs it shares with the other screens):
 * an asset that can't be opened for its track info gets an alert, and its manager keeps the list's
 * repeat mode and order across EXPAND.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio72782Test {
    private static final String MANAGER = "com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev137436.app300438.PlaylistManager.extra.";

    private AppRunner r;

    @Before
    public void setUp() {
        r = new AppRunner();
        Radio72782_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        r.finish();
    }

    @Test
    public void anAssetThatCannotBeOpenedForItsTrackInfoGetsAnAlertNamingIt() {
        // The service holds this screen's list, which names an asset the app doesn't have: the
        // screen takes the service's list.
        r.audio.setPlaylist(new Playlist.PlaylistExpander(Radio72782.class.getName(), "Radio72782/radio_playlist_2")
                .expand(new String[]{"missing.wav"}, new String[]{"Missing"}, new String[]{"Gone."}, new String[]{"ASSET"}).build());
        Activity a = r.open(Radio72782.class, new Intent(r.app, Radio72782.class));

        ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        r.run();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        r.run();

        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("The audio file missing.wav does not exist.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(Integer.valueOf(3), shadowOf(a).getLastShownDialogId());
    }

    @Test
    public void theManagerKeepsTheRepeatModeAndOrderAcrossExpandThenSavesAndLoadsTheList() {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            filter.addAction(MANAGER + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(r.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
        // Staged as the screen's refresh stages it, with the player's modes.
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(Radio72782.class.getName(), "Radio72782/radio_playlist_2");
        base.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        base.order = Playlist.PlaylistOrder.SHUFFLE;
        Radio72782_PlaylistManager.setCurrentPlaylist(base.build());

        r.app.startService(new Intent(MANAGER + "action.EXPAND").setClass(r.app, Radio72782_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio72782_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio72782_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio72782_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio72782_track_types)
                .putExtra(EXTRA + "FILENAME", "Radio72782_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        r.run();
        Playlist expanded = Radio72782_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList(2, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistOrder.SHUFFLE),
                Arrays.asList(expanded.size(), expanded.repeatMode, expanded.order));

        r.app.startService(Radio72782_PlaylistManager.createLoadIntent(r.app, "Radio72782_playlist.json"));
        r.run();
        Playlist loaded = Radio72782_PlaylistManager.getCurrentPlaylist();
        assertEquals("broadcast.PLAYLIST_LOADED", broadcasts.get(2));
        assertTrue(loaded != expanded && loaded.matches(expanded));
    }
}

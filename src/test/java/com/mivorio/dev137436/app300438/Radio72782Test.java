package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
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
public class Radio72782Test extends ScreenTestBase {

    public Radio72782Test() {
        super(Radio72782_PlaylistManager.class, false);
    }

    @Test
    public void anAssetThatCannotBeOpenedForItsTrackInfoGetsAnAlertNamingIt() {
        // The service holds this screen's list, which names an asset the app doesn't have: the
        // screen takes the service's list.
        r.audio.setPlaylist(new Playlist.PlaylistExpander(Radio72782.class.getName(), "Radio72782/radio_playlist_2")
                .expand(new String[]{"missing.wav"}, new String[]{"Missing"}, new String[]{"Gone."}, new String[]{"ASSET"}).build());
        Activity a = r.open(Radio72782.class, new Intent(r.app, Radio72782.class));

        RadioScreenTest.askTrackInfo(r, a, 0);

        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("The audio file missing.wav does not exist.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(Integer.valueOf(3), shadowOf(a).getLastShownDialogId());
    }

    @Test
    public void theManagerKeepsTheRepeatModeAndOrderAcrossExpandThenSavesAndLoadsTheList() {
        List<String> broadcasts = broadcasts("com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.", false,
                "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // Staged as the screen's refresh stages it, with the player's modes.
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(Radio72782.class.getName(), "Radio72782/radio_playlist_2");
        base.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        base.order = Playlist.PlaylistOrder.SHUFFLE;
        Radio72782_PlaylistManager.setCurrentPlaylist(base.build());

        expandTheArrays(Radio72782_PlaylistManager.class, true);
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

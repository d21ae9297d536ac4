package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What Radio72781 does unlike the other screens (its shared jobs are in RadioScreenTest): its
 * autoplay gate. A list that reaches the screen after the audio service is bound plays the
 * AutoPlayTrack only if the service is preparing a track (or paused on another list), not if it
 * is stopped. Its file track info (title and description only: the tags read are not used) is
 * tested through its line in RadioScreenTest; its share text and context entry 18 are switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio72781Test extends ScreenTestBase {
    private static final String LIST = "Radio72781_playlist.json";

    public Radio72781Test() {
        super(Radio72781_PlaylistManager.class, false);
    }

    /**
     * Opens the screen to play track 1 while its manager is loading the saved list (the status it
     * stores for the others): the screen waits for the manager's list.
     */
    private Activity openWhileItsManagerLoads() {
        r.app.getSharedPreferences("com.mivorio.dev137436.app300438.Radio72781.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        Activity a = open(Radio72781.class, 1);
        assertNull(((RecyclerView) a.findViewById(R.id.recycler)).getAdapter());
        return a;
    }

    /** The manager's load ends; its list reaches the screen when the app runs on. */
    private void finishLoading() {
        Robolectric.buildIntentService(Radio72781_PlaylistManager.class,
                Radio72781_PlaylistManager.createLoadIntent(r.app, LIST)).create().handleIntent();
    }

    @Test
    public void aListFromItsManagerAutoPlaysOnlyWhileTheServiceIsPreparingATrack() throws Exception {
        Playlist saved = new Playlist.PlaylistExpander(Radio72781.class.getName(), "Radio72781/radio_playlist_1")
                .fromResources(r.app, R.array.Radio72781_track_files, R.array.Radio72781_track_titles,
                        R.array.Radio72781_track_descriptions, R.array.Radio72781_track_types).build();
        new Playlist.PlaylistLoader(saved).save(r.app, LIST);

        // The service is stopped: the list shows and nothing plays.
        Activity a = openWhileItsManagerLoads();
        finishLoading();
        r.run();
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycler)).getChildCount());
        assertTrue(r.audio.isStopped());
        r.close(a);

        // The service is still preparing another screen's track (its station does not answer):
        // this screen's track takes over.
        openWhileItsManagerLoads();
        Playlist another = PlaylistTest.remoteFiles("another screen", 2);
        DataSource silent = DataSource.toDataSource(another.getUri(0));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, source.equals(silent) ? -1 : 0));
        r.audio.setPlaylist(another);
        r.audio.onStartCommand(new Intent(AudioService.ACTION_PLAY), 0, 1);
        r.run();
        assertTrue(r.audio.isPreparing());
        finishLoading();
        r.run();
        assertTrue(r.audio.isPlaying());
        assertEquals("Radio 72781 track", r.audio.getCurrentItem().title);
    }
}

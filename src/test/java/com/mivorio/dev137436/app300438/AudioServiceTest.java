/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with play, pause, next,
 * stop and the conditional pause and resume actions, and checks the local broadcasts each action
 * produces, in order. setUp gives tracks 0 to 2 shadow media 1000 ms long, makes opening track 3
 * throw, installs a two-track playlist and records each broadcast as a short string. send runs a
 * command and then idles the main looper, so posted callbacks and broadcasts have run before
 * assertBroadcasts compares the record and clears it. Any check must therefore come after the
 * looper has been idled.
 */
package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String SCREEN = "com.mivorio.dev137436.app300438.Radio41781";
    private static final String B = "com.mivorio.dev137436.app300438.broadcast.";

    private final List<String> broadcasts = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Each of tracks 0, 1 and 2 lasts 1000 ms, so idling the looper for 1000 ms later plays a
        // track to its end.
        for (int i = 0; i < 3; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://station.invalid/" + i + ".wav"), new MediaInfo(1000, 0));
        // Track 3 gets an exception on opening instead of media info; only a playlist of four or
        // more tracks reaches it, as in the error test.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://station.invalid/3.wav"), new IOException("gone"));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The screens reach the service through its binder.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent(AudioService.ACTION_START))).serviceRef.get());
        // The screen class name is used as the playlist id, which the notification check below
        // relies on.
        playlist = PlaylistTest.remoteFiles(SCREEN, 2);
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter();
        // Only these six action suffixes are recorded; any other broadcast from the service is
        // invisible to the assertions.
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR", "PAUSED"})
            filter.addAction(B + action);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each key found overwrites extra, so an intent carrying several of these extras
                // is recorded with the last one in loop order.
                String extra = "";
                for (String key : new String[]{"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra("com.mivorio.dev137436.app300438.extra." + key))
                        extra = ":" + intent.getStringExtra("com.mivorio.dev137436.app300438.extra." + key);
                }
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app300438.extra.AUDIO_ITEM");
                broadcasts.add(intent.getAction().substring(B.length()) + extra + (item != null ? ":" + item.uri : ""));
            }
        }, filter);
    }

    /**
     * Passing -1 leaves EXTRA_TRACK_INDEX out, for actions that work on the current track.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        if (trackIndex != -1)
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        service.onStartCommand(intent, 0, 1);
        // Without this idle, state and position broadcasts that the service posts would not yet be
        // in the record.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcasts(String... expected) {
        // Both order and count must match exactly; clearing lets the next check start from an
        // empty record.
        assertEquals(Arrays.asList(expected), broadcasts);
        broadcasts.clear();
    }

    @Test
    public void playsPausesMovesOnAndStopsWithTheBroadcastsOfEach() {
        // A fresh start goes through Preparing before Playing, and the now-playing text here is
        // the track's URI.
        send(service.getPlayAction(), 0);
        assertBroadcasts("TRACK_CHANGED", "STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:http://station.invalid/0.wav",
                "STATE_CHANGED:Playing", "POSITION_CHANGED");
        assertTrue(service.isPlaying() && playlist.playbackState == AudioService.PlaybackState.Playing);
        // Foreground, with a notification that reopens the screen whose class is the playlist id.
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(SCREEN, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        // Pausing sends no TRACK_CHANGED, and resuming the same index sends only a state change,
        // not the prepare sequence.
        send(service.getPauseAction(), -1);
        assertBroadcasts("STATE_CHANGED:Paused", "POSITION_CHANGED");
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertBroadcasts("STATE_CHANGED:Playing");

        send(service.getNextAction(), -1);
        assertBroadcasts("TRACK_CHANGED", "STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:http://station.invalid/1.wav",
                "STATE_CHANGED:Playing", "POSITION_CHANGED");
        assertSame(playlist.getItem(1), service.getCurrentItem());

        // At the end of the last track ALL_TRACKS goes round to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // After next, track 1 is the last of two; idling for its full 1000 ms ends it, and
        // ALL_TRACKS wraps the playlist to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex());
        assertBroadcasts("TRACK_CHANGED", "STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:http://station.invalid/0.wav",
                "STATE_CHANGED:Playing", "POSITION_CHANGED");

        // Stop broadcasts an empty now-playing text, while getNowPlayingText returns the no_track
        // string; the position becomes -1 and foreground ends.
        send(service.getStopAction(), -1);
        assertBroadcasts("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:", "POSITION_CHANGED");
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPlayerErrorOrAnUnopenableTrackGivesError() {
        MediaInfo failing = new MediaInfo(1000, 0);
        // A server-died error with an IO extra is scheduled 100 ms into track 0, replacing the
        // media info setUp gave that URI.
        failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://station.invalid/0.wav"), failing);
        send(service.getPlayAction(), 0);
        // The start-up broadcasts are dropped so only those caused by the error are checked.
        broadcasts.clear();
        // Idling 200 ms passes the 100 ms error offset; the service stops, then reports the
        // error's what and extra codes, and clears its current item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertBroadcasts("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:", "POSITION_CHANGED", "ERROR:Playback error 100 (-1004)");
        assertNull(service.getCurrentItem());

        // A four-track list reaches index 3, whose opening throws; only ERROR is broadcast and the
        // service stays stopped.
        Playlist gone = PlaylistTest.remoteFiles(SCREEN, 4);
        service.setPlaylist(gone);
        send(service.getPlayAction(), 3);
        assertBroadcasts("ERROR:Cannot open http://station.invalid/3.wav");
        assertTrue(service.isStopped());
    }

    @Test
    public void pauseIfPlayingThenPlayIfPausedResumesThePausedItem() {
        send(service.getPlayAction(), 1);
        broadcasts.clear();
        // The first call pauses the playing track 1 and also sends PAUSED with its item; the
        // second finds nothing playing and sends nothing.
        send(AudioService.ACTION_PAUSE_IF_PLAYING, -1);
        assertBroadcasts("STATE_CHANGED:Paused", "POSITION_CHANGED", "PAUSED:http://station.invalid/1.wav");
        send(AudioService.ACTION_PAUSE_IF_PLAYING, -1);
        assertBroadcasts();

        Intent resume = new Intent(AudioService.ACTION_PLAY_IF_PAUSED, null, service, AudioService.class);
        resume.putExtra(AudioService.EXTRA_AUDIO_ITEM, playlist.getItem(0));
        // Item 0 is not the paused item, so the service stays paused.
        service.onStartCommand(resume, 0, 2);
        assertTrue(service.isPaused());
        // The item comes back through a parcel, as a copy.
        Parcel parcel = Parcel.obtain();
        // Resuming still works with a copy read back from a parcel, so the paused item is
        // recognised without being the same instance.
        playlist.getItem(1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        resume.putExtra(AudioService.EXTRA_AUDIO_ITEM, AudioItem.CREATOR.createFromParcel(parcel));
        service.onStartCommand(resume, 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertBroadcasts("STATE_CHANGED:Playing");
    }

    @Test
    public void aLoadedCopyOfThePlaylistTakesOverKeepingTheCurrentTrack() {
        send(service.getPlayAction(), 1);
        String[] files = {"http://station.invalid/1.wav", "http://station.invalid/0.wav", "http://station.invalid/2.wav"};
        // The same URLs in another order put the playing track 1.wav at index 0 of this list.
        Playlist loaded = new Playlist.PlaylistExpander(SCREEN, null).expand(files, files, new String[3], new String[]{"1", "1", "1"}).build();
        // An empty expanded list and a loaded list with another screen's id are both handed over;
        // neither replaces the current playlist.
        AudioService.onPlaylistExpanded(new Playlist.PlaylistExpander(SCREEN, null).build());
        AudioService.onPlaylistLoaded(PlaylistTest.remoteFiles("com.mivorio.dev137436.app300438.Radio41785", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());

        // With the matching id this list takes over, pointing at the track that was playing and
        // carrying the Playing state.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals(0, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, loaded.playbackState);
    }
}

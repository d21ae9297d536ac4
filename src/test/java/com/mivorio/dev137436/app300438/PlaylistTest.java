/*
 * Tests Playlist with its PlaylistExpander and PlaylistLoader: expanding playlist files fetched
 * from a local StationServer, cancelling an expansion from another thread, saving and loading
 * JSON, and how next and previous move at the ends of the list under each repeat mode and in
 * shuffle order. remoteFiles builds lists for other test classes too.
 */
package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import com.mivorio.dev137436.app300438.AudioItem.TrackType;
import com.mivorio.dev137436.app300438.Playlist.AdvanceReason;
import com.mivorio.dev137436.app300438.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app300438.Playlist.PlaylistLoader;
import com.mivorio.dev137436.app300438.Playlist.PlaylistOrder;
import com.mivorio.dev137436.app300438.Playlist.RepeatMode;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    static Playlist remoteFiles(String id, int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://station.invalid/" + i + ".wav";
            types[i] = "1";
        }
        return new PlaylistExpander(id, "Radio41781/radio_playlist_0").expand(files, files, new String[count], types).build();
    }

    @Test
    public void expandsPlsAndM3uFromTheStationAndFailsOnAnUnreachableOrCancelledOne() throws Exception {
        StationServer server = new StationServer(0, "Song").start();
        try {
            // The pls expands to two streams, the asset stays one entry, and the m3u expands to
            // two more, giving five items.
            String[] files = {server.url("/playlist.pls"), "a.mp3", server.url("/playlist.m3u")};
            PlaylistExpander expander = new PlaylistExpander("Radio41781", "Radio41781/radio_playlist_0");
            Playlist p = expander.expand(files, new String[]{"Station", "Asset", "M3U"}, new String[]{"d0", "d1", "d2"},
                    new String[]{"3", "ASSET", "remote_playlist"}).build();
            assertEquals(5, p.size());
            String[] uris = {server.url("/stream"), server.url("/stream2"), "a.mp3", server.url("/stream"), server.url("/stream2")};
            for (int i = 0; i < 5; i++)
                assertEquals(uris[i], p.getUri(i));
            // Item 1's title comes from the pls entry, not from the "Station" title given for that
            // row.
            assertEquals("Stand-in stream two", p.getItem(1).title);
            // Items expanded from the m3u keep the description of its input row.
            assertEquals("d2", p.getItem(4).description);
            assertTrue(p.getItem(3).trackType.isLiveStream());
            assertTrue(p.getItem(2).isAsset());
            assertEquals("Radio41781/radio_playlist_0", p.folder);

            // A playlist URL that never ends is cut off by cancel() from another thread.
            PlaylistExpander endless = new PlaylistExpander("Radio41781", null);
            Thread worker = new Thread(() -> endless.expand(new String[]{server.url("/stream")}, new String[1], new String[1], new String[]{"3"}));
            worker.start();
            // Waiting for a listener on the server means cancel is called only while expand is
            // reading the stream.
            while (server.getCurrentListeners() == 0)
                Thread.sleep(10);
            assertTrue(endless.isRunning());
            endless.cancel();
            // The 5000 ms limit keeps the test from hanging if cancel did not stop the read;
            // isAlive then tells which happened.
            worker.join(5000);
            assertFalse(worker.isAlive());
            assertTrue(endless.isCancelled());
            assertNull(endless.build());
        } finally {
            server.stop();
        }
        // The server is stopped here, so expansion fails and build gives null, while isCancelled
        // stays false, which separates a failure from a cancellation.
        PlaylistExpander unreachable = new PlaylistExpander("Radio41781", null);
        assertNull(unreachable.expand(new String[]{server.url("/playlist.pls")}, new String[1], new String[1], new String[]{"3"}).build());
        assertFalse(unreachable.isCancelled());
    }

    @Test
    public void savesAndLoadsJsonAndReportsAMissingFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = remoteFiles("com.mivorio.dev137436.app300438.Radio41781", 2);
        p.getItem(1).artist = "Artist";
        // The artist, current index and repeat mode set after building are saved too, and each is
        // checked after loading.
        p.setCurrentIndex(1);
        p.repeatMode = RepeatMode.ALL_TRACKS;
        new PlaylistLoader(p).save(context, "Radio41781_playlist.json");

        PlaylistLoader loader = new PlaylistLoader();
        // Taken before the load, so the loader's timestamp can be checked as recent.
        long before = System.currentTimeMillis();
        loader.load(context, "Radio41781_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        assertFalse(loader.hasFailed() || loader.isCancelled());
        // matches compares content, and loaded != p shows that loading built a new object.
        assertTrue(p.matches(loaded) && loaded != p);
        assertEquals("Radio41781/radio_playlist_0", loaded.folder);
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals(TrackType.REMOTE_FILE, loaded.getItem(1).trackType);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loader.timestamp > 0 && before - loader.timestamp < 60000);

        PlaylistLoader missing = new PlaylistLoader();
        try {
            // No file of this name was saved, so load throws FileNotFoundException and marks the
            // loader as failed; fail() runs only if nothing is thrown.
            missing.load(context, "Radio41785_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }
    }

    @Test
    public void nextAndPreviousAtBothEndsFollowTheRepeatMode() {
        Playlist p = remoteFiles("Radio41781", 3);
        for (RepeatMode mode : RepeatMode.values()) {
            p.repeatMode = mode;
            p.setCurrentIndex(2);
            // At the last track after TRACK_ENDED, OFF leaves no current track (-1), ONE_TRACK
            // stays at 2, and ALL_TRACKS wraps to 0.
            p.next(AdvanceReason.TRACK_ENDED);
            assertEquals(mode.name(), mode == RepeatMode.OFF ? -1 : mode == RepeatMode.ONE_TRACK ? 2 : 0, p.getCurrentIndex());
            p.setCurrentIndex(2);
            // A manual next at the end wraps only under ALL_TRACKS; ONE_TRACK does not repeat on a
            // manual skip and gives -1.
            p.next(AdvanceReason.MANUAL);
            assertEquals(mode.name(), mode == RepeatMode.ALL_TRACKS ? 0 : -1, p.getCurrentIndex());
            p.setCurrentIndex(0);
            // Only ALL_TRACKS makes previous at the first track wrap to 2; otherwise it stays at
            // 0.
            p.previous();
            assertEquals(mode.name(), mode == RepeatMode.ALL_TRACKS ? 2 : 0, p.getCurrentIndex());
            p.setCurrentIndex(1);
            // In the middle of the list, next moves by one whatever the mode.
            p.next(AdvanceReason.MANUAL);
            assertEquals(2, p.getCurrentIndex());
        }
    }

    @Test
    public void shufflePlaysEveryTrackOnceARoundAndGoesBackTheSameWay() {
        Playlist p = remoteFiles("Radio41781", 5);
        p.order = PlaylistOrder.SHUFFLE;
        int[] round = new int[5];
        Set<Integer> seen = new HashSet<Integer>();
        // Five manual nexts must give five distinct indices, a whole round with no repeat.
        for (int i = 0; i < 5; i++) {
            p.next(AdvanceReason.MANUAL);
            round[i] = p.getCurrentIndex();
            seen.add(round[i]);
        }
        assertEquals(5, seen.size());
        // previous retraces the round in reverse, from round[3] back to round[0].
        for (int i = 3; i >= 0; i--) {
            p.previous();
            assertEquals(round[i], p.getCurrentIndex());
        }
        p.setCurrentIndex(round[4]);
        // Past the end of the round, with the repeat mode as built, there is no current track.
        p.next(AdvanceReason.MANUAL);
        assertEquals(-1, p.getCurrentIndex());
        // ALL_TRACKS starts a new round, not with the track just played.
        p.setCurrentIndex(round[4]);
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.next(AdvanceReason.TRACK_ENDED);
        assertTrue(p.isValidIndex(p.getCurrentIndex()) && p.getCurrentIndex() != round[4]);
    }
}

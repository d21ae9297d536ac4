package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import station.StationServer;

/**
 * What Radio41788 does that the other screens' tests don't cover (its shared jobs are in
 * RadioScreenTest): its autoplay gate, and its file track info when the tags can't be read.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio41788Test {
    private AppRunner r;
    private StationServer station;

    @Before
    public void setUp() throws Exception {
        station = AppRunner.startStation(AppRunner.STATION_PORT);
        r = new AppRunner();
        Radio41788_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        r.finish();
        station.stop();
    }

    private Activity open(int autoPlayTrack) {
        return r.open(Radio41788.class, new Intent(r.app, Radio41788.class).putExtra("AutoPlayTrack", autoPlayTrack));
    }

    @Test
    public void autoPlayLeavesAnotherListPlayingButStartsOverItWhilePaused() {
        Playlist other = PlaylistTest.remoteFiles("another screen", 2);
        r.audio.setPlaylist(other);
        r.audio.onStartCommand(new Intent(r.audio.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        r.run();

        r.close(open(1));
        assertTrue(r.audio.isPlaying());
        assertSame(other.getItem(0), r.audio.getCurrentItem());

        r.audio.onStartCommand(new Intent(r.audio.getPauseAction()), 0, 2);
        Activity a = open(1);
        assertTrue(r.audio.isPlaying());
        assertSame(RadioScreenTest.item(a, 1), r.audio.getCurrentItem());
    }

    @Test
    public void trackInfoOfAFileWhoseTagsCantBeReadShowsItsTitleAndDescription() {
        Activity a = open(-1);
        AudioItem file = RadioScreenTest.item(a, 1);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.uri), new IllegalArgumentException("unreadable"));

        assertEquals(Arrays.asList("Tone", null, null, null, null, file.description), RadioScreenTest.trackInfo(r, a, 1));
    }
}

package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What Radio41788 does that the other screens' tests don't cover (its shared jobs are in
 * RadioScreenTest): its autoplay gate, and its file track info when the tags can't be read.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio41788Test extends ScreenTestBase {

    public Radio41788Test() {
        super(Radio41788_PlaylistManager.class, true);
    }

    @Test
    public void autoPlayLeavesAnotherListPlayingButStartsOverItWhilePaused() {
        checkAutoPlayLeavesAnotherListPlayingButStartsOverItWhilePaused(Radio41788.class);
    }

    @Test
    public void trackInfoOfAFileWhoseTagsCantBeReadShowsItsTitleAndDescription() {
        Activity a = open(Radio41788.class, -1);
        AudioItem file = RadioScreenTest.item(a, 1);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.uri), new IllegalArgumentException("unreadable"));

        assertEquals(Arrays.asList("Tone", null, null, null, null, file.description), RadioScreenTest.trackInfo(r, a, 1));
    }
}

package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What Radio72783 does that the other screens don't; its shared jobs are in RadioScreenTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio72783Test extends ScreenTestBase {
    private static final String FILE = "http://127.0.0.1:8765/track.wav";

    public Radio72783Test() {
        super(null, true);
    }

    /**
     * Opens the screen, asks for the track info of its file row (RadioScreenTest.trackInfo), and
     * returns the shown title, artist, album and description.
     */
    private List<String> fileInfo() {
        Activity a = r.open(Radio72783.class, new Intent(r.app, Radio72783.class));
        List<String> info = RadioScreenTest.trackInfo(r, a, 1);
        r.close(a);
        return Arrays.asList(info.get(0), info.get(1), info.get(2), info.get(5));
    }

    @Test
    public void aFileInfoTakesItsTitleFromTheTagsAloneAndTheTrackOnlyWhenTheFileCantBeRead() {
        // Tags without a title: the tags' missing title is shown as such, not replaced by the row's.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        assertEquals(Arrays.asList("Untitled track", "Artist", null, null), fileInfo());

        // An unreadable file: the track's own title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE), new IllegalArgumentException("unreadable"));
        assertEquals(Arrays.asList("Radio 72783 track", null, null, "A short recording from the station."), fileInfo());
    }
}

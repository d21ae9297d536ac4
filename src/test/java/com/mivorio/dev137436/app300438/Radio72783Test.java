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
 * What Radio72783 does that the other screens don't; its shared jobs are in RadioScreenTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio72783Test {
    private static final String FILE = "http://127.0.0.1:8765/track.wav";

    private AppRunner r;
    private StationServer station;

    @Before
    public void setUp() throws Exception {
        station = AppRunner.startStation(AppRunner.STATION_PORT);
        r = new AppRunner();
    }

    @After
    public void tearDown() {
        r.finish();
        station.stop();
    }

    /** Opens the screen, asks for the track info of its file row, and returns the shown sections. */
    private List<String> fileInfo() {
        Activity a = r.open(Radio72783.class, new Intent(r.app, Radio72783.class));
        ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        r.run();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        r.runUntil(() -> Integer.valueOf(2).equals(shadowOf(a).getLastShownDialogId()));
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.description_text}) {
            TextView view = (TextView) info.findViewById(id);
            shown.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        r.close(a);
        return shown;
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

package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import station.StationServer;

/**
 * What Radio41786 alone does; its jobs shared with the other screens are tested by
 * RadioScreenTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio41786Test {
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

    /** Picks "Track info" in the row's context menu; returns the info's title and stream status (null when hidden). */
    private List<String> trackInfo(Activity a, int row) {
        ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        r.run();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        r.run();
        r.runUntil(() -> Integer.valueOf(2).equals(shadowOf(a).getLastShownDialogId()));
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        TextView status = (TextView) info.findViewById(R.id.shoutcast_text);
        return Arrays.asList(((TextView) info.findViewById(R.id.title_text)).getText().toString(),
                status.getVisibility() == View.VISIBLE ? status.getText().toString() : null);
    }

    @Test
    public void aStreamWhoseStatusLookupFailedIsNotAskedAgain() throws Exception {
        Activity a = r.open(Radio41786.class, new Intent(r.app, Radio41786.class));
        station.stop();
        assertEquals(Arrays.asList("Radio 41786 live", null), trackInfo(a, 0));

        // The station is back, but the screen, turned meanwhile, remembers the stream whose
        // lookup failed and shows its title only.
        station = AppRunner.startStation(AppRunner.STATION_PORT);
        Activity turned = r.controllerOf(a).recreate().get();
        r.run();
        assertEquals(Arrays.asList("Radio 41786 live", null), trackInfo(turned, 0));
    }
}

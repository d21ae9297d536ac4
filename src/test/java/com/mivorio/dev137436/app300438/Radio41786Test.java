package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What Radio41786 alone does; its jobs shared with the other screens are tested by
 * RadioScreenTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio41786Test extends ScreenTestBase {

    public Radio41786Test() {
        super(null, true);
    }

    /** The row's track info (RadioScreenTest.trackInfo): its title and stream status (null when hidden). */
    private List<String> trackInfo(Activity a, int row) {
        List<String> info = RadioScreenTest.trackInfo(r, a, row);
        return Arrays.asList(info.get(0), info.get(4));
    }

    @Test
    public void aStreamWhoseStatusLookupFailedIsNotAskedAgain() throws Exception {
        Activity a = r.open(Radio41786.class, new Intent(r.app, Radio41786.class));
        station.stop();
        assertEquals(Arrays.asList("Radio 41786 live", null), trackInfo(a, 0));

        // The station is back, but the screen, turned meanwhile, remembers the stream whose
        // lookup failed and shows its title only.
        station = AppRunner.startStation(AppRunner.STATION_PORT);
        assertEquals(Arrays.asList("Radio 41786 live", null), trackInfo(r.recreate(a), 0));
    }
}

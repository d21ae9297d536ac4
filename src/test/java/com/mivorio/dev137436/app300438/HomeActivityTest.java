/*
 * Opens HomeActivity the way the launcher does, after checking that the package's launch intent
 * names it, and checks that its list shows the radio_screen_titles entries in order with the
 * Radio41781 title in the first row. A click on row 0 must start the Radio41781 screen.
 */
package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private HomeActivity openFromLauncher() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent resolving to HomeActivity is the check that it is the launcher entry.
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume, so the list has laid out the row views that
        // getChildAt(0) reads.
        return Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
    }

    @Test
    public void launcherOpensTheHomeScreenListingTheScreensByTitle() {
        ListView list = (ListView) openFromLauncher().findViewById(R.id.screen_list);

        String[] shown = new String[list.getCount()];
        for (int i = 0; i < shown.length; i++)
            shown[i] = (String) list.getItemAtPosition(i);
        assertArrayEquals(app.getResources().getStringArray(R.array.radio_screen_titles), shown);
        assertEquals(app.getString(R.string.Radio41781_activity_title),
                ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void tappingAnEntryOpensItsScreen() {
        HomeActivity home = openFromLauncher();

        shadowOf((ListView) home.findViewById(R.id.screen_list)).performItemClick(0);

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev137436.app300438.Radio41781", started.getComponent().getClassName());
    }
}

package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import station.StationServer;

/**
 * What the screen tests (RadioScreenTest, the screens' own test classes, StartApp) start from:
 * before each test the stations' stand-in on port 8765, where the screens' track arrays point, and
 * an AppRunner, with no playlist staged in the screen's manager (it is static); after it, both
 * ended. A test that stops the stand-in may start it again in station. Also the helpers that
 * several of these classes use.
 */
public abstract class ScreenTestBase {
    static final String EXTRA = "com.mivorio.dev137436.app300438.PlaylistManager.extra.";

    AppRunner r;
    StationServer station;
    private final Class<? extends IntentService> manager;
    private final boolean withStation;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    /**
     * The manager whose staged playlist each test starts without (null: none is cleared), and
     * whether the stations' stand-in runs.
     */
    ScreenTestBase(Class<? extends IntentService> manager, boolean withStation) {
        this.manager = manager;
        this.withStation = withStation;
    }

    @Before
    public void setUp() throws Exception {
        if (withStation)
            station = AppRunner.startStation(AppRunner.STATION_PORT);
        r = new AppRunner();
        if (manager != null) {
            Method stage = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            stage.setAccessible(true);
            stage.invoke(null, (Playlist) null);
        }
    }

    @After
    public void tearDown() {
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(r.app).unregisterReceiver(receiver);
        r.finish();
        if (station != null)
            station.stop();
    }

    /** Opens the screen with the AutoPlayTrack extra. */
    Activity open(Class<? extends Activity> screen, int autoPlayTrack) {
        return r.open(screen, new Intent(r.app, screen).putExtra("AutoPlayTrack", autoPlayTrack));
    }

    /**
     * Opens the screen on a fresh saved list of these tracks (its RadioNNNNN_playlist.json, the
     * list's folder given), which its manager loads.
     */
    Activity openSaved(Class<? extends Activity> screen, String folder, String[] files, String[] titles, String[] descriptions,
            String... types) throws IOException {
        Playlist saved = new Playlist.PlaylistExpander(screen.getName(), folder).expand(files, titles, descriptions, types).build();
        new Playlist.PlaylistLoader(saved).save(r.app, screen.getSimpleName() + "_playlist.json");
        return r.open(screen, new Intent(r.app, screen));
    }

    /**
     * Has the screen's manager EXPAND the screen's track arrays (RadioNNNNN_track_files, ...) into
     * the staged playlist and, when asked, save the result in RadioNNNNN_playlist.json; lets the app
     * run.
     */
    void expandTheArrays(Class<? extends IntentService> manager, boolean save) {
        String name = manager.getSimpleName().replace("_PlaylistManager", "");
        Intent expand = new Intent("com.mivorio.dev137436.app300438." + name + ".PlaylistManager.action.EXPAND").setClass(r.app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", array(name + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(name + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(name + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(name + "_track_types"));
        if (save)
            expand.putExtra(EXTRA + "FILENAME", name + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        r.app.startService(expand);
        r.run();
    }

    private int array(String name) {
        return r.app.getResources().getIdentifier(name, "array", r.app.getPackageName());
    }

    /**
     * The manager's local broadcasts of these names (managerPrefix + "broadcast." + name) from now to
     * the end of the test, in order, each as "broadcast.NAME", followed by " " and the status it
     * carries when withStatus.
     */
    List<String> broadcasts(String managerPrefix, boolean withStatus, String... names) {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String b : names)
            filter.addAction(managerPrefix + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String b = intent.getAction().substring(managerPrefix.length());
                broadcasts.add(withStatus ? b + " " + intent.getStringExtra(EXTRA + "STATUS") : b);
            }
        };
        LocalBroadcastManager.getInstance(r.app).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return broadcasts;
    }

    /**
     * The autoplay gate of the screens that start the AutoPlayTrack over another screen's list: a
     * list that plays is left playing, one that is paused is played over.
     */
    void checkAutoPlayLeavesAnotherListPlayingButStartsOverItWhilePaused(Class<? extends Activity> screen) {
        Playlist other = PlaylistTest.remoteFiles("another screen", 2);
        r.audio.setPlaylist(other);
        r.audio.onStartCommand(new Intent(r.audio.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        r.run();

        r.close(open(screen, 1));
        assertTrue(r.audio.isPlaying());
        assertSame(other.getItem(0), r.audio.getCurrentItem());

        r.audio.onStartCommand(new Intent(r.audio.getPauseAction()), 0, 2);
        Activity a = open(screen, 1);
        assertTrue(r.audio.isPlaying());
        assertSame(RadioScreenTest.item(a, 1), r.audio.getCurrentItem());
    }

    /**
     * With the station down, the stream of row 0 shows the given title-only track info; the station
     * back, the screen, recreated from its saved state, does not ask it.
     */
    void checkAFailedLookupIsNotMadeAgainAfterRecreation(Activity a, List<String> titleOnly) throws Exception {
        station.stop();
        assertEquals(titleOnly, RadioScreenTest.trackInfo(r, a, 0));
        ShadowDialog.getLatestDialog().cancel();

        station = AppRunner.startStation(AppRunner.STATION_PORT);
        assertEquals(titleOnly, RadioScreenTest.trackInfo(r, r.recreate(a), 0));
    }
}

/*
 * Runs every test once per Screen from screens(), so each shared job is checked on every radio
 * screen. Each run drives the screen through its views, menus and dialogs with the AppRunner r,
 * then reads the outcome from the audio service r.audio, the manager's STATUS preference and the
 * saved list file. The Screen flags pick which expected values a test asserts. The static helpers
 * trackInfo, askTrackInfo and trackInfoShowsNothing take the runner as a parameter, so any test
 * holding an AppRunner can call them. In each helper the context menu must be answered before the
 * wait for a dialog begins.
 */
package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The radio screens' jobs, each screen reached the way the user reaches it (from the home screen,
 * or by its intent) with its playlist manager and the audio service joined as on a device, and the
 * stations' stand-in on port 8765, where the screens' track arrays point. Each screen in the build
 * has a line in screens(); what is its own alone goes in a test class of its own.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreenTest extends ScreenTestBase {

    /**
     * A radio screen as these tests see it. Its arrays, saved-list file, manager actions and
     * preferences are named after its class (RadioNNNNN_track_files, RadioNNNNN_playlist.json, ...).
     */
    static final class Screen {
        /**
         * The activity class: opened by intent, and compared with the class the home screen
         * actually starts.
         */
        final Class<? extends MivorioActivity> type;
        /**
         * Passed to ScreenTestBase and used as the target class of each action intent sent to the
         * manager.
         */
        final Class<? extends IntentService> manager;
        /**
         * String resource compared with the activity's shown title.
         */
        final int title;
        /** Its arrays hold a remote playlist, which the manager expands (and saves). */
        final boolean expandable;
        /** The rows' titles once the list is there (expanded, for an expandable screen). */
        final String[] rows;
        /**
         * A live stream's row, and a file's row: an asset, with its path below assets/, or a remote
         * file (asset null).
         */
        final int streamRow;
        /**
         * Row index used for the file tests and as the AutoPlayTrack row in autoplay tests.
         */
        final int fileRow;
        /**
         * When not null, the tag test registers its tags against a descriptor opened on this asset
         * instead of against the row's uri.
         */
        final String asset;
        /** Whether the tags come with the track's description (else with the tags' own: none). */
        boolean tagsWithDescription = true;
        /** Whether, with the tags, the title shown is the tag's (else the row's own title). */
        boolean showsTagTitle = true;
        /** Whether a stream whose status page can't be fetched gets its title-only info (else none). */
        boolean infoWithoutStatus = true;

        /**
         * The three behaviour flags start true; only the chaining methods below turn them off.
         */
        Screen(Class<? extends MivorioActivity> type, Class<? extends IntentService> manager, int title,
                boolean expandable, String[] rows, int streamRow, int fileRow, String asset) {
            this.type = type;
            this.manager = manager;
            this.title = title;
            this.expandable = expandable;
            this.rows = rows;
            this.streamRow = streamRow;
            this.fileRow = fileRow;
            this.asset = asset;
        }

        /**
         * Each switch clears one flag and returns this, so it can be chained onto the constructor
         * call in screens().
         */
        Screen tagsWithoutDescription() {
            tagsWithDescription = false;
            return this;
        }

        Screen tagsUnderTheRowTitle() {
            showsTagTitle = false;
            return this;
        }

        Screen noInfoWithoutStatus() {
            infoWithoutStatus = false;
            return this;
        }

        String name() {
            return type.getSimpleName();
        }

        /**
         * Ends with a dot so callers can append "action.EXPAND" and similar; status() strips the
         * dot to get the preferences name, e.g. "...Radio41781.PlaylistManager." becomes
         * "...Radio41781.PlaylistManager".
         */
        String managerPrefix() {
            return "com.mivorio.dev137436.app300438." + name() + ".PlaylistManager.";
        }

        /**
         * The runner's name pattern "{0}" uses this, so each run is labelled with the screen's
         * simple class name.
         */
        @Override
        public String toString() {
            return name();
        }
    }

    /**
     * Thirteen one-element rows, each holding one Screen; the runner builds one RadioScreenTest
     * per row. Expandable screens list four rows, which match their arrays once expanded; the
     * others list two.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {new Screen(Radio41781.class, Radio41781_PlaylistManager.class, R.string.Radio41781_activity_title, true,
                        new String[]{"Radio 41781 live", "Chime", "Stand-in stream one", "Stand-in stream two"},
                        0, 1, "Radio41781/radio_playlist_0/chime.wav")},
                {new Screen(Radio72781.class, Radio72781_PlaylistManager.class, R.string.Radio72781_activity_title, false,
                        new String[]{"Radio 72781 live", "Radio 72781 track"}, 0, 1, null).tagsUnderTheRowTitle()},
                {new Screen(Radio72782.class, Radio72782_PlaylistManager.class, R.string.Radio72782_activity_title, false,
                        new String[]{"Radio 72782 live", "Radio 72782 track"}, 0, 1, null).tagsUnderTheRowTitle()},
                {new Screen(Radio72783.class, Radio72783_PlaylistManager.class, R.string.Radio72783_activity_title, false,
                        new String[]{"Radio 72783 live", "Radio 72783 track"}, 0, 1, null).tagsWithoutDescription()},
                {new Screen(Radio72784.class, Radio72784_PlaylistManager.class, R.string.Radio72784_activity_title, false,
                        new String[]{"Radio 72784 live", "Radio 72784 track"}, 0, 1, null)},
                {new Screen(Radio41785.class, Radio41785_PlaylistManager.class, R.string.Radio41785_activity_title, false,
                        new String[]{"Radio 41785 live", "Radio 41785 track"}, 0, 1, null)},
                {new Screen(Radio41786.class, Radio41786_PlaylistManager.class, R.string.Radio41786_activity_title, false,
                        new String[]{"Radio 41786 live", "Station jingle"}, 0, 1, null).tagsUnderTheRowTitle()},
                {new Screen(Radio41787.class, Radio41787_PlaylistManager.class, R.string.Radio41787_activity_title, true,
                        new String[]{"Radio 41787 live", "Tone", "Stand-in stream one", "Stand-in stream two"},
                        0, 1, null).tagsUnderTheRowTitle()},
                {new Screen(Radio41788.class, Radio41788_PlaylistManager.class, R.string.Radio41788_activity_title, true,
                        new String[]{"Radio 41788 live", "Tone", "Stand-in stream one", "Stand-in stream two"},
                        0, 1, null).tagsUnderTheRowTitle()},
                {new Screen(Radio41789.class, Radio41789_PlaylistManager.class, R.string.Radio41789_activity_title, true,
                        new String[]{"Radio 41789 live", "Radio 41789 track", "Stand-in stream one", "Stand-in stream two"},
                        0, 1, null).noInfoWithoutStatus()},
                {new Screen(Radio41790.class, Radio41790_PlaylistManager.class, R.string.Radio41790_activity_title, true,
                        new String[]{"Radio 41790 live", "Tone", "Stand-in stream one", "Stand-in stream two"},
                        0, 1, null).tagsUnderTheRowTitle()},
                {new Screen(Radio41791.class, Radio41791_PlaylistManager.class, R.string.Radio41791_activity_title, true,
                        new String[]{"Radio 41791 live", "Tone", "Stand-in stream one", "Stand-in stream two"},
                        0, 1, null).tagsUnderTheRowTitle()},
                {new Screen(Radio41792.class, Radio41792_PlaylistManager.class, R.string.Radio41792_activity_title, true,
                        new String[]{"Radio 41792 live", "Tone", "Stand-in stream one", "Stand-in stream two"}, 0, 1, null)},
        });
    }

    /**
     * The screen for this run, fixed for every test in the instance.
     */
    private final Screen screen;

    /**
     * Hands the screen's manager on to ScreenTestBase before any test opens the screen.
     */
    public RadioScreenTest(Screen screen) {
        super(screen.manager, true);
        this.screen = screen;
    }

    /**
     * Opens the screen with a plain intent: no extras, so nothing is autoplayed.
     */
    private Activity open() {
        return r.open(screen.type, new Intent(r.app, screen.type));
    }

    /**
     * A missing STATUS reads as "UNKNOWN"; valueOf throws IllegalArgumentException for any stored
     * name that is not a PlaylistStatus constant.
     */
    private PlaylistStatus status() {
        return PlaylistStatus.valueOf(r.app.getSharedPreferences(screen.managerPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE)
                .getString("STATUS", "UNKNOWN"));
    }

    /**
     * The path inside the app's files directory where the manager saves the list; the file may not
     * exist.
     */
    private File savedList() {
        return r.app.getFileStreamPath(screen.name() + "_playlist.json");
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    /**
     * Counts only laid-out child views, not adapter items, and reads each one's row_title in
     * screen order.
     */
    private static String[] rows(Activity a) {
        RecyclerView list = list(a);
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
        return titles;
    }

    /** The play state the row shows ("Play", "Pause", "Stop"); null for a row that is not current. */
    private static String rowState(Activity a, int row) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // needs the row on screen. A hidden state view yields null.
        View state = list(a).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_state);
        return state.getVisibility() == View.VISIBLE ? state.getContentDescription().toString() : null;
    }

    static AudioItem item(Activity a, int row) {
        // Assumes the list already has its AudioListAdapter; before the list arrives getAdapter()
        // is null.
        return ((AudioListAdapter) list(a).getAdapter()).getItem(row);
    }

    private void tapRow(Activity a, int row) {
        // r.run() after each click lets the posted work and service calls finish before the caller
        // asserts.
        list(a).findViewHolderForAdapterPosition(row).itemView.performClick();
        r.run();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        r.run();
    }

    private void menu(Activity a, int id) {
        // Goes through the options menu just as a menu tap would, then runs the posted work.
        shadowOf(a).getOptionsMenu().performIdentifierAction(id, 0);
        r.run();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Long-presses the row, picks "Track info" in its context menu and waits for the info dialog;
     * returns the dialog's shown sections: title, artist, album, year, stream, description (null
     * for a hidden one).
     */
    private List<String> trackInfo(Activity a, int row) {
        // Delegates to the static form with this instance's runner.
        return trackInfo(r, a, row);
    }

    /**
     * Waits until dialog id 2 (the info dialog) has been shown, so a slow lookup still counts. The
     * result always has six entries in a fixed order; e.g. a stream row gives title with song,
     * three nulls, the status block, then the description.
     */
    static List<String> trackInfo(AppRunner r, Activity a, int row) {
        askTrackInfo(r, a, row);
        // The wait ends on the last shown id, not on dialog 3 closing.
        r.runUntil(() -> Integer.valueOf(2).equals(shadowOf(a).getLastShownDialogId()));
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) info.findViewById(id);
            // A section counts only while VISIBLE; a hidden section is recorded as null, so the
            // size stays six.
            shown.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return shown;
    }

    /** Long-presses the row and picks "Track info". */
    static void askTrackInfo(AppRunner r, Activity a, int row) {
        // The long press opens the row's context menu as an AlertDialog. The checks below prove it
        // belongs to this row and that entry 0 is "Track info" before it is clicked.
        list(a).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        r.run();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(item(a, row).title, shadowOf(menu).getTitle().toString());
        assertEquals("Track info", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        r.run();
    }

    /** Asks the row's track info, and checks that the lookup's progress dialog goes with no info shown. */
    static void trackInfoShowsNothing(AppRunner r, Activity a, int row) {
        // Waits for dialog 3, the lookup's progress dialog, to be dropped. If the last shown id is
        // then still 3, the info dialog 2 was never shown.
        askTrackInfo(r, a, row);
        // (Robolectric's removeDialog forgets the dialog without closing it.)
        r.runUntil(() -> shadowOf(a).getDialogById(3) == null);
        assertEquals(Integer.valueOf(3), shadowOf(a).getLastShownDialogId());
    }

    @Test
    public void opensFromTheHomeScreenWithItsListLoadedExpandedAndSaved() {
        // Reaches the screen the user's way: opens home, then launches the entry that has this
        // class name.
        Activity a = r.openFromHome(r.openHome(), screen.type.getName());

        assertSame(screen.type, a.getClass());
        assertEquals(r.app.getString(screen.title), a.getTitle().toString());
        assertArrayEquals(screen.rows, rows(a));
        // The refresh item exists only on expandable screens.
        assertEquals(screen.expandable, shadowOf(a).getOptionsMenu().findItem(R.id.refresh) != null);
        // No saved list: the manager's LOAD found none, so the screen had the list expanded, then saved.
        assertEquals(screen.expandable ? PlaylistStatus.SAVED : PlaylistStatus.UNKNOWN, status());
        assertEquals(screen.expandable, savedList().exists());
    }

    @Test
    public void upGoesBackToTheHomeScreen() {
        AppCompatActivity a = (AppCompatActivity) open();
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(a).clickMenuItem(android.R.id.home);

        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void autoPlaysTheTrackOfTheAutoPlayTrackExtra() {
        // The second argument is the AutoPlayTrack row; the screen should start that row as soon
        // as it opens.
        Activity a = open(screen.type, screen.fileRow);

        assertTrue(r.audio.isPlaying());
        assertSame(item(a, screen.fileRow), r.audio.getCurrentItem());
        assertEquals("Play", rowState(a, screen.fileRow));

        // Recreated, as on a rotation, the screen does not start that track again.
        tapRow(a, screen.streamRow);
        // After the stream row is tapped, recreation must keep the stream current; if the extra
        // were applied again, the file row would start instead.
        r.recreate(a);
        assertEquals(screen.rows[screen.streamRow], r.audio.getCurrentItem().title);
    }

    @Test
    public void tappingARowPlaysItWithItsTitleTimeAndRowState() {
        Activity a = open();

        tapRow(a, screen.streamRow);
        // 2100 ms is just over two seconds of play, so the clock should read 0:02.
        r.runFor(Duration.ofMillis(2100));

        assertTrue(r.audio.isPlaying());
        assertSame(item(a, screen.streamRow), r.audio.getCurrentItem());
        assertEquals(screen.rows[screen.streamRow], text(a, R.id.track_title));
        assertEquals("0:02", text(a, R.id.time_current));
        assertEquals("Play", rowState(a, screen.streamRow));
        assertNull(rowState(a, screen.fileRow));
    }

    @Test
    public void playPauseAndStopFromTheButtonsAndTheMenuWithTheTimeBlinkingWhilePaused() {
        Activity a = open();
        tapRow(a, screen.streamRow);
        View time = a.findViewById(R.id.time_current);

        // Pause hides the pause button and shows play, and the row state becomes "Pause".
        click(a, R.id.pause);
        assertTrue(r.audio.isPaused());
        assertEquals("Pause", rowState(a, screen.streamRow));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        List<Integer> blinks = new ArrayList<>();
        // Each reading is taken before its 500 ms step, so the samples fall at 0, 500 and 1000 ms.
        // The time view is hidden right after pause and then flips every half second.
        for (int i = 0; i < 3; i++, r.runFor(Duration.ofMillis(500)))
            blinks.add(time.getVisibility());
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), blinks);

        click(a, R.id.play);
        assertTrue(r.audio.isPlaying());
        // After resuming, a full second passes and the time must stay visible, so blinking has
        // stopped.
        r.runFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

        click(a, R.id.stop);
        assertTrue(r.audio.isStopped());
        assertEquals("Stop", rowState(a, screen.streamRow));
        // Stop clears the player line: no_track title and 0:00.
        assertEquals(r.app.getString(R.string.no_track), text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));

        // Play starts the current row again; the menu's Stop stops it too.
        click(a, R.id.play);
        assertSame(item(a, screen.streamRow), r.audio.getCurrentItem());
        menu(a, R.id.stop);
        assertTrue(r.audio.isStopped());
    }

    @Test
    public void prevAndNextMoveOnlyTheSelectionWhileAnotherListPlaysElseThePlayer() {
        // Another screen's list is in the service: this screen leaves it there.
        r.audio.setPlaylist(PlaylistTest.remoteFiles("another screen", 2));
        // Opened while the service holds another list, the screen does not replace it.
        Activity a = open();

        click(a, R.id.next);
        click(a, R.id.next);
        // Next and prev only move the selection, shown as a "Stop" row state, while the service
        // stays stopped.
        assertEquals(Arrays.asList(null, "Stop"), Arrays.asList(rowState(a, 0), rowState(a, 1)));
        click(a, R.id.prev);
        assertEquals(Arrays.asList("Stop", null), Arrays.asList(rowState(a, 0), rowState(a, 1)));
        assertTrue(r.audio.isStopped());

        // Tapping a row gives the service this screen's list, so next and prev now move the player
        // itself.
        tapRow(a, 0);
        click(a, R.id.next);
        assertSame(item(a, 1), r.audio.getCurrentItem());
        click(a, R.id.prev);
        assertSame(item(a, 0), r.audio.getCurrentItem());
        assertTrue(r.audio.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() {
        Activity a = open();
        tapRow(a, 0);
        // Repeat mode is asserted on this same object, so the menu must change the service's
        // playlist in place. Order is read from the service instead.
        Playlist playing = r.audio.getPlaylist();

        menu(a, R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, r.audio.getPlaylistOrder());
        menu(a, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, r.audio.getPlaylistOrder());
        menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        menu(a, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        menu(a, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);

        // Each indicator tap shows a toast naming the new mode.
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, r.audio.getPlaylistOrder());
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        // The choices are kept in the player preferences.
        assertEquals("ONE_TRACK", r.app.getSharedPreferences("com.mivorio.dev137436.app300438.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        // Tapped again, the indicators go on to the next mode.
        click(a, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, r.audio.getPlaylistOrder());
        click(a, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        click(a, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);
    }

    @Test
    public void refreshExpandsTheListAgainWithASpinnerWhileItRuns() {
        Activity a = open();
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        if (!screen.expandable) {
            assertNull(refresh);
            return;
        }
        // The saved file is deleted first, so finding it again afterwards proves that this refresh
        // saved it.
        assertTrue(savedList().delete());

        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        // Checked before r.run(): the spinner shows at once and must be gone once the expansion
        // has finished.
        assertTrue(refresh.isActionViewExpanded());
        r.run();

        assertFalse(refresh.isActionViewExpanded());
        assertArrayEquals(screen.rows, rows(a));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(savedList().exists());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Activity a = open();
        menu(a, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAStreamShowsTheStationStatus() {
        Activity a = open();

        List<String> info = trackInfo(a, screen.streamRow);

        String nl = System.getProperty("line.separator");
        assertEquals(screen.rows[screen.streamRow] + nl + nl + "Song, with a comma", info.get(0));
        assertEquals(Arrays.asList(null, null, null), info.subList(1, 4));
        assertEquals("Stream is online" + nl + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl
                + "Max listeners: 32" + nl + "Bitrate: 64 kbps", info.get(4));
        assertEquals(item(a, screen.streamRow).description, info.get(5));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        Activity a = open();
        DataSource file;
        if (screen.asset != null) {
            AssetFileDescriptor fd = r.app.getAssets().openFd(screen.asset);
            file = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
        } else {
            file = DataSource.toDataSource(item(a, screen.fileRow).uri);
        }
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged track");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        List<String> info = trackInfo(a, screen.fileRow);

        String description = item(a, screen.fileRow).description;
        String title = screen.showsTagTitle ? "Tagged track" : screen.rows[screen.fileRow];
        assertEquals(Arrays.asList(title, "Artist", "Album", "1999", null, screen.tagsWithDescription ? description : null), info);
    }

    @Test
    public void aFreshSavedListIsLoadedOnRestartAndAStaleOneExpandedAgain() throws Exception {
        // Only expandable screens have a saved list to load.
        if (!screen.expandable)
            return;
        Activity a = open();
        // Pause and stop, so the later restart goes through the screen's load path again.
        r.controllerOf(a).pause().stop();
        r.run();
        assertEquals(PlaylistStatus.SAVED, status());
        // Meanwhile the saved list changes: a restart loads it (it is fresh).
        Playlist saved = new Playlist.PlaylistExpander(screen.type.getName(), null)
                .expand(new String[]{"http://127.0.0.1:8765/stream2"}, new String[]{"Saved track"}, new String[1], new String[]{"2"}).build();
        new Playlist.PlaylistLoader(saved).save(r.app, savedList().getName());

        r.controllerOf(a).restart().resume();
        r.run();
        assertArrayEquals(new String[]{"Saved track"}, rows(a));

        // A list saved more than a day ago is stale: it is expanded from the arrays again.
        r.controllerOf(a).pause().stop();
        r.run();
        // 25 hours, i.e. 90,000,000 ms, is more than a day's 86,400,000 ms, so the file counts as
        // stale.
        assertTrue(savedList().setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        r.controllerOf(a).restart().resume();
        r.run();
        assertArrayEquals(screen.rows, rows(a));
    }

    @Test
    public void withoutTheStationTrackInfoShowsTheTitleOnlyAndNothingCanBeExpanded() {
        Activity a = open();
        // The station stops after opening, so the rows are already there and only the later
        // lookups fail.
        station.stop();

        if (screen.infoWithoutStatus) {
            List<String> info = trackInfo(a, screen.streamRow);
            assertEquals(Arrays.asList(screen.rows[screen.streamRow], null, null, null, null, item(a, screen.streamRow).description), info);
        } else {
            // Screens flagged noInfoWithoutStatus show no info at all; only the progress dialog
            // opens and closes.
            trackInfoShowsNothing(r, a, screen.streamRow);
        }
        if (!screen.expandable)
            return;

        // Refresh fails: the spinner stops and the list stays.
        menu(a, R.id.refresh);
        // The failed refresh is recorded as ERROR_EXPANDING and leaves the old rows in place.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertArrayEquals(screen.rows, rows(a));

        // With no saved list either, the screen has no playlist.
        r.close(a);
        assertTrue(savedList().delete());
        Activity again = open();
        // With the station down and no saved file, the manager has nothing to give, so the list is
        // empty.
        assertEquals(0, list(again).getChildCount());
        click(again, R.id.next);
        assertEquals("No playlist.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theManagerRefusesMissingInputsAndIgnoresWorkAfterCancel() throws Exception {
        // Records the manager's broadcasts under its prefix. Status names are appended to the same
        // list so they interleave with the broadcasts in order.
        List<String> broadcasts = broadcasts(screen.managerPrefix(), true,
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        // Nothing staged to expand or save, and a LOAD with no file name.
        for (String action : new String[]{"EXPAND", "SAVE", "LOAD"}) {
            // EXPAND and SAVE find nothing staged, and LOAD has no FILENAME extra; each gives an
            // ERROR broadcast and the matching error status.
            r.app.startService(new Intent(screen.managerPrefix() + "action." + action).setClass(r.app, screen.manager));
            r.run();
            broadcasts.add(status().name());
        }
        assertEquals(Arrays.asList("broadcast.ERROR ERROR_EXPANDING", "ERROR_EXPANDING", "broadcast.ERROR ERROR_SAVING", "ERROR_SAVING",
                "broadcast.ERROR ERROR_LOADING", "ERROR_LOADING"), broadcasts);
        broadcasts.clear();

        // After CANCEL, the same manager loads nothing more.
        Intent load = new Intent(screen.managerPrefix() + "action.LOAD").setClass(r.app, screen.manager)
                .putExtra(EXTRA + "FILENAME", savedList().getName());
        // Built by hand, so the CANCEL below can be delivered before the LOAD is handled.
        IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(screen.manager, load).create();
        Intent cancel = new Intent(screen.managerPrefix() + "action.CANCEL").setClass(r.app, screen.manager);
        // The cancel goes in through onStartCommand first, so the LOAD already sees it when
        // handleIntent runs and reports CANCELLED_LOADING instead of loading.
        manager.get().onStartCommand(cancel, 0, 1);
        manager.handleIntent();
        r.run();
        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_LOADING"), broadcasts);
        broadcasts.clear();

        // Nor does it expand a staged list: the cancel is reported once.
        Method stage = screen.manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        stage.setAccessible(true);
        stage.invoke(null, new Playlist.PlaylistExpander(screen.type.getName(), null)
                .expand(new String[]{"http://127.0.0.1:8765/stream2"}, new String[]{"Saved track"}, new String[1], new String[]{"2"}).build());
        manager = Robolectric.buildIntentService(screen.manager, new Intent(screen.managerPrefix() + "action.EXPAND").setClass(r.app, screen.manager)).create();
        // A fresh controller gets the same cancel before EXPAND. The list must hold exactly one
        // CANCELLED_EXPANDING, so the cancel is reported once and nothing is expanded.
        manager.get().onStartCommand(cancel, 0, 1);
        manager.handleIntent();
        r.run();
        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_EXPANDING"), broadcasts);
    }
}

/*
 * Tests how interstitial ads pause and resume playback, using a real AudioService under
 * Robolectric with the started-service intents handed over by hand. Showing a loaded ad makes the
 * activity start ACTION_PAUSE_IF_PLAYING. Closing the ad starts ACTION_PLAY_IF_PAUSED, but only
 * when a track was actually paused. InterstitialHelperBase's static fields (pausedAudioItem,
 * interstitialContext, waitingForPause) carry the state from show to close, and the tests check
 * that closing clears them. Further tests check that a failed load leaves nothing to show, that
 * the no-op helpers refuse every call, and that AdManager.loadAd adds no banner.
 */
package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import com.google.android.gms.ads.InterstitialAd;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity, service and
     * helper.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private AudioService service;
    private InterstitialAdMob admob;

    @Before
    public void setUp() {
        // The player is told this source is a 60-second track with no preparation delay, so
        // playback can start as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://station.invalid/0.wav"), new MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(PlaylistTest.remoteFiles("com.mivorio.dev137436.app300438.Radio41781", 1));
        admob = new InterstitialAdMob("ca-app-pub-0000000000000000/0000000000");
    }

    /**
     * Ad callbacks and the service's reactions are posted to the main looper; nothing happens
     * until it is idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service the intent the activity started, as Android does. */
    private void deliverStarted(String action) {
        // Robolectric only records started services, so the test pops the intent, checks its
        // action and calls onStartCommand itself, as the system would.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(action, intent.getAction());
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /** Loads the interstitial, shows it, and returns the shown ad after the service paused. */
    private InterstitialAd showLoadedAd() {
        // The order matters: initialize starts the load, idle lets it finish, and only a loaded ad
        // can be shown; showing it is what starts the pause intent.
        assertTrue(admob.initialize(activity));
        idle();
        assertTrue(admob.isLoaded());
        InterstitialAd shown = admob.ad;
        assertTrue(admob.show(activity));
        deliverStarted(AudioService.ACTION_PAUSE_IF_PLAYING);
        return shown;
    }

    @Test
    public void aShownAdPausesThePlayingTrackAndClosingItResumesThatTrack() {
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        InterstitialAd shown = showLoadedAd();
        assertTrue(service.isPaused());
        // The helper must hold the very item the service paused, since that item is what is
        // resumed on close.
        assertSame(service.getCurrentItem(), InterstitialHelperBase.pausedAudioItem);

        // Closing posts the resume, so the looper is idled before the started intent is popped.
        shown.close();
        idle();
        deliverStarted(AudioService.ACTION_PLAY_IF_PAUSED);
        assertTrue(service.isPlaying());
        assertNull(InterstitialHelperBase.pausedAudioItem);
        assertNull(InterstitialHelperBase.interstitialContext);
        // A shown ad is used up and is not loaded again here.
        assertFalse(admob.isLoaded());
    }

    @Test
    public void closingAnAdShownWithNoAudioPlayingResumesNothing() {
        InterstitialAd shown = showLoadedAd();
        // With nothing playing, the pause intent pauses nothing, so the helper is still waiting;
        // closing clears the flag and starts no service.
        assertTrue(InterstitialHelperBase.waitingForPause);
        shown.close();
        idle();
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(InterstitialHelperBase.waitingForPause);
    }

    @Test
    public void aFailedLoadDropsTheAdSoItCannotBeShown() {
        // The load fails with this id, and the ad is dropped instead of being kept unloaded.
        admob = new InterstitialAdMob("${mivorio.ads.interstitial.mivorio.admob.pool.id}");
        assertTrue(admob.initialize(activity));
        idle();
        assertNull(admob.ad);
        assertFalse(admob.show(activity));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void theNoOpHelpersRefuse() {
        NoOpInterstitialHelper none = new NoOpInterstitialHelper();
        // All four calls must return false; the OR stops at the first true, which fails the test
        // anyway.
        assertFalse(none.isAvailable() || none.initialize(activity) || none.show(activity) || none.isLoaded());
        LinearLayout layout = new LinearLayout(activity);
        // An index of -1, as ViewGroup.addView takes it, means appending at the end.
        for (ViewHelperBase helper : new ViewHelperBase[]{new NoOpViewHelper(), new NoOpViewHelperB(), new NoOpViewHelperC()})
            assertFalse(helper.isAvailable() || helper.attachToGroup(activity, layout, -1) || helper.attachView(activity, layout));
    }

    @Test
    public void loadAdLeavesTheScreensAdLayoutWithoutABanner() {
        LinearLayout layout = new LinearLayout(activity);
        AdManager.loadAd(activity, layout);
        assertEquals(0, layout.getChildCount());
    }
}

package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
 * What Radio41792 alone does; its jobs shared with the other screens are in RadioScreenTest. Its
 * share text and context entries 11-19 (case 18 among them) are switched off, so they are not
 * reached.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio41792Test {
    private static final String EXTRA = "com.mivorio.dev137436.app300438.PlaylistManager.extra.";

    private AppRunner r;
    private StationServer station;

    @Before
    public void setUp() throws Exception {
        station = AppRunner.startStation(AppRunner.STATION_PORT);
        r = new AppRunner();
        Radio41792_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        r.finish();
        station.stop();
    }

    private Activity open(int autoPlayTrack) {
        return r.open(Radio41792.class, new Intent(r.app, Radio41792.class).putExtra("AutoPlayTrack", autoPlayTrack));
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
    public void aStreamWhoseLookupFailedIsNotLookedUpAgainEvenAfterRecreation() throws Exception {
        Activity a = open(-1);
        station.stop();
        List<String> titleOnly = Arrays.asList("Radio 41792 live", null, null, null, null, "The station's live stream.");
        assertEquals(titleOnly, RadioScreenTest.trackInfo(r, a, 0));
        ShadowDialog.getLatestDialog().cancel();

        // The station is back, but the screen, recreated from its saved state, does not ask it.
        station = AppRunner.startStation(AppRunner.STATION_PORT);
        Activity again = r.controllerOf(a).recreate().get();
        r.run();
        assertEquals(titleOnly, RadioScreenTest.trackInfo(r, again, 0));
    }

    @Test
    public void aFilesInfoTakesItsTitleTagWithNoFallbackAndAnUnreadableFileTheTracksOwnDetails() throws Exception {
        // The saved list (loaded, as it is fresh) gives the file track an artist, album and year.
        Playlist saved = new Playlist.PlaylistExpander(Radio41792.class.getName(), "Radio41792/radio_playlist_12")
                .expand(new String[]{station.url("/track.wav")}, new String[]{"Tone"}, new String[]{"A tone."}, new String[]{"1"}).build();
        saved.getItem(0).artist = "Saved artist";
        saved.getItem(0).album = "Saved album";
        saved.getItem(0).year = "2001";
        new Playlist.PlaylistLoader(saved).save(r.app, "Radio41792_playlist.json");
        DataSource file = DataSource.toDataSource(station.url("/track.wav"));

        // Tags without a title: the title shows as missing, and only the tags are shown.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        Activity a = open(-1);
        assertEquals(Arrays.asList("Untitled track", "Artist", null, null, null, "A tone."), RadioScreenTest.trackInfo(r, a, 0));
        r.close(a);

        // A file whose tags can't be read: the track's own title, artist, album and year. (A fresh
        // screen shows it: Robolectric prepares a managed dialog only when it creates it.)
        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("unreadable"));
        assertEquals(Arrays.asList("Tone", "Saved artist", "Saved album", "2001", null, "A tone."),
                RadioScreenTest.trackInfo(r, open(-1), 0));
    }

    @Test
    public void itsManagerExpandsTheStagedListKeepingItsAuthorCopyrightDescriptionAndImage() {
        Playlist staged = new Playlist.PlaylistExpander(Radio41792.class.getName(), "Radio41792/radio_playlist_12").build();
        staged.author = "The station";
        staged.copyright = "(c) The station";
        staged.description = "Its streams";
        staged.imageUrl = station.url("/logo.png");
        Radio41792_PlaylistManager.setCurrentPlaylist(staged);

        r.app.startService(new Intent(Radio41792_PlaylistManager.getActionPrefix() + "action.EXPAND")
                .setClass(r.app, Radio41792_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio41792_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio41792_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio41792_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio41792_track_types));
        r.run();

        Playlist expanded = Radio41792_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(staged.id, "The station", "(c) The station", "Its streams", staged.imageUrl, 4, "Stand-in stream two"),
                Arrays.asList(expanded.id, expanded.author, expanded.copyright, expanded.description, expanded.imageUrl,
                        expanded.size(), expanded.getItem(3).title));
        assertEquals(PlaylistStatus.EXPANDED, Radio41792_PlaylistManager.getStatus(r.app));
    }
}

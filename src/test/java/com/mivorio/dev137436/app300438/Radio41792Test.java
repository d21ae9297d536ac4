package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What Radio41792 alone does; its jobs shared with the other screens are in RadioScreenTest. Its
 * share text and context entries 11-19 (case 18 among them) are switched off, so they are not
 * reached.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio41792Test extends ScreenTestBase {

    public Radio41792Test() {
        super(Radio41792_PlaylistManager.class, true);
    }

    @Test
    public void autoPlayLeavesAnotherListPlayingButStartsOverItWhilePaused() {
        checkAutoPlayLeavesAnotherListPlayingButStartsOverItWhilePaused(Radio41792.class);
    }

    @Test
    public void aStreamWhoseLookupFailedIsNotLookedUpAgainEvenAfterRecreation() throws Exception {
        checkAFailedLookupIsNotMadeAgainAfterRecreation(open(Radio41792.class, -1),
                Arrays.asList("Radio 41792 live", null, null, null, null, "The station's live stream."));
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
        Activity a = open(Radio41792.class, -1);
        assertEquals(Arrays.asList("Untitled track", "Artist", null, null, null, "A tone."), RadioScreenTest.trackInfo(r, a, 0));
        r.close(a);

        // A file whose tags can't be read: the track's own title, artist, album and year. (A fresh
        // screen shows it: Robolectric prepares a managed dialog only when it creates it.)
        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("unreadable"));
        assertEquals(Arrays.asList("Tone", "Saved artist", "Saved album", "2001", null, "A tone."),
                RadioScreenTest.trackInfo(r, open(Radio41792.class, -1), 0));
    }

    @Test
    public void itsManagerExpandsTheStagedListKeepingItsAuthorCopyrightDescriptionAndImage() {
        Playlist staged = new Playlist.PlaylistExpander(Radio41792.class.getName(), "Radio41792/radio_playlist_12").build();
        staged.author = "The station";
        staged.copyright = "(c) The station";
        staged.description = "Its streams";
        staged.imageUrl = station.url("/logo.png");
        Radio41792_PlaylistManager.setCurrentPlaylist(staged);

        expandTheArrays(Radio41792_PlaylistManager.class, false);

        Playlist expanded = Radio41792_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(staged.id, "The station", "(c) The station", "Its streams", staged.imageUrl, 4, "Stand-in stream two"),
                Arrays.asList(expanded.id, expanded.author, expanded.copyright, expanded.description, expanded.imageUrl,
                        expanded.size(), expanded.getItem(3).title));
        assertEquals(PlaylistStatus.EXPANDED, Radio41792_PlaylistManager.getStatus(r.app));
    }
}

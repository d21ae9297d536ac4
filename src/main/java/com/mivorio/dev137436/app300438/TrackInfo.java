package com.mivorio.dev137436.app300438;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from an audio file. A tag the file lacks is null.
 */
final class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}

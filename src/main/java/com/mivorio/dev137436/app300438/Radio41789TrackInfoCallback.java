/*
 * Takes a TrackInfo lookup result for one item, clears Radio41789's pending lookup, fills its
 * track-info fields and opens dialog 2.
 */
package com.mivorio.dev137436.app300438;

final class Radio41789TrackInfoCallback
implements TrackInfoCallback
{


    Radio41789TrackInfoCallback(  Radio41789 context, final AudioItem item ) {
        this.context = context;
        this.item = item;
    }

    final Radio41789 context;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed and the pending lookup is cleared before dialog 2 is
        // shown.
        context.removeDialog(3);
        context.trackInfoTask = null; context.pendingTrack = null;

        context.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so no earlier item's values remain; the
        // title and description always come from the item itself.
        if (trackInfo != null) {
            context.trackInfoArtist = trackInfo.artist;
            context.trackInfoAlbum = trackInfo.album;
            context.trackInfoYear = trackInfo.year;
        }
        else {
            context.trackInfoArtist = "";
            context.trackInfoAlbum = "";
            context.trackInfoYear = "";
        }
        // This path never carries Shoutcast text, so it is always blank.
        context.trackInfoShoutcast = "";
        context.trackInfoDescription = item.description;

        // Reset to 0 so the dialog opens without an earlier item's scroll position.
        context.trackInfoScrollY = 0;
        context.showingTrackInfo = true;
        context.showDialog(2);
    }
}

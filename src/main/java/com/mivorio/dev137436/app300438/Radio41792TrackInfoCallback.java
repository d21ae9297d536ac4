/*
 * Takes a TrackInfo lookup result for one item, clears Radio41792's pending task and item, fills
 * its track-info fields and opens dialog 2.
 */
package com.mivorio.dev137436.app300438;

final class Radio41792TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio41792 activity;

    Radio41792TrackInfoCallback(Radio41792 radio41792, AudioItem audioitem) {
        activity = radio41792;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is closed first, so it is not left behind dialog 2.
        activity.removeDialog(3);
        activity.pendingTask = null; activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping an earlier item's values;
        // title and description always come from the item.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset to 0 so an earlier item's scroll position is not carried over.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

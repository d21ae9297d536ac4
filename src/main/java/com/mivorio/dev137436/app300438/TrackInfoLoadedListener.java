/*
 * Callback that runs when track info arrives: it closes dialog 3, clears the pending task and
 * item, fills the track-info fields from the item plus the info's artist, album and year, and
 * shows dialog 2.
 */
package com.mivorio.dev137436.app300438;

final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Radio41791 outer;
    final AudioItem item;

    TrackInfoLoadedListener(Radio41791 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null info still shows the dialog, with blank artist, album and year.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}

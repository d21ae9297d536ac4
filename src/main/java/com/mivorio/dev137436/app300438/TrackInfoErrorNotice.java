/*
 * Runnable that closes dialog 3 and clears the pending track-info task and item. It then fills the
 * track-info fields from the item's title and description, leaves artist, album, year and
 * Shoutcast text blank, and shows dialog 2.
 */
package com.mivorio.dev137436.app300438;

final class TrackInfoErrorNotice implements Runnable {
    final Radio41791 outer;
    final AudioItem item;

    TrackInfoErrorNotice(Radio41791 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        // Reset here before the fields are filled, unlike in TrackInfoLoadedListener.
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

/*
 * A Runnable that ends Radio41792's pending lookup and opens dialog 2 with only the item's title
 * and description; artist, album, year and Shoutcast text are always blank.
 */
package com.mivorio.dev137436.app300438;

final class Radio41792ShowInfoTask implements Runnable {
    final AudioItem item;
    final Radio41792 activity;

    Radio41792ShowInfoTask(Radio41792 radio41792, AudioItem audioitem) {
        activity = radio41792;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Both pending references are dropped together, so neither outlives the lookup.
        activity.pendingTask = null; activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset to 0 so the dialog does not start at an earlier item's scroll position.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

/*
 * A Runnable that ends a pending track-info lookup and opens dialog 2 with the item's own title
 * and description only; artist, album, year and Shoutcast text are always blank.
 */
package com.mivorio.dev137436.app300438;

final class Radio41785ShowInfoTask implements Runnable {
    final Radio41785 outer;
    final AudioItem track;

    Radio41785ShowInfoTask(Radio41785 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null; outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        // Reset to 0 so a previous item's scroll position is not carried into this dialog.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

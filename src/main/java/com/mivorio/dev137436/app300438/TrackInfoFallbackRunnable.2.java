package com.mivorio.dev137436.app300438;

/**
 * Same outcome as a null lookup result: only title and description are filled, then dialog 2
 * replaces dialog 3.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Radio41791 outer;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio41791 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio41791.clearPendingTrackInfo(outer);
        // Called here before the fields are filled, unlike in TrackInfoLoadedListener.
        Radio41791.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio41791.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

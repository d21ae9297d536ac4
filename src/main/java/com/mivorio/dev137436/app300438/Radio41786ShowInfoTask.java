/*
 * Runnable bound to one Radio41786 and one AudioItem that opens dialog 2 without lookup data,
 * unlike Radio41786TrackInfoCallback, which fills artist, album and year from a TrackInfo.
 */
package com.mivorio.dev137436.app300438;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Radio41786ShowInfoTask implements Runnable {
    final Radio41786 owner;
    final AudioItem item;

    Radio41786ShowInfoTask(Radio41786 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Both lookup fields are cleared before the track fields are rewritten.
        this.owner.pendingTask = null; this.owner.pendingTrack = null;
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // The dialog opens scrolled to the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

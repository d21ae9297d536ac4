/*
 * Runnable bound to one Radio41788 and one AudioItem that writes that item into the Radio41788
 * track fields and opens dialog 2, the same way Radio41788TrackInfoCallback does when its info is
 * null.
 */
package com.mivorio.dev137436.app300438;

final class Radio41788ShowInfoTask implements Runnable {
    final Radio41788 radio;
    final AudioItem item;

    Radio41788ShowInfoTask(final Radio41788 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    /**
     * Shows dialog 2 with only the item's title and description, leaving the other fields blank.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Both lookup fields are set to null here, as in the callback.
        this.radio.trackInfoTask = null; this.radio.trackInfoItem = null;
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.scrollY = 0;
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
    }
}

package com.mivorio.dev137436.app300438;

final class Radio41788$17 implements Runnable {
    final Radio41788 radio;
    final AudioItem item;

    Radio41788$17(final Radio41788 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    /**
     * Shows dialog 2 with only the item's title and description, leaving the other fields blank.
     * Here prepareTrackInfo runs before the fields are set.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio41788.clearTrackInfo(this.radio);
        Radio41788.prepareTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio41788.updateTrackInfoFields(this.radio);
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
    }
}

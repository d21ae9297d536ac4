package com.mivorio.dev137436.app300438;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Radio41786$17 implements Runnable {
    final Radio41786 owner;
    final AudioItem item;

    Radio41786$17(Radio41786 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio41786.access$5200(this.owner);
        // Unlike the TrackInfoCallback path, access$5400 runs before the track fields are
        // assigned.
        Radio41786.access$5400(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Radio41786.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

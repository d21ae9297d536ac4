package com.mivorio.dev137436.app300438;

final class Radio41792ShowInfoTask implements Runnable {
    final AudioItem val$item;
    final Radio41792 this$0;

    Radio41792ShowInfoTask(Radio41792 radio41792, AudioItem audioitem) {
        this$0 = radio41792;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Used when no track info is available: every metadata field is cleared so values from a
        // previous item never show, and only title and description remain.
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

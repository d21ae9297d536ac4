/*
 * Runnable bound to one Radio41789 and one AudioItem that fills the Radio41789 track info fields
 * from the item alone and opens dialog 2, matching Radio41789TrackInfoCallback with a null
 * trackInfo.
 */
package com.mivorio.dev137436.app300438;

final class Radio41789ShowInfoTask
implements Runnable
{

    final Radio41789 context;
    final AudioItem item;

    Radio41789ShowInfoTask(  Radio41789 context, final AudioItem item ) {
        this.context = context;
        this.item = item;
    }


    /**
     * Shows dialog 2 with only the item's title and description.
     */
    @Override
    public final void run() {
        context.removeDialog(3);
        // Clears trackInfoTask and pendingTrack before the fields change.
        context.trackInfoTask = null; context.pendingTrack = null;
         
        context.trackInfoTitle = item.title;
        context.trackInfoArtist = "";
        context.trackInfoAlbum = "";
        context.trackInfoYear = "";
        context.trackInfoShoutcast = "";
        context.trackInfoDescription = item.description;

        // The dialog opens scrolled to the top.
        context.trackInfoScrollY = 0;
        context.showingTrackInfo = true;
        context.showDialog(2);
    }
}

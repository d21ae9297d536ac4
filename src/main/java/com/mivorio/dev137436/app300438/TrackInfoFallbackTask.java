/*
 * Shows track info built from the AudioItem alone: closes dialog 3, drops the pending lookup,
 * fills title and description, blanks the other fields, resets scrolling to the top and shows
 * dialog 2.
 */
package com.mivorio.dev137436.app300438;

final class TrackInfoFallbackTask implements Runnable {
	final Radio72781 radio;
	final AudioItem item;
	
	TrackInfoFallbackTask(Radio72781 anActivity, AudioItem anItem) {
		radio = anActivity;
		item = anItem;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoLoader = null; radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

/*
 * Runnable bound to one Radio72784 and one AudioItem that opens dialog 2 with only the item's
 * title and description, as Radio72784TrackInfoCallback does when trackInfo is null.
 */
package com.mivorio.dev137436.app300438;

final class Radio72784ShowInfoTask implements Runnable {
	
	final AudioItem item;
	final Radio72784 radio;
	
	Radio72784ShowInfoTask (Radio72784 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.pendingTask = null; radio.pendingTrackItem = null;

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

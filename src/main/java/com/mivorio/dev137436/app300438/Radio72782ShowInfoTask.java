/*
 * Runnable that fills the track-info fields of a Radio72782 from the item alone, then shows dialog
 * 2 in place of dialog 3.
 */
package com.mivorio.dev137436.app300438;

final class Radio72782ShowInfoTask implements Runnable {

	Radio72782ShowInfoTask(final Radio72782 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		// Clearing both fields tells the radio that no track-info request is still open.
		radio.trackInfoTask = null; radio.pendingTrackItem = null;

		radio.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast text stay blank here, and the scroll position goes
		// back to the top.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}

	final Radio72782 radio;
	private final AudioItem item;
}

/*
 * Track-info callback that removes dialog 3, fills the Radio72782 track-info fields from the item
 * and the returned TrackInfo, and shows dialog 2.
 */
package com.mivorio.dev137436.app300438;

final class Radio72782TrackInfoCallback implements TrackInfoCallback {

	Radio72782TrackInfoCallback(final Radio72782 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.pendingTrackItem = null;

		radio.trackInfoTitle = item.title;

		// A null trackInfo leaves artist, album and year blank, the same result as
		// Radio72782ShowInfoTask.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// The Shoutcast text is always blank on this path, and the scroll position goes back to
		// the top.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}

	final Radio72782 radio;
	private final AudioItem item;
}

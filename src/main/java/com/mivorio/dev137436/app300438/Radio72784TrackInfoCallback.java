package com.mivorio.dev137436.app300438;

final class Radio72784TrackInfoCallback implements TrackInfoCallback {
	
	final Radio72784 radio;
	final AudioItem item;
	
	Radio72784TrackInfoCallback (Radio72784 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The finished lookup is cleared before the fields are rewritten. A null trackInfo blanks
		// artist, album and year rather than keeping the previous item's values.
		radio.removeDialog(3);

		radio.pendingTask = null; radio.pendingTrackItem = null;

		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

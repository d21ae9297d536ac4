/*
 * Fills the activity's track info fields when a lookup finishes and shows dialog 2, taking title
 * and description from the AudioItem and artist, album and year from the result.
 */
package com.mivorio.dev137436.app300438;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio72781 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio72781 anActivity, AudioItem anItem) {
		radio = anActivity;
		item = anItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoLoader = null; radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with those three fields left blank.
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

/*
 * Receives a finished track-info lookup for one AudioItem: removes dialog 3, clears the radio's
 * pending lookup, copies the track fields into the radio, then shows dialog 2.
 */
package com.mivorio.dev137436.app300438;

final class TrackInfoCallbackImpl implements TrackInfoCallback
{
	final Radio41787					 radio;
	final AudioItem					item;

	TrackInfoCallbackImpl(
			Radio41787		 radio,
			AudioItem		 item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);

		// The finished lookup is cleared before the fields are filled.
		radio.trackInfoLoader = null; radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// With a null trackInfo, artist, album and year become empty strings rather than null.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.trackInfoShowing = true;
		radio.showDialog(2);

	}
}

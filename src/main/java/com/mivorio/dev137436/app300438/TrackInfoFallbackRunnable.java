/*
 * Clears the radio's pending lookup and resets its track-info fields so only the item's title and
 * description remain, matching what TrackInfoCallbackImpl sets for a null trackInfo.
 */
package com.mivorio.dev137436.app300438;

/**
 * Shows dialog 2 with only the item title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
	final Radio41787					 radio;
	final AudioItem					item;

	TrackInfoFallbackRunnable(
			Radio41787		 radio,
			AudioItem		 item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoLoader = null; radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		// The Shoutcast field is emptied too, not taken from the item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}

/*
 * Passes a downloaded ShoutcastInfo for one AudioItem to the radio's showTrackInfo, and on some
 * errors keeps the returned HTML.
 */
package com.mivorio.dev137436.app300438;

final class TrackInfoDownloadListener implements Downloader.DownloadListener
{
	final Radio41787					 radio;
	final AudioItem					item;

	TrackInfoDownloadListener(
			Radio41787		 radio,
			AudioItem		 item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo info)
	{
		radio.showTrackInfo(
				item,
		                info);
	}

	@Override
	public final void onError(
			String html,
		    int errorReason)
	{
		// Only reasons -3 and -1 store it; other reasons leave lastBadHtml as it was.
		if (
			(errorReason == -3) ||
	        (errorReason == -1))
			radio.lastBadHtml = html;
	}
}

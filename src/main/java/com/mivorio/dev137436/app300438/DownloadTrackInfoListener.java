/*
 * Routes a Downloader result for one AudioItem to its Radio72781: success shows the track info,
 * and only error codes -3 and -1 store the error text in lastBadHtml.
 */
package com.mivorio.dev137436.app300438;

final class DownloadTrackInfoListener implements Downloader.DownloadListener {
	final Radio72781 radio;
	final AudioItem item;
	
	DownloadTrackInfoListener(Radio72781 anActivity, AudioItem anItem) {
		radio = anActivity;
		item = anItem;
	}
	@Override
	public final void onDownloaded(ShoutcastInfo si) {
		radio.showTrackInfo(item, si);
	}
	@Override
	public final void onError(String s, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			radio.lastBadHtml = s;
		}

	}
}

/*
 * Forwards a Downloader result for one item to Radio72784: success calls showTrackInfo, and status
 * -3 or -1 stores the HTML in lastBadHtml.
 */
package com.mivorio.dev137436.app300438;

final class Radio72784DownloadListener implements Downloader.DownloadListener {
	
	final AudioItem item;
	final Radio72784 radio;
	
	Radio72784DownloadListener (Radio72784 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int status) {
		// Other status values change nothing.
		if ((status == -3) || (status == -1)) {
			radio.lastBadHtml = html;
		}
	}
}

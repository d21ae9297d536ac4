/*
 * Passes download results to a Radio72782: on success it shows the item's track info with the
 * Shoutcast data, and on an error with status -3 or -1 it keeps the returned HTML in
 * radio.lastBadHtml.
 */
package com.mivorio.dev137436.app300438;

final class Radio72782DownloadListener implements Downloader.DownloadListener {

	Radio72782DownloadListener(final Radio72782 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int status) {
		if (status == -3 || status == -1) {
			// Other status values leave lastBadHtml unchanged.
			radio.lastBadHtml = html;
		}
	}

	final Radio72782 radio;
	private final AudioItem item;
}

/*
 * Forwards a Downloader result for one track to Radio41785, either to showTrackInfo or, for two
 * error codes, into lastBadHtml.
 */
package com.mivorio.dev137436.app300438;

final class Radio41785DownloadListener implements Downloader.DownloadListener {
    final Radio41785 outer;
    final AudioItem track;

    Radio41785DownloadListener(Radio41785 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(track, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the HTML; any other code changes nothing.
        if (code == -3 || code == -1)
            outer.lastBadHtml = html;
    }
}

/*
 * Passes a finished download's Shoutcast info, with its item, to the Radio41791 instance for
 * display. On an error with code -3 or -1 it keeps the returned html in lastBadHtml and ignores
 * other codes.
 */
package com.mivorio.dev137436.app300438;

final class TrackDownloadListener implements Downloader.DownloadListener {
    final Radio41791 outer;
    final AudioItem item;

    TrackDownloadListener(Radio41791 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
        }
    }
}

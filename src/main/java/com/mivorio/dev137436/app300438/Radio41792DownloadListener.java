/*
 * Downloader.DownloadListener bound to one Radio41792 and the AudioItem being looked up; a
 * successful download passes that item and the ShoutcastInfo to showTrackInfo, while errors only
 * touch lastBadHtml.
 */
package com.mivorio.dev137436.app300438;

final class Radio41792DownloadListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Radio41792 activity;

    Radio41792DownloadListener(Radio41792 radio41792, AudioItem audioitem) {
        activity = radio41792;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo shoutcastinfo) {
        // Uses the item captured at construction.
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML; any other failure leaves lastBadHtml
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}

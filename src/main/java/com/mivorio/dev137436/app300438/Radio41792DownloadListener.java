package com.mivorio.dev137436.app300438;

final class Radio41792DownloadListener implements Downloader.DownloadListener {
    final AudioItem val$item;
    final Radio41792 this$0;

    Radio41792DownloadListener(Radio41792 radio41792, AudioItem audioitem) {
        this$0 = radio41792;
        val$item = audioitem;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo shoutcastinfo) {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML; any other failure leaves lastBadHtml
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = html;
        }
    }
}

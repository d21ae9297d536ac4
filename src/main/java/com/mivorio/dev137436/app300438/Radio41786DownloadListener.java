/*
 * Passes a Downloader result for one item to Radio41786: a ShoutcastInfo goes to showTrackInfo,
 * while error codes -3 and -1 keep the string in lastFailedUrl.
 */
package com.mivorio.dev137436.app300438;

final class Radio41786DownloadListener implements Downloader.DownloadListener {
    final Radio41786 owner;
    final AudioItem item;

    Radio41786DownloadListener(Radio41786 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final ShoutcastInfo result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int reason) {
        // Any other code is dropped with no effect.
        if (reason == -3 || reason == -1) {
            this.owner.lastFailedUrl = url;
        }
    }
}

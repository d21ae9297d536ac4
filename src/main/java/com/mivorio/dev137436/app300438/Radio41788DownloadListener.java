/*
 * Hands a Downloader result for one item to Radio41788: success calls showTrackInfo with the item,
 * and error codes -3 or -1 store the text in lastBadHtml.
 */
package com.mivorio.dev137436.app300438;

final class Radio41788DownloadListener implements Downloader.DownloadListener {
    final Radio41788 radio;
    final AudioItem item;

    Radio41788DownloadListener(final Radio41788 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(final String text, final int code) {
        // Only these two codes are recorded; others leave lastBadHtml unchanged.
        if(code == -3 || code == -1) {
            this.radio.lastBadHtml = text;
        }
    }
    
    @Override
    public final void onDownloaded(final ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }
}

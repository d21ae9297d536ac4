/*
 * Forwards a Downloader result for one item to Radio41789: a ShoutcastInfo goes to showTrackInfo,
 * and error codes -3 or -1 store the status string in lastBadHtml.
 */
package com.mivorio.dev137436.app300438;

final class Radio41789DownloadListener
implements Downloader.DownloadListener
{

    Radio41789DownloadListener(  Radio41789 context, final AudioItem item ) {
        this.context = context;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final ShoutcastInfo result) {
        context.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String status, final int error) {
        // Other codes are ignored and leave lastBadHtml as it was.
        if (error == -3 || error == -1) {
            context.lastBadHtml = status;
        }
    }

    final AudioItem item;
    final Radio41789 context;
}

/*
 * Hands a Downloader result for one item to Radio41790: success goes to showTrackInfo, and error
 * codes -3 or -1 keep the HTML in lastBadHtml.
 */
package com.mivorio.dev137436.app300438;

final class Radio41790DownloadListener implements Downloader.DownloadListener {
  final Radio41790 activity;
  final AudioItem item;

  Radio41790DownloadListener(Radio41790 radio, AudioItem audioItem) {
    activity = radio;
    item = audioItem;
  }
  
  @Override
  public final void onDownloaded(ShoutcastInfo info) { activity.showTrackInfo(item, info); }
  
  @Override
  public final void onError(String html, int code) {
    // Other codes are dropped without effect.
    if (code == -3 || code == -1) {
      activity.lastBadHtml = html;
    }
  }
}

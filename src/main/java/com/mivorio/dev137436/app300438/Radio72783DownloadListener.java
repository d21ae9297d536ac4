/*
 * Download callback bound to one Radio72783 and one AudioItem; on success it hands the item and
 * the ShoutcastInfo to showTrackInfo, and on error it may record the message in lastBadHtml.
 */
package com.mivorio.dev137436.app300438;

final class Radio72783DownloadListener
  implements Downloader.DownloadListener
{
  final Radio72783 radio;
  final AudioItem item;

  Radio72783DownloadListener(Radio72783 paramRadio72783, AudioItem paramAudioItem)
  {
    this.radio = paramRadio72783;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloaded(ShoutcastInfo paramShoutcastInfo)
  {
    this.radio.showTrackInfo(this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 store the message; other error codes are ignored here.
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }
}

/*
 * Runnable bound to one Radio72783 and one AudioItem that fills the Radio72783 track info fields
 * from the item alone and opens dialog 2.
 */
package com.mivorio.dev137436.app300438;

final class Radio72783ShowInfoTask
  implements Runnable
{
  final Radio72783 radio;
  final AudioItem item;

  Radio72783ShowInfoTask(Radio72783 paramRadio72783, AudioItem paramAudioItem)
  {
    this.radio = paramRadio72783;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Shows the same dialog as the track info callback, with no track data.
    this.radio.removeDialog(3);
    // Clears trackInfoTask and pendingTrackItem before the fields change.
    this.radio.trackInfoTask = null; this.radio.pendingTrackItem = null;
    this.radio.trackInfoTitle = this.item.title;
    // Blanked so an earlier item's values do not carry over.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}

/*
 * Takes a TrackInfo lookup result for one item, clears Radio72783's pending task and item, fills
 * its track-info fields and opens dialog 2.
 */
package com.mivorio.dev137436.app300438;

final class Radio72783TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio72783 radio;
  final AudioItem item;

  Radio72783TrackInfoCallback(Radio72783 paramRadio72783, AudioItem paramAudioItem)
  {
    this.radio = paramRadio72783;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before dialog 2 opens, so it is not left open behind it.
    this.radio.removeDialog(3);
    // Both pending references are cleared together, so neither outlives the finished lookup.
    this.radio.trackInfoTask = null; this.radio.pendingTrackItem = null;
    this.radio.trackInfoTitle = this.item.title;
    // Null track info clears artist, album and year, so no values from an earlier item are shown.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // This path never has Shoutcast text, so it is always blank; scroll is reset so an earlier
    // item's position is not reused.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}

package com.mivorio.dev137436.app300438;

final class Radio72783$16
  implements TrackInfoCallback
{
  final Radio72783 radio;
  final AudioItem item;

  Radio72783$16(Radio72783 paramRadio72783, AudioItem paramAudioItem)
  {
    this.radio = paramRadio72783;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new fields.
    this.radio.removeDialog(3);
    Radio72783.access$5200(this.radio);
    this.radio.infoTitle = this.item.title;
    // Null track info clears artist, album and genre, so no values from an earlier item are shown.
    if (paramTrackInfo != null)
    {
      this.radio.infoArtist = paramTrackInfo.artist;
      this.radio.infoAlbum = paramTrackInfo.album;
      this.radio.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.radio.infoArtist = "";
      this.radio.infoAlbum = "";
      this.radio.infoGenre = "";
    }
    this.radio.infoComment = "";
    this.radio.infoLink = this.item.link;
    Radio72783.access$5000(this.radio);
    // Set before dialog 2 is shown.
    this.radio.showingTrackInfo = true;
    Radio72783.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}

package com.mivorio.dev137436.app300438;

final class Radio72783$17
  implements Runnable
{
  final Radio72783 radio;
  final AudioItem item;

  Radio72783$17(Radio72783 paramRadio72783, AudioItem paramAudioItem)
  {
    this.radio = paramRadio72783;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Shows the same dialog as the track info callback, with no track data. Here access$5400 runs
    // before the fields are set.
    this.radio.removeDialog(3);
    Radio72783.access$5200(this.radio);
    Radio72783.access$5400(this.radio);
    this.radio.infoTitle = this.item.title;
    this.radio.infoArtist = "";
    this.radio.infoAlbum = "";
    this.radio.infoGenre = "";
    this.radio.infoComment = "";
    this.radio.infoLink = this.item.link;
    Radio72783.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}

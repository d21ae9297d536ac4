/*
 * Takes a TrackInfo lookup result for one item, clears Radio41790's pending task and item, fills
 * its track-info fields and opens dialog 2.
 */
package com.mivorio.dev137436.app300438;

final class Radio41790TrackInfoCallback implements TrackInfoCallback {
  final Radio41790 activity;
  final AudioItem item;

  Radio41790TrackInfoCallback(Radio41790 radio, AudioItem audioItem) {
    activity = radio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is closed first, so it is not left open behind dialog 2.
    activity.removeDialog(3);
    activity.pendingTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    // A null result blanks artist, album and year rather than keeping an earlier item's values;
    // title and description always come from the item.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Shoutcast text is always blank on this path.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The fields must be set before showDialog so the dialog shows them.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}

/*
 * A Runnable that ends Radio41790's pending lookup and opens dialog 2 with only the item's title
 * and description; artist, album, year and Shoutcast text are always blank.
 */
package com.mivorio.dev137436.app300438;

final class Radio41790ShowInfoTask implements Runnable {
  final Radio41790 activity;
  final AudioItem item;

  Radio41790ShowInfoTask(Radio41790 radio, AudioItem audioItem) {
    activity = radio;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    // Both pending references are cleared together, so neither outlives the lookup.
    activity.pendingTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Reset to 0 so an earlier item's scroll position is not reused.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}

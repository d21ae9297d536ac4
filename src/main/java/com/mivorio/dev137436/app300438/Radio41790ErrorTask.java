/*
 * Runnable holding one Radio41790 that, when run, removes dialog 3 and reports the failed track
 * info lookup in a long toast.
 */
package com.mivorio.dev137436.app300438;

import android.widget.Toast;

final class Radio41790ErrorTask implements Runnable {
  final Radio41790 activity;

  Radio41790ErrorTask(Radio41790 radio) {
    activity = radio;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

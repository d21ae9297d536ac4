/*
 * Runnable that removes managed dialog 3 from its Radio41791 screen, then shows a long toast
 * saying the track info couldn't be got.
 */
package com.mivorio.dev137436.app300438;

import android.widget.Toast;

final class NoTrackInfoNotice implements Runnable {
    final Radio41791 outer;

    NoTrackInfoNotice(Radio41791 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

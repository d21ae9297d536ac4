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
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}

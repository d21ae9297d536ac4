package com.mivorio.dev137436.app300438;

import android.widget.Toast;

final class Radio41792ErrorTask implements Runnable {
    final Radio41792 this$0;

    Radio41792ErrorTask(Radio41792 radio41792) {
        this$0 = radio41792;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG; the toast replaces dialog 2.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

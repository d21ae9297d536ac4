/*
 * Runnable holding one Radio41792; running it removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev137436.app300438;

import android.widget.Toast;

final class Radio41792ErrorTask implements Runnable {
    final Radio41792 activity;

    Radio41792ErrorTask(Radio41792 radio41792) {
        activity = radio41792;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The toast replaces dialog 2.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

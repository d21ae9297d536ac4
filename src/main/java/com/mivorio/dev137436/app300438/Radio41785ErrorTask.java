/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev137436.app300438;

import android.widget.Toast;

final class Radio41785ErrorTask implements Runnable {
    final Radio41785 outer;

    Radio41785ErrorTask(Radio41785 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

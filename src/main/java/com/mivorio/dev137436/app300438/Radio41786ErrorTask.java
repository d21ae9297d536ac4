/*
 * Reports a failed track info lookup on its Radio41786 by removing dialog 3 and showing a long
 * toast.
 */
package com.mivorio.dev137436.app300438;

import android.widget.Toast;

final class Radio41786ErrorTask implements Runnable {
    final Radio41786 owner;

    Radio41786ErrorTask(Radio41786 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable that tells the user a track info lookup failed: it removes dialog 3 from the Radio41788
 * it holds and shows a long toast.
 */
package com.mivorio.dev137436.app300438;

import android.widget.Toast;

final class Radio41788ErrorTask implements Runnable {
    final Radio41788 radio;

    Radio41788ErrorTask(final Radio41788 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

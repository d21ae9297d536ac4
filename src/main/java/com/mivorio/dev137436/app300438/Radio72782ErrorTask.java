/*
 * Runnable that removes dialog 3 of a Radio72782 and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev137436.app300438;

import android.widget.Toast;

final class Radio72782ErrorTask implements Runnable {

	Radio72782ErrorTask(final Radio72782 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio72782 radio;
}

/*
 * A Runnable that closes dialog 3 on Radio72784 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev137436.app300438;

import android.widget.Toast;

final class Radio72784ErrorTask implements Runnable {
	
	final Radio72784 radio;
	
	Radio72784ErrorTask (Radio72784 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

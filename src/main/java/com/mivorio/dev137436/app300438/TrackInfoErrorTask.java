/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev137436.app300438;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio72781 radio;
	
	TrackInfoErrorTask(Radio72781 anActivity) {
		radio = anActivity;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that removes the radio's dialog 3, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev137436.app300438;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio41787					 radio;

	TrackInfoErrorRunnable(Radio41787		 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(
				radio,
			               R.string.unable_to_get_track_info,
			               Toast.LENGTH_LONG).show();
	}
}

/*
 * A Runnable that closes dialog 3 on Radio72783 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev137436.app300438;

import android.widget.Toast;

final class Radio72783ErrorTask
  implements Runnable
{
  final Radio72783 radio;

  Radio72783ErrorTask(Radio72783 paramRadio72783)
  {
    this.radio = paramRadio72783;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

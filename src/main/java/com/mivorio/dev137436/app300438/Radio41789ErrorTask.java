/*
 * Runnable holding one Radio41789 that, when run, removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev137436.app300438;

import android.widget.Toast;

final class Radio41789ErrorTask
implements Runnable
{

    final Radio41789 context;


    Radio41789ErrorTask(  Radio41789 context ) {
        this.context = context;
    }

    @Override
    public final void run() {
        context.removeDialog(3);

        Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

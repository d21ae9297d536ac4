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

        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(context, R.string.unable_to_get_track_info, 1).show();
    }
}

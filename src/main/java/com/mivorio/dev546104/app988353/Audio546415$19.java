package com.mivorio.dev546104.app988353;

import android.widget.Toast;

final class Audio546415$19
    implements Runnable
{

    Audio546415$19(Audio546415 audio546415)
    {
        outer = audio546415;
    }

    /**
     * Closes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio546415 outer;
}

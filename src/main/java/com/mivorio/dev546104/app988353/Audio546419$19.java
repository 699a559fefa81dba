package com.mivorio.dev546104.app988353;

import android.widget.Toast;

final class Audio546419$19
    implements Runnable
{

    Audio546419$19(Audio546419 audio546419)
    {
        outer = audio546419;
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

    final Audio546419 outer;
}

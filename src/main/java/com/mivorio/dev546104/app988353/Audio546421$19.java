package com.mivorio.dev546104.app988353;

import android.widget.Toast;

final class Audio546421$19
    implements Runnable
{

    final Audio546421 outer;

    Audio546421$19(Audio546421 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is closed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}

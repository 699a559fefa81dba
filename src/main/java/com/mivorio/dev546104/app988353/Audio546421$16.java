package com.mivorio.dev546104.app988353;

final class Audio546421$16
    implements StreamInfoTask.DataListener
{

    final Audio546421 outer;
    final AudioItem item;

    Audio546421$16(Audio546421 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onSourceReady(MediaSource mediasource)
    {
        Audio546421.access$3300(outer, item, mediasource);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 keep the message as streamErrorMessage. Any other status code is
        // ignored.
        if(i == -3 || i == -1)
            outer.streamErrorMessage = s;
    }
}

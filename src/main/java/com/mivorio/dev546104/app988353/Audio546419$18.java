package com.mivorio.dev546104.app988353;

final class Audio546419$18
    implements Runnable
{

    Audio546419$18(Audio546419 audio546419, AudioItem audioitem)
    {
        outer = audio546419;
        item = audioitem;
    }

    /**
     * Same result as the callback with a null TrackInfo: item title and description, other fields
     * blank, then dialog 2.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio546419.clearTrackState(outer);
        Audio546419.resetPlayback(outer);
        outer.trackInfoItemTitle = item.title;
        outer.trackInfoTitle = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoComment = "";
        outer.trackInfoItemDescription = item.description;
        Audio546419.refreshTrackInfo(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final Audio546419 outer;
    final AudioItem item;
}

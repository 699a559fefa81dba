package com.mivorio.dev546104.app988353;

final class Audio546415$18
    implements Runnable
{

    Audio546415$18(Audio546415 audio546415, AudioItem audioitem)
    {
        outer = audio546415;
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
        Audio546415.clearTrackState(outer);
        Audio546415.resetPlayback(outer);
        outer.trackInfoItemTitle = item.title;
        outer.trackInfoTitle = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoComment = "";
        outer.trackInfoItemDescription = item.description;
        Audio546415.refreshTrackInfo(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final Audio546415 outer;
    final AudioItem item;
}

package com.mivorio.dev546104.app988353;

final class Audio546415$17 implements TrackInfoCallback
{

    Audio546415$17(Audio546415 audio546415, AudioItem audioitem)
    {
        outer = audio546415;
        item = audioitem;
    }

    /**
     * Fills the track-info fields from trackinfo, or blanks title, artist and album when it is
     * null. Item title, description and an empty comment are set either way.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio546415.clearTrackState(outer);
        outer.trackInfoItemTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoTitle = trackinfo.title;
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
        } else
        {
            outer.trackInfoTitle = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoItemDescription = item.description;
        // Runs after every field is set, so dialog 2 shows the new values.
        Audio546415.refreshTrackInfo(outer);
        outer.trackInfoShown = true;
        Audio546415.resetPlayback(outer);
        outer.showDialog(2);
    }

    final Audio546415 outer;
    final AudioItem item;
}

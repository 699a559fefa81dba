package com.mivorio.dev546104.app988353;

final class Audio546419$17 implements TrackInfoCallback
{

    Audio546419$17(Audio546419 audio546419, AudioItem audioitem)
    {
        outer = audio546419;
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
        Audio546419.clearTrackState(outer);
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
        Audio546419.refreshTrackInfo(outer);
        outer.trackInfoShown = true;
        Audio546419.resetPlayback(outer);
        outer.showDialog(2);
    }

    final Audio546419 outer;
    final AudioItem item;
}

package com.mivorio.dev546104.app988353;

final class Audio546421$17
    implements TrackInfoCallback
{

    final Audio546421 outer;
    final AudioItem item;

    Audio546421$17(Audio546421 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the gathered info.
        outer.removeDialog(3);
        Audio546421.access$5300(outer);
        outer.infoTitle = item.title;
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is always empty on this path.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio546421.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio546421.access$5500(outer);
        outer.showDialog(2);
    }
}

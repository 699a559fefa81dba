package com.mivorio.dev546104.app988353;

final class Audio546421$18
    implements Runnable
{

    final Audio546421 outer;
    final AudioItem item;

    Audio546421$18(Audio546421 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This matches the loaded-info path but without track info. Only title and description
        // come from the item, and the rest is cleared.
        outer.removeDialog(3);
        Audio546421.access$5300(outer);
        Audio546421.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio546421.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

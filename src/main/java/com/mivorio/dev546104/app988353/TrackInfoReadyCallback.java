package com.mivorio.dev546104.app988353;

final class TrackInfoReadyCallback implements TrackInfoCallback {
  TrackInfoReadyCallback(final Audio546426 audio546426,
    final AudioItem audioItem) {
    this.owner = audio546426;
    this.item = audioItem;
  }

  final Audio546426 owner;

  final AudioItem item;

  @Override
  public final void onTrackInfoReady(final TrackInfo trackInfo) {
    this.owner.removeDialog(3);

    Audio546426.access$5300(this.owner);
    this.owner.trackTitle = this.item.title;

    // A null trackInfo blanks artist, album and year so values from a previously shown track do
    // not stay.
    if (trackInfo != null) {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackYear = trackInfo.year;
    }
    else {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }

    // Cleared in both branches, since trackInfo supplies no comment.
    this.owner.trackComment = "";
    this.owner.trackDescription = this.item.description;
    Audio546426.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio546426.access$5500(this.owner);
    this.owner.showDialog(2);
  }

}

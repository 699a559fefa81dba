package com.mivorio.dev546104.app988353;

/**
 * Shows the item's title and description with artist, album, year and comment blanked, so nothing
 * from a previous track remains.
 */
final class ShowItemRunnable implements Runnable {
  ShowItemRunnable(final Audio546426 audio546426,
    final AudioItem audioItem) {
    owner = audio546426;
    item = audioItem;
  }

  final Audio546426 owner;

  final AudioItem item;

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audio546426.access$5300(this.owner);
    Audio546426.access$5500(this.owner);
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackComment = "";
    this.owner.trackDescription = this.item.description;
    Audio546426.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }

}

package com.mivorio.dev546104.app988353;

final class ItemLoadListener implements ItemLoader.LoadListener {
  ItemLoadListener(final Audio546426 audio546426,
    final AudioItem audioItem) {
    this.owner = audio546426;
    this.item = audioItem;
  }

  final Audio546426 owner;

  final AudioItem item;

  @Override
  public final void onLoaded(final ItemResult result) {
    Audio546426.access$3300(this.owner, this.item, result);
  }

  @Override
  public final void onError(final String message,
    final int code) {
    // Only codes -3 and -1 record the message on the owner. Other error codes are ignored.
    if (code == -3 || code == -1) {
      owner.errorMessage = message;
    }

  }

}

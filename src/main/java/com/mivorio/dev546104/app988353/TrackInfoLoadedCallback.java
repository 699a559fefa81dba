package com.mivorio.dev546104.app988353;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio546423 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio546423 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dismisses dialog 3 and stops any pending lookup before dialog 2 opens.
		owner.removeDialog(3);
		owner.cancelTrackInfoLoad();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}

package com.mivorio.dev546104.app988353;

final class Audio546412$17 implements TrackInfoCallback {
	final Audio546412 owner;
	final AudioItem item;

	Audio546412$17(Audio546412 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the fields below.
		this.owner.removeDialog(3);
		Audio546412.access$5300(this.owner);
		this.owner.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoComment = trackInfo.comment;
		} else {
			// A null result leaves artist, album and comment empty, so only the title and
			// description show.
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoComment = "";
		}
		// The genre is always cleared, even when track info is present.
		this.owner.infoGenre = "";
		this.owner.infoDescription = this.item.description;
		Audio546412.access$5100(this.owner);
		this.owner.trackInfoReady = true;
		Audio546412.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}

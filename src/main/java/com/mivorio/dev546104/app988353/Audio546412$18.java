package com.mivorio.dev546104.app988353;

final class Audio546412$18 implements Runnable {
	final Audio546412 owner;
	final AudioItem item;

	Audio546412$18(Audio546412 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio546412.access$5300(this.owner);
		Audio546412.access$5500(this.owner);
		// Same fields as a null track info result: only the title and description are filled.
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoComment = "";
		this.owner.infoGenre = "";
		this.owner.infoDescription = this.item.description;
		Audio546412.access$5100(this.owner);
		this.owner.trackInfoReady = true;
		this.owner.showDialog(2);
	}
}

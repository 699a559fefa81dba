/*
 * Shows the track-info dialog 2 using only the item's own title and description: it first removes
 * dialog 3, stops any pending info load and blanks the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev546104.app988353;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio546423 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio546423 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoLoad();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}

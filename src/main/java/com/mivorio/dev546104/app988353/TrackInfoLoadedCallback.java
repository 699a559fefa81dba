package com.mivorio.dev546104.app988353;

/**
 * Receives tag metadata for an item, removes dialog 3, stops the pending load, fills the owner's
 * track-info fields and shows dialog 2; prepareTrackInfoDialog runs after the fields are set.
 */
final class TrackInfoLoadedCallback implements MetadataTask.Listener {
	final Audio546423 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio546423 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataReady(String title, String album, String artist, String year) {
		owner.removeDialog(3);
		owner.cancelTrackInfoLoad();
		owner.trackInfoTitle = item.title;
		// If any one of the three is non-null, all are copied as given, so the others may stay
		// null; only when all three are null are they blanked.
		if ((artist != null) || (album != null) || (year != null)) {
			owner.trackInfoArtist = artist;
			owner.trackInfoAlbum = album;
			owner.trackInfoYear = year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}

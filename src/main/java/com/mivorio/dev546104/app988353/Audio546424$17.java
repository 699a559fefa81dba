package com.mivorio.dev546104.app988353;

/**
 * Clears the old values, then fills title and description from the item. Artist, album and year
 * come from trackInfo, or are empty when trackInfo is null. Here refreshTrackInfo runs before
 * prepareTrackInfo.
 */
final class Audio546424$17 implements TrackInfoCallback {

	final Audio546424 this$0;
	final AudioItem val$item;

	Audio546424$17(Audio546424 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio546424.resetTrackInfo(this.this$0);
		this.this$0.title = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.artist = trackInfo.artist;
			this.this$0.album = trackInfo.album;
			this.this$0.year = trackInfo.year;
		} else {
			this.this$0.artist = "";
			this.this$0.album = "";
			this.this$0.year = "";
		}
		this.this$0.shoutcast = "";
		this.this$0.description = this.val$item.description;
		Audio546424.refreshTrackInfo(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio546424.prepareTrackInfo(this.this$0);
		this.this$0.showDialog(2);
	}

}

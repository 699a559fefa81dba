package com.mivorio.dev546104.app988353;

/**
 * Shows only the item's title and description, with the other fields blank. Unlike the
 * TrackInfoCallback path, prepareTrackInfo runs before the fields are filled in.
 */
final class Audio546424$18 implements Runnable {

	final Audio546424 this$0;
	final AudioItem val$item;

	Audio546424$18(Audio546424 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio546424.resetTrackInfo(this.this$0);
		Audio546424.prepareTrackInfo(this.this$0);
		this.this$0.title = this.val$item.title;
		this.this$0.artist = "";
		this.this$0.album = "";
		this.this$0.year = "";
		this.this$0.shoutcast = "";
		this.this$0.description = this.val$item.description;
		Audio546424.refreshTrackInfo(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

}

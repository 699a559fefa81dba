package com.mivorio.dev546104.app988353;

/**
 * Shows track info once the stream data arrives.
 */
final class Audio546424$16 implements StreamInfoTask.DataListener {

	final Audio546424 this$0;
	final AudioItem val$item;

	Audio546424$16(Audio546424 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
	}

	@Override
	public final void onDataLoaded(MediaSource mediaSource) {
		Audio546424.showTrackInfo(this.this$0, this.val$item, mediaSource);
	}

	@Override
	public final void onError(String errorText, int errorCode) {
		// Only these two error codes keep errorText in lastBadHtml; all other errors are ignored
		// here.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastBadHtml = errorText;
		}
	}

}

package com.mivorio.dev546104.app988353;

import com.mivorio.dev546104.app988353.MediaSourceLoader.DataListener;

final class TrackInfoDataListener implements DataListener {
	final Audio546423 owner;
	final AudioItem item;

	TrackInfoDataListener(Audio546423 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onSourceLoaded(MediaSource source) {
		owner.showTrackInfo(item, source);
	}

	@Override
	public final void onLoadError(String error, int httpCode) {
		// Only codes -3 and -1 store the error text; other failures are ignored.
		switch (httpCode) {
			case -3:
			case -1:
				owner.lastBadHtml = error;
				break;
		}
	}

}

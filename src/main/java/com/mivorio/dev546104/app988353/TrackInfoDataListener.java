package com.mivorio.dev546104.app988353;

final class TrackInfoDataListener implements ShoutcastMetadataTask.Listener {
	final Audio546423 owner;
	final AudioItem item;

	TrackInfoDataListener(Audio546423 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataReady(ItemResult result) {
		// A fetch that failed gives the shared empty result; its uri is not asked again.
		if (result == ItemResult.empty()) {
			onLoadError(item.uri, -1);
		}
		owner.showTrackInfo(item, result);
	}

	public final void onLoadError(String uri, int httpCode) {
		// Only codes -3 and -1 store the uri; other failures are ignored.
		switch (httpCode) {
			case -3:
			case -1:
				owner.lastBadHtml = uri;
				break;
		}
	}

}

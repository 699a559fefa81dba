package com.mivorio.dev546104.app988353;

final class Audio546412$16 implements StreamInfoTask.DataListener {
	final Audio546412 owner;
	final AudioItem item;

	Audio546412$16(Audio546412 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDataReady(MediaSource mediaSource) {
		// Passes the resolved media source, together with this item, on to the owner.
		Audio546412.access$3300(this.owner, this.item, mediaSource);
	}

	@Override
	public final void onStatus(String str, int i) {
		// Only status codes -3 and -1 keep their message; other codes are ignored.
		if (i == -3 || i == -1) {
			this.owner.streamMessage = str;
		}
	}
}

package com.mivorio.dev546104.app988353;

	final class Audio546422$16 implements StreamInfoTask.DataListener
	{
		final Audio546422 activity;
		final AudioItem item;

		Audio546422$16(final Audio546422 activity, final AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onDataLoaded(MediaSource contentUri) {
			Audio546422.access$3300(this.activity, this.item, contentUri);
		}

		@Override
		public final void onStreamInfo(String contentUri, int streamType) {
			// Only stream types -3 and -1 update the activity's contentUri; any other type leaves
			// it unchanged.
			if (streamType == -3 || streamType == -1) {
				this.activity.contentUri = contentUri;
			}
		}
	}

package com.mivorio.dev546104.app988353;

	/**
	 * Shows the info dialog with only the item's title and description. The other fields are
	 * blanked, as when the track info callback receives null.
	 */
	final class Audio546422$18 implements Runnable
	{
		final Audio546422 activity;
		final AudioItem item;

		Audio546422$18(final Audio546422 activity, final AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			Audio546422.access$5300(this.activity);
			Audio546422.access$5500(this.activity);
			this.activity.infoTitle = this.item.title;
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
			this.activity.infoComment = "";
			this.activity.infoDescription = this.item.description;
			Audio546422.access$5100(this.activity);
			this.activity.infoRequested = true;
			this.activity.showDialog(2);
		}
	}

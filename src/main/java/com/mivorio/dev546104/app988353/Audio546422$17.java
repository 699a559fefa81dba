package com.mivorio.dev546104.app988353;

	final class Audio546422$17 implements TrackInfoCallback
	{
		final Audio546422 activity;
		final AudioItem item;

		Audio546422$17(final Audio546422 activity, final AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo items) {
			this.activity.removeDialog(3);
			Audio546422.access$5300(this.activity);
			this.activity.infoTitle = this.item.title;
			// Null track info blanks artist, album and genre so values from an earlier track are
			// not shown. The comment field is always cleared.
			if (items != null) {
				this.activity.infoArtist = items.artist;
				this.activity.infoAlbum = items.album;
				this.activity.infoGenre = items.genre;
			}
			else {
				this.activity.infoArtist = "";
				this.activity.infoAlbum = "";
				this.activity.infoGenre = "";
			}
			this.activity.infoComment = "";
			this.activity.infoDescription = this.item.description;
			Audio546422.access$5100(this.activity);
			this.activity.infoRequested = true;
			Audio546422.access$5500(this.activity);
			this.activity.showDialog(2);
		}
	}

package com.mivorio.dev546104.app988353;

import android.widget.Toast;

	final class Audio546422$19 implements Runnable
	{
		final Audio546422 activity;

		Audio546422$19(final Audio546422 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			// A duration of 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
		}
	}

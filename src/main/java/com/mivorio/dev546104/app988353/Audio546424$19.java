package com.mivorio.dev546104.app988353;

import android.widget.Toast;

/**
 * Removes the same dialog the success paths remove, then shows the failure message.
 */
final class Audio546424$19 implements Runnable {

	final Audio546424 this$0;

	Audio546424$19(Audio546424 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}

}

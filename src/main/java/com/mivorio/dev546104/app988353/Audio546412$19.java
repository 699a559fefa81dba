package com.mivorio.dev546104.app988353;

import android.widget.Toast;

final class Audio546412$19 implements Runnable {
	final Audio546412 owner;

	Audio546412$19(Audio546412 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}

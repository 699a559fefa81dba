package com.mivorio.dev546104.app988353;

import android.widget.Toast;

/**
 * Removes dialog 3 from the owner activity and shows a long toast saying track info could not be
 * retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final MivorioActivity owner;

	TrackInfoErrorRunnable(MivorioActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

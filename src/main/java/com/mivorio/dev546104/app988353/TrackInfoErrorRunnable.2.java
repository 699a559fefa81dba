package com.mivorio.dev546104.app988353;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  TrackInfoErrorRunnable(final Audio546426 audio546426) {
    owner = audio546426;
  }

  final Audio546426 owner;

  /**
   * Removes dialog 3, then tells the user the track info could not be fetched.
   */
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(this.owner,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }

}

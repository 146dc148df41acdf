/*
 * Removes one activity dialog and shows a long toast with the unable-to-get-track-info message.
 */
package com.elreza.dogsound;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

  final Audioplayer_1589832105_c1e4980421 activity;

  ShowTrackInfoErrorRunnable(Audioplayer_1589832105_c1e4980421 owner) {
    this.activity = owner;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

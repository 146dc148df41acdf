/*
 * Resets the activity's track info to just the item's title and file name with blank details, then
 * closes one dialog and shows another. This gives the same end state as a lookup that returned no
 * info.
 */
package com.elreza.dogsound;

final class ResetInfoRunnable implements Runnable {

  final Audioplayer_1589832105_c1e4980421 activity;
  final AudioItem item;

  ResetInfoRunnable(Audioplayer_1589832105_c1e4980421 owner, AudioItem item) {
    this.activity = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.stopProgress();
    activity.cancelInfoTimeout();
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoComment = "";
    activity.infoFileName = item.fileName;
    activity.updateInfoViews();
    activity.infoReady = true;
    activity.showDialog(2);
  }
}

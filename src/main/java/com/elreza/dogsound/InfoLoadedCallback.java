/*
 * Fills the activity's track info fields for one AudioItem when a lookup finishes, then refreshes
 * the views and shows the info dialog.
 */
package com.elreza.dogsound;

final class InfoLoadedCallback implements TrackInfoListener {
  final Audioplayer_1589832105_c1e4980421 activity;
  final AudioItem item;

  InfoLoadedCallback(Audioplayer_1589832105_c1e4980421 audioplayer, AudioItem item) {
    this.activity = audioplayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    activity.removeDialog(3);
    activity.stopProgress();
    activity.infoTitle = item.title;
    // With no info, the artist, album and year are blanked so that values from an earlier track do
    // not linger.
    if (null != info) {
      activity.infoArtist = info.artist;
      activity.infoAlbum = info.album;
      activity.infoYear = info.year;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
    }
    activity.infoComment = "";
    activity.infoFileName = item.fileName;
    activity.updateInfoViews();
    // infoReady is set and the timeout is cancelled before the dialog is shown.
    activity.infoReady = true;
    activity.cancelInfoTimeout();
    activity.showDialog(2);
  }
}

/*
 * Forwards a track lookup result for one AudioItem to the activity's handleLookupResult. On error,
 * it stores the message in the activity's lastErrorMessage for open and read failures only, and
 * any other code leaves the earlier message in place.
 */
package com.elreza.dogsound;

final class AudioItemListener implements TrackLookup.Listener {

  final Audioplayer_1589832105_c1e4980421 activity;
  final AudioItem item;

  AudioItemListener(Audioplayer_1589832105_c1e4980421 owner, AudioItem item) {
    this.activity = owner;
    this.item = item;
  }

  @Override
  public final void onResult(final TrackLookupResult result) {
    activity.handleLookupResult(item, result);
  }

  @Override
  public final void onError(
    final String message
  , final int code
  ) {
    // only these codes keep the message
    switch (code) {
    case TrackLookup.ERROR_OPEN:
    case TrackLookup.ERROR_READ:
      activity.lastErrorMessage = message;
      break;
    }
  }
}

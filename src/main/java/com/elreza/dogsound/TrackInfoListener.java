/*
 * A callback that receives the tags of one track as a TrackInfo.
 */
package com.elreza.dogsound;

interface TrackInfoListener {

  void onTrackInfo(TrackInfo info);
}

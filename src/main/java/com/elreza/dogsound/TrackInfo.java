package com.elreza.dogsound;

/**
 * The tags of one track. A tag the file lacks is null.
 */
final class TrackInfo {

  final String artist;
  final String album;
  final String year;

  TrackInfo(String artist, String album, String year) {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }
}

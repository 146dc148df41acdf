package com.elreza.dogsound;

/**
 * A finished lookup. The info is null when the file carries no artist, album or year.
 */
final class TrackLookupResult {

  final TrackInfo info;

  TrackLookupResult(TrackInfo info) {
    this.info = info;
  }
}

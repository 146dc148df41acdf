package com.elreza.dogsound;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an item's raw resource on a worker thread. The listener is called on the
 * main thread, so what it writes into the activity needs no locking.
 */
final class TrackLookup extends AsyncTask<Void, Void, TrackLookupResult> {

  interface Listener {

    void onResult(TrackLookupResult result);

    void onError(String message, int code);
  }

  static final int ERROR_OPEN = -1;
  static final int ERROR_READ = -3;

  // The application context, so a lookup outliving its screen does not keep the activity.
  private final Context context;
  private final AudioItem item;
  private final Listener listener;
  private String errorMessage;
  private int errorCode;

  TrackLookup(Context context, AudioItem item, Listener listener) {
    this.context = context.getApplicationContext();
    this.item = item;
    this.listener = listener;
  }

  @Override
  protected TrackLookupResult doInBackground(Void... params) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      try {
        retriever.setDataSource(context,
            Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + item.fileName));
      } catch (RuntimeException e) {
        return fail(e, ERROR_OPEN);
      }
      String artist, album, year;
      try {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      } catch (RuntimeException e) {
        return fail(e, ERROR_READ);
      }
      if (artist == null && album == null && year == null) {
        return new TrackLookupResult(null);
      }
      return new TrackLookupResult(new TrackInfo(artist, album, year));
    } finally {
      try {
        retriever.release();
      } catch (IOException ignored) {
        // the tags are read already; a failed release changes nothing for the caller
      }
    }
  }

  private TrackLookupResult fail(RuntimeException e, int code) {
    // toString, not getMessage: the message may be null, and a null one would read as no error.
    errorMessage = item.fileName + ": " + e;
    errorCode = code;
    return null;
  }

  @Override
  protected void onPostExecute(TrackLookupResult result) {
    if (result == null) {
      listener.onError(errorMessage, errorCode);
    } else {
      listener.onResult(result);
    }
  }
}

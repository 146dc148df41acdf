/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static readStatus, isLoading, isSaving and
 * isExpanding helpers can answer without a service instance. A loaded or expanded playlist becomes
 * the static currentPlaylist, and later expand and save requests read it, so one must be in place
 * before they run. Cancel requests are caught in onStartCommand on the main thread, which flags
 * the running storage or expander.
 */
package com.elreza.dogsound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589828978_122df83839_PlaylistManager extends IntentService {
  /**
   * The status is kept in this private preferences file under PREFERENCE_STATUS, so it outlives
   * any one service instance.
   */
  private static final String PREFS_NAME = "com.elreza.dogsound.Audioplayer_1589828978_122df83839.PlaylistManager";
  private static final String PREFIX = "com.elreza.dogsound.Audioplayer_1589828978_122df83839.PlaylistManager.";
  private static final String PREFERENCE_STATUS = "STATUS";

  // one day
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  // BROADCASTS
  private static final String BROADCAST_ERROR = "com.elreza.dogsound.Audioplayer_1589828978_122df83839.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elreza.dogsound.Audioplayer_1589828978_122df83839.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.elreza.dogsound.Audioplayer_1589828978_122df83839.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elreza.dogsound.Audioplayer_1589828978_122df83839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.elreza.dogsound.Audioplayer_1589828978_122df83839.PlaylistManager.broadcast.PLAYLIST_SAVED";

  // EXTRAS
  private static final String EXTRA_FILENAME = "com.elreza.dogsound.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.elreza.dogsound.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = "com.elreza.dogsound.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.elreza.dogsound.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elreza.dogsound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elreza.dogsound.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.elreza.dogsound.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.elreza.dogsound.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elreza.dogsound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // ACTIONS
  private static final String ACTION_LOAD_PLAYLIST = "com.elreza.dogsound.Audioplayer_1589828978_122df83839.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = "com.elreza.dogsound.Audioplayer_1589828978_122df83839.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = "com.elreza.dogsound.Audioplayer_1589828978_122df83839.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL_EXPAND_PLAYLIST = "com.elreza.dogsound.Audioplayer_1589828978_122df83839.PlaylistManager.action.CANCEL";

  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread. It
   * stays UNKNOWN until the first request sets it.
   */
  private volatile PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

  // other members
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a cancel request in onStartCommand, and tested by the load and expand branches of
   * onHandleIntent.
   */
  private volatile boolean cancelled;
  /**
   * Volatile so that onStartCommand and onDestroy, on the main thread, reach the storage object
   * the worker created most recently. Each load or save replaces it.
   */
  private volatile Playlist.PlaylistStorage playlistStorage;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so every instance of the service and every getCurrentPlaylist caller share it. A
   * successful load or expand replaces it, and an expand or save reads it.
   */
  private static Playlist currentPlaylist;

  /**
   * Puts a maximum age of 0, so loadPlaylist accepts a saved file of any age. An intent without
   * this extra falls back to the one-day default.
   */
  static Intent newLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1589828978_122df83839_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public Audioplayer_1589828978_122df83839_PlaylistManager() {
    super("Audioplayer_1589828978_122df83839_PlaylistManager");
  }

  /**
   * Returns null unless the read succeeded and the file is fresh enough. A cancelled read
   * without an exception leaves the status as the caller set it.
   */
  private Playlist loadPlaylist(
    final String filename
  , final long maxAgeMillisecs
  ) {

    Playlist playlist = null;

    this.playlistStorage = new Playlist.PlaylistStorage();
    try {
      // Taken before open, so the time spent opening the file is not counted in the age.
      long now = System.currentTimeMillis();
      playlistStorage.open(this, filename);

      if (playlistStorage.hasError()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      } else if (!playlistStorage.isCanceled()) {

        // a non-positive maximum age accepts a file of any age
        long ageMillisecs = now - playlistStorage.savedTimeMillis;
        // With the one-day default, a file saved two hours earlier has an age of 7,200,000 ms and
        // loads as FRESH. One saved 25 hours earlier (90,000,000 ms) is STALE, and a save time in
        // the future gives a negative age, which is also STALE.
        if ((maxAgeMillisecs <= 0L) || ((ageMillisecs <= maxAgeMillisecs) && (ageMillisecs >= 0L))) {
          playlist = playlistStorage.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told of the playlist here, before onHandleIntent checks for
          // cancellation or sends the loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      }
    } catch (final FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reads the stored copy rather than the field, so it works from any context. With nothing
   * stored, it returns UNKNOWN.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((null != prefs) && prefs.contains(PREFERENCE_STATUS)) {
      result = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  public static String getPrefix() {
    return Audioplayer_1589828978_122df83839_PlaylistManager.PREFIX;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  private void savePlaylist(
    final Playlist playlist
  , final String filename
  ) {

    // A missing playlist or a null or empty name fails at once with ERROR_SAVING and an error
    // broadcast, and no file is opened.
    if ((null == playlist) || (null == filename) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Storing the new storage in the field lets onDestroy see the write, and onDestroy leaves it
    // alone while the status is SAVING.
    playlistStorage = new Playlist.PlaylistStorage(playlist);
    try {
      playlistStorage.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Every status change goes through here so the field and the stored copy agree. broadcastError
   * and the not-loaded message read the field, so the status must be set before they are sent.
   */
  private void setStatus(PlaylistStatus status) {
    this.playlistStatus = status;
    persistStatus(PREFERENCE_STATUS, status);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here and also counts as saving in isSaving.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created once per instance, and every broadcast method uses it, so nothing can broadcast
    // before onCreate has run.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  private void persistStatus(final String key, final PlaylistStatus status) {

    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made right after setStatus sees the
        // new value.
        editor.commit();
      }
    }
  }

  @Override
  public void onDestroy() {
    // A storage that is reading or writing is marked CANCELLED, except while the status is SAVING,
    // so a save in progress is left to finish.
    if (this.playlistStatus != PlaylistStatus.SAVING && null != playlistStorage && (playlistStorage.isReading() || playlistStorage.isWriting())) {
      playlistStorage.state = Playlist.PlaylistStorage.State.CANCELLED;
    }
    // A pending or running expansion is cancelled so that it stops along with the service.
    if (null != expander && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  private void broadcastError(
    final String filename
  , final String playlistId
  ) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, playlistStatus.name());
    // The filename and playlist id are added only when non-null, so receivers must allow either
    // one to be absent.
    if (null != filename) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != playlistId) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // IntentService calls this on its worker thread for one queued intent at a time, so these
    // branches never overlap each other, though onStartCommand can run alongside them.
    if (null != intent) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        if ((null == filename) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // A cancel can arrive while the read runs. A cancelled read that threw nothing returns
        // null with the status still LOADING, and this check turns that into CANCELLED_LOADING. A
        // cancel flag or cancelled expander left from an earlier request of this instance also
        // counts.
        if (this.cancelled || (null != this.playlistStorage && this.playlistStorage.isCanceled()) || (null != this.expander && this.expander.isCanceled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          final Intent msg = new Intent();
          msg.setAction(BROADCAST_PLAYLIST_LOADED);
          msg.addCategory(Intent.CATEGORY_DEFAULT);
          // Replaced before the broadcast so that receivers calling getCurrentPlaylist get the new
          // playlist.
          currentPlaylist = playlist;
          msg.putExtra(EXTRA_FILENAME, filename);
          msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(msg);
        } else {
          // Status here is STALE, NOT_FOUND or ERROR_LOADING.
          final Intent msg = new Intent();
          msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          msg.addCategory(Intent.CATEGORY_DEFAULT);
          msg.putExtra(EXTRA_STATUS, playlistStatus.name());
          msg.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(msg);
        }

      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // Expansion works on the playlist held in currentPlaylist, and without one it fails with
        // ERROR_EXPANDING.
        Playlist original = currentPlaylist;
        if (null == original) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = original.id;
        // All four array resource ids are expected in the intent. 0 is only the default used when
        // an extra is absent.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A filename of "" turns saving off. A null filename with the flag set still tries to
        // save, and savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, original.id);
          return;
        } else {
          final Resources resources = getResources();
          if (null != resources) {
            // Kept in a field so that a cancel arriving in onStartCommand can stop it partway
            // through the expansion.
            expander = new Playlist.PlaylistExpander(original.id, original.title);
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);

            expander.title = original.title;
            expander.description = original.description;
            expander.subtitle = original.subtitle;
            expander.artwork = original.artwork;
            expandedPlaylist = expander.expand(
              files
            , titles
            , descriptions
            , trackTypes
            ).build();
          }
        }

        // Checked again after expansion because a cancel may have arrived while expand was
        // running.
        if (null != this.expander && this.expander.isCanceled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          final Intent msg = new Intent();
          msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
          msg.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(msg);
          // The save runs only after the expanded broadcast is sent, so a save failure adds an
          // error broadcast after the success one.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the playlist or
        // name is missing.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL_EXPAND_PLAYLIST.equals(action)) {

        // cancelling is handled in onStartCommand

      }
    }
  }


  @Override
  public int onStartCommand(
    final Intent intent
  , final int flags
  , final int startId
  ) {
    // Runs on the main thread, so a cancel reaches the storage and expander while onHandleIntent is
    // busy. The cancelled flag is never cleared, so later intents handled by this instance also
    // report as cancelled.
    if (null != intent) {
      final String action = intent.getAction();
      if (ACTION_CANCEL_EXPAND_PLAYLIST.equals(action)) {
        this.cancelled = true;
        if (null != this.playlistStorage) {
          this.playlistStorage.state = Playlist.PlaylistStorage.State.CANCELLED;
        }
        if (null != this.expander) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    // Passing every intent to super keeps the IntentService queue working, and this is the only
    // way load, expand and save requests reach onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Sent only after a save succeeds, carrying the filename that was written.
   */
  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
}

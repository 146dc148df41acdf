/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand on the main thread. Each step
 * writes a PlaylistStatus both to a field and to private SharedPreferences, so the static
 * readStatus helpers can report progress to any caller that has a ContextWrapper, without a
 * reference to the service. Loaded or expanded results go into the static currentPlaylist, are
 * passed to AudioService, and are announced through LocalBroadcastManager intents that carry the
 * status and the filename or playlist id. The volatile storage and expander fields are shared with
 * the main thread, so cancel and onDestroy can stop work in flight.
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

public class Audioplayer_1589832105_c1e4980421_PlaylistManager extends IntentService {
    /**
     * The ACTION__ and BROADCAST__ strings all begin with the prefix returned by getActionPrefix;
     * the EXTRA__ keys do not.
     */
    public static final String ACTION__LOAD = "com.elreza.dogsound.Audioplayer_1589832105_c1e4980421.PlaylistManager.action.LOAD";
    public static final String ACTION__EXPAND = "com.elreza.dogsound.Audioplayer_1589832105_c1e4980421.PlaylistManager.action.EXPAND";
    public static final String ACTION__SAVE = "com.elreza.dogsound.Audioplayer_1589832105_c1e4980421.PlaylistManager.action.SAVE";
    public static final String ACTION__CANCEL = "com.elreza.dogsound.Audioplayer_1589832105_c1e4980421.PlaylistManager.action.CANCEL";

    public static final String EXTRA__FILENAME = "com.elreza.dogsound.PlaylistManager.extra.FILENAME";
    public static final String EXTRA__MAX_AGE_MILLISECS = "com.elreza.dogsound.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA__FILES_RES_ID = "com.elreza.dogsound.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA__TITLES_RES_ID = "com.elreza.dogsound.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA__DESCRIPTIONS_RES_ID = "com.elreza.dogsound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA__TRACK_TYPES_RES_ID = "com.elreza.dogsound.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA__PLAYLIST_ID = "com.elreza.dogsound.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA__STATUS = "com.elreza.dogsound.PlaylistManager.extra.STATUS";
    /**
     * Read only by EXPAND, which attempts a save when this is true and the filename extra is not
     * the empty string.
     */
    public static final String EXTRA__SAVE_AFTER_EXPANDING = "com.elreza.dogsound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String TAG = "Audioplayer_1589832105_c1e4980421_PlaylistManager";
    public static final String BROADCAST__PLAYLIST_LOADED = "com.elreza.dogsound.Audioplayer_1589832105_c1e4980421.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST__PLAYLIST_NOT_LOADED = "com.elreza.dogsound.Audioplayer_1589832105_c1e4980421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST__PLAYLIST_SAVED = "com.elreza.dogsound.Audioplayer_1589832105_c1e4980421.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST__PLAYLIST_EXPANDED = "com.elreza.dogsound.Audioplayer_1589832105_c1e4980421.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST__ERROR = "com.elreza.dogsound.Audioplayer_1589832105_c1e4980421.PlaylistManager.broadcast.ERROR";

    /**
     * Computed in int arithmetic as 1000 * 60 * 60 * 24 = 86,400,000, well inside the int range,
     * before it is widened to long. LOAD uses it when the intent has no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;   // 1 day

    /**
     * Static, so the loaded or expanded playlist outlives this service instance; other classes in
     * the package reach it through the accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * this field, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request. Nothing in this class clears it, so it stays
     * true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save. The main thread writes CANCELLED into its state on cancel or
     * destroy, which is why the field is volatile.
     */
    private volatile Playlist.PlaylistStorage playlistStorage;
    /**
     * Created for each expand request with a playlist; cancel and onDestroy call cancel() on it
     * from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    private static final String SHARED_PREFS_NAME = "com.elreza.dogsound.Audioplayer_1589832105_c1e4980421.PlaylistManager";


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1589832105_c1e4980421_PlaylistManager() {
        super(TAG);
    }


    public static String getActionPrefix() {
        return "com.elreza.dogsound.Audioplayer_1589832105_c1e4980421.PlaylistManager.";
    }


    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a saved playlist of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION__LOAD, null, context, Audioplayer_1589832105_c1e4980421_PlaylistManager.class);
        intent.putExtra(EXTRA__FILENAME, filename);
        intent.putExtra(EXTRA__MAX_AGE_MILLISECS, 0L);   // no age limit
        return intent;
    }


    /**
     * Returns UNKNOWN when the key was never written. Otherwise the stored text must be an exact
     * PlaylistStatus constant name, because Enum.valueOf throws IllegalArgumentException for
     * anything else.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String statusString = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Sets the field first and then persists it, so the in-memory value and the preference agree
     * once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatusPref("STATUS", playlistStatus);
    }

    /**
     * These checks read the persisted status, not the field, so they need only a context and no
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a load
     * or expand is still running on the worker instead of waiting behind it. The worker's checks
     * see the CANCELLED storage state and the cancelled expander. super still queues the intent,
     * and onHandleIntent ignores CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION__CANCEL.equals(action)) {
                cancelled = true;

                if(playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistStorage.State.CANCELLED;
                }

                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stop the service
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Called on the worker thread with one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION__LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA__FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA__MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename fails before any storage is opened. The error broadcast
                // carries ERROR_LOADING and adds the filename extra only when it is non-null.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel wins over the load result, even when a playlist was read. Any one of
                // three signals counts: the service flag, the storage state or the expander state.
                if(cancelled || (playlistStorage != null && playlistStorage.isCanceled()) || (playlistExpander != null && playlistExpander.isCanceled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // currentPlaylist is set before the broadcast, so a receiver that calls
                // getCurrentPlaylist sees the new playlist.
                if (playlist != null) {
                    // set current playlist and send broadcast
                    currentPlaylist = playlist;

                    // send "PLAYLIST_LOADED" broadcast
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST__PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA__FILENAME, filename);
                    loadedIntent.putExtra(EXTRA__PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    // send "PLAYLIST_NOT_LOADED" broadcast
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST__PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // At this point the status is NOT_FOUND, STALE or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA__STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA__FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION__EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whichever playlist is current. Without one, the request ends as
                // ERROR_EXPANDING with an error broadcast that names neither a file nor a
                // playlist.
                Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    Playlist expandedPlaylist = null;
                    // The id is captured up front so the cancel and error broadcasts below can
                    // name the playlist.
                    final String playlistId = playlist.id;
                    // All four ids go straight to Resources.getStringArray, so the caller must
                    // supply real string-array ids; an id that names no array makes getStringArray
                    // throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA__FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA__TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA__DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA__TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA__FILENAME);
                    // A missing filename extra is null, which passes the empty-string test. With
                    // the flag set, savePlaylist is still called and then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA__SAVE_AFTER_EXPANDING, false);

                    // Catches a cancel that arrived before expansion began, before any expander is
                    // built.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            final String[] filePaths = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander starts from the current playlist's tracks, shuffle and
                            // repeat modes and current index, so the expanded playlist keeps the
                            // same position.
                            playlistExpander.tracks = playlist.tracks;
                            playlistExpander.shuffleMode = playlist.shuffleMode;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            playlistExpander.currentIndex = playlist.currentIndex;

                            expandedPlaylist = playlistExpander.expand(filePaths, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Cancellation takes priority, then success, then failure. expandedPlaylist
                    // stays null only when getResources returned null or the build produced null.
                    if(playlistExpander != null && playlistExpander.isCanceled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before currentPlaylist changes and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // send "PLAYLIST_EXPANDED" broadcast
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST__PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA__PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);

                        // savePlaylist moves the status from EXPANDED through SAVING to SAVED or
                        // ERROR_SAVING and sends its own broadcast.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION__SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the current playlist; a null playlist or a missing filename ends as
                // ERROR_SAVING inside savePlaylist.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA__FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION__CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. For any other status, a read or write still under
        // way is marked cancelled, and a running or pending expander is cancelled regardless of
        // status.
        if(status != PlaylistStatus.SAVING) {
            if(playlistStorage != null && (playlistStorage.isReading() || playlistStorage.isWriting())) {
                playlistStorage.state = Playlist.PlaylistStorage.State.CANCELLED;
            }
        }

        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * commit writes synchronously, unlike apply, so the status is stored before the worker moves
     * on and later readStatus calls see it.
     */
    private void saveStatusPref(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(key, playlistStatus.name());
                prefsEditor.commit();
            }
        }
    }


    /**
     * Opens the file first to get its saved time, and reads the playlist only if it is fresh
     * enough. Along the way it sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and it returns a
     * playlist only on the FRESH path.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before opening, so a cancel from the main thread can reach this
        // storage while it reads.
        playlistStorage = new Playlist.PlaylistStorage();
        try {
            long curTime = System.currentTimeMillis();

            playlistStorage.open(this, filename);
            if (playlistStorage.isCanceled() || playlistStorage.hasError()) {
                // nothing to load; the caller reports a cancel
                if (playlistStorage.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // For example, a playlist saved two hours ago has ageMillis 7,200,000, within the
                // 86,400,000 default, so it loads. A saved time later than now gives a negative
                // age and counts as stale unless the max age is 0 or less.
                long ageMillis = curTime - playlistStorage.savedTimeMillis;
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    playlist = playlistStorage.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // playlist is too old
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch(FileNotFoundException exc) {
            // FileNotFoundException is caught before its parent IOException, so a missing file
            // ends as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException exc) {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Validates first, then sets SAVING again. This matters after an expand, when the status is
     * still EXPANDED, and onDestroy relies on SAVING to leave this write alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The new storage replaces the field, so cancel and onDestroy act on this write.
            playlistStorage = new Playlist.PlaylistStorage(playlist);
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    private void broadcastPlaylistSaved(String filename) {
        // send "PLAYLIST_SAVED" broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST__PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA__FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name. Filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        // send "ERROR" broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST__ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA__STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA__FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA__PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}

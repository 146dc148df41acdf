/*
 * Lists the tracks of a playlist that the PlaylistManager service loads from PLAYLIST_FILENAME.
 * onCreate registers a local receiver and then starts the load. A NOT_LOADED reply starts an
 * expand from the resource arrays, and that expand also saves the result. A LOADED or EXPANDED
 * reply shows the manager's current playlist. A long press shows a progress dialog, arms a
 * five-second timeout and starts a TrackLookup. The package-private info fields and
 * lastErrorMessage are the state that updateInfoViews and the timeout read.
 */
package com.elreza.dogsound;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of its playlist and, on a long press, shows a track's tags.
 */
public class Audioplayer_1589832105_c1e4980421 extends AppCompatActivity {
    /**
     * The internal-storage file that the load reads from and that the expanded playlist is saved
     * to.
     */
    static final String PLAYLIST_FILENAME = "audioplayer_1589832105_c1e4980421.playlist";
    /**
     * How long after a long press the timeout runnable fires, unless it is cancelled first.
     */
    static final long INFO_TIMEOUT_MILLIS = 5000;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    /**
     * Cleared at the start of every lookup.
     */
    boolean infoReady;
    /**
     * Cleared at the start of every lookup; when the timeout fires, it chooses the error runnable
     * if this is non-null.
     */
    String lastErrorMessage;

    /**
     * An activity is created on the main thread, so this handler and the timeouts it runs use the
     * main looper.
     */
    private final Handler handler = new Handler();
    private ListView trackList;
    private View progress;
    private View infoView;
    /**
     * showTracks replaces this with the current playlist's own list, so a position in the list
     * view is an index into this list.
     */
    private List<AudioItem> tracks = new ArrayList<>();
    /**
     * The pending timeout, kept so that cancelInfoTimeout can remove it; null when none is
     * pending.
     */
    private Runnable infoTimeout;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action this receiver gets, LOADED or EXPANDED, means the manager's current
            // playlist is ready to show.
            if (Audioplayer_1589832105_c1e4980421_PlaylistManager.BROADCAST__PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_activity);
        trackList = findViewById(R.id.audioplayer_tracks);
        progress = findViewById(R.id.audioplayer_progress);
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                lookUpTrackInfo(tracks.get(position));
                return true;
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1589832105_c1e4980421_PlaylistManager.BROADCAST__PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1589832105_c1e4980421_PlaylistManager.BROADCAST__PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1589832105_c1e4980421_PlaylistManager.BROADCAST__PLAYLIST_EXPANDED);
        // the manager's broadcasts carry this category, and a filter without it would not match them
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so a receiver already exists when the
        // reply is sent.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1589832105_c1e4980421_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering and removing the timeout stop callbacks from reaching a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        cancelInfoTimeout();
        super.onDestroy();
    }

    private void expandPlaylist() {
        Audioplayer_1589832105_c1e4980421_PlaylistManager.setCurrentPlaylist(new Playlist());
        Intent intent = new Intent(Audioplayer_1589832105_c1e4980421_PlaylistManager.ACTION__EXPAND, null,
                this, Audioplayer_1589832105_c1e4980421_PlaylistManager.class);
        // The intent carries the resource ids of the four track arrays, not their contents.
        intent.putExtra(Audioplayer_1589832105_c1e4980421_PlaylistManager.EXTRA__FILES_RES_ID, R.array.audioplayer_files);
        intent.putExtra(Audioplayer_1589832105_c1e4980421_PlaylistManager.EXTRA__TITLES_RES_ID, R.array.audioplayer_titles);
        intent.putExtra(Audioplayer_1589832105_c1e4980421_PlaylistManager.EXTRA__DESCRIPTIONS_RES_ID, R.array.audioplayer_descriptions);
        intent.putExtra(Audioplayer_1589832105_c1e4980421_PlaylistManager.EXTRA__TRACK_TYPES_RES_ID, R.array.audioplayer_track_types);
        intent.putExtra(Audioplayer_1589832105_c1e4980421_PlaylistManager.EXTRA__FILENAME, PLAYLIST_FILENAME);
        // Saving to PLAYLIST_FILENAME lets the load in a later onCreate find the playlist instead
        // of sending NOT_LOADED again.
        intent.putExtra(Audioplayer_1589832105_c1e4980421_PlaylistManager.EXTRA__SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks() {
        // This keeps the playlist's own list, not a copy.
        tracks = Audioplayer_1589832105_c1e4980421_PlaylistManager.getCurrentPlaylist().tracks;
        List<String> titles = new ArrayList<>();
        for (AudioItem item : tracks) {
            titles.add(item.title);
        }
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        stopProgress();
    }

    void stopProgress() {
        progress.setVisibility(View.GONE);
    }

    private void lookUpTrackInfo(final AudioItem item) {
        // Resetting first stops an earlier lookup's flag or error from deciding this lookup's
        // timeout.
        infoReady = false;
        lastErrorMessage = null;
        showDialog(3);
        // Only one timeout is pending at a time; a second long press replaces the first one's
        // timeout.
        cancelInfoTimeout();
        infoTimeout = new Runnable() {
            @Override
            public void run() {
                // lastErrorMessage is read when the runnable fires, not when it is posted, so an
                // error recorded during the lookup is seen.
                if (lastErrorMessage != null) {
                    new ShowTrackInfoErrorRunnable(Audioplayer_1589832105_c1e4980421.this).run();
                } else {
                    new ResetInfoRunnable(Audioplayer_1589832105_c1e4980421.this, item).run();
                }
            }
        };
        handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLIS);
        new TrackLookup(this, item, new AudioItemListener(this, item)).execute();
    }

    void handleLookupResult(AudioItem item, TrackLookupResult result) {
        new InfoLoadedCallback(this, item).onTrackInfo(result.info);
    }

    /**
     * Does nothing when no timeout is pending; the field is nulled afterwards, so a second call
     * also does nothing.
     */
    void cancelInfoTimeout() {
        if (infoTimeout != null) {
            handler.removeCallbacks(infoTimeout);
            infoTimeout = null;
        }
    }

    void updateInfoViews() {
        // Returns without work until the info dialog has been created; onCreateDialog calls this
        // again once it inflates the view.
        if (infoView == null) {
            return;
        }
        ((TextView) infoView.findViewById(R.id.audioplayer_info_title)).setText(infoTitle);
        ((TextView) infoView.findViewById(R.id.audioplayer_info_artist)).setText(infoArtist);
        ((TextView) infoView.findViewById(R.id.audioplayer_info_album)).setText(infoAlbum);
        ((TextView) infoView.findViewById(R.id.audioplayer_info_year)).setText(infoYear);
        ((TextView) infoView.findViewById(R.id.audioplayer_info_comment)).setText(infoComment);
        ((TextView) infoView.findViewById(R.id.audioplayer_info_file_name)).setText(infoFileName);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; its view is kept in infoView so that updateInfoViews can fill
        // it after the dialog exists.
        if (id == 2) {
            infoView = getLayoutInflater().inflate(R.layout.audioplayer_info, null);
            updateInfoViews();
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audioplayer_info_title)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Dialog 3 is the indeterminate progress dialog that lookUpTrackInfo shows.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.audioplayer_looking_up));
            return dialog;
        }
        // Any other id goes to the Activity default, which returns null.
        return super.onCreateDialog(id);
    }
}

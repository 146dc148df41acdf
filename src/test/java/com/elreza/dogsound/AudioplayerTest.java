/*
 * Tests the player activity under Robolectric. Its playlist arrives through the playlist manager's
 * intents, which runManager plays out synchronously. A long press on a track starts a tag lookup
 * whose AsyncTask is caught in the worker list instead of running. Each test then decides whether
 * the lookup answers (answer) or the info timeout fires first (timeout). It checks the progress
 * dialog, the info dialog's fields, the kept error message and the toast. Every opened player is
 * recorded so tearDown can destroy it.
 */
package com.elreza.dogsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // The lookups' worker: a test runs what it holds, or holds it past the timeout.
    private final List<Runnable> worker = new ArrayList<>();
    /**
     * Each activity opened through open is kept here so tearDown can take each one through pause,
     * stop and destroy.
     */
    private final List<ActivityController<?>> players = new ArrayList<>();

    // LocalBroadcastManager outlives a test: players left alive would answer the next test's broadcasts.
    @After
    public void tearDown() {
        for (ActivityController<?> player : players) {
            player.pause().stop().destroy();
        }
    }

    @Before
    public void setUp() {
        // AsyncTasks submitted to the executor are queued in worker rather than run, so each test
        // chooses when, or whether, a lookup answers.
        ShadowPausedAsyncTask.overrideExecutor(worker::add);
        // Clears the manager's in-memory playlist, so each test starts as if in a fresh process.
        Audioplayer_1589832105_c1e4980421_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs the started playlist-manager intents as Android would; returns their actions. */
    private List<String> runManager() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        // Loops until no started service is left, so intents started by a handled one also run.
        // Each runs on a fresh manager instance, and the main looper is idled before the next one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(Audioplayer_1589832105_c1e4980421_PlaylistManager.class, intent)
                    .create().get().onHandleIntent(intent);
            idle();
            // Keeps only the text after the last dot, so a full action reads as LOAD or EXPAND.
            actions.add(intent.getAction().replaceAll(".*\\.", ""));
        }
        return actions;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Audioplayer_1589832105_c1e4980421 open(Intent intent) {
        ActivityController<Audioplayer_1589832105_c1e4980421> player =
                Robolectric.buildActivity(Audioplayer_1589832105_c1e4980421.class, intent).setup();
        players.add(player);
        return player.get();
    }

    private static List<String> listed(Audioplayer_1589832105_c1e4980421 player) {
        // Reads the titles of the rows currently laid out; each row must be a TextView or the cast
        // fails.
        ListView list = (ListView) player.findViewById(R.id.audioplayer_tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private Audioplayer_1589832105_c1e4980421 started() {
        Audioplayer_1589832105_c1e4980421 player = open(null);
        // The manager is run before returning, so the list is filled before any row is pressed.
        runManager();
        return player;
    }

    private static Uri uri(String name) {
        // This must match the URI that TrackLookup builds for a raw resource, so that shadow
        // metadata or exceptions registered on it reach the lookup.
        return Uri.parse("android.resource://com.elreza.dogsound/raw/" + name);
    }

    private static void longPress(Audioplayer_1589832105_c1e4980421 player, int position) {
        ListView list = (ListView) player.findViewById(R.id.audioplayer_tracks);
        View row = list.getChildAt(position);
        // Uses the centre of the row, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding down for the long-press timeout plus 200 ms lets the list fire its long-click
        // before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Every long press must leave the progress dialog showing while the lookup is pending.
        assertTrue(progressShown(player));
    }

    // Robolectric's removeDialog forgets the dialog without dismissing it, so closed means removed.
    private static boolean progressShown(Audioplayer_1589832105_c1e4980421 player) {
        // True only while a ProgressDialog is registered under id 3 and showing.
        Dialog progress = shadowOf(player).getDialogById(3);
        return progress instanceof ProgressDialog && progress.isShowing();
    }

    private void answer() {
        // Runs each held lookup on the test thread, then idles so onPostExecute reaches the
        // listener through the main looper.
        for (Runnable lookup : worker) {
            lookup.run();
        }
        worker.clear();
        idle();
    }

    private static void timeout() {
        // Advances the main looper by the player's info timeout, firing whatever was scheduled
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1589832105_c1e4980421.INFO_TIMEOUT_MILLIS));
    }

    /**
     * Checks that the progress dialog is gone, and that the info dialog is showing with infoReady
     * set. It then compares the six fields in order: title, artist, album, year, comment, file
     * name.
     */
    private static void assertInfo(Audioplayer_1589832105_c1e4980421 player, String... expected) {
        assertFalse(progressShown(player));
        Dialog info = shadowOf(player).getDialogById(2);
        assertTrue(info.isShowing() && player.infoReady);
        int[] ids = {R.id.audioplayer_info_title, R.id.audioplayer_info_artist, R.id.audioplayer_info_album,
                R.id.audioplayer_info_year, R.id.audioplayer_info_comment, R.id.audioplayer_info_file_name};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], ((TextView) info.findViewById(ids[i])).getText().toString());
        }
    }

    @Test
    public void firstStartExpandsAndSavesThenLaterStartLoads() {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RecyclerView) dashboard.findViewById(R.id.dashboardGrid)).getChildAt(0).performClick();
        // Clicking the first dashboard tile yields the intent that both players are opened with.
        Intent fromDashboard = shadowOf(dashboard).getNextStartedActivity();
        List<String> tracks = Arrays.asList("Bark", "Howl", "Growl");

        Audioplayer_1589832105_c1e4980421 first = open(fromDashboard);
        assertTrue(first.findViewById(R.id.audioplayer_progress).isShown());
        // A first start needs both LOAD and EXPAND, and the status stored afterwards is SAVED.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
        assertEquals(tracks, listed(first));
        assertFalse(first.findViewById(R.id.audioplayer_progress).isShown());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1589832105_c1e4980421_PlaylistManager.readStatus(app));
        // Removing it from players keeps tearDown from taking this player through its lifecycle a
        // second time.
        players.remove(0).pause().stop().destroy();

        // As after a restart of the process: nothing in memory, the saved file remains.
        Audioplayer_1589832105_c1e4980421_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1589832105_c1e4980421 later = open(fromDashboard);
        // With the saved playlist still on disk, only LOAD runs.
        assertEquals(Arrays.asList("LOAD"), runManager());
        assertEquals(tracks, listed(later));
    }

    @Test
    public void longPressOnTaggedTrackShowsItsTags() {
        Audioplayer_1589832105_c1e4980421 player = started();
        // Tags registered for bark's resource URI are what the lookup reads.
        DataSource bark = DataSource.toDataSource(app, uri("bark"));
        ShadowMediaMetadataRetriever.addMetadata(bark, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rex");
        ShadowMediaMetadataRetriever.addMetadata(bark, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Backyard");
        ShadowMediaMetadataRetriever.addMetadata(bark, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        longPress(player, 0);
        answer();
        // Comment stays empty because the lookup reads only artist, album and year.
        assertInfo(player, "Bark", "Rex", "Backyard", "2020", "", "bark");
    }

    @Test
    public void trackWithoutTagsShowsTitleAndFileName() {
        Audioplayer_1589832105_c1e4980421 player = started();
        // No metadata is registered for howl, so the lookup yields null info, and only the title
        // and file name are filled.
        longPress(player, 1);
        answer();
        assertInfo(player, "Howl", "", "", "", "", "howl");
    }

    @Test
    public void failedLookupKeepsItsMessageAndToastsAtTimeout() {
        Audioplayer_1589832105_c1e4980421 player = started();
        // Opening growl throws, so the lookup fails with ERROR_OPEN. The kept message is the file
        // name plus the exception's toString.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, uri("growl")),
                new IllegalArgumentException("cannot open"));
        longPress(player, 2);
        answer();
        assertEquals("growl: java.lang.IllegalArgumentException: cannot open", player.lastErrorMessage);
        // A failed lookup leaves the progress dialog up; only the timeout closes it and then shows
        // the toast.
        assertTrue(progressShown(player));
        timeout();
        assertFalse(progressShown(player) || player.infoReady);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyOpenAndReadErrorsAreKept() {
        Audioplayer_1589832105_c1e4980421 player = started();
        AudioItemListener listener = new AudioItemListener(player, new AudioItem("Bark", "bark", "", "raw"));
        // Code -2 is dropped, while -3, TrackLookup's read error, is kept; -1, its open error, is
        // kept in the test above.
        listener.onError("other", -2);
        assertNull(player.lastErrorMessage);
        listener.onError("unreadable", -3);
        assertEquals("unreadable", player.lastErrorMessage);
    }

    @Test
    public void noAnswerBeforeTimeoutShowsTitleAndFileName() {
        Audioplayer_1589832105_c1e4980421 player = started();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri("bark")),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rex");
        longPress(player, 0);
        // The held lookup never runs, so at the timeout the info dialog shows only the title and
        // file name, despite the tag registered for bark.
        timeout();
        assertInfo(player, "Bark", "", "", "", "", "bark");
    }
}

/*
 * Drives two playlist manager IntentServices through the same save, load, expand and cancel cases:
 * the player's one (b true) and another with its own action prefix and stored status. Each test
 * loops over BOTH and uses the small b-switch helpers to pick the matching class, static accessors
 * and intent factory. A local broadcast receiver, registered for both prefixes, logs every
 * broadcast as its last action segment plus its status extra and keeps the last intent. Each test
 * sets the static current playlist and runs an intent by calling onHandleIntent on a created
 * service, then idles the main looper. It then checks the stored status and the exact broadcast
 * list with expect, which clears the log.
 */
package com.elreza.dogsound;

import static android.os.Looper.getMainLooper;
import static com.elreza.dogsound.Audioplayer_1589832105_c1e4980421_PlaylistManager.*;
import static com.elreza.dogsound.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * true comes first, so each test covers the player's manager before the other one, with the
     * same log and files.
     */
    static final boolean[] BOTH = {true, false};
    static final String FILE = "playlist.json";
    /**
     * Order matters: files, titles, descriptions, track types, matching the four resource id
     * extras put on an EXPAND intent.
     */
    static final int[] ARRAYS = {R.array.audioplayer_files, R.array.audioplayer_titles, R.array.audioplayer_descriptions, R.array.audioplayer_track_types};
    final List<String> received = new ArrayList<>();
    Intent last;
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The default category is added so broadcasts carrying it still match, since a filter only
        // matches intents whose categories it all lists.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix(true) + "broadcast." + name);
            filter.addAction(prefix(false) + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                last = intent;
                // The greedy pattern strips everything up to the last dot, so
                // "<prefix>broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED"; a missing status
                // extra is logged as "null".
                received.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(EXTRA__STATUS));
            }
        }, filter);
    }

    // B: the player's manager, A: the other one, with its own actions and preferences.
    static Class<?> cls(boolean b) {
        return b ? Audioplayer_1589832105_c1e4980421_PlaylistManager.class : Audioplayer_1589828978_122df83839_PlaylistManager.class;
    }

    static String prefix(boolean b) {
        return b ? getActionPrefix() : Audioplayer_1589828978_122df83839_PlaylistManager.getPrefix();
    }

    PlaylistStatus status(boolean b) {
        return b ? readStatus(app) : Audioplayer_1589828978_122df83839_PlaylistManager.readStatus(app);
    }

    static Playlist current(boolean b) {
        return b ? getCurrentPlaylist() : Audioplayer_1589828978_122df83839_PlaylistManager.getCurrentPlaylist();
    }

    static void setCurrent(boolean b, Playlist p) {
        if (b) {
            setCurrentPlaylist(p);
        } else {
            Audioplayer_1589828978_122df83839_PlaylistManager.setCurrentPlaylist(p);
        }
    }

    Intent intent(boolean b, String action, String filename) {
        // LOAD goes through each manager's own factory, named differently in the two classes; any
        // other action becomes an explicit intent "<prefix>action.<action>" aimed at that class.
        Intent i = "LOAD".equals(action) ? (b ? createLoadIntent(app, filename) : Audioplayer_1589828978_122df83839_PlaylistManager.newLoadIntent(app, filename))
                : new Intent(prefix(b) + "action." + action, null, app, cls(b));
        if ("EXPAND".equals(action)) {
            // These extras make an expand also save, which is why a good EXPAND logs
            // PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
            i.putExtra(EXTRA__FILES_RES_ID, ARRAYS[0]).putExtra(EXTRA__TITLES_RES_ID, ARRAYS[1])
                    .putExtra(EXTRA__DESCRIPTIONS_RES_ID, ARRAYS[2]).putExtra(EXTRA__TRACK_TYPES_RES_ID, ARRAYS[3])
                    .putExtra(EXTRA__SAVE_AFTER_EXPANDING, true);
        }
        // Every intent gets the filename after any factory has set it; CANCEL gets null.
        return i.putExtra(EXTRA__FILENAME, filename);
    }

    @SuppressWarnings("unchecked")
    IntentService start(boolean b, Intent intent) {
        // create() only creates the service and does not start it, so no intent is handled until
        // the test calls onHandleIntent itself.
        return Robolectric.buildService((Class<IntentService>) cls(b), intent).create().get();
    }

    void handle(IntentService s, Intent intent) {
        if (s instanceof Audioplayer_1589832105_c1e4980421_PlaylistManager) {
            ((Audioplayer_1589832105_c1e4980421_PlaylistManager) s).onHandleIntent(intent);
        } else {
            ((Audioplayer_1589828978_122df83839_PlaylistManager) s).onHandleIntent(intent);
        }
        // Local broadcasts are delivered on the main looper, so idling it makes them reach the log
        // before expect looks.
        shadowOf(getMainLooper()).idle();
    }

    void run(boolean b, Intent intent) {
        handle(start(b, intent), intent);
    }

    void run(boolean b, String action, String filename) {
        run(b, intent(b, action, filename));
    }

    /**
     * The current playlist is cleared after saving, so a later LOAD can only get the sample back
     * from the file.
     */
    void saveSample(boolean b) {
        setCurrent(b, sample());
        run(b, "SAVE", FILE);
        setCurrent(b, null);
    }

    void expect(boolean b, PlaylistStatus status, String... broadcasts) {
        assertEquals(status, status(b));
        assertEquals(Arrays.asList(broadcasts), received);
        received.clear();
    }

    static Playlist sample() {
        Playlist p = new Playlist();
        p.id = "barks";
        p.title = "Barks";
        p.description = "Dogs barking";
        p.subtitle = "Vol. 1";
        p.artwork = "barks.png";
        // The second track has a null description, which String.join in dump writes as "null", so
        // the round trip must keep the null.
        p.tracks.add(new AudioItem("Woof", "woof.ogg", "one bark", "bark"));
        p.tracks.add(new AudioItem("Growl", "growl.ogg", null, "growl"));
        p.shuffleMode = 1;
        p.repeatMode = 2;
        p.currentIndex = 1;
        return p;
    }

    static String dump(Playlist p) {
        // One pipe-joined string covers every field and track, so a single assertEquals compares
        // whole playlists and shows every field on a mismatch.
        String s = String.join("|", p.id, p.title, p.description, p.subtitle, p.artwork, p.shuffleMode + "," + p.repeatMode + "," + p.currentIndex);
        for (AudioItem t : p.tracks) {
            s += "|" + String.join(",", t.title, t.fileName, t.description, t.trackType);
        }
        return s;
    }

    @Test
    public void savesAndLoadsPlaylist() {
        for (boolean b : BOTH) {
            saveSample(b);
            expect(b, SAVED, "PLAYLIST_SAVED null");
            assertEquals(FILE, last.getStringExtra(EXTRA__FILENAME));
            run(b, "LOAD", FILE);
            expect(b, FRESH, "PLAYLIST_LOADED null");
            assertEquals(FILE, last.getStringExtra(EXTRA__FILENAME));
            assertEquals("barks", last.getStringExtra(EXTRA__PLAYLIST_ID));
            assertEquals(dump(sample()), dump(current(b)));
            assertSame(current(b), AudioService.playlist);
        }
    }

    @Test
    public void loadsOnlyFreshReadableFiles() throws Exception {
        for (boolean b : BOTH) {
            saveSample(b);
            received.clear();
            // The file is at least 20 ms old and the limit is 10 ms; since 20 > 10, it is reported
            // STALE.
            Thread.sleep(20);
            run(b, intent(b, "LOAD", FILE).putExtra(EXTRA__MAX_AGE_MILLISECS, 10L));
            expect(b, STALE, "PLAYLIST_NOT_LOADED STALE");
            run(b, "LOAD", "missing.json");
            expect(b, NOT_FOUND, "PLAYLIST_NOT_LOADED NOT_FOUND");
            // An empty filename is logged as ERROR, while the unparsable bad.json below gives
            // PLAYLIST_NOT_LOADED with the same ERROR_LOADING status.
            run(b, "LOAD", "");
            expect(b, ERROR_LOADING, "ERROR ERROR_LOADING");
            Files.write(app.getFileStreamPath("bad.json").toPath(), "{\"savedTimeMillis\":1,".getBytes());
            run(b, "LOAD", "bad.json");
            expect(b, ERROR_LOADING, "PLAYLIST_NOT_LOADED ERROR_LOADING");
            // None of the failed loads set a playlist, and saveSample had left it null.
            assertNull(current(b));
        }
    }

    @Test
    public void expandsAndSavesCurrentPlaylist() {
        String[] files = app.getResources().getStringArray(ARRAYS[0]);
        for (boolean b : BOTH) {
            Playlist original = sample();
            setCurrent(b, original);
            run(b, "EXPAND", FILE);
            expect(b, SAVED, "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null");
            Playlist expanded = current(b);
            assertSame(expanded, AudioService.playlist);
            // B keeps the tracks and modes it had, A starts from none and copies the texts.
            assertEquals(files.length + (b ? 2 : 0), expanded.tracks.size());
            // The sample has two tracks, so for the player's manager the first resource file lands
            // at index 2.
            assertEquals(files[0], expanded.tracks.get(b ? 2 : 0).fileName);
            assertEquals(b ? null : "Vol. 1", expanded.subtitle);
            assertEquals(b ? 1 : 0, expanded.currentIndex);
            // The playlist set before expanding is left as it was, so the expanded one is a
            // separate object.
            assertEquals(dump(sample()), dump(original));
            setCurrent(b, null);
            run(b, "LOAD", FILE);
            expect(b, FRESH, "PLAYLIST_LOADED null");
            // Reloading from the file gives the expanded playlist back, showing the expand also
            // saved it.
            assertEquals(dump(expanded), dump(current(b)));
        }
    }

    @Test
    public void reportsErrorsWithoutPlaylistOrFilename() {
        for (boolean b : BOTH) {
            // With no current playlist both EXPAND and SAVE fail; SAVE also fails when there is a
            // playlist but an empty filename.
            setCurrent(b, null);
            run(b, "EXPAND", FILE);
            expect(b, ERROR_EXPANDING, "ERROR ERROR_EXPANDING");
            run(b, "SAVE", FILE);
            expect(b, ERROR_SAVING, "ERROR ERROR_SAVING");
            setCurrent(b, sample());
            run(b, "SAVE", "");
            expect(b, ERROR_SAVING, "ERROR ERROR_SAVING");
        }
    }

    @Test
    public void cancelLeavesCurrentPlaylist() {
        for (boolean b : BOTH) {
            saveSample(b);
            // An empty playlist makes it visible if a cancelled load or expand replaced or filled
            // it.
            Playlist kept = new Playlist();
            setCurrent(b, kept);
            received.clear();
            Intent load = intent(b, "LOAD", FILE);
            IntentService s = start(b, load);
            // CANCEL reaches the service through onStartCommand before the load is handled, and
            // both this LOAD and the later EXPAND then report cancellation.
            s.onStartCommand(intent(b, "CANCEL", null), 0, 1);
            handle(s, load);
            expect(b, CANCELLED_LOADING, "ERROR CANCELLED_LOADING");
            handle(s, intent(b, "EXPAND", FILE));
            expect(b, CANCELLED_EXPANDING, "ERROR CANCELLED_EXPANDING");
            assertSame(kept, current(b));
            assertEquals(0, kept.tracks.size());
        }
    }

    @Test
    public void cancelStopsLoadUnderWay() throws Exception {
        saveSample(true);
        byte[] saved = Files.readAllBytes(app.getFileStreamPath(FILE).toPath());
        File pipe = app.getFileStreamPath("pipe");
        // A named pipe lets the test control when bytes arrive; mkfifo must exist on the host and
        // exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Cleared so that a null at the end shows the cancelled load never handed a playlist over.
        AudioService.playlist = null;
        final Intent load = intent(true, "LOAD", "pipe");
        final Audioplayer_1589832105_c1e4980421_PlaylistManager s = (Audioplayer_1589832105_c1e4980421_PlaylistManager) start(true, load);
        // Reading the pipe blocks, so the load runs on its own thread.
        Thread worker = new Thread(() -> s.onHandleIntent(load));
        worker.start();
        // Opening the write end waits until the load has opened the read end.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            // The cancel arrives after the load has opened the pipe and before any bytes are
            // written.
            s.onStartCommand(intent(true, "CANCEL", null), 0, 1);
            out.write(saved);
            // The pipe stays open, so only the cancel can end the read.
            worker.join(10000);
            // A worker still alive after 10 s would mean the read never ended.
            assertFalse(worker.isAlive());
        }
        shadowOf(getMainLooper()).idle();
        // PLAYLIST_SAVED is still in the log from saveSample, since nothing cleared it in this
        // test.
        expect(true, CANCELLED_LOADING, "PLAYLIST_SAVED null", "ERROR CANCELLED_LOADING");
        // The read stopped, so no playlist reached AudioService.
        assertNull(AudioService.playlist);
    }
}

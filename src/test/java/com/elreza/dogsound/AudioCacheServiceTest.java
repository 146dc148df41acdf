/*
 * Tests the audio cache service and its map under Robolectric. setUp binds one service instance
 * and registers a receiver for the cache, updater and downloader broadcasts, and every received
 * intent is collected in got. Tests drive the service by direct calls or through onStartCommand.
 * run() then plays out each started service intent on the test thread, and last() searches got
 * backwards for a broadcast about a given URI or cache file. Download sources are file URIs in a
 * temporary folder, or a local HttpServer when a download must be held open or must fail.
 */
package com.elreza.dogsound;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the package prefix that every action and extra name here is built on; FROM is the extra
     * carrying a download's source URI.
     */
    static final String P = "com.elreza.dogsound.", FROM = AudioCacheService.EXTRA_FROM_URI;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    AudioCacheService svc;
    HttpServer server;
    /**
     * This is set from the download notification's progress maximum at each PROGRESS broadcast; -1
     * means none arrived.
     */
    int progressMax = -1;
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            got.add(i);
            if (i.getAction().endsWith("PROGRESS")) progressMax = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX);
        }
    };

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // onBind returns a ServiceBinder, which is how the tests reach the created service object
        // and call its methods directly.
        svc = ((ServiceBinder<AudioCacheService>) Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent())).getService();
        IntentFilter f = new IntentFilter(P + "AudioCacheUpdater.broadcast.SAVED");
        // One filter covers eight cache actions, plus the updater's SAVED and the downloader's
        // PROGRESS. last() tells the two SAVED actions apart because
        // "AudioCacheUpdater.broadcast.SAVED" does not end with "AudioCache.broadcast.SAVED".
        for (String a : "LOADED DELETED CANCELLED ERROR DOWNLOADED SAVED ALREADY_IN_CACHE STATUS_CHANGE".split(" ")) f.addAction(P + "AudioCache.broadcast." + a);
        f.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // An intent's categories must all appear in the filter, so adding this admits broadcasts
        // tagged CATEGORY_DEFAULT as well as untagged ones.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receivers, so a PROGRESS here sees the notification it made.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton that outlives a test, and so would receivers.
        svc.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Only the HTTP test creates a server, so the field may be null here.
        if (server != null) server.stop(0);
    }

    /**
     * Runs every task queued on the main looper, which is where local broadcasts are delivered.
     */
    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs each service the app started, as Android would, until none is left. */
    void run() throws Exception {
        // Each round idles first, inside next, so broadcasts and follow-up starts from the
        // previous job land before the next started intent is taken. The loop ends when no started
        // service is left.
        for (Intent i; (i = next()) != null; idle()) {
            Class<?> c = Class.forName(i.getComponent().getClassName());
            // getDeclaredMethod sees only methods declared in that class itself, so every service
            // run this way must declare its own onHandleIntent. It is then invoked synchronously
            // on the test thread, on a freshly created instance.
            Method m = c.getDeclaredMethod("onHandleIntent", Intent.class);
            m.setAccessible(true);
            m.invoke(Robolectric.buildService((Class) c, i).create().get(), i);
        }
    }

    Intent next() { idle(); return shadowOf(app).getNextStartedService(); }

    /**
     * Polls every 10 ms and idles the main looper each time so broadcasts arrive; the test fails
     * once 5 seconds pass without done turning true.
     */
    void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            idle();
        }
    }

    /**
     * Returns the newest collected broadcast whose action ends with the given suffix and, unless
     * uri is null, whose source, file or file-name extra equals uri; otherwise null. Suffix
     * matching lets a short name such as DOWNLOADED stand for the full action.
     */
    Intent last(String action, String uri) {
        for (int n = got.size() - 1; n >= 0; n--) {
            Intent i = got.get(n);
            if (i.getAction().endsWith(action) && (uri == null || uri.equals(i.getStringExtra(FROM)) || uri.equals(i.getStringExtra(AudioCacheService.EXTRA_FILE))
                    || uri.equals(i.getStringExtra(AudioCacheService.EXTRA_FILENAME)))) return i;
        }
        return null;
    }

    /**
     * Writes a 20000-byte zero-filled file and returns its file: URI. The service downloads it
     * like a remote URL, and that size is what the progress and length checks expect.
     */
    String source(String name) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), new byte[20000]);
        return f.toURI().toString();
    }

    /**
     * Delivers a start command with one string extra, as a client's startService would; the
     * startId is fixed at 1.
     */
    void command(String action, String extra, String value) { svc.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(extra, value), 0, 1); }

    boolean leftForeground() { return shadowOf(svc).isForegroundStopped(); }

    @Test
    public void downloadWritesFileAndSavesCurrentCache() throws Exception {
        // Anything started by choosing cache file c1 is run off first, so the statuses collected
        // below belong to the download alone.
        svc.setCurrentFile("c1");
        run();
        String url = source("a.mp3");
        command("DOWNLOAD", FROM, url);
        run();
        List<String> statuses = new ArrayList<>();
        // Keeps this URL's status broadcasts in arrival order, so the assert checks the exact
        // sequence and not just membership.
        for (Intent i : got) if (i.getAction().endsWith("STATUS_CHANGE") && url.equals(i.getStringExtra(AudioCacheService.EXTRA_FILE))) statuses.add(i.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // The progress maximum equals the source's 20000 bytes, so the full length was known while
        // downloading.
        assertEquals(20000, progressMax);
        assertEquals(20000, new File(svc.getFilePath(url)).length());
        assertNotNull(last("DOWNLOADED", url));
        assertTrue(svc.isDownloaded(url) && leftForeground());
        assertNotNull(last("AudioCache.broadcast.SAVED", "c1"));
        // Loading c1 from storage, apart from the service, shows the finished download was saved
        // into the current cache file.
        assertTrue(AudioCacheMap.load(app, "c1").isDownloaded(url));
    }

    @Test
    public void downloadOfDownloadedUrlIsAlreadyInCache() throws Exception {
        String url = source("a.mp3");
        svc.download(url);
        run();
        // A second request for a downloaded URL returns true but starts no service and answers
        // with ALREADY_IN_CACHE instead.
        assertTrue(svc.download(url));
        assertNull(next());
        assertNotNull(last("ALREADY_IN_CACHE", url));
        assertEquals(CacheItem.Status.READY, svc.getItem(url).status);
        assertTrue(svc.isDownloaded(url) && leftForeground());
    }

    @Test
    public void cancelDuringDownloadAndErrors() throws Exception {
        // Holds the slow response after its first 1000 bytes until the cancel has been delivered.
        CountDownLatch hold = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 100000 bytes but sends 1000, then waits on the latch; write failures after
            // the client has gone are swallowed.
            x.sendResponseHeaders(200, 100000);
            try (OutputStream out = x.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                hold.await();
                out.write(new byte[99000]);
            } catch (Exception e) { }
        });
        // Serves HTML instead of audio, for the content-type error checked below.
        server.createContext("/page", x -> {
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(200, 4);
            x.getResponseBody().write("<p/>".getBytes());
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort(), url = base + "/slow";
        svc.download(url);
        Intent start = next();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, start).create().get();
        // The downloader runs on its own thread so the test thread stays free to cancel while the
        // body is still streaming.
        Thread worker = new Thread(() -> downloader.onHandleIntent(start));
        worker.start();
        File file = new File(svc.getFilePath(url));
        // Waits until the first 1000 bytes reach the file, so the cancel lands mid-download.
        await(() -> file.length() > 0);
        svc.cancelDownload(url);
        // next() is the intent the cancel started. It is handed to the same downloader instance
        // that is mid-transfer, as Android would deliver it to a running service.
        downloader.onStartCommand(next(), 0, 2);
        // Only now is the rest of the body released, so the worker can return and act on the
        // cancel.
        hold.countDown();
        worker.join();
        idle();
        assertEquals(CacheItem.Status.CANCELLED, svc.getItem(url).status);
        assertFalse(file.exists());
        assertTrue(leftForeground());

        // A file URI for a file that is never created, to trigger the missing-source error.
        String missing = new File(tmp.getRoot(), "none.mp3").toURI().toString();
        svc.download(base + "/page");
        svc.download(missing);
        run();
        // Each error broadcast names its cause: the content type for the page, and the file name
        // for the missing source.
        assertTrue(last("ERROR", base + "/page").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(last("ERROR", missing).getStringExtra(P + "extra.ERROR_MESSAGE").contains("none.mp3"));
        assertFalse(new File(svc.getFilePath(base + "/page")).exists());
        assertEquals(CacheItem.Status.ERROR, svc.getItem(missing).status);
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        String url = source("a.mp3");
        svc.download(url);
        run();
        File file = new File(svc.getFilePath(url));
        command("DELETE", FROM, url);
        // Delete is not driven through run(), so the test polls until this URL's DELETED broadcast
        // arrives.
        await(() -> last("DELETED", url) != null);
        assertFalse(file.exists() || svc.isDownloaded(url));
    }

    @Test
    public void saveLoadAndMergeCacheFiles() throws Exception {
        svc.setCurrentFile("c5");
        run();
        // u1 is saved with value 7 and changed to 9 in memory. LOAD_CACHE then restores 7 from the
        // saved c5 file.
        svc.setItemValue("u1", 7, CacheItem.Status.READY);
        command("SAVE_CACHE", "none", "");
        run();
        assertNotNull(last("AudioCache.broadcast.SAVED", "c5"));
        svc.setItemValue("u1", 9);
        command("LOAD_CACHE", "none", "");
        run();
        assertNotNull(last("broadcast.LOADED", "c5"));
        assertEquals(7, svc.getItem("u1").value);

        // The separate map saved as o5 is merged into the service's contents rather than replacing
        // them. The o5 file is removed afterwards, late enough that the test has to poll for it.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setItemValue("u2", 2);
        other.save(app, "o5");
        svc.loadCache("o5");
        run();
        assertNotNull(last("broadcast.LOADED", "o5"));
        assertTrue(svc.isInCache("u1") && svc.isInCache("u2"));
        await(() -> !app.getFileStreamPath("o5").exists());
    }

    @Test
    public void downloadForOtherCacheFileIsMarkedThere() throws Exception {
        svc.setCurrentFile("a6");
        run();
        String url = source("a.mp3");
        // The cache file switches to b6 while the download started under a6 is still queued. The
        // finished download is therefore recorded in a6 through the updater's SAVED broadcast, and
        // not in the service's current map.
        svc.download(url);
        svc.setCurrentFile("b6");
        run();
        Intent saved = last("AudioCacheUpdater.broadcast.SAVED", null);
        // The updater's SAVED broadcast carries the URL as its KEY extra and the saved path in
        // EXTRA_PATH.
        assertEquals(url, saved.getStringExtra(P + "extra.KEY"));
        AudioCacheMap a6 = AudioCacheMap.load(app, "a6");
        assertTrue(a6.isDownloaded(url) && new File(a6.getFilePath(url)).exists());
        assertEquals(a6.getFilePath(url), saved.getStringExtra(AudioCacheService.EXTRA_PATH));
        assertFalse(svc.isInCache(url));
        assertTrue(last("DOWNLOADED", url) != null && leftForeground());
        // Once destroyed, the service hears nothing from the map it left registered.
        svc.onDestroy();
        got.clear();
        // getCache is reached statically, so the a6 map is still reachable with the service
        // destroyed.
        AudioCacheService.getCache("a6").setStatus("x", CacheItem.Status.READY);
        idle();
        assertTrue(got.isEmpty());
    }

    @Test
    public void pastCapacityDropsLeastRecentlyUsedUnpinned() throws Exception {
        String url = source("a.mp3");
        svc.download(url);
        run();
        File file = new File(svc.getFilePath(url));
        // Unpinning makes the downloaded URL a candidate for eviction.
        svc.setPinned(url, false);
        // The URL plus getDefaultCapacity new READY items is one over capacity. The least recently
        // used unpinned entry, the downloaded URL, is dropped with its file and a DELETED
        // broadcast.
        for (int n = 0; n < AudioCacheService.getDefaultCapacity(); n++) svc.setStatus("x" + n, CacheItem.Status.READY);
        idle();
        assertFalse(file.exists() || svc.isInCache(url));
        assertNotNull(last("DELETED", url));
    }

    @Test
    public void mapRulesIsDownloadedEvictionMerge() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity is 3, and the listener records each reported URL with its boolean third
        // argument appended, so "btrue" means b was reported with true.
        AudioCacheMap m = new AudioCacheMap(3, (u, p, ok) -> deleted.add(u + ok));
        File fa = tmp.newFile(), fb = tmp.newFile();
        m.setStatus("a", CacheItem.Status.DOWNLOADED);
        // isDownloaded stays false with status DOWNLOADED, and even when pinned, while a has no
        // file path. It turns true once a has a path and READY status.
        assertFalse(m.isDownloaded("a"));
        m.setPinned("a", true);
        assertFalse(m.isDownloaded("a"));
        m.setFilePath("a", fa.getPath());
        m.setStatus("a", CacheItem.Status.READY);
        assertTrue(m.isDownloaded("a"));
        m.setFilePath("b", fb.getPath());
        m.setStatus("c", CacheItem.Status.READY);
        // Reading b touches it. When d makes four entries, pinned a is skipped and c, the least
        // recently used, goes. Adding e then drops b, the listener gets b with true, and only b's
        // file is deleted; c's eviction left the list empty.
        m.getItem("b");
        m.setStatus("d", CacheItem.Status.READY);
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(m.isInCache("a"), m.isInCache("b"), m.isInCache("c")));
        m.setStatus("e", CacheItem.Status.READY);
        assertEquals(Arrays.asList("btrue"), deleted);
        assertTrue(fa.exists() && !fb.exists());

        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setItemValue("a", 5);
        other.setItemValue("z", 6);
        // merge adds z, which m lacked, with value 6, but keeps m's own a at 0. Changing z in the
        // other map afterwards leaves m's z at 6.
        m.merge(other);
        other.setItemValue("z", 1);
        assertEquals(Arrays.asList(0, 6), Arrays.asList(m.getItem("a").value, m.getItem("z").value));
    }

    @Test
    public void pendingUrlCountsOneJobAndRefusalsNone() throws Exception {
        String url = source("a.mp3");
        // Two requests for one pending URL both return true but start a single job.
        assertTrue(svc.download(url) && svc.download(url));
        Intent only = next();
        assertNull(next());
        // Running that one job is enough for the service to leave the foreground.
        Robolectric.buildService(FileDownloader.class, only).create().get().onHandleIntent(only);
        idle();
        assertTrue(leftForeground());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, download refuses and returns false, and the service stays out of
        // the foreground.
        assertFalse(svc.download(source("b.mp3")));
        assertTrue(leftForeground());
    }
}

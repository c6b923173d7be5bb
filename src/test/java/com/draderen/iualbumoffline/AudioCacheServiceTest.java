/*
 * Drives AudioCacheService and the services it starts under Robolectric. start() builds and binds
 * the cache service, command() hands it an intent directly, and deliver() passes every intent the
 * app starts to one controller per class, so work started from the cache service runs as well. A
 * receiver records each local broadcast in got, and await() polls, delivering intents and idling
 * the main looper, until the wanted broadcast arrives. await() removes that broadcast, so later
 * waits see the next one. Downloads come from an HTTP server whose latches let a test hold
 * /slow.mp3 partway through its body.
 */
package com.draderen.iualbumoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Runs AudioCacheService as Android does: each intent that it starts is delivered to its service,
 * and the downloads come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name built below.
     */
    private static final String P = "com.draderen.iualbumoffline.";
    /**
     * setUp fills byte i with i*31 cut to a byte, so downloaded files can be compared byte for
     * byte with assertArrayEquals.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in order; await removes only the ones it matches, so the rest stay
     * for later scans such as the status list in downloadsOnceThenDeletes.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Keyed by component class name, so a second intent for the same class reaches the same
     * instance.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    /**
     * Controllers made by start(); savesLoadsAndSwitchesCacheFiles removes and destroys the first
     * one to act as a new process.
     */
    private final List<ServiceController<?>> caches = new ArrayList<>();
    /**
     * Opened once /slow.mp3 has sent its first part; release lets that response finish. Both
     * latches count down once, so they can hold only one response per test.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts /song.mp3 requests only, which shows that a cache hit or a cancelled queued download
     * made no request.
     */
    private final AtomicInteger songRequests = new AtomicInteger();
    /**
     * Progress and maximum of the download notification as "progress/max", read at each PROGRESS
     * broadcast; a complete 20000-byte download gives "20000/20000".
     */
    private String notified;
    /**
     * One start id sequence across all services, pre-incremented so it begins at 1; start() relies
     * on 1 marking the first call of a test.
     */
    private int startId;
    private HttpServer server;
    /**
     * Captured before setUp overrides the property, so tearDown can restore it.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                // The notification is read at the moment the PROGRESS broadcast arrives, so the
                // value shows what the service had posted by then.
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                notified = n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) (i * 31);
        }
        // Android points java.io.tmpdir at the app's cache directory when it starts the app.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> {
            songRequests.incrementAndGet();
            send(ex, "audio/mpeg", SONG.length, SONG.length);
        });
        // Correct bytes but an HTML content type, which the service must refuse.
        server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", SONG.length, SONG.length));
        // Declares 20000 bytes but sends only 1000 before blocking on release.
        server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", SONG.length, 1000));
        server.start();
    }

    /** Sends the first part bytes of SONG, then waits for release before the rest. */
    private void send(HttpExchange ex, String type, int length, int part) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A fixed length is declared, so the client knows the body is incomplete while the handler
        // waits.
        ex.sendResponseHeaders(200, length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(SONG, 0, part);
            out.flush();
            // Only /slow.mp3 takes this branch; the wait is capped at 20 seconds, after which the
            // rest is written anyway.
            if (part < length) {
                sent.countDown();
                release.await(20, TimeUnit.SECONDS);
                out.write(SONG, part, length - part);
            }
        } catch (InterruptedException e) {
            // Handlers may only throw IOException, so the interrupt is wrapped.
            throw new IOException(e);
        }
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpdir);
        // Released before server.stop so that a handler still blocked on a held response can
        // finish.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> c : caches) {
            c.destroy();
        }
        for (ServiceController<?> c : running.values()) {
            c.destroy();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService start() {
        // create() then startCommand with the START action, as the system does for startService.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class,
                new Intent(P + "AudioCache.action.START")).create().startCommand(0, ++startId);
        // JUnit makes a new instance for each test, so startId is 1 only on a test's first start()
        // and the receiver is registered once.
        if (startId == 1) {
            // After the service's receivers, so that PROGRESS finds the notification updated.
            IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
            for (String a : new String[] {"SAVED", "LOADED", "ERROR", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE"}) {
                filter.addAction(P + "AudioCache.broadcast." + a);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }
        caches.add(c);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) c.get().onBind(new Intent());
        return binder.getService();
    }

    /**
     * Skips the started-intent queue and calls onStartCommand on the given instance; FROM_URI is
     * null for SAVE_CACHE and LOAD_CACHE, and ONLY_IF_CHANGED is always put.
     */
    private void command(AudioCacheService s, String action, String uri, boolean onlyIfChanged) {
        Intent i = new Intent(P + "AudioCache.action." + action);
        i.putExtra(P + "extra.FROM_URI", uri);
        i.putExtra(P + "extra.ONLY_IF_CHANGED", onlyIfChanged);
        s.onStartCommand(i, 0, ++startId);
    }

    /** Delivers each started intent to its service, one instance a class, as Android does. */
    private void deliver() {
        // getNextStartedService takes each intent off the queue, so the loop drains everything
        // started so far, including intents started while earlier ones ran.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<?> c = running.get(i.getComponent().getClassName());
            // The first intent for a class creates its service; later ones reuse it, keeping one
            // instance per class.
            if (c == null) {
                try {
                    c = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(i.getComponent().getClassName(), c);
            }
            c.withIntent(i).startCommand(0, ++startId);
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms and fails after 20 seconds; each round delivers started intents and
        // runs pending main-looper tasks, so broadcasts posted there reach the receiver.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the next AudioCache broadcast of the action, and takes it from the list. */
    private Intent await(String action) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable but can set an
        // array slot.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i : got) {
                if (i.getAction().equals(P + "AudioCache.broadcast." + action)) {
                    // Removing inside the for-each is followed at once by a return, so the
                    // iterator is never advanced after the change.
                    got.remove(i);
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void awaitStatus(String uri, String status) throws InterruptedException {
        // Consumes STATUS_CHANGE broadcasts until one names this uri with this status; any that do
        // not match are dropped.
        for (Intent i = await("STATUS_CHANGE"); !(uri.equals(i.getStringExtra(P + "extra.FILE"))
                && status.equals(i.getStringExtra(P + "extra.STATUS"))); i = await("STATUS_CHANGE")) {
        }
    }

    @Test
    public void savesLoadsAndSwitchesCacheFiles() throws Exception {
        AudioCacheService s = start();
        // Set before the first cache file, which keeps it.
        s.setItemStatus("http://a/1.mp3", CacheItem.CacheStatus.DOWNLOADED);
        s.setCurrentFile("one.cache");
        await("ERROR"); // no such file yet
        s.setItemAvailable("http://a/1.mp3", true);
        s.setFileProgress("http://a/1.mp3", 100);
        // ONLY_IF_CHANGED is false, so the map is written and SAVED names the file.
        command(s, "SAVE_CACHE", null, false);
        assertEquals("one.cache", await("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("one.cache").exists());
        command(s, "SAVE_CACHE", null, true);
        // With ONLY_IF_CHANGED and nothing changed since the save, the service starts no intent,
        // so the queue stays empty.
        assertNull("unchanged, not written", shadowOf(app).getNextStartedService());

        // As in a new process: the cache is read from its file.
        caches.remove(0).destroy();
        AudioCacheService.registerCacheMap("one.cache", null);
        AudioCacheService t = start();
        t.setCurrentFile("one.cache");
        // setCurrentFile on an existing file loads it and sends LOADED before the explicit
        // LOAD_CACHE sends a second one.
        await("LOADED");
        command(t, "LOAD_CACHE", null, false);
        assertEquals("one.cache", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        CacheItem item = t.getCacheItem("http://a/1.mp3");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.available);
        assertEquals(100, item.progress);

        // Switching away saves one.cache first and then fails to load the missing two.cache, so
        // SAVED comes before ERROR and the old item is gone.
        t.setCurrentFile("two.cache");
        assertEquals("one.cache", await("SAVED").getStringExtra(P + "extra.FILENAME"));
        await("ERROR"); // two.cache does not exist
        assertFalse(t.hasItem("http://a/1.mp3"));
    }

    @Test
    public void downloadsOnceThenDeletes() throws Exception {
        AudioCacheService s = start();
        s.setCurrentFile("dl.cache");
        await("ERROR");
        String uri = url("/song.mp3");
        // Any services the cache service starts for this run inside await through deliver().
        command(s, "DOWNLOAD", uri, false);
        Intent done = await("DOWNLOADED");
        String path = s.getCachePath(uri);
        assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(s.getCacheItem(uri).available);
        // await removed only the ERROR and DOWNLOADED broadcasts, so every STATUS_CHANGE for this
        // uri is still in got, in order.
        List<String> statuses = new ArrayList<>();
        for (Intent i : got) {
            if (i.getAction().endsWith("STATUS_CHANGE") && uri.equals(i.getStringExtra(P + "extra.FILE"))) {
                statuses.add(i.getStringExtra(P + "extra.STATUS"));
            }
        }
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(SONG.length + "/" + SONG.length, notified);

        // A second DOWNLOAD of a cached uri answers from the cache: it reports ALREADY_IN_CACHE
        // with the same path, leaves the foreground, and songRequests stays at 1.
        command(s, "DOWNLOAD", uri, false);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue("left the foreground", shadowOf(s).isForegroundStopped());
        assertEquals(1, songRequests.get());

        command(s, "DELETE", uri, false);
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(s.isInCache(uri));
    }

    @Test
    public void notFoundAndRefusedTypeEndInError() throws Exception {
        AudioCacheService s = start();
        s.setCurrentFile("err.cache");
        await("ERROR");
        // No context matches /none.mp3, so the server answers 404; /page.mp3 is refused for its
        // text/html type. Each error message must contain its cause.
        String[][] cases = {{"/none.mp3", "404"}, {"/page.mp3", "text/html"}};
        for (String[] c : cases) {
            String uri = url(c[0]);
            assertTrue(s.downloadFile(uri));
            String message = await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(c[1]));
            assertEquals(CacheItem.CacheStatus.ERROR, s.getCacheItem(uri).status);
            // After a failure neither the final file nor its .part file may remain.
            assertFalse(new File(s.getCachePath(uri)).exists());
            assertFalse(new File(s.getCachePath(uri) + ".part").exists());
        }
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsAQueuedOne() throws Exception {
        AudioCacheService s = start();
        s.setCurrentFile("cancel.cache");
        await("ERROR");
        String slow = url("/slow.mp3");
        String queued = url("/song.mp3");
        s.downloadFile(slow);
        // Waiting for DOWNLOADING and for the first 1000 bytes puts the slow download partway
        // through its body when it is cancelled.
        await("DOWNLOADING");
        assertTrue(sent.await(20, TimeUnit.SECONDS));
        // The queued song is cancelled before it starts, then the running one; deliver hands over
        // whatever these calls started, and only then does release let the held response finish.
        s.downloadFile(queued);
        s.cancelDownload(queued);
        s.cancelDownload(slow);
        deliver();
        release.countDown();
        awaitStatus(slow, "CANCELLED");
        awaitStatus(queued, "CANCELLED");
        // Zero /song.mp3 requests shows that the queued download was dropped before any request
        // was made.
        assertEquals(0, songRequests.get());
        for (String uri : new String[] {slow, queued}) {
            assertEquals(CacheItem.CacheStatus.CANCELLED, s.getCacheItem(uri).status);
            assertFalse(new File(s.getCachePath(uri)).exists());
            assertFalse(new File(s.getCachePath(uri) + ".part").exists());
        }
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception {
        // Two real files in the cache directory: dropped backs uri 1 in old.cache, and kept backs
        // the same uri in new.cache.
        File kept = new File(app.getCacheDir(), "kept.mp3");
        File dropped = new File(app.getCacheDir(), "dropped.mp3");
        Files.write(kept.toPath(), SONG);
        Files.write(dropped.toPath(), SONG);
        AudioCacheService s = start();
        s.setCurrentFile("old.cache");
        await("ERROR");
        s.cacheMap.setPath("http://a/1.mp3", dropped.getPath());
        s.setItemAvailable("http://a/1.mp3", true);
        s.setItemStatus("http://a/2.mp3", CacheItem.CacheStatus.DOWNLOADED);
        // The switch saves old.cache (SAVED) and then fails to load the missing new.cache (ERROR).
        s.setCurrentFile("new.cache");
        await("SAVED");
        await("ERROR");
        s.cacheMap.setPath("http://a/1.mp3", kept.getPath());
        s.setItemAvailable("http://a/1.mp3", true);

        // Merging old.cache into the current map: for uri 1 the current path (kept) stays and the
        // old one (dropped) is deleted and reported, while uri 2, known only to old.cache, is
        // taken in.
        s.merge_and_delete("old.cache");
        assertEquals("old.cache", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        Intent deleted = await("DELETED");
        assertEquals("http://a/1.mp3", deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(dropped.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(kept.exists());
        assertEquals(kept.getPath(), s.getCachePath("http://a/1.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, s.getCacheItem("http://a/2.mp3").status);
        // The old cache file goes away after the broadcasts, so the test polls until it is gone.
        waitFor(() -> !app.getFileStreamPath("old.cache").exists());
        // A second merge of the removed file starts nothing.
        s.merge_and_delete("old.cache");
        assertNull("merged once only", shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadOfAnotherCacheIsRecordedInItsFile() throws Exception {
        AudioCacheService s = start();
        s.setCurrentFile("first.cache");
        await("ERROR");
        String uri = url("/song.mp3");
        // The switch to second.cache happens while first.cache's download runs; the result still
        // lands in first.cache on disk and never in the current map.
        s.downloadFile(uri);
        s.setCurrentFile("second.cache");
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        await("SAVED");
        assertFalse(s.hasItem(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // Read from the file, so it shows what was saved rather than any map held in memory.
        AudioCacheMap first = AudioCacheMap.load(app, "first.cache");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getStatus(uri));
        assertTrue(first.isCached(uri));
        assertEquals(path, first.getPath(uri));

        // A failed download of a cache that is no longer current still ends, and may start again.
        String missing = url("/none.mp3");
        s.downloadFile(missing);
        s.setCurrentFile("third.cache");
        // Leaving the foreground is taken as the end of the failed download's run.
        waitFor(() -> shadowOf(s).isForegroundStopped());
        assertFalse(s.isPendingDownload(missing));
    }
}

/*
 * Runs the same jobs against each of six playlist-manager IntentServices, which differ in action
 * and extra prefixes and in some method names. Manager learns its class's prefixes from the
 * class's static createLoadIntent and registers for five broadcasts. It hands intents to
 * onStartCommand on a Robolectric-built service and polls up to five seconds for the expected
 * number of broadcasts. Static methods are found by name and argument count through reflection.
 * Each Manager clears the current playlist when created, so every loop starts with none.
 */
package com.draderen.iualbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs each job on each of the six playlist managers, started as Android starts a service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every test loops over all six, passing the class name to the first assertion of each pass so
     * failures show which manager broke.
     */
    private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(
            Audio471013_PlaylistManager.class, Audio472452_PlaylistManager.class, Audio472455_PlaylistManager.class,
            Audio472457_PlaylistManager.class, Audio472459_PlaylistManager.class, Audio472461_PlaylistManager.class);

    private final Application app = RuntimeEnvironment.getApplication();

    /** One manager, its spellings read off its own load intent, and the broadcasts it sent. */
    private class Manager extends BroadcastReceiver {
        final Class<? extends IntentService> type;
        /**
         * Action prefix: the load action with "action.LOAD" cut off, keeping the trailing
         * separator, so "X.action.LOAD" gives "X." and appending "broadcast.ERROR" builds the
         * others.
         */
        final String actions;
        /**
         * Extra-name prefix, cut from the one extra key that ends in FILENAME.
         */
        final String extras;
        final IntentService service;
        final List<Intent> received = new ArrayList<>();
        /**
         * Start ids for this manager's service, pre-incremented from 1.
         */
        int startId;

        Manager(Class<? extends IntentService> type) throws Exception {
            this.type = type;
            // createLoadIntent is static, hence invoke(null, ...); the name "x" only makes an
            // intent that carries a FILENAME extra.
            Intent load = (Intent) type.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, app, "x");
            actions = load.getAction().substring(0, load.getAction().length() - "action.LOAD".length());
            // findFirst().get() throws if no key ends in FILENAME, failing the test at
            // construction.
            String key = load.getExtras().keySet().stream().filter(k -> k.endsWith("FILENAME")).findFirst().get();
            extras = key.substring(0, key.length() - "FILENAME".length());
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(actions + "broadcast." + b);
            }
            // Registered before the service exists, so no broadcast from the first job can be
            // missed.
            LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
            // IntentService.onStartCommand queues each intent for its single worker thread, so
            // jobs run in the order started and off the test thread.
            service = Robolectric.buildIntentService(type).create().get();
            // The playlist is held statically, so this clears what an earlier manager or test
            // left.
            setCurrent(null);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        Intent intent(String action, String fileName) {
            Intent intent = new Intent(actions + "action." + action, null, app, type);
            // A null name leaves FILENAME out, which expand(null, ...) and CANCEL rely on.
            if (fileName != null) {
                intent.putExtra(extras + "FILENAME", fileName);
            }
            return intent;
        }

        /** Starts the intent and waits for the given number of broadcasts; returns the last. */
        Intent start(Intent intent, int broadcasts) throws InterruptedException {
            // Counted from the broadcasts already held, so each call waits only for its own.
            int wanted = received.size() + broadcasts;
            service.onStartCommand(intent, 0, ++startId);
            // Up to 500 rounds of 10 ms, about five seconds; idling the main looper delivers the
            // broadcasts that LocalBroadcastManager posted there.
            for (int i = 0; i < 500 && received.size() < wanted; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Fails if too few arrived, or if more had already arrived by the time the loop
            // stopped.
            assertEquals(type.getSimpleName(), wanted, received.size());
            // With zero broadcasts wanted the loop ends at once and null is returned, so the job
            // may still be queued; jobs started afterwards run after it on the same worker.
            return wanted == 0 ? null : received.get(wanted - 1);
        }

        Intent load(String fileName, long maxAgeMillis) throws InterruptedException {
            // With 0 the 25-hour-old test file still loads, while 86400000 (one day) reports it
            // STALE.
            return start(intent("LOAD", fileName).putExtra(extras + "MAX_AGE_MILLISECS", maxAgeMillis), 1);
        }

        Intent expand(String fileName, int broadcasts) throws InterruptedException {
            // SAVE_AFTER_EXPANDING is true only when a name is given, so expand(name, 2) expects
            // EXPANDED then SAVED, and expand(null, 1) a single broadcast.
            return start(intent("EXPAND", fileName).putExtra(extras + "FILES_RES_ID", R.array.album_track_files)
                    .putExtra(extras + "TITLES_RES_ID", R.array.album_track_titles)
                    .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.album_track_descriptions)
                    .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.album_track_types)
                    .putExtra(extras + "SAVE_AFTER_EXPANDING", fileName != null), broadcasts);
        }

        String broadcast(Intent intent) {
            // The action with the prefix cut off, such as "broadcast.ERROR".
            return intent.getAction().substring(actions.length());
        }

        String extra(Intent intent, String name) {
            return intent.getStringExtra(extras + name);
        }

        Object call(String name, Object... args) throws Exception {
            // Only the class's own declared methods are searched, and the first with a matching
            // name and argument count is invoked with a null receiver, so it must be static;
            // setAccessible lets private ones be called.
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        }

        Playlist current() throws Exception {
            // Audio472459_PlaylistManager names these getLastPlaylist and setLastPlaylist; the
            // others use getCurrentPlaylist and setCurrentPlaylist.
            return (Playlist) call(type == Audio472459_PlaylistManager.class ? "getLastPlaylist" : "getCurrentPlaylist");
        }

        void setCurrent(Playlist playlist) throws Exception {
            call(type == Audio472459_PlaylistManager.class ? "setLastPlaylist" : "setCurrentPlaylist", playlist);
        }
    }

    private static Playlist album() {
        // Each header field gets a distinct value, so the expand test can check that every one
        // survives expanding and saving.
        Playlist playlist = new Playlist("album-1", "The Album");
        playlist.creator = "The Band";
        playlist.info = "http://127.0.0.1/album";
        playlist.annotation = "Recorded live";
        playlist.image = "cover.png";
        return playlist;
    }

    @Test
    public void expandBuildsTheAlbumTracksAndSavesThemForTheNextLoad() throws Exception {
        for (Class<? extends IntentService> type : MANAGERS) {
            Manager manager = new Manager(type);
            Playlist old = album();
            manager.setCurrent(old);

            // The expand adds the album tracks from the resource arrays to the current playlist
            // and saves it as album.json.
            manager.expand("album.json", 2);
            Intent expanded = manager.received.get(0);
            assertEquals(type.getSimpleName(), "broadcast.PLAYLIST_EXPANDED", manager.broadcast(expanded));
            assertEquals("album-1", manager.extra(expanded, "PLAYLIST_ID"));
            assertEquals("broadcast.PLAYLIST_SAVED", manager.broadcast(manager.received.get(1)));
            Playlist playlist = manager.current();
            assertEquals(Arrays.asList("First Track", "Second Track", "Third Track"), Arrays.asList(
                    playlist.tracks.get(0).title, playlist.tracks.get(1).title, playlist.tracks.get(2).title));
            assertEquals("track03.mp3", playlist.tracks.get(2).fileName);
            assertEquals("The closing track", playlist.tracks.get(2).description);
            assertEquals(Arrays.asList("album-1", "The Album", "The Band", "http://127.0.0.1/album", "Recorded live", "cover.png"),
                    Arrays.asList(playlist.id, playlist.title, playlist.creator, playlist.info, playlist.annotation, playlist.image));
            // The expanded playlist is the very object AudioService.getPlaylist returns.
            assertSame(playlist, AudioService.getPlaylist());

            // With the current playlist cleared, the load must read album.json back from the file.
            manager.setCurrent(null);
            Intent loaded = manager.load("album.json", 0);
            assertEquals("broadcast.PLAYLIST_LOADED", manager.broadcast(loaded));
            assertEquals("album-1", manager.extra(loaded, "PLAYLIST_ID"));
            Playlist read = manager.current();
            assertSame(read, AudioService.getPlaylist());
            assertEquals(3, read.tracks.size());
            // The track type and annotation come back from the file, not from memory.
            assertEquals("audio/mpeg", read.tracks.get(1).trackType);
            assertEquals("Recorded live", read.annotation);
        }
    }

    @Test
    public void expandWithoutCurrentPlaylistIsAnError() throws Exception {
        for (Class<? extends IntentService> type : MANAGERS) {
            Manager manager = new Manager(type);
            // No current playlist is set, so the expand fails with ERROR_EXPANDING.
            Intent error = manager.expand(null, 1);
            assertEquals(type.getSimpleName(), "broadcast.ERROR", manager.broadcast(error));
            assertEquals("ERROR_EXPANDING", manager.extra(error, "STATUS"));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndNeedsAName() throws Exception {
        for (Class<? extends IntentService> type : MANAGERS) {
            Manager manager = new Manager(type);
            manager.setCurrent(album());
            Intent saved = manager.start(manager.intent("SAVE", "saved.json"), 1);
            assertEquals(type.getSimpleName(), "broadcast.PLAYLIST_SAVED", manager.broadcast(saved));
            assertEquals("saved.json", manager.extra(saved, "FILENAME"));
            assertTrue(new File(app.getFilesDir(), "saved.json").isFile());

            // An empty file name is refused with ERROR_SAVING.
            Intent error = manager.start(manager.intent("SAVE", ""), 1);
            assertEquals("broadcast.ERROR", manager.broadcast(error));
            assertEquals("ERROR_SAVING", manager.extra(error, "STATUS"));
        }
    }

    @Test
    public void loadReportsMissingStaleUnnamedAndUnreadableFiles() throws Exception {
        try (FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // Stamped 90000000 ms (25 hours) ago: older than the one-day limit used below, but
            // loadable with 0.
            out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 90000000L) + ",\"id\":\"a\",\"title\":\"t\",\"tracks\":[]}").getBytes());
        }
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Not JSON, so loading it ends in PLAYLIST_NOT_LOADED with ERROR_LOADING, whereas an
            // empty name goes out as broadcast.ERROR.
            out.write("not a playlist".getBytes());
        }
        // Both files are written once before the loop and read by every manager.
        for (Class<? extends IntentService> type : MANAGERS) {
            Manager manager = new Manager(type);
            Intent missing = manager.load("missing.json", 0);
            assertEquals(type.getSimpleName(), "broadcast.PLAYLIST_NOT_LOADED", manager.broadcast(missing));
            assertEquals("NOT_FOUND", manager.extra(missing, "STATUS"));

            Intent stale = manager.load("old.json", 86400000L);
            assertEquals("broadcast.PLAYLIST_NOT_LOADED", manager.broadcast(stale));
            assertEquals("STALE", manager.extra(stale, "STATUS"));
            assertEquals("broadcast.PLAYLIST_LOADED", manager.broadcast(manager.load("old.json", 0)));

            Intent unnamed = manager.load("", 0);
            assertEquals("broadcast.ERROR", manager.broadcast(unnamed));
            assertEquals("ERROR_LOADING", manager.extra(unnamed, "STATUS"));

            Intent broken = manager.load("broken.json", 0);
            assertEquals("broadcast.PLAYLIST_NOT_LOADED", manager.broadcast(broken));
            assertEquals("ERROR_LOADING", manager.extra(broken, "STATUS"));
        }
    }

    @Test
    public void cancelMakesTheNextLoadAndExpandReportCancelled() throws Exception {
        for (Class<? extends IntentService> type : MANAGERS) {
            Manager manager = new Manager(type);
            manager.setCurrent(album());
            // CANCEL expects no broadcast, so this returns at once; the expand and the load queued
            // after it report CANCELLED_EXPANDING and CANCELLED_LOADING.
            manager.start(manager.intent("CANCEL", null), 0);
            Intent expand = manager.expand(null, 1);
            assertEquals(type.getSimpleName(), "broadcast.ERROR", manager.broadcast(expand));
            assertEquals("CANCELLED_EXPANDING", manager.extra(expand, "STATUS"));
            // The cancelled expand still names the current playlist's id.
            assertEquals("album-1", manager.extra(expand, "PLAYLIST_ID"));
            // The cancelled expand sends nothing more, so the next broadcast is the load's.
            assertEquals("CANCELLED_LOADING", manager.extra(manager.load("missing.json", 0), "STATUS"));
        }
    }

    @Test
    public void statusQueriesReadTheLastStatusWritten() throws Exception {
        for (Class<? extends IntentService> type : MANAGERS) {
            Manager manager = new Manager(type);
            // The Audio471013 and Audio472455 managers name their queries isLoadingOrExpanding and
            // isSavingOrExpanding; the others use isLoading and isSaving.
            boolean plain = type == Audio471013_PlaylistManager.class || type == Audio472455_PlaylistManager.class;
            String loading = plain ? "isLoadingOrExpanding" : "isLoading";
            String saving = plain ? "isSavingOrExpanding" : "isSaving";
            // The service itself is the Context handed to each query.
            ContextWrapper context = manager.service;
            manager.load("missing.json", 0);
            assertEquals(type.getSimpleName(), false, manager.call(loading, context));
            manager.setCurrent(album());
            manager.start(manager.intent("SAVE", "saved.json"), 1);
            assertEquals(false, manager.call(saving, context));
            assertEquals(false, manager.call("isExpanding", context));
            // Preferences name: the action prefix without its trailing separator, so "X." gives
            // "X".
            String prefs = manager.actions.substring(0, manager.actions.length() - 1);
            // With STATUS written as EXPANDING, all three queries return true, so each counts
            // expanding; commit() writes synchronously before the calls.
            app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
            assertEquals(true, manager.call("isExpanding", context));
            assertEquals(true, manager.call(loading, context));
            assertEquals(true, manager.call(saving, context));
            // With SAVING, only the saving query stays true.
            app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "SAVING").commit();
            assertEquals(false, manager.call(loading, context));
            assertEquals(true, manager.call(saving, context));
        }
    }
}

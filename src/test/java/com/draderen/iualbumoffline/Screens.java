package com.draderen.iualbumoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs an album screen under Robolectric as Android would: each intent that it starts goes to one
 * running instance of its playlist manager (IntentService: handled in turn on its worker thread),
 * and the main looper runs what is posted to it.
 */
final class Screens {
    static final List<Class<? extends ListActivity>> ALL = Arrays.asList(Audio471013.class, Audio472452.class,
            Audio472455.class, Audio472457.class, Audio472459.class, Audio472461.class);
    static final int[] FIELDS = {R.id.track_title, R.id.track_artist, R.id.track_album, R.id.track_year,
            R.id.track_genre, R.id.track_comment, R.id.track_file};

    /** The actions of the intents delivered to the managers, in turn. */
    static final List<String> delivered = new ArrayList<>();
    private static final Map<String, ServiceController<?>> running = new HashMap<>();
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    private static Application application;
    private static int startId;

    private Screens() {
    }

    /** Idles the main looper and delivers started services until done holds; false after 10 s. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static boolean runUntil(BooleanSupplier done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            running.clear();
        }
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                delivered.add(intent.getAction());
                ServiceController<?> service = running.get(intent.getComponent().getClassName());
                if (service == null) {
                    Class<? extends Service> cls = (Class) Class.forName(intent.getComponent().getClassName());
                    service = Robolectric.buildService(cls, intent).create();
                    running.put(cls.getName(), service);
                } else {
                    service.withIntent(intent);
                }
                service.startCommand(0, ++startId);
            } else if (done.getAsBoolean()) {
                return true;
            } else {
                Thread.sleep(5);
            }
        }
        return false;
    }

    /** Starts the screen and waits until it lists its playlist. */
    static <T extends ListActivity> ActivityController<T> start(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        runUntil(() -> controller.get().getListAdapter() != null);
        return controller;
    }

    /** Destroys the screens still running, so that none gets a later test's broadcasts. */
    static void destroyAll() {
        for (ActivityController<?> controller : screens) {
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        screens.clear();
    }

    static List<String> titles(ListActivity screen) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = screen.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(String.valueOf(adapter.getItem(i)));
        }
        return titles;
    }

    /** Taps the track and waits for dialog 2 or the toast; returns dialog 2, or null. */
    static Dialog tap(ListActivity screen, int position) throws Exception {
        ShadowToast.reset();
        shadowOf(screen.getListView()).performItemClick(position);
        runUntil(() -> trackDialog() != null || ShadowToast.getTextOfLatestToast() != null);
        return trackDialog();
    }

    static Dialog trackDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.track_title) != null ? dialog : null;
    }

    /** The shown fields of dialog 2 that hold something, as "label: text". */
    static List<String> shown(Dialog dialog) {
        List<String> shown = new ArrayList<>();
        for (int id : FIELDS) {
            TextView field = dialog.findViewById(id);
            View row = (View) field.getParent();
            if (row.getVisibility() == View.VISIBLE && field.length() > 0) {
                shown.add(((TextView) ((android.view.ViewGroup) row).getChildAt(0)).getText() + ": " + field.getText());
            }
        }
        return shown;
    }

    /** A music-information service where music_lookup_url points, giving the answers by path and query; 404 for others. */
    static HttpServer serve(Map<String, String> answers) throws IOException {
        int port = java.net.URI.create(RuntimeEnvironment.getApplication().getString(R.string.music_lookup_url)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            String answer = answers.get(exchange.getRequestURI().getPath() + "?" + query);
            byte[] body = (answer != null ? answer : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}

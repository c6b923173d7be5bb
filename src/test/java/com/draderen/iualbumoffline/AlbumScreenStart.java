package com.draderen.iualbumoffline;

import android.app.Dialog;
import android.app.ListActivity;

import java.io.File;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts an album screen under Robolectric with the stand-in music-information server running, and
 * prints what it shows: the listed titles, then for a tap on each track dialog 2's fields or the
 * toast. `mvn -B -q test -Dtest=AlbumScreenStart -Dscreen=Audio471013` (-Dserver=down: without
 * the server). Not part of the test suite (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreenStart {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio471013");
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.music_lookup_url));
        Process server = null;
        if (!"down".equals(System.getProperty("server"))) {
            server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/MusicInfoServer.java", String.valueOf(url.getPort()))
                    .redirectErrorStream(true).redirectOutput(new File("target/music-info-server.log")).start();
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
                try (Socket socket = new Socket(url.getHost(), url.getPort())) {
                    break;
                } catch (java.io.IOException notYet) {
                    // still starting
                }
            }
        }
        try {
            ListActivity screen = Screens.start(Class.forName(getClass().getPackage().getName() + "." + name)
                    .asSubclass(ListActivity.class)).get();
            System.out.println(name + " started " + Screens.delivered + " and lists:");
            for (String title : Screens.titles(screen)) {
                System.out.println("  " + title);
            }
            for (int i = 0; i < Screens.titles(screen).size(); i++) {
                Dialog dialog = Screens.tap(screen, i);
                System.out.println("Tap on " + Screens.titles(screen).get(i) + ": "
                        + (dialog != null ? "dialog 2 " + Screens.shown(dialog) : "toast \"" + ShadowToast.getTextOfLatestToast() + "\""));
            }
        } finally {
            if (server != null) {
                server.destroy();
            }
        }
    }
}

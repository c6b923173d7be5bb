/*
 * Robolectric tests of every screen in Screens.ALL: starting one lists the three album tracks, and
 * tapping a track shows dialog 2 or a toast, depending on what the HTTP server from Screens.serve
 * answers. The answers map holds response bodies keyed by request path and query. Tests change the
 * map while that server runs, and later taps see the new answers. tearDown destroys every started
 * screen and stops the server if one was created.
 */
package com.draderen.iualbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.ListActivity;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {
    /**
     * Titles every screen must list, compared in order because assertEquals on lists is
     * order-sensitive.
     */
    private static final List<String> TITLES = Arrays.asList("First Track", "Second Track", "Third Track");
    private final Map<String, String> answers = new HashMap<>();
    private HttpServer server;

    @After
    public void tearDown() {
        Screens.destroyAll();
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve() throws Exception {
        answers.put("/track?title=First Track", "{\"title\": \"First Track\", \"artist\": \"Singer\", \"album\": \"Songs\"}");
        answers.put("/album?artist=Singer&album=Songs", "{\"artist\": \"Singer\", \"album\": \"Songs\", \"year\": \"2011\", \"genre\": \"Ballad\"}");
        server = Screens.serve(answers);
    }

    @Test
    public void eachScreenListsTheAlbumExpandedAndSavedFirstThenLoaded() throws Exception {
        for (Class<? extends ListActivity> screen : Screens.ALL) {
            // Cleared for each screen, so the check covers only this screen's two starts: LOAD and
            // EXPAND on the first start, and LOAD alone on the second, which reads back what the
            // first expanded and saved.
            Screens.delivered.clear();
            ActivityController<? extends ListActivity> first = Screens.start(screen);
            assertEquals(screen.getSimpleName(), TITLES, Screens.titles(first.get()));
            first.destroy();
            ListActivity second = Screens.start(screen).get();
            assertEquals(screen.getSimpleName(), TITLES, Screens.titles(second));
            // Only the part after the last dot of each action is compared, so the managers'
            // different action prefixes do not matter.
            assertEquals(screen.getSimpleName(), Arrays.asList("LOAD", "EXPAND", "LOAD"),
                    Screens.delivered.stream().map(a -> a.substring(a.lastIndexOf('.') + 1)).collect(java.util.stream.Collectors.toList()));
        }
    }

    @Test
    public void aTappedTrackShowsItsInfoOnlyItsTitleAndFileOrTheToastWithTheServiceDown() throws Exception {
        // All screens are started and tapped before serve(), so each first tap finds no server and
        // must toast; the same activities are tapped again once answers exist.
        List<ListActivity> activities = new ArrayList<>();
        for (Class<? extends ListActivity> screen : Screens.ALL) {
            ListActivity activity = Screens.start(screen).get();
            activities.add(activity);
            assertNull(screen.getSimpleName(), Screens.tap(activity, 0));
            assertEquals("unable to get track info", ShadowToast.getTextOfLatestToast());
        }
        serve();
        for (ListActivity activity : activities) {
            Class<?> screen = activity.getClass();
            // Audio472455 and Audio472461 show the album's year where the others show its genre;
            // the album answer carries both.
            String yearOrGenre = screen == Audio472455.class || screen == Audio472461.class ? "Year: 2011" : "Genre: Ballad";
            assertEquals(screen.getSimpleName(), Arrays.asList("Title: First Track", "Artist: Singer", "Album: Songs", yearOrGenre,
                    "File: track01.mp3"), Screens.shown(Screens.tap(activity, 0)));
            // Second Track has no /track answer, so its dialog keeps only title and file.
            assertEquals(screen.getSimpleName(), Arrays.asList("Title: Second Track", "File: track02.mp3"),
                    Screens.shown(Screens.tap(activity, 1)));
        }
    }

    @Test
    public void unreadableAnswersToastAndAnUnknownAlbumLeavesTitleAndFile() throws Exception {
        serve();
        // An HTML body where JSON is expected makes the third track's lookup end in the toast.
        answers.put("/track?title=Third Track", "<html>busy</html>");
        ListActivity activity = Screens.start(Audio471013.class).get();
        assertNull(Screens.tap(activity, 2));
        assertEquals("unable to get track info", ShadowToast.getTextOfLatestToast());
        // The kept message goes with its track: the next unknown track shows its dialog.
        assertEquals(Arrays.asList("Title: Second Track", "File: track02.mp3"), Screens.shown(Screens.tap(activity, 1)));

        // With the track answer still present but the album answer gone, First Track's dialog
        // falls back to title and file.
        answers.remove("/album?artist=Singer&album=Songs");
        assertEquals(Arrays.asList("Title: First Track", "File: track01.mp3"), Screens.shown(Screens.tap(activity, 0)));
    }
}

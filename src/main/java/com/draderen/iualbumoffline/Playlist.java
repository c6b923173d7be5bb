package com.draderen.iualbumoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its description and its tracks. It is saved as JSON in the app's private
 * files by {@link PlaylistLoader} and grown from string arrays by {@link PlaylistExpander}.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from a file, or saves one to a file. Another thread may set state to
     * CANCELLED while it works.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist(json.getString("id"), json.getString("title"));
                loaded.creator = json.optString("creator", null);
                loaded.info = json.optString("info", null);
                loaded.annotation = json.optString("annotation", null);
                loaded.image = json.optString("image", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("fileName", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                this.timestamp = json.getLong("timestamp");
                this.playlist = loaded;
                finish();
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException(fileName + " is not a playlist", e);
            } catch (IOException e) {
                this.state = LoaderState.FAILED;
                throw e;
            }
        }

        public Playlist readPlaylist(Context context) {
            return this.playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", this.playlist.id);
                json.put("title", this.playlist.title);
                json.put("creator", this.playlist.creator);
                json.put("info", this.playlist.info);
                json.put("annotation", this.playlist.annotation);
                json.put("image", this.playlist.image);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : this.playlist.tracks) {
                    tracks.put(new JSONObject().put("fileName", item.fileName).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish();
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                this.state = LoaderState.FAILED;
                throw e;
            }
        }

        /** Moves a pending loader to RUNNING; false when it was cancelled first. */
        private synchronized boolean start() {
            if (this.state == LoaderState.CANCELLED) {
                return false;
            }
            this.state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish() {
            if (this.state == LoaderState.RUNNING) {
                this.state = LoaderState.DONE;
            }
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }
    }

    /**
     * Builds a new playlist with the id and title of an old one, its four descriptive fields, and
     * one track for each entry of the given arrays.
     */
    public static class PlaylistExpander {
        private final Playlist playlist;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        public String creator;
        public String info;
        public String annotation;
        public String image;

        public PlaylistExpander(String id, String title) {
            this.playlist = new Playlist(id, title);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            synchronized (this) {
                if (isCancelled()) {
                    return this;
                }
                this.state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                this.playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            synchronized (this) {
                if (!isCancelled()) {
                    this.state = PlaylistLoader.LoaderState.DONE;
                }
            }
            return this;
        }

        public Playlist build() {
            this.playlist.creator = this.creator;
            this.playlist.info = this.info;
            this.playlist.annotation = this.annotation;
            this.playlist.image = this.image;
            return this.playlist;
        }

        public synchronized void cancel() {
            this.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return this.state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}

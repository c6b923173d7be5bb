package com.draderen.iualbumoffline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Looks tracks and albums up on the music-information web service whose base URL is the string
 * resource music_lookup_url. Each lookup runs on its own thread and answers on the main thread.
 * GET track?title=T answers {"title", "artist", "album"}; GET album?artist=A&album=B answers
 * {"artist", "album", "year", "genre"}; what the service does not hold answers 404.
 */
final class MusicLookup {

    interface MusicLookupListener {
        void onTrackInfo(TrackInfo trackInfo);

        /** -1: the service can't be reached; -2: it knows no such track; -3: its answer can't be read. */
        void onError(String message, int code);
    }

    private MusicLookup() {
    }

    /** Calls onError on a failure, then always onTrackInfo (null when there is none). */
    static void lookupTrack(Context context, final String title, final MusicLookupListener listener) {
        final String url = base(context) + "track?title=" + encode(title);
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackInfo trackInfo = null;
                String message = null;
                int code = 0;
                try {
                    JSONObject json = get(url);
                    if (json == null) {
                        code = -2;
                        message = "no such track: " + title;
                    } else {
                        trackInfo = new TrackInfo(json.getString("title"), json.getString("artist"), json.getString("album"));
                    }
                } catch (IOException e) {
                    code = -1;
                    message = String.valueOf(e);
                } catch (JSONException e) {
                    code = -3;
                    message = String.valueOf(e);
                }
                final TrackInfo result = trackInfo;
                final String errorMessage = message;
                final int errorCode = code;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode != 0) {
                            listener.onError(errorMessage, errorCode);
                        }
                        listener.onTrackInfo(result);
                    }
                });
            }
        }).start();
    }

    /** Gives onAlbumInfo(null) when the lookup fails. */
    static void lookupAlbum(Context context, TrackInfo trackInfo, final AlbumInfoCallback callback) {
        final String url = base(context) + "album?artist=" + encode(trackInfo.artist) + "&album=" + encode(trackInfo.album);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AlbumInfo albumInfo = null;
                try {
                    JSONObject json = get(url);
                    if (json != null) {
                        albumInfo = new AlbumInfo(json.getString("artist"), json.getString("album"), json.getString("year"), json.getString("genre"));
                    }
                } catch (IOException | JSONException e) {
                    albumInfo = null;
                }
                final AlbumInfo result = albumInfo;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAlbumInfo(result);
                    }
                });
            }
        }).start();
    }

    private static String base(Context context) {
        return context.getString(R.string.music_lookup_url);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The answer's JSON object, or null on 404. */
    private static JSONObject get(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}

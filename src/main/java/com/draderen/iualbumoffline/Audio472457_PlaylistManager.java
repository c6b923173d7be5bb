/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences through setStatus. That lets the static getStatus,
 * isLoading, isSaving and isExpanding helpers read progress from any context. A successful load or
 * expand replaces the static current playlist, and a later expand or save request works on that
 * playlist, so both need a playlist loaded or set beforehand. Cancel requests are caught in
 * onStartCommand on the main thread, which sets a flag and cancels the loader or expander the
 * worker thread is using.
 */
package com.draderen.iualbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports
 * the result through local broadcasts.
 */
public class Audio472457_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.sampleapps.iualbumoffline.Audio472457.PlaylistManager.";
	/**
	 * Private preferences file shared by setStatus, which writes the status, and getStatus, which
	 * reads it back under the same key.
	 */
	private static final String PREFS_NAME = "com.sampleapps.iualbumoffline.Audio472457.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String EXTRA_STATUS = "com.sampleapps.iualbumoffline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.sampleapps.iualbumoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.sampleapps.iualbumoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.sampleapps.iualbumoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.sampleapps.iualbumoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampleapps.iualbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampleapps.iualbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleapps.iualbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampleapps.iualbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.sampleapps.iualbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampleapps.iualbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.sampleapps.iualbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampleapps.iualbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_LOAD = "com.sampleapps.iualbumoffline.Audio472457.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.sampleapps.iualbumoffline.Audio472457.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.sampleapps.iualbumoffline.Audio472457.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.sampleapps.iualbumoffline.Audio472457.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ERROR = "com.sampleapps.iualbumoffline.Audio472457.PlaylistManager.broadcast.ERROR";

	/**
	 * Static so the playlist outlives the service instance, which the IntentService stops once its
	 * queue is empty; each new instance sees the playlist left by earlier requests.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread replaces these in onHandleIntent while onStartCommand and
	 * onDestroy read and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the freshness check, whereas an intent without the
	 * extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			long now, duration;

			try {
				// Taken before loading, so the age is measured from the start of the request.
				now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);

				boolean cancelLoading = playlistLoader.isCancelled() || playlistLoader.hasFailed();

				// Nothing is built if the loader was stopped. The content is
				// also rejected if it is older than the allowed maximum age.
				if (!cancelLoading) {
					// For example, with a max age of 86400000 and a loader timestamp 90000000 ms
					// before now, duration is 90000000, which exceeds the limit, so the content is
					// STALE. A timestamp later than now gives a negative duration and is also
					// stale, while a max age of 0 or less accepts any age.
					duration = now - playlistLoader.timestamp;
					// If it is not up to date, then just return null
					if (maxAgeMilliseconds > 0
							&& (duration < 0 || duration > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						// Create playlist model.
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null on stale, missing or unreadable content, which status then names. Null also when
		// the loader was cancelled, which the caller checks.
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status;
		SharedPreferences prefs;
		String statusName;

		status = PlaylistStatus.UNKNOWN;

		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A missing playlist or an empty or null name fails at once with ERROR_SAVING;
		// broadcastError leaves a null file name out of the broadcast.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// Set before writing so that onDestroy does not cancel the loader in the middle of a save.
		setStatus(PlaylistStatus.SAVING);
		
		// Save the playlist to its file
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				// Now that we are done, let's broadcast an event
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * The field is set first so that broadcastError reports the same value, and commit writes
	 * synchronously, so the stored status is in place before the broadcast that callers send next.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// The status is kept in the shared preferences so that it can be
		// read from outside the service.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the status before calling this; null arguments are
	 * left out of the broadcast.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Now that we are done, let's broadcast an event
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may end in
		// a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set here, before any intent is handled, because every result path sends a broadcast
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while a playlist is being saved.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
			(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// The system may pass a null intent when it restarts the service, and there is nothing to
		// do then.
		if (intent == null)
			return;
		
		String action;
		Playlist playlist;
		String fileName;
		long maxAgeMilliseconds;
		String playlistId;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		Resources res;
		boolean saveAfterExpanding;

		action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			maxAgeMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (fileName != null && !"".equals(fileName)) {
				playlist = loadPlaylist(fileName, maxAgeMilliseconds);
				// Checked before the result, so a cancelled load reports CANCELLED_LOADING through
				// the error broadcast instead of sending a NOT_LOADED broadcast.
				if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else {
					if (playlist != null) {
						// Now that we are done, let's broadcast an event
						Intent broadcast = new Intent();
				        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // The current playlist is replaced only after a successful load.
				        setCurrentPlaylist(playlist);
				        broadcast.putExtra(EXTRA_FILENAME, fileName);
				        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcastManager.sendBroadcast(broadcast);
					}
					else {
						// Now that we are done, let's broadcast an event
						Intent broadcast = new Intent();
				        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status tells receivers why nothing loaded, for example STALE,
				        // NOT_FOUND or ERROR_LOADING.
				        broadcast.putExtra(EXTRA_STATUS, status.name());
				        broadcast.putExtra(EXTRA_FILENAME, fileName);
				        broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else {
		        setStatus(PlaylistStatus.ERROR_LOADING);
		        broadcastError(fileName, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on the playlist from an earlier load; without one it fails with
			// ERROR_EXPANDING and sends no id.
			playlist = getCurrentPlaylist();
			if (playlist != null) {
				playlistId = playlist.id;
				// All four ids have to be supplied: the default 0 names no resource, and
				// getStringArray throws Resources.NotFoundException for it.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name still passes this check when the flag is set; savePlaylist then
				// rejects it with ERROR_SAVING.
				saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// The flag is read only once here; a cancel that arrives during expansion is seen
				// through the expander instead.
				if( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					if (playlist != null) {
						res = this.getResources();
						if (res != null)
						{
							// The new expander copies the id, title and other metadata so that the
							// built playlist keeps them.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.creator = playlist.creator;
								playlistExpander.info = playlist.info;
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.image = playlist.image;
								playlist = playlistExpander.expand(
										files, titles,
										descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
				}
				// A result built after the expander was cancelled is discarded.
				if( playlistExpander != null && playlistExpander.isCancelled() ) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast is sent and before any save.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Now that we are done, let's broadcast an event
							Intent broadcast = new Intent();
					        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // Storing the expanded playlist lets a later ACTION_SAVE write it.
					        setCurrentPlaylist(playlist);
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// The status moves on from EXPANDED to SAVING, and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			playlist = getCurrentPlaylist();
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			// savePlaylist sets SAVING again, or sets ERROR_SAVING if there is no current playlist
			// or no name.
			savePlaylist( playlist, fileName );
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect at once instead of waiting behind queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if( playlistExpander != null ) {
					playlistExpander.cancel();
				}
				// stopSelf without a start id asks to stop regardless of queued intents; onDestroy
				// then repeats the cancellation for anything still running.
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}

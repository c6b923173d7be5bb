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
import java.util.concurrent.TimeUnit;

/**
 * This service handles loading, expanding and saving playlists.
 * It reports its results to activities via local broadcasts.
 */
public class Audio472452_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of this service. It holds the last playlist that was loaded or
	 * expanded, and stays null until one succeeds or setCurrentPlaylist is called. Broadcasts
	 * carry only its id, so receivers read the playlist through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	// Prefix of the intent actions and broadcasts of this service.
	private static final String KEY_PFX = "com.example.iualbumoffline.Audio472452.PlaylistManager.";

	// To store the playlist status in shared preferences so it can
	// be checked during different activity instances.
	private static final String PREFS_NAME = "com.example.iualbumoffline.Audio472452.PlaylistManager";
	/**
	 * The value is a PlaylistStatus name(), and readStatus turns it back with valueOf. Renaming an
	 * enum constant makes an already stored old name throw IllegalArgumentException when read.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 *  The intent-actions that we support.
	 */
	private static final String LOAD_PLAYLIST =
		KEY_PFX + "action.LOAD";
	private static final String SAVE_PLAYLIST =
		KEY_PFX + "action.SAVE";
	private static final String EXPAND_PLAYLIST =
		KEY_PFX + "action.EXPAND";
	private static final String CANCEL =
		KEY_PFX + "action.CANCEL";
  
	/**
	 * Intent parameters.
	 */
	static final String P_KEY_PFX = "com.example.iualbumoffline.PlaylistManager.";
  
	static final String FILENAME =
		P_KEY_PFX + "extra.FILENAME";
	static final String FILES_RES_ID =
		P_KEY_PFX + "extra.FILES_RES_ID";
	static final String TITLES_RES_ID =
		P_KEY_PFX + "extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID =
		P_KEY_PFX + "extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID =
		P_KEY_PFX + "extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING =
		P_KEY_PFX + "extra.SAVE_AFTER_EXPANDING";
	static final String PLAYLIST_ID =
		P_KEY_PFX + "extra.PLAYLIST_ID";
	static final String STATUS =
		P_KEY_PFX + "extra.STATUS";
	static final String MAX_AGE_MILLISECS =
		P_KEY_PFX + "extra.MAX_AGE_MILLISECS";

	static final String PLAYLIST_LOADED_ACTION = KEY_PFX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_EXPANDED_ACTION = KEY_PFX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_ACTION = KEY_PFX + "broadcast.PLAYLIST_SAVED";
	static final String ERROR_ACTION = KEY_PFX + "broadcast.ERROR";
	private static final String PLAYLIST_NOT_LOADED_ACTION = KEY_PFX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Because an IntentService might process intents one after another,
	 * we need some rudimentary means of determining if another activity
	 * has already started loading and expanding a playlist.
	 * We'll save the playlist processing status as a preferences-variable.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	/**
	 * Construct a {@link android.content.Intent} with the {@link #LOAD_PLAYLIST}
	 * action-name (which will make this service load the playlist).
	 * The maximum age is set to 0, so the age of the file is not checked.
	 * @param context an Android context.
	 * @param filename the file to load.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(LOAD_PLAYLIST,
				// No data URI.
				null,
				// The current context.
				context,
				// The service that handles the intent.
		        Audio472452_PlaylistManager.class);

		loadIntent.putExtra(FILENAME, filename);
		// 0 turns the age check off, because loadPlaylist checks age only when maxAgeMs > 0.
		// Without this extra, onHandleIntent uses a one-day default.
		loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
  
	/**
	 * Read a previously saved playlist.
	 * The status is stored in the preferences.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		Playlist playlist = null;
		
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null)
		{
			try
			{
				// The time is taken before loading, so time spent reading the file does not count
				// towards the file's age.
				final long nowMs = System.currentTimeMillis();
				fileHandler.load(this, filename);
				// Only continue if loading was neither cancelled nor failed.
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed())
				{
					// If a maximum age is given, make sure the file isn't too old.
					// A negative age (e.g. after a change of the system time)
					// also counts as too old.
					long age = nowMs - fileHandler.timestamp;
					// For example, with maxAgeMs = 86,400,000 (one day) and a file written 25
					// hours ago, age is 90,000,000, so the status is STALE and null is returned.
					if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// This is the only path that returns a playlist.
						playlist = fileHandler.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Copy the playlist to the media service.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				// A cancelled loader is left to the caller, which reports CANCELLED_LOADING.
				else if (fileHandler.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
  
	/**
	 * Read the status of the playlist processing from the
	 * shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus readValue = PlaylistStatus.UNKNOWN;

		SharedPreferences pref =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key gives UNKNOWN, not the getString default.
		if (pref != null && pref.contains(PREF_STATUS))
		{
			String value = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			readValue = PlaylistStatus.valueOf(value);
		}

		return readValue;
	}

	public static String getActionPrefix()
	{
		return KEY_PFX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio472452_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to a file.
	 * @param playlist the playlist to write.
	 * @param filename a file in storage that the playlist will be written to (if possible).
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean succeeded = false;
		
		// A null playlist or a null or empty filename skips the save entirely and ends in
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null)
			{
				return;
			}
			try
			{
				fileHandler.save(this, filename);
				succeeded = true;
				setStatus(PlaylistStatus.SAVED);
				
				// PLAYLIST_SAVED is broadcast only after save returned without throwing.
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_ACTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!succeeded)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Store the current status in the preferences so other activities
	 * can perform checks and provide feedback.
	 * @param status one of the {@link PlaylistStatus} values that describe the current
	 * playlist operation in a broad sense.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences pref =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so readStatus in other components sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status field, so every caller must call setStatus before calling this.
		intent.putExtra(STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and as saving in isSaving, because an expansion may be
		// followed by a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio472452_PlaylistManager()
	{
		super("Audio472452_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop a running load and any running expansion, but let a save finish.
		if (status != PlaylistStatus.SAVING
				&& fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending()))
		{
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Launches a task to either load, expand or save a playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		if (LOAD_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(FILENAME);
			long maxDaysOld = 1;
			// One day, applied only when the intent has no MAX_AGE_MILLISECS extra.
			long maxAgeMs = intent.getLongExtra(MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(maxDaysOld));
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMs);
				// `cancelled` is set on the main thread by onStartCommand while this runs on the
				// worker thread. Cancellation wins over any result, even a playlist that was
				// already loaded.
				if (cancelled || (
						(fileHandler != null && fileHandler.isCancelled()) ||
						(expander != null && expander.isCancelled())
						)
					)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (playlist == null)
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// We want to tell if the playlist was stale, for example.
						resultIntent.putExtra(STATUS, status.name());
						resultIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
					else
					{
						// The playlist itself is kept in a static field; only its ID is broadcast.
						if (playlist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(PLAYLIST_LOADED_ACTION);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers can fetch
							// the playlist by id at once.
							currentPlaylist = playlist;
							resultIntent.putExtra(FILENAME, filename);
							resultIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
				}
			}
		}
		else
			if (EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come
				// first. Otherwise ERROR_EXPANDING is broadcast with no filename or id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistID = oldPlaylist.id;
	
					// All four ids must be given. With the default 0, getStringArray throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					
					String saveAs = intent.getStringExtra(FILENAME);
					// A null filename still passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(saveAs) &&
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					
					Playlist newExpandedPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander =
								new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null)
							{
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expander is built from only the id and title, so the
								// remaining metadata is copied from the old playlist.
								expander.creator = oldPlaylist.creator;
								expander.info = oldPlaylist.info;
								expander.annotation = oldPlaylist.annotation;
								expander.image = oldPlaylist.image;

								newExpandedPlaylist =
									expander.expand(filenames, titles,
											descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					{
						if (newExpandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// Tell the media service about the expanded playlist.
							AudioService.onPlaylistExpanded(newExpandedPlaylist);

							// The playlist itself is kept in a static field; only its ID is broadcast.
							if (newExpandedPlaylist != null)
							{
								Intent resultIntent = new Intent();
								resultIntent.setAction(PLAYLIST_EXPANDED_ACTION);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// This replaces the loaded playlist.
								currentPlaylist = newExpandedPlaylist;
								resultIntent.putExtra(PLAYLIST_ID, newExpandedPlaylist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
		
							if (saveAfterExpanding)
							{
								// This runs after the EXPANDED broadcast, so the status then moves
								// on to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(newExpandedPlaylist, saveAs);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
			}
			else
				if (SAVE_PLAYLIST.equals(action))
				{
					setStatus(PlaylistStatus.SAVING);

					// Saves whatever was last loaded or expanded. If nothing is there, the result
					// is ERROR_SAVING.
					Playlist playlistToSave = currentPlaylist;
					String saveAs = intent.getStringExtra(FILENAME);
					savePlaylist(playlistToSave, saveAs);
				}
				else
					if (CANCEL.equals(action))
					{
						// Cancelling is handled in onStartCommand.
					}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here because onStartCommand runs on the main thread right away, while
		// onHandleIntent intents wait behind the running one. The intent is still passed to super
		// and queued, where it does nothing.
		if (intent != null && CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (fileHandler != null)
			{
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}

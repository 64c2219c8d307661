package com.valvovel.music_tik_tok.tiktok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each queued intent one at a time on a worker thread. The status is also
 * stored in SharedPreferences, so other components can read it through readStatus without binding
 * to this service.
 */
public class Audio580154_PlaylistManager extends IntentService
{
	private static final String PACKAGE = "com.valvovel.music_tik_tok.tiktok.Audio580154.PlaylistManager.";
	/**
	 * Action and broadcast names use PACKAGE, but extra keys use this different prefix. Senders
	 * and receivers must use these exact keys.
	 */
	private static final String EXTRA_PACKAGE = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.";

	static final String LOAD_INTENT = PACKAGE + "action.LOAD";
	static final String EXPAND_INTENT = PACKAGE + "action.EXPAND";
	static final String SAVE_INTENT = PACKAGE + "action.SAVE";
	private static final String CANCEL_INTENT = PACKAGE + "action.CANCEL";
	
	private static final String PLAYLIST_LOADED_INTENT = PACKAGE + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_INTENT = PACKAGE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_INTENT = PACKAGE + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_INTENT = PACKAGE + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_INTENT = PACKAGE + "broadcast.ERROR";
	
	private static final String FILENAME_EXTRA = EXTRA_PACKAGE + "extra.FILENAME";
	private static final String STATUS_EXTRA = EXTRA_PACKAGE + "extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PACKAGE + "extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PACKAGE + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PACKAGE + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PACKAGE + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PACKAGE + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PACKAGE + "extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PACKAGE + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * This is used only when an intent has no max-age extra. buildLoadIntent always sets
	 * NO_MAX_AGE.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	/**
	 * Any max age of zero or less accepts a file of any age, including a timestamp in the future.
	 */
	static final long NO_MAX_AGE = 0l;
	private static final String DEFAULT_FILENAME = "";
	
	/**
	 * This is PACKAGE without its trailing dot. Readers and writers must use the same name to see
	 * one status.
	 */
	private static final String PREFS_NAME = PACKAGE.substring(0, PACKAGE.length() - 1);
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so it is shared by every service instance and by the static accessors. It is written
	 * on the worker thread.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	static
	{
		currentPlaylist = null;
	}
	
	public Audio580154_PlaylistManager()
	{
		super(Audio580154_PlaylistManager.class.getSimpleName());
	}

	public static String getPackagePrefix()
	{
		return PACKAGE;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_INTENT, null, context, Audio580154_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, NO_MAX_AGE);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or flagged with an
	 * error. Only a fresh file reaches AudioService.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		// Create a new loader
		loader = new Playlist.PlaylistLoader();
		
		// If there was a loader, load the playlist
		if (loader != null)
		{
			try
			{
				// Get the current time
				long now = System.currentTimeMillis();
				
				// Load the file
				loader.open(this, filename);
				
				// Get the age of the file
				long age = -1;
				// On cancel no status is set here; the caller reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					age = now - loader.timestamp;
					
					// If the file is not too old
					if ( (maxAge <= 0) ||
						 ( (age >= 0) && (age <= maxAge) ) )
					{
						// Get the playlist
						playlist = loader.readPlaylist(this);
						
						// Store that it was loaded
						setStatus(PlaylistStatus.FRESH);
						
						// Pass the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
					// Store that the file is too old
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				// Report a loader error
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			// Report file not found
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			// Report error loading playlist file
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null or empty filename, or a null playlist, goes straight to ERROR_SAVING and an error
	 * broadcast. Success returns early, so the code after the if block runs only on failure.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Make sure that everything is ready to save the playlist
		if ( (playlist != null) && (filename != null) && (!"".equals(filename)) )
		{
			// Update the status
			setStatus(PlaylistStatus.SAVING);
			
			// Set the playlist to save
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				// Save the playlist to the file
				loader.save(this, filename);
				
				// Store that it was saved
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast a message that the playlist was saved
				broadcastPlaylistSaved(filename);
				
				// Playlist was saved. Return.
				return;
			}
			// Report error saving playlist file
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		// If the playlist was not saved:
		
		// Update the status to say that an error occurred
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Broadcast message that something went wrong
		broadcastError(filename, null);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.LOADING) ||
				 (status == PlaylistStatus.EXPANDING) );
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.SAVING) ||
				 (status == PlaylistStatus.EXPANDING) );
	}

	/**
	 * Reflects the last stored value, which may come from an earlier run. valueOf throws
	 * IllegalArgumentException for a name that is not a constant, so renaming PlaylistStatus
	 * constants breaks reading older stored values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Access to our preferences
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// Make sure that the settings were accessed
		if ( (settings != null) && (settings.contains(STATUS_KEY)) )
		{
			// Read the status stored in the settings
			return PlaylistStatus.valueOf(
					settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return PlaylistStatus.UNKNOWN;
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		// Get a pointer to the preferences, in private mode
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// If there were settings to store...
		if (settings != null)
		{
			// Get the preferences editor
			SharedPreferences.Editor editor = settings.edit();
			
			// If there is an editor
			if (editor != null)
			{
				// Store the status
				editor.putString(key, status.name());
				
				// Commit the changes
				editor.commit();
			}
		}
	}
	
	/**
	 * Keeps the field and the stored copy in step. Broadcasts read this.status, so set it before
	 * broadcasting.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(STATUS_KEY, this.status);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Enable sending local broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// If loader/expander was loading/building, stop it
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
			}
		}
		
		if (builder != null)
		{
			if (builder.isRunning() || builder.isPending())
			{
				builder.cancel();
			}
		}

		super.onDestroy();
	}
	
	/**
	 * This runs on the main thread as soon as the intent arrives, so a cancel takes effect while
	 * an earlier intent is still being handled. The intent is still queued, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If the intent is just to cancel loading/saving/expanding
		if ( (intent != null) &&
			 (CANCEL_INTENT.equals(intent.getAction())) )
		{
			// Cancel loading, saving and expanding
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
			if (builder != null)
			{
				builder.cancel();
			}
			// Stop this service since the intent
			// was just to cancel the running operation
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// If there is an intent, handle it
		if (intent != null)
		{
			// Get the action
			final String action = intent.getAction();
			
			// If loading a playlist
			if (LOAD_INTENT.equals(action))
			{
				// Store that it was loading
				setStatus(PlaylistStatus.LOADING);
				
				// Get the parameters
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
														         DEFAULT_MAX_AGE_MILLISECS);
				
				if ( (filename == null) || ("".equals(filename)) )
				{
					// Store that an error occurred
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast message that something went wrong
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist;
					
					// The filename is good, proceed
					playlist = loadPlaylistFile(filename, maxAgeMillisecs);
					
					// If the process was cancelled, stop here
					if ( (cancelled) ||
						 ( (loader != null) && (loader.isCancelled()) ) ||
						 ( (builder != null) && (builder.isCancelled()) ) )
					{
						// Store that the operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Broadcast error message with cancelled operation
						// PLAYLIST_LOADED message will not be sent
						broadcastError(filename, null);
					}
					// If a playlist was loaded
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Broadcast message that the playlist was loaded
							Intent playlistLoadedIntent = new Intent();
							
							playlistLoadedIntent.setAction(PLAYLIST_LOADED_INTENT);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before broadcasting, so receivers that call getCurrentPlaylist
							// see the loaded playlist.
							Audio580154_PlaylistManager.currentPlaylist = playlist;
							
							playlistLoadedIntent.putExtra(FILENAME_EXTRA, filename);
							playlistLoadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
					// If anything went wrong, let them know
					else
					{
						Intent playlistNotLoadedIntent = new Intent();
						
						playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_INTENT);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(STATUS_EXTRA, status.name());
						playlistNotLoadedIntent.putExtra(FILENAME_EXTRA, filename);
						
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
			}
			else if (EXPAND_INTENT.equals(action))
			{
				// Store that the playlist is being expanded
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the ID of the current playlist
				Playlist sourcePlaylist = getCurrentPlaylist();
				
				// Without a current playlist there is nothing to expand
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String id = null;
				if (sourcePlaylist != null)
				{
					id = sourcePlaylist.id;
				}
				final String playlistID = id;
				
				// Get the parameters
				final int files = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titles = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptions = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypes = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saving needs the flag and a filename that differs from DEFAULT_FILENAME. A null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean save = ( (!DEFAULT_FILENAME.equals(filename)) &&
						               (intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) );
				
				// The playlist to be created
				Playlist playlist = null;
				
				// If the operation was cancelled
				if (cancelled)
				{
					// Update the status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	
					// Broadcast message that the operation was cancelled
					broadcastError(null, playlistID);
					return;
				}
				else if (sourcePlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Create a new playlist builder
						builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (builder != null)
						{
							// Get all the resources
							String[] fileValues = resources.getStringArray(files);
							String[] titleValues = resources.getStringArray(titles);
							String[] descriptionValues = resources.getStringArray(descriptions);
							String[] trackTypesValues = resources.getStringArray(trackTypes);
							
							// Setup the playlist builder
							builder.folder = sourcePlaylist.folder;
							builder.author = sourcePlaylist.author;
							builder.category = sourcePlaylist.category;
							builder.ownerClassName = sourcePlaylist.ownerClassName;
							builder.description = sourcePlaylist.description;
							
							// Expand!
							playlist = builder.addTracks(fileValues, titleValues, descriptionValues,
												 trackTypesValues).build();
						}
					}
				}
				
				// If the process was cancelled, stop here
				if ( (builder != null) && (builder.isCancelled()) )
				{
					// Store that the operation was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// Broadcast error message with cancelled operation
					// PLAYLIST_EXPANDED message will not be sent
					broadcastError(null, playlistID);
				}
				// If the playlist was created, broadcast success
				else if (playlist != null)
				{
					// Store that the playlist was expanded
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the built playlist, which also becomes currentPlaylist
					// below.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null)
					{
						// Broadcast that the playlist was expanded
						Intent playlistExpandedIntent = new Intent();
						
						playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_INTENT);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before broadcasting, so receivers see the expanded playlist.
						Audio580154_PlaylistManager.currentPlaylist = playlist;
						
						playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					
					// Save after expanding if requested
					if (save)
					{
						// Save the new playlist
						savePlaylist(playlist, filename);
					}
				}
				// Update the status to say that an error occurred
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Broadcast message that something went wrong
					broadcastError(null, playlistID);
				}
			}
			// Save the current playlist to the specified filename
			else if (SAVE_INTENT.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Get the filename
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				
				// Save the current playlist
				savePlaylist(currentPlaylist, filename);
			}
			// If the request was to cancel
			else if (CANCEL_INTENT.equals(action))
			{
				// Already cancelled at onStartCommand(...)
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		// Broadcast the event
		Intent playlistSavedIntent = new Intent();
		
		playlistSavedIntent.setAction(PLAYLIST_SAVED_INTENT);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		playlistSavedIntent.putExtra(FILENAME_EXTRA, filename);
		
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	/**
	 * The status extra is the current status, so callers must set it first. Filename and playlist
	 * ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		// Broadcast the event
		Intent error = new Intent();
		
		error.setAction(ERROR_INTENT);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		
		error.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			error.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistID != null)
		{
			error.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		}
		
		broadcastManager.sendBroadcast(error);
	}
}

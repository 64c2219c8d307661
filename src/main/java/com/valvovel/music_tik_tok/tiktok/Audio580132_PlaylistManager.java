/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in the status field and in private SharedPreferences, so the static is-helpers can answer from
 * any ContextWrapper without reaching the service. The loaded or expanded playlist lives in a
 * static field shared by all instances; expanding and saving read it, so a load normally comes
 * first. Cancel requests arrive through onStartCommand, which sets volatile flags and cancels the
 * live loader or builder, and the worker checks these before it reports a result.
 */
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

public class Audio580132_PlaylistManager extends IntentService {
	// Actions this IntentService can perform, e.g. ACTION_LOAD_PLAYLIST
	public static final String ACTION_LOAD_PLAYLIST = "com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.action.CANCEL";

	// Broadcasts notify any Activities that are listening, e.g.
	// BROADCAST_PLAYLIST_LOADED
	public static final String BROADCAST_PLAYLIST_LOADED = "com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.broadcast.ERROR";
	// Intents can include extra data, e.g. EXTRA_FILENAME
	public static final String EXTRA_FILENAME = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.STATUS";

	/**
	 * Names the SharedPreferences file that holds the persisted status under key STATUS;
	 * readStatus and saveStatus must use the same name.
	 */
	private static final String PLAYLIST_MANAGER = "com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager";
	/**
	 * Static so the playlist outlives one service instance; load and expand replace it, expand and
	 * save read it, and package code reaches it through the static accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the loader or builder in use so cancel requests and onDestroy can stop it from the main
	 * thread; savePlaylist reuses playlistFile for writing.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts copy it into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Passes maxAge 0, which skips the staleness check in loadPlaylist, so a saved file is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio580132_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio580132_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reflects the latest setStatus of whichever instance last ran, because it reads the shared
	 * preferences rather than a field; with nothing stored it answers UNKNOWN. The stored text is
	 * an enum name written by saveStatus and is turned back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio580132_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio580132_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
	 * lack the Audio580132 segment.
	 */
	public static String getActionPrefix() {
		return "com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.";
	}

	public Audio580132_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent.
		super("Audio580132_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; every send goes through this local manager, so only
		// receivers in this app's process see the results.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loading if the Service is ever destroyed, unless
		// a save is taking place; cancel expanding in any case
		if (status != PlaylistStatus.SAVING) {
			// Cancels the loader by setting its state directly; loadPlaylist sees this through
			// isCancelled once open returns.
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// On Audio580132_PlaylistManager thread - called when an action
		// is requested
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, while createLoadIntent always supplies 0
				// to turn the limit off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					// invalid filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					// setStatus must come first because broadcastError copies the current status
					// into EXTRA_STATUS.
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// see if the user has requested cancellation
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// playlist could not be read from the file
						if (playlist == null) {
							// EXTRA_STATUS tells receivers why loading failed: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent notLoadedBroadcast = new Intent();
							notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
							notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedBroadcast);
						} else {
							if (playlist != null) {
								Intent victoryBroadcast = new Intent();
								victoryBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								victoryBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast goes out,
								// so a receiver calling getCurrentPlaylist sees the new one.
								setCurrentPlaylist(playlist);
								victoryBroadcast.putExtra(EXTRA_FILENAME, filename);
								victoryBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(victoryBroadcast);
							}
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier load or expand; without one
				// it fails straight away.
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					// no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					// Each res-id extra names a string array and defaults to 0 when absent; the
					// four arrays go to addTracks together.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one leaves the flag as sent, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Checked before any work, so a cancel that arrived earlier returns with only
					// the cancellation error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {

							// The builder keeps the original id and name, so EXPANDED broadcasts
							// match the loaded playlist; storing it in the field lets cancel and
							// onDestroy reach it during addTracks and build.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist playlistToExpand = playlist;
								// Metadata not passed to the constructor is copied across so the
								// expanded playlist keeps it.
								playlistExpander.folder = playlistToExpand.folder;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.category = playlistToExpand.category;
								playlistExpander.ownerClassName = playlistToExpand.ownerClassName;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// see if the user has requested cancellation
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							// Order here: status EXPANDED, AudioService notified, current playlist
							// replaced and broadcast, then the optional save, which moves status
							// on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent victoryBroadcast = new Intent();
								victoryBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								victoryBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								victoryBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(victoryBroadcast);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							// unable to expand
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (Audio580132_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// checked by loading and expanding before they report a result
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which repeats the cancellation of any work still
			// running.
			stopSelf();
		}
		// The superclass still queues the cancel intent; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file opens, is within maxAge and reads; other paths return
	 * null after recording why in status, except cancellation, which is left for the caller to
	 * detect.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return playlist;
		}

		PlaylistStatus playlistLoadStatus = null;
		try {
			long now = System.currentTimeMillis();
			playlistFile.open(this, filename);
			if (playlistFile.isCancelled() || playlistFile.isFailed()) {
				if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// a positive maxAge rejects files saved longer ago or in the future
			long age = now - playlistFile.timestamp;
			// With maxAge one day (86,400,000 ms) and a file stamped two days ago, age is
			// 172,800,000 and the file is STALE; a timestamp later than now gives a negative age
			// and is STALE too.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = playlistFile.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the load before onHandleIntent broadcasts it.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught ahead of its superclass IOException; the chosen
			// status is applied once after both handlers.
			playlistLoadStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			playlistLoadStatus = PlaylistStatus.ERROR_LOADING;
		}
		if (playlistLoadStatus != null) {
			setStatus(playlistLoadStatus);
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	/**
	 * commit writes synchronously, so a readStatus right after setStatus sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename, or a failed write each end at ERROR_SAVING with
	 * an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistFile lets a cancel request stop the save, while onDestroy leaves
			// it alone as long as status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastPlaylistSaved = new Intent();
		broadcastPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastPlaylistSaved);
	}

	/**
	 * Both identifiers are optional and added only when non-null; EXTRA_STATUS always carries the
	 * current status, so callers set it first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcast);
	}
}

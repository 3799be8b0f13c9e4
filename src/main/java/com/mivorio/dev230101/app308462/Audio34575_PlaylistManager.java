/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker thread,
 * and the intent's action picks the operation. A load reads a saved file through
 * Playlist.PlaylistFile and rejects it if it is too old; a successful load is cached in a static
 * slot. An expand takes that cached playlist, rebuilds it with tracks from four string-array
 * resources through Playlist.Builder, and can then save it; a save writes the cached playlist to a
 * named file. Each status change goes to a volatile field and to private shared preferences, so
 * other components can poll it through the static helpers. Each outcome is announced by a local
 * broadcast carrying the status name, filename or playlist id.
 */
package com.mivorio.dev230101.app308462;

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

public class Audio34575_PlaylistManager extends IntentService {

    private static final String TAG = "Audio34575_PlaylistManager";

    private static final String ACTION_PREFIX = "com.mivorio.dev230101.app308462.Audio34575.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev230101.app308462.PlaylistManager.";

    /**
     * Name of the preferences file that holds the last status; the writer and the static getStatus
     * reader both use it, so it must stay the same for both.
     */
    private static final String SP_FILE = "com.mivorio.dev230101.app308462.Audio34575.PlaylistManager";

    private static final String SP_STATUS = "STATUS";

    /**
     * Static, so the cached playlist outlives one intent and one service instance in the same
     * process; the load and expand broadcasts set it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loading and saving both use this one field; onDestroy checks status so that it does not
     * cancel a save in progress.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.Builder expander;

    /**
     * Once set by a cancel intent it stays true for this service instance, so a later load or
     * expand in the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_ITEM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_ITEM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_ITEM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_ITEM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when the age
     * limit is above zero, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio34575_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio34575_PlaylistManager() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent would only see the cancel after the current job ends; the intent is
            // still queued below and ignored there.
            if (ACTION_CANCEL.equals(action)) {
                // Signal that we have been cancelled
                cancelled = true;

                // And actually do cancellation
                if (loader != null) {
                    loader.status = Playlist.PlaylistFile.Status.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service without waiting for queued intents; onDestroy then repeats the
                // cancellation for any loader or builder that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Try to make sure loading/expanding operation stops as
        // soon as possible; the file operation is left alone if we
        // are currently saving.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.status == Playlist.PlaylistFile.Status.PENDING ||
                loader.status == Playlist.PlaylistFile.Status.RUNNING)) {
                loader.status = Playlist.PlaylistFile.Status.CANCELLED;
            }
        }
        // Unlike the file operation, the builder is cancelled whatever the status, including
        // during a save.
        if (expander != null && (expander.status == Playlist.Builder.Status.PENDING ||
            expander.status == Playlist.Builder.Status.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Get params specific to loading
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing, playlists older than a day are treated as stale.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            // Sanity check
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load playlist
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Have we been cancelled or did loading fail?
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                // Cancelled, raise error broadcast
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist == null) {
                // Failed, raise playlist not loaded broadcast
                broadcastPlaylistNotLoaded(status.name(), filename);
                // Here status still holds what loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING, and that is the name the broadcast above reported.
                return;
            }

            // Having loaded, raise playlist loaded broadcast
            broadcastPlaylistLoaded(filename, playlist);
        } else if (ACTION_EXPAND.equals(action)) {
            // Get params specific to expanding
            setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding = false;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            Playlist playlist = null;

            // Try to grab playlist object we've preloaded
            String playlistId = null;
            // Expanding needs an earlier successful load or expand to have filled the cache; the
            // id and title come from it, and the tracks come from resources.
            playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;
            // Missing extras default to 0, and getStringArray with id 0 throws
            // Resources.NotFoundException, so callers must supply all four resource ids.
            filesResId = intent.getIntExtra(EXTRA_ITEM_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_ITEM_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_ITEM_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_ITEM_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the boolean extra set to true and a filename that is not empty; a
            // null filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
            saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // If cancelled, do not expand playlist; signal the cancellation
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist == null) {
                playlist = null;
            } else {
                // Do we have anything to do?
                Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    // Try to expand playlist
                    String[] filenames = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypesAsString = null;
                    // Kept in the field so that onStartCommand and onDestroy can cancel the
                    // builder while it expands.
                    expander = new Playlist.Builder(playlist.id, playlist.title);
                    if (expander == null) {
                        playlist = null;
                    } else {
                        // Get arrays from resources
                        filenames = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypesAsString = resources.getStringArray(trackTypesResId);

                        // Copy settings from the preloaded playlist
                        expander.artist = playlist.artist;
                        expander.album = playlist.album;
                        expander.imageUrl = playlist.imageUrl;
                        expander.description = playlist.description;

                        // Expand arrays and create playlist
                        playlist = expander.expand(filenames, titles, descriptions, trackTypesAsString).build();
                    }
                }
            }

            // Were we cancelled?
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                // Raise playlist expanded broadcast
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast and before any save; the broadcast
                // also replaces the cached playlist with the expanded one, so a later save intent
                // writes the expanded version.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpandedBeforeSaving(playlist);

                // Save after expanding?
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                // Could not expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Get params specific to saving
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is cached; if none is cached, savePlaylist sets ERROR_SAVING
            // and broadcasts an error.
            Playlist playlist = Audio34575_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and is fresh enough;
     * otherwise it returns null and leaves status showing the reason, apart from cancellation,
     * where the caller sets the status itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistFile();
        if (loader == null) return null;

        Playlist playlist = null;
        try {
            // Load playlist
            long now = System.currentTimeMillis();
            // The current time is read before loading, so the age is measured from when the load
            // started and not after the file I/O.
            loader.load(this, filename);

            // Was loading cancelled?
            if (loader.isCancelled()) {
                // Yes, do not create a playlist object
                playlist = null;
            } else if (loader.status == Playlist.PlaylistFile.Status.FAILED) {
                // Loading failed
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            } else {
                // Is the saved playlist too old?
                long loaderAge = now - loader.timestamp;
                // With a 24-hour limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
                // the age exceeds the limit and the result is STALE; a timestamp in the future
                // gives a negative age, which is also stale.
                if (maxAgeMillisecs > 0 &&
                    (loaderAge < 0 || loaderAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    // Create the playlist
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only for a fresh playlist, not for stale, failed or
                    // cancelled loads.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass, so a missing file is reported as
            // NOT_FOUND rather than as a general load error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Used both for explicit save requests and after an expand; it wraps the playlist in a new
     * PlaylistFile held in the loader field.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Sanity check
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because the expand path arrives here with status EXPANDED; SAVING also tells
        // onDestroy to leave the file operation running.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) return;

        // Try to save
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The static cache is updated here, so the cached playlist changes only when a successful load
     * is broadcast.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // Sanity check
        if (playlist == null) return;

        // Raise broadcast, caching the preloaded playlist
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audio34575_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String status, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpandedBeforeSaving(Playlist playlist) {
        // Sanity check
        if (playlist == null) return;

        // Raise broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audio34575_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so every caller sets the status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates both the in-memory field, which onDestroy uses, and the stored copy, which the
     * static helpers read from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(SP_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // commit() writes synchronously on the worker thread, so the new status is readable as soon
        // as setStatus returns.
        SharedPreferences sp = getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEdit = sp.edit();
            if (spEdit != null) {
                spEdit.putString(key, status.name());
                spEdit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored value, which remains after the service stops, so it reports the last status
     * written rather than whether work is still running.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Stored names must match a PlaylistStatus constant, since valueOf throws
     * IllegalArgumentException otherwise; renaming a constant would break values stored earlier.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SP_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Broadcast actions are this prefix plus "broadcast.", so receivers can use it to build their
     * intent filters.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}

/*
 * Keeps the app's audio download cache as an in-memory AudioCacheMap keyed by source URI, and runs
 * its downloads, loads, saves and cross-file updates by starting other services and listening for
 * their local broadcasts. Requests arrive as intent actions in onStartCommand or as CacheManager
 * calls, and each ends up in startDownload, loadCache, saveCache or deleteCachedFile.
 * startDownload puts the service in the foreground, counts the download in activeDownloads and
 * records its URI in pendingDownloads. Four inner receivers registered in onCreate take the
 * results, update currentMap and re-broadcast AudioCache events; when the last counted download
 * ends, unsaved changes are saved and the foreground is left. A static name-to-map registry lets
 * the loader, saver and switchCache share maps, and lastChangeTime against lastSaveTime decides
 * whether a save is needed.
 */
package com.mivorio.dev230101.app308462;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev230101.app308462.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CacheManager calls go to currentMap, which is the one map in use at a time; currentFilename
 * names the cache file that map is loaded from and saved to.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Handles FileDownloader results. An event is applied only if its AUDIO_CACHE_FILENAME equals
     * currentFilename or its URI already has an entry in the current map; any other event is
     * ignored, except that DOWNLOADED for another cache file is passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean activeCache = false;
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.AUDIO_CACHE_FILENAME");
            // A missing or different cache name leaves activeCache false. For example, a download
            // started while currentFilename was "a" and reported after a switch to "b" is then
            // handled only if the URI is in b's map.
            if (fileName != null && fileName.equals(currentFilename))
                activeCache = true;
            if ("com.mivorio.dev230101.app308462.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The URI must be non-empty before any lookup, so an event without FROM_URI is
                    // dropped here.
                    if (activeCache || currentMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.TO_PATH");
                        currentMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        // This makes later DOWNLOADED, CANCELLED and ERROR events for the URI
                        // count against activeDownloads. The set keeps one entry per URI, so a URI
                        // that startDownload already added is not duplicated.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev230101.app308462.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev230101.app308462.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev230101.app308462.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev230101.app308462.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeCache || currentMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.TO_PATH");
                        // The flag is set true on a finished download and set false again in
                        // deleteCachedFile, so it follows whether the file is on disk.
                        currentMap.setFlag(fromUri, true);
                        currentMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev230101.app308462.extra.AUTOPLAY", false)) {
                            // This is the PendingIntent that startDownload put on the downloader
                            // intent. A cancelled one is ignored so that the bookkeeping below
                            // still runs.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev230101.app308462.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                        }
                        // Read before the URI is removed below, since isPendingDownload would
                        // return false after that removal.
                        boolean adjustForegroundCount = activeCache || isPendingDownload(fromUri);
                        // pendingDownloads goes back to null once it is empty. Every reader checks
                        // for null, and addPendingDownload creates the set again.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Each counted download ends here once. Example: two started downloads
                        // give a count of 2; the first DOWNLOADED leaves 1 and the notification
                        // stays, and the second reaches 0, which saves changed data and calls
                        // stopForeground(true) to remove the notification. The clamp keeps extra
                        // end events from pushing the count below zero.
                        if (adjustForegroundCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every DOWNLOADED event of another cache file, even when the URI
                    // also has an entry in the current map. AudioCacheUpdater, started as a
                    // foreground service, records the download in that file, and only when the
                    // cache name, URI and path are all non-empty.
                    if (!activeCache) {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent workIntent = new Intent("com.mivorio.dev230101.app308462.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                workIntent.putExtras(intent.getExtras());
                            workIntent.putExtra("com.mivorio.dev230101.app308462.extra.AUDIO_CACHE_FILENAME", fileName);
                            workIntent.putExtra("com.mivorio.dev230101.app308462.extra.KEY", fromUri);
                            workIntent.putExtra("com.mivorio.dev230101.app308462.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, workIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev230101.app308462.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeCache || currentMap.hasEntry(fromUri)) {
                        // Both sizes default to 0 when the downloader leaves them out.
                        long curProgress = intent.getLongExtra("com.mivorio.dev230101.app308462.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("com.mivorio.dev230101.app308462.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.TO_PATH");
                        // The notification shows only the last path part. Example:
                        // "/x/cache/abc.mp3" becomes "abc.mp3"; a backslash is looked for only if
                        // there is no slash; a path with neither is shown whole; a null path gives
                        // empty text.
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            int lastSlash = filename.lastIndexOf('/');
                            if (lastSlash < 0)
                                lastSlash = filename.lastIndexOf('\\');
                            if (lastSlash >= 0)
                                filename = filename.substring(lastSlash + 1);
                        }
                        // The shared builder keeps its title, icon and ongoing flag, and only the
                        // text and progress change here. The sizes are cast to int for the
                        // progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalSize, (int)curProgress, false)
                                .build();

                        // Same id as startForeground, so the foreground notification is updated in
                        // place rather than a second one being added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download sets the status but sends no AudioCache broadcast of its own;
            // the count is lowered only if this service counted the download.
            if ("com.mivorio.dev230101.app308462.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeCache || currentMap.hasEntry(fromUri)) {
                        currentMap.setStatus(fromUri, CacheStatus.CANCELLED);
                        // Checked before removal, for the same reason as in the DOWNLOADED branch.
                        if (activeCache || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Handled like CANCELLED, with the added error broadcast.
            if ("com.mivorio.dev230101.app308462.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeCache || currentMap.hasEntry(fromUri)) {
                        currentMap.setStatus(fromUri, CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.ERROR_MESSAGE");
                        // A downloader error message is forwarded in ERROR_MESSAGE, with the URI
                        // as FILE. Without one, a generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(fromUri, errorMessage);
                        else
                            broadcastError();
                        if (activeCache || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * URIs whose downloads are counted in activeDownloads; null instead of an empty set, created
     * by addPendingDownload.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the cache file a save is running for, or "" when none is. startSave refuses a second
     * save of the same name, and saver broadcasts for any other name are ignored.
     */
    private String pendingSaveFilename;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Matches AudioCacheSaver results against pendingSaveFilename. Every outcome clears that name
     * and then loads queuedFilename if it names a file, so a load waiting on a save starts only
     * after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app308462.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFilename)) {
                    // lastSaveTime moves only on a confirmed save, so hasUnsavedChanges stays true
                    // after a cancelled or failed save. It takes the time the save started, so a
                    // change made while it ran is still unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev230101.app308462.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev230101.app308462.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the queued load, so that a save of the same name can start
                    // again.
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev230101.app308462.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFilename)) {
                    // Only CANCELLED is re-sent; lastSaveTime is left unchanged.
                    broadcastCancelled(fileName);
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev230101.app308462.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFilename)) {
                    // The generic error carries an empty FILE, so receivers are not told which
                    // file failed to save.
                    broadcastError();
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file a load is running for, or "" when none is. loadCache skips a second
     * request for the same name, and loader CANCELLED, FILE_NOT_FOUND and ERROR results count only
     * for this name.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheLoader results. A LOADED result is handled one of three ways: with
     * MERGE_AND_DELETE it folds the current map into the loaded one and deletes the loaded file;
     * for currentFilename it switches to the loaded map; for loadingFilename it only reports the
     * load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app308462.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge case, for example with current file "b" and loaded file "a": a's
                    // registered map gets b's entries through mergeFrom, becomes currentMap, is
                    // registered under "b", and file "a" is deleted, marked not found and dropped
                    // from the registry.
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app308462.extra.MERGE_AND_DELETE", false)) {
                        boolean found = false;
                        // Skipped when the loaded name is the current file, since the merged data
                        // would then be deleted with that file.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFilename)) {
                            AudioCacheMap oldMap = AudioCacheService.getCacheMap(fileName);
                            if (oldMap != null) {
                                found = true;
                                if (oldMap != null) {
                                    // The adopted map gets this service's listeners, so its status
                                    // and deletion events become AudioCache broadcasts.
                                    oldMap.eventListener = mapListener;
                                    oldMap.cacheListener = statusListener;
                                    if (oldMap != currentMap && currentMap != null) {
                                        oldMap.mergeFrom(currentMap);
                                    }
                                    currentMap = oldMap;
                                    // Registered under the current name, replacing any earlier
                                    // map, so getCacheMap(currentFilename) and a later switchCache
                                    // return the merged map.
                                    registerCacheMap(currentFilename, currentMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background and its
                                // result is not used.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean deleted) {
                                            // result not needed
                                        }
                                    }).execute(path);
                                }
                                // Stored in shared preferences, so isNotFound reports this name as
                                // missing from now on.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                            }
                        }
                        // When no map was registered under the name, or the name is current,
                        // nothing is reported and loadingFilename keeps its value.
                        if (found) {
                            // Counts as a change, so the merged map is written at the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            return;
                        }
                    }
                    else if (fileName.equals(currentFilename)) {
                        // Takes the map registered under the name and merges the previous map into
                        // it. If none is registered, switchCache makes an empty map and calls
                        // loadCache, which returns at once because loadingFilename still holds
                        // this name until the line below.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }
                    // A load of another file only registers its map, which a later switchCache
                    // takes; it is reported, and the name may be loaded again.
                    else if (fileName.equals(loadingFilename)) {
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev230101.app308462.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FILENAME");
                // Results for a name other than the pending load are ignored.
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev230101.app308462.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FILENAME");
                // Merge loads of a missing file only record the name as not found. Nothing is
                // broadcast and loadingFilename is left as it is, as it is for a failed merge load
                // below.
                if (intent.getBooleanExtra("com.mivorio.dev230101.app308462.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev230101.app308462.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev230101.app308462.extra.MERGE_AND_DELETE", false))
                    return;
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles results of the AudioCacheUpdater runs started for downloads that belong to another
     * cache file. Each outcome ends the download's count if the key is still pending, and only
     * SAVED is re-broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app308462.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app308462.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev230101.app308462.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                    }
                    // DOWNLOADED is broadcast either way; the pending check decides only whether
                    // the foreground count is lowered.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.mivorio.dev230101.app308462.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update is not re-broadcast; it only ends the count for a pending
                // key.
                String key = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev230101.app308462.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same as CANCELLED: a failed update is not re-broadcast.
                String key = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the shared preferences file that holds the not-found flags.
     */
    static final String SHARED_PREFERENCES_KEY = "AudioCacheService";
    /**
     * Prefix for each flag key; for cache file "music" the key is "notfound_music".
     */
    static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Name of a load that waits for the running save; "" means none. Each saver outcome starts it,
     * and loadCache clears it when it loads that same name.
     */
    private String queuedFilename = "";
    /**
     * Time of the last status change, load or merge, in milliseconds.
     */
    private long lastChangeTime;
    /**
     * Start time of the last confirmed save; hasUnsavedChanges compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Set by startSave and copied into lastSaveTime only when the saver reports SAVED.
     */
    private long saveStartTime;

    /**
     * Built on first use and shared by startDownload and progress updates, so both show one
     * notification with the same title and icon.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads keeping the service in the foreground. It goes up only in
     * showForeground, goes down as counted downloads end, and is clamped at 0.
     */
    private int activeDownloads;

    /**
     * "" means no cache file; save and load requests without a FILENAME use this name, and none
     * happens while it is empty.
     */
    String currentFilename = "";
    /**
     * Null only after onDestroy, which is why every CacheManager method checks it.
     */
    AudioCacheMap currentMap;

    /**
     * Passed to every AudioCacheMap created in this class; getCacheSize exposes the same value.
     */
    private static final int CACHE_SIZE = 1024;

    static int getCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * Turns the map's file-deletion results into DELETED broadcasts, or into ERROR broadcasts with
     * a message naming the path. It is given to each map created here and to each map adopted by
     * switchCache or a merge.
     */
    private AudioCacheMap.CacheEventListener mapListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public void onFileDeleted(String key, String toPath, boolean success) {
            if (success)
                broadcastDeleted(key, toPath);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Optional extra listener; it receives each status change after the broadcast, when it is not
     * null.
     */
    private CacheListener listener;
    /**
     * Each status change marks the cache as changed, so saveIfChanged will write it, and
     * broadcasts STATUS_CHANGE with the status name and the key in FILE.
     */
    private CacheListener statusListener = new CacheListener() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev230101.app308462.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev230101.app308462.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev230101.app308462.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Process-wide registry of maps by cache file name, created on first registration. It is a
     * ConcurrentHashMap, which rejects null keys and values, so a null map means removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored; a null map removes the entry for the name.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (cacheMap != null)
            cacheMaps.put(fileName, cacheMap);
        else
            cacheMaps.remove(fileName);
    }

    /**
     * The name must not be null; an empty name is reported as found.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            if (preferences != null)
                notFound = preferences.getBoolean(NOTFOUND_PREFIX + fileName, false);
        }
        return notFound;
    }

    /**
     * apply() writes the flag in the background; the new value can already be read from the same
     * preferences object.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Starts AudioCacheSaver for the name. The map is registered under that name first, so
     * getCacheMap returns it while the save runs. A null or empty name, a null map, or a save
     * already running for the name does nothing.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (map == null)
            return;
        if (fileName.equals(pendingSaveFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(fileName, map);
        intent.putExtra("com.mivorio.dev230101.app308462.extra.FILENAME", fileName);
        pendingSaveFilename = fileName;
        // Taken before the save starts, so that a change made during the save is newer than the
        // saved time and stays unsaved.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, before the first registration, or for a name with no
     * map.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            map = cacheMaps.get(fileName);
        return map;
    }

    /**
     * Sends each action to its handler; a FILENAME that is missing or empty falls back to
     * currentFilename. START_NOT_STICKY keeps the system from restarting the service after killing
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev230101.app308462.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        }
        else if (action.equals("com.mivorio.dev230101.app308462.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED, nothing is saved unless a change came after the last confirmed
            // save.
            if (intent.getBooleanExtra("com.mivorio.dev230101.app308462.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges())
                    saveCache(filename);
            }
            else
                saveCache(filename);
        }
        else if (action.equals("com.mivorio.dev230101.app308462.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadCache(filename);
        }
        else if (action.equals("com.mivorio.dev230101.app308462.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.mivorio.dev230101.app308462.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev230101.app308462.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev230101.app308462.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev230101.app308462.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mivorio.dev230101.app308462.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Example: a change at 1000 after a save that started at 900 and was confirmed gives 1000 >
     * 900, so there are unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The map exists from construction with the deletion listener; onCreate adds the status
     * listener.
     */
    public AudioCacheService() {
        currentMap = new AudioCacheMap(CACHE_SIZE, mapListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Each call adds one to the count; the same notification id means a later call replaces the
     * notification rather than adding one.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The "audio_cache" channel id matches the channel that onCreate creates on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use, since it is null whenever it is empty.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Always saves currentMap, even under a name other than currentFilename, and registers the map
     * under that name.
     */
    final void saveCache(String filename) {
        startSave(filename, currentMap);
    }

    /**
     * These CacheManager methods pass through to currentMap. After onDestroy sets it to null,
     * setters do nothing and getters return false, "" or CacheItem.empty().
     */
    @Override
    public final void setProgress(String key, int progress, CacheStatus status) {
        if (currentMap != null)
            currentMap.setProgress(key, progress, status);
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (currentMap != null)
            currentMap.setProgress(key, progress);
    }

    @Override
    public final void setFlag(String key, boolean flag) {
        if (currentMap != null)
            currentMap.setFlag(key, flag);
    }

    @Override
    public final void setStatus(String key, CacheStatus status) {
        if (currentMap != null)
            currentMap.setStatus(key, status);
    }

    @Override
    public final boolean isCached(String key) {
        boolean found = false;
        if (currentMap != null)
            found = currentMap.isCached(key);
        return found;
    }

    @Override
    public final String getFilePath(String key) {
        String path = "";
        if (currentMap != null)
            path = currentMap.getFilePath(key);
        return path;
    }

    @Override
    public final String getFileName(String key) {
        String fileName = "";
        if (currentMap != null)
            fileName = currentMap.getFileName(key);
        return fileName;
    }

    @Override
    public final String getCurrentPath() {
        String path = "";
        if (currentMap != null)
            path = currentMap.getDirectory();
        return path;
    }

    @Override
    public final boolean hasEntry(String key) {
        boolean found = false;
        if (currentMap != null)
            found = currentMap.hasEntry(key);
        return found;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        if (currentMap != null)
            item = currentMap.getCacheItem(key);
        else
            item = CacheItem.empty();
        return item;
    }

    /**
     * Saves under currentFilename only when a change is newer than the last confirmed save; an
     * empty currentFilename makes startSave return.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Makes fileName's registered map current, adopting it with this service's listeners and, when
     * mergeIfNew is set, merging the previous map into it. With no registered map, a new empty map
     * is registered and a load is started, and entries arrive only when the loader reports LOADED.
     * Either way currentFilename becomes fileName.
     */
    final void switchCache(String fileName, boolean mergeIfNew) {
        AudioCacheMap newMap = AudioCacheService.getCacheMap(fileName);
        if (newMap == null) {
            currentMap = new AudioCacheMap(CACHE_SIZE, mapListener);
            currentMap.cacheListener = statusListener;
            AudioCacheService.registerCacheMap(fileName, currentMap);
            loadCache(fileName);
        }
        else {
            newMap.eventListener = mapListener;
            newMap.cacheListener = statusListener;
            if (mergeIfNew && currentMap != null && newMap != currentMap) {
                newMap.mergeFrom(currentMap);
            }
            currentMap = newMap;
        }
        currentFilename = fileName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because every receiver registration and broadcast below and in the handlers
        // goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the low importance and secret
        // lockscreen setting keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or shared EMPTY map with one that this service can own and change.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(CACHE_SIZE, mapListener);
        currentMap.cacheListener = statusListener;

        // Each receiver is registered only once; the pending load and save names are reset along
        // with their receivers, so leftover results are ignored.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308462.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev230101.app308462.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev230101.app308462.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev230101.app308462.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app308462.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308462.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app308462.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app308462.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                pendingSaveFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308462.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev230101.app308462.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev230101.app308462.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app308462.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308462.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app308462.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app308462.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first so that no more results reach this service, then changed
     * data is saved and the listeners are detached from the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null) {
            currentMap.cacheListener = null;
            currentMap.eventListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Returns true if the URI is already downloading, if its file is already cached, or if a
     * download was started. It returns false for a null or empty URI, with no current map, or when
     * offline.
     */
    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri))
            return true;
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has gone from disk is downloaded again; with overwrite the
            // cache is not checked at all.
            if (!overwrite && currentMap.isCached(fromUri)) {
                String toPath = currentMap.getFilePath(fromUri);
                if ((new File(toPath)).exists())  {
                    currentMap.setStatus(fromUri, CacheStatus.READY);
                    broadcastAlreadyCached(fromUri, toPath);
                    return true;
                }
            }
            // Offline requests return false without changing the status.
            if (NetworkChecker.isOnline()) {
                currentMap.setStatus(fromUri, CacheStatus.QUEUED);
                // The cache directory is created as needed; mkdirs also returns false when the
                // directory exists, so its result is not checked.
                File folder = new File(currentMap.getDirectory());
                folder.mkdirs();
                // TO_PATH is read back from the map after setFilePath, so the downloader writes
                // where the map will look.
                String filename = currentMap.generateFileName(fromUri);
                currentMap.setFilePath(fromUri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev230101.app308462.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev230101.app308462.extra.TO_PATH", currentMap.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev230101.app308462.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev230101.app308462.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.mivorio.dev230101.app308462.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev230101.app308462.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev230101.app308462.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev230101.app308462.extra.OVERWRITE", overwrite);

                // Responses typed text/html are listed as unacceptable for the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev230101.app308462.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The count goes up only here, when a download is started.
                showForeground(notification);

                // The downloader is started while this service is already in the foreground.
                startService(intent);

                // Added after the start; local broadcasts are delivered later on the main thread,
                // so the downloader's events find the URI pending.
                addPendingDownload(fromUri);

                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * A null or empty name, or one already loading, does nothing. Otherwise AudioCacheLoader is
     * started, and the outcome arrives through AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (fileName.equals(loadingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev230101.app308462.extra.FILENAME", fileName);
        loadingFilename = fileName;
        startService(intent);
        if (fileName.equals(queuedFilename))
            queuedFilename = "";
    }

    /**
     * False for a null URI or when no download is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true whenever the URI is cached, even when its path is empty or the deletion is
     * still running; the outcome of the deletion arrives as a DELETED or ERROR broadcast. A cached
     * entry whose file is already gone is reset at once, with no broadcast.
     */
    @Override
    public final boolean deleteCachedFile(String fromUri) {
        if (currentMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (currentMap.isCached(fromUri)) {
                    String filePath = currentMap.getFilePath(fromUri);
                    if (filePath != null && filePath.length() > 0) {
                        if ((new File(filePath)).exists()) {
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean deleted) {
                                    // Runs when the background deletion ends; only a successful
                                    // delete clears the flag and reports DELETED.
                                    if (deleted) {
                                        currentMap.setFlag(fromUri, false);
                                        currentMap.setStatus(fromUri, CacheStatus.READY);
                                        broadcastDeleted(fromUri, filePath);
                                    }
                                    else
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }).execute(filePath);
                        }
                        else {
                            currentMap.setFlag(fromUri, false);
                            currentMap.setStatus(fromUri, CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * All AudioCache broadcasts add CATEGORY_DEFAULT and go through the local broadcast manager,
     * so they stay inside this process.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app308462.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308462.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty FILE and no ERROR_MESSAGE mark an error that is not tied to one file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app308462.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308462.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE holds the URI or cache file that failed, and ERROR_MESSAGE holds text that can be
     * shown.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app308462.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308462.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev230101.app308462.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both downloads into the current cache and updates recorded in another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app308462.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308462.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app308462.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app308462.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308462.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app308462.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app308462.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308462.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds an existing file and starts no download.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app308462.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308462.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app308462.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate; every broadcast and receiver registration depends on it.
     */
    LocalBroadcastManager broadcastManager;
}

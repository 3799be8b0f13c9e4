package com.mivorio.dev230101.app308462;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev230101.app308462.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is not the open one: KEY is marked cached
 * and DOWNLOADED at PATH in that cache (its registered map, else the file), and the file is
 * written. Broadcasts SAVED, ERROR or CANCELLED with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Set by onDestroy, on the main thread, while the worker thread may be writing.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.PATH");
        String result = "SAVED";
        File file = getFileStreamPath(fileName);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                map.readFrom(file);
            }
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        if (cancelled)
            result = "CANCELLED";
        Intent broadcastIntent = new Intent("com.mivorio.dev230101.app308462.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

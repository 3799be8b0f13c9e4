package com.mivorio.dev230101.app308462;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder into a new AudioCacheMap, registers it under the
 * file's name and broadcasts LOADED; FILE_NOT_FOUND, ERROR or CANCELLED when it could not. Each
 * broadcast carries FILENAME and the start intent's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy, on the main thread, while the worker thread may be reading.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.mivorio.dev230101.app308462.extra.FILENAME");
        String result = "LOADED";
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try {
            map.readFrom(getFileStreamPath(fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        if (cancelled)
            result = "CANCELLED";
        else if (result.equals("LOADED"))
            AudioCacheService.registerCacheMap(fileName, map);
        Intent broadcastIntent = new Intent("com.mivorio.dev230101.app308462.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        broadcastIntent.putExtra("com.mivorio.dev230101.app308462.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

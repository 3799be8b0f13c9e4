/*
 * Declares URI-keyed download control (start, fetch, delete) alongside per-key entry accessors
 * whose names and signatures match AudioCacheMap's. startDownload also takes an overwrite flag and
 * an autoplay PendingIntent, and the download and delete calls report success as a boolean.
 */
package com.mivorio.dev230101.app308462;

import android.app.PendingIntent;

import com.mivorio.dev230101.app308462.CacheItem.CacheStatus;

/**
 * What a client bound to AudioCacheService calls to use the audio cache.
 */
public interface CacheManager {
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void setProgress(String key, int progress, CacheStatus status);

    void setProgress(String key, int progress);

    void setFlag(String key, boolean flag);

    void setStatus(String key, CacheStatus status);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCurrentPath();

    boolean hasEntry(String key);

    CacheItem getCacheItem(String key);
}

package com.mivorio.dev230101.app308462;

import com.mivorio.dev230101.app308462.CacheItem.CacheStatus;

/**
 * Told of each status that an AudioCacheMap sets for one of its URIs.
 */
public interface CacheListener {
    void onStatusChanged(String key, CacheStatus status);
}

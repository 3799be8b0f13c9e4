package com.mivorio.dev230101.app308462;

/**
 * One cached URI: where its file is, whether the file is downloaded, and its download status and
 * progress. A new entry is READY and not cached.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String filePath = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /**
     * What a cache without a map answers for any URI.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}

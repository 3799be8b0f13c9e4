package com.mivorio.dev230101.app308462;

import com.mivorio.dev230101.app308462.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * The audio cache: each URI mapped to its CacheItem, at most size of them. Past that the least
 * recently used entry is dropped and its file deleted. A cache file is a properties file, written
 * and read only here, that numbers the entries from the least recently used.
 */
public class AudioCacheMap {

    public interface CacheEventListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every status set. Set and cleared by the service that owns the map.
     */
    volatile CacheListener cacheListener;

    /**
     * Told whether the file of a dropped entry was deleted.
     */
    volatile CacheEventListener eventListener;

    private final int size;

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= AudioCacheMap.this.size)
                return false;
            deleteFile(eldest.getKey(), eldest.getValue().filePath);
            return true;
        }
    };

    public AudioCacheMap(int size, CacheEventListener listener) {
        this.size = size;
        eventListener = listener;
    }

    private void deleteFile(final String key, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean deleted) {
                    CacheEventListener listener = eventListener;
                    if (listener != null)
                        listener.onFileDeleted(key, path, deleted);
                }
            }).execute(path);
        }
    }

    /**
     * The entry of the key, made READY and not cached when there is none.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.filePath;
    }

    String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    synchronized void setFlag(String key, boolean flag) {
        entry(key).cached = flag;
    }

    synchronized void setFilePath(String key, String path) {
        entry(key).filePath = path;
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    void setProgress(String key, int progress, CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    void setStatus(String key, CacheStatus status) {
        synchronized (this) {
            entry(key).status = status;
        }
        CacheListener listener = cacheListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * The folder of the downloaded files. Android sets java.io.tmpdir to the app's cache folder.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * The path in getDirectory() for the URI's file: the same for the same URI, and another for
     * another URI.
     */
    String generateFileName(String uri) {
        return new File(getDirectory(), UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
    }

    /**
     * Takes in the other map's entries, which replace this map's entries of the same URIs.
     */
    void mergeFrom(AudioCacheMap other) {
        putAll(other.toProperties());
    }

    void readFrom(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        putAll(properties);
    }

    void writeTo(File file) throws IOException {
        Properties properties = toProperties();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    private synchronized Properties toProperties() {
        Properties properties = new Properties();
        int index = 0;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            String prefix = index++ + ".";
            properties.setProperty(prefix + "key", entry.getKey());
            properties.setProperty(prefix + "path", item.filePath);
            properties.setProperty(prefix + "cached", String.valueOf(item.cached));
            properties.setProperty(prefix + "status", item.status.name());
            properties.setProperty(prefix + "progress", String.valueOf(item.progress));
        }
        properties.setProperty("count", String.valueOf(index));
        return properties;
    }

    private synchronized void putAll(Properties properties) {
        int count = Integer.parseInt(properties.getProperty("count", "0"));
        for (int index = 0; index < count; index++) {
            String prefix = index + ".";
            CacheItem item = entry(properties.getProperty(prefix + "key"));
            item.filePath = properties.getProperty(prefix + "path");
            item.cached = Boolean.parseBoolean(properties.getProperty(prefix + "cached"));
            item.status = CacheStatus.valueOf(properties.getProperty(prefix + "status"));
            item.progress = Integer.parseInt(properties.getProperty(prefix + "progress"));
        }
    }
}

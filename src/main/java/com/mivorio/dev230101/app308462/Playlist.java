/*
 * Holds a playlist's metadata and its ordered tracks, and maps them to and from flat properties.
 * PlaylistFile stores each field under its own name and each track under track.<i>.<field>, with a
 * tracks count, and adds a save timestamp. The Playlist(PlaylistFile, Context) constructor
 * rebuilds a playlist from a loaded PlaylistFile. Builder instead fills tracks from parallel
 * arrays and sets the rest of the metadata in build(). PlaylistFile and Builder each keep a
 * volatile status that another thread can set to CANCELLED, which makes them skip their work or
 * cut it short.
 */
package com.mivorio.dev230101.app308462;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist and its tracks. A playlist file is a properties file of the app's files folder,
 * written and read by PlaylistFile; Builder makes a playlist's tracks from arrays.
 */
public class Playlist {

    public static class Track {
        public final String filename;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String filename, String title, String description, String trackType) {
            this.filename = filename;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    String id;
    String title;
    String artist;
    String album;
    String imageUrl;
    String description;
    /**
     * List order is track index: PlaylistFile writes position i as track.i, and the loading
     * constructor appends tracks in ascending i.
     */
    final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * Makes the playlist that the loader read.
     */
    Playlist(PlaylistFile loader, Context context) {
        // Nested-class access lets this read the loader's private properties directly; a key
        // missing from the file leaves its field null.
        Properties properties = loader.properties;
        id = properties.getProperty("id");
        title = properties.getProperty("title");
        artist = properties.getProperty("artist");
        album = properties.getProperty("album");
        imageUrl = properties.getProperty("imageUrl");
        description = properties.getProperty("description");
        // A file without a tracks key gives no tracks. With tracks=2 but only track.0.* keys
        // present, the second Track has null in every field.
        int count = Integer.parseInt(properties.getProperty("tracks", "0"));
        for (int i = 0; i < count; i++) {
            tracks.add(new Track(properties.getProperty("track." + i + ".filename"),
                    properties.getProperty("track." + i + ".title"),
                    properties.getProperty("track." + i + ".description"),
                    properties.getProperty("track." + i + ".trackType")));
        }
    }

    /**
     * Loads or saves a playlist file. status is set to CANCELLED from another thread; a load or
     * save that has not begun then does nothing.
     */
    public static class PlaylistFile {

        enum Status {
            PENDING, RUNNING, CANCELLED, FAILED, FINISHED
        }

        volatile Status status = Status.PENDING;

        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        long timestamp;

        private final Properties properties = new Properties();

        PlaylistFile() {
        }

        /**
         * Null fields are skipped by put, so they are absent from the file and load back as null.
         */
        PlaylistFile(Playlist playlist) {
            put("id", playlist.id);
            put("title", playlist.title);
            put("artist", playlist.artist);
            put("album", playlist.album);
            put("imageUrl", playlist.imageUrl);
            put("description", playlist.description);
            put("tracks", String.valueOf(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                Track track = playlist.tracks.get(i);
                put("track." + i + ".filename", track.filename);
                put("track." + i + ".title", track.title);
                put("track." + i + ".description", track.description);
                put("track." + i + ".trackType", track.trackType);
            }
        }

        private void put(String key, String value) {
            // Properties is a Hashtable, which throws NullPointerException on a null value.
            if (value != null)
                properties.setProperty(key, value);
        }

        boolean isCancelled() {
            return status == Status.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            // A cancel before the call returns without reading; a cancel during the read is only
            // honoured by the final status check.
            if (isCancelled()) return;
            status = Status.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(in);
                // A file with no timestamp key gives 0.
                timestamp = Long.parseLong(properties.getProperty("timestamp", "0"));
            } catch (IOException e) {
                status = Status.FAILED;
                throw e;
            }
            // Only a status still RUNNING becomes FINISHED, so a CANCELLED set by another thread
            // during the read is kept.
            if (status == Status.RUNNING)
                status = Status.FINISHED;
        }

        void save(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            status = Status.RUNNING;
            timestamp = System.currentTimeMillis();
            // Stored with the other keys, so a later load restores this value.
            put("timestamp", String.valueOf(timestamp));
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            } catch (IOException e) {
                status = Status.FAILED;
                throw e;
            }
            if (status == Status.RUNNING)
                status = Status.FINISHED;
        }
    }

    /**
     * Makes a playlist with one track a file name. cancel(), from another thread, stops a running
     * expand.
     */
    public static class Builder {

        enum Status {
            PENDING, RUNNING, CANCELLED, FINISHED
        }

        volatile Status status = Status.PENDING;

        /**
         * build returns this same instance, so an expand after build still adds tracks to the
         * playlist already returned.
         */
        private final Playlist playlist = new Playlist();
        String artist;
        String album;
        String imageUrl;
        String description;

        Builder(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * One track a file name, with the title, description and track type of the same index.
         */
        Builder expand(String[] filenames, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) return this;
            status = Status.RUNNING;
            // Checking each pass stops partway and keeps the tracks added so far: with three
            // filenames and a cancel after the first, one track remains and status stays
            // CANCELLED. The other arrays must be at least as long as filenames.
            for (int i = 0; i < filenames.length && !isCancelled(); i++)
                playlist.tracks.add(new Track(filenames[i], titles[i], descriptions[i], trackTypes[i]));
            if (status == Status.RUNNING)
                status = Status.FINISHED;
            return this;
        }

        /**
         * Copies the builder's metadata fields as they are at this call, whatever the status.
         */
        Playlist build() {
            playlist.artist = artist;
            playlist.album = album;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            return playlist;
        }

        void cancel() {
            status = Status.CANCELLED;
        }

        boolean isCancelled() {
            return status == Status.CANCELLED;
        }
    }
}

package com.mivorio.dev230101.app308462;

/**
 * The app's player. The playlist manager hands it each playlist it loads or expands, which
 * becomes the player's playlist.
 */
public class AudioService {

    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}

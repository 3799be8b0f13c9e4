/*
 * Tests Audio34575_PlaylistManager, which saves, loads, expands and cancels playlists. It reports
 * results through broadcasts carrying a STATUS extra, and through a status stored in shared
 * preferences that getStatus and the is* helpers read. Loaded or expanded playlists become the
 * manager's current playlist and are also assigned to AudioService.playlist. Both of those are
 * static, so setUp clears them before each test to stop an earlier test's playlist from showing
 * up.
 */
package com.mivorio.dev230101.app308462;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PM = "Audio34575.PlaylistManager.";
    static final String ACTION = AppRunner.PACKAGE + PM + "action.";
    static final String EXTRA = "com.mivorio.dev230101.app308462.PlaylistManager.extra.";
    static final String STATUS = Audio34575_PlaylistManager.EXTRA_STATUS;
    /**
     * One platform string array stands for the files, titles, descriptions and track types alike,
     * so an expansion adds as many tracks as this array has strings.
     */
    static final int ARRAY = android.R.array.emailAddressTypes;

    AppRunner app;
    Application context;

    @Before
    public void setUp() {
        Audio34575_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        app = new AppRunner().listen();
        context = app.context;
    }

    Intent intent(String action, String filename) {
        return new Intent(ACTION + action, null, context, Audio34575_PlaylistManager.class)
                .putExtra(Audio34575_PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * SAVE_AFTER_EXPANDING makes an expansion also write the playlist to the given file and
     * broadcast PLAYLIST_SAVED.
     */
    Intent expand(String filename) {
        return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", ARRAY)
                .putExtra(EXTRA + "TITLES_RES_ID", ARRAY).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ARRAY)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", ARRAY).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    void run(Intent intent) {
        app.deliver(intent);
        app.runUntilIdle();
    }

    void save(String filename) {
        // The same two names fill all four track fields, giving playlist p1 with two tracks.
        String[] a = {"a.mp3", "b.mp3"};
        Audio34575_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("p1", "Title").expand(a, a, a, a).build());
        run(intent("SAVE", filename));
    }

    /**
     * Collects the STATUS extra of each broadcast of one kind, in the order they were sent.
     */
    List<String> statuses(String broadcast) {
        List<String> found = new ArrayList<>();
        for (Intent i : app.received(PM + "broadcast." + broadcast))
            found.add(i.getStringExtra(STATUS));
        return found;
    }

    PlaylistStatus status() {
        return Audio34575_PlaylistManager.getStatus(context);
    }

    void assertHelpers(boolean expanding, boolean loadingOrExpanding, boolean savingOrExpanding) {
        assertEquals(expanding, Audio34575_PlaylistManager.isExpanding(context));
        assertEquals(loadingOrExpanding, Audio34575_PlaylistManager.isLoadingOrExpanding(context));
        assertEquals(savingOrExpanding, Audio34575_PlaylistManager.isSavingOrExpanding(context));
    }

    @Test
    public void saveWritesFileAndStatusHelpersFollowStatus() {
        save("p.txt");
        assertTrue(context.getFileStreamPath("p.txt").isFile());
        assertEquals(1, app.received(PM + "broadcast.PLAYLIST_SAVED").size());
        assertEquals(PlaylistStatus.SAVED, status());
        assertHelpers(false, false, false);
        for (String s : new String[] {"EXPANDING", "LOADING"}) {
            // The status is written straight into the manager's preferences to check the helpers:
            // EXPANDING makes all three true, while LOADING makes only isLoadingOrExpanding true.
            context.getSharedPreferences(AppRunner.PACKAGE + "Audio34575.PlaylistManager", 0)
                    .edit().putString("STATUS", s).commit();
            boolean expanding = s.equals("EXPANDING");
            assertHelpers(expanding, true, expanding);
        }
    }

    @Test
    public void loadReadsSavedPlaylist() {
        save("p.txt");
        Audio34575_PlaylistManager.setCurrentPlaylist(null);
        run(Audio34575_PlaylistManager.createLoadIntent(context, "p.txt"));
        List<Intent> loaded = app.received(PM + "broadcast.PLAYLIST_LOADED");
        assertEquals(1, loaded.size());
        assertEquals("p1", loaded.get(0).getStringExtra(Audio34575_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist p = Audio34575_PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", p.id);
        assertEquals("Title", p.title);
        assertEquals(2, p.tracks.size());
        assertEquals("b.mp3", p.tracks.get(1).filename);
        assertSame(p, AudioService.playlist);
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        save("p.txt");
        // Sleeping 20 ms makes the saved file older than the 1 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(20);
        run(intent("LOAD", "p.txt").putExtra(Audio34575_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        run(Audio34575_PlaylistManager.createLoadIntent(context, "missing.txt"));
        assertEquals(Arrays.asList("STALE", "NOT_FOUND"), statuses("PLAYLIST_NOT_LOADED"));
        // A LOAD with no filename is an error rather than NOT_FOUND, and it leaves
        // AudioService.playlist null.
        run(intent("LOAD", null));
        assertEquals(Arrays.asList("ERROR_LOADING"), statuses("ERROR"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertNull(AudioService.playlist);
    }

    @Test
    public void expandAddsTracksHandsThemToPlayerAndSaves() {
        Audio34575_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("p1", "Title").build());
        run(expand("e.txt"));
        // The expected track count is the length of the string array used for every field.
        int count = context.getResources().getStringArray(ARRAY).length;
        assertEquals(1, app.received(PM + "broadcast.PLAYLIST_EXPANDED").size());
        Playlist p = Audio34575_PlaylistManager.getCurrentPlaylist();
        assertEquals(count, p.tracks.size());
        assertSame(p, AudioService.playlist);
        assertEquals(count, AudioService.playlist.tracks.size());
        assertEquals(1, app.received(PM + "broadcast.PLAYLIST_SAVED").size());
        assertTrue(context.getFileStreamPath("e.txt").isFile());
    }

    @Test
    public void expandWithNothingLoadedIsAnError() {
        // Expanding with no current playlist fails with ERROR_EXPANDING.
        run(expand("e.txt"));
        assertEquals(Arrays.asList("ERROR_EXPANDING"), statuses("ERROR"));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        Audio34575_PlaylistManager service = app.service(Audio34575_PlaylistManager.class.getName());
        // The intent's CANCEL goes through onStartCommand first, and the work then runs directly
        // through onHandleIntent on the same instance, so the cancel is in place before the work
        // starts.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        service.onHandleIntent(Audio34575_PlaylistManager.createLoadIntent(context, "p.txt"));
        // Main-thread work is run before reading the recorded broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("CANCELLED_LOADING"), statuses("ERROR"));

        Audio34575_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("p1", "Title").build());
        service.onStartCommand(intent("CANCEL", null), 0, 2);
        service.onHandleIntent(expand("e.txt"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // A cancelled expansion does not reach its save step, so e.txt is never written.
        assertFalse(context.getFileStreamPath("e.txt").exists());
    }
}

/*
 * Exercises AudioCacheService under Robolectric against a LocalServer on the loopback address.
 * Before each test the service is started with a START intent and bound, so every test drives the
 * same instance two ways: through action intents such as DOWNLOAD, DELETE, SAVE_CACHE and
 * LOAD_CACHE, and through direct calls to its cache methods. Each test then checks the broadcasts
 * the service sent, the files on disk and the state of the cache entries. Downloads go through
 * FileDownloader starts that the service queues, and the server is stopped after each test.
 */
package com.mivorio.dev230101.app308462;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev230101.app308462.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key read or put here, for AudioCacheService and FileDownloader intents
     * alike.
     */
    static final String EXTRA = "com.mivorio.dev230101.app308462.extra.";
    final AppRunner app = new AppRunner().listen();
    LocalServer server;
    AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void startAndBind() throws Exception {
        server = new LocalServer();
        // Starting before binding makes the bound instance the one that also handles every
        // delivered intent, so direct calls and intents act on one cache.
        app.deliver(action("START"));
        service = ((ServiceBinder<AudioCacheService>) app.bind(AudioCacheService.class)).getService();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    Intent action(String name) {
        return new Intent("com.mivorio.dev230101.app308462.AudioCache.action." + name, null, app.context, AudioCacheService.class);
    }

    Intent download(String uri) {
        return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * Delivers the intent, drains the pending work, then asks the service for the local path it
     * holds for the intent's FROM_URI; callers passing intents without that extra ignore the
     * result.
     */
    String run(Intent intent) {
        app.deliver(intent);
        app.runUntilIdle();
        return service.getFilePath(intent.getStringExtra(EXTRA + "FROM_URI"));
    }

    /**
     * Broadcasts are named by their suffix after the package, and extra() reads only the first one
     * of a kind.
     */
    List<Intent> got(String name) {
        return app.received("AudioCache.broadcast." + name);
    }

    String extra(String broadcast, String name) {
        return got(broadcast).get(0).getStringExtra(EXTRA + name);
    }

    File file(String name) {
        return app.context.getFileStreamPath(name);
    }

    /**
     * Writes a one-entry map with key flagged to an app-private file, giving switchCache and
     * LOAD_CACHE something real to read.
     */
    void write(String name, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFlag(key, true);
        map.writeTo(file(name));
    }

    /**
     * Delivers the FileDownloader intents that the service started, without waiting for them.
     */
    void startDownloads(int count) {
        for (int i = 0; i < count; i++)
            app.deliver(shadowOf(app.context).getNextStartedService());
    }

    /**
     * True while the service has not left the foreground, which the download tests expect only
     * while a transfer is running.
     */
    boolean inForeground() {
        return !shadowOf(service).isForegroundStopped();
    }

    @Test
    public void boundClientUsesTheCacheAndStatusChangesAreBroadcast() {
        // The service doubles as the CacheManager a bound client sees, so the interface calls are
        // checked directly on it.
        CacheManager manager = service;
        manager.setProgress("k", 40, CacheStatus.DOWNLOADING);
        manager.setFlag("k", true);
        app.runUntilIdle();
        // A progress update is also a status change, so a STATUS_CHANGE broadcast names both the
        // status and the key.
        assertEquals("DOWNLOADING", extra("STATUS_CHANGE", "STATUS"));
        assertEquals("k", extra("STATUS_CHANGE", "FILE"));
        assertEquals(40, manager.getCacheItem("k").progress);
        assertTrue(manager.isCached("k") && manager.hasEntry("k"));
        assertFalse(manager.hasEntry("other") || manager.isCached("other"));
        // An unknown key yields an empty path, and hasEntry and isCached are both false for it.
        assertEquals("", manager.getFilePath("other"));
        assertTrue(new File(manager.getCurrentPath()).isAbsolute());
    }

    @Test
    public void downloadRunsFileDownloaderOnceAndSavesTheOpenCache() throws Exception {
        Notification[] shown = new Notification[1];
        // IntentFilter matching needs every category of the intent to be listed, hence
        // CATEGORY_DEFAULT on this filter.
        IntentFilter progress = new IntentFilter("com.mivorio.dev230101.app308462.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager notifications = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(app.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification is captured while progress is reported, so its maximum can
                // still be checked once the download has ended.
                shown[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            }
        }, progress);
        service.switchCache("d.cache", false);
        String uri = server.uri("song.mp3");
        app.deliver(download(uri));
        String path = run(download(uri));
        assertEquals(1, app.received("FileDownloader.broadcast.DOWNLOADED").size());
        assertArrayEquals(LocalServer.BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, extra("DOWNLOADING", "TO_PATH"));
        assertEquals(path, extra("DOWNLOADED", "TO_PATH"));
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(service.isCached(uri));
        // The server sends a Content-Length of BODY's 100000 bytes, so that is the maximum the
        // progress notification shows.
        assertEquals(LocalServer.BODY.length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(inForeground());
        // After the download the open cache is written back to the file it was switched to.
        assertEquals("d.cache", extra("SAVED", "FILENAME"));
        assertTrue(file("d.cache").exists());
    }

    @Test
    public void cachedFileIsNotDownloadedAgain() {
        String uri = server.uri("song.mp3");
        run(download(uri));
        // A second request for a cached URI only reports ALREADY_IN_CACHE, and the server's
        // request count stays at 1.
        run(download(uri));
        assertEquals(uri, extra("ALREADY_IN_CACHE", "FROM_URI"));
        assertEquals(1, server.requests.get());
        assertFalse(inForeground());
        // OVERWRITE forces a new fetch even though the URI is cached.
        run(download(uri).putExtra(EXTRA + "OVERWRITE", true));
        assertEquals(2, server.requests.get());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() {
        String uri = server.uri("song.mp3");
        String path = run(download(uri));
        run(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(path, extra("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheStatus.READY, service.getCacheItem(uri).status);
    }

    @Test
    public void fullMapDropsTheOldestEntryAndDeletesItsFile() {
        String uri = server.uri("song.mp3");
        String path = run(download(uri));
        // Adding getCacheSize new keys to a map that already holds the download means one entry
        // too many; with a size of N that is N+1 entries, so the oldest one, the download, is
        // evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.getCacheSize(); i++)
            service.setStatus("k" + i, CacheStatus.READY);
        app.runUntilIdle();
        assertFalse(service.hasEntry(uri));
        assertFalse(new File(path).exists());
        assertEquals(uri, extra("DELETED", "FROM_URI"));
    }

    @Test
    public void downloaderErrorIsBroadcastWithItsMessage() {
        // Paths under /missing get a 404, and the service passes the downloader's message through
        // in its ERROR broadcast.
        String uri = server.uri("missing/song.mp3");
        run(download(uri));
        assertEquals(uri, extra("ERROR", "FILE"));
        assertTrue(extra("ERROR", "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheStatus.ERROR, service.getCacheItem(uri).status);
        assertFalse(inForeground());
    }

    @Test
    public void cancelledDownloadLowersTheCountOnlyToZero() throws Exception {
        String uri = server.uri("slow.mp3");
        app.deliver(download(uri));
        // The FileDownloader start is delivered without waiting, and the server's requested latch
        // then proves the transfer is halfway through before CANCEL arrives.
        startDownloads(1);
        assertTrue(server.requested.await(20, TimeUnit.SECONDS));
        app.deliver(new Intent("com.mivorio.dev230101.app308462.FileDownloader.action.CANCEL", null, app.context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        // Releasing the latch lets the halted response finish, so the cancelled download can run
        // to its end.
        server.release.countDown();
        app.runUntilIdle();
        assertEquals(2, app.received("FileDownloader.broadcast.CANCELLED").size());
        assertEquals(CacheStatus.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(inForeground());
        // This half checks the title's claim: after the cancel, two new downloads still put the
        // service in the foreground while the slow one waits, and it leaves the foreground once
        // both end.
        LocalServer second = new LocalServer();
        app.deliver(download(second.uri("song.mp3")));
        app.deliver(download(second.uri("slow.mp3")));
        startDownloads(2);
        assertTrue(second.requested.await(20, TimeUnit.SECONDS));
        // Queued main-thread work is run so that the foreground state reflects the download
        // already in flight.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(inForeground());
        second.release.countDown();
        app.runUntilIdle();
        second.stop();
        assertFalse(inForeground());
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        service.setFlag("k", true);
        run(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "s.cache"));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(file("s.cache"));
        assertTrue(saved.isCached("k"));
        // With ONLY_IF_CHANGED and no change since the last save, no second SAVED broadcast is
        // sent.
        Intent onlyIfChanged = action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "s.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        run(onlyIfChanged);
        assertEquals(1, got("SAVED").size());
        // The pause puts the following change at a later clock time than the save before it.
        Thread.sleep(5);
        service.setStatus("k", CacheStatus.READY);
        run(onlyIfChanged);
        assertEquals(2, got("SAVED").size());
    }

    @Test
    public void switchCacheLoadsTheFileAndMissingFilesAreErrors() throws Exception {
        write("f.cache", "k");
        service.switchCache("f.cache", false);
        app.runUntilIdle();
        assertEquals("f.cache", extra("LOADED", "FILENAME"));
        assertTrue(service.isCached("k"));
        // A missing file is an ERROR both through switchCache and through LOAD_CACHE, giving two
        // in all.
        service.switchCache("none.cache", false);
        app.runUntilIdle();
        run(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none2.cache"));
        assertEquals(2, got("ERROR").size());
    }

    @Test
    public void loadCacheOfAnotherFileRegistersItsMapForSwitchCache() throws Exception {
        write("m.cache", "k");
        Intent load = action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "m.cache");
        run(load);
        assertNotNull(AudioCacheService.getCacheMap("m.cache"));
        // Loading a file that is not the open one leaves the open cache untouched and only
        // registers the loaded map under its file name.
        assertFalse(service.isCached("k"));
        run(load);
        assertEquals(2, got("LOADED").size());
        // switchCache picks up the registered map at once, with no wait for pending work.
        service.switchCache("m.cache", false);
        assertTrue(service.isCached("k"));
    }

    @Test
    public void mergeAndDeleteLoadFoldsAnOldFileIntoTheOpenCache() throws Exception {
        write("old.cache", "old");
        service.setFlag("new", true);
        // With MERGE_AND_DELETE the loader folds the file's entries into the open cache, deletes
        // the file and marks it as not found.
        run(new Intent(app.context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertTrue(service.isCached("old") && service.isCached("new"));
        assertFalse(file("old.cache").exists());
        assertTrue(AudioCacheService.isNotFound(app.context, "old.cache"));
        assertEquals("old.cache", extra("LOADED", "FILENAME"));
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        String uri = server.uri("song.mp3");
        service.switchCache("other.cache", false);
        app.deliver(download(uri));
        // Switching away before the download finishes checks that the result goes to the file that
        // was open when it started, here other.cache.
        service.switchCache("mine.cache", false);
        app.runUntilIdle();
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.readFrom(file("other.cache"));
        assertTrue(other.isCached(uri));
        assertEquals(CacheStatus.DOWNLOADED, other.getCacheItem(uri).status);
        assertEquals(uri, extra("DOWNLOADED", "FROM_URI"));
        assertFalse(service.hasEntry(uri));
        assertFalse(inForeground());
    }
}

/*
 * Drives FileDownloader against a LocalServer and judges each outcome by the last broadcast it
 * sent. download builds an intent with a source URI, a target path and text/html as an
 * unacceptable MIME type. run delivers an intent, drains the pending work and returns the last
 * broadcast's action name with the package prefix removed. JUnit creates a fresh instance for each
 * test, so each test gets its own server, started in the constructor and stopped afterwards.
 */
package com.mivorio.dev230101.app308462;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String EXTRA = "com.mivorio.dev230101.app308462.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final LocalServer server;
    final AppRunner app = new AppRunner().listen();

    public FileDownloaderTest() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    Intent download(String uri, File to) {
        Intent intent = new Intent(app.context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", to.getPath());
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        return intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable);
    }

    String run(Intent intent) {
        app.deliver(intent);
        app.runUntilIdle();
        // The final broadcast is the outcome, such as DOWNLOADED, ERROR or CANCELLED; with no
        // broadcasts at all this index would be out of range.
        return app.broadcasts.get(app.broadcasts.size() - 1).getAction().replace("com.mivorio.dev230101.app308462.FileDownloader.broadcast.", "");
    }

    @Test
    public void downloadsToAFile() throws Exception {
        File file = new File(folder.getRoot(), "a.mp3");
        assertEquals("DOWNLOADED", run(download(server.uri("song.mp3"), file)));
        assertEquals(1, app.received("FileDownloader.broadcast.DOWNLOADING").size());
        // The first PROGRESS broadcast carries PROGRESS_BYTES equal to the full 100000-byte body.
        assertEquals(LocalServer.BODY.length, app.received("FileDownloader.broadcast.PROGRESS").get(0).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(file.getPath(), app.received("FileDownloader.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(LocalServer.BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadsIntoAFolderUnderTheUrisName() throws Exception {
        // When TO_PATH is a directory, the file is named after the last segment of the URI.
        assertEquals("DOWNLOADED", run(download(server.uri("song.mp3"), folder.getRoot())));
        assertArrayEquals(LocalServer.BODY, Files.readAllBytes(new File(folder.getRoot(), "song.mp3").toPath()));
    }

    @Test
    public void keepsAnExistingFileWithoutOverwrite() throws Exception {
        File file = folder.newFile("a.mp3");
        // An existing target with OVERWRITE false is reported as DOWNLOADED without any request,
        // and the empty file is left as it was.
        assertEquals("DOWNLOADED", run(download(server.uri("song.mp3"), file).putExtra(EXTRA + "OVERWRITE", false)));
        assertEquals(0, server.requests.get());
        assertEquals(0, file.length());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        File file = new File(folder.getRoot(), "a.mp3");
        String uri = server.uri("slow.mp3");
        app.deliver(download(uri, file));
        // Waiting on requested ensures the cancel hits a transfer that is halfway through.
        assertTrue(server.requested.await(20, TimeUnit.SECONDS));
        app.deliver(new Intent("com.mivorio.dev230101.app308462.FileDownloader.action.CANCEL", null, app.context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        server.release.countDown();
        app.runUntilIdle();
        assertEquals(uri, app.received("FileDownloader.broadcast.CANCELLED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(app.received("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertTrue(app.received("FileDownloader.broadcast.ERROR").isEmpty());
        assertFalse(file.exists());
        // Neither the target nor its .part file may remain after a cancel.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void cancelsThatMatchNoDownloadAreNoDownloads() {
        Intent cancel = new Intent("com.mivorio.dev230101.app308462.FileDownloader.action.CANCEL", null, app.context, FileDownloader.class);
        // A cancel naming a URI with no running download broadcasts nothing, while a cancel with
        // no FROM_URI at all still reports CANCELLED.
        app.deliver(new Intent(cancel).putExtra(EXTRA + "FROM_URI", server.uri("song.mp3")));
        app.runUntilIdle();
        assertTrue(app.broadcasts.isEmpty());
        assertEquals("CANCELLED", run(cancel));
    }

    @Test
    public void httpErrorsAndWebPagesAreErrors() {
        File file = new File(folder.getRoot(), "a.mp3");
        assertEquals("ERROR", run(download(server.uri("missing/song.mp3"), file)));
        assertTrue(app.received("FileDownloader.broadcast.ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // The server answers page.html as text/html, which this intent lists as unacceptable, so
        // the error message names the type.
        assertEquals("ERROR", run(download(server.uri("page.html"), file)));
        assertTrue(app.received("FileDownloader.broadcast.ERROR").get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(file.exists());
    }

    @Test
    public void missingParametersAreAnError() {
        // A missing FROM_URI is reported with the app's invalid-parameters message, and an intent
        // with no extras at all gives a second ERROR.
        assertEquals("ERROR", run(new Intent(app.context, FileDownloader.class).putExtra(EXTRA + "TO_PATH", "/tmp/a")));
        assertEquals(app.context.getString(R.string.error_invalid_parameters),
                app.received("FileDownloader.broadcast.ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        run(new Intent(app.context, FileDownloader.class));
        assertEquals(2, app.received("FileDownloader.broadcast.ERROR").size());
    }
}

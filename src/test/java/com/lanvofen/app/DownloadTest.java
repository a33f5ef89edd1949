/*
 * Exercises the page's download call by driving a shadowed DownloadManager by hand and checking
 * the onDownload replies that come back. Each test launches the host and sends JsDownloadFile. It
 * looks up the manager's id by file name, then feeds progress, completion, failure or removal into
 * the shadow and waits for the matching reply. A reply carries the caller's id, a status such as
 * PROCESS, FINISHED, ERROR or UNKNOWN, and then either a progress fraction or an error code. Pause
 * and resume commands decide whether progress replies reach the page.
 */
package com.lanvofen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import com.lanvofen.app.helper.FileHelper;
import com.lanvofen.app.host.AppHost;
import com.lanvofen.app.host.ShadowHostDownloadManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DownloadTest extends AppTest {

    /**
     * Content handed to the shadow when a download finishes; the tests then compare the stored
     * file with it byte for byte.
     */
    private static final byte[] TRACK = "ID3 a track".getBytes();

    private static AppHost.Reply await(AppHost host, String id, String status) {
        // Waits for an onDownload reply whose first parameter is this id and whose second is this
        // status; the id is compared as text, so the numeric id 7 is awaited as "7".
        return host.await(r -> r.callback.equals("onDownload") && r.params.optString(0).equals(id) && r.params.optString(1).equals(status));
    }

    /** The first progress report past this much. */
    private static double progressPast(AppHost host, String id, double past) {
        // Only PROCESS replies whose progress is strictly above past match, so earlier reports at
        // or below it are skipped rather than returned.
        return host.await(r -> r.callback.equals("onDownload") && r.params.optString(0).equals(id)
                && r.params.optString(1).equals("PROCESS") && r.params.optDouble(2) > past).params.optDouble(2);
    }

    private static void download(AppHost host, Object id, String fileName) {
        // The id may be a string or a number, and the URL is built from the file name, so each
        // test uses its own name to keep downloads apart.
        host.send(command("JsDownloadFile", "onDownload", id, "https://cdn.webapp.example/" + fileName, fileName));
    }

    @Test
    public void downloadReportsProgressThenLandsInInternalStorage() throws Exception {
        AppHost host = AppHost.launch();
        ShadowHostDownloadManager downloads = host.downloads();
        download(host, "t1", "track1.mp3");
        // The manager's id is found by file name, which is why no two tests in a run share a name.
        long id = host.downloadId("track1.mp3");

        // One of three bytes is 1/3, yet the reply is expected to be 0.33333: 1/3 differs from
        // that by about 3.3e-6, more than the 1e-6 tolerance, so the reported value is cut to five
        // decimals.
        downloads.progress(id, 1, 3);
        assertEquals(0.33333, progressPast(host, "t1", 0), 1e-6);
        downloads.finish(id, TRACK);
        // Waiting for FINISHED before reading makes sure the file has been moved into internal
        // storage.
        await(host, "t1", "FINISHED");

        assertArrayEquals(TRACK, Files.readAllBytes(FileHelper.getInstance().getInternalFile("track1.mp3").toPath()));
    }

    @Test
    public void failedTransferAnswersError() {
        AppHost host = AppHost.launch();
        // The URL already has a query, and the id is a number this time.
        host.send(command("JsDownloadFile", "onDownload", 7, "https://cdn.webapp.example/track2.mp3?v=2", "track2.mp3"));
        // A timestamp parameter is appended with & because of the existing query; only the prefix
        // is checked since the timestamp changes per run.
        assertTrue(shadowOf(host.downloads().getRequest(host.downloadId("track2.mp3"))).getUri().toString()
                .startsWith("https://cdn.webapp.example/track2.mp3?v=2&timestamp="));
        host.downloads().fail(host.downloadId("track2.mp3"));

        // For ERROR the third parameter carries the error code.
        assertEquals("ERR_DOWNLOAD_FAILED", await(host, "7", "ERROR").params.optString(2));
    }

    @Test
    public void pausedProgressIsHeldBackUntilResumed() throws Exception {
        AppHost host = AppHost.launch();
        ShadowHostDownloadManager downloads = host.downloads();
        download(host, "t3", "track3.mp3");
        long id = host.downloadId("track3.mp3");
        // A first PROCESS reply arrives before any progress is fed in.
        await(host, "t3", "PROCESS");

        // Pausing a running download answers its id and true.
        host.send(command("JsPauseDownloadProgress", "onPause", "t3"));
        assertEquals("[\"t3\",true]", host.await(r -> r.callback.equals("onPause")).params.toString());
        // Sleeping and advancing let pending replies go out, and replies() then drains them so the
        // check below sees only what follows.
        Thread.sleep(100);
        host.advance(100);
        host.replies();
        // Half the bytes arrive while paused; for the next 700 ms every reply must be onPause,
        // that is, no onDownload reply gets through.
        downloads.progress(id, 1, 2);
        Thread.sleep(700);
        host.advance(100);
        for (AppHost.Reply reply : host.replies()) {
            assertEquals("onPause", reply.callback);
        }

        host.send(command("JsResumeDownloadProgress", "onResume", "t3"));
        // Resuming releases the held progress: 1 of 2 bytes gives 0.5.
        assertEquals(0.5, progressPast(host, "t3", 0), 1e-6);
        // Pausing an id that is not downloading answers false.
        host.send(command("JsPauseDownloadProgress", "onPause", "unknown"));
        assertEquals("[\"unknown\",false]", host.await(r -> r.callback.equals("onPause")).params.toString());
    }

    @Test
    public void cancelAnswersTrueForARunningDownloadAndFalseForAnUnknownOne() {
        AppHost host = AppHost.launch();
        download(host, "41", "track4.mp3");
        long id = host.downloadId("track4.mp3");

        host.send(command("JsCancelDownloadFile", "onCancel", "41", "https://cdn.webapp.example/track4.mp3", "track4.mp3"));
        // Cancelling a running download answers true and removes its request from the manager.
        assertEquals("[\"41\",true]", host.await(r -> r.callback.equals("onCancel")).params.toString());
        assertEquals(null, host.downloads().getRequest(id));

        // Id 42 was never started, so the cancel answers false.
        host.send(command("JsCancelDownloadFile", "onCancel", "42", "https://cdn.webapp.example/track5.mp3", "track5.mp3"));
        assertEquals("[\"42\",false]", host.await(r -> r.callback.equals("onCancel")).params.toString());
    }

    @Test
    public void fileThatCannotBeMovedIsKeptWhereItWasDownloaded() throws Exception {
        AppHost host = AppHost.launch();
        // A directory placed at the internal target path blocks the move of the finished file.
        FileHelper.getInstance().getInternalFile("track6.mp3").mkdirs();
        download(host, "t6", "track6.mp3");
        long id = host.downloadId("track6.mp3");
        // The download's destination is read before finishing, because the file is expected to
        // stay there.
        File downloaded = new File(shadowOf(host.downloads().getRequest(id)).getDestination().getPath());

        host.downloads().finish(id, TRACK);
        await(host, "t6", "FINISHED");
        assertArrayEquals(TRACK, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void unknownSizeReportsNoProgressAndADownloadRemovedByTheUserEnds() throws Exception {
        AppHost host = AppHost.launch();
        download(host, "t7", "track7.mp3");
        long id = host.downloadId("track7.mp3");
        await(host, "t7", "PROCESS");

        // A total of -1 means the size is unknown; every reply in the next 700 ms then reports
        // progress 0.
        host.downloads().progress(id, 5, -1);
        Thread.sleep(700);
        host.advance(100);
        for (AppHost.Reply reply : host.replies()) {
            assertEquals(0, reply.params.optDouble(2), 0);
        }

        ((DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
        assertEquals("[\"t7\",\"UNKNOWN\",\"UNKNOWN_ERROR\"]", await(host, "t7", "UNKNOWN").params.toString());
    }
}

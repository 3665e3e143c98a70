/*
 * Robolectric tests of the download flow, started either from ViewMusic's download button or from
 * rows written straight into DownloadDB. The app's startService calls are only recorded, so the
 * helpers run, start and cancel hand each request to DownloadServices. The tests then check the
 * row's state, the saved file, the notification and the DownloadProgress dialog. The transfer runs
 * on a thread named after the file id, so tests that check its end result call join first. Local
 * JDK HttpServer instances shape the response where a test needs a stalled body or no
 * Content-Length.
 */
package com.dalravik.music4shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests read the rows the service writes through this helper. JUnit builds a new instance
     * for each test method, so both fields are fresh every time.
     */
    private final DownloadDB downloadDB = new DownloadDB(app);

    /** Runs the service start the app asked for, as Android would; returns its intent. */
    private Intent runNextService() {
        // Robolectric records each startService call without running it; getNextStartedService
        // removes and returns the oldest one, or null when none is left, which later assertNull
        // checks rely on.
        return run(shadowOf(app).getNextStartedService());
    }

    private static Intent run(Intent intent) {
        // create then startCommand mimic the system's onCreate and onStartCommand with start id 1.
        // Every call builds a new DownloadServices instance, so nothing held in a previous
        // instance carries over.
        Robolectric.buildService(DownloadServices.class, intent).create().startCommand(0, 1);
        return intent;
    }

    /** The service running the download of the id, as ViewMusic starts it. */
    private ServiceController<DownloadServices> start(String fileID) {
        // The controller is returned so that a later stop can be delivered to the same instance
        // that started the download thread, rather than to a fresh one.
        Intent intent = new Intent(app, DownloadServices.class).setAction(DownloadServices.DOWNLOAD_START).putExtra("fileID", fileID);
        return Robolectric.buildService(DownloadServices.class, intent).create().startCommand(0, 1);
    }

    /** Taps Cancel in the download's progress dialog and hands what it sends to the service. */
    private void cancel(DownloadProgress progress, ServiceController<DownloadServices> service) {
        progress.findViewById(R.id.cancel).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(DownloadServices.DOWNLOAD_STOP, stop.getAction());
        // Start id 2 follows the start request's id 1. Reusing the controller sends DOWNLOAD_STOP
        // to the instance that owns the running transfer.
        service.withIntent(stop).startCommand(0, 2);
    }

    /** Waits for the end of the download's thread, which is named after its id. */
    private static void join(String fileID) throws InterruptedException {
        // getAllStackTraces lists only live threads, so if the download thread has already ended
        // nothing is joined and the method returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(fileID)) {
                thread.join();
            }
        }
    }

    @Test
    public void downloadButtonSavesFileShowsProgressNotifiesAndOpensPlayer() throws Exception {
        Server.signIn();
        File saved = new File(new Preference(app).getSavePath(), "f01ab_Morning_Tone.mp3");
        // The older copy is 20000 bytes. The 8255-byte result below shows that the download
        // overwrites and truncates the file rather than skipping it or appending to it.
        Files.write(saved.toPath(), new byte[20000]); // an older, longer copy is replaced
        ViewMusic view = ViewMusicTest.open("f01ab");

        ViewMusicTest.button(view, R.string.view_music_download).performClick();
        DownloadProgress progress = (DownloadProgress) ShadowDialog.getLatestDialog();
        // The click showed the dialog and recorded the start request; the download only begins
        // once this call runs the request.
        assertEquals(DownloadServices.DOWNLOAD_START, runNextService().getAction());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The transfer runs off the main thread, and this test takes the first posted notification
        // as the sign that it has ended before it reads the row and the file.
        Server.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());

        assertEquals(DownloadServices.DOWNLOAD_FINISH, downloadDB.state("f01ab"));
        assertEquals(8255, saved.length());
        // The row keeps its size as text, and it is updated to the byte count actually written.
        assertEquals("8255", downloadDB.data("f01ab").get("size"));
        Button open = progress.findViewById(R.id.cancel);
        // Once the download finishes, the cancel button turns into Open. Clicking it closes the
        // dialog and starts MusicPlayer with the id and the saved file name as its extras.
        Server.waitFor(() -> app.getString(R.string.open).equals(open.getText().toString()));
        assertEquals("100%", ((TextView) progress.findViewById(R.id.textPercent)).getText().toString());
        List<Notification> notifications = shadowOf(nm).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("f01ab_Morning_Tone.mp3", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));

        open.performClick();
        assertFalse(progress.isShowing());
        Intent play = shadowOf(view).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("f01ab", play.getStringExtra("fileId"));
        assertEquals("f01ab_Morning_Tone.mp3", play.getStringExtra("title"));

        // Downloaded already: the button shows the finished dialog and starts nothing.
        ViewMusicTest.button(view, R.string.view_music_download).performClick();
        DownloadProgress again = (DownloadProgress) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.open), ((Button) again.findViewById(R.id.cancel)).getText().toString());
        // The start recorded at the first click was already taken by runNextService, so null here
        // means this second click recorded none.
        assertNull(shadowOf(app).getNextStartedService());
        again.findViewById(R.id.hide).performClick();
        assertFalse(again.isShowing());
    }

    @Test
    public void cancelBeforeFinishStopsAndDropsTheDownload() throws Exception {
        Server.signIn();
        ViewMusic view = ViewMusicTest.open("f03ef");
        ViewMusicTest.button(view, R.string.view_music_download).performClick();
        // Takes the start request without running it, so the download never begins and Cancel acts
        // on a row whose transfer never started.
        shadowOf(app).getNextStartedService();

        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        // The stop runs in a new service instance that never saw a start, and the row is still
        // deleted.
        Intent stop = runNextService();
        assertEquals(DownloadServices.DOWNLOAD_STOP, stop.getAction());
        assertEquals("f03ef", stop.getStringExtra("fileID"));
        assertFalse(downloadDB.exists("f03ef"));
    }

    @Test
    public void missingSaveFolderIsResetAndNothingStarts() throws Exception {
        Server.signIn();
        Preference preference = new Preference(app);
        String downloads = preference.getSavePath();
        String gone = new File(downloads, "gone").getPath();
        // Points the save path at a folder that was never created. The button must then show the
        // dl_folder_not_found toast naming that path, add no row, start no service, and put back
        // the path that was set before.
        preference.updateSavePath(gone, false);
        ViewMusic view = ViewMusicTest.open("f05ij");

        ViewMusicTest.button(view, R.string.view_music_download).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(ShadowDialog.getLatestDialog() instanceof DownloadProgress);
        assertEquals(app.getString(R.string.dl_folder_not_found, gone), ShadowToast.getTextOfLatestToast());
        assertFalse(downloadDB.exists("f05ij"));
        assertEquals(downloads, preference.getSavePath());
    }

    @Test
    public void failedDownloadShowsItsMessageAndCancelDropsItsRow() throws Exception {
        String server = Server.start();
        // The stored size is 0. The shared server answers this URL with the 404 quoted in the
        // toast below.
        downloadDB.add("bad01", "bad01.mp3", server + "/files/missing.mp3", new Preference(app).getSavePath(), false, 0L, "", "audio/mpeg");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadProgress progress = new DownloadProgress(activity, "bad01");
        progress.show();

        ServiceController<DownloadServices> service = start("bad01");
        Server.waitFor(() -> DownloadServices.DOWNLOAD_FAILED.equals(downloadDB.state("bad01")));

        // The failure toast carries the HTTP status and the response's Content-Type in exactly
        // this form.
        String msg = "HTTP CODE : 404 Content Type : application/json; charset=utf-8";
        Server.waitFor(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        // Joining first means Cancel acts on a download that has already failed, which checks that
        // a stop also removes a FAILED row.
        join("bad01");
        cancel(progress, service);
        assertFalse(downloadDB.exists("bad01"));
    }

    @Test
    public void cancelWhileTheFileIsReadStopsTheTransfer() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // Port 0 lets the OS pick a free port, which is read back when the URL is built.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/slow.mp3", exchange -> {
            // The handler promises 400000 bytes but sends 40000, then blocks on the latch until
            // the test has cancelled. Writing the rest after the app has hung up ends in the
            // IOException that the catch swallows.
            exchange.sendResponseHeaders(200, 400000);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[40000]);
                body.flush();
                cancelled.await();
                body.write(new byte[360000]);
            } catch (IOException | InterruptedException e) {
                // the app hung up
            }
        });
        slow.start();
        String savePath = new Preference(app).getSavePath();
        String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
        downloadDB.add("slow1", "slow1.mp3", url, savePath, false, 0L, "", "audio/mpeg");

        ServiceController<DownloadServices> service = start("slow1");
        // Waiting for RUNNING makes sure the cancel arrives while the body is still being read,
        // not before the request goes out.
        Server.waitFor(() -> DownloadServices.DOWNLOAD_RUNNING.equals(downloadDB.state("slow1")));
        DownloadProgress progress = new DownloadProgress(Robolectric.buildActivity(Activity.class).setup().get(), "slow1");
        progress.show();
        cancel(progress, service);
        // Released only after the cancel, so the handler thread is unblocked and can end before
        // the server is stopped.
        cancelled.countDown();
        join("slow1");
        slow.stop(0);

        assertFalse(downloadDB.exists("slow1"));
        // A file shorter than the promised 400000 bytes shows that the transfer stopped before the
        // full body arrived.
        assertTrue(new File(savePath, "slow1.mp3").length() < 400000);
    }

    @Test
    public void aResponseWithoutContentLengthKeepsTheStoredSize() throws Exception {
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/chunked.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[30000]);
            }
        });
        chunked.start();
        String url = "http://127.0.0.1:" + chunked.getAddress().getPort() + "/chunked.mp3";
        // The row is stored with size 30000. With no Content-Length in the response, the finished
        // row must keep that stored value.
        downloadDB.add("chunk1", "chunk1.mp3", url, new Preference(app).getSavePath(), false, 30000L, "", "audio/mpeg");

        start("chunk1");
        join("chunk1");
        chunked.stop(0);
        assertEquals(DownloadServices.DOWNLOAD_FINISH, downloadDB.state("chunk1"));
        assertEquals("30000", downloadDB.data("chunk1").get("size"));
    }

    @Test
    public void aFileTheSaveTreeDoesNotCreateIsAFailedDownload() throws Exception {
        String server = Server.start();
        String tree = "content://com.android.externalstorage.documents/tree/primary%3AMusic";
        // With the fifth argument true, the save path is a document tree URI. No file is created
        // under it here, so the download must end FAILED and post no notification.
        downloadDB.add("tree1", "tree1.mp3", server + "/files/tone_a440.mp3", tree, true, 8255L, "", "audio/mpeg");

        start("tree1");
        join("tree1");
        assertEquals(DownloadServices.DOWNLOAD_FAILED, downloadDB.state("tree1"));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void sizeOfAFileMissingFromTheFolderIsZero() throws Exception {
        String folder = new Preference(app).getSavePath();
        Files.write(new File(folder, "here.mp3").toPath(), new byte[1234]);
        FileUtils fileUtils = new FileUtils(app);
        // size accepts either a folder path or the DocumentFile from getDocumentFile. A name that
        // is not in the folder gives 0 in both forms.
        assertEquals(Long.valueOf(1234), fileUtils.size(folder, "here.mp3"));
        assertEquals(Long.valueOf(0), fileUtils.size(folder, "missing.mp3"));
        assertEquals(Long.valueOf(0), fileUtils.size(fileUtils.getDocumentFile(folder), "missing.mp3"));
    }
}

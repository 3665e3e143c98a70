package com.dalravik.music4shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadDB db = new DownloadDB(app);

    /** A download row of fileId in the temp folder; a finished one has its file there. */
    private File download(String fileId, String state) throws Exception {
        File file = new File(folder.getRoot(), fileId + "_Tone.mp3");
        if (state.equals(DownloadServices.DOWNLOAD_FINISH)) {
            Files.copy(Paths.get("stubs/server/data/files/tone_a440.mp3"), file.toPath());
        }
        db.add(fileId, file.getName(), "http://127.0.0.1/" + fileId, folder.getRoot().getPath(), false, 8255L, "", "audio/mpeg");
        db.updateState(fileId, state);
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(Download activity) {
        idle();
        return activity.findViewById(R.id.recyclerView);
    }

    private static String text(Download activity, int position, int id) {
        return ((TextView) list(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Taps the row and returns the dialog it opens. */
    private static Dialog open(Download activity, int position) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cardView).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void rowsLiveProgressAndTheRowDialogPlayInfoDeleteCancel() throws Exception {
        File finished = download("f01ab", DownloadServices.DOWNLOAD_FINISH);
        download("f02cd", DownloadServices.DOWNLOAD_RUNNING);
        Download activity = Robolectric.buildActivity(Download.class).setup().get();

        // newest first
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("f02cd_Tone.mp3", text(activity, 0, R.id.title));
        assertEquals(DownloadServices.DOWNLOAD_RUNNING, text(activity, 0, R.id.state));
        assertEquals("0%", text(activity, 0, R.id.percent));
        assertEquals("100%", text(activity, 1, R.id.percent));

        app.sendBroadcast(new Intent(DownloadServices.DOWNLOAD_UPDATE).putExtra("fileID", "f02cd")
                .putExtra("state", DownloadServices.DOWNLOAD_RUNNING).putExtra("percent", 42));
        assertEquals("42%", text(activity, 0, R.id.percent));

        Dialog dialog = open(activity, 1);
        dialog.findViewById(R.id.play).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("f01ab", play.getStringExtra("fileId"));
        assertEquals("f01ab_Tone.mp3", play.getStringExtra("title"));
        assertFalse(dialog.isShowing());

        open(activity, 1).findViewById(R.id.info).performClick();
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewMusic.class.getName(), info.getComponent().getClassName());
        assertEquals("f01ab", info.getStringExtra("fileID"));

        open(activity, 1).findViewById(R.id.delete).performClick();
        assertFalse(finished.exists());
        assertFalse(db.exists("f01ab"));
        assertEquals(1, list(activity).getAdapter().getItemCount());

        dialog = open(activity, 0);
        assertEquals(View.GONE, dialog.findViewById(R.id.play).getVisibility());
        dialog.findViewById(R.id.cancel).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(DownloadServices.class.getName(), stop.getComponent().getClassName());
        assertEquals(DownloadServices.DOWNLOAD_STOP, stop.getAction());
        assertEquals("f02cd", stop.getStringExtra("fileID"));
        assertFalse(db.exists("f02cd"));
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void aDownloadFinishingWhileListedIsKeptByCancelAndOffersPlay() throws Exception {
        download("f02cd", DownloadServices.DOWNLOAD_RUNNING);
        Download activity = Robolectric.buildActivity(Download.class).setup().get();
        Dialog dialog = open(activity, 0);
        db.updateState("f02cd", DownloadServices.DOWNLOAD_FINISH);
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(db.exists("f02cd"));

        app.sendBroadcast(new Intent(DownloadServices.DOWNLOAD_UPDATE).putExtra("fileID", "f02cd")
                .putExtra("state", DownloadServices.DOWNLOAD_FINISH).putExtra("percent", 100));
        assertEquals(DownloadServices.DOWNLOAD_FINISH, text(activity, 0, R.id.state));
        assertEquals("100%", text(activity, 0, R.id.percent));
        assertEquals(View.VISIBLE, open(activity, 0).findViewById(R.id.play).getVisibility());
    }

    @Test
    public void deletingRowsOneAfterAnotherRemovesEach() throws Exception {
        download("f01ab", DownloadServices.DOWNLOAD_FINISH);
        download("f02cd", DownloadServices.DOWNLOAD_FINISH);
        download("f03ef", DownloadServices.DOWNLOAD_FINISH);
        Download activity = Robolectric.buildActivity(Download.class).setup().get();

        open(activity, 1).findViewById(R.id.delete).performClick();
        assertEquals("f01ab_Tone.mp3", text(activity, 1, R.id.title));
        open(activity, 1).findViewById(R.id.delete).performClick();

        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("f03ef_Tone.mp3", text(activity, 0, R.id.title));
        assertTrue(db.exists("f03ef"));
        assertFalse(db.exists("f01ab"));
    }
}

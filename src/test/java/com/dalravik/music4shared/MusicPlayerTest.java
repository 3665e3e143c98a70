/*
 * Robolectric tests of MusicPlayer playing real MP3 files that are copied into a temporary folder
 * and registered as finished downloads. Choreographer frames are paused, so the playback position
 * moves only as idleFor and until advance the main looper's clock. ready reads the private player
 * field by reflection and waits for READY with an expected duration. The tests cover single-file
 * controls, playlist navigation and shuffle, notification actions routed through MusicServices, a
 * file played from the server, and an unknown id.
 */
package com.dalravik.music4shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** A finished download of fileId: a copy of the MP3 in the temp folder, named fileId.mp3. */
    private void downloaded(String fileId, String mp3) throws Exception {
        // The copy is always named fileId.mp3, whatever the source file is called.
        File copy = new File(folder.getRoot(), fileId + ".mp3");
        Files.copy(Paths.get("stubs/server/data/files", mp3), copy.toPath());
        DownloadDB db = new DownloadDB(app);
        // The row holds the copy's name, the temporary folder as save path and the copy's length.
        // It is then set to FINISH, as the row of a completed download would be.
        db.add(fileId, copy.getName(), "", folder.getRoot().getPath(), false, copy.length(), "", "audio/mpeg");
        db.updateState(fileId, DownloadServices.DOWNLOAD_FINISH);
    }

    /**
     * A playlist of downloaded tracks: f01ab (2063 ms as the stand-in reads tone_a440), f02cd
     * (1071 ms), f03ef (3056 ms).
     */
    private String playlist() throws Exception {
        int id = PlaylistTest.playlist("Road");
        PlaylistDB db = new PlaylistDB(app);
        String[][] tracks = {{"f01ab", "tone_a440.mp3"}, {"f02cd", "tone_b660.mp3"}, {"f03ef", "tone_c330.mp3"}};
        for (String[] track : tracks) {
            downloaded(track[0], track[1]);
            // Each track's title is its id followed by " title", which the nameTrack checks look
            // for.
            db.add(id, track[0], track[0] + " title", "");
        }
        return String.valueOf(id);
    }

    /**
     * The player screen. Its disc spins with an endless animation; left to run, each of its frames
     * moves the clock on at once, so one idle of the main looper would play the track to its end.
     * With the frames paused, the clock moves by idleFor only, a frame every 15 ms of it; while
     * the disc spins, a frame is what lets the main looper's next messages run.
     */
    private MusicPlayer start(Intent intent) {
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(MusicPlayer.class, intent).setup().get();
    }

    private Intent file(String fileId, String title) {
        return new Intent(app, MusicPlayer.class).putExtra("fileId", fileId).putExtra("title", title);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper on, 20 ms of the clock at a time, until done holds. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 20 ms allow 20 s of main-looper time before the test fails. The 10 ms
        // real sleep gives ExoPlayer's own playback thread, which the looper does not drive, time
        // to catch up.
        for (int i = 0; i < 1000; i++) {
            idleFor(20);
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static SimpleExoPlayer exo(MusicPlayer activity) throws Exception {
        // player is a private field of MusicPlayer, so it is read by reflection and cast to
        // SimpleExoPlayer.
        Field field = MusicPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (SimpleExoPlayer) field.get(activity);
    }

    /** Waits until the player is READY with the track of this duration and the screen shows it. */
    private static SimpleExoPlayer ready(MusicPlayer activity, long durationMs) throws Exception {
        SimpleExoPlayer player = exo(activity);
        // Checking the duration as well tells the new track apart from the previous one, which may
        // still report READY just after a change.
        until(() -> player.getPlaybackState() == ExoPlayer.STATE_READY && player.getDuration() == durationMs);
        // One more 20 ms tick lets the screen's posted updates show the new track before the
        // assertions read it.
        idleFor(20);
        return player;
    }

    private static String text(MusicPlayer activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean enabled(MusicPlayer activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    @Test
    public void downloadedFilePlayPauseSeekRewFfwdThenTheEndCloses() throws Exception {
        downloaded("f03ef", "tone_c330.mp3");
        MusicPlayer activity = start(file("f03ef", "Evening Tone.mp3"));
        SimpleExoPlayer player = ready(activity, 3056);
        assertEquals("Evening Tone.mp3", text(activity, R.id.nameTrack));
        // 3056 ms is shown as whole seconds, 00:03; 1071 ms likewise shows as 00:01 in the last
        // test.
        assertEquals("00:03", text(activity, R.id.time));
        assertTrue(player.getPlayWhenReady());
        assertFalse(enabled(activity, R.id.next));
        assertFalse(enabled(activity, R.id.prev));

        activity.findViewById(R.id.pause).performClick();
        assertFalse(player.getPlayWhenReady());
        idleFor(20);
        activity.findViewById(R.id.pause).performClick();
        assertTrue(player.getPlayWhenReady());
        long at = player.getCurrentPosition();
        idleFor(1000);
        // With frames paused, 1000 ms of clock moves the position by exactly 1000 ms, and 1 s
        // shows as 00:01.
        assertEquals(at + 1000, player.getCurrentPosition());
        assertEquals("00:01", text(activity, R.id.time_current));

        SeekBar bar = activity.findViewById(R.id.mediacontroller_progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        // Progress 500 maps to 1528 ms of the 3056 ms track, half its length, which fits a bar
        // scaled to 1000.
        assertEquals(1528, player.getCurrentPosition());
        activity.findViewById(R.id.rew).performClick();
        assertEquals(0, player.getCurrentPosition());

        activity.findViewById(R.id.shuffle).performClick();
        // A single file cannot be shuffled, so shuffle only shows music_player_shuffle_invalid.
        assertEquals(app.getString(R.string.music_player_shuffle_invalid), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.ffwd).performClick();
        // Fast-forward jumps to the end at 3056 ms, and the end of the only track closes the
        // screen.
        assertEquals(3056, player.getCurrentPosition());
        until(activity::isFinishing);
    }

    @Test
    public void playlistNextPrevShuffleAndTheEndOfTheLastTrackCloses() throws Exception {
        MusicPlayer activity = start(new Intent(app, MusicPlayer.class).putExtra("playlistId", playlist()));
        ready(activity, 2063);
        assertEquals("f01ab title", text(activity, R.id.nameTrack));
        assertTrue(enabled(activity, R.id.next));
        assertFalse(enabled(activity, R.id.prev));

        activity.findViewById(R.id.next).performClick();
        ready(activity, 1071);
        assertEquals("f02cd title", text(activity, R.id.nameTrack));
        assertTrue(enabled(activity, R.id.next));
        assertTrue(enabled(activity, R.id.prev));
        activity.findViewById(R.id.prev).performClick();
        ready(activity, 2063);

        // shuffled: from the first of the shuffled list, the button lit; again: in order
        ImageView shuffle = activity.findViewById(R.id.shuffle);
        shuffle.performClick();
        // Shuffle puts the current track first in the shuffled order, so prev is disabled. The
        // icon is tinted white while shuffle is on and with the off color once it is turned off.
        assertFalse(enabled(activity, R.id.prev));
        assertEquals(new PorterDuffColorFilter(app.getColor(R.color.white), PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        SimpleExoPlayer player = exo(activity);
        until(() -> player.getPlaybackState() == ExoPlayer.STATE_READY);
        shuffle.performClick();
        assertEquals(new PorterDuffColorFilter(app.getColor(R.color.off), PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        ready(activity, 2063);
        assertEquals("f01ab title", text(activity, R.id.nameTrack));

        // a track's end moves on; the last one's closes the screen
        idleFor(2063);
        ready(activity, 1071);
        assertEquals("f02cd title", text(activity, R.id.nameTrack));
        activity.findViewById(R.id.next).performClick();
        ready(activity, 3056);
        assertFalse(enabled(activity, R.id.next));
        assertTrue(enabled(activity, R.id.prev));
        // The last track plays to its end and the screen finishes.
        until(activity::isFinishing);
    }

    @Test
    public void notificationButtonsReachThePlayerThroughMusicServices() throws Exception {
        MusicPlayer activity = start(new Intent(app, MusicPlayer.class).putExtra("playlistId", playlist()));
        SimpleExoPlayer player = ready(activity, 2063);

        // Actions 0, 1 and 2 are prev, play or pause, and next. The middle action's title changes
        // with the play state, which is why each call waits for the expected title.
        notificationAction(1, "pause");
        until(() -> !player.getPlayWhenReady());
        notificationAction(1, "play");
        until(player::getPlayWhenReady);
        notificationAction(2, "next");
        ready(activity, 1071);
        assertEquals("f02cd title", text(activity, R.id.nameTrack));
        notificationAction(0, "prev");
        ready(activity, 2063);
        assertEquals("f01ab title", text(activity, R.id.nameTrack));

        // An ACTION_PAUSE sent straight to MusicServices, with no notification involved, also
        // pauses the player.
        Robolectric.buildService(MusicServices.class, new Intent(app, MusicServices.class).setAction(MusicServices.ACTION_PAUSE))
                .create().startCommand(0, 1);
        until(() -> !player.getPlayWhenReady());
    }

    /**
     * Waits for the posted notification to offer the action at index with this title, sends its
     * PendingIntent and runs the service that starts.
     */
    private void notificationAction(int index, String title) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by its id on every round, because it is reposted when the
        // player's state changes.
        until(() -> title.equals(shadowOf(manager).getNotification(9595).actions[index].title.toString()));
        // Sending the PendingIntent only records a service start; the next line builds
        // MusicServices from that intent and runs it.
        shadowOf(manager).getNotification(9595).actions[index].actionIntent.send();
        Robolectric.buildService(MusicServices.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void fileThroughThePreviewRedirectAndAnUnknownFileCloses() throws Exception {
        Server.signIn();
        // f02cd has no download row here, so it plays through the signed-in server; its 1071 ms
        // duration shows as 00:01.
        MusicPlayer activity = start(file("f02cd", "Morning Walk.mp3"));
        ready(activity, 1071);
        assertEquals("00:01", text(activity, R.id.time));

        MusicPlayer unknown = start(file("nosuch", "Nothing.mp3"));
        // An id the server does not know closes the screen and shows
        // music_player_source_url_error.
        until(unknown::isFinishing);
        assertEquals(app.getString(R.string.music_player_source_url_error), ShadowToast.getTextOfLatestToast());
    }
}

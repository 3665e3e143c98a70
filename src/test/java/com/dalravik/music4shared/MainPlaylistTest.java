/*
 * Robolectric tests of the MainPlaylist cards: creating and renaming through the playlist dialog,
 * refusing empty and duplicate titles, the track count, play-all on the thumb, opening the
 * Playlist screen, and deleting from the row's popup menu. Clicks update the list and dialogs
 * through work posted to the main looper, so every helper runs idle before anything is read. A
 * card is looked up again after each change instead of keeping an older view.
 */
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
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs every task queued on the main looper that is already due, so the effects of a click
        // are visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(MainPlaylist activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        idle();
        // findViewHolderForAdapterPosition returns null for a position that is not laid out; these
        // tests only use position 0.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rows(MainPlaylist activity) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    /** Types the title into the latest DialogPlaylist and taps save; returns that dialog. */
    private static Dialog save(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextTitle)).setText(title);
        dialog.findViewById(R.id.save).performClick();
        idle();
        return dialog;
    }

    /** Opens the row's popup menu (more) and taps the item in the list it shows. */
    private void popup(MainPlaylist activity, int position, int item) {
        row(activity, position).findViewById(R.id.more).performClick();
        // The popup shows a ListView of MenuItems. Items are matched by id, so the test does not
        // depend on their order in the menu.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == item) {
                menu.performItemClick(null, i, i);
            }
        }
        idle();
    }

    @Test
    public void createRenameOpenPlayAllDelete() {
        MainPlaylist activity = Robolectric.buildActivity(MainPlaylist.class).setup().get();
        activity.findViewById(R.id.addPlaylist).performClick();
        Dialog dialog = save("Road");
        // A successful save closes the dialog; the empty and duplicate cases below leave it open.
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_playlist_success), ShadowToast.getTextOfLatestToast());
        View card = row(activity, 0);
        assertEquals("Road", ((TextView) card.findViewById(R.id.title)).getText().toString());

        // play all with no tracks does nothing
        card.findViewById(R.id.thumb).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The id is read as text from the first MainPlayListDB row. The track is added straight
        // into PlaylistDB, and the rename then makes the card show a count of 1.
        int id = Integer.parseInt(new MainPlayListDB(app).list().get(0).get("id"));
        new PlaylistDB(app).add(id, "f01ab", "Morning Tone.mp3", "");
        popup(activity, 0, R.id.edit);
        assertEquals("Road", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextTitle)).getText().toString());
        save("Road Trip");
        card = row(activity, 0);
        assertEquals("Road Trip", ((TextView) card.findViewById(R.id.title)).getText().toString());
        // The count is formatted into main_playlist_count as the string "1".
        assertEquals(app.getString(R.string.main_playlist_count, "1"), ((TextView) card.findViewById(R.id.count)).getText().toString());

        card.findViewById(R.id.thumb).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), play.getComponent().getClassName());
        // Play-all and opening the card both pass the playlist id as the string extra playlistId.
        assertEquals(String.valueOf(id), play.getStringExtra("playlistId"));

        card.findViewById(R.id.cardView).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Playlist.class.getName(), open.getComponent().getClassName());
        assertEquals(String.valueOf(id), open.getStringExtra("playlistId"));

        popup(activity, 0, R.id.delete);
        assertEquals(0, rows(activity));
        // Deleting the card also removes the playlist's tracks, so count(id) drops to 0.
        assertEquals(0, new PlaylistDB(app).count(id));
    }

    @Test
    public void emptyTitleDoesNothingAndDuplicateIsRefused() {
        MainPlaylist activity = Robolectric.buildActivity(MainPlaylist.class).setup().get();
        activity.findViewById(R.id.addPlaylist).performClick();
        save("Road");
        activity.findViewById(R.id.addPlaylist).performClick();
        // Clears the toast left by the first save, so the null below proves the empty title showed
        // none.
        ShadowToast.reset();

        Dialog dialog = save("");
        assertTrue(dialog.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());

        // The same dialog is used again. The duplicate title keeps it open, shows
        // dialog_playlist_exists, and adds neither a card nor a row.
        save("Road");
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_playlist_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(activity));
        assertEquals(1, new MainPlayListDB(app).count());
    }

    @Test
    public void countAndPlayAllFollowATrackRemovedOnThePlaylistScreen() {
        int id = PlaylistTest.playlist("Night Drive");
        new PlaylistDB(app).add(id, "f01ab", "Morning Tone.mp3", "");
        ActivityController<MainPlaylist> controller = Robolectric.buildActivity(MainPlaylist.class).setup();
        MainPlaylist activity = controller.get();
        row(activity, 0).findViewById(R.id.cardView).performClick();
        // Pauses and stops MainPlaylist as Android does when the Playlist screen covers it. The
        // later restart and resume must bring the card up to date.
        controller.pause().stop();

        Playlist playlist = Robolectric.buildActivity(Playlist.class, shadowOf(app).getNextStartedActivity()).setup().get();
        RecyclerView tracks = playlist.findViewById(R.id.recyclerView);
        idle();
        // Deleting the only track on the Playlist screen must show up on the card as a count of 0,
        // with play-all doing nothing.
        tracks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        playlist.onBackPressed();
        controller.restart().resume();

        View card = row(activity, 0);
        assertEquals(app.getString(R.string.main_playlist_count, "0"), ((TextView) card.findViewById(R.id.count)).getText().toString());
        card.findViewById(R.id.thumb).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

package com.dalravik.music4shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogSelectPlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** File info of the file, loaded from the server, with its action menu shown. */
    private static ViewMusic viewMusic(String fileID) throws Exception {
        Server.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewMusic.class).putExtra("fileID", fileID);
        ViewMusic activity = Robolectric.buildActivity(ViewMusic.class, intent).setup().get();
        Server.waitFor(() -> activity.findViewById(R.id.optionMenu).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Taps the file info's add-to-playlist action; returns the playlist dialog it shows. */
    private static Dialog addToPlaylist(ViewMusic activity) {
        ViewGroup menu = activity.findViewById(R.id.optionMenu);
        String label = activity.getString(R.string.view_music_add_pls);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && label.equals(((FloatingActionButton) child).getLabelText())) {
                child.performClick();
                idle();
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no add-to-playlist action");
    }

    private static RecyclerView list(Dialog dialog) {
        idle();
        return dialog.findViewById(R.id.recyclerView);
    }

    private static void create(Dialog dialog, String title) {
        ((EditText) dialog.findViewById(R.id.editText)).setText(title);
        dialog.findViewById(R.id.save).performClick();
        idle();
    }

    @Test
    public void createInPlaceOnlyNewTitlesThenPickAddsTheTrackOnce() throws Exception {
        ViewMusic activity = viewMusic("f01ab");
        Dialog dialog = addToPlaylist(activity);
        create(dialog, "Road");
        assertEquals(app.getString(R.string.dialog_playlist_success), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ShadowToast.reset();
        create(dialog, "");
        assertEquals(0, ShadowToast.shownToastCount());
        create(dialog, "Road");
        assertEquals(app.getString(R.string.dialog_playlist_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(dialog).getAdapter().getItemCount());
        View row = list(dialog).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Road", ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.view_music_pls_success), ShadowToast.getTextOfLatestToast());
        int id = Integer.parseInt(new MainPlayListDB(app).list().get(0).get("id"));
        assertTrue(new PlaylistDB(app).exists("f01ab", id));
        assertEquals("Morning Tone.mp3", new PlaylistDB(app).list(id).get(0).get("title"));
        assertFalse(new MainPlayListDB(app).getThumb(id).isEmpty());

        dialog = addToPlaylist(activity);
        list(dialog).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(app.getString(R.string.view_music_exists_in_pls), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new PlaylistDB(app).count(id));
    }
}

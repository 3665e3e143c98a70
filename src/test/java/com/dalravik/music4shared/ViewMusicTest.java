/*
 * Checks ViewMusic's file page against the files Server answers for. It covers the details and ID3
 * tables, the title, the preview URL, the actions in the floating menu, ghost mode, and closing
 * with a toast for a non-audio file, an unknown id or a bad token. open() builds the activity with
 * the file id and returns once a table is filled or the screen is closing. button() finds a menu
 * entry by its label, previewUrl() reads a private field by reflection, and rows() flattens a
 * table into key=value strings.
 */
package com.dalravik.music4shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewMusicTest {

    /**
     * The Robolectric application, used for string resources and Preference.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** ViewMusic for the file, after the file info has answered (its tables filled or the screen closed). */
    static ViewMusic open(String fileId) {
        // The extra key here is "fileID", while the player intent checked below carries "fileId".
        ViewMusic view = Robolectric.buildActivity(ViewMusic.class, new Intent().putExtra("fileID", fileId)).setup().get();
        TableLayout details = view.findViewById(R.id.tableLayout);
        // Either outcome ends the wait, so the same helper serves the tests where the screen
        // closes.
        Server.waitFor(() -> details.getChildCount() > 0 || view.isFinishing());
        return view;
    }

    /** The option menu's button with this label. */
    static FloatingActionButton button(ViewMusic view, int label) {
        FloatingActionMenu menu = view.findViewById(R.id.optionMenu);
        // Only FloatingActionButton children are compared, by label text against the resource
        // string; null means no button has that label, which the ghost test relies on.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof FloatingActionButton) {
                FloatingActionButton b = (FloatingActionButton) menu.getChildAt(i);
                if (view.getString(label).equals(b.getLabelText())) {
                    return b;
                }
            }
        }
        return null;
    }

    private static String previewUrl(ViewMusic view) {
        try {
            // A renamed or removed field gives NoSuchFieldException, which fails the test as an
            // AssertionError.
            Field f = ViewMusic.class.getDeclaredField("previewUrl");
            f.setAccessible(true);
            return (String) f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> rows(ViewGroup table) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            // Each row needs rowkey and rowvalue views; for example "Name" and "Morning Tone.mp3"
            // give "Name=Morning Tone.mp3".
            out.add(((TextView) table.getChildAt(i).findViewById(R.id.rowkey)).getText() + "="
                    + ((TextView) table.getChildAt(i).findViewById(R.id.rowvalue)).getText());
        }
        return out;
    }

    @Test
    public void fileInfoShowsTablesAndActionsPlayAndAddToPlaylist() throws Exception {
        String server = Server.start();
        Server.signIn();
        ViewMusic view = open("f01ab");

        List<String> details = rows(view.findViewById(R.id.tableLayout));
        assertEquals("Name=Morning Tone.mp3", details.get(0));
        // Only the date before the comma is fixed; the rest is not checked, and the whole row is
        // the failure message.
        assertTrue(details.get(1), details.get(1).startsWith("Date=13 Jan 2024, "));
        assertEquals("Type=audio/mpeg", details.get(2));
        assertEquals("[Artist=Loopback Quartet, Title=Morning Tone, Album=Tone Library, Year=2019, Bitrate=32 kbps,"
                + " Sample Rate=22050, Length=00:02]", rows(view.findViewById(R.id.tableLayoutid3)).toString());
        assertEquals("Morning Tone.mp3", ((TextView) view.findViewById(R.id.txtTitle)).getText().toString());
        // The server address returned by start() is joined with the file path, so the assertion
        // holds whatever port is used.
        assertEquals(server + "/files/tone_a440.mp3", previewUrl(view));

        button(view, R.string.view_music_play).performClick();
        Intent play = shadowOf(view).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("f01ab", play.getStringExtra("fileId"));
        assertEquals("Morning Tone.mp3", play.getStringExtra("title"));
        assertEquals(server + "/files/thumb_green.png", play.getStringExtra("thumbnailUrl"));

        button(view, R.string.view_music_add_pls).performClick();
        // Add to playlist must open DialogSelectPlaylist; outside ghost mode the download button
        // exists.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogSelectPlaylist);
        assertNotNull(button(view, R.string.view_music_download));
    }

    @Test
    public void ghostModeHasNoDownloadAndPreviewComesFromRedirect() throws Exception {
        String server = Server.start();
        Server.signIn();
        // isGhost is stored before open(), so the flag is already set when the activity starts.
        new Preference(app).editor().putBoolean("isGhost", true).apply();
        ViewMusic view = open("f02cd");

        assertNull(button(view, R.string.view_music_download));
        // In ghost mode the preview URL can still be unset after open() returns, so it is waited
        // for on its own.
        Server.waitFor(() -> previewUrl(view) != null);
        assertEquals(server + "/files/tone_b660.mp3", previewUrl(view));
        button(view, R.string.view_music_play).performClick();
        assertEquals("f02cd", shadowOf(view).getNextStartedActivity().getStringExtra("fileId"));
    }

    @Test
    public void notAudioUnknownIdAndBadTokenCloseWithToast() throws Exception {
        Server.signIn();
        ViewMusic photo = open("f25wx");
        assertTrue(photo.isFinishing());
        // The toast is view_music_invalid formatted with the mime type; for server errors it is
        // the message, a newline and "Code : " with the status.
        assertEquals(app.getString(R.string.view_music_invalid, "image/jpeg"), ShadowToast.getTextOfLatestToast());

        ViewMusic unknown = open("zz99");
        assertTrue(unknown.isFinishing());
        assertEquals(app.getString(R.string.view_music_invalid, "file not found\nCode : 404"), ShadowToast.getTextOfLatestToast());

        // With a token the server rejects, the file info answers 401 and the screen closes.
        new Preference(app).updateToken("bad", "bad");
        ViewMusic badToken = open("f01ab");
        assertTrue(badToken.isFinishing());
        assertEquals(app.getString(R.string.view_music_invalid, "unknown oauth_token\nCode : 401"), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Robolectric tests of the Folder screen, opened through open, which signs in and passes the
 * folder id as the "folderID" extra. The tests check the toolbar title, the file rows paged with
 * ad rows, the empty-folder and unknown-folder cases, and that tapping a file that is not audio
 * shows a toast and starts nothing. The row text and scrolling come from MainPageTest's helpers.
 */
package com.dalravik.music4shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FolderTest {

    private static Folder open(String folderId) throws Exception {
        Server.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Folder.class).putExtra("folderID", folderId);
        return Robolectric.buildActivity(Folder.class, intent).setup().get();
    }

    @Test
    public void folderNameAsTitleAndItsFilesTwentyAPage() throws Exception {
        Folder folder = open("d1tl");
        RecyclerView list = folder.findViewById(R.id.recyclerView);
        // 20 files and two ad rows
        Server.waitFor(() -> list.getAdapter().getItemCount() == 22 && list.getChildCount() > 0);
        assertEquals("Tone Library", ((Toolbar) folder.findViewById(R.id.toolbar)).getTitle().toString());
        // rows is passed as the failure message too, so a failed check prints the bound titles.
        assertTrue(MainPageTest.rows(list), MainPageTest.rows(list).startsWith("Morning Tone.mp3|Morning Walk.mp3|"));
        // Reaching the end loads the next page. The count grows from 22 to 23 (one more file, no
        // new ad row), and Late Night Loop.mp3 shows once position 22 is bound.
        MainPageTest.scrollToEnd(list);
        Server.waitFor(() -> list.getAdapter().getItemCount() == 23);
        list.scrollToPosition(22);
        Server.waitFor(() -> MainPageTest.rows(list).endsWith("Late Night Loop.mp3|"));
    }

    @Test
    public void emptyFolderListsNothingAndUnknownFolderShowsTheServerMessage() throws Exception {
        Folder empty = open("d3em");
        // This waits on the progress bar because an empty folder binds no rows that could be
        // waited on.
        Server.waitFor(() -> empty.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Empty Crate", ((Toolbar) empty.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertNull(ShadowToast.getTextOfLatestToast());

        open("nope");
        Server.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast puts the server's message and the HTTP code on two lines.
        assertEquals("folder not found\nCode : 404", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileThatIsNotAudioIsRefused() throws Exception {
        Folder folder = open("d2ec");
        RecyclerView list = folder.findViewById(R.id.recyclerView);
        // Four rows are bound, and the file at index 3 is the one that is not audio.
        Server.waitFor(() -> list.getChildCount() == 4);
        list.getChildAt(3).findViewById(R.id.content).performClick();
        assertEquals(folder.getString(R.string.not_music), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(folder).getNextStartedActivity());
    }
}

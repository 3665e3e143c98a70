/*
 * Robolectric tests of MainPage. They cover the most-downloaded MP3 list, paged with ad rows and
 * extended when the list is scrolled to its end, and the ghost mode that runs one fixed query.
 * They also cover the offline notice and the navigation drawer, whose exit item stops unfinished
 * downloads and finishes the screen. rows and scrollToEnd are also used by FolderTest.
 */
package com.dalravik.music4shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The titles of the bound rows, "ads" for an ad row. */
    static String rows(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only the children the list has laid out are read, not the whole adapter, so the text
            // covers the rows currently on screen.
            out.append(row.findViewById(R.id.ads).getVisibility() == View.VISIBLE ? "ads"
                    : ((TextView) row.findViewById(R.id.title)).getText()).append('|');
        }
        return out.toString();
    }

    /** Scrolls the list to its end and lets it settle, as a user's fling ends. */
    static void scrollToEnd(RecyclerView list) throws Exception {
        // scrollToPosition does not report an end of scrolling when the state is already idle. The
        // idle state is therefore dispatched directly, so the scroll listeners that load the next
        // page run as they would after a real fling.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Server.waitFor(() -> true);
        Server.call(list, "dispatchOnScrollStateChanged", RecyclerView.SCROLL_STATE_IDLE);
    }

    private MainPage open() {
        return Robolectric.buildActivity(MainPage.class).setup().get();
    }

    @Test
    public void mostDownloadedMp3PagedWithAdRowsAndNextPageOnScroll() throws Exception {
        Server.signIn();
        MainPage main = open();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        Server.waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        // 20 files, an ad row after the 10th (row 10) and after row 19 (row 20)
        assertEquals(22, list.getAdapter().getItemCount());
        assertTrue(rows(list), rows(list).startsWith("Golden Hour.mp3|Sunset Loop.mp3|River Song.mp3|"));
        list.scrollToPosition(10);
        Server.waitFor(() -> true);
        assertTrue(rows(list), rows(list).contains("|ads|"));

        scrollToEnd(list);
        // 22 rows are 20 files and 2 ad rows. After the first scroll to the end the count is 26:
        // four more files and no third ad row. The second scroll finds nothing more, and the
        // progress bar hides.
        Server.waitFor(() -> list.getAdapter().getItemCount() == 26);
        scrollToEnd(list);
        Server.waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // 24 mp3 files in all; the jpg is never listed
        assertEquals(26, list.getAdapter().getItemCount());
        assertTrue(rows(list), rows(list).endsWith("Forest Walk.mp3|"));
    }

    @Test
    public void ghostModeLoadsOnlyTheFixedQueryFirstPage() throws Exception {
        Server.signIn();
        // Committed before the activity is built, so the screen reads ghost mode when it is
        // created.
        new Preference(app).editor().putBoolean("isGhost", true).commit();
        MainPage main = open();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        Server.waitFor(() -> list.getChildCount() > 0);
        assertEquals("tone", app.getString(R.string.ghost_query));
        // Six rows in ghost mode, and every title contains Tone. After scrolling to the end the
        // progress bar stays hidden, so no further page is loading.
        assertEquals(6, list.getAdapter().getItemCount());
        for (String title : rows(list).split("\\|")) {
            assertTrue(title, title.contains("Tone"));
        }
        scrollToEnd(list);
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void offlineShowsOnlyTheConnectionNotice() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the screen shows the connection view and never sets an
        // adapter on the list.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainPage main = open();
        assertEquals(View.VISIBLE, main.findViewById(R.id.connection).getVisibility());
        assertNull(((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter());
    }

    @Test
    public void drawerOpensScreensAndExitStopsUnfinishedDownloads() throws Exception {
        Server.signIn();
        MainPage main = open();
        NavigationView drawer = main.findViewById(R.id.navigationView);
        Class<?>[] screens = {Download.class, MainPlaylist.class, Setting.class, Promote.class};
        for (int i = 0; i < screens.length; i++) {
            // Menu item ids 0 to 3 open the four screens in this order. performIdentifierAction
            // returns true when the item is found and handled.
            assertTrue(drawer.getMenu().performIdentifierAction(i, 0));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        DownloadDB db = new DownloadDB(app);
        db.add("f01ab", "Morning Tone.mp3", "u1", "/tmp", false, 8255L, "", "audio/mpeg");
        db.updateState("f01ab", DownloadServices.DOWNLOAD_RUNNING);
        db.add("f03ef", "Evening Tone.mp3", "u2", "/tmp", false, 12225L, "", "audio/mpeg");
        db.updateState("f03ef", DownloadServices.DOWNLOAD_FINISH);
        // Item id 4 is exit. With one RUNNING row and one FINISHED row, exactly one stop request
        // is recorded, for the running id, and the activity finishes.
        drawer.getMenu().performIdentifierAction(4, 0);

        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(DownloadServices.DOWNLOAD_STOP, stop.getAction());
        assertEquals(DownloadServices.class.getName(), stop.getComponent().getClassName());
        assertEquals("f01ab", stop.getStringExtra("fileID"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(main.isFinishing());
    }
}

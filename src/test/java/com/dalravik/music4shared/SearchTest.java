/*
 * Robolectric tests for the Search screen against the test server after sign-in. The screen holds
 * two tabs, one for file search and one for web search. The tests check that the toolbar starts
 * the screen with the query, how rows in each tab open a folder, the file details or the player,
 * and that non-audio files are refused. They also check paging on scroll and the spelling offer,
 * including one that arrives after the screen is destroyed. A last test checks that an image load
 * finishing late never overwrites a holder that has been rebound. The row helper scrolls one
 * position at a time, idling the looper after each, until a bound child shows the wanted title.
 */
package com.dalravik.music4shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static Search open(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Search.class).putExtra("query", query);
        return Robolectric.buildActivity(Search.class, intent).setup().get();
    }

    /** The list of the search tab at position (0 = file search, 1 = web search). */
    private static RecyclerView list(Search search, int position) {
        // The fragment manager's list order is taken as the tab order.
        Fragment tab = search.getSupportFragmentManager().getFragments().get(position);
        return tab.getView().findViewById(R.id.recyclerView);
    }

    /** The row with this title, scrolled into view. */
    private static View row(RecyclerView list, String title) {
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            // A condition that is already true idles the main looper once, so the scrolled rows
            // are bound before they are searched.
            Server.waitFor(() -> true);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // contentEquals compares the title with the CharSequence shown, whatever its type.
                if (title.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
                    return row;
                }
            }
        }
        // No position, once scrolled into view, showed this title.
        throw new AssertionError(title + " not listed");
    }

    @Test
    public void toolbarSearchOpensBothTabsAndWebResultsOpenFileAndFolder() throws Exception {
        Server.signIn();
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        // This idles once so the main page finishes its start and its toolbar menu exists.
        Server.waitFor(() -> true);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView field = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // Passing true submits the query, and that submit starts Search from the main page.
        field.setQuery("tone", true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Search.class.getName(), intent.getComponent().getClassName());
        assertEquals("tone", intent.getStringExtra("query"));

        Search search = Robolectric.buildActivity(Search.class, intent).setup().get();
        TabLayout tabs = search.findViewById(R.id.tabLayout);
        assertEquals("Files", tabs.getTabAt(0).getText());
        assertEquals("Web", tabs.getTabAt(1).getText());
        RecyclerView files = list(search, 0);
        RecyclerView web = list(search, 1);
        // The check waits for both tabs to reach their full counts and for the files list to lay
        // out rows, so the order check below has bound views.
        Server.waitFor(() -> files.getAdapter().getItemCount() == 6 && web.getAdapter().getItemCount() == 7 && files.getChildCount() > 1);
        // The joined row titles are also the failure message, so a wrong order shows the whole
        // list.
        assertTrue(MainPageTest.rows(files), MainPageTest.rows(files).startsWith("Piano Tone Study.mp3|Calm Tone Loop.mp3|"));

        // A folder result opens Folder with the folder id.
        row(web, "Tone Library").findViewById(R.id.content).performClick();
        intent = shadowOf(search).getNextStartedActivity();
        assertEquals(Folder.class.getName(), intent.getComponent().getClassName());
        assertEquals("d1tl", intent.getStringExtra("folderID"));
        // For a file result, the content area opens the details with "fileID" and the thumbnail
        // opens the player with "fileId".
        row(web, "Deep Bass Tone.mp3").findViewById(R.id.content).performClick();
        intent = shadowOf(search).getNextStartedActivity();
        assertEquals(ViewMusic.class.getName(), intent.getComponent().getClassName());
        assertEquals("f09qr", intent.getStringExtra("fileID"));
        row(web, "Deep Bass Tone.mp3").findViewById(R.id.thumb).performClick();
        intent = shadowOf(search).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals("f09qr", intent.getStringExtra("fileId"));
    }

    @Test
    public void aFileThatIsNotAudioIsRefusedInBothTabs() throws Exception {
        Server.signIn();
        Search search = open("evening");
        RecyclerView files = list(search, 0);
        RecyclerView web = list(search, 1);
        Server.waitFor(() -> files.getAdapter().getItemCount() == 2 && web.getAdapter().getItemCount() == 3);
        // The same photo row is tapped in each tab, and the toast is cleared per tab so that a
        // toast from the first tab cannot pass the second.
        for (RecyclerView tab : new RecyclerView[]{files, web}) {
            ShadowToast.reset();
            row(tab, "Evening Cover Photo.jpg").findViewById(R.id.content).performClick();
            assertEquals(search.getString(R.string.not_music), ShadowToast.getTextOfLatestToast());
            // The refused tap starts nothing.
            assertNull(shadowOf(search).getNextStartedActivity());
        }
    }

    @Test
    public void fileSearchLoadsTheNextPageOnScroll() throws Exception {
        Server.signIn();
        Search search = open("mp3");
        RecyclerView files = list(search, 0);
        // The first page fills the file tab with 22 adapter items before the scroll.
        Server.waitFor(() -> files.getAdapter().getItemCount() == 22);
        MainPageTest.scrollToEnd(files);
        // 24 files named *.mp3 and two ad rows
        Server.waitFor(() -> files.getAdapter().getItemCount() == 26);
    }

    @Test
    public void spellingOfferYesReopensSearchWithTheCorrectedQuery() throws Exception {
        Server.signIn();
        Search search = open("mornin");
        // The offer comes back from the network, so the test waits until a dialog exists.
        Server.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Did you mean \"morning\"?", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // button1 is the dialog's positive button.
        offer.findViewById(android.R.id.button1).performClick();
        Server.waitFor(() -> true);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(Search.class.getName(), intent.getComponent().getClassName());
        assertEquals("morning", intent.getStringExtra("query"));
        // Search ends itself once the new Search with the corrected query is started.
        assertTrue(search.isFinishing());
    }

    @Test
    public void aSpellingOfferThatArrivesAfterSearchIsClosedIsDropped() throws Exception {
        Server.signIn();
        // The dialog left by sign-in is held, so the test can later show that nothing newer
        // appeared.
        Dialog licence = ShadowDialog.getLatestDialog();
        String standIn = Server.start();
        // Hands every call on to the stand-in server, holding the web search until Search is gone.
        CountDownLatch closed = new CountDownLatch(1);
        // Port 0 lets the system pick a free port for the relay server.
        HttpServer late = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        late.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().contains("customsearch")) {
                    closed.await();
                }
                // The same path and query are fetched from the test server and sent back
                // unchanged.
                byte[] reply = new URL(standIn + exchange.getRequestURI()).openStream().readAllBytes();
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            } catch (IOException | InterruptedException e) {
                // A length of -1 sends the 500 status with no body.
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        late.start();
        try {
            // The "server" property points the app at the relay for this Search only.
            System.setProperty("server", "http://127.0.0.1:" + late.getAddress().getPort());
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), Search.class).putExtra("query", "mornin");
            ActivityController<Search> search = Robolectric.buildActivity(Search.class, intent).setup();
            RecyclerView web = list(search.get(), 1);
            // The activity is fully destroyed before the held web search is let through.
            search.pause().stop().destroy();
            closed.countDown();
            // The web list still fills, which shows the late reply was handled.
            Server.waitFor(() -> web.getAdapter().getItemCount() > 0);
            // The latest dialog is still the one from sign-in, so no spelling offer was shown on
            // the dead screen.
            assertSame(licence, ShadowDialog.getLatestDialog());
        } finally {
            late.stop(0);
            // Because the server already exists, start only points the "server" property back at
            // it.
            Server.start();
        }
    }

    @Test
    public void aWebRowWithoutImageKeepsItsTileWhenTheHoldersEarlierImageArrives() throws Exception {
        String server = Server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GSearchAdapter adapter = new GSearchAdapter(activity, new AdSakti(activity));
        String image = "{id:content,titleNoFormatting:A,richSnippet:{cseImage:{src:'" + server + "/files/thumb_green.png?recycled'}}}";
        adapter.add(new JSONObject(image).put("unescapedUrl", "http://www.4shared.com/mp3/f01ab/a.html"), "a");
        adapter.add(new JSONObject("{id:content,titleNoFormatting:B,unescapedUrl:'http://www.4shared.com/mp3/f03ef/b.html'}"), "b");
        FrameLayout parent = new FrameLayout(activity);
        // Two holders are made, and the first one is bound to the image row and then rebound to
        // the row without an image, while its image request is still pending.
        GSearchAdapter.ViewHolder recycled = adapter.onCreateViewHolder(parent, 0);
        GSearchAdapter.ViewHolder other = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(recycled, 0);
        adapter.onBindViewHolder(other, 0);
        adapter.onBindViewHolder(recycled, 1);
        ImageView tile = recycled.itemView.findViewById(R.id.thumb);
        // This is the tile as the row without an image left it, taken before any image arrives.
        Drawable own = tile.getDrawable();
        ImageView loading = other.itemView.findViewById(R.id.thumb);

        // Both holders asked for the same image, which reaches every waiting view at once.
        Server.waitFor(() -> loading.getDrawable() instanceof BitmapDrawable);
        // The rebound holder keeps its own drawable, even though its earlier request has now been
        // answered.
        assertSame(own, tile.getDrawable());
    }
}

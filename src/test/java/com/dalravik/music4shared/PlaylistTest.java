/*
 * Robolectric tests for the Playlist screen and the track tables behind it. A playlist row is made
 * through MainPlayListDB and its tracks through PlaylistDB, and the screen is then opened with
 * that id. The tests check that tracks are listed, that a row's parts start the player or the file
 * details, that play-all starts the player for the whole playlist, and that delete removes the
 * track from both the list and the table. A last test calls each database's onUpgrade and checks
 * that adding and counting still work afterwards.
 */
package com.dalravik.music4shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application is the context for every database here, and shadowOf(app) yields
     * the activities started from the rows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new playlist with the title; returns its id. */
    static int playlist(String title) {
        // The id is found by searching the list for the title, so if two rows share a title the
        // first one listed wins.
        MainPlayListDB db = new MainPlayListDB(RuntimeEnvironment.getApplication());
        db.add(title, "");
        for (HashMap<String, String> row : db.list()) {
            if (row.get("title").equals(title)) {
                return Integer.parseInt(row.get("id"));
            }
        }
        // This is reached only when the add left no row with this title.
        throw new AssertionError(title);
    }

    private static Playlist open(int id) {
        // The id goes in as a String extra, the same form the play-all intent later carries back.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Playlist.class).putExtra("playlistId", String.valueOf(id));
        Playlist activity = Robolectric.buildActivity(Playlist.class, intent).setup().get();
        // Tasks posted to the main looper during setup run here, so callers see the screen after
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(Playlist activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /** The play-all button: the rows hold views with its id too, so it is found beside the list. */
    private static View playAll(Playlist activity) {
        // The list and the button share a parent, and the first FloatingActionButton child found
        // there is taken.
        ViewGroup frame = (ViewGroup) list(activity).getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof FloatingActionButton) {
                return frame.getChildAt(i);
            }
        }
        throw new AssertionError("no play-all button");
    }

    private static View row(Playlist activity, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // pending looper work runs first, for example after a delete.
        shadowOf(Looper.getMainLooper()).idle();
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void tracksListedOpenedPlayedAndRemoved() {
        int id = playlist("Road");
        PlaylistDB db = new PlaylistDB(app);
        // Only the first track has a thumbnail URL, so the player intent below can be checked for
        // it.
        db.add(id, "f01ab", "Morning Tone.mp3", "http://127.0.0.1/thumb.png");
        db.add(id, "f03ef", "Evening Tone.mp3", "");
        Playlist activity = open(id);

        assertEquals(2, list(activity).getAdapter().getItemCount());
        View first = row(activity, 0);
        assertEquals("Morning Tone.mp3", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // The info line of a row shows the file id.
        assertEquals("f01ab", ((TextView) first.findViewById(R.id.info)).getText().toString());

        first.findViewById(R.id.thumb).performClick();
        Intent one = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), one.getComponent().getClassName());
        // The player takes the file id under "fileId", while the details screen below reads
        // "fileID".
        assertEquals("f01ab", one.getStringExtra("fileId"));
        assertEquals("Morning Tone.mp3", one.getStringExtra("title"));
        assertEquals("http://127.0.0.1/thumb.png", one.getStringExtra("thumbnailUrl"));

        first.findViewById(R.id.cardView).performClick();
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewMusic.class.getName(), info.getComponent().getClassName());
        assertEquals("f01ab", info.getStringExtra("fileID"));

        playAll(activity).performClick();
        Intent all = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), all.getComponent().getClassName());
        assertEquals(String.valueOf(id), all.getStringExtra("playlistId"));

        // The delete is checked in three places: the adapter shrinks from 2 to 1, the old second
        // track moves to position 0, and the table's count for this playlist drops to 1.
        first.findViewById(R.id.delete).performClick();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("Evening Tone.mp3", ((TextView) row(activity, 0).findViewById(R.id.title)).getText().toString());
        assertEquals(1, db.count(id));
    }

    @Test
    public void removingATrackKeepsItInOtherPlaylistsAndAnEmptyListPlaysNothing() {
        // The same file id is stored in two playlists, so a delete in one must be scoped to its
        // playlist id.
        int road = playlist("Road");
        int night = playlist("Night");
        PlaylistDB db = new PlaylistDB(app);
        db.add(road, "f01ab", "Morning Tone.mp3", "");
        db.add(night, "f01ab", "Morning Tone.mp3", "");

        Playlist activity = open(road);
        row(activity, 0).findViewById(R.id.delete).performClick();

        assertEquals(0, db.count(road));
        assertTrue(db.exists("f01ab", night));
        // With the playlist now empty, play-all starts no activity, so the next started activity
        // is null.
        playAll(activity).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void everyTableIsMadeAnewWhenTheDatabaseVersionIsRaised() {
        DownloadDB downloads = new DownloadDB(app);
        // Each onUpgrade from version 1 to 2 is followed by one add and a count of exactly 1,
        // which shows the table is usable again and holds only the new row.
        downloads.onUpgrade(downloads.getWritableDatabase(), 1, 2);
        downloads.add("f01ab", "Morning Tone.mp3", "", "", false, 8255L, "", "audio/mpeg");
        assertEquals(1, downloads.count());
        MainPlayListDB playlists = new MainPlayListDB(app);
        playlists.onUpgrade(playlists.getWritableDatabase(), 1, 2);
        // The playlist is made after MainPlayListDB's upgrade, so its id comes from the remade
        // table.
        int id = playlist("Road");
        PlaylistDB tracks = new PlaylistDB(app);
        tracks.onUpgrade(tracks.getWritableDatabase(), 1, 2);
        tracks.add(id, "f01ab", "Morning Tone.mp3", "");
        assertEquals(1, tracks.count(id));
    }
}

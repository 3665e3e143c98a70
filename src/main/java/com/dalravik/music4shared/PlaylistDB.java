/*
 * Keeps playlist membership in SQLite as one table whose rows link a numeric playlistId to a
 * track's fileID, title and thumb. Nothing in the schema stops duplicates; exists reports whether
 * a pair is already stored, and add inserts without checking. list and playlist return rows as
 * HashMaps of strings keyed id, fileID, title and thumb, with list in no stated order and playlist
 * ordered by id or at random. Each method gets its database from SQLiteOpenHelper, which caches
 * the open connection.
 */
package com.dalravik.music4shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaylistDB extends SQLiteOpenHelper {

    /**
     * Schema version; onUpgrade runs when this is larger than the version stored on the device.
     */
    private static final int VERSION = 1;

    public PlaylistDB(Context context) {
        // The file name follows the package, e.g. "com.dalravik.music4shared_playlistDB.db".
        super(context, context.getApplicationContext().getPackageName() + "_playlistDB.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is AUTOINCREMENT, so ids keep rising and are not reused; sorting by id therefore
        // gives insertion order.
        String playlist = "CREATE TABLE playlist(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "playlistId INTEGER," +
                "fileID TEXT," +
                "title TEXT," +
                "thumb TEXT)";

        db.execSQL(playlist);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising VERSION drops the table with every stored playlist row, then makes it anew.
        db.execSQL("DROP TABLE IF EXISTS playlist");
        onCreate(db);
    }

    /**
     * add does not check for an existing row; exists tells whether the fileID is already in this
     * playlist.
     */
    public boolean add(int playlistId, String fileID, String title, String thumb) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("playlistId", playlistId);
            values.put("fileID", fileID);
            values.put("title", title);
            values.put("thumb", thumb);
            // insert data ke database
            db.insert("playlist", null, values);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean exists(String fileID, int playlistId) {
        // fileID is bound as a parameter, while playlistId is written in quotes; the INTEGER
        // column converts '5' to 5 before comparing, so playlistId 5 matches rows stored with 5.
        String query = "SELECT id FROM playlist WHERE playlistId = '" + playlistId + "' AND fileID = ? LIMIT 1";

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, new String[]{fileID});

            // With LIMIT 1, moveToFirst is true exactly when at least one matching row exists.
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Counts by fetching the matching ids and reading getCount; a playlist with no rows gives 0.
     */
    public int count(int playlistId) {
        String selectQuery = "SELECT id FROM playlist WHERE playlistId = '" + playlistId + "'";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(selectQuery, null);
            return cursor != null ? cursor.getCount() : 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


    }

    /**
     * Removes the fileID from this playlist only; other playlists keep it.
     */
    public void delete(String fileID, int playlistId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String DELETE_TABLE = " DELETE" +
                " FROM playlist" +
                " WHERE" +
                " playlistId = ? AND fileID = ?";
        // Removes every row with this pair, so a fileID added twice to one playlist disappears
        // completely.
        db.execSQL(DELETE_TABLE, new Object[]{playlistId, fileID});
    }

    /**
     * Takes the id as a String, unlike the other methods; the bound text such as "7" is converted
     * by the INTEGER column and matches rows stored with 7.
     */
    public void deletePlaylist(String playlistId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String DELETE_TABLE = " DELETE" +
                " FROM playlist" +
                " WHERE" +
                " playlistId = ?";
        db.execSQL(DELETE_TABLE, new Object[]{playlistId});
    }

    /**
     * No ORDER BY is given, so the row order is whatever SQLite returns.
     */
    public ArrayList<HashMap<String, String>> list(int playlistId) {
        String selectQuery = "SELECT * FROM playlist WHERE playlistId = '" + playlistId + "'";

        SQLiteDatabase db = getReadableDatabase();

        // looping semua data dan masukkan ke array list
        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        Cursor c = null;
        try {
            c = db.rawQuery(selectQuery, null);
            // moveToFirst is false for a playlist with no rows, so the caller gets an empty list,
            // never null.
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    HashMap<String, String> item = new HashMap<>();
                    // The integer id is read with getString, so every map value, id included, is
                    // text.
                    item.put("id", c.getString(c.getColumnIndex("id")));
                    item.put("fileID", c.getString(c.getColumnIndex("fileID")));
                    item.put("title", c.getString(c.getColumnIndex("title")));
                    item.put("thumb", c.getString(c.getColumnIndex("thumb")));

                    // menambahkan data ke array list
                    list.add(item);
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return list;
    }

    public ArrayList<HashMap<String, String>> playlist(int playlistId, boolean shuffle) {
        // For playlistId 3 and shuffle false this builds "... WHERE playlistId = '3'ORDER BY id
        // ASC", which is insertion order; with shuffle true, random() gives a new order on each
        // call.
        String selectQuery = "SELECT * FROM playlist WHERE playlistId = '" + playlistId + "'ORDER BY " + (shuffle ? "random()" : "id ASC");

        SQLiteDatabase db = getReadableDatabase();

        // looping semua data dan masukkan ke array list
        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        Cursor c = null;
        try {
            c = db.rawQuery(selectQuery, null);
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    HashMap<String, String> item = new HashMap<>();
                    item.put("id", c.getString(c.getColumnIndex("id")));
                    item.put("fileID", c.getString(c.getColumnIndex("fileID")));
                    item.put("title", c.getString(c.getColumnIndex("title")));
                    item.put("thumb", c.getString(c.getColumnIndex("thumb")));

                    // menambahkan data ke array list
                    list.add(item);
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }


        return list;
    }

}

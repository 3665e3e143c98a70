/*
 * Keeps rows of id, title and thumb in the SQLite table mainplaylist, opened through
 * SQLiteOpenHelper. The helper creates the table with an auto-numbered id on first open and, on a
 * version bump, drops and recreates it, discarding all rows. Callers add rows by title, check
 * titles with exists, read or change a row's title and thumb by its id, delete by id and list all
 * rows sorted by title.
 */
package com.dalravik.music4shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class MainPlayListDB extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade, which drops the table and every saved row.
     */
    private static final int VERSION = 1;

    public MainPlayListDB(Context context) {
        // The file name is built from the application's package name, so each package gets its own
        // database file.
        super(context, context.getApplicationContext().getPackageName() + "_mainplaylistDB.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String CREATE_MAINPLAYLIST = "CREATE TABLE mainplaylist(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "title TEXT,thumb TEXT)";
        sqLiteDatabase.execSQL(CREATE_MAINPLAYLIST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        String DROP = "DROP TABLE IF EXISTS mainplaylist";
        sqLiteDatabase.execSQL(DROP);
        onCreate(sqLiteDatabase);
    }

    /**
     * Always inserts a new row, even when the title already exists, so callers wanting unique
     * titles must check exists first; returns false only when a SQLException is thrown.
     */
    public boolean add(String title, String thumb) {
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("title", title);
            contentValues.put("thumb", thumb);
            sqLiteDatabase.insert("mainplaylist", null, contentValues);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches the title exactly with SQLite's default comparison; a null title becomes the text
     * null through String.valueOf, so it searches for that literal.
     */
    public boolean exists(String title) {
        String query = "SELECT id FROM mainplaylist WHERE title = ? LIMIT 1";
        boolean result = false;
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(title)});
            if (cursor != null) {
                result = cursor.moveToFirst();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Deleting an id that is not present changes nothing and reports nothing.
     */
    public void delete(String id) {
        String query = "DELETE FROM mainplaylist WHERE id = ?";
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.execSQL(query, new Object[]{String.valueOf(id)});
    }

    public int count() {
        int count = 0;
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        try {
            // The long row count from queryNumEntries is narrowed to int; 0 is returned if the
            // query throws.
            count = (int) DatabaseUtils.queryNumEntries(sqLiteDatabase, "mainplaylist");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns null when no row has this id; the finally block closes the cursor even on the early
     * return.
     */
    public String getThumb(int id) {
        String query = "SELECT thumb FROM mainplaylist WHERE id = '" + id + "' LIMIT 1";
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex("thumb"));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A null thumb is stored as the text null because of String.valueOf.
     */
    public void updateThumb(int id, String thumb) {
        String query = "UPDATE mainplaylist SET thumb = ? WHERE id = '" + id + "'";
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.execSQL(query, new Object[]{String.valueOf(thumb)});
    }

    /**
     * Returns null when no row has this id; the cursor is closed in finally as in getThumb.
     */
    public String getTitle(int id) {
        String query = "SELECT title FROM mainplaylist WHERE id = '" + id + "' LIMIT 1";
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex("title"));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A null title is stored as the text null because of String.valueOf.
     */
    public void updateTitle(int id, String title) {
        String query = "UPDATE mainplaylist SET title = ? WHERE id = '" + id + "'";
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.execSQL(query, new Object[]{String.valueOf(title)});
    }

    /**
     * Returns every row as a map of id, title and thumb strings ordered by title; an empty table
     * gives an empty list, never null.
     */
    public ArrayList<HashMap<String, String>> list() {
        String query = "SELECT * FROM mainplaylist ORDER BY title ASC";
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        ArrayList<HashMap<String, String>> arHashMaps = new ArrayList<HashMap<String, String>>();
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("id", cursor.getString(cursor.getColumnIndex("id")));
                        hashMap.put("title", cursor.getString(cursor.getColumnIndex("title")));
                        hashMap.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
                        arHashMaps.add(hashMap);
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return arHashMaps;
    }
}

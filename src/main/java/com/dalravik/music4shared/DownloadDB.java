/*
 * Keeps one SQLite table of download records, looked up by a fileId string, with the autoincrement
 * id giving insertion order. A caller inserts a row with add and then changes it over the
 * download's life through updateSize and updateState. The row is read back through exists, data,
 * state, downloadList and stopList. stopList picks rows by comparing state with
 * DownloadServices.DOWNLOAD_FINISH, so it depends on the same state strings that updateState
 * writes. Each query method closes its cursor in a finally block, so the cursor is released even
 * when the query throws.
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

public class DownloadDB extends SQLiteOpenHelper {

    public DownloadDB(Context context)
    {
        // The database file name comes from the package name, for example
        // "com.dalravik.music4shared_downloadDB.db".
        super(context, context.getApplicationContext().getPackageName() + "_downloadDB.db", null, VERSION);
    }
    /**
     * Passed to the helper's constructor; the helper compares it with the version stored in the
     * database file to decide whether onUpgrade runs.
     */
    private static final int VERSION = 1;

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // fileId has no UNIQUE constraint, so the same fileId can appear in several rows. add
        // never sets state or msg, so both stay NULL until updateState writes them. isUri is kept
        // as 0 or 1.
        String sql = "CREATE TABLE download(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "fileId TEXT," +
                "fileName TEXT," +
                "downloadUrl TEXT," +
                "savePath TEXT," +
                "isUri INTEGER DEFAULT 0," +
                "size INTEGER," +
                "thumb TEXT," +
                "mimeType TEXT," +
                "state TEXT," +
                "msg TEXT)";
        // Runs once, when the database file does not exist yet.
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when VERSION is raised above the stored version. It drops the download table
        // together with every saved row and makes it anew, empty.
        db.execSQL("DROP TABLE IF EXISTS download");
        onCreate(db);
    }

    /**
     * A null size is stored as SQL NULL. isUri is written as 1 for true and 0 for false. The
     * method returns false only when an SQLException is caught.
     */
    public boolean add(String fileId, String fileName, String downloadUrl, String savePath,
                  boolean isUri, Long size, String thumb, String mimeType)
    {
        try
        {
            SQLiteDatabase db = getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("fileId", fileId);
            cv.put("fileName", fileName);
            cv.put("downloadUrl", downloadUrl);
            cv.put("savePath", savePath);
            cv.put("isUri", (isUri) ? 1 : 0);
            cv.put("size", size);
            cv.put("thumb", thumb);
            cv.put("mimeType", mimeType);

            db.insert("download", null, cv);
            return true;
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public boolean exists(String fileId)
    {
        // LIMIT 1 is enough because only the presence of a row matters.
        String sql = "SELECT id FROM download WHERE fileId = ? LIMIT 1";
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try
        {
            c = db.rawQuery(sql, new String[]{fileId});
            // moveToFirst is false on an empty result, so a missing fileId gives false.
            return(c != null && c.moveToFirst());
        }
        finally
        {
            if(c != null) c.close();
        }
    }

    /**
     * Gives an empty map when no row matches. Every value is read as text, so isUri comes back as
     * "1" or "0" and size as a decimal string. The map has no fileId or msg key.
     */
    public HashMap<String, String> data(String fileId)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        HashMap<String, String> map = new HashMap<>();
        try
        {
            c = db.rawQuery("SELECT * FROM download WHERE fileId= ?", new String[]{fileId});
            if(c != null && c.moveToFirst()) {
                map.put("downloadUrl", c.getString(c.getColumnIndex("downloadUrl")));
                map.put("fileName", c.getString(c.getColumnIndex("fileName")));
                map.put("savePath", c.getString(c.getColumnIndex("savePath")));
                map.put("isUri", c.getString(c.getColumnIndex("isUri")));
                map.put("size", c.getString(c.getColumnIndex("size")));
                map.put("mimeType", c.getString(c.getColumnIndex("mimeType")));
                map.put("state", c.getString(c.getColumnIndex("state")));
                map.put("thumb", c.getString(c.getColumnIndex("thumb")));
            }
        }
        finally
        {
            if(c != null) c.close();
        }

        return map;
    }

    public void updateSize(String fileId, long size)
    {
        String sql = "UPDATE download SET size = ? WHERE fileId = ?";
        SQLiteDatabase db = getWritableDatabase();
        // If no row has this fileId, the update changes nothing and raises no error.
        db.execSQL(sql, new Object[]{size, fileId});
    }

    public void updateState(String fileId, String state)
    {
        String sql = "UPDATE download SET state = ? WHERE fileId = ?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql, new Object[]{state, fileId});
    }

    /**
     * Same as the two-argument overload, but also stores msg in the same statement.
     */
    public void updateState(String fileId, String state, String msg)
    {
        String sql = "UPDATE download SET state = ?, msg = ? WHERE fileId = ?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql, new Object[]{state, msg, fileId});
    }

    /**
     * The DELETE removes every row with this fileId, not just the first.
     */
    public void delete(String fileId)
    {
        if(exists(fileId))
        {
            String sql = "DELETE FROM download WHERE fileId = ?";
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(sql, new Object[]{fileId});
        }
    }

    /**
     * Returns null in two cases: when no row matches, and when the row's state is still NULL
     * because updateState was never called for it.
     */
    public String state(String fileId)
    {
        String sql = "SELECT state FROM download WHERE fileId = ? LIMIT 1";
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try
        {
            c = db.rawQuery(sql, new String[]{fileId});
            if(c != null && c.moveToFirst()) return c.getString(c.getColumnIndex("state"));
        }
        finally
        {
            if(c != null) c.close();
        }

        return null;
    }

    /**
     * Rows come newest first because they are ordered by id DESC. Each map holds fileId and msg
     * but not downloadUrl.
     */
    public ArrayList<HashMap<String, String>> downloadList()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        try
        {
            c = db.rawQuery("SELECT * FROM download ORDER BY id DESC", null);
            if(c != null && c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("fileId", c.getString(c.getColumnIndex("fileId")));
                    map.put("fileName", c.getString(c.getColumnIndex("fileName")));
                    map.put("savePath", c.getString(c.getColumnIndex("savePath")));
                    map.put("isUri", c.getString(c.getColumnIndex("isUri")));
                    map.put("size", c.getString(c.getColumnIndex("size")));
                    map.put("thumb", c.getString(c.getColumnIndex("thumb")));
                    map.put("mimeType", c.getString(c.getColumnIndex("mimeType")));
                    map.put("state", c.getString(c.getColumnIndex("state")));
                    map.put("msg", c.getString(c.getColumnIndex("msg")));

                    data.add(map);
                    c.moveToNext();
                }
            }
        }
        finally
        {
            if(c != null) c.close();
        }
        return data;
    }

    public ArrayList<String> stopList()
    {
        // A row whose state is still NULL is not selected, because in SQL NULL != 'x' is not true.
        // So a row that has been added but never given a state does not appear in this list.
        String sql = "SELECT fileId FROM download WHERE state != '" + DownloadServices.DOWNLOAD_FINISH + "'";
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<String> downloadIDs = new ArrayList<>();
        Cursor c = null;
        try
        {
            c = db.rawQuery(sql, null);
            if(c != null && c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    downloadIDs.add(c.getString(c.getColumnIndex("fileId")));
                    c.moveToNext();
                }
            }
        }
        finally
        {
            if(c != null) c.close();
        }

        return downloadIDs;
    }

    public int count()
    {
        SQLiteDatabase db = getReadableDatabase();
        try{
            // Counts every row in the table, whatever its state.
            return (int) DatabaseUtils.queryNumEntries(db, "download");
        } catch (SQLException se)
        {
            se.printStackTrace();
            return 0;
        }
    }
}

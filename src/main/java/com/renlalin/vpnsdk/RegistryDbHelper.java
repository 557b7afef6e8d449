package com.renlalin.vpnsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Small key/value registry persisted in an application-private sqlite database. Values are looked
 * up and written by name.
 */
public class RegistryDbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "registry.db";
    public static final int DB_VERSION = 1;
    public static final String CREATE_TABLE_SQL = "CREATE TABLE registry (name TEXT PRIMARY KEY, value TEXT)";
    /**
     * Opens registry.db at schema version 1. The table is created on first open by onCreate.
     */
    public RegistryDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is the primary key, so each name holds at most one value.
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No-op: this database has only one version and no migrations.
    }

    /** Returns the stored value for the given name, or null if not present. */
    public synchronized String getValue(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The name is bound as a parameter rather than pasted into the SQL.
        Cursor mCursor = db.rawQuery("SELECT value FROM registry WHERE name = ?", new String[]{name});
        String ret = null;
        try {
            // With no matching row the cursor is empty and ret stays null.
            if (mCursor.moveToFirst()) {
                ret = mCursor.getString(0);
            }
        } catch (Exception ex) {
            Log.d("VPNSDK", "Error while trying to get " + name + " from database");
        }
        finally {
            // Closed in finally so the cursor is released even when reading throws.
            if (!mCursor.isClosed()) {
                mCursor.close();
            }
        }
        db.close();
        return ret;
    }

    /**
     * Stores a key/value pair in the registry on a background thread.
     */
    public void putValue(final String name, final String value) {
        // Runs off the calling thread. Callers get no result, and a failure is only logged. Reads and
        // writes share one connection that each closes, so they take turns on this helper.
        new Thread() {
            public void run() {
                synchronized (RegistryDbHelper.this) { try {
                    SQLiteDatabase db = getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("name", name);
                    values.put("value", value);
                    // Because name is the primary key, replace inserts a new row or overwrites the
                    // existing one.
                    db.replace("registry", null, values);
                    db.close();
                } catch(Exception e) {
                    Log.d("VPNSDK", "Error while trying to write " + name + " to database");
                } }
            }
        }.start();
    }
}

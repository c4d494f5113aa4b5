/*
 * Stand-in for the outside database helper base class (com.database.helper.BaseDatabaseHelper)
 * that SmsDatabase extends: it opens the SQLite file <dir><name> (the app's database.sqlite,
 * copied there at start-up) and reopens it after close.
 */
package com.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class BaseDatabaseHelper {

    private final String path;
    private final SQLiteDatabase.CursorFactory factory;
    private SQLiteDatabase db;

    public BaseDatabaseHelper(Context context, String name, String dir, SQLiteDatabase.CursorFactory factory, int version) {
        this.path = dir + name;
        this.factory = factory;
    }

    /**
     * The open handle, or a new one when none is open; the folder is made when missing.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (db == null || !db.isOpen()) {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            db = SQLiteDatabase.openOrCreateDatabase(file, factory);
        }
        return db;
    }

    public synchronized void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
        db = null;
    }
}

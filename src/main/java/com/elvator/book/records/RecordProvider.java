/*
 * One lazily created helper per process holds the table, and addRecord writes a book's row into
 * it. addRecord is synchronized, so the first call's creation of the helper and each insert run
 * one at a time.
 */
package com.elvator.book.records;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvator.book.interfaces.NetNovelRead;

/**
 * Reading records of online books in records.db: one row per book id with its name, site, the
 * next chapter to read and when it was read.
 */
public class RecordProvider extends SQLiteOpenHelper {
    private static RecordProvider instance;

    private RecordProvider(Context context) {
        // Version 1 with an empty onUpgrade, so raising the version would keep the old table as it
        // is.
        super(context, "records.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE table_records (bookid INTEGER PRIMARY KEY, bookname TEXT, website TEXT, nextchapter INTEGER, last_read INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static synchronized void addRecord(Context context, NetNovelRead book) {
        if (instance == null) {
            // The application context is kept, so the static helper holds no activity.
            instance = new RecordProvider(context.getApplicationContext());
        }
        ContentValues values = new ContentValues();
        values.put("bookid", book.getId());
        values.put("bookname", book.getBookName());
        values.put("website", book.getWebSite());
        values.put("nextchapter", book.getNextChapterIndex());
        // last_read is wall-clock milliseconds since the epoch.
        values.put("last_read", System.currentTimeMillis());
        // bookid is the primary key, so CONFLICT_REPLACE swaps in the new row for a book already
        // recorded: reading it again updates the next chapter and time instead of adding a row.
        instance.getWritableDatabase().insertWithOnConflict("table_records", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}

/*
 * Keeps the bookshelf's SQLite store: book sets and books, bookmarks, per-book notes and chapters,
 * and a per-book voice. Every static method goes through one lazily built helper, made from the
 * first Context passed. getWritableDb also caches one writable handle, and closeDatabase closes
 * that handle and drops both, so the next call reopens the file. A new file is created at the
 * version-3 layout and then runs the same upgrade steps as an existing version-3 file, so both end
 * with the same tables.
 */
package com.elvator.book;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public class BookDatabaseHelper extends SQLiteOpenHelper {
    /**
     * The writable handle cached by getWritableDb; null until first use and again after
     * closeDatabase.
     */
    private static SQLiteDatabase database;
    /**
     * Built on first use by getInstance, which keeps the Context of that first call.
     */
    private static BookDatabaseHelper instance;

    public BookDatabaseHelper(Context context) {
        // Version 5 makes the platform run onUpgrade on older files before handing them out.
        super(context, "bookshelf.db", null, 5);
    }

    public static int clearBookmarks(Context context) {
        // A null selection removes every bookmark; the number of deleted rows is returned.
        return getInstance(context).getWritableDatabase().delete("table_bookmarks", null, null);
    }

    public static int deleteBookmark(Context context, int id) {
        // Returns 1 if the bookmark existed and 0 otherwise, since _id is the primary key.
        return getInstance(context).getWritableDatabase().delete("table_bookmarks", "_id=?", new String[]{String.valueOf(id)});
    }

    public static long addBookmark(Context context, String path, String name, String desc, int startpos) {
        ContentValues values = new ContentValues();
        values.put("bookname", name);
        values.put("bookpath", path);
        values.put("bookmarksdescripsion", desc);
        values.put("readprocess", startpos);
        // Returns the new row id, or -1 if the insert failed; startpos is stored in readprocess.
        return getInstance(context).getWritableDatabase().insert("table_bookmarks", null, values);
    }

    public static Cursor searchBooks(Context context, String keyword) {
        // Matches sets whose name contains keyword anywhere, where % and _ in the keyword act as
        // wildcards. Grouping by setid gives one book row per matching set, and the most recently
        // read set comes first.
        String sql = "select table_books.* from table_bookset," +
                "table_books where table_bookset.setname like ? and " +
                "table_bookset._id = table_books.setid group by table_books.setid " +
                "order by table_bookset.last_readed DESC";
        return getInstance(context).getReadableDatabase().rawQuery(sql, new String[]{"%" + keyword + "%"});
    }

    public static void closeDatabase() {
        SQLiteDatabase db = database;
        if (db != null) {
            db.close();
        }
        database = null;
        instance = null;
    }

    public static void updateVoice(Context context, int bookId, String voice) {
        ContentValues values = new ContentValues();
        values.put("voice", voice);
        // Only the voice column changes; an id with no row updates nothing.
        getInstance(context).getReadableDatabase().update("table_books", values, "_id=" + bookId, null);
    }

    /**
     * A null or empty list does nothing. All rows are inserted in one transaction, and each
     * chapter gets the new row id as its id. If one fails, none is kept and the error is thrown.
     */
    public static void saveChapters(Context context, int bookId, List<Chapter> chapters) {
        if (chapters != null && !chapters.isEmpty()) {
            SQLiteDatabase db = getWritableDb(context);
            SQLiteStatement statement = db.compileStatement("insert into table_chapters(bookid,chapterPos,chapterTitle)values(?,?,?)");
            db.beginTransaction();
            try {
                for (Chapter chapter : chapters) {
                    statement.bindLong(1, bookId);
                    statement.bindLong(2, chapter.getStartPos());
                    statement.bindString(3, chapter.getTitle());
                    // The same statement is rebound for each chapter; executeInsert returns the
                    // new row id, which is narrowed to int.
                    chapter.setId((int) statement.executeInsert());
                }
                db.setTransactionSuccessful();
            } finally {
                // A failed insert or bind rolls the rows back and leaves no transaction open.
                db.endTransaction();
                statement.close();
            }
        }
    }

    /** Removes a book's notes and chapters, so that a book that later takes its id starts without them. */
    public static void deleteBookData(Context context, int bookId) {
        for (String table : new String[]{"table_notes", "table_chapters"}) {
            // Both deletes use the cached handle but run as separate statements, not as one
            // transaction.
            getWritableDb(context).delete(table, "bookid=?", new String[]{String.valueOf(bookId)});
        }
    }

    /** Swaps the notes and chapters of two books whose ids were swapped, so each keeps its own. */
    public static void swapBookData(Context context, int bookId, int otherId) {
        for (String table : new String[]{"table_notes", "table_chapters"}) {
            // One statement per table swaps both ids with no temporary id. For bookId 3 and
            // otherId 7, rows with 3 match the case and become 7, rows with 7 fall to else and
            // become 3, and the where clause leaves other books untouched.
            getWritableDb(context).execSQL("update " + table + " set bookid=case bookid when ? then ? else ? end where bookid in (?,?)",
                    new Object[]{bookId, otherId, bookId, bookId, otherId});
        }
    }

    public static Cursor listBookmarks(Context context) {
        // Newest first, since _id grows with each insert.
        return getInstance(context).getReadableDatabase().query("table_bookmarks", null, null, null, null, null, "_id desc ");
    }

    public static String getVoice(Context context, int bookId) {
        Cursor cursor = getInstance(context).getReadableDatabase().query("table_books", new String[]{"voice"}, "_id=" + bookId, null, null, null, null);
        // The book must have a row, because the first row is read without checking what
        // moveToFirst returned. A voice that was never set comes back as null.
        cursor.moveToFirst();
        String voice = cursor.getString(0);
        cursor.close();
        return voice;
    }

    private static BookDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BookDatabaseHelper(context);
        }
        return instance;
    }

    public static SQLiteDatabase getWritableDb(Context context) {
        if (database == null) {
            database = getInstance(context).getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE table_bookset (_id INTEGER PRIMARY KEY AUTOINCREMENT, setname TEXT, last_readed INTEGER)");
        db.execSQL("CREATE TABLE table_books (_id INTEGER, setid INTEGER, bookname TEXT, bookpath TEXT, readprocess INTEGER, currentpagenumber INTEGER DEFAULT 1, textsize INTEGER DEFAULT 24, encode TEXT)");
        db.execSQL("CREATE TABLE table_bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookname TEXT, bookpath TEXT, readprocess INTEGER, bookmarksdescripsion TEXT)");

        // The three tables above are the version-3 layout, so this adds notes, chapters and the
        // voice column and gives a new file the same schema as an upgraded one.
        onUpgrade(db, 3, 5);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 1 to 4 get their missing tables and then the voice column; other versions are left as they are
        switch (oldVersion) {
            // Cases do not fall through; each one holds every step its version needs.
            case 1:
                db.execSQL("ALTER TABLE table_books ADD COLUMN textsize INTEGER DEFAULT 24");
                db.execSQL("CREATE TABLE table_bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookname TEXT, bookpath TEXT, readprocess INTEGER, bookmarksdescripsion TEXT)");
                db.execSQL("ALTER TABLE table_books ADD COLUMN encode TEXT");
                db.execSQL("CREATE TABLE table_notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookid INTEGER, notePos INTEGER, lenInByte INTEGER, content TEXT)");
                db.execSQL("CREATE TABLE table_chapters (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookid INTEGER, chapterPos INTEGER, chapterTitle TEXT)");
                break;
            case 2:
                db.execSQL("ALTER TABLE table_books ADD COLUMN encode TEXT");
                db.execSQL("CREATE TABLE table_notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookid INTEGER, notePos INTEGER, lenInByte INTEGER, content TEXT)");
                db.execSQL("CREATE TABLE table_chapters (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookid INTEGER, chapterPos INTEGER, chapterTitle TEXT)");
                break;
            case 3:
                db.execSQL("CREATE TABLE table_notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookid INTEGER, notePos INTEGER, lenInByte INTEGER, content TEXT)");
                db.execSQL("CREATE TABLE table_chapters (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookid INTEGER, chapterPos INTEGER, chapterTitle TEXT)");
                break;
            case 4:
                break;
            default:
                return;
        }
        db.execSQL( "ALTER TABLE table_books ADD COLUMN voice VARCHAR(50)");
    }
}

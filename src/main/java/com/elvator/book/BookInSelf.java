/*
 * Implements BookReader for a book stored in the shelf database. checkBookInSelf finds or creates
 * its row, and the reader then reports progress through onPageChange and onComplete, which update
 * both the fields and the row. Notes, tags and chapters are keyed by the book id, bookmarks by the
 * book's path. Every query goes through the shared writable database, using the application
 * context when none is passed.
 */
package com.elvator.book;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvator.book.interfaces.BookReader;
import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.common.MenuEntry;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A book on the shelf: one row of table_books, with its notes, tags, bookmarks and chapters. A
 * local book has no next chapter.
 */
public class BookInSelf extends MenuEntry implements BookReader {
    public final int setid;
    public final int bookid;
    public final String bookname;
    public final String bookpath;
    /**
     * Byte offset of the page start the reader last reported.
     */
    private int readProcess;
    private int currentPageNumber;
    private String encode;
    private int fontsize;
    /**
     * Loaded once from table_chapters; chapter detection appends to this same list.
     */
    private List<Chapter> chapters;

    public BookInSelf(int setid, int bookid, String name, String path, int readProcess, int currentPageNumber,
            String encode, int fontsize) {
        this.setid = setid;
        this.bookid = bookid;
        this.bookname = name;
        this.bookpath = path;
        this.readProcess = readProcess;
        this.currentPageNumber = currentPageNumber;
        this.encode = encode;
        this.fontsize = fontsize;
    }

    private static SQLiteDatabase db(Context context) {
        // A null context falls back to the application, so methods without a context can still
        // reach the database.
        return BookDatabaseHelper.getWritableDb(context != null ? context : BookApplication.getInstance());
    }

    private String[] idArg() {
        return new String[] { String.valueOf(bookid) };
    }

    /**
     * The shelf row with this path; a book not yet on the shelf gets a new set named after the file
     * and a book row, as an import does.
     */
    public static BookInSelf checkBookInSelf(Context context, String path) {
        SQLiteDatabase db = db(context);
        // Newest row first, so when several rows share a path the latest one is used.
        Cursor c = db.query("table_books", null, "bookpath=?", new String[] { path }, null, null, "_id DESC");
        try {
            if (c.moveToFirst()) {
                return new BookInSelf(c.getInt(c.getColumnIndex("setid")), c.getInt(c.getColumnIndex("_id")),
                        c.getString(c.getColumnIndex("bookname")), path, c.getInt(c.getColumnIndex("readprocess")),
                        c.getInt(c.getColumnIndex("currentpagenumber")), c.getString(c.getColumnIndex("encode")),
                        c.getInt(c.getColumnIndex("textsize")));
            }
        } finally {
            c.close();
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        ContentValues values = new ContentValues();
        // The set name is the file name without its extension: "book.txt" gives "book", while a
        // name with no dot or only a leading dot gives an empty name.
        values.put("setname", dot > 0 ? name.substring(0, dot) : "");
        values.put("last_readed", System.currentTimeMillis());
        long setid = db.insert("table_bookset", null, values);
        values.clear();
        values.put("setid", setid);
        values.put("bookname", name);
        values.put("bookpath", path);
        long bookid = db.insert("table_books", null, values);
        values.clear();
        values.put("_id", bookid);
        db.update("table_books", values, "bookpath=?", new String[] { path });
        // A new book starts at offset 0 on page 1, with no encoding chosen and font size 24, the
        // same default as the app's font size setting.
        return new BookInSelf((int) setid, (int) bookid, name, path, 0, 1, null, 24);
    }

    public String getBookpath() {
        return bookpath;
    }

    public void setStartPos(int startPos) {
        this.readProcess = startPos;
    }

    public List<Chapter> getBookChapters() {
        // Read once; later calls return this same list, including what callers appended, and do
        // not see rows added since.
        if (chapters == null) {
            chapters = new ArrayList<Chapter>();
            Cursor c = db(null).query("table_chapters", new String[] { "_id", "chapterPos", "chapterTitle" },
                    "bookid=?", idArg(), null, null, "chapterPos ASC");
            while (c.moveToNext()) {
                chapters.add(new Chapter(c.getInt(0), c.getInt(1), c.getString(2)));
            }
            c.close();
        }
        return chapters;
    }

    /**
     * Notes (with content) or tags (content null) of this book, by ascending position.
     */
    public List<Note> getBookNotes(boolean isNote) {
        // Tags are the rows whose content is null, so the null test alone tells the two kinds
        // apart.
        return queryNotes(null, "bookid=? and content is " + (isNote ? "not null" : "null"), idArg());
    }

    /**
     * The notes that overlap the bytes of text starting at offset.
     */
    public List<Note> getBookNotes(Context context, int offset, String text, String encoding) {
        // The span is measured in bytes of the book's encoding, the same unit as notePos and
        // lenInByte.
        int end = offset + byteLength(text, encoding);
        // A note [notePos, notePos + lenInByte) overlaps [offset, end) when it starts before end
        // and ends after offset; e.g. offset 100 and 20 bytes give end 120, so a note at 110 of
        // length 30 matches and one at 120 does not. The sum has no column affinity, so the bound
        // text argument is cast to compare as a number.
        return queryNotes(context, "bookid=? and content is not null and notePos<? and notePos+lenInByte>CAST(? AS INTEGER)",
                new String[] { String.valueOf(bookid), String.valueOf(end), String.valueOf(offset) });
    }

    public boolean isBookNoteExists(Context context, int offset, String text, String encoding) {
        return !getBookNotes(context, offset, text, encoding).isEmpty();
    }

    private static int byteLength(String text, String encoding) {
        if (text == null) {
            return 0;
        }
        try {
            return text.getBytes(encoding).length;
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name falls back to the platform default charset.
            return text.getBytes().length;
        }
    }

    private List<Note> queryNotes(Context context, String selection, String[] args) {
        List<Note> notes = new ArrayList<Note>();
        Cursor c = db(context).query("table_notes", new String[] { "_id", "notePos", "lenInByte", "content" },
                selection, args, null, null, "notePos ASC");
        while (c.moveToNext()) {
            // Note gets the start and the exclusive end offset, not the length.
            notes.add(new Note(c.getInt(0), c.getInt(1), c.getInt(1) + c.getInt(2), c.getString(3)));
        }
        c.close();
        return notes;
    }

    /**
     * A null content adds a tag.
     */
    public void addBookNote(Context context, int pos, int len, String content) {
        ContentValues values = new ContentValues();
        values.put("bookid", bookid);
        values.put("notePos", pos);
        values.put("lenInByte", len);
        values.put("content", content);
        // Each call inserts a new row; overlapping or repeated notes are not merged.
        db(context).insert("table_notes", null, values);
    }

    public void updateBookNote(Context context, Note note, String content) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        db(context).update("table_notes", values, "_id=?", new String[] { String.valueOf(note.getId()) });
    }

    public void removeBookNote(Context context, Note note) {
        db(context).delete("table_notes", "_id=?", new String[] { String.valueOf(note.getId()) });
    }

    public List<Bookmark> getBookMarks() {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        Cursor c = db(null).query("table_bookmarks", new String[] { "_id", "bookmarksdescripsion", "readprocess" },
                "bookpath=?", new String[] { bookpath }, null, null, "readprocess ASC");
        while (c.moveToNext()) {
            // The book id is passed as text, and the last field is left null.
            bookmarks.add(new Bookmark(c.getInt(0), String.valueOf(bookid), c.getString(1), c.getInt(2), null));
        }
        c.close();
        return bookmarks;
    }

    /**
     * pos is the byte position, page the page number and text the page text, kept as the
     * description.
     */
    @Override
    public void addBookMark(Context context, int pos, int page, String text) {
        // The page number is not stored; the bookmark is saved under this book's path and name.
        BookDatabaseHelper.addBookmark(context, bookpath, bookname, text, pos);
    }

    /**
     * Saves the page, the position and the font size the pages were laid out with (the last
     * argument, the page end, is not stored).
     */
    @Override
    public void onPageChange(Context context, int page, int startPos, int pageEnd) {
        currentPageNumber = page;
        readProcess = startPos;
        // The font size in force now is stored with the page, because a page number only holds for
        // the layout at that size.
        fontsize = BookApplication.getInstance().getFontSize();
        ContentValues values = new ContentValues();
        values.put("currentpagenumber", page);
        values.put("readprocess", startPos);
        values.put("textsize", fontsize);
        db(context).update("table_books", values, "_id=?", idArg());
    }

    @Override
    public void onComplete(Context context, int startPos) {
        // Only the position is updated; the stored page number stays as the last onPageChange left
        // it.
        readProcess = startPos;
        ContentValues values = new ContentValues();
        values.put("readprocess", startPos);
        db(context).update("table_books", values, "_id=?", idArg());
    }

    @Override
    public int getPage() {
        return currentPageNumber;
    }

    @Override
    public int getStartPos() {
        return readProcess;
    }

    @Override
    public int getFontSize() {
        return fontsize;
    }

    @Override
    public String getEncode() {
        return encode;
    }

    @Override
    public void updateEncode(String encode) {
        this.encode = encode;
        ContentValues values = new ContentValues();
        values.put("encode", encode);
        db(null).update("table_books", values, "_id=?", idArg());
    }

    @Override
    public boolean hasNext(Context context) {
        // A local book is a single file, so there is never a next chapter to load.
        return false;
    }

    @Override
    public void next(Context context, ChapterHandler chapterHandler) {
    }

    @Override
    protected String getItem() {
        return bookname;
    }
}

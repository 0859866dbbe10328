/*
 * Checks, under Robolectric, the rules beneath the file explorer and the shelf database. It covers
 * which names each invoke type's filter lets through and the containment check for archive
 * entries. It covers how checkBookInSelf maps a path to one set row and one book row and keeps
 * reading state, and how notes and bookmarks are kept per book and ordered. It also covers which
 * rows and files survive importing books and removing a set. The database is closed before every
 * test, so each test's first shelf call opens it anew and the ids asserted below start at 1.
 */
package com.elvator.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the file and shelf jobs: what the file explorer lists, where archives may write, and the shelf's rows. */
@RunWith(RobolectricTestRunner.class)
public class FilesShelfRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshShelf() {
        BookDatabaseHelper.closeDatabase();
    }

    /**
     * Builds FileExplorer with the InvokeType and Suffix extras and runs it through setup;
     * FileNameFilter is created against this activity, so what it accepts follows these two
     * extras.
     */
    FileExplorer explorer(int invokeType, String suffix) {
        Intent intent = new Intent(app, FileExplorer.class).putExtra("InvokeType", invokeType).putExtra("Suffix", suffix);
        return Robolectric.buildActivity(FileExplorer.class, intent).setup().get();
    }

    @Test
    public void fileFilterOfEachInvokeType() throws Exception {
        File dir = folder.newFolder("card");
        // "b.PDF" shows that extensions match regardless of case, and ".i.txt" is a hidden name
        // that no invoke type lists.
        for (String name : new String[] { "a.txt", "b.PDF", "c.epub", "d.zip", "e.rar", "f.mp3", "g.vcf", "h.dat", ".i.txt" })
            FilesShelfJobsTest.write(new File(dir, name), name);
        // LOST.DIR is never listed while the plain folder "sub" is listed under every invoke type.
        new File(dir, "LOST.DIR").mkdir();
        new File(dir, "sub").mkdir();
        // a.txt is put on the shelf first, and invoke type 2 still lists it, so being on the shelf
        // does not hide a file.
        BookInSelf.checkBookInSelf(app, new File(dir, "a.txt").getPath());
        // Row n holds what invoke type n lists: 1 audio, 2 books and archives, 3 whatever ends in
        // the Suffix extra (".dat" here), 4 contacts, 5 only PDF and EPUB.
        String[][] listed = {
                { "f.mp3", "sub" },
                { "a.txt", "b.PDF", "c.epub", "d.zip", "e.rar", "sub" },
                { "h.dat", "sub" },
                { "g.vcf", "sub" },
                { "b.PDF", "c.epub", "sub" } };
        for (int type = 1; type <= 5; type++) {
            // File.list returns names in no fixed order, so they are sorted before the comparison.
            String[] names = dir.list(explorer(type, ".dat").new FileNameFilter());
            Arrays.sort(names);
            assertEquals("invoke type " + type, Arrays.asList(listed[type - 1]), Arrays.asList(names));
        }
        // Invoke type 0, and type 3 without a suffix to filter by, make the explorer finish as
        // soon as it starts.
        assertTrue(explorer(0, null).isFinishing());
        assertTrue(explorer(3, null).isFinishing());
    }

    @Test
    public void archiveEntriesMayOnlyLandInsideTheArchivesFolder() throws Exception {
        // isInsideDirectory is private and static, so it is reached by reflection and invoked with
        // a null receiver.
        Method inside = FileExplorer.class.getDeclaredMethod("isInsideDirectory", File.class, File.class);
        inside.setAccessible(true);
        File dir = new File(folder.getRoot(), "books");
        // The folder "books" is never created, so the check works on paths alone; "sub/../a.txt"
        // counts as inside, so paths are compared after ".." is resolved.
        assertEquals(true, inside.invoke(null, dir, new File(dir, "sub/../a.txt")));
        assertEquals(true, inside.invoke(null, dir, new File(dir, "sub/a.txt")));
        assertEquals(false, inside.invoke(null, dir, new File(dir, "../a.txt")));
        // The sibling "books2" starts with the same characters as "books" and is still refused, so
        // a bare string-prefix match would not pass this line.
        assertEquals(false, inside.invoke(null, dir, new File(dir, "../books2/a.txt")));
        // The folder itself does not count as inside it; only paths below it do.
        assertEquals(false, inside.invoke(null, dir, new File(dir, ".")));
    }

    @Test
    public void checkBookInSelfKeepsOneRowAPathAndItsReadingState() throws Exception {
        // The set is named after the file name with only the last extension cut, so "a.b.txt"
        // gives "a.b", while "readme", which has no extension, gives an empty set name.
        BookInSelf made = BookInSelf.checkBookInSelf(app, "/books/a.b.txt");
        BookInSelf.checkBookInSelf(app, "/books/readme");
        assertEquals(Arrays.asList("1|a.b", "2|"), FilesShelfJobsTest.rows("select _id, setname from table_bookset"));
        assertEquals(Arrays.asList("1|1|a.b.txt", "2|2|readme"), FilesShelfJobsTest.rows("select _id, setid, bookname from table_books"));
        // Page 3 and start position 120 are stored on the book's row; the font size then reads
        // back as 24 although this test never sets it.
        made.onPageChange(app, 3, 120, 200);
        made.updateEncode("big5");
        // A second call with the same path returns the existing ids and stored state and adds no
        // row, so the table keeps its two books.
        BookInSelf again = BookInSelf.checkBookInSelf(app, "/books/a.b.txt");
        assertEquals(Arrays.asList(1, 1, 3, 120, 24), Arrays.asList(again.setid, again.bookid, again.getPage(), again.getStartPos(), again.getFontSize()));
        assertEquals("big5", again.getEncode());
        assertEquals(2, FilesShelfJobsTest.rows("select * from table_books").size());
    }

    @Test
    public void notesTagsAndBookmarksOfABook() throws Exception {
        BookInSelf book = BookInSelf.checkBookInSelf(app, "/books/a.txt");
        BookInSelf other = BookInSelf.checkBookInSelf(app, "/books/b.txt");
        // The notes are added at positions 20, 10 and 0, so the ordered results below cannot
        // simply follow insertion order.
        book.addBookNote(app, 20, 4, null);
        book.addBookNote(app, 10, 5, "second");
        book.addBookNote(app, 0, 2, "first");
        other.addBookNote(app, 10, 5, "other book");
        // getBookNotes(true) returns this book's notes that have content, and false returns the
        // one with null content, each by position; the other book's note at 10 is absent.
        assertEquals(Arrays.asList(0, 10), positions(book.getBookNotes(true)));
        assertEquals(Arrays.asList(20), positions(book.getBookNotes(false)));
        // Bytes 6..9 ("一二" in GBK) end where the note at 10 starts; one more character reaches into it.
        assertFalse(book.isBookNoteExists(app, 6, "一二", "GBK"));
        assertEquals(Arrays.asList(10), positions(book.getBookNotes(app, 6, "一二三", "GBK")));
        // The five GBK bytes from 15 meet no note, so nothing lies in the gap between the note at
        // 10 and the one at 20.
        assertFalse(book.isBookNoteExists(app, 15, "abcde", "GBK"));
        // The notes with content are at 0 and 10, so index 0 is changed and index 1, "second", is
        // removed; rows of the other book stay untouched.
        book.updateBookNote(app, book.getBookNotes(true).get(0), "changed");
        book.removeBookNote(app, book.getBookNotes(true).get(1));
        assertEquals(Arrays.asList("20|null", "0|changed", "10|other book"), FilesShelfJobsTest.rows("select notePos, content from table_notes"));
        // Bookmarks go in at 300 and then at 100, yet getBookMarks returns 100 first and leaves
        // out the other book's bookmark.
        book.addBookMark(app, 300, 2, "later");
        book.addBookMark(app, 100, 1, "earlier");
        other.addBookMark(app, 50, 1, "other");
        List<Integer> marks = new ArrayList<>();
        for (Bookmark mark : book.getBookMarks()) marks.add(mark.getStartPos());
        assertEquals(Arrays.asList(100, 300), marks);
    }

    @Test
    public void rowsAfterImportingEachIntoItsOwnSetOrIntoAnExistingSetAndDeletingASet() throws Exception {
        // Reuses the key-driving helper of FilesShelfJobsTest on this test's folder, so the books
        // it writes and the phone it starts share one directory.
        FilesShelfJobsTest phone = new FilesShelfJobsTest();
        phone.folder = folder;
        File alpha = phone.book("Books/alpha.txt"), old = phone.book("old.txt"), delta = phone.book("More/delta.txt");
        phone.book("Books/bravo.txt");
        // old.txt is put on the shelf before the phone starts, so it owns set 1, named "old".
        BookInSelf.checkBookInSelf(app, old.getPath());
        phone.start();
        phone.send("down", "down", "enter", "down", "down", "enter", "down", "enter", "down", "enter", "del", "down", "enter");
        phone.send("hold enter", "down", "down", "enter", "wait");
        phone.send("enter", "down", "enter", "down", "down", "enter", "down", "enter", "down", "down", "enter", "up");
        assertEquals(Arrays.asList("Importing", "Imported successfully", "Bookshelf"), phone.send("enter", "wait"));
        // After the import alpha and bravo each have a set of their own (2 and 3), while delta
        // joined the existing set 1 as book 4.
        assertEquals(Arrays.asList("1|old", "2|alpha", "3|bravo"), FilesShelfJobsTest.rows("select _id, setname from table_bookset"));
        assertEquals(Arrays.asList("1|1|old.txt", "2|2|alpha.txt", "3|3|bravo.txt", "4|1|delta.txt"),
                FilesShelfJobsTest.rows("select _id, setid, bookname from table_books order by rowid"));
        // Gives alpha, old and delta a note, a bookmark and a chapter each, so the removals below
        // show which tables lose which rows.
        for (File file : new File[] { alpha, old, delta }) {
            BookInSelf book = BookInSelf.checkBookInSelf(app, file.getPath());
            book.addBookNote(app, 0, 1, "note");
            book.addBookMark(app, 0, 1, "mark");
            BookDatabaseHelper.saveChapters(app, book.bookid, new ArrayList<>(Arrays.asList(new Chapter(0, "One"))));
        }
        // a chapter without a title fails the save: the chapter before it goes back, and no transaction stays open
        assertThrows(IllegalArgumentException.class, () -> BookDatabaseHelper.saveChapters(app, 2, Arrays.asList(new Chapter(5, "Two"), new Chapter(9, null))));
        assertFalse(BookDatabaseHelper.getWritableDb(app).inTransaction());
        // delta and its file leave the set "old" (with its notes and chapters; its bookmarks stay), then the
        // set, now of one book, leaves the shelf from the single-book menu
        phone.send("down", "down", "down", "enter", "down", "enter", "down", "down", "enter", "down", "down", "down", "down");
        phone.send("enter", "enter", "enter", "down", "down", "down", "enter", "enter");
        // Set 1 is gone with its books 1 and 4; of the notes and chapters only alpha's (book 2)
        // remain.
        assertEquals(Arrays.asList("2|alpha", "3|bravo"), FilesShelfJobsTest.rows("select _id, setname from table_bookset"));
        assertEquals(Arrays.asList("2", "3"), FilesShelfJobsTest.rows("select _id from table_books"));
        for (String table : new String[] { "table_notes", "table_chapters" })
            assertEquals(Arrays.asList("2"), FilesShelfJobsTest.rows("select bookid from " + table));
        // Bookmarks are kept by path: alpha's stays, delta's stays although delta left the shelf,
        // and old's is gone.
        assertEquals(Arrays.asList(alpha.getPath(), delta.getPath()), FilesShelfJobsTest.rows("select bookpath from table_bookmarks"));
        // Removing the set leaves old.txt on disk, while removing delta with its file deletes
        // delta.txt.
        assertTrue(old.exists());
        assertFalse(delta.exists());
    }

    /**
     * Turns notes into their start positions, so the lists can be compared with plain numbers.
     */
    static List<Integer> positions(List<Note> notes) {
        List<Integer> positions = new ArrayList<>();
        for (Note note : notes) positions.add(note.getStartPos());
        return positions;
    }
}

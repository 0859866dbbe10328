/*
 * Drives the reading app end to end through AppStart, one spoken step at a time, on a temporary
 * folder whose "sdcard" subfolder stands in as the memory card and is filled with books, archives
 * and music made by the helpers here. Each test writes its files first and then calls start, so
 * the app sees them from launch. It then sends key commands and checks the spoken replies, the
 * reader's opened path, the files on the card, or rows read straight from the app's database.
 * Every step count in a test depends on menu order, so adding or moving a menu row shifts them.
 */
package com.elvator.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of files, the bookshelf and bookmarks, as a new user tries them from the start, on files made here. */
@RunWith(RobolectricTestRunner.class)
public class FilesShelfJobsTest {
    /**
     * Each test gets a fresh root, so no card files or prior state carry over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    AppStart phone;

    /**
     * Gathers every spoken line of all commands in order, so a test can index the replies of a
     * whole run of keys, e.g. three downs give three lines.
     */
    List<String> send(String... commands) {
        List<String> said = new ArrayList<>();
        for (String command : commands) said.addAll(phone.send(command));
        return said;
    }

    /**
     * Files must exist before this call; the "yes" is sent once here, so every test counts its
     * steps from the screen after it.
     */
    void start() throws Exception {
        phone = new AppStart();
        phone.start(folder.getRoot());
        send("yes");
    }

    File card(String path) {
        return new File(folder.getRoot(), "sdcard/" + path);
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    File book(String path) throws IOException {
        // Each book holds its own path in its text, e.g. "The book Books/alpha.txt. It has a
        // line.\n", so no two books have the same bytes.
        return write(card(path), "The book " + path + ". It has a line.\n");
    }

    /**
     * Each row joins its columns with "|", e.g. _id 1 and setname alpha give "1|alpha"; nulls come
     * out as the text "null".
     */
    static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        Cursor c = BookDatabaseHelper.getWritableDb(RuntimeEnvironment.getApplication()).rawQuery(sql, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    String readerPath() {
        // The path comes from the "BookPathName" extra of the top activity's intent, so it only
        // means something after a step that opened a book.
        return phone.top().getIntent().getStringExtra("BookPathName");
    }

    @Test
    public void openBookFolder() throws Exception {
        File alpha = book("Books/alpha.txt");
        book("Books/bravo.txt");
        write(card("Books/notes.dat"), "not a book");
        card("Books/Empty").mkdirs();
        start();
        send("down");
        // The root list has three rows and four downs wrap back to the first, which the next
        // assertion shows.
        assertEquals(Arrays.asList("Enter", "3 memory cards and folders"), send("enter"));
        assertEquals(Arrays.asList("Memory card 1", "Search books", "All books", "Memory card 1"),
                send("down", "down", "down", "down"));
        // The card root holds only the Books folder, so the count is 1.
        assertEquals(Arrays.asList("Enter", "1 books and folders"), send("enter"));
        // Books holds four entries but the count is 3: notes.dat is left out while alpha, bravo
        // and the Empty folder count.
        assertEquals(Arrays.asList("Folder Books", "Enter", "3 books and folders"), send("down", "enter"));
        // The first down lands on the folder Empty, so folders are listed before books; the next
        // book row after it is alpha.
        assertEquals(Arrays.asList("Folder Empty", "There are no files in this folder"), send("down", "enter"));
        send("down", "enter");
        assertEquals(alpha.getPath(), readerPath());
        send("back", "back", "back", "back");
        // After four backs the same folder opens again with the same count and order.
        assertEquals(Arrays.asList("Enter", "3 books and folders", "Folder Empty"), send("enter", "down"));
    }

    /** The phone's media store, as its scanner fills it. */
    @Test
    public void searchBooksAndAllBooks() throws Exception {
        book("A/alpha.txt");
        book("B/bravo.txt");
        book("B/bravo.txt.bak");
        start();
        send("down", "enter", "down", "down", "enter");
        // Only bravo.txt matches "bra": the second down repeats the same row, so the list wraps on
        // one item and bravo.txt.bak is not shown.
        List<String> said = send("type bra", "down", "down");
        assertEquals("All books", said.get(1));
        assertTrue(said.get(2), said.get(2).startsWith("bravo.txt, size"));
        assertEquals(said.get(2), said.get(3));
        send("back", "down");
        // All books lists alpha then bravo and wraps back to alpha on the third down, so the .bak
        // copy is left out here too.
        said = send("enter", "down", "down", "down");
        assertTrue(said.get(2), said.get(2).startsWith("alpha.txt"));
        assertTrue(said.get(3), said.get(3).startsWith("bravo.txt"));
        assertEquals(said.get(2), said.get(4));
        send("back", "up", "enter");
        assertEquals(Arrays.asList("Searching", "No books found"), send("type zzz", "wait"));
    }

    static void zip(File zip, String... names) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry's text is "Text of " plus its name plus ".\n", e.g. delta.txt gives 8
                // + 9 + 2 = 19 bytes and echo.txt gives 18, the sizes the archive test expects.
                out.write(("Text of " + name + ".\n").getBytes("UTF-8"));
            }
        }
    }

    /** A RAR 4 archive of stored (not compressed) entries, as WinRAR writes with -m0. */
    static void rar(File rar, String... names) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] { 'R', 'a', 'r', '!', 0x1a, 7, 0 });
        block(b, 0x73, 0, new byte[6]);
        for (String name : names) {
            byte[] n = name.getBytes("UTF-8"), data = ("Text of " + name + ".\n").getBytes("UTF-8");
            CRC32 crc = new CRC32();
            crc.update(data);
            // The fixed fields put after the name length total 4+4+1+4+4+1+1+2+4 = 25 bytes, which
            // is why the buffer is 25 plus the name's length.
            ByteBuffer h = ByteBuffer.allocate(25 + n.length).order(ByteOrder.LITTLE_ENDIAN);
            h.putInt(data.length).putInt(data.length).put((byte) 3).putInt((int) crc.getValue()).putInt(0x21210000)
                    .put((byte) 20).put((byte) 0x30).putShort((short) n.length).putInt(0x81a40020).put(n);
            // The data is put right after its header block, since the entries are stored and their
            // size fields equal the text length.
            block(b, 0x74, 0x8000, h.array());
            b.put(data);
        }
        block(b, 0x7b, 0x4000, new byte[0]);
        rar.getParentFile().mkdirs();
        // Only the used part of the 4096-byte buffer is written, so the whole archive with its
        // names and texts must fit in it.
        Files.write(rar.toPath(), Arrays.copyOf(b.array(), b.position()));
    }

    static void block(ByteBuffer out, int type, int flags, byte[] body) {
        ByteBuffer h = ByteBuffer.allocate(5 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        // The size field counts the full block: 2 bytes of CRC, 1 of type, 2 of flags and 2 of
        // size make the 7 added to the body length.
        h.put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
        CRC32 crc = new CRC32();
        crc.update(h.array());
        // The stored check is the low 16 bits of the CRC32 over type, flags, size and body, and it
        // is written before them.
        out.putShort((short) crc.getValue()).put(h.array());
    }

    @Test
    public void archiveExtractsItsBooksBesideIt() throws Exception {
        zip(card("Z/pack.zip"), "delta.txt", "echo.txt", "cover.jpg", "../evil.txt");
        rar(card("R/one.rar"), "part1\\solo.txt", "..\\evil.txt");
        start();
        send("down", "enter", "down", "enter", "down", "down", "enter", "down");
        List<String> said = send("enter", "wait", "down", "down");
        // Only the two .txt entries are listed, with the sizes from zip's text, 19 and 18 bytes.
        assertEquals(Arrays.asList("delta.txt, size 19 B", "echo.txt, size 18 B"), said.subList(said.size() - 2, said.size()));
        // Extraction writes beside the archive, and cover.jpg and the "../evil.txt" entry are not
        // among the files left in Z.
        assertEquals(Arrays.asList("delta.txt", "echo.txt", "pack.zip"),
                Arrays.asList(card("Z").list()).stream().sorted().collect(java.util.stream.Collectors.toList()));
        send("back", "back", "up", "enter", "down", "enter", "wait");
        // The backslash in the RAR name becomes a folder, so part1\solo.txt lands at
        // R/part1/solo.txt and is opened straight away.
        assertEquals(card("R/part1/solo.txt").getPath(), readerPath());
        assertEquals("Text of part1\\solo.txt.\n", new String(Files.readAllBytes(card("R/part1/solo.txt").toPath()), "UTF-8"));
        // Neither archive's ".." entry ends up in the card root, and R holds nothing besides the
        // archive and part1.
        assertFalse(card("evil.txt").exists());
        assertEquals(Arrays.asList("one.rar", "part1"), Arrays.asList(card("R").list()).stream().sorted().collect(java.util.stream.Collectors.toList()));
    }

    /** From the home menu: the bookshelf's add row, the memory card, then the folder, in multi-select, all chosen. */
    void importAll(String folder, String setName) {
        send("down", "down", "enter", "down", "down", "enter", "down", "enter", "down", "enter", "del", "down", "enter");
        // Releasing the held enter opens the import choices; one down lands on the first, which
        // puts all chosen books into one new set with the typed name.
        send("hold enter", "down", "enter", "type " + setName, "wait", "back");
    }

    @Test
    public void addToShelf() throws Exception {
        for (String name : new String[] { "alpha", "bravo", "charlie" }) book("Books/" + name + ".txt");
        start();
        send("down", "down", "enter", "down", "down", "enter", "down", "enter", "down", "enter", "down", "enter");
        // Importing the single book alpha makes set 1, named after the book.
        assertEquals(Arrays.asList("Importing", "Imported successfully", "Bookshelf"), send("down", "enter", "wait").subList(1, 4));
        send("enter", "down", "enter");
        // alpha is now on the shelf, so the folder counts only bravo and charlie.
        assertEquals(Arrays.asList("Folder Books", "Enter", "2 books and folders"), send("down", "enter"));
        assertEquals(Arrays.asList("Multi-select on", "Select all", "All selected"), send("del", "down", "enter"));
        assertEquals(Arrays.asList("2 books selected. Release to import.", "Import books"), send("hold enter"));
        assertEquals(Arrays.asList("Import all into one new book set", "Import each book into its own set",
                "Import into an existing book set"), send("down", "down", "down"));
        send("up", "up", "enter", "type Pair", "wait");
        // The pair goes into one set, set 2, and the books keep import order in table_books.
        assertEquals(Arrays.asList("1|alpha", "2|Pair"), rows("select _id, setname from table_bookset"));
        assertEquals(Arrays.asList("1|1|alpha.txt", "2|2|bravo.txt", "3|2|charlie.txt"),
                rows("select _id, setid, bookname from table_books order by rowid"));
        List<String> said = send("enter", "down", "enter", "down", "enter");
        // With all three books imported, the folder shows none.
        assertEquals("There are no files in this folder", said.get(said.size() - 1));
    }

    @Test
    public void bookshelf() throws Exception {
        for (String name : new String[] { "alpha", "bravo", "charlie" }) book("Books/" + name + ".txt");
        File solo = book("solo.txt");
        start();
        importAll("Books", "Trio");
        // solo is put on the shelf directly, not through the menus, and it shows as its own row
        // named "solo".
        BookInSelf.checkBookInSelf(RuntimeEnvironment.getApplication(), solo.getPath());
        // Typing "ri" in the shelf search leaves only Trio.
        send("enter", "down", "enter", "type ri");
        assertEquals(Arrays.asList("Trio"), send("down"));
        List<String> said = send("back", "enter", "type zzz");
        assertEquals("No matching books found", said.get(said.size() - 1));
        assertEquals(Arrays.asList("Add books to the shelf", "solo", "Trio"), send("down", "down", "down"));
        send("up", "enter", "down", "down", "enter", "down", "down", "down", "down", "down", "enter", "wait");
        assertEquals(solo.getPath(), readerPath());
        // Opening solo stores an encoding for it in table_books, which the test expects to be
        // "utf-16".
        assertEquals(Arrays.asList("utf-16"), rows("select encode from table_books where bookpath like '%solo.txt'"));
        send("back", "back", "back", "down", "enter", "down", "enter");
        assertEquals(Arrays.asList("alpha.txt", "bravo.txt", "charlie.txt"), send("down", "down", "down"));
        String chapters = "select bookname, chapterTitle from table_chapters join table_books b on b._id = bookid order by bookname";
        // Chapters are saved for book ids 1 to 3 so the later removal can be checked against
        // table_chapters.
        for (int id = 1; id <= 3; id++) BookDatabaseHelper.saveChapters(RuntimeEnvironment.getApplication(), id,
                Arrays.asList(new Chapter(0, "Chapter of book " + id)));
        send("up", "enter", "up");
        assertEquals(Arrays.asList("Book set", "charlie.txt", "Moved down"), send("enter"));
        assertEquals(Arrays.asList("alpha.txt|Chapter of book 1", "bravo.txt|Chapter of book 2", "charlie.txt|Chapter of book 3"), rows(chapters));
        send("down", "enter", "down", "down", "down", "enter", "enter");
        assertEquals(Arrays.asList("alpha.txt", "charlie.txt"), rows("select bookname from table_books where setid = 1 order by _id"));
        // Removing bravo from the set leaves its file on the card, but its chapter rows go with
        // it, leaving 2.
        assertTrue(card("Books/bravo.txt").exists());
        assertEquals(Arrays.asList("alpha.txt|Chapter of book 1", "charlie.txt|Chapter of book 3"), rows(chapters));
        assertEquals(Arrays.asList("2"), rows("select count(*) from table_chapters"));
        // of two books one is left: the set list, where the set opens with the single-book menu
        List<String> deleted = send("enter", "down", "down", "down", "enter", "enter");
        assertEquals("Bookshelf", deleted.get(deleted.size() - 1));
        assertEquals(Arrays.asList("Book operations", "Read"), send("enter", "down"));
        send("back", "up", "enter", "down", "down", "down", "down", "enter", "enter");
        assertEquals(Arrays.asList("Trio"), rows("select setname from table_bookset"));
        // Deleting the solo set also deletes its file from the card, so only Trio is left in
        // table_bookset.
        assertFalse(solo.exists());
    }

    @Test
    public void bookmarks() throws Exception {
        BookInSelf alpha = BookInSelf.checkBookInSelf(RuntimeEnvironment.getApplication(), book("alpha.txt").getPath());
        start();
        assertEquals(Arrays.asList("Bookmarks", "You have no bookmarks yet"), send("down", "down", "down", "enter").subList(2, 4));
        // The later mark is added second and is listed first, so the list shows the newest mark at
        // the top.
        alpha.addBookMark(RuntimeEnvironment.getApplication(), 9, 1, "Book alpha");
        alpha.addBookMark(RuntimeEnvironment.getApplication(), 20, 1, "It has a line");
        assertEquals(Arrays.asList("Bookmarks", "alpha.txt,It has a line", "alpha.txt,Book alpha"), send("enter", "down", "down"));
        send("enter", "down", "enter", "wait");
        assertEquals(alpha.bookpath, readerPath());
        // The reader keeps the book in a private field named bookReader, so this check breaks if
        // that field is renamed.
        java.lang.reflect.Field reader = BookContentRead.class.getDeclaredField("bookReader");
        reader.setAccessible(true);
        // Opening the "Book alpha" mark starts reading at its saved position 9.
        assertEquals(9, ((BookInSelf) reader.get(phone.top())).getStartPos());
        send("back", "down", "enter", "enter");
        // Deleting one mark leaves only the one at 20 with its description.
        assertEquals(Arrays.asList("20|It has a line"), rows("select readprocess, bookmarksdescripsion from table_bookmarks"));
        send("down", "enter", "up", "enter", "enter");
        assertEquals(Arrays.asList(), rows("select * from table_bookmarks"));
        assertEquals(Arrays.asList("You have no bookmarks yet"), send("enter"));
    }

    @Test
    public void backgroundMusicFile() throws Exception {
        // The file holds only the text "ID3"; the test checks how it is listed and chosen, not how
        // it plays.
        File song = write(card("Music/song.mp3"), "ID3");
        start();
        send("up", "enter", "down", "down", "enter", "down", "down", "enter", "down", "down");
        assertEquals(Arrays.asList("1 memory cards and folders"), send("enter"));
        send("down", "enter", "down", "enter", "down");
        assertEquals("Background music set", send("enter").get(0));
        BookApplication app = BookApplication.getInstance();
        // Choosing the song makes the music list hold 2 entries, and the current one keeps its
        // folder and name apart.
        assertEquals(2, app.getBgMusicList().size());
        assertEquals(song.getParent() + "|song.mp3", app.getCurrentBgMusic().pathName + "|" + app.getCurrentBgMusic().BgMusicName);
        send("enter", "down", "enter");
        assertTrue(app.getCurrentBgMusic().isLocal);
        send("enter", "down", "down", "enter", "down");
        assertEquals(Arrays.asList("Background music set"), send("enter").subList(0, 1));
        assertEquals("song.mp3", app.getCurrentBgMusic().BgMusicName);
        send("enter", "down", "down", "enter", "down", "down");
        assertEquals("Background music deleted", send("enter").get(0));
        assertEquals(1, app.getBgMusicList().size());
        // Deleting the song brings the list back to one entry and leaves no current music.
        assertEquals(null, app.getCurrentBgMusic());
    }
}

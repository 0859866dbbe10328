/*
 * Drives the reader, BookContentRead, through AppStart as a user would, with books written into an
 * sdcard folder under the temporary root. It covers encodings and font size, one-time conversion
 * of PDF, DOCX and EPUB to text, PDF passwords, and reading sentence by sentence with pause and
 * resume. It also covers paging and jumps, the kept place, bookmarks, the sleep timer, media
 * buttons, books handed over by intent, speaking once per gesture, and pausing for calls. What the
 * app says is taken from phone.send's results or, for actions no key reaches, from
 * SpeechService.received. Books of thousands of chapters keep reading going, so later keys arrive
 * while it speaks.
 */
package com.elvator.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import voice.service.SpeechService;

/** The reader's jobs as a user does them from the start, and the rules of speaking once and of calls. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudJobsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    AppStart phone;
    final Application app = RuntimeEnvironment.getApplication();

    /** Chapters of a heading and two sentences; 30000 of them read for minutes, so keys come while it reads. */
    static byte[] book(int chapters, String charset) throws Exception {
        // Chapter 1 gives "第1章\n第1章的第一句。第1章的第二句！\n": a heading line, then one line holding two
        // sentences.
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= chapters; c++) sb.append("第").append(c).append("章\n第").append(c).append("章的第一句。第").append(c).append("章的第二句！\n");
        return sb.toString().getBytes(charset);
    }

    /**
     * Three texts per chapter, in order, for chapters from and to inclusive; the two sentences of
     * one line are spoken separately, so reading splits at 。 and ！.
     */
    static List<String> sentences(int from, int to) {
        List<String> said = new ArrayList<>();
        for (int c = from; c <= to; c++) said.addAll(Arrays.asList("第" + c + "章", "第" + c + "章的第一句。", "第" + c + "章的第二句！"));
        return said;
    }

    File card(String name, byte[] data) throws Exception {
        File f = new File(folder.getRoot(), "sdcard/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** Starts the phone and enters the memory card. */
    void start() throws Exception {
        phone = new AppStart();
        phone.start(folder.getRoot());
        // "yes" answers the opening prompt, and the keys after it reach the card's file list,
        // where open() starts looking.
        send("yes", "down", "enter", "down", "enter");
    }

    List<String> send(String... commands) {
        List<String> said = new ArrayList<>();
        for (String command : commands) said.addAll(phone.send(command));
        return said;
    }

    /** Moves down the file list to the entry (the list wraps), opens it and returns what is said then. */
    List<String> open(String name) {
        // Each down's texts are joined, and the search stops when they begin with the name and a
        // comma; after 20 downs enter opens whatever is selected.
        for (int i = 0; i < 20 && !String.join("|", send("down")).startsWith(name + ","); i++) ;
        return send("enter");
    }

    BookContentRead reader() {
        // The cast holds only while the reader is the top activity.
        return (BookContentRead) phone.top();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int pages(String entry) {
        // The text must be "Reading, page X of N"; the number after "of" is returned.
        assertTrue(entry, entry.matches("Reading, page \\d+ of \\d+"));
        return Integer.parseInt(entry.replaceAll(".* of ", ""));
    }

    @Test
    public void aTextBookOpensInItsEncodingAtTheFontSizeAndAnEmptyOrMissingOneIsRefused() throws Exception {
        card("empty.txt", new byte[0]);
        File gbk = card("gbk.txt", book(40, "GBK"));
        start();
        int pages = pages(open("gbk.txt").get(0));
        // The detected encoding is stored on the book's shelf row.
        assertEquals("GBK", BookInSelf.checkBookInSelf(app, gbk.getPath()).getEncode());
        assertEquals(sentences(1, 1), send("enter").subList(0, 3));
        send("back");
        // A larger font fits less on a page, so reopening the same entry with enter must give more
        // pages.
        BookApplication.getInstance().setInt("bookfontsize", 48);
        assertTrue(pages(send("enter").get(0)) > pages);
        send("back");
        // An empty file is refused and the file list stays on top.
        assertEquals(Arrays.asList("The file has no content"), open("empty.txt"));
        assertTrue(phone.top() instanceof FileExplorer);
        // The file is deleted after it was listed, so its entry is still there and opening it
        // reports the missing file.
        gbk.delete();
        assertEquals(Arrays.asList("The file does not exist"), open("gbk.txt"));
    }

    @Test
    public void pdfDocxAndEpubBecomeTextBesideThemOnceAndOpen() throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(card("a.docx", new byte[0]))) {
            doc.createParagraph().createRun().setText("Docx words.");
            doc.write(out);
        }
        // A minimal EPUB: container.xml points to c.opf, whose spine orders t.html before u.html.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(card("b.epub", new byte[0])))) {
            String[][] entries = {{"mimetype", "application/epub+zip"},
                    {"META-INF/container.xml", "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"c.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                    {"c.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata/><manifest><item id=\"t\" href=\"t.html\" media-type=\"application/xhtml+xml\"/><item id=\"u\" href=\"u.html\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"t\"/><itemref idref=\"u\"/></spine></package>"},
                    {"t.html", "<html><head><title>One</title></head><body><h1>One</h1><p>Epub words.</p></body></html>"},
                    {"u.html", "<html><head><title>Two</title></head><body><h1>Two</h1><p>More.</p></body></html>"}};
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        pdf(card("c.pdf", new byte[0]), null);
        start();
        for (String name : new String[]{"a.docx", "b.epub", "c.pdf"}) {
            assertEquals("Reading, page 1 of 1", open(name).get(0));
            // The text is written beside the source, with everything from the first dot replaced,
            // so "a.docx" gives "a.txt"; kind turns "a.docx" into "Docx".
            File text = new File(folder.getRoot(), "sdcard/" + name.replaceAll("\\..*", ".txt"));
            String kind = name.substring(2, 3).toUpperCase() + name.substring(3);
            String words = new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8);
            assertTrue(words.contains(kind + " words."));
            // each epub chapter's heading once, on a line of its own
            if (kind.equals("Epub")) assertEquals("One\n\nEpub words.\nTwo\n\nMore.\n", words);
            // Opening again must not convert a second time, so the text file keeps its length.
            long length = text.length();
            send("back");
            assertEquals("Reading, page 1 of 1", open(name).get(0));
            assertEquals(length, text.length());
            send("back");
        }
    }

    static void pdf(File file, String password) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(PDType1Font.HELVETICA, 12);
                text.newLineAtOffset(72, 700);
                text.showText("Pdf words.");
                text.endText();
            }
            // With a password, the document gets the owner password "owner", the given user
            // password and default permissions.
            if (password != null) doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            doc.save(file);
        }
    }

    @Test
    public void aLockedPdfAsksForItsPasswordAgainUntilItIsRight() throws Exception {
        pdf(card("locked.pdf", new byte[0]), "1234");
        start();
        String ask = "Please enter the document password. Enter to confirm, back to cancel.";
        assertEquals(Arrays.asList(ask), open("locked.pdf"));
        // A wrong password says so and asks again.
        assertEquals(Arrays.asList("Wrong password, please enter it again", ask), send("type 0000"));
        assertEquals(Arrays.asList("Reading, page 1 of 1"), send("type 1234"));
        assertEquals(Arrays.asList("Pdf words.", "Reached the end of the book"), send("enter"));
    }

    @Test
    public void enterReadsSentenceBySentenceAcrossPagesToTheEnd() throws Exception {
        card("a.txt", book(40, "UTF-8"));
        start();
        assertTrue(pages(open("a.txt").get(0)) > 2);
        List<String> expected = sentences(1, 40);
        expected.add("Reached the end of the book");
        // One enter reads all 40 chapters across the page breaks and then says the book has ended.
        assertEquals(expected, send("enter"));
    }

    @Test
    public void enterAgainPausesSayingThePageAndResumesWhereItStopped() throws Exception {
        card("a.txt", book(30000, "UTF-8"));
        start();
        open("a.txt");
        assertFalse(send("enter").isEmpty());
        // The second enter pauses and says the page; the wait after it must say nothing more.
        List<String> paused = send("enter");
        assertTrue(paused.toString(), saysPaused(paused));
        assertEquals(Collections.emptyList(), send("wait"));
        assertResumes(sentences(1, 30000), paused, send("enter").get(0));
        send("enter");
    }

    @Test
    public void upAndDownTurnPagesSayingWhereAndADigitJumpsToAPageOfTheBook() throws Exception {
        // Browsing by page: the trial version keeps the unit from being switched, so it is the saved setting here.
        BookApplication.getInstance().setInt("traversal_unit", 2);
        card("a.txt", book(40, "UTF-8"));
        start();
        int pages = pages(open("a.txt").get(0));
        // The book fills three pages at this size, so page 2 is followed by the last page, and up
        // from there says page 2, that is pages - 1.
        assertEquals("Page 2", send("down").get(0));
        assertEquals("This is the last page", send("down").get(0));
        assertEquals("Page " + (pages - 1), send("up").get(0));
        // The digit opens page input; a number past the last page is refused with the valid range,
        // and 1 jumps.
        send("5");
        assertEquals(Arrays.asList("Invalid input, please enter a number from 1 to " + pages), send("type " + (pages + 1)));
        assertEquals(Arrays.asList("Jumping", "Jump complete"), send("type 1"));
        assertEquals(Arrays.asList("This is the first page"), send("up"));
    }

    @Test
    public void thePlaceIsKeptForTheNextOpenAndTheNextStart() throws Exception {
        // a converted book: its place is kept on the shelf row of the file that was opened
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(card("a.docx", new byte[0]))) {
            // Each line of the text book becomes one paragraph of the DOCX.
            for (String line : new String(book(40, "UTF-8"), StandardCharsets.UTF_8).split("\n")) doc.createParagraph().createRun().setText(line);
            doc.write(out);
        }
        start();
        int pages = pages(open("a.docx").get(0));
        // Jumps to page 3 and goes back, so reopening must start on page 3.
        send("3", "type 3", "back");
        assertEquals("Reading, page 3 of " + pages, send("enter").get(0));
        send("back", "back", "back");
        // Marks how much has been spoken, so only what the new start says is searched for the kept
        // place.
        int from = SpeechService.received.size();
        new AppStart().start(folder.getRoot());
        assertTrue(SpeechService.received.subList(from, SpeechService.received.size()).contains("Reading, page 3 of " + pages));
    }

    @Test
    public void aLongEnterWhileReadingAddsABookmarkWithThePageText() throws Exception {
        card("a.txt", book(30000, "UTF-8"));
        start();
        open("a.txt");
        send("enter");
        // A long enter while reading asks before adding a bookmark.
        assertTrue(send("hold enter").contains("Add a bookmark here? Enter for yes, back for no."));
        // The page text is taken before confirming, and the bookmark's description must equal it.
        String page = ((BookText) field(reader(), "bookText")).getPageText();
        assertEquals(Arrays.asList("Added successfully"), send("yes"));
        Cursor c = BookDatabaseHelper.listBookmarks(app);
        assertTrue(c.moveToFirst());
        assertEquals(page, c.getString(c.getColumnIndex("bookmarksdescripsion")));
        assertEquals(Collections.emptyList(), send("wait"));
    }

    @Test
    public void theSleepTimerPausesReadingWhenItRunsOut() throws Exception {
        BookApplication.getInstance().setInt("BookReadAutoSleepValue", 1);
        card("a.txt", book(30000, "UTF-8"));
        start();
        open("a.txt");
        send("enter");
        Object timer = field(reader(), "sleepTimer");
        Field started = SleepTimer.class.getDeclaredField("startTime");
        started.setAccessible(true);
        // Moves the timer's start five minutes (5 × 60000 ms) back, so at the next wait its time
        // is already up and speech stops.
        started.setLong(timer, started.getLong(timer) - 5 * 60000);
        send("wait");
        assertFalse(BookSpeaker.getInstance().isPlaying());
        assertEquals(Collections.emptyList(), send("wait"));
    }

    static boolean saysPaused(List<String> said) {
        return said.stream().anyMatch(t -> t.matches("Paused, page \\d+ of \\d+"));
    }

    /** Reading resumes in the sentence it stopped in, or the next when the pause met it being fetched. */
    static void assertResumes(List<String> book, List<String> paused, String first) {
        String last = null;
        // The last text that is not the pause notice is the sentence reading had reached.
        for (String text : paused) if (!text.startsWith("Paused")) last = text;
        int step = book.indexOf(first) - book.indexOf(last);
        assertTrue(last + " then " + first, step == 0 || step == 1);
    }

    @Test
    public void mediaButtonsPauseAndPlayAndNextMovesToTheNextChapter() throws Exception {
        // Chapter 1 holds 20000 one-sentence lines, so chapter 2 is reached only by a next.
        List<String> book = new ArrayList<>(Collections.singletonList("第1章"));
        for (int i = 1; i <= 20000; i++) book.add("这是第" + i + "句。");
        book.addAll(Arrays.asList("第2章", "第2章的第一句。"));
        card("a.txt", (String.join("\n", book) + "\n").getBytes("UTF-8"));
        start();
        open("a.txt");
        List<String> said = heard(() -> {
            media(KeyEvent.KEYCODE_MEDIA_PLAY);
            media(KeyEvent.KEYCODE_MEDIA_PAUSE);
        });
        // Play starts at chapter 1's heading, and pause then says the pause notice.
        assertTrue(said.toString(), said.get(0).equals("第1章") && saysPaused(said));
        // A pause while already paused says nothing.
        assertEquals(Collections.emptyList(), heard(() -> media(KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertResumes(book, said, heard(() -> {
            media(KeyEvent.KEYCODE_MEDIA_PLAY);
            phone.send("enter");
        }).get(0));
        // The first time, the chapters are found in the background.
        List<String> found = heard(() -> media(KeyEvent.KEYCODE_MEDIA_NEXT));
        // Waits up to 20 times for "Done", which ends the chapter search.
        for (int i = 0; i < 20 && !found.contains("Done"); i++) found = send("wait");
        List<String> next = heard(() -> media(KeyEvent.KEYCODE_MEDIA_NEXT));
        // With the chapters known, next jumps to chapter 2 and reads to the end.
        assertEquals(Arrays.asList("第2章", "第2章的第一句。", "Reached the end of the book"), next.subList(next.size() - 3, next.size()));
    }

    /** A media button as the media session hands it on. */
    void media(int key) {
        // An inner receiver is built on the current reader, and only an ACTION_UP key event is
        // delivered.
        BookContentRead reader = reader();
        reader.new MediaButtonReceiver().onReceive(reader,
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
    }

    @Test
    public void aBookHandedOverAsAFileOrContentUriOpens() throws Exception {
        File handed = card("handed.txt", book(40, "UTF-8"));
        start();
        // The intent names BookContentRead and carries FLAG_ACTIVITY_NEW_TASK, which Android
        // requires when an activity is started from the application context.
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(handed)).setClass(app, BookContentRead.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        List<String> said = send("wait");
        // The last text, with its trailing page count removed, must announce page 1.
        assertEquals(said.toString(), "Reading, page 1 of ", said.get(said.size() - 1).replaceAll("\\d+$", ""));
        send("back");
        Uri uri = Uri.parse("content://other.app.files/shared/given.txt");
        // a provider's stream that reports nothing available, as a pipe does
        shadowOf(app.getContentResolver()).registerInputStream(uri, Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(book(1, "UTF-8")))));
        app.startActivity(new Intent(Intent.ACTION_VIEW, uri).setClass(app, BookContentRead.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The book is read in full although the stream reports nothing available, and copied to
        // TalkingBook under the URI's last path segment.
        assertTrue(send("wait").contains("Reading, page 1 of 1"));
        assertTrue(new File(folder.getRoot(), "sdcard/TalkingBook/given.txt").isFile());
    }

    @Test
    public void aGestureOrKeySpeaksOnceUntilItIsReleased() throws Exception {
        card("a.txt", book(1, "UTF-8"));
        start();
        open("a.txt");
        // After "star", the first speakOnce is spoken and the second is dropped.
        send("star");
        List<String> said = heard(() -> {
            BookContentRead.speakOnce("one");
            BookContentRead.speakOnce("two");
        });
        PageView view = BookContentRead.getPageView();
        // While a touch is held down, speakOnce stays silent; "four" is spoken only after the
        // touch is lifted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        said.addAll(heard(() -> BookContentRead.speakOnce("three")));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        said.addAll(heard(() -> BookContentRead.speakOnce("four")));
        // Sending "star" again also lets the next speakOnce speak.
        send("star");
        said.addAll(heard(() -> BookContentRead.speakOnce("five")));
        assertEquals(Arrays.asList("one", "four", "five"), said);
    }

    /** What the app says while the test does what no key reaches. */
    List<String> heard(Runnable action) {
        // Runs the action, waits once, and returns only the texts spoken since, with anything in
        // square brackets removed and spaces trimmed.
        int from = SpeechService.received.size();
        action.run();
        phone.send("wait");
        List<String> said = new ArrayList<>();
        for (String text : SpeechService.received.subList(from, SpeechService.received.size()))
            said.add(text.replaceAll("\\[[^\\]]*\\]", "").trim());
        return said;
    }

    @Test
    public void aCallPausesReadingAndOnlyItsEndOnBothSignalsResumesWhatItPaused() throws Exception {
        card("a.txt", book(30000, "UTF-8"));
        start();
        open("a.txt");
        send("enter");
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        Intent call = new Intent("com.elvator.mmqq.callstatechanged");
        // The broadcast and the off-hook state each mark the call; idle alone, without the
        // broadcast's end, resumes nothing.
        app.sendBroadcast(call.putExtra("incall", true));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        send("wait");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(Collections.emptyList(), send("wait"));
        app.sendBroadcast(new Intent(call).putExtra("incall", false));
        // Once both signals have ended the call, reading is back: enter pauses it after more text
        // has been read.
        List<String> resumed = send("enter");
        assertTrue(resumed.toString(), resumed.size() > 1 && saysPaused(resumed));
        // A call that starts and ends while the user has reading paused must not resume it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(Collections.emptyList(), send("wait"));
        // The manager is taken before back, since reader() needs the reader on top; after back its
        // listener is removed.
        TelephonyManager listened = (TelephonyManager) field(reader(), "telephonyManager");
        send("back");
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(listened).getEventFlags());
    }
}

/*
 * Checks the rules under the reader's browse modes: TextNavigator's unit search and selection
 * steps are tried on small segment lists. Chapter list paging and chapter, percent, note and
 * bookmark moves are tried through the phone. walk records each searchUnit result with the
 * selection it leaves. unit sets a browse unit by opening the unit menu directly and counting
 * downs.
 */
package com.elvator.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The rules the reader's menus and browse modes rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest extends ReaderPhone {
    /**
     * The second segment is a lone newline, which makes a blank paragraph, and the last has no
     * trailing newline.
     */
    static final List<String> SEGMENTS = Arrays.asList("One, two. Three\n", "\n", "Four five!\n", "Six");

    static String walk(TextNavigator t, ReadNavigator.MoveType type, boolean forward, int steps) {
        StringBuilder sb = new StringBuilder();
        // Each step adds the boolean result, a space, the selected text and a bar.
        for (int i = 0; i < steps; i++) sb.append(t.searchUnit(type, forward)).append(' ').append(t.getSelectedText()).append('|');
        return sb.toString();
    }

    @Test
    public void unitSearchStopsAtSeparatorsSkipsBlankUnitsAndFailsAtThePageEdge() {
        TextNavigator t = new TextNavigator(0, 0, 0, 0, 0, SEGMENTS);
        // Commas, periods and exclamation marks end sentences. Once the last unit is passed,
        // searchUnit returns false and the next call leaves an empty selection.
        assertEquals("true One,|true  two. Three\n|true \nFour five!|false \nSix|false |", walk(t, ReadNavigator.MoveType.Sentence, true, 5));
        assertEquals("true Six|true Four five!\n|true  two. Three\n\n|false One,|false |", walk(t, ReadNavigator.MoveType.Sentence, false, 5));
        t = new TextNavigator(0, 0, 0, 0, 0, SEGMENTS);
        // A paragraph runs to its newline, and the blank paragraph is taken together with its
        // neighbour instead of being returned alone.
        assertEquals("true One, two. Three\n|true \nFour five!\n|false Six|", walk(t, ReadNavigator.MoveType.Paragraph, true, 3));
        assertEquals("true Four five!\n|false One, two. Three\n\n|", walk(t, ReadNavigator.MoveType.Paragraph, false, 2));
    }

    @Test
    public void selectionBoundsSwapWhenTheMovingEndPassesTheStartPoint() {
        // Steps are taken with 0, 0, 3, which hold the fixed end at index 3 of the first segment.
        // Going back grows "c" and then "bc". Going forward shrinks to nothing, then grows past
        // the anchor as "d", "de", "def" and into the next segment as "defg".
        TextNavigator t = new TextNavigator(0, 0, 3, 0, 4, Arrays.asList("abcdef", "ghij"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) sb.append(t.stepBackwardChar(0, 0, 3)).append(t.getSelectedText()).append('|');
        for (int i = 0; i < 6; i++) sb.append(t.stepForwardChar(0, 0, 3)).append(t.getSelectedText()).append('|');
        assertEquals("true|truec|truebc|truec|true|trued|truede|truedef|truedefg|", sb.toString());
        t = new TextNavigator(0, 1, 2, 1, 3, Arrays.asList("abcdef", "ghij", "klmnop"));
        sb.setLength(0);
        for (int i = 0; i < 2; i++) sb.append(t.stepBackwardSegment(0, 1, 2)).append(t.getSelectedText()).append('|');
        for (int i = 0; i < 3; i++) sb.append(t.stepForwardSegment(0, 1, 2)).append(t.getSelectedText()).append('|');
        // Segment steps move a whole segment boundary at a time and return false with the
        // selection unchanged when no segment is left.
        assertEquals("truedefgh|falsedefgh|truei|trueijklm|falseijklm|", sb.toString());
    }

    @Test
    public void chapterListPagesOnlyAboveTenChapters() throws Exception {
        open(BOOK);
        ReadMenuHandler menu = readMenu();
        // A separate book with 11 chapters, so its list needs two pages.
        BookInSelf other = new BookInSelf(0, -1, "other", "other", 0, 1, null, 24);
        for (int i = 1; i <= 11; i++) other.getBookChapters().add(new Chapter(i, "Part " + i));
        heard(() -> menu.menu.showChapterMenu(menu(), other));
        assertEquals(Arrays.asList("Chapter jump,2 pages of 10 chapters, page 1", "More", "Loaded"), send("down", "up", "enter"));
        assertEquals(Arrays.asList("Chapter jump,2 pages of 10 chapters, page 2", "Part 11", "Chapter jump,2 pages of 10 chapters, page 2"),
                send("down", "down", "down"));
        // With ten chapters left the list has no header or More entry; down reaches Part 1 and up
        // wraps to Part 10.
        other.getBookChapters().remove(10);
        send("back");
        heard(() -> menu.menu.showChapterMenu(menu(), other));
        assertEquals(Arrays.asList("Part 1", "Part 10"), send("down", "up"));
    }

    @Test
    public void previousChapterFromAChapterStartIsTheOneBefore() throws Exception {
        open(BOOK);
        // Next chapter works from the book's start and answers "Done".
        assertTrue(heard(() -> mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)).contains("Done"));
        reader.jumpToPosition(BOOK.indexOf("Chapter 3\n"), true);
        Dialog jumping = ShadowDialog.getLatestDialog();
        // The jump runs under a dialog, so the main looper is idled until that dialog closes.
        while (jumping.isShowing()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // From exactly the start of chapter 3, previous goes to chapter 2 rather than to the start
        // of the current chapter.
        assertEquals("Chapter 2", heard(() -> mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)).get(0));
    }

    /** Sets the browse unit from the unit menu: the entry reached with that many downs. */
    void unit(int downs) throws Exception {
        ReadNavigator navigator = navigator();
        send("menu");
        heard(() -> navigator.showUnitMenu(menu()));
        // In the unit menu 5 downs reach Note, 7 Bookmark and 8 Five percent.
        for (int i = 0; i < downs; i++) send("down");
        send("enter");
    }

    @Test
    public void percentStepIsATwentiethOfTheTextInsideTheText() throws Exception {
        open(BOOK);
        unit(8);
        // A percent step is a twentieth of the text, and the reader announces where it lands.
        assertEquals("5 percent", send("down", "wait").get(0));
        assertEquals(Arrays.asList("There is not enough text left to move five percent"), send("down"));
        assertEquals("95 percent", send("up").get(0));
    }

    @Test
    public void notesAndBookmarksAreTakenInBookOrder() throws Exception {
        open(BOOK);
        BookInSelf book = book();
        // Notes and bookmarks are added in reverse text order, so the moves below show that
        // ordering follows position, not insertion.
        book.addBookNote(reader, BOOK.indexOf("Chapter 16\n"), 9, "late");
        book.addBookNote(reader, BOOK.indexOf("Chapter 6\n"), 9, "early");
        book.addBookMark(reader, BOOK.indexOf("Chapter 13\n"), 1, "");
        book.addBookMark(reader, BOOK.indexOf("Chapter 4\n"), 1, "");
        unit(7);
        // Down from the book's start reaches the bookmark at chapter 4 first, although it was
        // added last.
        assertEquals("Chapter 4", send("down", "wait").get(0));
        assertEquals("Chapter 13", send("up", "wait").get(0));
        unit(5);
        assertEquals("Chapter 16", send("up", "wait").get(0));
        // At the last note in text order, down finds no further note.
        assertEquals(Arrays.asList("There is no next Note"), send("down"));
    }

    @Test
    public void theLastSentenceIsReadWithoutASeparatorAfterIt() throws Exception {
        // The text has no final separator or newline; enter reads all three clauses and then
        // announces the end of the book.
        open("Alpha one, beta two; gamma three");
        assertEquals(Arrays.asList("Alpha one,", "beta two;", "gamma three", "Reached the end of the book"), send("enter", "wait"));
    }
}

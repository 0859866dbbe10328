/*
 * Drives a reader opened on the 24-chapter BOOK with key commands and checks the spoken replies
 * that come back. Where the key path stops at the NOT_AVAILABLE refusal, a test takes the handler
 * at index 0 of the top ListMenuDialog's "levels" list. It then calls the guarded method itself
 * inside heard, which gathers what the call and the speech after it say. Every test calls open
 * first, because phone, reader and the menu lookups only work after it has run.
 */
package com.elvator.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.KeyEvent;
import com.elvator.book.kc.R;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.InputDialog;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The read menu's jobs on a book of 24 chapters. Most read menu entries sit behind the evaluation check: from the keys
 * they say so, and the tests then call what the check guards on the reader's own objects.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderMenuJobsTest extends ReaderPhone {
    @Test
    public void readMenuListsItsEntriesAndEveryLevelTakesEnterAndBack() throws Exception {
        open(BOOK);
        // The del key opens the read menu, which announces only its title until an entry is
        // reached.
        assertEquals(Arrays.asList("Read menu"), send("del"));
        // Ten downs visit all ten entries once. Entries that carry a setting speak their label and
        // current value joined by a comma.
        assertEquals(Arrays.asList("Add bookmark", "Page jump", "Jump to a percentage", "Browse mode,Sentence", "Search",
                "Chapter", "Note", "Tag", "Auto sleep,No auto sleep", "Voice personalization"),
                send("down", "down", "down", "down", "down", "down", "down", "down", "down", "down"));
        // Moves back from the last entry to Auto sleep, so the enter below is refused.
        send("up");
        assertEquals(Arrays.asList(NOT_AVAILABLE), send("enter"));
        // Index 0 of levels is the read menu's own handler; any level opened from it is stacked
        // above.
        ReadMenuHandler menu = (ReadMenuHandler) ((List<?>) field(menu(), "levels")).get(0);
        assertEquals(Arrays.asList("Browse mode selection"), heard(() -> menu.navigator.showUnitMenu(menu())));
        // Backing out of the unit menu brings back the read menu, which speaks its title and the
        // entry that still has focus.
        assertEquals(Arrays.asList("Read menu", "Auto sleep,No auto sleep"), send("back"));
        assertEquals(Arrays.asList("Back"), send("back"));
        // A second back closes the whole menu, so no ListMenuDialog is showing and menu() returns
        // null.
        assertEquals(null, menu());
    }

    @Test
    public void bookmarkAndPageJumpFromTheMenu() throws Exception {
        open(BOOK);
        // One down from the title lands on Add bookmark.
        send("menu", "down");
        assertEquals(Arrays.asList("Added successfully"), send("enter"));
        assertEquals(1, book().getBookMarks().size());
        // Two downs reach Page jump, and enter opens its number input; "type 5" enters the number
        // and submits it.
        send("menu", "down", "down", "enter");
        assertTrue(send("type 5").contains("Jump complete"));
        assertEquals(5, field(reader, "pageNum"));
    }

    @Test
    public void percentJumpTakesZeroToHundredAndRefusesTheRest() throws Exception {
        open(BOOK);
        ReadMenuHandler menu = readMenu();
        // Opens the percent dialog that the guarded menu entry would open, with the read menu's
        // validator and handler. Range and number checks happen in PercentValidator before
        // PercentInputHandler jumps.
        InputDialog.openInput(reader, reader.getString(R.string.please_enter_the_pe), null, null, InputType.TYPE_CLASS_PHONE,
                new PercentValidator(menu), new PercentInputHandler(menu, menu()));
        // 101 is a number above the 0 to 100 range, so it gets the range message rather than the
        // number message.
        assertEquals(Arrays.asList("Invalid input, please enter a number from 0 to 100"), send("type 101"));
        assertEquals(Arrays.asList("Input error, please enter a number"), send("type half"));
        String first = send("type 50").get(0);
        // At 50 the reader jumps to about half of BOOK's 2397 characters. The first utterance must
        // therefore be the start of the text after index 1198, once leading whitespace is trimmed.
        assertTrue(first, BOOK.substring(BOOK.length() / 2).trim().startsWith(first));
    }

    @Test
    public void browseModeSetsTheUnitThatUpAndDownMoveBy() throws Exception {
        open(BOOK);
        // The pound key is refused, so the unit menu is opened straight from the navigator below.
        assertEquals(Arrays.asList(NOT_AVAILABLE), send("pound"));
        ReadNavigator navigator = navigator();
        send("menu");
        heard(() -> navigator.showUnitMenu(menu()));
        // Focus starts before the first of the eight units, and the ninth down wraps back to
        // Sentence.
        assertEquals(Arrays.asList("Sentence", "Paragraph", "Page", "Chapter", "Note", "Tag", "Bookmark", "Five percent", "Sentence"),
                send("down", "down", "down", "down", "down", "down", "down", "down", "down"));
        // The tenth down lands on Paragraph, which the enter then sets.
        send("down");
        assertEquals(Arrays.asList("Set successfully"), send("enter"));
        // The "wait" lets reading finish; get(0) keeps only the first thing spoken after the move.
        assertEquals("Chapter 1", send("down", "wait").get(0));
        assertEquals("Paragraph two of chapter 24, the second.", send("up", "wait").get(0));
        assertEquals("End of the file", send("down").get(0));
        assertEquals("End of the file", send("down").get(0));
        // Left steps one character back and speaks the newline by its name.
        assertEquals(Arrays.asList("line feed (lf)"), send("left"));
        // The read menu's browse entry now reports Paragraph as its value.
        assertTrue(send("menu", "down", "down", "down", "down").contains("Browse mode,Paragraph"));
        heard(() -> navigator.showUnitMenu(menu()));
        // The menu reopens with focus before Sentence, so three downs select Page.
        send("down", "down", "down", "enter");
        assertEquals(Arrays.asList("This is the last page"), send("down"));
        assertEquals("Page 6", send("up").get(0));
    }

    @Test
    public void chaptersAreDetectedOnceListedByTenAndJumpedTo() throws Exception {
        open(BOOK);
        ReadMenuHandler menu = readMenu();
        BookInSelf book = book();
        // Runs chapter detection in its own progress dialog, as the guarded Chapter entry would.
        // When it ends, the chapter list opens.
        assertEquals(Arrays.asList("Detecting chapters", "Chapter list. Press menu to jump to a page."), heard(() ->
                AsyncTaskDialog.open(reader, null, reader.getString(R.string.intelligent_section),
                        new ChapterLoadTask(menu, menu(), book, book.getBookChapters()))));
        // Reloading the book by its path returns 24 chapters, so the detected chapters were stored
        // with the book and not only kept in memory.
        assertEquals(24, BookInSelf.checkBookInSelf(reader, book.bookpath).getBookChapters().size());
        // Each page of the list starts with a header giving the page count, 3 for 24 chapters in
        // tens. Up from the header wraps to the "More" entry at the bottom.
        assertEquals(Arrays.asList("Chapter jump,3 pages of 10 chapters, page 1", "Chapter 1", "Chapter jump,3 pages of 10 chapters, page 1", "More"),
                send("down", "down", "up", "up"));
        assertEquals(Arrays.asList("Loaded"), send("enter"));
        assertEquals(Arrays.asList("Chapter jump,3 pages of 10 chapters, page 2", "Chapter 11"), send("down", "down"));
        send("menu");
        // In the chapter list the menu key accepts a page number; typing 3 loads the last page
        // directly.
        assertEquals(Arrays.asList("Loaded"), send("type 3"));
        assertEquals(Arrays.asList("Chapter jump,3 pages of 10 chapters, page 3", "Chapter 21", "Chapter jump,3 pages of 10 chapters, page 3", "Chapter 24"),
                send("down", "down", "up", "up"));
        assertEquals("Chapter 24", send("enter", "wait").get(0));
        // Media keys go through the reader's MediaButtonReceiver, not through the phone's key
        // commands.
        assertEquals("Chapter 23", heard(() -> mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)).get(0));
        assertEquals("There is no next chapter", heard(() -> mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)).get(0));
    }

    @Test
    public void searchListsTheSentenceOfEachHitAndJumpsThere() throws Exception {
        open(BOOK);
        ReadMenuHandler menu = readMenu();
        // Runs the search input that the guarded Search entry would open. It speaks "Search" and
        // then opens the results list.
        assertEquals(Arrays.asList("Search", "Search results"), heard(() -> new SearchInputHandler(menu).onInput("chapter 12")));
        List<String> results = send("down", "down", "down");
        // The two hits in chapter 12 are listed in text order, and the third down wraps back to
        // the first.
        assertEquals(results.get(0), results.get(2));
        assertTrue(results.get(0).startsWith("Paragraph one of chapter 12") && results.get(1).startsWith("Paragraph two of chapter 12"));
        // Entering a hit starts reading at the match, so the first utterance runs from the keyword
        // up to the next comma.
        assertEquals("chapter 12,", send("enter").get(0));
        // The search jump closed the read menu, so a fresh one is opened to get a live handler.
        ReadMenuHandler again = readMenu();
        assertTrue(heard(() -> new SearchInputHandler(again).onInput("zebra")).contains("Keyword not found"));
    }

    @Test
    public void selectionAcrossPagesOpensTheShortcutMenuAndTakesANote() throws Exception {
        open(BOOK);
        // Holding enter starts a selection at the book's start, and a double enter asks for notes
        // on it. subList(1, 2) keeps only the second utterance, the reply about notes.
        assertEquals(Arrays.asList("There are no notes on the selection"), heard(() -> { send("hold enter"); doubleEnter(); }).subList(1, 2));
        send("right", "right");
        while ((int) field(reader, "pageNum") < 2) send("down");
        send("down");
        assertEquals(Arrays.asList("Shortcut menu"), send("hold enter"));
        assertEquals(Arrays.asList("Repeat reading", "Copy", "Append copy", "Add note", "Add tag", "Deselect"),
                send("down", "down", "down", "down", "down", "down"));
        // Deselect, the sixth entry, is refused like the other guarded entries.
        assertEquals(Arrays.asList(NOT_AVAILABLE), send("enter"));
        ShortcutMenuHandler shortcuts = (ShortcutMenuHandler) ((List<?>) field(menu(), "levels")).get(0);
        String selected = shortcuts.navigator.getSelectedText();
        assertEquals(BOOK.substring(0, selected.length()), selected);
        // The selection holds at least two newlines and ends three characters into the line after
        // the last one.
        assertTrue(selected, selected.matches("(?s).*\n[^\n]*\n.{3}"));
        // Adds the note straight through its input handler on the shortcut level's book.
        assertEquals(Arrays.asList("Added successfully"), heard(() -> new NoteInputHandler(shortcuts, (BookInSelf) shortcuts.bookReader).onInput("my note")));
        Note note = book().getBookNotes(true).get(0);
        // A stored note is filled with text from the book's text before getText returns anything.
        note.loadText((BookText) field(reader, "bookText"));
        assertEquals(selected, note.getText());
        menu().dismiss();
        send("left");
        // After the menu closes and one step left, the double enter on the selection now speaks
        // the note's own text.
        assertEquals(Arrays.asList("my note"), heard(this::doubleEnter));
    }

    @Test
    public void notesAndTagsAreListedSearchedViewedEditedCopiedAndDeleted() throws Exception {
        open(BOOK);
        BookInSelf book = book();
        // Notes are added out of text order. The one with null text at 1000 is a tag, so it is
        // left out of the note list and shows in the tag list.
        book.addBookNote(reader, 1500, 40, "third note");
        book.addBookNote(reader, 500, 40, "first note");
        book.addBookNote(reader, 1000, 40, null);
        ReadMenuHandler menu = readMenu();
        // A list entry speaks the note, "。 ", and the first 15 covered characters trimmed.
        // Position 500 is the start of chapter 6's first paragraph.
        String first = "first note。 " + BOOK.substring(500, 515).trim(), third = "third note。 " + BOOK.substring(1500, 1515).trim();
        assertEquals(Arrays.asList("Note list"), heard(() -> menu.menu.showNoteMenu(menu(), book, menu.text, true, null)));
        // The list is ordered by position, so "first note" at 500 comes before "third note" at
        // 1500, whatever order they were added in.
        assertEquals(Arrays.asList("Search Note", first, third), send("down", "down", "down"));
        // A fourth down wraps back to "Search Note", and enter opens its input.
        send("down", "enter");
        assertEquals(Arrays.asList("Search complete", "Note list"), send("type third"));
        assertEquals(Arrays.asList("Search Note", third, "Note operations"), send("down", "down", "enter"));
        assertEquals(Arrays.asList("Jump", "View note", "third note"), send("down", "down", "enter"));
        send("back", "down");
        // View shows the 40 covered characters from 1500, with newlines turned into spaces.
        assertEquals(Arrays.asList(BOOK.substring(1500, 1540).replace('\n', ' ')), send("enter"));
        assertEquals(ContentDetailEditor.class, phone.top().getClass());
        send("back", "down", "enter");
        String edited = "edited。 " + BOOK.substring(1500, 1515).trim();
        assertEquals(Arrays.asList("Edited successfully", "Note list", edited), send("type edited"));
        // Index 1 is the edited note, because the note at 500 sorts before it.
        assertEquals("edited", book.getBookNotes(true).get(1).getNote());
        send("enter", "down", "down", "down", "down", "down");
        assertEquals(Arrays.asList("Copied", "Note list", edited), send("enter"));
        send("enter", "down", "down", "down", "down", "down", "down", "enter");
        // Append copy adds the text to the clipboard after a newline instead of replacing it.
        assertEquals("edited\nedited", clipboard());
        // Answering "no" at the delete prompt keeps both notes.
        send("enter", "up", "enter", "no");
        assertEquals(2, book.getBookNotes(true).size());
        send("enter");
        assertTrue(send("yes").contains("Deleted successfully"));
        assertEquals(1, book.getBookNotes(true).size());
        send("back", "back");
        ReadMenuHandler tags = readMenu();
        heard(() -> tags.menu.showNoteMenu(menu(), book, tags.text, false, null));
        assertEquals(Arrays.asList("Search Tag", BOOK.substring(1000, 1015).trim(), "Tag operations", "Jump", "Delete"),
                send("down", "down", "enter", "down", "down"));
        send("up");
        // The tag sits at 1000, six characters into chapter 11's first paragraph, which starts at
        // 994. Reading after the jump therefore begins with "aph".
        assertEquals("aph one of chapter 11,", send("enter").get(0));
    }

    @Test
    public void autoSleepFromTheReadMenuIsTheSettingsValue() throws Exception {
        open(BOOK);
        ReadMenuHandler menu = readMenu();
        assertEquals(Arrays.asList("Auto sleep time"), heard(() -> menu.menu.showAutoSleepMenu(menu())));
        // Focus starts before "No auto sleep", so the third down reaches "10 minutes".
        assertEquals(Arrays.asList("No auto sleep", "5 minutes", "10 minutes", "Set successfully"), send("down", "down", "down", "enter"));
        // Up from the title wraps to the last entry, and a second up reaches Auto sleep.
        assertTrue(send("menu", "up", "up").contains("Auto sleep,10 minutes"));
        // The setting stores the entry's index in the list: No auto sleep 0, 5 minutes 1, 10
        // minutes 2.
        assertEquals(2, BookApplication.getInstance().getAutoSleep());
    }
}

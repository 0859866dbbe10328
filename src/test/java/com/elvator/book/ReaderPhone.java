/*
 * Sets up a phone for the reader tests: it writes a text file into a fresh temporary folder,
 * starts AppStart there and keeps the opened reader. send and heard return the spoken output as
 * plain strings. The static reflection helpers reach the reader's private fields and the top menu
 * dialog.
 */
package com.elvator.book;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;
import voice.service.SpeechService;

/** A phone with a book open in the reader, and ways to reach the reader's own objects. Not a test. */
abstract class ReaderPhone {
    static final String NOT_AVAILABLE = "This function is not available in the evaluation version";
    static final String BOOK;
    static {
        // Each chapter is a heading line and two paragraph lines. Chapters 1 to 9 take 98
        // characters and chapters 10 to 24 take 101, 2397 in all.
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 24; c++)
            sb.append("Chapter ").append(c).append("\nParagraph one of chapter ").append(c)
                    .append(", the first; the end.\nParagraph two of chapter ").append(c).append(", the second.\n");
        BOOK = sb.toString();
    }

    /**
     * JUnit gives each test a new folder and removes it afterwards, so books and saved state never
     * carry over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    AppStart phone;
    BookContentRead reader;

    List<String> send(String... commands) {
        List<String> said = new ArrayList<>();
        // phone.send returns what was said for that one command; the lists are joined in command
        // order.
        for (String command : commands) said.addAll(phone.send(command));
        return said;
    }

    /** Opens the text as a book from the memory card, through the file explorer. */
    void open(String text) throws Exception {
        File sdcard = new File(folder.getRoot(), "sdcard");
        sdcard.mkdirs();
        Files.write(new File(sdcard, "book.txt").toPath(), text.getBytes("UTF-8"));
        phone = new AppStart();
        phone.start(folder.getRoot());
        // A fixed key sequence: "yes" answers the first prompt, then three down-and-enter pairs
        // reach and open book.txt. If the startup screens or the explorer's entries change, these
        // keys land elsewhere.
        send("yes", "down", "enter", "down", "enter", "down", "enter");
        // The cast holds only if the last enter left the reader on top.
        reader = (BookContentRead) phone.top();
    }

    /** What the app says while doing something the keys do not reach, and after it. */
    List<String> heard(Runnable action) {
        // SpeechService.received only grows, so its size before the action marks where the new
        // utterances begin.
        int from = SpeechService.received.size();
        action.run();
        // The "wait" lets speech started by the action arrive before the log is read.
        phone.send("wait");
        List<String> said = new ArrayList<>();
        for (String s : SpeechService.received.subList(from, SpeechService.received.size()))
            said.add(s.replaceAll("\\[[^\\]]*\\]", "").replaceAll("\\s*[\\r\\n]+\\s*", " ").trim());
        return said;
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only searches the runtime class itself, so a field declared in a
        // superclass is not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static ListMenuDialog menu() {
        ListMenuDialog top = null;
        // Dialogs are visited in the order they were shown, so the last one still showing wins;
        // the result is null when none is showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ListMenuDialog && d.isShowing()) top = (ListMenuDialog) d;
        return top;
    }

    /** The read menu's own handler, opened with the menu key. */
    ReadMenuHandler readMenu() throws Exception {
        send("menu");
        return (ReadMenuHandler) ((List<?>) field(menu(), "levels")).get(0);
    }

    ReadNavigator navigator() throws Exception {
        return (ReadNavigator) field(reader, "readNavigator");
    }

    BookInSelf book() throws Exception {
        return (BookInSelf) field(reader, "bookReader");
    }

    String clipboard() {
        return ((ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    void doubleEnter() {
        for (int i = 0; i < 2; i++) {
            reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        }
    }

    void mediaKey(int code) {
        // Hands an ACTION_UP key event to a new instance of the reader's inner receiver, in the
        // shape of a system media button intent.
        reader.new MediaButtonReceiver().onReceive(reader, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, code)));
    }
}

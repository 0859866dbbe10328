/*
 * Drives a ListTouchFormActivity with three nested levels, a DialogActivity and the VoiceOutput
 * singleton through key events, and checks what reaches the SpeechService. Every spoken string
 * lands in the static SpeechService.received list, so each test clears it before the presses whose
 * speech it compares. VoiceOutput is one shared instance, which is why the @Before step rebinds it
 * to a fresh service for every test.
 */
package com.elvator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import com.elvator.book.kc.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import voice.service.SpeechService;
import voice.service.aidl.ISpeechService;

/** The spoken list levels, the yes/no screen and the speech queue that every screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class ListLevelsAndVoiceTest {
    /** Top: rows 1, 2, 3; row 1 opens a level of rows 4, 5, whose rows open an empty level. */
    public static class Levels extends ListTouchFormActivity {
        /**
         * Positions clicked on the top level only; clicks on the deeper levels are not recorded
         * here.
         */
        final List<Integer> clicked = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LevelInfo top = new LevelInfo(new int[] {R.string.v1, R.string.v2, R.string.v3}, (parent, view, position, id) -> {
                clicked.add(position);
                LevelInfo second = new LevelInfo(new int[] {R.string.v4, R.string.v5}, (secondParent, secondView, secondPosition, secondId) -> {
                    // This level has no strings set, so entering it speaks nothing and Down
                    // reports the empty list.
                    LevelInfo empty = new LevelInfo(new int[0], null, null, null);
                    notifyNewLevelEnter(this, empty);
                }, null, null);
                // The first string is spoken on entering the level, the second when Enter is
                // pressed with no row chosen.
                second.setStrings("Second", "Second help");
                notifyNewLevelEnter(this, second);
            }, null, null);
            top.setStrings("Top", "Top help");
            notifyNewLevelEnter(this, top);
        }
    }

    private final VoiceOutput voice = VoiceOutput.getInstance();

    private ISpeechService speech() {
        return ISpeechService.Stub.asInterface(Robolectric.buildService(SpeechService.class).create().get().onBind(null));
    }

    @Before
    public void bindSpeech() {
        voice.setRemoteService(speech(), "test", null);
        SpeechService.received.clear();
    }

    private List<String> press(Activity activity, int... keys) {
        // Cleared first and copied at the end, so the result holds only this call's speech and
        // stays fixed while the shared list keeps growing.
        SpeechService.received.clear();
        for (int key : keys) {
            // Down and up are both sent, so each key is a full press.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        return new ArrayList<>(SpeechService.received);
    }

    @Test
    public void rowsWrapEnterBeforeARowAsksForHelpAndBackStopsAtTheTop() {
        Levels levels = Robolectric.buildActivity(Levels.class).setup().get();
        // Enter with no row chosen speaks the level's help and clicks nothing.
        assertEquals(Arrays.asList("Top help"), press(levels, KeyEvent.KEYCODE_ENTER));
        assertTrue(levels.clicked.isEmpty());
        // Up from no selection wraps to the last row, 3, and Down from 3 wraps round to the first,
        // 1.
        assertEquals(Arrays.asList("3", "1"), press(levels, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        // Enter on row 1 clicks it, which enters the second level: its title is spoken, and Down
        // then lands on that level's first row, 4.
        assertEquals(Arrays.asList("Second", "4"), press(levels, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(Arrays.asList("The list is empty"), press(levels, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN));
        SpeechService.received.clear();
        // Going back from the third level lands on the top one, not the second: its title and
        // first row are spoken and the activity stays open.
        levels.notifyBackToPreviousLevel(levels, 5);
        assertEquals(Arrays.asList("Top", "1"), SpeechService.received);
        assertFalse(levels.isFinishing());
        // Back at the top level finishes the activity.
        press(levels, KeyEvent.KEYCODE_BACK);
        assertTrue(levels.isFinishing());
    }

    @Test
    public void yesNoScreenCancelsOnBack() {
        Intent ask = new Intent().putExtra("PromptString", "Delete?");
        DialogActivity no = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
        // Back cancels the prompt: Cancelled is spoken and the result code is RESULT_CANCELED.
        assertEquals(Arrays.asList("Cancelled"), press(no, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(no).getResultCode());
    }

    @Test
    public void speechWaitsForTheServiceAndStopDropsWhatIsWaitingOrFollows() {
        // With no service bound, speech is held back instead of sent.
        voice.setRemoteService(null, "test", null);
        List<String> ran = new ArrayList<>();
        voice.speak("dropped");
        // stop drops what is waiting, so dropped is never sent.
        voice.stop();
        voice.speak("first");
        voice.speakThen("second", () -> ran.add("after second"));
        assertTrue(SpeechService.received.isEmpty());
        // Binding sends everything that waited, in the order it was queued.
        voice.setRemoteService(speech(), "test", null);
        assertEquals(Arrays.asList("first", "second"), SpeechService.received);
        // The follow-up of speakThen is posted to the main looper, so it runs only once the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("after second"), ran);
        voice.speakThen("cut off", () -> ran.add("after cut off"));
        // stop also drops a follow-up that has not run yet, so ran keeps its single entry.
        voice.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ran.size());
    }
}

/*
 * Opens ConfirmDialog, InputDialog and AsyncTaskDialog over a bare Activity and checks their
 * callbacks, their visibility and what they speak through the SpeechService. Key events go
 * straight to the dialog, and the task test waits on a real worker thread before idling the main
 * looper so that the task's result is delivered.
 */
package com.elvator.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import com.elvator.common.VoiceOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import voice.service.SpeechService;
import voice.service.aidl.ISpeechService;

/** The spoken dialogs: keys act on release, input is checked, tasks report on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Binds VoiceOutput to a fresh service so the dialogs' speech is recorded in
        // SpeechService.received.
        VoiceOutput.getInstance().setRemoteService(ISpeechService.Stub.asInterface(
                Robolectric.buildService(SpeechService.class).create().get().onBind(null)), "test", null);
        SpeechService.received.clear();
    }

    private void key(FullScreenDialog dialog, int action, int key) {
        dialog.dispatchKeyEvent(new KeyEvent(action, key));
    }

    @Test
    public void aKeyActsOnlyWhenPressedAndReleasedInTheDialog() {
        ConfirmDialog dialog = ConfirmDialog.open(activity, "Delete?", ok -> results.add(ok));
        // An up with no down seen by this dialog is ignored, as a press begun elsewhere would be.
        key(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        assertTrue(results.isEmpty());
        // A full Back press answers false and dismisses the dialog.
        key(dialog, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertEquals(Arrays.asList(false), results);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inputIsCheckedAndTypedTextIsNotDroppedWithoutAsking() {
        // With this on, Back while text is typed asks first instead of dropping the text.
        InputDialog.setBackConfirm(true);
        InputDialog dialog = InputDialog.openInput(activity, "Name", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator,
                results::add);
        SpeechService.received.clear();
        // DefaultValidator rejects the empty input: the message is spoken and the dialog stays
        // open.
        dialog.onConfirm();
        assertEquals(Arrays.asList("The input cannot be empty."), SpeechService.received);
        assertTrue(dialog.isShowing());
        dialog.setInput("Fox");
        // Text is present, so Back opens a ConfirmDialog over the input rather than closing it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).onBackPressed();
        // The valid text is handed to the callback once and the dialog closes.
        dialog.onConfirm();
        assertEquals(Arrays.asList("Fox"), results);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aTaskReportsItsCodeOnTheMainThreadUnlessCancelled() throws Exception {
        DefaultAsyncTask failing = new DefaultAsyncTask() {
            public Integer doInBackground(AsyncTaskDialog dialog) {
                // Any code other than 200 is treated as a failure.
                return 500;
            }
        };
        AsyncTaskDialog dialog = AsyncTaskDialog.open(activity, null, "Working", failing);
        // The sleep gives the worker thread time to finish; idle then runs the report posted to
        // the main thread.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The title is spoken on opening and Failed on the failing code, after which the dialog
        // closes.
        assertEquals(Arrays.asList("Working", "Failed"), SpeechService.received);
        assertFalse(dialog.isShowing());
        // Back is pressed right after opening, so although the task returns 200, only onCanceled
        // runs and onSuccess never does.
        AsyncTaskDialog.open(activity, null, "Working", new DefaultAsyncTask() {
            public Integer doInBackground(AsyncTaskDialog dialog) {
                return 200;
            }

            public boolean onSuccess() {
                return results.add("success");
            }

            public void onCanceled() {
                results.add("cancelled");
            }
        }).onBackPressed();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("cancelled"), results);
    }
}

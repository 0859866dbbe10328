/*
 * Drives the app from its launch through AppStart, with AppStart.Phone as the application, and
 * compares the texts each command produces. It checks the home menu's spoken entries and where
 * each one leads, and settings changes read back and kept over a fresh start. It also checks
 * turning on background music with a volume and a local track.
 */
package com.elvator.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import com.elvator.book.syncv1.Syncv1Activity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The home menu's and the settings' jobs, as a new user tries them from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Phone.class)
public class HomeAndSettingsJobsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Replaced on every start, so after a restart commands reach the new instance.
     */
    private AppStart phone;

    /**
     * Joins the texts produced by every command, in the order the commands were sent.
     */
    private List<String> send(String... commands) {
        List<String> said = new ArrayList<>();
        for (String command : commands) said.addAll(phone.send(command));
        return said;
    }

    /**
     * Launches in the temporary folder and answers "yes", as the first test does, before any menu
     * command.
     */
    private void start() throws Exception {
        phone = new AppStart();
        phone.start(folder.getRoot());
        send("yes");
    }

    @Test
    public void homeMenuSpeaksItsEntriesOpensThemAndBackCloses() throws Exception {
        phone = new AppStart();
        // Launching says only the greeting, and the "yes" after it says nothing.
        assertEquals(Arrays.asList("Talking Book. Use up and down to choose, enter to open."), phone.start(folder.getRoot()));
        assertEquals(Arrays.asList(), send("yes"));
        // Six downs pass the five entries and come back to the first, so the menu wraps around.
        assertEquals(Arrays.asList("Open book folder", "Bookshelf", "Bookmarks", "Sync bookshelf", "Settings",
                "Open book folder"), send("down", "down", "down", "down", "down", "down"));
        send("enter");
        assertEquals(FileExplorer.class, phone.top().getClass());
        send("back", "down", "down");
        // With no bookmarks saved, entering Bookmarks speaks a notice instead of opening a list.
        assertEquals(Arrays.asList("You have no bookmarks yet"), send("enter"));
        send("down", "enter", "wait");
        assertEquals(Syncv1Activity.class, phone.top().getClass());
        send("back", "down", "down");
        // With the external storage state set to removed, the entry reached here refuses with "No
        // memory card found".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(Arrays.asList("No memory card found"), send("enter"));
        send("back");
        // Back on the home menu closes it, leaving no activity on top.
        assertNull(phone.top());
    }

    @Test
    public void settingsChangeAreSpokenBackAndStayAfterARestart() throws Exception {
        start();
        send("up", "enter", "down", "down", "down", "enter", "down", "down", "down");
        assertTrue(send("enter").contains("Auto sleep time,10 minutes"));
        send("down");
        assertEquals(Arrays.asList("Turned off"), send("enter"));
        send("down", "enter", "down", "down");
        assertTrue(send("enter").contains("Font size,Medium, 48"));
        send("down", "enter", "down", "down", "down");
        assertTrue(send("enter").contains("Background mode,Eye care"));
        send("down");
        assertEquals(Arrays.asList("Turned off"), send("enter"));
        send("back", "back");
        // A fresh AppStart in the same folder reads the changed values back, so they outlive the
        // first instance; subList(1, 10) drops the first text said after "up".
        start();
        assertEquals(Arrays.asList("Enter", "Settings", "Voice settings,iFlytek voice", "Background music",
                "Auto sleep time,10 minutes", "Auto read next chapter,Off", "Font size,Medium, 48",
                "Background mode,Eye care", "Remember last reading, Off,When enabled, the last book you read opens again at the next start."),
                send("up", "enter", "down", "down", "down", "down", "down", "down", "down").subList(1, 10));
    }

    @Test
    public void backgroundMusicPlayVolumeAndTrack() throws Exception {
        start();
        send("up", "enter", "down", "down", "enter", "down");
        assertEquals(Arrays.asList("Turned on"), send("enter"));
        send("down", "down", "enter", "down", "down", "down");
        // Confirming volume step 3 says three texts, and getVolume reads it back below as 0.3.
        assertEquals(Arrays.asList("Set successfully", "Background music settings", "Music volume,3"), send("enter"));
        send("up", "enter", "down");
        assertEquals("Background music set", send("enter").get(0));
        BookApplication app = BookApplication.getInstance();
        assertTrue(app.isMusicEnabled());
        assertEquals(0.3f, app.getVolume(), 0.001f);
        // The chosen track is a local one, and music stays enabled once the settings are left.
        assertTrue(app.getCurrentBgMusic().isLocal);
    }
}

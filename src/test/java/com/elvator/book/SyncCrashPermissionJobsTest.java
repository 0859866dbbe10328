/*
 * Drives the app through AppStart, which takes the user's commands and returns what the app says,
 * to check three jobs end to end: uploading and downloading the bookshelf, posting crash reports
 * left on disk and writing a new one, and closing when storage permission is refused. Each test
 * starts the phone in a fresh temporary folder. The crash test also runs a local HttpServer as the
 * report receiver and replaces the process-wide default uncaught-exception handler. It restores
 * both, and the static stackFiles field, in its finally block.
 */
package com.elvator.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import com.sun.net.httpserver.HttpServer;
import crash.report.CrashReporter;
import crash.report.ReportConfig;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The sync, crash report and permission jobs, as a new user tries them from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Phone.class)
public class SyncCrashPermissionJobsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final AppStart phone = new AppStart();

    /**
     * Joins the replies to every command, in order, into one list, so an assertion can compare
     * everything a sequence of steps made the app say.
     */
    private List<String> send(String... commands) {
        List<String> said = new ArrayList<>();
        for (String command : commands) said.addAll(phone.send(command));
        return said;
    }

    @Test
    public void syncUploadsTheShelfAndDownloadsItBack() throws Exception {
        phone.start(folder.getRoot());
        send("yes", "up", "up", "enter", "wait");
        assertEquals(Arrays.asList("Sync bookshelf. Up and down choose upload or download, enter runs it."), send("enter"));
        // Downloading before any upload must only report that nothing is there.
        assertEquals(Arrays.asList("Download bookshelf", "No bookshelf has been uploaded yet"), send("up", "enter"));
        ContentValues set = new ContentValues();
        set.put("setname", "Fox stories");
        // A set row goes straight into the database so the upload has something to carry.
        BookDatabaseHelper.getWritableDb(phone.top()).insert("table_bookset", null, set);
        assertEquals(Arrays.asList("Upload bookshelf", "Bookshelf uploaded"), send("up", "enter"));
        // Emptying the table means the set can only come back through the download that follows.
        BookDatabaseHelper.getWritableDb(phone.top()).delete("table_bookset", null, null);
        assertEquals(Arrays.asList("Download bookshelf", "Bookshelf downloaded"), send("down", "enter"));
        // Steps back out and into the shelf; the final down must name the set the download
        // restored.
        send("back", "up", "up", "enter", "down", "down");
        assertEquals(Arrays.asList("Fox stories"), send("down"));
    }

    @Test
    public void waitingCrashReportsArePostedAndANewCrashIsWritten() throws Exception {
        // Capacity 5 leaves room for every post this test causes; add would throw on a full queue.
        BlockingQueue<String> posted = new ArrayBlockingQueue<>(5);
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            // The body arrives form-encoded, so it is decoded before the test looks for its
            // fields.
            posted.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    "UTF-8"));
            // A 200 with length -1 sends no response body and ends the exchange, so the reporter
            // sees a successful post.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        // Resets CrashReporter's static stackFiles field so no value from an earlier call in this
        // process carries into the next send.
        ReflectionHelpers.setStaticField(CrashReporter.class, "stackFiles", null);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File waiting = new File(files, "1.0-5.stacktrace");
        // The lines are android version, phone model and stack trace, matching the posted fields
        // checked below.
        Files.write(waiting.toPath(), "14\nPixel\njava.lang.IllegalStateException: old\n".getBytes());
        int refused;
        // Binding port 0 picks a free loopback port, and closing the socket at once leaves that
        // port with nothing listening, so the first send is refused.
        try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            refused = closed.getLocalPort();
        }
        ReportConfig.reportUrl = "http://127.0.0.1:" + refused + "/crash";
        CrashReporter.sendStackTraces(); // with nothing listening the report is kept for the next start
        assertTrue(waiting.exists());
        ReportConfig.reportUrl = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/crash";
        ReflectionHelpers.setStaticField(CrashReporter.class, "stackFiles", null);
        Throwable[] previous = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Captures the crash thrown on the main looper below so the test survives it and can
        // compare it; the one-element array lets the lambda store it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous[0] = e);
        try {
            RuntimeEnvironment.getApplication().onCreate(); // the next start of the app finds the waiting report
            phone.start(folder.getRoot());
            // Waits up to ten seconds because the post is made off the test thread; a null here
            // fails the contains check.
            String report = posted.poll(10, TimeUnit.SECONDS);
            assertTrue(report, report.contains("phone_model=Pixel&android_version=14&stacktrace="));
            assertTrue(report.endsWith("java.lang.IllegalStateException: old\n"));
            send("yes", "wait");
            // The waiting file is gone only after the receiver has answered.
            assertFalse(waiting.exists());
            RuntimeException crash = new IllegalStateException("new crash");
            // Throwing from a main-looper task makes the app handle a real uncaught crash; the
            // following wait command runs the task.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> { throw crash; });
            send("wait");
            // After the crash no activity is left on top, and the same exception was handed on to
            // the handler set above.
            assertNull(phone.top());
            assertSame(crash, previous[0]);
            // Exactly one .stacktrace file must be written, with the exception line third, after
            // the version and model lines.
            String[] written = files.list((dir, name) -> name.endsWith(".stacktrace"));
            assertEquals(1, written.length);
            List<String> lines = Files.readAllLines(new File(files, written[0]).toPath());
            assertEquals("java.lang.IllegalStateException: new crash", lines.get(2));
        } finally {
            ReflectionHelpers.setStaticField(CrashReporter.class, "stackFiles", null);
            Thread.setDefaultUncaughtExceptionHandler(before);
            receiver.stop(0);
        }
    }

    @Test
    public void refusedStorageOffersTheSettingsAndCloses() throws Exception {
        phone.start(folder.getRoot());
        assertEquals(Arrays.asList("Storage permission was not granted. Books cannot be read without storage access. "
                + "Open the app settings to grant it? Enter for yes, back for no."), send("no"));
        // The second no declines the offer to open the app settings, and the app closes.
        send("no");
        assertNull(phone.top());
    }
}

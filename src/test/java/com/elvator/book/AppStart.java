/*
 * Runs the app inside Robolectric as an interactive session. main sets app.start and runs the run
 * test through JUnit, and run calls start, then passes each line of standard input to send. start
 * prepares the phone (memory card under home, media store, playable tracks, granted permissions,
 * the bound speech service) and launches the launcher activity. send turns a line into key events
 * or typed text, then settle pumps the main looper, starts what the app started, drops what
 * finished and prints screen and music changes. Output lines beginning with SAY: are collected as
 * speech.
 */
package com.elvator.book;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.os.Environment;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start on this machine: Robolectric plays the phone. It launches the launcher entry with the speech
 * stand-in bound, then reads one command a line from standard input (see README) and prints the screen on top
 * whenever it changes; the speech stand-in prints what the app speaks. Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Phone.class)
public class AppStart {
    /** Where the start keeps the phone's storage between starts: the app's data, and the memory card (sdcard/). */
    static final File HOME = new File(System.getProperty("app.home", "app-home")).getAbsoluteFile();
    /**
     * The data subfolders mirrored between the app's data folder and HOME/data, in both
     * directions; nothing else in the data folder is kept.
     */
    static final String[] KEPT = {"shared_prefs", "databases", "files"};
    /** Only the start (main) keeps the app's data in HOME; tests start on a fresh phone. */
    static boolean kept() {
        // Boolean.getBoolean reads a system property that only main sets, so a plain test run
        // leaves HOME untouched.
        return Boolean.getBoolean("app.start");
    }

    /** The app's own application, on a phone whose storage holds what earlier starts left there. */
    public static class Phone extends BookApplication {
        @Override
        public void onCreate() {
            // Restores before super.onCreate, so the app's own startup already reads the kept
            // settings and databases.
            if (kept()) for (String dir : KEPT) copy(new File(HOME, "data/" + dir), new File(getDataDir(), dir));
            super.onCreate();
        }
    }

    /**
     * Mirrors from onto to: files are copied over, folders are recursed into, and anything in to
     * without a counterpart in from is deleted, so a file the app removed also disappears from the
     * copy; a from that does not exist changes nothing.
     */
    static void copy(File from, File to) {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) copy(f, new File(to, f.getName()));
            for (File f : to.listFiles()) if (!new File(from, f.getName()).exists()) delete(f);
        } else if (from.isFile()) {
            try {
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                System.out.println("(could not keep " + from + ": " + e + ")");
            }
        }
    }

    static void delete(File file) {
        File[] inside = file.listFiles();
        if (inside != null) for (File f : inside) delete(f);
        // Children go first, because File.delete fails on a folder that is not empty.
        file.delete();
    }

    public static void main(String[] args) {
        System.setProperty("app.start", "true");
        // Going through JUnit lets RobolectricTestRunner set up the Android environment and the
        // Phone application before run.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // Exits with 1 when the run failed, for instance when start threw.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The back stack, bottom first; callers, requestCodes and requests below hold one entry per
     * activity at the same index.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Speech taken from standard output; it has its own lock because the output wrapper may be
     * written from other threads.
     */
    private final List<String> said = new ArrayList<>();
    private Application app;
    private File home;
    /**
     * The last printed screen name; a screen is printed only when it differs.
     */
    private String lastScreen = "";

    @Test
    public void run() throws Exception {
        start(HOME);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Stops once the app has no activity left or input ends.
        while (!activities.isEmpty() && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            send(line);
        }
        System.out.println(activities.isEmpty() ? "(the app has closed)" : "(end of input)");
    }

    /**
     * Starts the app from its launcher entry on a phone whose memory card is home/sdcard, with the speech stand-in
     * bound and Naver Clova pointed at its local stand-in; permissions granted there stay granted. Run as the start
     * (main), the app's data is kept in HOME after each command and restored by Phone. Returns what the app said.
     */
    public List<String> start(File home) throws Exception {
        this.home = home;
        app = RuntimeEnvironment.getApplication();
        // The memory card is a real folder under home, reported as mounted, so files placed there
        // survive between starts.
        File sdcard = new File(home, "sdcard");
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the MediaStore provider under the authority media, so the app's queries
        // against the media store reach it.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        // The phone's media player knows the app's own tracks and, through scan, the card's audio files.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every raw resource is registered under its android.resource URI so the media player can
        // play it, named raw/ plus the resource name.
        for (java.lang.reflect.Field raw : com.elvator.book.kc.R.raw.class.getFields())
            track("android.resource://" + app.getPackageName() + "/" + raw.getInt(null), "raw/" + raw.getName());
        scan(sdcard);
        PrintStream out = System.out;
        // Wraps standard output: every byte still reaches the real output, and each complete line
        // beginning with SAY: is also added to said without the prefix; bytes are gathered per
        // line so multi-byte UTF-8 characters are decoded whole.
        System.setOut(new PrintStream(new OutputStream() {
            private final java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
            @Override
            public synchronized void write(int b) {
                out.write(b);
                if (b != '\n') { line.write(b); return; }
                String text = new String(line.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
                if (text.startsWith("SAY: ")) synchronized (said) { said.add(text.substring(5)); }
                line.reset();
            }
        }, true, "UTF-8"));
        // A start is a new process: the earlier start in this JVM has ended, and nothing it bound or opened is left.
        if (last != null) last.end();
        last = this;
        // Tells BookSpeaker's connection that its service is gone, as a fresh process would begin
        // unbound.
        BookSpeaker.serviceConnection.onServiceDisconnected(null);
        // and the statics an earlier start's reader left go with it.
        for (Object[] f : new Object[][] {{BookSpeaker.class, "instance", null}, {BookSpeaker.class, "callback", null},
                {BookContentRead.class, "isPaused", false}, {BookContentRead.class, "canTriggerGesture", true}}) {
            // Each entry is the class, the field name and the value a fresh process would hold;
            // setAccessible lets it write fields not visible from here.
            java.lang.reflect.Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, f[2]);
        }
        BookSpeaker.bound = false;
        com.elvator.common.VoiceOutput.getInstance().stop();
        BookDatabaseHelper.closeDatabase();
        File grants = new File(home, "data/permissions");
        // Permissions answered yes in earlier starts, one name per line in home/data/permissions,
        // are granted again before the app starts.
        if (grants.isFile()) shadowOf(app).grantPermissions(Files.readAllLines(grants.toPath()).toArray(new String[0]));
        // On a phone, unbinding a service does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        bindSpeechStandIn();
        // The Naver Clova engine talks to the local stand-in server: its address is a setting.
        app.getSharedPreferences("InVoicePreference", android.content.Context.MODE_PRIVATE).edit()
                .putString("NaverClovaUrl", speech.naver.ClovaServerStandIn.start()).commit();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity in this package that answers MAIN with the LAUNCHER category is the
        // entry; the lookup throws if there is none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name);
        // No caller and code -1, so no result is delivered when this activity finishes.
        launch(main, null, -1);
        settle(false);
        // Returns a copy, so later speech does not change what the caller holds.
        synchronized (said) { return new ArrayList<>(said); }
    }

    /** The phone's media store: what its media scanner found on the memory card when the phone started. */
    public static class MediaStore extends android.content.ContentProvider {
        private android.database.sqlite.SQLiteDatabase db;

        @Override public boolean onCreate() {
            // An in-memory SQLite database, created fresh with the provider, holding one files
            // table.
            db = android.database.sqlite.SQLiteDatabase.create(null);
            db.execSQL("create table files (_id integer primary key, _data text, _size integer, _display_name text)");
            return true;
        }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String where, String[] args, String order) {
            // The uri is ignored: every query reads the one table with the caller's columns,
            // filter and order.
            return db.query("files", projection, where, args, null, null, order);
        }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return android.content.ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }
        @Override public String getType(android.net.Uri uri) { return null; }
        /**
         * Deletes and updates change nothing and report zero rows.
         */
        @Override public int delete(android.net.Uri uri, String where, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * Walks the card depth-first; every file gets a media store row with its path, size and name,
     * and files FileExplorer.isMusicFile accepts are also made playable.
     */
    private void scan(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) { scan(files[i]); continue; }
            if (FileExplorer.isMusicFile(files[i].getName())) track(files[i].getPath(), files[i].getPath());
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("_data", files[i].getPath());
            row.put("_size", files[i].length());
            row.put("_display_name", files[i].getName());
            app.getContentResolver().insert(android.provider.MediaStore.Files.getContentUri("external"), row);
        }
    }

    /**
     * Filled by the create listener with every MediaPlayer the app makes; a copy-on-write list, so
     * it can be iterated while new players are added.
     */
    private final List<MediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * The name printed for each playable source.
     */
    private final java.util.Map<DataSource, String> tracks = new java.util.HashMap<>();
    /**
     * The last printed music line; empty means nothing is playing.
     */
    private String music = "";

    /** Lets the phone's media player play a source, named as the music lines print it. */
    private void track(String source, String name) {
        DataSource data = DataSource.toDataSource(source);
        // Each source gets a 60-second duration with no preparation delay, so the player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(data, new ShadowMediaPlayer.MediaInfo(60000, 0));
        tracks.put(data, name);
    }

    /** Prints the music that the phone plays whenever it changes, as the speech stand-in prints speech. */
    private void showMusic() {
        StringBuilder now = new StringBuilder();
        for (MediaPlayer player : players) {
            ShadowMediaPlayer shadow = shadowOf(player);
            ShadowMediaPlayer.State state = shadow.getState();
            // Only started or paused players are listed.
            if (state != ShadowMediaPlayer.State.STARTED && state != ShadowMediaPlayer.State.PAUSED) continue;
            now.append(now.length() > 0 ? "; " : "").append(tracks.get(shadow.getDataSource()))
                    .append(state == ShadowMediaPlayer.State.STARTED ? " playing" : " paused")
                    .append(player.isLooping() ? ", looping" : "").append(", volume ").append(shadow.getLeftVolume());
        }
        // Prints only on a change, so a settle that leaves playback as it was prints nothing.
        if (!now.toString().equals(music)) {
            music = now.toString();
            System.out.println("MUSIC: " + (music.isEmpty() ? "none" : music));
        }
    }

    /** Runs one command of the start's list, then does the phone's part; returns what the app said meanwhile. */
    public List<String> send(String line) {
        // Cleared so the returned list holds only the speech of this command.
        synchronized (said) { said.clear(); }
        try {
            if (!command(line)) System.out.println("(unknown command: " + line + ")");
            // Settles even after an unknown command, so anything already due still runs.
            settle(line.equals("wait"));
        } catch (RuntimeException e) {
            // A RuntimeException thrown during the command or the settling ends the session as a
            // crash.
            crash(e);
        }
        synchronized (said) { return new ArrayList<>(said); }
    }

    /** As a phone does with an uncaught exception: the app's handler gets it (crash report), then the app stops. */
    private void crash(RuntimeException e) {
        System.out.println("(the app has stopped: " + e + ")");
        e.printStackTrace(System.out);
        // Hands the exception to whatever default handler the app installed before the data is
        // kept, so a file that handler writes is copied to HOME as well.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null) handler.uncaughtException(Thread.currentThread(), e);
        keep();
        // Clearing without destroying makes run see the app as closed and stop reading.
        activities.clear();
        services.clear();
    }

    /**
     * The start currently running in this JVM, ended by the next start.
     */
    private static AppStart last;

    /** Ends what this start still runs: its screens, top first, and its services. */
    private void end() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                // Only the top activity is resumed, so only it is paused and stopped before
                // destroy; the others were stopped when they were covered.
                if (i == activities.size() - 1) activities.get(i).pause().stop();
                activities.get(i).destroy();
            } catch (RuntimeException e) {
                // The error is printed and the loop goes on, so the remaining activities are still
                // destroyed.
                System.out.println("(an earlier start did not end cleanly: " + e + ")");
            }
        }
        for (ServiceController<? extends Service> service : services) {
            try { service.destroy(); } catch (RuntimeException e) { System.out.println("(" + e + ")"); }
        }
        activities.clear();
        services.clear();
    }

    /** The activity on top, or null when the app has closed. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private void bindSpeechStandIn() throws Exception {
        Class<? extends Service> cls = Class.forName("voice.service.SpeechService").asSubclass(Service.class);
        ServiceController<? extends Service> speech = Robolectric.buildService(cls).create();
        IBinder binder = speech.get().onBind(new Intent());
        // Any bindService to that component now receives this binder, with the service created
        // once here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
    }

    /**
     * Returns false only for a line no command matches.
     */
    private boolean command(String line) {
        if (line.startsWith("type ")) {
            EditText edit = findEdit(topWindow());
            if (edit == null) { System.out.println("(no input is open)"); return true; }
            // Fills the visible EditText of the top window, then presses enter as a user finishing
            // the input would.
            edit.setText(line.substring(5));
            return key(KeyEvent.KEYCODE_ENTER, false);
        }
        // Checked before the key table, so yes and no answer a pending permission question; with
        // none pending they press enter and back.
        if (permissionRequest != null && (line.equals("yes") || line.equals("no"))) {
            answerPermissions(line.equals("yes"));
            return true;
        }
        switch (line) {
            case "up": return key(KeyEvent.KEYCODE_DPAD_UP, false);
            case "down": return key(KeyEvent.KEYCODE_DPAD_DOWN, false);
            case "left": return key(KeyEvent.KEYCODE_DPAD_LEFT, false);
            case "right": return key(KeyEvent.KEYCODE_DPAD_RIGHT, false);
            case "enter": case "yes": return key(KeyEvent.KEYCODE_ENTER, false);
            case "hold enter": return key(KeyEvent.KEYCODE_ENTER, true);
            case "back": case "no": return key(KeyEvent.KEYCODE_BACK, false);
            case "menu": return key(KeyEvent.KEYCODE_MENU, false);
            case "del": return key(KeyEvent.KEYCODE_DEL, false);
            case "star": return key(KeyEvent.KEYCODE_STAR, false);
            case "pound": return key(KeyEvent.KEYCODE_POUND, false);
            case "wait": return true;
            default:
                // Key codes 0 to 9 are consecutive, so "7" gives KEYCODE_0 + 7.
                if (line.length() == 1 && Character.isDigit(line.charAt(0)))
                    return key(KeyEvent.KEYCODE_0 + line.charAt(0) - '0', false);
                return false;
        }
    }

    /** A press: one key-down (ten for a long press, as a held key repeats) and a key-up, to the window on top. */
    private boolean key(int code, boolean hold) {
        Object window = topWindow();
        long now = SystemClock.uptimeMillis();
        // Repeat count i; every repeat after the first carries FLAG_LONG_PRESS, which marks the
        // key as held.
        for (int i = 0; i < (hold ? 10 : 1); i++) {
            dispatch(window, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, i, 0, -1, 0,
                    i > 0 ? KeyEvent.FLAG_LONG_PRESS : 0));
        }
        // The key-up keeps the press's down time, so the press spans from the first key-down to
        // now.
        dispatch(window, new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        return true;
    }

    private void dispatch(Object window, KeyEvent event) {
        // A dialog has its own window and gets the keys directly; otherwise the activity does.
        if (window instanceof Dialog) ((Dialog) window).dispatchKeyEvent(event);
        else ((Activity) window).dispatchKeyEvent(event);
    }

    private Object topWindow() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && activityOf(shown.get(i).getContext()) == top()) return shown.get(i);
        // With no showing dialog of the top activity, the top activity itself is the window; at
        // least one activity must be open.
        return activities.get(activities.size() - 1).get();
    }

    /** The activity a dialog was made on: only the screen on top takes keys. */
    private static Activity activityOf(android.content.Context context) {
        // Unwraps context wrappers, such as the themed one a dialog gets, until an Activity or a
        // plain context is reached.
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity))
            context = ((android.content.ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    private EditText findEdit(Object window) {
        View root = window instanceof Dialog ? ((Dialog) window).getWindow().getDecorView()
                : ((Activity) window).getWindow().getDecorView();
        return findEdit(root);
    }

    private EditText findEdit(View view) {
        // Depth-first, so the first shown EditText in view order wins.
        if (view instanceof EditText && view.isShown()) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The phone's part after a command: run what is due, start what the app started, drop what finished. */
    private void settle(boolean waitLonger) {
        // Until nothing has changed for a while: 0.3 s, or 1 s after "wait" (which gives up after 20 s).
        long end = System.currentTimeMillis() + (waitLonger ? 20000 : 5000);
        // Without wait the loop gives up after 5 s instead of 20 s.
        long quietFor = waitLonger ? 1000 : 300;
        long quietSince = System.currentTimeMillis();
        int heard = -1;
        // The loop also ends as soon as the app has no activity left.
        do {
            // Advances the main looper's clock by 100 ms each round and runs the work that falls
            // due, so delayed callbacks fire in looper time while the loop waits in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The non-short-circuit | makes all three run every round, even when an earlier one
            // already reports a change.
            boolean changed = startServices() | startActivities() | dropFinished();
            showMusic();
            synchronized (said) {
                // New speech counts as a change and restarts the quiet period; heard starts at -1,
                // so the first round always counts.
                if (said.size() != heard) { heard = said.size(); changed = true; }
            }
            if (changed) quietSince = System.currentTimeMillis();
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        } while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietFor
                && !activities.isEmpty());
        showScreen();
        // Data is kept after every command, so the app's state in HOME stays current even if the
        // session is cut off.
        keep();
    }

    /** Run as the start, keeps the app's data (settings, shelf, crash reports) in HOME. */
    private void keep() {
        if (kept()) for (String dir : KEPT) copy(new File(app.getDataDir(), dir), new File(HOME, "data/" + dir));
    }

    private boolean startServices() {
        boolean changed = false;
        // Iterates a copy because services that stopped themselves are removed during the loop.
        for (ServiceController<? extends Service> running : new ArrayList<>(services)) {
            if (shadowOf(running.get()).isStoppedBySelf()) { running.destroy(); services.remove(running); changed = true; }
        }
        Intent intent;
        // Each started intent goes to the running instance of the same class if there is one, else
        // a new one is created first.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> running = findService(intent.getComponent());
            if (running == null) {
                running = Robolectric.buildService(serviceClass(intent), intent).create();
                services.add(running);
            }
            running.withIntent(intent).startCommand(0, 1);
            changed = true;
        }
        // Stop requests destroy the matching instance; stops for services not running are ignored.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> running = findService(intent.getComponent());
            if (running != null) { running.destroy(); services.remove(running); changed = true; }
        }
        return changed;
    }

    private ServiceController<? extends Service> findService(ComponentName name) {
        for (ServiceController<? extends Service> s : services)
            if (name != null && s.get().getClass().getName().equals(name.getClassName())) return s;
        return null;
    }

    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // An unknown service class becomes a RuntimeException, which send handles as a crash.
            throw new IllegalStateException(e);
        }
    }

    private boolean startActivities() {
        List<ShadowActivity.IntentForResult> forResults = new ArrayList<>();
        List<Activity> forResultCallers = new ArrayList<>();
        // Collects every pending start-for-result from all activities first, keeping the caller
        // beside each, so every started intent can be matched to its request.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            ShadowActivity.IntentForResult forResult;
            while ((forResult = shadowOf(controller.get()).getNextStartedActivityForResult()) != null) {
                forResults.add(forResult);
                forResultCallers.add(controller.get());
            }
        }
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            int match = -1;
            for (int i = 0; i < forResults.size() && match < 0; i++)
                if (forResults.get(i).intent.filterEquals(intent)) match = i;
            // The system's permission request is not launched: it is held until yes or no, and the
            // names it asks for are printed.
            if (PERMISSIONS.equals(intent.getAction()) && match >= 0) {
                permissionCaller = forResultCallers.remove(match);
                permissionRequest = forResults.remove(match);
                System.out.println("(the system asks for these permissions: "
                        + String.join(", ", intent.getStringArrayExtra(PERMISSION_NAMES)) + "; answer yes or no)");
            } else if (match < 0) {
                // With no matching request it is a plain start, and no result is returned.
                launch(intent, null, -1);
            } else {
                // A matched start remembers its caller and request code, so dropFinished can
                // deliver the result later.
                launch(intent, forResultCallers.remove(match), forResults.remove(match).requestCode);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * The action and extra names the platform uses to ask for runtime permissions.
     */
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private Activity permissionCaller;
    private ShadowActivity.IntentForResult permissionRequest;

    /** The system's permission question: yes grants every permission asked for, no refuses them. */
    private void answerPermissions(boolean grant) {
        String[] names = permissionRequest.intent.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        // One answer covers every name asked for.
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(names);
            File grants = new File(home, "data/permissions");
            grants.getParentFile().mkdirs();
            try {
                // Appended one name per line, so start grants them again later; asking again
                // across starts adds repeated lines.
                Files.write(grants.toPath(), java.util.Arrays.asList(names), java.nio.file.StandardOpenOption.CREATE,
                        java.nio.file.StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.out.println("(could not keep the permissions: " + e + ")");
            }
        }
        // Shaped like the system's answer, the names and a result for each, and delivered as
        // RESULT_OK to the asking activity, which handles it as a permission answer.
        Intent data = new Intent(PERMISSIONS).putExtra(PERMISSION_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        Activity caller = permissionCaller;
        Intent request = permissionRequest.intent;
        // Copied to locals and cleared first, so once answered, yes and no go back to pressing
        // enter and back.
        permissionCaller = null;
        permissionRequest = null;
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, data);
    }

    /**
     * Parallel to activities, one entry per activity: a null caller and code -1 mean a plain
     * start.
     */
    private final List<Activity> callers = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Intent> requests = new ArrayList<>();

    private void launch(Intent intent, Activity caller, int requestCode) {
        ComponentName component = intent.getComponent();
        // An implicit intent is resolved against the app's own activities; if none answers it is
        // only reported, as it would open another app's screen.
        if (component == null) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) { System.out.println("(the phone's own screen, not this app's: " + intent + ")"); return; }
            component = new ComponentName(app, found.get(0).activityInfo.name);
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("(no activity " + component.getClassName() + ")");
            return;
        }
        // The current top is paused and stopped before the new activity is set up and resumed, as
        // when one screen covers another.
        if (!activities.isEmpty()) activities.get(activities.size() - 1).pause().stop();
        // setup takes the new activity through create, start and resume, so it is the resumed top
        // when launch returns.
        activities.add(Robolectric.buildActivity(cls, intent).setup());
        callers.add(caller);
        requestCodes.add(requestCode);
        requests.add(intent);
    }

    private boolean dropFinished() {
        boolean changed = false;
        // Walks from the top down, so removing index i does not shift entries still to be visited.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) continue;
            boolean top = i == activities.size() - 1;
            activities.remove(i);
            Activity caller = callers.remove(i);
            int requestCode = requestCodes.remove(i);
            Intent request = requests.remove(i);
            // Only the top was resumed, so only it needs a pause before stop and destroy.
            if (top) controller.pause();
            controller.stop().destroy();
            if (caller != null && requestCode >= 0) {
                ShadowActivity shadow = shadowOf(activity);
                // The result code and data the finished activity set are delivered to its caller.
                shadowOf(caller).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
            }
            // When the top went, the activity now exposed is restarted and resumed.
            if (top && !activities.isEmpty()) activities.get(activities.size() - 1).restart().resume();
            changed = true;
        }
        return changed;
    }

    private void showScreen() {
        if (activities.isEmpty()) return;
        Object window = topWindow();
        String name = window.getClass().getName();
        // A dialog is named as the activity's simple name, then >, then the dialog's simple name;
        // an activity is named by its full class name.
        if (window instanceof Dialog) name = activities.get(activities.size() - 1).get().getClass().getSimpleName() + " > " + window.getClass().getSimpleName();
        if (!name.equals(lastScreen)) {
            System.out.println("[screen: " + name + "]");
            lastScreen = name;
        }
    }
}

package com.elvator.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.elvator.support.tts.InVoicePreference;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import speech.naver.ClovaServerStandIn;
import voice.service.SpeechService;

/**
 * The jobs of the speech engines, tried as a user would from the start. The app keeps its voice
 * settings in statics made once a process, so each job runs in a process of its own: a package name
 * of its own in its Config gives it a Robolectric sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final AppStart phone = new AppStart();
    /** The default iFlytek prefix: role 3, speed 6, volume 8, pitch 5. */
    private static final String IFLYTEK = "[m3][s6][v8][t5][n0][h0][e0][f1]";
    /**
     * The book text split at the sentence and quote marks, one element for each text the reader
     * sends to the speech service.
     */
    private static final List<String> SENTENCES = Arrays.asList("他说：", "“你好，", "今天天气真好”", "然后走了。");

    /**
     * The sdcard folder sits under the same root the phone starts in, so the book is on the memory
     * card the menus later open.
     */
    private void start(String book) throws Exception {
        File sdcard = new File(tmp.getRoot(), "sdcard");
        sdcard.mkdirs();
        Files.write(new File(sdcard, "story.txt").toPath(), book.getBytes(StandardCharsets.UTF_8));
        phone.start(tmp.getRoot());
        phone.send("yes");
    }

    /**
     * Drops the replies; tests that need what the app says call phone.send directly.
     */
    private void send(String... commands) {
        for (String command : commands) phone.send(command);
    }

    /** From the home menu (or its settings row): the book folder, the memory card, the book. */
    private void openBook() {
        send("down", "enter", "down", "enter", "down", "enter");
    }

    /** Reads the book to its end; returns what the speech service received, tags included. */
    private List<String> read() {
        SpeechService.received.clear();
        ClovaServerStandIn.requests.clear();
        // Enter starts reading, and wait lets it run on until the end-of-book notice.
        send("enter", "wait");
        List<String> got = new ArrayList<>();
        // Trimmed so that whitespace around the received texts does not enter the comparison.
        for (String text : SpeechService.received) got.add(text.trim());
        return got;
    }

    /**
     * Builds the expected texts by putting the same tag prefix before every sentence.
     */
    private static List<String> with(String prefix, List<String> texts) {
        List<String> all = new ArrayList<>();
        for (String text : texts) all.add(prefix + text);
        return all;
    }

    @Test
    @Config(instrumentedPackages = "process.reading")
    public void readingSendsEachSentenceWithThePrefixAndPlaysItBeforeTheNext() throws Exception {
        start("他说：“你好，今天天气真好”\n然后走了。\n");
        openBook();
        Set<Integer> sentWhenPlayed = new ConcurrentSkipListSet<>();
        // Each audio buffer records how many texts the service had received when it played. The
        // values show which sentence was the latest one sent at that moment.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> sentWhenPlayed.add(SpeechService.received.size()));
        List<String> sent = read();
        List<String> expected = with(IFLYTEK, SENTENCES);
        // The end notice is sent as text too, after the four sentences.
        expected.add("Reached the end of the book");
        assertEquals(expected, sent);
        // audio was played after each sentence was sent and before the next one was asked for
        assertTrue(sentWhenPlayed.toString(), sentWhenPlayed.containsAll(Arrays.asList(1, 2, 3, 4)));
    }

    @Test
    @Config(instrumentedPackages = "process.settings")
    public void voiceSettingsChangeThePrefixAndHold() throws Exception {
        start("今天天气真好。\n");
        send("up", "enter", "down", "enter");                 // settings, voice settings
        send("down", "down", "enter");
        // 11 is outside the 0 to 10 range, so the app asks again and keeps the old value.
        assertEquals(Arrays.asList("Enter a number from 0 to 10"), phone.send("type 11")); // refused, asked again
        // Speed 8, volume 3 and pitch 7 are typed on successive rows; the prefix below checks each
        // of them.
        send("type 8", "down", "enter", "type 3", "down", "enter", "type 7");
        send("down", "enter", "back", "back");                // role 3 -> 4
        openBook();
        String prefix = "[m4][s8][v3][t7][n0][h0][e0][f1]";
        // Only the first received text is compared; the end notice follows it.
        assertEquals(prefix + "今天天气真好。", read().get(0));
        // what the next start makes of the stored settings
        assertEquals(prefix, new InVoicePreference(RuntimeEnvironment.getApplication(), false).getIflytekTtsPrefix());
    }

    @Test
    @Config(instrumentedPackages = "process.clova")
    public void clovaPlaysTheServersWavSpedUpAboveSpeedFive() throws Exception {
        start("今天天气真好。\n");
        send("up", "enter", "down", "enter", "down", "enter", "enter"); // engine: phone, then Naver Clova
        send("up", "enter");                                            // multiple roles, and back to the page
        // Backing out of the roles page must announce that Clova is now the voice engine.
        assertTrue(phone.send("back").contains("Voice settings, Naver Clova voice"));
        // Sets speed 7 and leaves settings; the server is expected to get speed 0, and the audio
        // is played faster instead.
        send("down", "down", "enter", "type 7", "back", "back");
        openBook();
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        List<String> sent = read();
        // With Clova the sentence goes only to the server, in a single request, so the speech
        // service receives just the end notice.
        assertEquals(1, ClovaServerStandIn.requests.size());
        Map<String, String> request = ClovaServerStandIn.requests.get(0);
        assertEquals("今天天气真好。", request.get("text").trim());
        assertEquals("0", request.get("speed"));
        assertEquals(Arrays.asList("Reached the end of the book"), sent);
        // 7 characters = 0.7 s of 16 kHz 16-bit PCM, played 1.6 times as fast
        int wav = request.get("text").length() * 1600 * 2;
        // 7 characters give 7 × 1600 × 2 = 22400 bytes; at 1.6 times the speed that is 14000 bytes
        // played, within 1%.
        assertEquals(wav / 1.6, played.get(), wav * 0.01);
    }

    @Test
    @Config(instrumentedPackages = "process.roles")
    public void quotedSpeechIsReadByTheEnabledRole() throws Exception {
        start("他说：“你好，今天天气真好”\n然后走了。\n");
        send("up", "enter", "down", "enter", "up", "enter");   // voice settings, multiple roles
        send("down", "enter", "down", "enter", "down", "down", "enter", "type 9"); // role 1: enable, speed 9
        send("back", "back", "back", "back");
        openBook();
        List<String> expected = with(IFLYTEK, SENTENCES);
        // Only the third sentence is expected with role 1's speed 9; the others keep the default
        // tags.
        expected.set(2, IFLYTEK.replace("[s6]", "[s9]") + SENTENCES.get(2));
        // subList leaves out the end notice.
        assertEquals(expected, read().subList(0, 4));
        // what the next start reads back
        InVoicePreference stored = BookVoiceConfig.defaultPreference;
        // Role 1 is stored under the sub0 keys, with its speed as a speed=9 string.
        assertTrue(stored.sp.getBoolean("sub0InVoiceEnableConf", false));
        assertEquals("speed=9", stored.sp.getString("sub0InVoiceConf", null));
    }

    @Test
    @Config(instrumentedPackages = "process.music")
    public void backgroundMusicPlaysWhileReadingAtTheSetTrackAndVolume() throws Exception {
        File song = new File(tmp.getRoot(), "sdcard/song.mp3");
        song.getParentFile().mkdirs();
        // The content does not matter: only the path is checked, as the player's data source.
        Files.write(song.toPath(), new byte[100]);
        start("他说：“你好，今天天气真好”\n然后走了。\n");
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Collects every MediaPlayer the app creates, so the test can require exactly one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        send("up", "enter", "down", "down", "enter");                        // settings, background music
        send("down", "enter", "down", "enter", "down", "down", "enter");  // play on, track: a file
        send("down", "enter", "down", "enter");                              // the memory card's song.mp3
        send("down", "enter", "down", "down", "down", "enter", "back", "back"); // volume 3
        openBook();
        List<ShadowMediaPlayer.State> whileReading = new CopyOnWriteArrayList<>();
        // Runs for each audio buffer: it waits up to two seconds for the first player to reach
        // STARTED, then records that player's state, or null if no player was made.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // the reader starts the music just after the first sentence is sent
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end
                    && (players.isEmpty() || shadowOf(players.get(0)).getState() != ShadowMediaPlayer.State.STARTED); ) {
                Thread.yield();
            }
            whileReading.add(players.isEmpty() ? null : shadowOf(players.get(0)).getState());
        });
        read();
        assertEquals(1, players.size());
        ShadowMediaPlayer music = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(song.getPath()), music.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, whileReading.get(0));
        // Volume 3 on the menu becomes 0.3 on the player.
        assertEquals(0.3f, music.getLeftVolume(), 0.001f);
        assertTrue(players.get(0).isLooping());
        // the end of the book ends reading, and the music
        assertEquals(ShadowMediaPlayer.State.PAUSED, music.getState());
    }

    @Test
    @Config(instrumentedPackages = "process.book")
    public void aShelfBookGetsItsOwnVoice() throws Exception {
        start("他说：“你好，今天天气真好”\n然后走了。\n");
        // Makes Naver Clova the app's engine before the book is opened.
        send("up", "enter", "down", "enter", "down", "enter", "enter", "back", "back"); // the app reads with Clova
        openBook();
        send("menu", "up", "enter");                          // voice personalization
        assertEquals(VoiceSettingsActivity.class, phone.top().getClass());
        // The per-book speed 3 applies to this book only.
        send("down", "down", "enter", "type 3", "back");      // this book: speed 3
        assertEquals(Arrays.asList("Reached the end of the book"), read());
        List<String> speeds = new ArrayList<>();
        for (Map<String, String> request : ClovaServerStandIn.requests) speeds.add(request.get("speed"));
        // All four sentences go to the server at speed -2, so the book's speed reached every
        // request.
        assertEquals(Arrays.asList("-2", "-2", "-2", "-2"), speeds);
        android.content.Context app = RuntimeEnvironment.getApplication();
        String path = new File(tmp.getRoot(), "sdcard/story.txt").getPath();
        // The book voice is stored in the database under the shelf entry's book id, as a key=value
        // string.
        assertEquals("speed=3", BookDatabaseHelper.getVoice(app, BookInSelf.checkBookInSelf(app, path).bookid));
        // the app's own voice is unchanged
        assertEquals(6, BookVoiceConfig.defaultPreference.getSpeed());
    }

    @Test
    @Config(instrumentedPackages = "process.third")
    public void phoneTextToSpeechReadsOnlyOutsideTheEvaluationVersion() throws Exception {
        start("他说：“你好，今天天气真好”\n然后走了。\n");
        // Lists Locale.CHINA as available in the shadow engine before any engine is made.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        send("up", "enter", "down", "enter", "down", "enter", "back", "back"); // engine: phone's text-to-speech
        openBook();
        assertTrue(read().isEmpty());                         // the evaluation version reads nothing
        // No TextToSpeech was created at all, so reading stopped before the engine.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // behind the check: what start does outside the evaluation version
        Method initThirdTts = BookSpeaker.class.getDeclaredMethod("initThirdTts", android.content.Context.class);
        initThirdTts.setAccessible(true);
        initThirdTts.invoke(BookSpeaker.getInstance(), phone.top());
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        // Init success is delivered by hand through the listener the shadow keeps.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        List<String> synthesized = new ArrayList<>();
        String last = null;
        // Polls for up to five seconds in 10 ms steps; a changed reference to the last synthesized
        // text marks a new synthesize call.
        for (long end = System.currentTimeMillis() + 5000; synthesized.size() < SENTENCES.size()
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (engine.getLastSynthesizeToFileText() == last) continue;
            last = engine.getLastSynthesizeToFileText();
            synthesized.add(last.trim());
            UtteranceProgressListener listener = engine.getUtteranceProgressListener();  // the engine's part
            // Plays the engine's part for each sentence: 3200 bytes are 0.1 s of 16 kHz 16-bit
            // mono audio, then done, so the next sentence is asked for.
            listener.onBeginSynthesis("0", 16000, AudioFormat.ENCODING_PCM_16BIT, 1);
            listener.onAudioAvailable("0", new byte[3200]);
            listener.onDone("0");
        }
        assertEquals(SENTENCES, synthesized);
        // At least one block per sentence must have reached an audio track.
        assertTrue(played.get() >= 4 * 3200);
    }
}

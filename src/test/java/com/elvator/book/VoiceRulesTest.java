package com.elvator.book;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.elvator.dmbook.bean.BookInVoicePreference;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoicePreference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import speech.naver.ClovaServerStandIn;
import speech.naver.NaverClovaSpeaker;
import voice.service.SpeechService;
import voice.service.aidl.ISpeechService;

/**
 * The rules the speech engines rest on. The class runs in a sandbox of its own (its Config), so the
 * voice settings BookVoiceConfig makes once a process are made against its own app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "process.voice.rules")
public class VoiceRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A second of a 440 Hz tone, 16 kHz 16-bit mono. */
    private static byte[] tone() {
        // 16000 samples of 2 bytes each make 32000 bytes, one second.
        byte[] pcm = new byte[32000];
        for (int i = 0; i < 16000; i++) {
            // Amplitude 8000 stays well inside the 16-bit range; each sample is stored low byte
            // first.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private static byte[] drain(AudioBuffer buffer) {
        // availableFrames × 2 bytes × channels is the number of bytes ready, so one read empties
        // the buffer.
        byte[] out = new byte[buffer.availableFrames() * 2 * buffer.getChannelCount()];
        buffer.read(out, out.length);
        return out;
    }

    /** Sign changes a second of 16 kHz mono PCM: twice the frequency. */
    private static double crossingsPerSecond(byte[] pcm) {
        int crossings = 0;
        for (int i = 2; i < pcm.length; i += 2) {
            // pcm[i + 1] is the high byte of the current sample and pcm[i - 1] that of the
            // previous one; a sample's sign is its high byte's sign.
            if ((pcm[i + 1] < 0) != (pcm[i - 1] < 0)) crossings++;
        }
        // Scales to one second, since 32000 bytes make a second: a 20000-byte run with 550
        // crossings reports 880.
        return crossings * 32000.0 / pcm.length;
    }

    @Test
    public void audioBufferChangesSpeedAndKeepsPitch() {
        byte[] tone = tone();
        AudioBuffer same = new AudioBuffer(16000, 1);
        same.write(tone, 7);                       // a frame split across writes waits for its second byte
        same.write(Arrays.copyOfRange(tone, 7, tone.length), tone.length - 7);
        // flush hands on what was held back; at speed 1 the output must equal the input byte for
        // byte.
        same.flush();
        assertArrayEquals(tone, drain(same));

        AudioBuffer fast = new AudioBuffer(16000, 1);
        fast.setSpeed(1.6f);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Eight chunks of 4000 bytes, drained after each one, as a player pulls audio while it is
        // being written.
        for (int at = 0; at < tone.length; at += 4000) {
            fast.write(Arrays.copyOfRange(tone, at, at + 4000), 4000);
            played.writeBytes(drain(fast));
        }
        fast.flush();
        played.writeBytes(drain(fast));
        // 32000 / 1.6 = 20000 bytes, within 4 bytes, or two frames.
        assertEquals(tone.length / 1.6, played.size(), 4);
        // A 440 Hz tone changes sign 880 times a second; keeping that rate in the shorter output
        // shows the speed changed while the pitch did not.
        assertEquals(880, crossingsPerSecond(played.toByteArray()), 880 * 0.03);
    }

    @Test
    public void bookVoiceKeepsItsOwnValuesInItsStringAndTakesTheRestFromTheApp() {
        InVoicePreference appVoice = new InVoicePreference(app, false);
        appVoice.putInt(InVoicePreference.PRE_VOLUME, 9);
        List<String> saved = new ArrayList<>();
        // The listener records each saved string, so the test sees exactly what the book stores.
        BookInVoicePreference book = new BookInVoicePreference(app, "speed=7;role=1;pitch=x;junk",
                changed -> saved.add(((BookInVoicePreference) changed).getReadConf()));
        // Role 1 and speed 7 come from the book string and volume 9 from the app voice; pitch=x is
        // not a number, so pitch stays at 5.
        assertEquals("[m1][s7][v9][t5][n0][h0][e0][f1]", book.getIflytekTtsPrefix());
        book.putInt(InVoicePreference.PRE_PITCH, 2);
        // One change saves once; the rewritten string keeps the known keys and the new pitch, and
        // drops junk.
        assertEquals(Arrays.asList("speed=7;role=1;pitch=2"), saved);
        // Read back from the saved string, the book voice has pitch 2 and the rest unchanged.
        assertEquals("[m1][s7][v9][t2][n0][h0][e0][f1]", new BookInVoicePreference(app, saved.get(0), null).getIflytekTtsPrefix());
        // Writing to the book voice leaves the app voice's speed at 6.
        assertEquals(6, appVoice.getSpeed());
    }

    /** Texts for BookSpeaker: "a" is narration, "q" quoted speech, "Q" quoted speech that starts a new sentence. */
    private static class Texts implements BookSpeaker.PlaybackCallback {
        final LinkedList<String> left;
        String current = "";

        Texts(String... texts) {
            left = new LinkedList<>(Arrays.asList(texts));
        }

        public String getNextText() {
            // poll returns null once the list is empty, which ends the texts.
            current = left.poll();
            return current;
        }

        public boolean useSubVoice() {
            return !"a".equals(current);
        }

        public boolean switchSubVoice() {
            return "Q".equals(current);
        }

        public TextSegment getCurrentText() {
            return null;
        }

        public void seekTo(long pos) {}
        public void pausePlayback() {}
        public void resumePlayback() {}
        public void stop() {}
    }

    /** The speed tags the speech service received for the texts, with the sub voices so enabled. */
    private String speeds(boolean role1, boolean role2, String... texts) throws Exception {
        BookVoiceConfig.setSub0Enabled(role1);
        BookVoiceConfig.setSub1Enabled(role2);
        SpeechService.received.clear();
        // Starts reading at position 0 with the given texts.
        BookSpeaker.getInstance().start(app, new Texts(texts), 0);
        // Waits up to five seconds for one received text per given text.
        for (long end = System.currentTimeMillis() + 5000; SpeechService.received.size() < texts.length
                && System.currentTimeMillis() < end; ) Thread.sleep(10);
        StringBuilder tags = new StringBuilder();
        // The regex keeps only the speed tag of each text, so the result is the tags in order.
        for (String text : SpeechService.received) tags.append(text.replaceAll(".*(\\[s\\d+\\]).*", "$1"));
        return tags.toString();
    }

    @Test
    public void quotedSpeechGoesToTheEnabledSubVoice() throws Exception {
        // Builds a SpeechService in this process and uses its binder as BookSpeaker's remote
        // service, so the texts it gets land in SpeechService.received.
        BookSpeaker.remoteService = ISpeechService.Stub.asInterface(
                Robolectric.buildService(SpeechService.class).create().get().onBind(null));
        // The app voice has speed 6 and the roles get 1 and 2, so each tag shows which voice read
        // a text.
        BookVoiceConfig.setCurrentPreference(BookVoiceConfig.defaultPreference);
        BookVoiceConfig.sub0Preference.putInt(InVoicePreference.PRE_SPEED, 1);
        BookVoiceConfig.sub1Preference.putInt(InVoicePreference.PRE_SPEED, 2);
        // both roles: the first quote takes role 1, which stays until a quote starts a new sentence
        assertEquals("[s6][s1][s1][s2]", speeds(true, true, "a", "q", "q", "Q"));
        // With only role 2 enabled, both quotes take it.
        assertEquals("[s2][s2]", speeds(false, true, "q", "Q"));
        assertEquals("[s1]", speeds(false, false, "q"));
    }

    /** Has Naver Clova read the text with the voice; returns the bytes of audio handed on. */
    private static int clova(NaverClovaSpeaker speaker, InVoicePreference voice, String text) throws Exception {
        // The array lets the anonymous streamer add to the count; it counts data.length, not n.
        int[] bytes = {0};
        CountDownLatch done = new CountDownLatch(1);
        speaker.speak(voice, text, new BookSpeaker.AudioStreamer() {
            @Override
            public void onAudioData(byte[] data, int n, int position) {
                bytes[0] += data.length;
            }

            @Override
            public void onComplete() {
                done.countDown();
            }
        });
        // Fails unless onComplete arrives within five seconds, so a stream that does not end shows
        // up here.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return bytes[0];
    }

    @Test
    public void clovaSendsSlowSpeedsVolumeAndPitchAndPlaysFastSpeedsFaster() throws Exception {
        InVoicePreference voice = new InVoicePreference(app, false);
        voice.sp.edit().putString("NaverClovaUrl", ClovaServerStandIn.start()).commit();
        voice.putInt(InVoicePreference.PRE_VOLUME, 2);
        voice.putInt(InVoicePreference.PRE_PITCH, 8);
        voice.putInt(InVoicePreference.PRE_SPEED, 3);
        // five characters at server speed -2: 0.6 s of 16 kHz 16-bit PCM, played as it came
        assertEquals(19200, clova(new NaverClovaSpeaker(), voice, "慢一点的话"));
        Map<String, String> request = ClovaServerStandIn.requests.get(ClovaServerStandIn.requests.size() - 1);
        // Speed 3, volume 2 and pitch 8 reach the server as -2, -3 and 3.
        assertEquals(Arrays.asList("-2", "-3", "3"), Arrays.asList(request.get("speed"), request.get("volume"), request.get("pitch")));
        voice.putInt(InVoicePreference.PRE_SPEED, 9);
        // Speed 9 goes to the server as speed 0 and is played 2.2 times as fast: five characters
        // give 16000 bytes, so about 7273 bytes are played, within 1%.
        assertEquals(16000 / 2.2, clova(new NaverClovaSpeaker(), voice, "快一点的话"), 16000 * 0.01);
        assertEquals("0", ClovaServerStandIn.requests.get(ClovaServerStandIn.requests.size() - 1).get("speed"));
        // an unreachable server still ends the stream, so reading goes on
        voice.sp.edit().putString("NaverClovaUrl", "http://127.0.0.1:1/tts").commit();
        // Port 1 refuses the connection; onComplete still comes, with no audio.
        assertEquals(0, clova(new NaverClovaSpeaker(), voice, "没有服务"));
    }

    @Test
    public void clovaTakesOverTheNextSentenceFetchedBeforehandOnlyWhenItIsTheSameText() throws Exception {
        InVoicePreference voice = new InVoicePreference(app, false);
        voice.sp.edit().putString("NaverClovaUrl", ClovaServerStandIn.start()).commit();
        voice.putInt(InVoicePreference.PRE_SPEED, 5);
        NaverClovaSpeaker speaker = new NaverClovaSpeaker();
        ClovaServerStandIn.requests.clear();
        // A null streamer only fetches the text; nothing is played yet.
        speaker.speak(voice, "下一句", null);               // fetched while the sentence before plays
        // Waits until the server has the request, then gives its download time to finish.
        for (long end = System.currentTimeMillis() + 5000; ClovaServerStandIn.requests.isEmpty()
                && System.currentTimeMillis() < end; ) Thread.sleep(10);
        Thread.sleep(300);                                 // its download ends
        // Three characters at speed 5 give 3 × 3200 = 9600 bytes, and no second request is made.
        assertEquals(3200 * 3, clova(speaker, voice, "下一句"));
        assertEquals(1, ClovaServerStandIn.requests.size());
        speaker.speak(voice, "下一句", null);
        // The fetched text differs, so a new request is made, and its two characters give 6400
        // bytes.
        assertEquals(3200 * 2, clova(speaker, voice, "别的"));  // another text is fetched anew
    }

    /** The engine's rate and pitch in hundredths, the track's volume, the bytes played of a second's tone. */
    private static String phoneEngine(Context app, int speed, int pitch) throws Exception {
        InVoicePreference voice = new InVoicePreference(app, false);
        // ThirdVoice makes SpeechSynthesizer use the phone's TextToSpeech, which its constructor
        // creates.
        voice.setInVoiceEngine(InVoiceEngine.ThirdVoice);
        voice.putInt(InVoicePreference.PRE_SPEED, speed);
        voice.putInt(InVoicePreference.PRE_PITCH, pitch);
        voice.putInt(InVoicePreference.PRE_VOLUME, 7);
        SpeechSynthesizer synthesizer = new SpeechSynthesizer(app, voice);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Init success is delivered by hand through the shadow's listener.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The rate and pitch the synthesizer set on the engine are read from TextToSpeech's
        // private mParams bundle.
        Field params = TextToSpeech.class.getDeclaredField("mParams");
        params.setAccessible(true);
        android.os.Bundle engine = (android.os.Bundle) params.get(tts);
        int[] bytes = {0};
        BookSpeaker.releaseTracks();
        synthesizer.synthesize("你好", new BookSpeaker.AudioStreamer() {
            @Override
            public void onAudioData(byte[] data, int n, int position) {
                bytes[0] += data.length;
            }

            @Override
            public void onComplete() {
            }
        }, new File(app.getCacheDir(), "1.wav"), 1, new Handler(Looper.getMainLooper()));
        // Acts as the engine: utterance "1" begins at 16 kHz 16-bit mono, receives one second of
        // tone, and ends.
        synthesizer.onBeginSynthesis("1", 16000, AudioFormat.ENCODING_PCM_16BIT, 1);
        synthesizer.onAudioAvailable("1", tone());
        synthesizer.onDone("1");
        Field track = BookSpeaker.class.getDeclaredField("audioTrack");
        track.setAccessible(true);
        // mLeftVolume belongs to android.media.PlayerBase, the base class of the audio track, and
        // is read by reflection.
        Field left = Class.forName("android.media.PlayerBase").getDeclaredField("mLeftVolume");
        left.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // begun in time: no retry
        assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
        // audioTrack is a static field, so get(null) reads it.
        return engine.getInt("rate") + " " + engine.getInt("pitch") + " " + left.get(track.get(null)) + " " + bytes[0];
    }

    @Test
    public void phoneEngineMapsSpeedPitchAndVolume() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        // Speed 2 and pitch 2 give 55, speed 7 gives 350 and pitch 8 gives 280; volume 7 becomes
        // 0.7; at these speeds all 32000 bytes are played as they came.
        assertEquals("55 55 0.7 32000", phoneEngine(app, 2, 2));
        assertEquals("350 280 0.7 32000", phoneEngine(app, 7, 8));
        // above 10 the engine's rate stops at 600 and the audio is sped up 1.24 times
        assertEquals("600 100 0.7 " + Math.round(32000 / 1.24 / 2) * 2, phoneEngine(app, 12, 5));
    }

    @Test
    public void phoneEngineRetriesOnceWhenSynthesisDoesNotBegin() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        SpeechSynthesizer synthesizer = new SpeechSynthesizer(app, new InVoicePreference(app, false));
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A null streamer and no engine callbacks stand for a synthesis that does not begin.
        synthesizer.synthesize("你好", null, new File(app.getCacheDir(), "2.wav"), 2, new Handler(Looper.getMainLooper()));
        // Within half a second the synthesizer gives up on the first engine, shuts it down and
        // makes a second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(first).isShutdown());
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(first, second);
        shadowOf(second).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Once the second engine is ready, the same text is handed to it.
        assertEquals("你好", shadowOf(second).getLastSynthesizeToFileText());
        // Two more seconds without callbacks still leave the second engine in place, so the retry
        // happens only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSame(second, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}

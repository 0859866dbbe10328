/*
 * A stand-in for the speech service app (voice.service, bound through voice.service.aidl.ISpeechService).
 * It prints each text it is asked to speak as a line "SAY: <text>" with its [..] tags removed. With a
 * callback it streams silence (16-bit PCM, 16 kHz mono) in proportion to the text, then onComplete.
 * It keeps each text as received, prefix and tags included, in 'received'. It is always the evaluation
 * version, so the app's trial check stays in force. A started intent with
 * the extra "speakNowWithExplanation" says that character (the real service explains it).
 */
package voice.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import voice.service.aidl.ISpeechCallback;
import voice.service.aidl.ISpeechService;

public class SpeechService extends Service {
    /** 16 kHz, 16-bit mono: 32 bytes a millisecond. */
    private static final int BYTES_PER_MS = 32;
    /** Speaking time of one character. */
    private static final int MS_PER_CHAR = 80;
    private static final int CHUNKS = 4;
    public static final java.util.List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();

    private final ISpeechService.Stub binder = new ISpeechService.Stub() {
        @Override
        public void speak(String text, ISpeechCallback callback) throws RemoteException {
            say(text, callback);
        }

        @Override
        public void speakWithPrefix(String prefix, String text, ISpeechCallback callback) throws RemoteException {
            say(prefix + text, callback);
        }

        @Override
        public boolean speakWithVoice(String voice, String language, String text, ISpeechCallback callback)
                throws RemoteException {
            say(text, callback);
            return true;
        }

        @Override
        public boolean isEvaluationVersion() {
            return true;
        }

        @Override
        public void stop() {
        }

        @Override
        public void putBoolean(String key, boolean value) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** A started request to explain a character: this stand-in has no dictionary and says the character. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String c = intent == null ? null : intent.getStringExtra("speakNowWithExplanation");
        if (c != null) {
            try {
                say(c, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return START_NOT_STICKY;
    }

    private static String plainText(String text) {
        return text == null ? "" : text.replaceAll("\\[[^\\]]*\\]", "").replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
    }

    private static void say(String text, ISpeechCallback callback) throws RemoteException {
        received.add(text);
        String plain = plainText(text);
        if (!plain.isEmpty()) System.out.println("SAY: " + plain);
        if (callback == null) return;
        int total = plain.length() * MS_PER_CHAR * BYTES_PER_MS;
        int chunk = (total / CHUNKS + 1) & ~1;
        for (int sent = 0; sent < total; sent += chunk) {
            int length = Math.min(chunk, total - sent);
            callback.onAudioData(new byte[length], length, sent);
        }
        callback.onComplete();
    }
}

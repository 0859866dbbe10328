/*
 * Keeps one connection to the bound speech service for the whole app and turns every request into
 * service.speak, queuing texts in pending while no service is set. stop() raises generation,
 * clears the queue and stops the service, which silences the audio and follow-ups of earlier
 * requests. When a follow-up is given, a Completion callback plays the streamed PCM itself and
 * posts the follow-up to the main thread. init must run once with a context before
 * getServiceIntent can name this app's package; bindService does that.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import voice.service.aidl.ISpeechCallback;
import voice.service.aidl.ISpeechService;

/**
 * Everything the user hears goes through here to the bound speech service. Texts spoken before the
 * service is connected wait in order and are sent when it connects; stop() drops them.
 * speak and tip queue after what is being said; speakNow and announce interrupt it first.
 */
public class VoiceOutput {
    public static final String SERVICE_ACTION = "voice.service.aidl.ISpeechService";
    private static final String SERVICE_CLASS = "voice.service.SpeechService";
    /**
     * Used for the service intent only while no context is known.
     */
    private static final String DEFAULT_PACKAGE = "com.elvator.book.kc";
    /** The service streams 16-bit mono PCM at this rate to a callback. */
    private static final int SAMPLE_RATE = 16000;

    private static VoiceOutput instance;

    Context context;
    private ISpeechService service;
    /**
     * Each entry is {text, follow-up or null}, kept in call order until setRemoteService or stop.
     */
    private final List<Object[]> pending = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Raised by stop(), so completions of speech that was cut off run nothing. */
    private volatile int generation;
    private int screenWidth, screenHeight;

    public static synchronized VoiceOutput getInstance() {
        if (instance == null) instance = new VoiceOutput();
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // A size already given by ActivityHelper.initActivity is kept; the context's own metrics
        // only fill the gap.
        if (screenWidth == 0) {
            setScreenSize(context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels);
        }
    }

    public void speak(String text) {
        send(text, null);
    }

    public void speakNow(String text) {
        // stop runs first, so with no service the new text replaces everything still waiting.
        stop();
        send(text, null);
    }

    public void speakThen(String text, Runnable then) {
        send(text, then);
    }

    public void tip(String text) {
        send(text, null);
    }

    public void announce(String text) {
        speakNow(text);
    }

    public void announceThen(String text, Runnable then) {
        stop();
        send(text, then);
    }

    public void speakPrompt(Activity activity, String text) {
        if (context == null) init(activity);
        send(text, null);
    }

    public void speakWithContext(Context context, String text) {
        if (this.context == null) init(context);
        send(text, null);
    }

    public synchronized void stop() {
        // Completions made before this point compare unequal from now on; for example a follow-up
        // started at 3 stays silent once stop makes it 4.
        generation++;
        pending.clear();
        if (service != null) {
            try {
                service.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void putBoolean(String key, boolean value) {
        // Settings are not queued like text: with no service they are lost.
        if (service == null) return;
        try {
            service.putBoolean(key, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the service when it connects and with null when it goes away. The tag and the
     * connection name the caller; this service's calls take neither.
     */
    public void setRemoteService(ISpeechService service, String clientTag, ServiceConnection connection) {
        List<Object[]> waiting;
        synchronized (this) {
            this.service = service;
            // A disconnect leaves pending as it is, so texts spoken in the meantime wait for the
            // next connection.
            if (service == null) return;
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        // Sent after the lock is released, each through send, in the order they were queued.
        for (Object[] item : waiting) send((String) item[0], (Runnable) item[1]);
    }

    public static boolean bindService(Context context, ServiceConnection connection) {
        if (getInstance().context == null) getInstance().init(context);
        return context.bindService(getServiceIntent(), connection, Context.BIND_AUTO_CREATE);
    }

    /** An explicit intent for the speech service of this package. */
    public static Intent getServiceIntent() {
        Context context = getInstance().context;
        Intent intent = new Intent(SERVICE_ACTION);
        // An explicit component, so only the service class inside this app's package is bound.
        intent.setComponent(new ComponentName(context != null ? context.getPackageName() : DEFAULT_PACKAGE, SERVICE_CLASS));
        return intent;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    private synchronized void send(String text, Runnable then) {
        if (text == null) return;
        if (service == null) {
            pending.add(new Object[]{text, then});
            return;
        }
        try {
            // Texts without a follow-up pass no callback; the Completion captures the current
            // generation at send time.
            service.speak(text, then == null ? null : new Completion(then, generation));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** Plays the audio the service streams for a text, then runs the follow-up on the main thread. */
    private class Completion extends ISpeechCallback.Stub {
        private final Runnable then;
        private final int startedAt;
        private AudioTrack track;

        Completion(Runnable then, int generation) {
            this.then = then;
            this.startedAt = generation;
        }

        @Override
        public void onAudioData(byte[] data, int length, int streamPosition) {
            // Chunks of a text that stop cut off are dropped.
            if (startedAt != generation) return;
            if (track == null) {
                // The track is made on the first chunk with at least 4096 bytes of buffer, or the
                // platform minimum if that is larger, and it streams each chunk as it arrives.
                int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096), AudioTrack.MODE_STREAM);
                track.play();
            }
            track.write(data, 0, length);
        }

        @Override
        public void onComplete() {
            // The track is released even when the speech was stopped, since only the follow-up
            // depends on the generation.
            if (track != null) {
                track.stop();
                track.release();
                track = null;
            }
            if (startedAt == generation) {
                mainHandler.post(() -> {
                    // Checked again on the main thread, since stop may run between the post and
                    // the run.
                    if (startedAt == generation) then.run();
                });
            }
        }
    }
}

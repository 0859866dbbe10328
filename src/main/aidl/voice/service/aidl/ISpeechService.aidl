package voice.service.aidl;

import voice.service.aidl.ISpeechCallback;

/** The speech service. A null callback means "speak it aloud"; a callback receives the audio instead. */
interface ISpeechService {
    void speak(String text, ISpeechCallback callback);
    void speakWithPrefix(String prefix, String text, ISpeechCallback callback);
    boolean speakWithVoice(String voice, String language, String text, ISpeechCallback callback);
    boolean isEvaluationVersion();
    void stop();
    void putBoolean(String key, boolean value);
}

package voice.service.aidl;

/** Receives the 16-bit PCM audio of a text that the speech service synthesized. */
interface ISpeechCallback {
    void onAudioData(in byte[] data, int length, int streamPosition);
    void onComplete();
}

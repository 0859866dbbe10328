/*
 * Reads book text aloud through one shared speaker instance, using either a bound remote speech
 * service, a local synthesizer or the Clova client. start() and resume() publish the playing flag,
 * reload the sub-voice settings, then either build the main ThirdVoice synthesizer, whose listener
 * pulls the next text, or call speakNextText(). speak() picks the main or a sub voice, prepares a
 * cached AudioTrack, and hands the text to an engine with the one static AudioStreamer as the
 * audio sink. The streamer queues PCM chunks and plays them on its own thread; when a stream ends
 * while still playing, it fetches the next text and calls speak() again, so reading runs as a
 * chain. pause() and stop() clear the shared static flags, cancel the streamer and shut the
 * synthesizers down.
 */
package com.elvator.book;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.elvator.common.CommonUtil;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.VoiceOutput;
import com.elvator.dmbook.bean.BookInVoicePreference;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoicePreference;

import speech.naver.NaverClovaSpeaker;
import voice.service.aidl.ISpeechCallback;
import voice.service.aidl.ISpeechService;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BookSpeaker{
	/**
	 * Host-side hooks: getNextText() supplies each segment and returns null when nothing is left,
	 * which ends the chain; useSubVoice() and switchSubVoice() are read per segment to pick and
	 * rotate the voice.
	 */
	public interface PlaybackCallback {
		void seekTo(long pos);
		void pausePlayback();
		void resumePlayback();
		void stop();
		boolean useSubVoice();
		boolean switchSubVoice();
		String getNextText();
		TextSegment getCurrentText();
	}
	
    private static BookSpeaker instance;

    public String language;
    private SpeechSynthesizer mainTts;
    private SpeechSynthesizer sub0Tts, sub1Tts;
    private NaverClovaSpeaker clovaClient;

    /**
     * Chosen once at class load from the device model; every track that prepareTrack builds plays
     * on this stream.
     */
    private static int streamType = "Xiaomi_Redmi 3S_land".equals(CommonUtil.getDeviceModel()) ? AudioManager.STREAM_SYSTEM : AudioManager.STREAM_MUSIC;
    private static AudioTrack audioTrack;
    /**
     * Byte size handed to the AudioTrack constructor for each cached track.
     */
    private static int bufferSize = 8000;
    /**
     * One track per rate, channel and format combination, reused across segments until
     * releaseTracks() releases them.
     */
    private static final Map<String, AudioTrack> trackCache = new HashMap<>();
    static PlaybackCallback callback;
    /**
     * Static, so the streamer thread and the synthesizer listener can read it to decide whether to
     * go on to the next text.
     */
    public static boolean playing;
    boolean active = false; //用于表示播放机是否从逻辑上播放过，停止后设为false

    private static AudioStreamer streamer = null;    
    /**
     * ThirdVoice cache file numbering: chunkIndex is (previous textLength + 1) % 10, so file names
     * cycle through 0.wav to 9.wav.
     */
    private static int chunkIndex = 0;
    private static int textLength = 0;
    private Handler	handler;
	
    public static boolean bound = false;
	public static ISpeechService remoteService = null;	
    /**
     * On connect, stores the binder proxy and passes it to VoiceOutput; on disconnect, clears it,
     * so speak() and speakNextText() send nothing until the service is bound again.
     */
    public static ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			remoteService = null;
			VoiceOutput.getInstance().setRemoteService(remoteService, CommonUtil.clientTag, serviceConnection);
		}
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			remoteService = ISpeechService.Stub.asInterface(service);	
			VoiceOutput.getInstance().setRemoteService(remoteService, CommonUtil.clientTag, serviceConnection);
		}
	};	
	
	/**
	 * Binds only while no proxy is held; the result arrives later through serviceConnection.
	 */
	public static void bindRemoteService(Context context) {
		if (remoteService == null){
			VoiceOutput.bindService(context, serviceConnection);
		}
	}
	
	@SuppressLint("InvalidWakeLockTag")
	private void setPlayingSetting(Context context, boolean playing) {
		try {
			Settings.System.putInt(context.getContentResolver(), "DMBookPlaying", playing ? 1 : 0);
		} catch(Throwable e) {
		}
		VoiceOutput.getInstance().putBoolean("DMBookPlaying", playing);
	}
	
	/**
	 * Reuses the single static streamer; reset() clears only endOfStream, so a stream that has
	 * ended can be fed again.
	 */
	private void speak(final String content, boolean stopOld, boolean subVoice, boolean switchVoice ) {
		if ( streamer == null ) streamer = new AudioStreamer();
		else streamer.reset();
		
		// clearQueue() also clears cancelled; without it, a streamer cancelled by pause or stop
		// would make takeChunk return null at once.
		if ( stopOld ) streamer.clearQueue();
		
		// running is set inside run(), so a thread is started here only when no consumer loop is
		// active.
		if ( !AudioStreamer.running ) new Thread( streamer ).start();			
		String s = content.replace("|", " ");
		if ( s.length() > 0 && remoteService != null ) {
			InVoiceEngine currentEngine = null;
			SpeechSynthesizer currentTts = null;
			InVoicePreference currentPreference = null;
			String currentPrefix = "", currentCNPrefix = "", currentENPrefix = "", currentIflytekPrefix = "";
			
			// The main voice uses the values BookVoiceConfig.setCurrentPreference cached; a sub
			// voice reads its prefixes from its own preference.
			if (!subVoice) {
				currentEngine = BookVoiceConfig.currentEngine;
				currentTts = mainTts;
				currentPreference = BookVoiceConfig.currentPreference;
				currentPrefix = BookVoiceConfig.prefix;
				currentCNPrefix = BookVoiceConfig.cnPrefix;
				currentENPrefix = BookVoiceConfig.enPrefix;
				currentIflytekPrefix = BookVoiceConfig.iflytekPrefix;
			}
			else {
				// With only sub1 enabled, sub1 is used; in every other case, including neither sub
				// voice enabled, the sub0 branch below is taken.
				if ( BookVoiceConfig.sub1Enabled ) {
					if ( BookVoiceConfig.sub0Enabled ) {
						// With both sub voices enabled, currentSub starts at -1 and the first call
						// makes it 0. After that it switches between 0 and 1 only when switchVoice is
						// set; otherwise the same sub voice is reused.
						if ( switchVoice || currentSub == -1 ) currentSub = ( currentSub + 1 ) % 2;				
						if ( currentSub == 0 ) {
							currentPreference = BookVoiceConfig.sub0Preference;
							currentTts = sub0Tts;
						}
						else {
							currentPreference = BookVoiceConfig.sub1Preference;
							currentTts = sub1Tts;
						}
					}
					else {						
						currentPreference = BookVoiceConfig.sub1Preference;
						currentTts = sub1Tts;
					}				
				}
				else {
					currentPreference = BookVoiceConfig.sub0Preference;
					currentTts = sub0Tts;
				}
				
				currentEngine = currentPreference.getInVoiceEngine();
				currentPrefix = currentPreference.getPrefix();
				currentCNPrefix = currentPreference.getCNPrefix();
				currentENPrefix = currentPreference.getENPrefix();
				currentIflytekPrefix = currentPreference.getIflytekTtsPrefix();			
			}
			
			// Every engine except the third-party one plays through a 16 kHz mono 16-bit track. The
			// third-party engine keeps whichever track was set before.
			if ( currentEngine != InVoiceEngine.ThirdVoice ) {
				prepareTrack(16000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
			}
			try {
				// FollowDMVoice first tries speakWithVoice with no voice given; if that returns
				// false, it falls back to plain speak with the Chinese prefix put before the text.
				switch ( currentEngine ) {
				case FollowDMVoice: 
					if ( !remoteService.speakWithVoice(null, null, s, streamer ) ) 
						remoteService.speak(currentCNPrefix + s, streamer);
					break;
				case IflytekVoice:
					remoteService.speakWithPrefix(currentIflytekPrefix, s, streamer);
					break;
				case ThirdVoice:
					// Example: the previous segment kept 12 characters, so chunkIndex is 13 % 10 =
					// 3 and the audio goes to 3.wav.
					chunkIndex = (textLength + 1)%10;
					// Keeps only ASCII letters, digits and CJK ideographs U+4E00 to U+9FA5; only
					// its length is used, for the next file number.
					String mCurrentText = s.replaceAll("(?i)[^a-zA-Z0-9\u4E00-\u9FA5]","");
					textLength =  mCurrentText.length();
					// Uses the context stored by start(); the file sits in the app cache
					// directory.
					File fileUri=new File(context.getCacheDir(), chunkIndex +".wav");
					// The handler comes from setHandler() and is passed through unchanged.
					currentTts.synthesize(s, streamer, fileUri, chunkIndex,handler);
					break;
				case NaverClovaVoice:
					getClovaClient().speak(currentPreference, s, streamer);
					break;
				default: break;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				// No audio will come, so the stream ends here and reading goes on.
				streamer.onComplete();
			}
		}
	}	
	
	/**
	 * -1 means no sub voice has been chosen since the last reloadPreferences().
	 */
	private int currentSub = -1;
	private Context context = null;
	/**
	 * Cancels any current stream first so the old consumer loop exits. The listener then keeps
	 * reading while playing is true and shuts the engines down otherwise.
	 */
	private void initThirdTts(Context context) {
        if (streamer != null) streamer.cancel();

        mainTts = new SpeechSynthesizer(context, BookVoiceConfig.currentPreference, state -> {
			if (playing) speakNextText();
			else stopTts();
        });
    }
			
	
	/**
	 * Runs at each start and resume; a sub synthesizer is built only when that sub voice uses the
	 * ThirdVoice engine.
	 */
	private void reloadPreferences(Context context) {
		chunkIndex = 0;
		textLength = 0;
		currentSub = -1;
		if (BookVoiceConfig.sub0Enabled) {
			BookVoiceConfig.sub0Preference.reloadPrefix();
			if (BookVoiceConfig.sub0Preference.getInVoiceEngine() == InVoiceEngine.ThirdVoice)
				sub0Tts = new SpeechSynthesizer(context, BookVoiceConfig.sub0Preference);
		}
		if (BookVoiceConfig.sub1Enabled) {
			BookVoiceConfig.sub1Preference.reloadPrefix();
			if (BookVoiceConfig.sub1Preference.getInVoiceEngine() == InVoiceEngine.ThirdVoice)
				sub1Tts = new SpeechSynthesizer(context, BookVoiceConfig.sub1Preference);
		}
	}


    /**
     * Asks the remote service when bound, else checks whether the system setting equals 1; a
     * remote error or a missing setting falls through to true.
     */
    public static boolean isEvaluated(Context context) {
		if (remoteService != null) {
			try {
				return remoteService.isEvaluationVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
			try {
				return 1 == Settings.System.getInt(context.getContentResolver(), "com.elvator.setting.EvaluationVersion");
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
        return true;
    }
	
	/**
	 * stopOld is true here, so any audio still queued from an earlier stream is dropped before the
	 * new text.
	 */
	private void speakNextText() {
		if(remoteService == null) {
			return;
		}
		String text = callback.getNextText();
		if (text == null) return;
		speak(text, true, callback.useSubVoice(), callback.switchSubVoice());
	}
	
	/**
	 * Built on first call and then reused; the streamer's callbacks also reach the speaker through
	 * here.
	 */
	public static BookSpeaker getInstance() {
		if ( instance != null )
            return instance;
        instance = new BookSpeaker();
        return instance;		
	}

	private NaverClovaSpeaker getClovaClient() {
        if (clovaClient == null) {
            clovaClient = new NaverClovaSpeaker();
        }
        return clovaClient;
    }	

	/**
	 * After this, audioTrack is null until prepareTrack runs again; run() writes to that field.
	 */
	public static void releaseTracks() {
		for (AudioTrack track : trackCache.values()) {
			track.release();
		}
		trackCache.clear();
		audioTrack = null;
	}

    /**
     * Runs from the streamer's onComplete(). It re-reads the current segment and picks the
     * preference speak() would pick, without moving currentSub. It speaks only when that engine is
     * Clova, and passes no callback.
     */
    private void speakWithClova() {
        TextSegment seg = callback.getCurrentText();
        if ( seg == null ) return;

        String s = seg.text;
        boolean subVoice = seg.subVoice;
        boolean switchVoice = seg.switchVoice;

        if (TextUtils.isEmpty(s)) {
			return;
		}
		s = s.replace("|", " ");
		if (s.length() > 0) {
			NaverClovaSpeaker client = getClovaClient();
            InVoiceEngine e = BookVoiceConfig.currentEngine;
            InVoicePreference p = BookVoiceConfig.currentPreference;
            if ( subVoice ) {
                if ( BookVoiceConfig.sub1Enabled ) {
                    if ( BookVoiceConfig.sub0Enabled ) {
                        // predicts the next sub voice without changing currentSub
                        int sub = ( switchVoice || currentSub == -1 ) ? ( currentSub + 1 ) % 2 : currentSub;
                        if ( sub == 0 ) {
                            p = BookVoiceConfig.sub0Preference;
                        }
                        else {
                            p = BookVoiceConfig.sub1Preference;
                        }
                    }
                    else {
                        p = BookVoiceConfig.sub1Preference;
                    }
                }
                else {
                    p = BookVoiceConfig.sub0Preference;
                }
                e = p.getInVoiceEngine();
            }

			if (e == InVoiceEngine.NaverClovaVoice) {
				client.speak(p, s, null);
			}
		}
	}
	
	/**
	 * Shuts down only the synthesizers that were created; the fields keep their objects.
	 */
	private void stopTts() {
		if (mainTts != null) mainTts.shutdownEngine();        
		if (sub0Tts != null) sub0Tts.shutdownEngine();
		if (sub1Tts != null) sub1Tts.shutdownEngine();
	}
	
    public MusicPlayService getMusicService() {
		return musicService;
	}

    /**
     * Holds one buffer exactly as delivered to onAudioData.
     */
    static class AudioChunk {
        final byte[] data;

        AudioChunk(byte[] data) {
            this.data = data;
        }
    }

    /**
     * Producer and consumer in one object: service callbacks add chunks or mark the end, and run()
     * drains them into audioTrack. The lock guards the queue, and the condition is signalled on
     * new data, on cancel and at end of stream.
     */
    public static class AudioStreamer extends ISpeechCallback.Stub implements Runnable {
        private final Lock lock = new ReentrantLock();
        private final Condition dataAvailable = lock.newCondition();
        private final LinkedList<AudioChunk> chunks = new LinkedList<>();
        private volatile boolean cancelled;
        private volatile boolean endOfStream;
        private static boolean running = false;

        AudioStreamer() {
            reset();
        }

        /**
         * write() may take fewer bytes than offered, so it loops. It stops on a zero or negative
         * return, such as an error or a stopped track, and returns the bytes actually taken.
         */
        private int writeTrack(AudioTrack track, byte[] buf) {
            int count, written = 0;
            while (written < buf.length) {
                count = track.write(buf, written, buf.length - written);
                if (count <= 0) break;
                written += count;
            }
            return written;
        }

        /**
         * Leaves cancelled alone; clearQueue() is what clears that flag.
         */
        void reset() {
            endOfStream = false;
        }

        @Override
        public void onAudioData(byte[] data, int n, int streamposition) {
            try {
                lock.lock();
                if (cancelled) return;

                chunks.add(new AudioChunk(data));
                dataAvailable.signal();
            } finally {
                lock.unlock();
            }
        }

        void clearQueue() {
            try {
                lock.lock();
                chunks.clear();
                cancelled = false;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Setting cancelled and signalling wakes a consumer waiting in takeChunk, which then
         * returns null.
         */
        void cancel() {
            try {
                lock.lock();
                cancelled = true;
                dataAvailable.signal();
            } finally {
                lock.unlock();
            }

            // wake up immediately any thread blocked in
            // AudioTrack.write(), so we can start a new
            // (priority) stream.
            if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
        }

        /**
         * Waits until a chunk arrives, a cancel happens or the stream ends. A cancel returns null
         * even when chunks remain. At the end of the stream, queued chunks are still handed out
         * first, and null comes once the queue is empty.
         */
        byte[] takeChunk() throws InterruptedException {
            try {
                lock.lock();
                while (chunks.size() == 0 && !cancelled && !endOfStream)
                    dataAvailable.await();
                if (cancelled) return null;

                AudioChunk chunk = chunks.poll();
                if (chunk == null) return null;

                return chunk.data;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void onComplete() {
            BookSpeaker speaker = BookSpeaker.getInstance();
            speaker.speakWithClova();
            try {
                lock.lock();
                endOfStream = true;
                dataAvailable.signal();
            } finally {
                lock.unlock();
            }
        }

        @Override
		public void run() {
			try {
                synchronized (BookSpeaker.getInstance()) {
                	running = true;
                    byte[] buf;
                	int writtenBytes = 0;
                    while ((buf = takeChunk()) != null) {
                        try {
                            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) audioTrack.play();
                            writtenBytes+=writeTrack(audioTrack, buf);
                        } catch (Exception e) {
                            // playback errors are ignored
                        }
                    }
                    running = false;

                    // When playback was cancelled or stopped, it pads with 8192 zero bytes if this
                    // stream wrote fewer than that, and does not continue the chain.
                    if (cancelled || !playing || callback == null) {
                    	if(writtenBytes < 8192){
                    		buf = new byte[8192];
                    		Arrays.fill( buf, (byte)0 );
                    		writeTrack( audioTrack, buf );                    		
                    	}
                    	return;
                    }
                    
                    // running is already false here, so this speak() starts a new consumer thread;
                    // stopOld is false, so chunks already queued for the next segment are kept.
                    String nextText = callback.getNextText();
                    if ( nextText != null ) {
                    	BookSpeaker.getInstance().speak( nextText, false, callback.useSubVoice(), callback.switchSubVoice() );
                    	return;
                    }                    	
                    
                	if(writtenBytes < 8192){
                		buf = new byte[8192];
                		Arrays.fill( buf, (byte)0 );
                		writeTrack( audioTrack, buf );                    		
                	}
                }
            } catch (InterruptedException e) {
                // IGNORE, do nothing
            }
        }
    }
	
	/**
	 * Example: rate 16000, mono, 16-bit gives key "16000-1-" followed by the encoding constant.
	 * level is applied only when a track is first created, so a later call with the same key keeps
	 * the old volume.
	 */
	public void prepareTrack(int sampleRate, int audioFormat, int channel, float level) {
		String key = sampleRate + "-" + channel + "-" + audioFormat;
		AudioTrack track = trackCache.get(key);
		if (track == null) {
			track = new AudioTrack( streamType, sampleRate, channel == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO, audioFormat, BookSpeaker.bufferSize, AudioTrack.MODE_STREAM );
			track.setStereoVolume(level, level);
			trackCache.put(key, track);
		}
		audioTrack = track;
	}	
		
	/**
	 * Order matters: the context stored here is used later by speak() for ThirdVoice files and by
	 * pause, resume and stop. seekTo runs before any text is fetched. In evaluation mode with the
	 * ThirdVoice engine, nothing is spoken.
	 */
	public void start( Context context, PlaybackCallback callback, long startPos ) {
		setPlayingSetting(context, true);
		this.context = context;
		this.language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
		this.active = true;
		playing = true;
		BookSpeaker.callback = callback;
		if(BookSpeaker.callback != null) BookSpeaker.callback.seekTo(startPos);
		if (clovaClient != null) {
			clovaClient.cancel();
		}
		reloadPreferences(context);
		if (BookVoiceConfig.currentEngine == InVoiceEngine.ThirdVoice) {
			if (!TouchFormActivity.mStaticIsEvaluation) {
				initThirdTts(context);
			}
		}
		else {
			speakNextText();
		}			
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	MusicPlayService musicService = null;
	public void setMusicService(MusicPlayService musicService) {
		this.musicService = musicService;
	}
	
	public void setMusicPlaying( boolean playing ){
        if(this.musicService != null) this.musicService.setPlaying( playing );	    
	}
	
	public boolean isPlaying(){
		return playing;
	}
    public boolean isMusicPlaying(){
    	if ( this.musicService != null ) return this.musicService.isPlaying();
    	return false;
    }
    
	public boolean isActive(){
		return active;
	}

	/**
	 * Notifies the callback while playing is still true, then cancels the stream and shuts the
	 * engines down; active stays true, so isActive() tells a pause apart from a stop.
	 */
	public void pause(){
		if (this.context != null) setPlayingSetting(context, false);
		if ( callback != null ) callback.pausePlayback();
		
		playing = false;
		if(streamer != null) streamer.cancel();
		stopTts();
    }

    /**
     * Same path as start() without the seek; it relies on the context from an earlier start().
     */
    public void resume() {
		if (this.context != null) setPlayingSetting(context, true);
		if ( callback != null ) callback.resumePlayback();
		
		playing = true;
		if (clovaClient != null) {
			clovaClient.cancel();
		}
		reloadPreferences(context);
		if(BookVoiceConfig.currentEngine == InVoiceEngine.ThirdVoice) {
			if (!TouchFormActivity.mStaticIsEvaluation) {
				initThirdTts(context);
			}
		} else {
			speakNextText();
		}
	}
	
	/**
	 * Like pause(), but also clears active, so isActive() reports false afterwards.
	 */
	public void stop() {
		if (this.context != null) setPlayingSetting(context, false);
		if ( callback != null ) callback.stop();

		playing = false;
		active = false;
		if(streamer != null) streamer.cancel();
        stopTts();
	}
		
}

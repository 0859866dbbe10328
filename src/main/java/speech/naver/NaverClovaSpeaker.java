/*
 * Speaks text by posting it with voice settings to an HTTP text-to-speech service, then streams
 * the returned 16000 Hz WAV audio, minus its header, through one AudioBuffer to a
 * BookSpeaker.AudioStreamer. Each request runs on its own SynthesisThread, which collects the
 * downloaded bytes in chunks. flushAudio() feeds those bytes to the player and drains the player
 * into the listener. speak() without a streamer starts a prefetch kept in current. A later speak()
 * with a streamer and the same text takes that thread over; otherwise it starts a new thread kept
 * in pending.
 */
package speech.naver;

import android.text.TextUtils;

import com.elvator.book.AudioBuffer;
import com.elvator.book.BookSpeaker;
import com.elvator.support.Log;
import com.elvator.support.tts.InVoicePreference;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class NaverClovaSpeaker {
	/**
	 * current holds a thread started without a listener; pending holds the thread feeding a
	 * listener.
	 */
	private SynthesisThread pending, current;
	private final AudioBuffer player = new AudioBuffer(16000, 1);
	
	private class SynthesisThread extends Thread {
		private String text;
		private String speaker, url;
		private int volume, speed, pitch, emotion, emotionStrength;
		private float speedRate;
		private HttpURLConnection connection;
		
		private List<byte[]> chunks = new ArrayList<byte[]>();
		private int byteCount = 0; 
		private BookSpeaker.AudioStreamer listener;
		
		private boolean running = true;
		private boolean finished = false;
		/** Set once run() has taken its listener for the end-of-stream call; a later listener is told by speak(). */
		private boolean ended = false;
		
		private SynthesisThread(InVoicePreference preference, String text) {
			this.text = text;
			applyPreference(preference);
		}
		
		private void applyPreference(InVoicePreference preference) {
			// The role string returned for the chosen role and language is used without its first
			// three characters.
			// The server's address is a setting ("NaverClovaUrl"), the Naver one unless it is set.
			this.url = preference.sp.getString("NaverClovaUrl", "https://naveropenapi.apigw.ntruss.com/tts-premium/v1/tts");
			this.speaker = InVoicePreference.getNaverClovaRole(preference.getNaverClovaRole(), BookSpeaker.getInstance().language).substring(3);
			this.volume = preference.getNaverClovaVolume();
			// Volume and pitch are shifted so that a setting of 5 maps to 0; for example, a
			// setting of 2 is sent as -3.
			volume = volume - 5;
			this.pitch = preference.getNaverClovaPitch();
			pitch = pitch - 5;
			this.emotion = preference.getNaverClovaEmotion();
			this.emotionStrength = preference.getNaverClovaEmotionStrength();
			speedRate = 1;
			speed = 0;
			// A speed of 5 or more is applied locally through speedRate: 7 gives 1 + 2 × 0.3 =
			// 1.6, with server speed 0. Below 5 the server gets setting − 5, so 3 gives −2 at rate
			// 1.
			int naverClovaSpeed = preference.getNaverClovaSpeed();
			if (naverClovaSpeed >= 5) {
				speedRate += (naverClovaSpeed - 5) * 0.3f; 
			} else {
				speed = naverClovaSpeed - 5;
			}
		}
		
		// The download thread and a speak() that takes this prefetch over both flush, so one at a time.
		private synchronized void flushAudio() {
			// Until the download ends, only hand over audio once more than 64000 bytes are buffered
			if (running && listener != null && byteCount > (finished ? 0 : 2000 * 16 * 2)) {
				byte[] bytes = new byte[byteCount];
                int copyPos = 0;
                for (byte[] chunk : chunks) {
                    System.arraycopy(chunk, 0, bytes, copyPos, chunk.length);
                    copyPos += chunk.length;
                }
                // While downloading, only whole 32000-byte blocks go to the player. For example,
                // 70000 buffered bytes write 64000 and keep 6000 as one leftover chunk. Once
                // finished, everything is written and the player is flushed.
                int length = finished ? byteCount : byteCount - byteCount % 32000;
                player.write(bytes, length);
                chunks.clear();
                byteCount -= length;
                if (byteCount > 0) {
                    byte[] leftover = new byte[byteCount];
                    System.arraycopy(bytes, length, leftover, 0, leftover.length);
                    chunks.add(leftover);
                }
                if(finished){
                	player.flush();
                }
                // Every frame the player has ready is read out, at two bytes per frame, and passed
                // to the listener until none remain.
                for(;;){
                	int remaining = player.availableFrames();
                	if(remaining<=0){
                		break;
                	}
                	byte[] buf=new byte[remaining*2];
                	player.read(buf, buf.length);
                	listener.onAudioData(buf, 0, buf.length);
                }
			}
		}
		
		/**
		 * Clearing running stops flushAudio() from handing out more audio, and disconnect() ends
		 * the download. If the connection is not open yet, the exception is only printed.
		 */
		public void cancel() {
			running = false;
			try {
				connection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		void setListener(BookSpeaker.AudioStreamer listener) {
			this.listener = listener;
			player.setSpeed(speedRate);
		}

		@Override
		public void run() {
			try {
				String encodetext = URLEncoder.encode(text, "UTF-8");
				URL url = new URL(this.url);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("X-NCP-APIGW-API-KEY-ID", "YOUR_API_KEY_ID");
				connection.setRequestProperty("X-NCP-APIGW-API-KEY", "YOUR_API_KEY");

				String postParams = "speaker=" + speaker + "&volume=" + volume + "&speed=" + speed + "&pitch=" + pitch
						+ "&emotion=" + emotion + "&emotion-strength=" + emotionStrength + "&sampling-rate=16000&format=wav" + "&text="
						+ encodetext;
				// post request
				connection.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(postParams);
				wr.flush();
				wr.close();

				int responseCode = connection.getResponseCode();
				// 성공
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					// 音频为wav的，前面44个字节是wav文件头
					byte[] buffer=new byte[44];
					new DataInputStream(is).readFully(buffer);
					buffer=new byte[1024];
					int readCount = 0;
					// Each read is copied into its own array because buffer is reused. The lock
					// keeps byteCount and chunks consistent with a speak() that flushes this
					// thread from another thread.
					while((readCount = is.read(buffer)) != -1){
						byte[] bytes = new byte[readCount];
						System.arraycopy(buffer, 0, bytes, 0, bytes.length);
						synchronized (this) {
							byteCount+=bytes.length;
							chunks.add(bytes);
							flushAudio();
						}
					}
					finished = true;
					flushAudio();
					is.close();
				}else { // 에러 발생
					BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();
					while ((inputLine = br.readLine()) != null) {
						response.append(inputLine);
					}
					br.close();
					Log.e("Util_", "eeee========:" + response);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A prefetch that failed or was cut short is dropped from current, so a later speak()
			// for the same text starts a new download.
			if (!finished && this == current) {
				current = null;
			}
			BookSpeaker.AudioStreamer endListener;
			// ended and listener are read under the same lock speak() takes. Either speak()
			// attached its streamer first and it is told here, or speak() sees ended and tells it
			// itself, so the end is reported once.
			synchronized (this) {
				ended = true;
				endListener = listener;
			}
			if (endListener != null) {
				endListener.onComplete();
			}
		}
	}
	
	public void cancel() {
		if (current != null) {
			current.cancel();
			current = null;
		}
		if (pending != null) {
			pending.cancel();
			pending = null;
		}
	}

	/**
	 * A new thread starts when there is no streamer, no prefetch, or a prefetch of other text. Any
	 * current prefetch is then cancelled, but a running pending thread is not touched.
	 */
	public synchronized void speak(InVoicePreference preference, String text, final BookSpeaker.AudioStreamer streamer) {
		if (streamer == null || current == null || !TextUtils.equals(current.text, text)) {
			if (current != null) {
				current.cancel();
				current = null;
			}
			SynthesisThread thread = new SynthesisThread(preference, text);
			if (streamer == null) {
				current = thread;
			} else {
				thread.setListener(streamer);
				pending = thread;
			}
			thread.start();
		} else {
			// Reuse the prefetched synthesis of the same text. Once its thread has ended, it is this
			// call that tells the streamer the end; before that, the thread does.
			final boolean ended;
			// Holding the thread's lock keeps its download loop from adding chunks between
			// attaching the streamer and the flush that passes on audio already buffered.
			synchronized (current) {
				ended = current.ended;
				current.setListener(streamer);
				current.flushAudio();
			}
			pending = current;
			current = null;
			if (ended) {
				streamer.onComplete();
			}
		}
	}
}

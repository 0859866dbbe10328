package com.elvator.book;

import android.content.Context;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.elvator.book.kc.R;
import com.elvator.common.VoiceOutput;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Locale;

/**
 * 语音合成器。
 * <p>
 * 封装 Android 系统 TTS 引擎，通过 {@code synthesizeToFile} 进行合成。
 * 支持语速、音量、音调调节，以及将合成的 PCM 音频数据实时传递给 {@link BookSpeaker.AudioStreamer}。
 * </p>
 */
public class SpeechSynthesizer extends UtteranceProgressListener {
    /** Android 系统文本转语音引擎实例 */
    private TextToSpeech tts;
    /** Android 上下文，用于访问引擎和缓存目录 */
    private Context context;
    /** 当前合成文本所属的语音合成任务 ID */
    private int utteranceId;
    /** 音频数据暂存缓冲区 */
    private AudioBuffer audioBuffer;
    /** 当前合成使用的 PCM 通道数 */
    private int channelCount;
    /** 当前待合成的文本内容 */
    private String text;
    /** 语音合成输出的文件 */
    private File outputFile;
    /** 合成音频数据的回调接口，负责将 PCM 数据写入音频播放器 */
    private BookSpeaker.AudioStreamer audioCallback;
    /** 用于投递延时重试任务的 Handler */
    private Handler handler;
    /** 刷新请求处理器，引擎初始化完成后收到通知 */
    private CommonListFragment.RefreshRequestHandler refreshHandler;
    /** 使用的第三方 TTS 引擎名称 */
    private String voiceName;
    /** 语速，范围 10-600 */
    private int speechRate;
    /** 音量 */
    private float volume;
    /** 语速档位超过 10 时交给音频缓冲区的附加倍率 */
    private float audioGain;
    /** 音调 */
    private float pitch;
    /** 初始化监听器，引擎初始化完成后立即设置语速和音调 */
    private TextToSpeech.OnInitListener initListener = status -> {
        // Rate and pitch are stored in hundredths, so 100 is 1.0.
        if (status == TextToSpeech.SUCCESS && isChineseAvailable(tts)) {
            tts.setSpeechRate(speechRate / 100.0f);
            tts.setPitch(pitch / 100.0f);
        }
        // The refresh handler is notified whether or not initialization succeeded.
        if (refreshHandler != null) {
            refreshHandler.onRefreshRequest(this);
        }
    };
    /** 延时重试任务：合成未及时开始时，关闭当前引擎、重新初始化后再次合成 */
    private final Runnable delayedSynthesis = () -> {
        // There is one retry per synthesize call, because only synthesize posts this task. It
        // reuses the text, file and id stored there.
        shutdownEngine();
        initEngine(status -> {
            if (status == TextToSpeech.SUCCESS && isChineseAvailable(tts)) {
                tts.setSpeechRate(speechRate / 100.0f);
                tts.setPitch(pitch / 100.0f);
                tts.synthesizeToFile(text, null, outputFile, String.valueOf(utteranceId));
            } else {
                VoiceOutput.getInstance().speakNow(context.getString(R.string.an_exception_occurr));
            }
        });
    };

    /**
     * 构造语音合成器（无刷新支持）。
     * @param context Android 上下文
     * @param prefs 阅读器偏好配置，提供语速、音量、音调、引擎名称等参数
     */
    public SpeechSynthesizer(final Context context, final InVoicePreference prefs) {
        this(context, prefs, null);
    }

    /**
     * 构造语音合成器，并设置初始语音参数。
     * <p>
     * 根据 {@code prefs} 中的语速、音量、音调等配置计算 TTS 引擎参数。
     * 初始化时立即创建引擎实例并异步完成初始化。
     * </p>
     * @param context Android 上下文
     * @param prefs 阅读器偏好配置
     * @param refreshHandler 刷新请求处理器，引擎初始化完成后收到通知
     */
    public SpeechSynthesizer(final Context context, final InVoicePreference prefs, final CommonListFragment.RefreshRequestHandler refreshHandler) {
        this.context = context;
        this.refreshHandler = refreshHandler;
        // Example speed levels: 0→10, 3→77, 4→100, 7→350, 10→600. Above 10 the rate stays at 600
        // and the gain grows instead; for example, 12 gives 1.24.
        int speed = prefs.getThirdTtsSpeed();
        audioGain = 1.0f;
        if (speed > 10) {
            speechRate = 600;
            audioGain = 1.0f + (speed - 10) * 0.12f;
        } else if (speed < 4) {
            speechRate = (int)(speed * 90 / 4.0f) + 10;
        } else {
            speechRate = (int)((speed - 4) * 500 / 6.0f) + 100;
        }
        // For example, level 10 gives 1.0.
        volume = prefs.getThirdTtsVolume() / 10.0f;
        int pitchLevel = prefs.getThirdTtsPitch();
        // Example pitch levels: 0→25, 4→85, 5→100, 10→400. These become 0.25–4.0 when divided by
        // 100.
        if (pitchLevel < 5) {
            pitch = pitchLevel * 75 / 5.0f + 25.0f;
        } else {
            pitch = (pitchLevel - 5) * 300 / 5.0f + 100.0f;
        }
        voiceName = prefs.getThirdTtsName();
        initEngine(initListener);
    }

    /**
     * 初始化 TTS 引擎实例并设置进度监听器。
     * <p>
     * 优先通过反射调用隐藏的引擎构造函数，
     * 反射失败时回退到标准构造函数。初始化完成后注册进度监听器。
     * </p>
     * @param listener TTS 初始化完成监听器
     */
    private void initEngine(final TextToSpeech.OnInitListener listener) {
        // 优先通过反射调用隐藏的 TextToSpeech 构造函数
        try {
            // If this constructor is absent or throws, the public (Context, OnInitListener,
            // engine) constructor is used instead.
            final Constructor<TextToSpeech> constructor = TextToSpeech.class.getDeclaredConstructor(Context.class, TextToSpeech.OnInitListener.class, String.class, String.class, Boolean.TYPE);
            tts = constructor.newInstance(context, listener, voiceName, null, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            tts = new TextToSpeech(context, listener, voiceName);
        }
        // The listener is set right after construction, before initialization has finished.
        tts.setOnUtteranceProgressListener(this);
    }

    /**
     * 检查 TTS 引擎是否支持中文。
     * <p>
     * 依次检查 {@link Locale#CHINA}、{@link Locale#CHINESE} 是否可用。若都不可用，返回 {@code false}。
     * </p>
     * @param tts 已初始化的 TTS 引擎实例
     * @return {@code true} 表示支持中文，{@code false} 表示不支持
     */
    private boolean isChineseAvailable(final TextToSpeech tts) {
        // 优先检查简体中文（中国）
        final int s = tts.isLanguageAvailable(Locale.CHINA);
        // Any other value counts as unsupported.
        if ((TextToSpeech.LANG_AVAILABLE == s || TextToSpeech.LANG_COUNTRY_AVAILABLE == s || TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE == s)) return true;
        // 再检查通用中文
        final int t = tts.isLanguageAvailable(Locale.CHINESE);
        return TextToSpeech.LANG_AVAILABLE == t || TextToSpeech.LANG_COUNTRY_AVAILABLE == t || TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE == t;
    }

    /**
     * 启动文本合成。
     * <p>
     * 立即通过 {@code TextToSpeech.synthesizeToFile} 开始合成，并在 500ms 后投递
     * {@link #delayedSynthesis} 重试任务；合成开始时该任务会被移除。
     * 音频数据在 {@link #onAudioAvailable(String, byte[])} 中传递给 {@code audioCallback}。
     * </p>
     * @param text 待合成的文本
     * @param audioCallback 音频数据回调接口
     * @param outputFile 输出文件
     * @param utteranceId 本次合成的语音合成任务 ID
     * @param handler Handler 实例，用于延迟任务调度
     */
    public void synthesize(final String text, final BookSpeaker.AudioStreamer audioCallback, final File outputFile, final int utteranceId, final Handler handler) {
        this.audioCallback = audioCallback;
        this.handler = handler;
        this.text = text;
        this.outputFile = outputFile;
        this.utteranceId = utteranceId;
        // The retry is posted before synthesis starts, so a fast onBeginSynthesis on another
        // thread finds it already posted and can remove it.
        handler.postDelayed(delayedSynthesis, 500L);
        tts.synthesizeToFile(text, null, outputFile, String.valueOf(utteranceId));
    }

    /**
     * 停止语音合成并关闭 TTS 引擎。
     */
    public void shutdownEngine() {
        // After shutdown this engine cannot be used; only initEngine creates a usable one.
        tts.stop();
        tts.shutdown();
    }

    /**
     * TTS 合成音频数据到达时的回调。
     * <p>
     * 将音频数据写入 {@link #audioBuffer} 缓冲区，然后取出可用的 PCM 数据
     * 通过 {@link #audioCallback} 写入音频播放器进行实时播放。
     * </p>
     * @param utteranceId 合成任务 ID
     * @param audioData PCM 音频数据
     */
    @Override
    public void onAudioAvailable(final String utteranceId, final byte[] audioData) {
        super.onAudioAvailable(utteranceId, audioData);
        // audioBuffer is created in onBeginSynthesis, which has to run before audio arrives.
        audioBuffer.write(audioData, audioData.length);
        for (int frameCount = audioBuffer.availableFrames(); frameCount > 0; frameCount = audioBuffer.availableFrames()) {
            // Frames become bytes at 2 bytes per sample. For example, 100 stereo frames give 400
            // bytes.
            final byte[] data = new byte[frameCount * 2 * channelCount];
            audioBuffer.read(data, data.length);
            audioCallback.onAudioData(data, 0, data.length);
        }
    }

    /**
     * 进度回调：合成开始，无需处理。
     * @param utteranceId 合成任务 ID
     */
    @Override
    public void onStart(final String utteranceId) {
    }

    /**
     * 进度回调：开始 PCM 合成。
     * <p>
     * 移除延时重试任务，初始化音频输出轨道，准备接收音频数据。
     * </p>
     * @param utteranceId 合成任务 ID
     * @param sampleRate 采样率
     * @param audioFormat PCM 格式
     * @param channelCount PCM 通道数
     */
    @Override
    public void onBeginSynthesis(final String utteranceId, final int sampleRate, final int audioFormat, final int channelCount) {
        super.onBeginSynthesis(utteranceId, sampleRate, audioFormat, channelCount);
        if (delayedSynthesis != null) {
            // Synthesis has started, so the retry must not shut the engine down.
            handler.removeCallbacks(delayedSynthesis);
        }
        this.channelCount = channelCount;
        BookSpeaker.getInstance().prepareTrack(sampleRate, audioFormat, channelCount, volume);
        // The buffer is reused only when the sample rate and channel count match the previous
        // utterance.
        if (audioBuffer == null || audioBuffer.getSampleRate() != sampleRate || audioBuffer.getChannelCount() != channelCount) {
            audioBuffer = new AudioBuffer(sampleRate, channelCount);
        }
        // The gain is reapplied for each utterance. It is 1.0 at speed levels up to 10.
        audioBuffer.setSpeed(audioGain);
    }

    /**
     * 进度回调：合成完成。
     * 刷新音频缓冲区并输出剩余数据、通知音频播放流结束、删除临时 WAV 文件。
     * @param utteranceId 合成任务 ID
     */
    @Override
    public void onDone(final String utteranceId) {
        // Flush before the final drain so that samples still held in the buffer reach the callback
        // before onComplete.
        audioBuffer.flush();
        for (int frameCount = audioBuffer.availableFrames(); frameCount > 0; frameCount = audioBuffer.availableFrames()) {
            final byte[] data = new byte[frameCount * 2 * channelCount];
            audioBuffer.read(data, data.length);
            audioCallback.onAudioData(data, 0, data.length);
        }
        audioCallback.onComplete();
        // This deletes the file named after the utterance id in the cache directory.
        new File(context.getCacheDir(), utteranceId + ".wav").delete();
    }

    /**
     * 进度回调：合成失败。
     * @param utteranceId 合成任务 ID
     */
    @Override
    public void onError(final String utteranceId) {
        // On error only a message is spoken; onComplete is not called.
        VoiceOutput.getInstance().speakNow(context.getString(R.string.an_exception_occurr));
    }
}

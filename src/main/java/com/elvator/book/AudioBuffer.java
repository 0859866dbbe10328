/*
 * Stretches or compresses 16-bit PCM in time for playback speed. write() turns bytes into samples,
 * keeping a partial frame in carry, and either queues them straight for output or appends them to
 * 'in' for process(). process() overlap-adds half-frame blocks into the output queue, which read()
 * drains as bytes. Input positions are absolute frame numbers: inBase maps them to indices in
 * 'in', and dropIn advances it as old input is discarded. flush() pads with silence, finishes the
 * last windows, trims output to the written length divided by speed, and resets the stretch state;
 * public methods that touch shared state are synchronized.
 */
package com.elvator.book;

/**
 * A buffer of 16-bit little-endian PCM that plays it faster or slower without changing its pitch
 * (WSOLA: Hann-windowed frames of 30 ms overlap-added at half a frame, each taken where it best
 * continues the previous one, within 10 ms of its place in time). Speed 1 passes audio through.
 */
public class AudioBuffer {
    private final int sampleRate, channels;
    private final int frameLen, hop, tolerance;
    private final float[] window;
    private float speed = 1.0f;

    private short[] in = new short[0];
    private int inFrames;           // frames held in 'in'
    private long inBase;            // absolute input frame of in[0]
    private double nominal;         // absolute input frame where the next window belongs
    private long previous = -1;     // absolute input frame of the previous window, -1 before the first
    private final float[] overlap;  // second half of the previous window, waiting for the next one
    private long written, produced; // input and output frames since the last flush

    private short[] out = new short[0];
    private int outStart, outFrames;
    private final byte[] carry;
    private int carryLen;

    public AudioBuffer(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        // Frame length is 30 ms rounded down to an even count so hop is exactly half; e.g. 44100
        // Hz gives 1323 & ~1 = 1322 frames, hop 661 and tolerance 441 (10 ms).
        frameLen = Math.max(4, sampleRate * 30 / 1000) & ~1;
        hop = frameLen / 2;
        tolerance = sampleRate / 100;
        window = new float[frameLen];
        for (int i = 0; i < frameLen; i++) {
            // Periodic Hann window: for an even length window[i] + window[i + hop] = 1, so two
            // windows overlapped at half a frame add back to unit gain.
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / frameLen));
        }
        // Holds one hop of interleaved samples, channel-major within each frame like 'in'.
        overlap = new float[hop * channels];
        // Room for the bytes of one incomplete frame, at most 2 * channels - 1 of them.
        carry = new byte[2 * channels];
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channels;
    }

    public synchronized void setSpeed(float speed) {
        // Zero and negative speeds are ignored; flush divides everything written since the last
        // flush by whatever speed is current when it runs.
        if (speed > 0) this.speed = speed;
    }

    /** Frames ready to be read. */
    public synchronized int availableFrames() {
        return outFrames;
    }

    /** Adds len bytes of PCM; a partial frame waits for the next write. */
    public synchronized void write(byte[] data, int len) {
        // The carried bytes followed by data are read as one stream through byteAt; e.g. stereo
        // (4-byte frames) with 3 carried bytes and len 10 gives 13 bytes, 3 frames and 1 byte
        // carried.
        int frameBytes = 2 * channels;
        int total = carryLen + len;
        int frames = total / frameBytes;
        short[] samples = new short[frames * channels];
        for (int i = 0; i < samples.length; i++) {
            int lo = byteAt(data, 2 * i), hi = byteAt(data, 2 * i + 1);
            // Little-endian: the low byte is taken unsigned and the high byte keeps its sign.
            samples[i] = (short) ((lo & 0xff) | (hi << 8));
        }
        int rest = total - frames * frameBytes;
        // The new carry is collected into a separate array first because byteAt still reads the
        // old carry while collecting it.
        byte[] newCarry = new byte[rest];
        for (int i = 0; i < rest; i++) newCarry[i] = (byte) byteAt(data, frames * frameBytes + i);
        System.arraycopy(newCarry, 0, carry, 0, rest);
        carryLen = rest;

        // Passthrough only while nothing has been stretched since the last flush; once a window
        // exists even speed 1 goes through process() until flush, so the overlap tail is not lost.
        // Passthrough frames are not counted in written.
        if (speed == 1.0f && previous < 0 && inFrames == 0) {
            appendOut(samples, 0, frames);
            return;
        }
        appendIn(samples, frames);
        written += frames;
        process();
    }

    private int byteAt(byte[] data, int i) {
        // Index i runs over the carried bytes first, then over data.
        return i < carryLen ? carry[i] : data[i - carryLen];
    }

    /** Copies up to len bytes of output into data; returns the bytes copied. */
    public synchronized int read(byte[] data, int len) {
        // Only whole frames are copied; any remainder of len stays untouched in data.
        int frames = Math.min(outFrames, len / (2 * channels));
        for (int i = 0; i < frames * channels; i++) {
            short s = out[outStart * channels + i];
            data[2 * i] = (byte) s;
            data[2 * i + 1] = (byte) (s >> 8);
        }
        outStart += frames;
        outFrames -= frames;
        return frames * 2 * channels;
    }

    /** The input ends here: all of it is made into output and the next write starts afresh. */
    public synchronized void flush() {
        // Nothing to finish when only passthrough has happened since the last flush.
        if (previous >= 0 || inFrames > 0) {
            // Output length this stream should have; e.g. 44100 frames written at speed 1.5 give
            // 29400 frames.
            long target = Math.round(written / (double) speed);
            // Silence enough for a window at nominal plus its whole search range and one more
            // step, so process() can consume every real input frame.
            int pad = frameLen + 2 * tolerance + (int) Math.ceil(hop * speed) + 1;
            appendIn(new short[pad * channels], pad);
            while (produced < target && process()) {
                // each pass adds a window
            }
            // If windows ran out first, the held second half of the last window is emitted as it
            // is, already fading out.
            if (produced < target) {
                float[] rest = overlap.clone();
                short[] tail = new short[hop * channels];
                for (int i = 0; i < tail.length; i++) tail[i] = clip(rest[i]);
                appendOut(tail, 0, hop);
                produced += hop;
            }
            // Cuts output produced from the padding, but only from frames still unread.
            long excess = Math.min(produced - target, outFrames);
            if (excess > 0) outFrames -= (int) excess;
        }
        // Resets the stretch state; queued output stays readable and a partial frame left in carry
        // is dropped.
        inFrames = 0;
        inBase = 0;
        nominal = 0;
        previous = -1;
        written = produced = 0;
        carryLen = 0;
    }

    /** Overlap-adds the windows the input allows; returns whether one was added. */
    private boolean process() {
        boolean any = false;
        // Input frames advanced per output hop: speed 2 moves 2 * hop input frames for each hop of
        // output.
        double step = hop * speed;
        while (true) {
            long start = (long) nominal;
            // The first window sits exactly at nominal; later ones may move up to tolerance either
            // way, but never before frame 0.
            long from = previous < 0 ? start : Math.max(0, start - tolerance);
            long to = previous < 0 ? start : start + tolerance;
            // Waits for more input until a whole window at the farthest candidate is available.
            if (to + frameLen > inBase + inFrames) break;
            long pos = previous < 0 ? start : bestMatch(from, to);
            int base = (int) (pos - inBase) * channels;
            if (previous < 0) {
                // the first window starts at full level
                for (int i = 0; i < hop; i++) {
                    for (int c = 0; c < channels; c++) {
                        // With in * window[i] added below, in * (1 - window[i]) + in * window[i]
                        // gives the raw sample, so the first hop is not faded in.
                        overlap[i * channels + c] = in[base + i * channels + c] * (1 - window[i]);
                    }
                }
            }
            short[] block = new short[hop * channels];
            for (int i = 0; i < hop; i++) {
                for (int c = 0; c < channels; c++) {
                    int k = i * channels + c;
                    // Output is the held tail of the previous window plus this window's rising
                    // first half; the falling second half is then held for the next window.
                    block[k] = clip(overlap[k] + in[base + k] * window[i]);
                    overlap[k] = in[base + hop * channels + k] * window[hop + i];
                }
            }
            appendOut(block, 0, hop);
            produced += hop;
            previous = pos;
            nominal += step;
            any = true;
            // Input before both the reference that bestMatch reads (previous + hop) and the
            // earliest next search start is no longer needed.
            long keep = Math.min(previous + hop, Math.max(0, (long) nominal - tolerance));
            // Dropping only once more than four frame lengths have built up keeps the array shift
            // rare.
            if (keep - inBase > 4L * frameLen) dropIn((int) (keep - inBase));
        }
        return any;
    }

    /** The input frame in [from, to] whose first half window best matches what follows the previous window. */
    private long bestMatch(long from, long to) {
        // Reference: the input right after the previous window's first half, which is what would
        // have followed had that window simply continued.
        int natural = (int) (previous + hop - inBase) * channels;
        long best = from;
        double bestScore = -Double.MAX_VALUE;
        for (long p = from; p <= to; p++) {
            int base = (int) (p - inBase) * channels;
            double dot = 0, energy = 1e-9;
            // Only the first channel of each frame is compared, since i steps by channels.
            for (int i = 0; i < hop * channels; i += channels) {
                float a = in[base + i], b = in[natural + i];
                dot += a * b;
                energy += a * a;
            }
            // Correlation normalised by the candidate's energy alone; the 1e-9 start keeps silence
            // from dividing by zero, and a strict > keeps the earliest candidate on ties.
            double score = dot / Math.sqrt(energy);
            if (score > bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    private static short clip(float v) {
        // Rounds to the nearest integer first, then clamps to the 16-bit range.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    private void appendIn(short[] samples, int frames) {
        if ((inFrames + frames) * channels > in.length) {
            short[] grown = new short[Math.max(in.length * 2, (inFrames + frames) * channels)];
            System.arraycopy(in, 0, grown, 0, inFrames * channels);
            in = grown;
        }
        System.arraycopy(samples, 0, in, inFrames * channels, frames * channels);
        inFrames += frames;
    }

    private void dropIn(int frames) {
        System.arraycopy(in, frames * channels, in, 0, (inFrames - frames) * channels);
        inFrames -= frames;
        inBase += frames;
    }

    private void appendOut(short[] samples, int offset, int frames) {
        if ((outStart + outFrames + frames) * channels > out.length) {
            // Space before outStart has already been read, so it is reclaimed before growing.
            if (outStart > 0) {
                System.arraycopy(out, outStart * channels, out, 0, outFrames * channels);
                outStart = 0;
            }
            if ((outFrames + frames) * channels > out.length) {
                short[] grown = new short[Math.max(out.length * 2, (outFrames + frames) * channels)];
                System.arraycopy(out, 0, grown, 0, outFrames * channels);
                out = grown;
            }
        }
        System.arraycopy(samples, offset * channels, out, (outStart + outFrames) * channels, frames * channels);
        outFrames += frames;
    }
}

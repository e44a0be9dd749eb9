/*
 * Streams 16 kHz mono samples through two injected model stages. Each full 128-sample hop slides a
 * 512-sample window, and the magnitude of its spectrum drives the first model's mask. The masked
 * spectrum is turned back into a frame, which the second model maps to a cleaned frame. Cleaned
 * frames are overlap-added, and the finished hop is queued and drained one sample per input
 * sample. Both state arrays persist between hops, and reset returns every streaming buffer to
 * silence.
 */
package app.caltetor.call.dsp;

import java.util.Arrays;

/**
 * DTLN noise-suppression core.
 *
 * <p>Two-stage spectral-mask pipeline with the two models injected. Mono, 16 kHz, sample-by-sample
 * overlap-add streaming (512-sample frames, 128-sample hop, 512-long model states carried across frames).
 */
public final class DtlnCore {
    public static final int BLOCK = 512;
    public static final int SHIFT = 128;
    /**
     * 257 = 512 / 2 + 1 bins, DC through Nyquist of a real 512-point FFT.
     */
    public static final int BINS = 257;
    public static final int STATE = 512;

    private final DtlnModel first;
    private final DtlnModel second;
    private final Fft fft = new Fft(BLOCK);

    // Stage buffers.
    private final float[] inBuf = new float[BLOCK];     // analysis window: shifts left, new hop appended
    private final float[] outBuf = new float[BLOCK];    // overlap-add accumulator: shifts left
    private final float[] re = new float[BLOCK];
    private final float[] im = new float[BLOCK];
    private final float[] mag = new float[BINS];
    private final float[] phase = new float[BINS];
    private final float[] mask = new float[BINS];
    private final float[] block = new float[BLOCK];
    private final float[] enhanced = new float[BLOCK];

    // Model states, one per stage.
    private final float[] state1 = new float[STATE];
    private final float[] state2 = new float[STATE];

    private final float[] hop = new float[SHIFT];
    private int hopFill;

    // Output queue holding the last finished hop.
    private final float[] queue = new float[SHIFT];
    /**
     * queueHead indexes the next queued sample and queueCount counts those left. step() resets
     * both when a new hop is ready.
     */
    private int queueHead, queueCount;

    /**
     * Rejects models whose frame length does not match the bin count or block size that step()
     * passes to them.
     */
    public DtlnCore(DtlnModel first, DtlnModel second) {
        if (first.frameLength() != BINS) throw new IllegalArgumentException("first model must take " + BINS + " bins");
        if (second.frameLength() != BLOCK) throw new IllegalArgumentException("second model must take " + BLOCK + " samples");
        this.first = first;
        this.second = second;
    }

    /** Streams {@code count} samples in and writes the same number of denoised samples (one hop delayed). */
    public void process(float[] in16k, int count, float[] out16k, int outOffset) {
        for (int i = 0; i < count; i++) {
            // Output is read before the current input is stored. So the first 128 outputs after
            // construction or reset are zeros. Output index 128 is queue[0] from the step
            // triggered by input 127.
            out16k[outOffset + i] = queueCount > 0 ? queue[queueHead++] : 0f;
            if (queueCount > 0) queueCount--;
            if (queueHead == SHIFT) queueHead = 0;

            hop[hopFill++] = in16k[i];
            // count need not be a multiple of 128. A partial hop waits in hop/hopFill until a
            // later call completes it.
            if (hopFill == SHIFT) {
                hopFill = 0;
                step();
            }
        }
    }

    private void step() {
        // Slide analysis window left by the hop and insert the new hop at the end.
        System.arraycopy(inBuf, SHIFT, inBuf, 0, BLOCK - SHIFT);
        System.arraycopy(hop, 0, inBuf, BLOCK - SHIFT, SHIFT);

        // FFT of the real input frame; keep magnitude and phase of the non-negative bins.
        for (int i = 0; i < BLOCK; i++) { re[i] = inBuf[i]; im[i] = 0f; }
        fft.forward(re, im);
        // Only bins 0..256 are kept, since for real input the upper bins mirror them.
        for (int i = 0; i < BINS; i++) {
            mag[i] = (float) Math.hypot(re[i], im[i]);
            phase[i] = (float) Math.atan2(im[i], re[i]);
        }

        // Stage 1 -> mask; reconstruct the spectrum with the original phase.
        first.run(mag, state1, mask);
        // Multiplying the magnitude by the mask and reusing the original phase scales each bin
        // without shifting its phase.
        for (int i = 0; i < BINS; i++) {
            float m = mag[i] * mask[i];
            re[i] = m * (float) Math.cos(phase[i]);
            im[i] = m * (float) Math.sin(phase[i]);
        }
        // Conjugate-symmetrise and inverse FFT (x[n] = re[n] for real signals, 1/N scaling).
        for (int i = 1; i < BINS - 1; i++) { re[BLOCK - i] = re[i]; im[BLOCK - i] = -im[i]; }
        // Bins 1..255 were mirrored into 511..257 as conjugates so the inverse is real. Bins 0 and
        // 256 are their own mirrors.
        fft.inverse(re, im);
        System.arraycopy(re, 0, block, 0, BLOCK);

        // Stage 2 -> denoised frame; OLA accumulate and pop one hop.
        second.run(block, state2, enhanced);
        // The accumulator drops its oldest hop and zeroes the newest slot before adding the frame.
        // Once four hops have run, every output sample is the sum of four overlapping frames.
        System.arraycopy(outBuf, SHIFT, outBuf, 0, BLOCK - SHIFT);
        Arrays.fill(outBuf, BLOCK - SHIFT, BLOCK, 0f);
        for (int i = 0; i < BLOCK; i++) outBuf[i] += enhanced[i];
        // Only the first hop is final, because no later frame adds to it.
        System.arraycopy(outBuf, 0, queue, 0, SHIFT);
        queueHead = 0;
        queueCount = SHIFT;
    }

    /**
     * Model states are cleared along with the buffers, so a new stream does not inherit the
     * previous one. The spectral scratch arrays are overwritten by every step() and need no
     * clearing.
     */
    public void reset() {
        Arrays.fill(inBuf, 0f);
        Arrays.fill(outBuf, 0f);
        Arrays.fill(state1, 0f);
        Arrays.fill(state2, 0f);
        Arrays.fill(hop, 0f);
        Arrays.fill(queue, 0f);
        hopFill = 0;
        queueHead = queueCount = 0;
    }

    /** Frees both model stages. */
    public void close() { first.close(); second.close(); }
}

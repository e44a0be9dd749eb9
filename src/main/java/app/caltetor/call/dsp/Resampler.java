/*
 * Converts between 48 kHz and 16 kHz in streaming fashion with one 48-tap low-pass built at class
 * load. Down3 feeds every input into its history and emits a filtered value on every third. Up3
 * emits three outputs per input, one from each polyphase branch of the same filter. Each instance
 * keeps its own history and phase, so separate streams need separate instances.
 */
package app.caltetor.call.dsp;

import java.util.Arrays;

/**
 * Integer-ratio resamplers around the 48 kHz <-> 16 kHz DTLN core, sharing one Blackman-windowed-sinc
 * anti-alias low-pass. Down3 takes 48->16 (lowpass, keep every third sample); Up3 takes 16->48 (zero-stuff
 * by three, lowpass, scale by three). Both carry history across frames; the 48 taps are precomputed once.
 */
public final class Resampler {
    public static final int TAPS = 48;
    private static final float[] H = design();

    private Resampler() {}

    /** Blackman-windowed sinc low-pass with cutoff 0.3*pi rad/sample, normalised to unity DC gain. */
    static float[] design() {
        // A cutoff of 0.3 pi at 48 kHz is 7.2 kHz, under the 8 kHz Nyquist limit of the 16 kHz
        // side.
        float[] h = new float[TAPS];
        double sum = 0;
        for (int i = 0; i < TAPS; i++) {
            // (TAPS - 1) / 2 is 23 in integer division, so m runs from -23 to 24.
            int m = i - (TAPS - 1) / 2;
            // 0.9424777960769379 = 0.3 * pi
            double sinc = m == 0 ? 0.3 : Math.sin(0.9424777960769379 * m) / (Math.PI * m);
            double w = 0.42 - 0.5 * Math.cos(2.0 * Math.PI * i / (TAPS - 1)) + 0.08 * Math.cos(4.0 * Math.PI * i / (TAPS - 1));
            h[i] = (float) (sinc * w);
            sum += h[i];
        }
        for (int i = 0; i < TAPS; i++) h[i] /= (float) sum; // unity DC gain
        return h;
    }

    /** 3x downsampler (48->16 kHz), streaming: a 48-tap history ring + a phase counter carried across frames. */
    public static final class Down3 {
        private final float[] hist = new float[TAPS];
        /**
         * After each write pos also marks the oldest sample. seen counts inputs since the last
         * output and carries over, so any call length keeps the decimation phase.
         */
        private int pos, seen;
        public int process(float[] in, int n, float[] out) {
            int m = 0;
            for (int i = 0; i < n; i++) {
                hist[pos] = in[i];
                pos = (pos + 1) % TAPS;
                if (++seen == 3) {
                    seen = 0;
                    float acc = 0;
                    int r = pos;
                    for (int t = 0; t < TAPS; t++) {
                        // Stepping back before reading pairs H[0] with the newest sample and H[47]
                        // with the oldest.
                        r = r == 0 ? TAPS - 1 : r - 1;
                        acc += H[t] * hist[r];
                    }
                    out[m++] = acc;
                }
            }
            // From a reset state, 480 inputs give 160 outputs. In general the count is (seen + n)
            // / 3 rounded down.
            return m;
        }
        public void reset() { Arrays.fill(hist, 0f); pos = 0; seen = 0; }
    }

    /** 3x upsampler (16->48 kHz), streaming, zero-stuffed into 3 polyphase phases carried across frames. */
    public static final class Up3 {
        /**
         * 17 coefficients per branch cover 51 slots, and indices 48 to 50 are zero-padded.
         */
        private static final int PER_PHASE = 17;
        private final float[][] phase = new float[3][PER_PHASE];
        private final float[] hist = new float[PER_PHASE];
        private int pos;
        public Up3() {
            for (int i = 0; i < PER_PHASE; i++)
                for (int p = 0; p < 3; p++) {
                    // Branch p takes every third tap starting at p, so branch 0 holds H[0], H[3]
                    // and on to H[45].
                    int idx = i * 3 + p;
                    phase[p][i] = idx < TAPS ? H[idx] * 3 : 0f; // gain 3 to undo the stuffed zeros
                }
        }
        public int process(float[] in, int n, float[] out) {
            int m = 0;
            for (int i = 0; i < n; i++) {
                // pos advances only after filtering, so each branch's first tap multiplies the
                // current input.
                hist[pos] = in[i];
                for (int p = 0; p < 3; p++) {
                    int r = pos;
                    float acc = 0;
                    for (int t = 0; t < PER_PHASE; t++) {
                        acc += phase[p][t] * hist[r];
                        r = r == 0 ? PER_PHASE - 1 : r - 1;
                    }
                    out[m++] = acc;
                }
                pos = (pos + 1) % PER_PHASE;
            }
            // Returns exactly 3 * n, which the output array must have room for.
            return m;
        }
        public void reset() { Arrays.fill(hist, 0f); pos = 0; }
    }
}

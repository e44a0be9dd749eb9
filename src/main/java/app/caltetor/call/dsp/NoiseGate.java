/*
 * Gates 16-bit mono samples in place. Each sample is high-passed and its square is added to a
 * 128-sample block sum. Each full block's RMS updates the noise floor and a target gain. The
 * applied gain moves toward that target every sample, faster falling than rising, and multiplies
 * the filtered sample before clamping. Filter history, partial block, floor and gain carry across
 * calls, so one instance serves one continuous stream.
 */
package app.caltetor.call.dsp;

/**
 * Adaptive noise gate / downward expander:
 *
 *   - It tracks a smoothed noise floor: fast downward, very slow upward.
 *   - Blocks well above the floor → unity gain.
 *   - Blocks near the floor → held at a small residual gain, not zero.
 *   - Between the two → smooth gain interpolation on a log scale.
 *   - The signal is high-passed at 90 Hz before gating and level detection.
 *
 * Mono, stateful, carries state across frames.
 */
public final class NoiseGate {
    // --- gate parameters (tuned in dB) ---
    private static final float CLOSE_DB = 2.0f;       // close at floor + 2 dB
    private static final float OPEN_DB  = 10.0f;      // open to unity at floor + 10 dB
    private static final float MIN_GAIN = 0.03f;      // residual floor hold (~ -30 dB down)

    // --- floor tracking ---
    private float floorRms = 0.004f;                  // smoothed background noise level

    // --- gain envelope (per-sample smoothing) ---
    private float gain = 1f;
    private float targetGain = 1f;

    // --- high-pass filter ---
    private final float hpAlpha;
    private float hpPrevIn, hpPrevOut;

    // --- block RMS accumulation ---
    private static final int BLOCK = 128;             // small = responsive
    private double blockSum;
    private int blockPos;

    private final float attackCoef, releaseCoef;      // attack applies while gain falls, release while it rises
    private final float minGain, closeDb, openDb;

    public NoiseGate(int sampleRate) {
        // At 48 kHz alpha is about 0.988.
        this.hpAlpha = (float) Math.exp(-565.4866776461628 / sampleRate); // 2*pi*90 Hz
        this.minGain = MIN_GAIN;
        this.closeDb = CLOSE_DB;
        this.openDb = OPEN_DB;
        // Per-sample coefficient for a 6 ms time constant. At 48 kHz that is 288 samples, about
        // 0.0035, while release at 45 ms is about 0.00046.
        this.attackCoef  = (float)(1.0 - Math.exp(-1.0 / (0.006 * sampleRate)));
        this.releaseCoef = (float)(1.0 - Math.exp(-1.0 / (sampleRate * 0.045)));
    }

    /** Process in place. Carries all state across frames. */
    public void process(short[] s, int n) {
        for (int i = 0; i < n; i++) {
            float x = s[i] / 32768f;

            // High-pass the signal; the filtered signal is both measured and gated.
            float y = hpAlpha * (hpPrevOut + x - hpPrevIn);
            // Both the raw input and the filtered output are kept for the next sample's difference
            // equation.
            hpPrevIn = x; hpPrevOut = y;

            // Accumulate block RMS of the filtered signal.
            blockSum += (double) y * y;
            // Blocks span calls, so a frame of any length just continues the current block.
            if (++blockPos >= BLOCK) {
                float rms = (float) Math.sqrt(blockSum / blockPos);
                blockSum = 0; blockPos = 0;
                updateBlock(rms);
            }

            // Per-sample gain smoothing toward the block target.
            float coef = (targetGain < gain) ? attackCoef : releaseCoef;
            gain += (targetGain - gain) * coef;
            float out = y * gain;
            if (out > 1f) out = 1f; else if (out < -1f) out = -1f;
            // Scaling by 32767 rather than the 32768 used on input maps a clamped -1 to -32767.
            s[i] = (short) Math.round(out * 32767);
        }
    }

    private void updateBlock(float rms) {
        if (rms <= 1e-5f) return; // dead silence: leave floor and gain where they are
        // Track the floor: fall quickly toward quieter blocks, rise very slowly toward louder ones
        // so speech barely lifts it.
        if (rms < floorRms) floorRms = floorRms * 0.6f + 0.4f * rms;
        else floorRms  = floorRms * 0.9995f + 0.0005f * rms;
        // The lower bound stops the thresholds collapsing toward zero after very quiet blocks.
        if (floorRms < 0.00005f) floorRms = 0.00005f;

        // The floor is updated by this block first. With a floor of 0.004, closeThr is about
        // 0.00504 and openThr about 0.01265.
        float closeThr = floorRms * (float) Math.pow(10.0, closeDb / 20.0);
        float openThr  = floorRms * (float) Math.pow(10.0, openDb / 20.0);

        if (rms >= openThr) {
            targetGain = 1f;                                   // clearly above noise: open fully
        } else if (rms <= closeThr) {
            targetGain = minGain;                              // at/near noise: hold a low residual
        } else {
            // Smooth transition between residual and unity across the hysteresis band.
            double x = (Math.log10(rms) - Math.log10(closeThr))
                     / (Math.log10(openThr) - Math.log10(closeThr));
            // x is the block level's position between the thresholds on a log scale. With floor
            // 0.004 and RMS 0.008, x is about 0.50, giving targetGain 0.03 + 0.97 * 0.50, about
            // 0.52.
            x = Math.max(0, Math.min(1, x));
            targetGain = (float)(minGain + (1.0 - minGain) * x);
        }
    }

    public static double db(double lin) {
        // Zero or negative input returns -120 dB instead of negative infinity.
        return lin <= 0 ? -120.0 : 20.0 * Math.log10(lin);
    }

    public static double rms(short[] s, int off, int n) {
        double q = 0;
        for (int i = off; i < off + n; i++) { double v = s[i] / 32768.0; q += v * v; }
        // A non-positive n yields 0. Samples are scaled by 32768, as in process.
        return n > 0 ? Math.sqrt(q / n) : 0;
    }
}

/*
 * Scales 16-bit samples to floats and decimates them by three to 16 kHz. It runs the DTLN core,
 * interpolates back to 48 kHz and writes the clamped result over the input. Resampler and core
 * state carry across calls, so consecutive buffers must come from one stream.
 */
package app.caltetor.call.dsp;

/**
 * Adapts the DTLN core to 48 kHz audio: 48→16 kHz down (Resampler.Down3), DTLN at 16 kHz, 16→48 kHz up
 * (Resampler.Up3). {@link #process} takes 48 kHz mono PCM and writes the denoised result back in place.
 */
public final class DtlnSuppressor implements Suppressor {
    private static final int MAX_FRAMES = 2048;

    private final DtlnCore core;
    private final Resampler.Down3 down = new Resampler.Down3();
    private final Resampler.Up3 up = new Resampler.Up3();
    private final float[] f48;
    private final float[] f16;
    private final float[] o16;
    private final float[] o48;

    public DtlnSuppressor(DtlnModel first, DtlnModel second, int frameCapacity) {
        // With the capacity of 4096 passed by NoiseEngine, buffers hold 4099 samples at 48 kHz and
        // 1368 at 16 kHz.
        int maxFrames = Math.max(MAX_FRAMES, frameCapacity + 3);
        this.core = new DtlnCore(first, second);
        this.f48 = new float[maxFrames];
        this.f16 = new float[maxFrames / 3 + 2];
        this.o16 = new float[maxFrames / 3 + 2];
        this.o48 = new float[maxFrames + 3];
    }

    @Override public String label() { return "DTLN 16 kHz"; }
    @Override public boolean active() { return true; }

    @Override
    public void process(short[] pcm, int length) {
        if (length <= 0) return;
        // Samples beyond the buffer capacity are left as they were.
        int n = length > f48.length ? f48.length : length;
        // Only whole groups of three 48 kHz samples can be resampled.
        int n48 = n - n % 3;
        if (n48 == 0) return;
        for (int i = 0; i < n48; i++) f48[i] = pcm[i] / 32768f;
        int n16 = down.process(f48, n48, f16);
        if (n16 <= 0) return;
        core.process(f16, n16, o16, 0);
        int m = up.process(o16, n16, o48);
        // Up3 returns m = n48, so the one or two trailing samples past n48 keep their original
        // values.
        for (int i = 0; i < m && i < n; i++) pcm[i] = toPcm(o48[i]);
    }

    private static short toPcm(float v) {
        // v = 1.0 gives 32768, which clamps to 32767.
        int s = (int) (v * 32768f);
        return s > 32767 ? 32767 : (s < -32768 ? -32768 : (short) s);
    }

    @Override public void reset() { core.reset(); down.reset(); up.reset(); }
    @Override public void close() { core.reset(); core.close(); }
}

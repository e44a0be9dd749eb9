package app.caltetor.call.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import java.util.function.ObjIntConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The noise modes, and the DTLN path and gate through their own code, with plain stages for the models. */
@RunWith(RobolectricTestRunner.class)
public class NoiseSuppressionTest {
    private interface Frame { void run(float[] in, float[] out); }

    /** A model stage that maps each frame by {@code f}, notes and counts up the state it is handed, and notes its close. */
    private static final class Stage implements DtlnModel {
        final int length;
        final Frame f;
        float lastState;
        boolean closed;
        Stage(int length, Frame f) { this.length = length; this.f = f; }
        @Override public int frameLength() { return length; }
        @Override public int stateLength() { return DtlnCore.STATE; }
        /**
         * lastState records the value before the increment. After N runs on a carried state that
         * started at 0, it holds N-1.
         */
        @Override public void run(float[] in, float[] states, float[] out) { lastState = states[0]++; f.run(in, out); }
        @Override public void close() { closed = true; }
    }

    /** Passes every bin. */
    private static Stage allPass() { return new Stage(DtlnCore.BINS, (in, out) -> Arrays.fill(out, 1f)); }
    /** Passes only bins louder than 1. */
    private static Stage gate() { return new Stage(DtlnCore.BINS, (in, out) -> { for (int i = 0; i < in.length; i++) out[i] = in[i] > 1f ? 1f : 0f; }); }
    /** A quarter of each frame, so four overlapping frames add up to the input. */
    private static Stage quarter() { return new Stage(DtlnCore.BLOCK, (in, out) -> { for (int i = 0; i < in.length; i++) out[i] = in[i] / 4; }); }

    /** Runs {@code pcm} in place through {@code process} in 10 ms buffers (480 samples), as the microphone hands it over. */
    private static void in10ms(short[] pcm, ObjIntConsumer<short[]> process) {
        // The lengths passed here, 48000 and 96000, are whole multiples of 480.
        for (int i = 0; i < pcm.length; i += 480) {
            short[] buf = Arrays.copyOfRange(pcm, i, i + 480);
            process.accept(buf, 480);
            System.arraycopy(buf, 0, pcm, i, 480);
        }
    }

    @Test public void offAndStandardChooseAsEngineChoiceSaysAndStrongRunsDtln() {
        StringBuilder log = new StringBuilder();
        // Off turns on neither the DTLN suppressor nor the WebRTC suppressor; Standard turns on
        // only WebRTC's. Neither mode writes to the log.
        EngineChoice off = NoiseEngine.create(RuntimeEnvironment.getApplication(), NoiseEngine.OFF, log);
        assertEquals(NoiseEngine.OFF, off.mode);
        assertFalse(off.suppressor.active() || off.apmNoiseSuppression);
        EngineChoice standard = NoiseEngine.create(RuntimeEnvironment.getApplication(), NoiseEngine.STANDARD, log);
        assertEquals(NoiseEngine.STANDARD, standard.mode);
        assertFalse(standard.suppressor.active());
        assertTrue(standard.apmNoiseSuppression);
        assertEquals("webRTC suppressor", standard.detail);
        assertEquals("", log.toString());

        Stage first = allPass(), second = quarter();
        EngineChoice strong = EngineChoice.resolve(NoiseEngine.STRONG, () -> new DtlnSuppressor(first, second, 4096), log);
        assertEquals(NoiseEngine.STRONG, strong.mode);
        assertTrue(strong.suppressor.active() && !strong.apmNoiseSuppression);
        assertEquals("DTLN 16 kHz", strong.detail);
        // Closing the suppressor at the call's end frees both models.
        strong.suppressor.close();
        assertTrue(first.closed && second.closed);
    }

    @Test public void dtlnKeepsAToneAndRemovesNoiseAt48k() {
        DtlnSuppressor tone = new DtlnSuppressor(gate(), quarter(), 4096);
        short[] in = new short[48000];
        // A 1 kHz tone at 0.3 of full scale has bins far above 1, so the gate stage keeps them.
        // The RMS is compared from sample 9600 on, which skips the start while latency fills.
        for (int i = 0; i < in.length; i++) in[i] = (short) (0.3 * 32767 * Math.sin(2 * Math.PI * 1000 * i / 48000));
        short[] out = in.clone();
        in10ms(out, tone::process);
        assertEquals(NoiseGate.rms(in, 9600, 38400), NoiseGate.rms(out, 9600, 38400), 0.01);

        // Whole groups of three within the capacity (4099) are cleaned; the rest stays as it was.
        DtlnSuppressor noise = new DtlnSuppressor(gate(), quarter(), 4096);
        Random r = new Random(1);
        short[] buf = new short[4100];
        for (int i = 0; i < buf.length; i++) buf[i] = (short) (r.nextGaussian() * 300);
        short[] raw = buf.clone();
        // One call of 4100 samples. 4098 = 1366 × 3 is the largest multiple of three within 4099,
        // so those samples are cleaned and the last two are left as they were.
        noise.process(buf, buf.length);
        assertEquals(0, NoiseGate.rms(buf, 0, 4098), 0);
        assertEquals(raw[4098], buf[4098]);
        assertEquals(raw[4099], buf[4099]);
    }

    @Test public void dtlnCoreGivesItsInputBackOneBlockLateCarriesStateAndResets() {
        Stage first = allPass(), second = quarter();
        DtlnCore core = new DtlnCore(first, second);
        Random r = new Random(2);
        float[] x = new float[2000], y = new float[2000];
        for (int i = 0; i < x.length; i++) x[i] = r.nextFloat() - 0.5f;
        // Uneven pieces: a partial hop waits for the next call.
        core.process(Arrays.copyOfRange(x, 0, 300), 300, y, 0);
        core.process(Arrays.copyOfRange(x, 300, 2000), 1700, y, 300);
        // The output is the input delayed by 512 samples, with zeros before that.
        for (int i = 0; i < x.length; i++) assertEquals(i < 512 ? 0 : x[i - 512], y[i], 1e-4);
        // The assertions imply 128-sample hops. 2000 samples hold 15 whole hops with 80 left
        // waiting, so each stage ran 15 times and last saw 14.
        assertEquals(14, first.lastState, 0);
        assertEquals(14, second.lastState, 0);

        core.reset();
        float[] again = new float[640];
        core.process(x, 640, again, 0);
        for (int i = 0; i < again.length; i++) assertEquals(i < 512 ? 0 : x[i - 512], again[i], 1e-4);
        // 640 samples are 5 hops, and the last value seen was 4, so reset cleared the carried
        // state back to 0.
        assertEquals(4, first.lastState, 0);

        // Stages of the wrong frame lengths, or given in the wrong order, are refused when the
        // core is built.
        assertThrows(IllegalArgumentException.class, () -> new DtlnCore(quarter(), quarter()));
        assertThrows(IllegalArgumentException.class, () -> new DtlnCore(allPass(), allPass()));
    }

    @Test public void fftMatchesTheDftAndInverseUndoesIt() {
        Random r = new Random(3);
        int n = 16;
        float[] re = new float[n], im = new float[n];
        for (int i = 0; i < n; i++) { re[i] = r.nextFloat(); im[i] = r.nextFloat(); }
        float[] re0 = re.clone(), im0 = im.clone();
        Fft fft = new Fft(n);
        // An in-place 16-point transform, checked bin by bin against the direct sum with exponent
        // -2πkt/n.
        fft.forward(re, im);
        for (int k = 0; k < n; k++) {
            double sr = 0, si = 0;
            for (int t = 0; t < n; t++) {
                double a = -2 * Math.PI * k * t / n;
                sr += re0[t] * Math.cos(a) - im0[t] * Math.sin(a);
                si += re0[t] * Math.sin(a) + im0[t] * Math.cos(a);
            }
            assertEquals(sr, re[k], 1e-4);
            assertEquals(si, im[k], 1e-4);
        }
        fft.inverse(re, im);
        // Inverse returns the original values, so it carries the 1/n scaling.
        for (int i = 0; i < n; i++) { assertEquals(re0[i], re[i], 1e-5); assertEquals(im0[i], im[i], 1e-5); }
        // 12 isn't a power of two, and 1 is refused too.
        assertThrows(IllegalArgumentException.class, () -> new Fft(12));
        assertThrows(IllegalArgumentException.class, () -> new Fft(1));
    }

    @Test public void resamplersKeepPhaseAcrossBuffersPassDcAndStopAliases() {
        float[] x = new float[480];
        Random r = new Random(4);
        for (int i = 0; i < x.length; i++) x[i] = r.nextFloat() - 0.5f;
        float[] whole = new float[160], split = new float[160];
        assertEquals(160, new Resampler.Down3().process(x, 480, whole));
        Resampler.Down3 down = new Resampler.Down3();
        float[] piece = new float[160];
        int m = 0;
        // Pieces of 100, 101 and 279 samples, none a multiple of three, add up to 480. The exact
        // match with one whole call shows that filter state and phase carry across calls.
        for (int[] p : new int[][] {{0, 100}, {100, 101}, {201, 279}}) {
            int k = down.process(Arrays.copyOfRange(x, p[0], p[0] + p[1]), p[1], piece);
            System.arraycopy(piece, 0, split, m, k);
            m += k;
        }
        assertEquals(160, m);
        for (int i = 0; i < 160; i++) assertEquals(whole[i], split[i], 0);

        float[] dc = new float[480], out = new float[1440];
        Arrays.fill(dc, 0.5f);
        down.reset();
        down.process(dc, 480, out);
        // After settling, DC at 0.5 comes out at 0.5, so the gain at DC is 1.
        assertEquals(0.5, out[159], 1e-5);
        // Up3 turns 480 samples into 1440.
        assertEquals(1440, new Resampler.Up3().process(dc, 480, out));
        assertEquals(0.5, out[1439], 1e-2);

        // 12 kHz would fold to 4 kHz at 16 kHz; the low-pass keeps it out.
        float[] high = new float[4800], low = new float[1600];
        // At 16 kHz a 12 kHz tone would fold to 16 − 12 = 4 kHz. Past the first 100 output samples
        // of settling, it must stay within 0.01 of silence.
        for (int i = 0; i < high.length; i++) high[i] = (float) Math.sin(2 * Math.PI * 12000 * i / 48000 + 0.3);
        down.reset();
        down.process(high, 4800, low);
        for (int i = 100; i < low.length; i++) assertEquals(0, low[i], 0.01);
    }

    @Test public void gateHoldsSteadyNoiseDownAndOpensForSpeech() {
        NoiseGate gate = new NoiseGate(48000);
        Random r = new Random(5);
        short[] noise = new short[96000];
        for (int i = 0; i < noise.length; i++) noise[i] = (short) (r.nextGaussian() * 100);
        short[] out = noise.clone();
        in10ms(out, gate::process);
        // The ratio is measured over the last 0.5 s of two seconds of steady noise, once the gate
        // has learned the noise.
        double held = NoiseGate.rms(out, 72000, 24000) / NoiseGate.rms(noise, 72000, 24000);
        assertTrue("held at " + held, held < 0.06);

        short[] speech = new short[48000];
        // The same noise plus a 1 kHz tone of amplitude 6000 goes through the gate that already
        // learned the noise. Over the second half, the level must pass within 5%.
        for (int i = 0; i < speech.length; i++)
            speech[i] = (short) (noise[i] + 6000 * Math.sin(2 * Math.PI * 1000 * i / 48000));
        short[] open = speech.clone();
        gate.process(open, open.length);
        double gain = NoiseGate.rms(open, 24000, 24000) / NoiseGate.rms(speech, 24000, 24000);
        assertEquals(1, gain, 0.05);

        // The 90 Hz high-pass takes a steady offset out.
        short[] offset = new short[24000];
        // A fresh gate is fed 0.5 s of a constant 8000; by the last sample it is within 1 of zero.
        Arrays.fill(offset, (short) 8000);
        new NoiseGate(48000).process(offset, offset.length);
        assertEquals(0, offset[offset.length - 1], 1);
    }
}

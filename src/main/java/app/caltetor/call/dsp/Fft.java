/*
 * Computes in-place complex DFTs of one fixed power-of-two length on separate real and imaginary
 * arrays. The constructor builds the bit-reversal table and half-length twiddle tables once. Each
 * transform permutes into bit-reversed order and then runs log2(n) butterfly passes. The inverse
 * reuses the forward twiddles with the sine negated, then scales.
 */
package app.caltetor.call.dsp;

/**
 * Iterative radix-2 Cooley-Tukey FFT in split real/imaginary form, with a precomputed bit-reversal
 * permutation and twiddle tables. Transforms run in place.
 */
public final class Fft {
    private final int n;
    private final int[] rev;
    private final float[] cos, sin;

    /** {@code size} must be a power of two, >= 2. */
    public Fft(int size) {
        if (size < 2 || (size & (size - 1)) != 0) throw new IllegalArgumentException("size must be a power of two");
        this.n = size;
        this.rev = new int[size];
        int bits = Integer.numberOfTrailingZeros(size);
        // For size 512 bits is 9, so index 1 maps to 256 and index 3 to 384.
        for (int i = 0; i < size; i++) rev[i] = Integer.reverse(i) >>> (32 - bits);
        this.cos = new float[size / 2];
        this.sin = new float[size / 2];
        for (int i = 0; i < size / 2; i++) {
            // The tables hold exp(-2*pi*i*k/N) for k in 0..N/2-1, the only twiddles any stage
            // needs.
            double a = -2.0 * Math.PI * i / size;
            cos[i] = (float) Math.cos(a);
            sin[i] = (float) Math.sin(a);
        }
    }

    public int size() { return n; }

    /** Forward DFT in place: X[k] = sum_n x[n]*exp(-2*pi*i*k*n/N). */
    public void forward(float[] re, float[] im) { transform(re, im, false); }

    /** Inverse DFT in place, scaled by 1/N, so {@code inverse(forward(x))} recovers x. */
    public void inverse(float[] re, float[] im) { transform(re, im, true); }

    private void transform(float[] re, float[] im, boolean inverse) {
        // Both arrays must hold at least n elements, and only the first n are touched.
        for (int i = 0; i < n; i++) {
            int j = rev[i];
            // Swapping only when j > i exchanges each pair once. Swapping on both visits would
            // undo it.
            if (j > i) {
                float tr = re[i]; re[i] = re[j]; re[j] = tr;
                float ti = im[i]; im[i] = im[j]; im[j] = ti;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            int half = len >> 1;
            // step maps butterfly j of a len-point stage to twiddle j * n / len. With n = 512, len
            // 2 uses only index 0 and len 512 uses every index.
            int step = n / len;
            for (int i = 0; i < n; i += len) {
                for (int j = 0; j < half; j++) {
                    float wr = cos[j * step];
                    float wi = inverse ? -sin[j * step] : sin[j * step];
                    int a = i + j, b = a + half;
                    float br = re[b], bi = im[b];
                    float tr = br * wr - bi * wi;
                    float ti = br * wi + bi * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
        if (inverse) {
            float s = 1f / n;
            for (int i = 0; i < n; i++) { re[i] *= s; im[i] *= s; }
        }
    }
}

/*
 * Turns a stored noise-reduction mode into a ready EngineChoice or a display name. Only the Strong
 * path loads the two TFLite model files, lazily inside the factory, with a frame capacity of 4096.
 */
package app.caltetor.call.dsp;

import android.content.Context;

/** Chooses which {@link Suppressor} the capture pipeline uses for a given user setting. */
public final class NoiseEngine {
    public static final int OFF = 0;
    public static final int STANDARD = 1;
    public static final int STRONG = 2;

    private NoiseEngine() {}

    public static String name(int mode) {
        // Any value other than 1 or 2 is named "Off".
        switch (mode) { case STANDARD: return "Standard"; case STRONG: return "Strong"; default: return "Off"; }
    }

    /**
     * Builds the pair for {@code mode}. STRONG loads the two embedded DTLN models and falls back to Standard
     * if that fails. STANDARD is the WebRTC noise suppressor, OFF is none.
     */
    public static EngineChoice create(Context context, int mode, StringBuilder log) {
        // The factory captures the application context, not the caller's. Failures while building
        // models or the core fall back through resolve.
        Context app = context.getApplicationContext();
        return EngineChoice.resolve(mode, () -> {
            DtlnModel first = new TfliteDtlnModel(app, "model_quant_1.tflite");
            DtlnModel second = new TfliteDtlnModel(app, "model_quant_2.tflite");
            return new DtlnSuppressor(first, second, 4096);
        }, log);
    }
}

/*
 * Bundles the chosen mode, the suppressor to run, whether APM noise suppression is on, and a
 * label, built only through resolve.
 */
package app.caltetor.call.dsp;

/**
 * Maps a "Background noise reduction" mode to the {@link Suppressor} to run and whether the APM noise
 * suppression should be enabled. Strong falls back to Standard if the suppressor can't be created, and the
 * failure is appended to the log.
 */
public final class EngineChoice {
    public static final int OFF = 0, STANDARD = 1, STRONG = 2;

    public final int mode;
    public final Suppressor suppressor;
    public final boolean apmNoiseSuppression;
    public final String detail;

    private EngineChoice(int mode, Suppressor suppressor, boolean apmNoiseSuppression, String detail) {
        this.mode = mode;
        this.suppressor = suppressor;
        this.apmNoiseSuppression = apmNoiseSuppression;
        this.detail = detail;
    }

    public interface Factory { Suppressor create() throws Exception; }

    /** Resolves the pair for {@code mode}, using {@code strong} to build the AI suppressor. */
    public static EngineChoice resolve(int mode, Factory strong, StringBuilder log) {
        if (mode == OFF) {
            return new EngineChoice(OFF, new OffSuppressor(), false, "off");
        }
        if (mode == STANDARD) {
            return new EngineChoice(STANDARD, new OffSuppressor(), true, "webRTC suppressor");
        }
        // Any mode other than OFF or STANDARD, including out-of-range values, takes the Strong
        // path. The factory is invoked only here.
        try {
            Suppressor s = strong.create();
            return new EngineChoice(STRONG, s, false, s.label());
        } catch (Throwable t) {
            // Catching Throwable sends errors as well as exceptions to the fallback, and the
            // returned mode is then STANDARD, not STRONG.
            log.append("strong engine failed (").append(t).append("); falling back to standard. ");
            return new EngineChoice(STANDARD, new OffSuppressor(), true, "fallback: webRTC suppressor");
        }
    }
}

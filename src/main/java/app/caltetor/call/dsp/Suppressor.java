package app.caltetor.call.dsp;

/**
 * A sender-side noise suppressor that processes 48 kHz mono PCM in place, carrying state across frames.
 */
public interface Suppressor {
    /** Human-readable engine name for logs/UI (e.g. "DTLN 16 kHz"). */
    String label();
    /** Whether this engine actually suppresses noise (false for Off). */
    boolean active();
    /** Suppresses {@code pcm[0..length)} in place, 48 kHz mono samples. */
    void process(short[] pcm, int length);
    /** Clears all state. */
    void reset();
    /** Releases resources. */
    void close();
}

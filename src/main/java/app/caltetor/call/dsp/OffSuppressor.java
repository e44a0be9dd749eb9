/*
 * Implements Suppressor with no effect, and active() reports false.
 */
package app.caltetor.call.dsp;

/** No-op suppressor for Off mode: audio passes through untouched. */
public final class OffSuppressor implements Suppressor {
    @Override public String label() { return "Off"; }
    @Override public boolean active() { return false; }
    @Override public void process(short[] pcm, int length) {}
    @Override public void reset() {}
    @Override public void close() {}
}

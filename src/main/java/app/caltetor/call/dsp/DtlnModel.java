/*
 * Contract for one DTLN stage that DtlnCore runs once per hop. The caller owns the state array and
 * passes it back each time, so state persists between calls.
 */
package app.caltetor.call.dsp;

/**
 * One DTLN model stage, abstracted so the streaming core can run with any implementation.
 * {@code input}/{@code states}/{@code output} arrays are pre-sized: {@code input} and
 * {@code output} have {@link #frameLength()} elements, {@code states} has {@link #stateLength()}.
 */
public interface DtlnModel {
    int frameLength();
    int stateLength();
    /** Runs one frame: reads {@code input} + {@code states}, writes {@code output} + new {@code states}. */
    void run(float[] input, float[] states, float[] output);
    void close();
}

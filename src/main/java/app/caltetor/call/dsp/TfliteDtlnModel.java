/*
 * Loads a TensorFlow Lite model from an app asset and runs it one audio frame at a time, with the
 * state kept in arrays the caller owns. The constructor reads the asset bytes and builds a
 * single-threaded interpreter. It then finds which input and output slots hold the frame and the
 * state, sizes four reusable buffers from the model's shapes, and wires them into the input array
 * and output map. Each run call packs the two float arrays into the input buffers, invokes the
 * interpreter once, and unpacks the frame result and the new state.
 */
package app.caltetor.call.dsp;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

/**
 * {@link DtlnModel} backed by the TensorFlow Lite interpreter. The model carries
 * its state as an explicit I/O tensor: the previous state is fed in and the
 * returned one is copied back before the next step.
 *
 * <p>Tensors are mapped by rank rather than by fixed order, and the frame size
 * is read from the model: the rank-4 tensor in each group is the state, the
 * other one the audio frame. {@code close()} frees the native interpreter.
 */
public final class TfliteDtlnModel implements DtlnModel {

    private final Interpreter interp;
    private final ByteBuffer modelBuffer;

    /**
     * Slot indexes found by rank in the constructor; inputs and outputs are counted separately, so
     * inFrame and outFrame need not be equal.
     */
    private final int inFrame, inState, outFrame, outState;
    /**
     * Float counts, not byte counts; run copies exactly this many values in each direction.
     */
    private final int frameLen, stateLen;

    // Pre-allocated once; run() copies float[] -> these (rewound, never
    // reallocated) and drains the outputs back.
    private final ByteBuffer frameIn, stateIn, frameOut, stateOut;
    /**
     * Indexed by interpreter input slot, so each buffer sits at the position the model expects.
     */
    private final Object[] inputs;
    private final Map<Integer, Object> outputs = new HashMap<>();

    public TfliteDtlnModel(Context ctx, String assetName) throws IOException {
        byte[] bytes = read(ctx, assetName);
        // Direct buffer in native byte order holding the model bytes.
        modelBuffer = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
        modelBuffer.put(bytes).rewind();

        // Single thread.
        Interpreter.Options opts = new Interpreter.Options().setNumThreads(1);
        interp = new Interpreter(modelBuffer, opts);

        // Map tensors by rank, not by slot order: within each group
        // (inputs/outputs) the state tensor is rank-4 and the audio tensor is
        // the other one. If a model lacks either, fail rather than mis-wire.
        int ip = -1, is = -1, op = -1, os = -1;
        // If a group holds several tensors of the same kind, the loop keeps the last index for
        // that role.
        for (int i = 0; i < interp.getInputTensorCount(); i++) {
            if (interp.getInputTensor(i).shape().length == 4) is = i; else ip = i;
        }
        for (int i = 0; i < interp.getOutputTensorCount(); i++) {
            if (interp.getOutputTensor(i).shape().length == 4) os = i; else op = i;
        }
        // An index still at -1 means a group had no tensor of that kind, for example a model whose
        // inputs are all rank 3.
        if (ip < 0 || is < 0 || op < 0 || os < 0)
            throw new IOException(assetName + " does not have the expected frame and state tensors");
        inFrame = ip; inState = is; outFrame = op; outState = os;

        int[] inShape = interp.getInputTensor(inFrame).shape();
        int[] stShape = interp.getInputTensor(inState).shape();
        // frame length is the last audio dimension; state length is the product of all state dimensions
        frameLen = inShape[inShape.length - 1];
        // For a state shape such as [1, 2, 128, 2] this gives 1*2*128*2 = 512 floats.
        int sl = 1; for (int d : stShape) sl *= d; stateLen = sl;

        frameIn  = direct(frameLen);
        stateIn  = direct(stateLen);
        frameOut = direct(frameLen);
        stateOut = direct(stateLen);

        inputs = new Object[interp.getInputTensorCount()];
        inputs[inFrame] = frameIn;
        inputs[inState] = stateIn;
        outputs.put(outFrame, frameOut);
        outputs.put(outState, stateOut);
    }

    private static ByteBuffer direct(int floats) {
        // Four bytes per float, in native order to match the interpreter.
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder());
    }

    @Override
    public int frameLength() { return frameLen; }

    @Override
    public int stateLength() { return stateLen; }

    @Override
    public void run(float[] frame, float[] state, float[] outFrameArr) {
        // Rewinding resets the position, so every call writes from index 0 into the same buffers.
        frameIn.rewind();
        for (int i = 0; i < frameLen; i++) frameIn.putFloat(frame[i]);
        stateIn.rewind();
        for (int i = 0; i < stateLen; i++) stateIn.putFloat(state[i]);
        interp.runForMultipleInputsOutputs(inputs, outputs);
        frameOut.rewind();
        for (int i = 0; i < frameLen; i++) outFrameArr[i] = frameOut.getFloat();
        stateOut.rewind();
        for (int i = 0; i < stateLen; i++) state[i] = stateOut.getFloat();
    }

    @Override
    public void close() {
        // Errors from closing are swallowed, so close never throws.
        try { interp.close(); } catch (Throwable ignored) {}
    }

    static byte[] read(Context ctx, String asset) throws IOException {
        // Copies the asset in 64 KiB chunks into a stream that starts at 1 MiB capacity and grows
        // as needed; the loop stops once read returns -1 or 0.
        try (InputStream is = ctx.getAssets().open(asset);
             ByteArrayOutputStream bo = new ByteArrayOutputStream(1 << 20)) {
            byte[] b = new byte[65536];
            int r;
            while ((r = is.read(b)) > 0) bo.write(b, 0, r);
            return bo.toByteArray();
        }
    }
}

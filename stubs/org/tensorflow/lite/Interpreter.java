/*
 * Stand-in for the TensorFlow Lite runtime (org.tensorflow.lite), which is native and has no JVM
 * build: only the members TfliteDtlnModel calls. It runs no model, so building one fails and the
 * caller takes its own fallback.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public final class Interpreter implements AutoCloseable {
    public static class Options {
        public Options setNumThreads(int threads) { return this; }
    }

    public Interpreter(ByteBuffer model, Options options) {
        throw new IllegalStateException("TensorFlow Lite runtime is not available on this host");
    }

    public int getInputTensorCount() { return 0; }

    public Tensor getInputTensor(int index) { throw new IllegalArgumentException("no input " + index); }

    public int getOutputTensorCount() { return 0; }

    public Tensor getOutputTensor(int index) { throw new IllegalArgumentException("no output " + index); }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        throw new IllegalStateException("no model loaded");
    }

    @Override
    public void close() {}
}

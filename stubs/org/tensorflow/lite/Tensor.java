/* Stand-in for the TensorFlow Lite runtime (org.tensorflow.lite): only the members TfliteDtlnModel calls. */
package org.tensorflow.lite;

public final class Tensor {
    private final int[] shape;

    public Tensor(int[] shape) { this.shape = shape; }

    public int[] shape() { return shape.clone(); }
}

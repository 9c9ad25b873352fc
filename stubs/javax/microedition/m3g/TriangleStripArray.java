// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    int[] indices;
    int[] stripLengths;

    // Each strip has at least 3 indices; indices may be longer than the strips need.
    public TriangleStripArray(int[] indices, int[] stripLengths) {
        if (indices == null || stripLengths == null) {
            throw new NullPointerException("indices or stripLengths is null");
        }
        if (stripLengths.length == 0) {
            throw new IllegalArgumentException("no strips");
        }
        int total = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            if (stripLengths[i] < 3) {
                throw new IllegalArgumentException("strip shorter than 3");
            }
            total += stripLengths[i];
        }
        if (indices.length < total) {
            throw new IllegalArgumentException("indices too short for the strips");
        }
        for (int i = 0; i < total; i++) {
            if (indices[i] < 0 || indices[i] > 65535) {
                throw new IllegalArgumentException("index out of [0, 65535]");
            }
        }
        this.indices = new int[total];
        System.arraycopy(indices, 0, this.indices, 0, total);
        this.stripLengths = stripLengths.clone();
    }
}

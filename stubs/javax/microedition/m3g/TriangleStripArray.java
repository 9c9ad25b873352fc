// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    int[] indices;
    int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        int total = 0;
        // JSR-184 rejects strips under 3 indices.
        for (int i = 0; i < stripLengths.length; i++) {
            total += stripLengths[i];
        }
        this.indices = new int[total];
        System.arraycopy(indices, 0, this.indices, 0, total);
        this.stripLengths = stripLengths.clone();
    }
}

// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

// Keeps numVertices * numComponents values, as shorts or as bytes depending on componentSize.
public class VertexArray extends Object3D {
    int vertexCount, componentCount, componentSize;
    short[] shorts;
    byte[] bytes;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        vertexCount = numVertices;
        componentCount = numComponents;
        this.componentSize = componentSize;
        if (componentSize == 2) {
            shorts = new short[numVertices * numComponents];
        } else {
            bytes = new byte[numVertices * numComponents];
        }
    }

    /**
     * Wrong-type set throws NullPointerException; JSR-184 throws IllegalStateException.
     */
    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, shorts, firstVertex * componentCount, numVertices * componentCount);
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(values, 0, bytes, firstVertex * componentCount, numVertices * componentCount);
    }


    // A duplicate has its own copy of the data.
    void duplicated() {
        super.duplicated();
        if (shorts != null) {
            shorts = shorts.clone();
        }
        if (bytes != null) {
            bytes = bytes.clone();
        }
    }
}

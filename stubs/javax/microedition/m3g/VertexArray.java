// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

// Keeps numVertices * numComponents values, as shorts or as bytes depending on componentSize.
public class VertexArray extends Object3D {
    int vertexCount, componentCount, componentSize;
    short[] shorts;
    byte[] bytes;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException("bad vertex array size");
        }
        vertexCount = numVertices;
        componentCount = numComponents;
        this.componentSize = componentSize;
        if (componentSize == 2) {
            shorts = new short[numVertices * numComponents];
        } else {
            bytes = new byte[numVertices * numComponents];
        }
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        check(firstVertex, numVertices, values == null ? -1 : values.length, 2);
        System.arraycopy(values, 0, shorts, firstVertex * componentCount, numVertices * componentCount);
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        check(firstVertex, numVertices, values == null ? -1 : values.length, 1);
        System.arraycopy(values, 0, bytes, firstVertex * componentCount, numVertices * componentCount);
    }

    private void check(int firstVertex, int numVertices, int length, int size) {
        if (length < 0) {
            throw new NullPointerException("values is null");
        }
        if (componentSize != size) {
            throw new IllegalStateException("component size is " + componentSize);
        }
        if (numVertices < 0 || length < numVertices * componentCount) {
            throw new IllegalArgumentException("bad vertex count or values too short");
        }
        if (firstVertex < 0 || firstVertex + numVertices > vertexCount) {
            throw new IndexOutOfBoundsException("vertices out of range");
        }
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

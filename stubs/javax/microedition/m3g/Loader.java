// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

import java.io.IOException;

// Reads placeholder models only: the data must start with the 12-byte M3G file identifier,
// and whatever follows it is ignored. Every such file gives one World holding one Mesh, a flat
// 2x2 quad in the XZ plane with normals up, texture coordinates and one Appearance.
public class Loader {
    private static final byte[] IDENTIFIER = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A
    };

    private Loader() {
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        if (data.length - offset < IDENTIFIER.length) {
            throw new IOException("not an M3G file: too short");
        }
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (data[offset + i] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file: bad identifier");
            }
        }

        VertexArray positions = new VertexArray(4, 3, 2);
        positions.set(0, 4, new short[] {-1, 0, -1, -1, 0, 1, 1, 0, -1, 1, 0, 1});
        VertexArray normals = new VertexArray(4, 3, 1);
        normals.set(0, 4, new byte[] {0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127, 0});
        VertexArray texCoords = new VertexArray(4, 2, 2);
        texCoords.set(0, 4, new short[] {0, 1, 0, 0, 1, 1, 1, 0});

        VertexBuffer vertices = new VertexBuffer();
        vertices.setPositions(positions, 1, null);
        vertices.setNormals(normals);
        vertices.setTexCoords(0, texCoords, 1, null);

        Mesh mesh = new Mesh(vertices, new TriangleStripArray(new int[] {0, 1, 2, 3}, new int[] {4}), new Appearance());
        World world = new World();
        world.addChild(mesh);
        return new Object3D[] {world};
    }
}

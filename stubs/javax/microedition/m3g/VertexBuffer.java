// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

// Keeps references to its vertex arrays with their scale and bias; a duplicate shares the arrays.
public class VertexBuffer extends Object3D {
    VertexArray positions;
    float positionScale = 1;
    float[] positionBias = new float[3];
    VertexArray normals;
    VertexArray[] texCoords = new VertexArray[Appearance.TEXTURE_UNITS];
    float[] texCoordScale = new float[Appearance.TEXTURE_UNITS];
    float[][] texCoordBias = new float[Appearance.TEXTURE_UNITS][3];

    public VertexBuffer() {
    }

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        if (positions != null && positions.componentCount != 3) {
            throw new IllegalArgumentException("positions need 3 components");
        }
        if (bias != null && bias.length < 3) {
            throw new IllegalArgumentException("bias needs 3 values");
        }
        this.positions = positions;
        positionScale = scale;
        positionBias = new float[3];
        if (bias != null) {
            System.arraycopy(bias, 0, positionBias, 0, 3);
        }
    }

    public void setNormals(VertexArray normals) {
        if (normals != null && normals.componentCount != 3) {
            throw new IllegalArgumentException("normals need 3 components");
        }
        this.normals = normals;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        checkUnit(index);
        if (texCoords != null) {
            if (texCoords.componentCount > 3) {
                throw new IllegalArgumentException("texture coordinates need 2 or 3 components");
            }
            if (bias != null && bias.length < texCoords.componentCount) {
                throw new IllegalArgumentException("bias too short");
            }
        }
        this.texCoords[index] = texCoords;
        texCoordScale[index] = scale;
        texCoordBias[index] = new float[3];
        if (texCoords != null && bias != null) {
            System.arraycopy(bias, 0, texCoordBias[index], 0, texCoords.componentCount);
        }
    }

    // Fills scaleBias, if given, with the scale followed by the bias of each component.
    public VertexArray getTexCoords(int index, float[] scaleBias) {
        checkUnit(index);
        VertexArray array = texCoords[index];
        if (array != null && scaleBias != null) {
            if (scaleBias.length < array.componentCount + 1) {
                throw new IllegalArgumentException("scaleBias too short");
            }
            scaleBias[0] = texCoordScale[index];
            System.arraycopy(texCoordBias[index], 0, scaleBias, 1, array.componentCount);
        }
        return array;
    }

    private static void checkUnit(int index) {
        if (index < 0 || index >= Appearance.TEXTURE_UNITS) {
            throw new IndexOutOfBoundsException("no texture unit " + index);
        }
    }

    void duplicated() {
        super.duplicated();
        positionBias = positionBias.clone();
        texCoords = texCoords.clone();
        texCoordScale = texCoordScale.clone();
        texCoordBias = texCoordBias.clone();
        for (int i = 0; i < texCoordBias.length; i++) {
            texCoordBias[i] = texCoordBias[i].clone();
        }
    }
}

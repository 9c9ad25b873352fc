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

    /**
     * JSR-184 requires 3 components here; unchecked.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = new float[3];
        if (bias != null) {
            System.arraycopy(bias, 0, positionBias, 0, 3);
        }
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        // JSR-184 rejects 4 components or another vertex count; nothing is checked here.
        if (texCoords != null) {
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
        VertexArray array = texCoords[index];
        if (array != null && scaleBias != null) {
            scaleBias[0] = texCoordScale[index];
            System.arraycopy(texCoordBias[index], 0, scaleBias, 1, array.componentCount);
        }
        return array;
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

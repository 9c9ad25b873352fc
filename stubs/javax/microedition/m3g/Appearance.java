// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

// A duplicate shares the fog, material, textures and modes.
public class Appearance extends Object3D {
    // Number of texture units this stand-in offers.
    static final int TEXTURE_UNITS = 2;

    int layer;
    Fog fog;
    Material material;
    Texture2D[] textures = new Texture2D[TEXTURE_UNITS];
    PolygonMode polygonMode;
    CompositingMode compositingMode;

    public Appearance() {
    }

    /**
     * Unchecked here; JSR-184 throws for a layer outside -63 to 63.
     */
    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setFog(Fog fog) {
        this.fog = fog;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    void duplicated() {
        super.duplicated();
        textures = textures.clone();
    }
}

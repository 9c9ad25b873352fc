// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    boolean renderingEnabled = true;
    boolean pickingEnabled = true;
    float alphaFactor = 1;

    Node() {
    }

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public void setPickingEnable(boolean enable) {
        pickingEnabled = enable;
    }

    /**
     * JSR-184 rejects values outside 0 to 1.
     */
    public void setAlphaFactor(float alphaFactor) {
        this.alphaFactor = alphaFactor;
    }

    // A duplicate starts without a parent.
    void duplicated() {
        super.duplicated();
        parent = null;
    }
}

// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

public class World extends Group {
    Camera activeCamera;
    Background background;

    public World() {
    }

    /**
     * Null accepted; JSR-184 throws.
     */
    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }
}

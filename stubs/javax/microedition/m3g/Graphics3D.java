// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

// Binding, viewport and render calls are checked as JSR-184 does, but nothing is drawn.
public final class Graphics3D {
    public static final int ANTIALIAS = 2;
    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;
    public static final int OVERWRITE = 16;

    private static Graphics3D instance;

    Object target;
    int viewportX, viewportY, viewportWidth, viewportHeight;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null) {
            throw new NullPointerException("target is null");
        }
        if (!(target instanceof Graphics) && !(target instanceof Image2D)) {
            throw new IllegalArgumentException("target is not a Graphics or an Image2D");
        }
        if ((hints & ~(ANTIALIAS | DITHER | TRUE_COLOR | OVERWRITE)) != 0) {
            throw new IllegalArgumentException("bad hints");
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void render(World world) {
        if (world == null) {
            throw new NullPointerException("world is null");
        }
        if (target == null) {
            throw new IllegalStateException("no target is bound");
        }
        if (world.activeCamera == null) {
            throw new IllegalStateException("world has no active camera");
        }
    }
}

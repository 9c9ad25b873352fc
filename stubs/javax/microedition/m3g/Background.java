// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    int color;
    boolean colorClearEnabled = true;

    public Background() {
    }

    public void setColor(int argb) {
        color = argb;
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }
}

// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    int blending = REPLACE;
    float alphaThreshold;

    public CompositingMode() {
    }

    /**
     * Any mode is taken here; JSR-184 throws for others.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public void setAlphaThreshold(float threshold) {
        alphaThreshold = threshold;
    }
}

// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

public class Fog extends Object3D {
    float near, far = 1;
    int color;

    public Fog() {
    }

    public void setLinear(float near, float far) {
        this.near = near;
        this.far = far;
    }

    public void setColor(int rgb) {
        color = rgb;
    }
}

// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    float fovy, aspectRatio, near, far;

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}

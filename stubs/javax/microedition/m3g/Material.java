// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

public class Material extends Object3D {
    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    int ambient = 0x00333333;
    int diffuse = 0xFFCCCCCC;
    int emissive;
    int specular;

    public Material() {
    }

    // target is one or more of AMBIENT, DIFFUSE, EMISSIVE and SPECULAR OR'ed together.
    public void setColor(int target, int argb) {
        // Bad targets are ignored; JSR-184 throws.
        if ((target & AMBIENT) != 0) {
            ambient = argb;
        }
        if ((target & DIFFUSE) != 0) {
            diffuse = argb;
        }
        if ((target & EMISSIVE) != 0) {
            emissive = argb;
        }
        if ((target & SPECULAR) != 0) {
            specular = argb;
        }
    }
}

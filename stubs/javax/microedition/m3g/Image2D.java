// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

// Only the format and size are kept; the pixels are not needed to draw nothing.
public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    int format, width, height;

    public Image2D(int format, Object image) {
        this.format = format;
        width = ((Image) image).getWidth();
        height = ((Image) image).getHeight();
    }

    /**
     * Pixels are ignored; JSR-184 copies and checks them.
     */
    public Image2D(int format, int width, int height, byte[] image) {
        int bytes = format == RGBA ? 4 : format == RGB ? 3 : format == LUMINANCE_ALPHA ? 2 : 1;
        this.format = format;
        this.width = width;
        this.height = height;
    }

}

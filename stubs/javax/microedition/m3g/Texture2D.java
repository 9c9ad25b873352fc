// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;
    public static final int FUNC_ADD = 224;
    public static final int FUNC_BLEND = 225;
    public static final int FUNC_DECAL = 226;
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;

    Image2D image;
    int levelFilter = FILTER_BASE_LEVEL, imageFilter = FILTER_NEAREST;
    int wrappingS = WRAP_REPEAT, wrappingT = WRAP_REPEAT;
    int blending = FUNC_MODULATE;

    // As JSR-184 requires, the image width and height must be powers of two.
    public Texture2D(Image2D image) {
        if (!powerOfTwo(image.width) || !powerOfTwo(image.height)) {
            throw new IllegalArgumentException("image size " + image.width + "x" + image.height + " is not a power of two");
        }
        this.image = image;
    }

    /**
     * This stub and the two setters below store any value unchecked, whereas JSR-184 throws
     * IllegalArgumentException for filter, wrapping or blending values outside its constants.
     */
    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setWrapping(int wrapS, int wrapT) {
        wrappingS = wrapS;
        wrappingT = wrapT;
    }

    public void setBlending(int func) {
        blending = func;
    }

    private static boolean powerOfTwo(int n) {
        return n > 0 && (n & (n - 1)) == 0;
    }
}

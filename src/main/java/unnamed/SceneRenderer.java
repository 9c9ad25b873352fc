/*
 * Builds and tears down an M3G scene (world, perspective camera, ambient light and an optional
 * fog) and keeps 200 model slots whose mesh, appearance, material, texture, polygon mode,
 * compositing mode and file names share one index. initScene creates the world, camera and light
 * that dispose later removes. loadModel fills a slot either by duplicating another slot's mesh or
 * by parsing M3G data with Loader and pulling its meshes into consecutive slots from the given id,
 * then builds the slot's appearance and hands it to loadTexture. drawText separately renders 2D
 * strings through the GraphicsManager with wrapping, shadow, banded or scanline effects.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public final class SceneRenderer {
    // 3D graphics context
    public Graphics3D graphics3D;
    // 3D world object
    public World world;
    // Background object for world
    public Background background = null;
    // 3D Camera object
    public Camera camera;
    // Near/far clipping plane for camera
    public float nearPlane = 250.f, farPlane = 5500.f;
    // Camera's Field of View (in degrees)
    public float fieldOfView = 70.f;
    // 2D graphics used for drawing text
    public Graphics graphics;
    /**
     * Gray ambient light created by initScene and removed again by dispose.
     */
    public Light light;
    // 3D Fog object
    public Fog fog = null;
    public int cacheLimit;
    public int detailSetting = 1;
    /**
     * All slot arrays are indexed by model id; a model file with several meshes fills modelId,
     * modelId + 1 and so on, so the id plus its mesh count must stay below 200.
     */
    public CompositingMode[] compositingModes = new CompositingMode[200];
    public PolygonMode[] polygonModes = new PolygonMode[200];
    public Mesh[] meshes = new Mesh[200];
    public Appearance[] appearances = new Appearance[200];
    public Material[] materials = new Material[200];
    /**
     * Names kept per slot so a later loadModel can copy this slot through its extractFromCache
     * argument.
     */
    public String[] meshNames = new String[200];
    public String[] textureNames = new String[200];
    public Texture2D[] textures = new Texture2D[200];
    // Hold our raw resource (mesh) data
    public byte[] fileData;
    // Reference to the game screen
    public GameScreen screen;
    // Reference to GraphicsManager
    public GraphicsManager service;
    // Maximum line width for wrapped text
    public int wrapWidth = 0;
    // Number of rows in current block of text (when drawn with drawText())
    public int lineCount = 0;
    // Mesh blending mode (can be replace, alpha blending, or related types)
    public int blendMode;

    /**
     * Borrows the canvas, the 2D Graphics and the canvas width from the manager, so wrapped text
     * defaults to the full screen width.
     */
    public SceneRenderer(GraphicsManager service) {
        System.out.println("Init Serv Optional....");
        this.screen = service.canvas;
        this.service = service;
        graphics = this.service.graphics;
        this.cacheLimit = 10000;
        this.wrapWidth = this.service.canvasWidth;
    }

    // Returns the total memory of the runtime
    public static int usedMemory() {
        // The long total is cast to int, so a heap above Integer.MAX_VALUE bytes would wrap to a
        // negative number.
        return (int) Runtime.getRuntime().totalMemory();
    }

    // Draws text with an effect chosen by the flag bits: word wrapping,
    // drop shadow, shaded bands or stretched scanlines
    public final int drawText(String text, int x, int y, int flags) {
        // The low 16 bits are the Graphics anchor; effect flags live above them: 1048576 wraps,
        // 131072 shadows, 262144 bands, 524288 scanlines.
        int anchor = flags & '\uffff';
        int color = graphics.getColor();
        // Without TOP (16), y moves up one line and the BOTTOM (32) and BASELINE (64) bits are
        // cleared before TOP is set; e.g. anchor 68 (LEFT|BASELINE) becomes 20 (LEFT|TOP).
        if ((anchor & 16) == 0) {
            y -= service.currentLineHeight;
            anchor = anchor & -97 | 16;
        }

        // Counts line breaks, so the return value is the number of rows after the first; the
        // non-wrapping effects return 0.
        lineCount = 0;
        if ((flags & 1048576) != 0) {
            // The wrapped lines get the flags without the wrap bit, not the adjusted anchor, while
            // y keeps the shift made above.
            int wrapAnchor = flags & ~1048576;
            int lineStart = 0;
            int breakPos = -1;
            // Keep the space at the end of a line unless flag 8 is set
            int skip = (flags & 8) != 0 ? 0 : 1;
            int pos = 0;
            // The two padding spaces give the search a final space before end, the index of the
            // last pad; an empty text gives end 1 and draws nothing.
            String padded = text + "  ";
            int end = padded.length() - 1;
            if (end > 1) {
                do {
                    // A space at or beyond end, or a prefix wider than wrapWidth, ends the current
                    // line at the last space that still fitted.
                    if ((pos = padded.indexOf(32, pos + 1)) >= 0 && pos < end && service.getStringWidth(padded.substring(lineStart, pos)) <= wrapWidth) {
                        // With text "hello world foo", where "hello" fits but "hello world" does
                        // not, the space at 5 gives breakPos 6; the space at 11 is too wide, so
                        // "hello " is drawn and "world foo " becomes the rest.
                        breakPos = pos + skip;
                    } else {
                        if (breakPos == -1) {
                            // No space fits: break inside the word
                            breakPos = 0;
                            // Scans characters one by one and stops at the first prefix wider than
                            // wrapWidth, breaking one character earlier; if none is too wide, breakPos
                            // stays 0.
                            for (int k = lineStart; k <= pos; ++k) {
                                if (service.getStringWidth(padded.substring(lineStart, k)) > wrapWidth) {
                                    breakPos = k - 1;
                                    k = pos;
                                }
                            }
                        }

                        // Reached once the search passes the last pad: the remaining text plus one
                        // space is drawn and the loop ends.
                        if (pos >= end) {
                            service.drawString(padded.substring(lineStart, end), x, y, wrapAnchor);
                        } else {
                            service.drawString(padded.substring(lineStart, breakPos), x, y, wrapAnchor);
                            String rest = padded.substring(breakPos, end);
                            ++lineCount;
                            // The search restarts from the break, so the space that overflowed is
                            // tested again as part of the next line.
                            lineStart = breakPos;
                            pos = breakPos;
                            y += service.currentLineHeight;
                            // A rest narrower than wrapWidth is drawn at once and pos is set to
                            // end, which finishes the loop.
                            if (service.getStringWidth(rest) < wrapWidth) {
                                service.drawString(rest, x, y, wrapAnchor);
                                pos = end;
                            }

                            breakPos = -1;
                        }
                    }
                } while (pos < end);
            }
        } else if ((flags & 131072) != 0) {
            // Drop shadow: a black copy one pixel right and down, then the text in the caller's
            // color on top.
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, anchor);
            graphics.setColor(color);
            graphics.drawString(text, x, y, anchor);
        } else if ((flags & 262144) != 0) {
            service.pushClip();
            // The loop reads service.red, green and blue, starting from what unpackRgb(color)
            // leaves there.
            service.unpackRgb(color);
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, anchor);

            for (int i = 0; i < service.halfLineHeight; i += 2) {
                // In the inner half of the passes each component moves halfway to 255, e.g. red
                // 100 becomes 100 + (155 >> 1) = 177, so inner bands get lighter.
                if (i > service.halfLineHeight >> 1) {
                    service.red += 255 - service.red >> 1;
                    service.green += 255 - service.green >> 1;
                    service.blue += 255 - service.blue >> 1;
                }

                graphics.setColor(service.red, service.green, service.blue);
                // Each pass clips to a band two pixels shorter on each side than the last, so
                // repeated draws stack nested bands centered on the line.
                graphics.setClip(0, y + i, service.canvasWidth, service.currentLineHeight - (i << 1) - 1);
                graphics.drawString(text, x, y, anchor);
            }

            service.popClip();
            graphics.setColor(color);
        } else if ((flags & 524288) != 0) {
            // Tested on the raw flags, so when TOP was missing y ends up half a line above the
            // caller's y after both shifts.
            if ((flags & 16) == 0) {
                y += service.halfLineHeight;
            }

            service.pushClip();

            for (int i = 0; i <= service.currentLineHeight; ++i) {
                // Each pass clips to one row at y + i/2 and draws the text 2i - currentLineHeight
                // below y, so row j shows text rows H - 3j and H - 3j - 2, an upside-down copy
                // squeezed to about a third; with H 12, rows y and y+1 get text rows 12, 10, 9 and
                // 7.
                graphics.setClip(0, y + (i >> 1), service.canvasWidth, 1);
                graphics.drawString(text, x, y + (i << 1) - service.currentLineHeight, anchor);
            }

            service.popClip();
        }

        return lineCount;
    }

    // Init rendering environment
    public final void initScene() {
        // Each call builds a fresh world and camera and drops references to any previous ones.
        graphics3D = null;
        graphics3D = Graphics3D.getInstance();
        world = new World();
        camera = new Camera();
        world.addChild(camera);
        // Aspect ratio comes from the canvas size; the near and far planes bound what setFog later
        // uses.
        camera.setPerspective(fieldOfView, (float) service.canvasWidth / (float) service.canvasHeight, nearPlane, farPlane);
        background = new Background();
        // With color clearing off, rendering the world leaves the color buffer's previous contents
        // under the 3D scene.
        background.setColorClearEnable(false);
        background.setColor(0);
        world.setBackground(background);
        world.setActiveCamera(camera);
        // Init default values for 3d engine settings
        world.setAlphaFactor(1.f);
        world.setPickingEnable(false);
        world.setRenderingEnable(true);
        light = new Light();
        // Ambient mode lights every surface evenly regardless of direction; intensity 2 doubles
        // the gray color.
        light.setColor(GraphicsManager.packRgb(100, 100, 100));
        light.setMode(Light.AMBIENT);
        light.setIntensity(2.f);
        world.addChild(light);
    }

    // Destroy rendering environment
    public final void dispose() {
        // The light is removed first because clearGroup below only removes what is still attached
        // to the world.
        if (light != null) {
            world.removeChild(light);
            light = null;
        }

        // Removes every remaining child, camera included, but keeps the world object itself.
        clearGroup(world);
        graphics3D = null;
        System.gc();
    }

    // Removes and returns the first Mesh found in the given Group
    // Needed by loadModel
    private Mesh extractMesh(Group group) {
        // Searches depth first, descending into a sub-group before later siblings.
        Node child = null;
        Mesh mesh = null;
        int i = 0;

        for (int childCount = group.getChildCount(); i < childCount; ++i) {
            if ((child = group.getChild(i)) instanceof Mesh) {
                mesh = (Mesh) child;
                // The mesh is detached from its parent, so repeated calls drain a loaded world one
                // mesh at a time until null comes back.
                group.removeChild(mesh);
                return mesh;
            }

            if (child instanceof Group && (mesh = extractMesh((Group) child)) != null) {
                return mesh;
            }
        }

        return null;
    }

    // Creates the fog if needed and sets its linear range and color
    public final void setFog(int color) {
        if (fog == null) {
            fog = new Fog();
        }

        // Fog starts at two thirds and is full at four fifths of the far plane: with 5500 that is
        // about 3666.7 to 4400.
        fog.setLinear(farPlane - farPlane / 3.f, farPlane - farPlane / 5.f);
        fog.setColor(color);
    }

    /**
     * Builds the texture and material for a slot whose appearance must already exist; loadModel
     * creates it before calling here.
     */
    public final void loadTexture(int textureId, String file, byte[] data, boolean blend, boolean keepTexture) {
        Image image = null;

        if (data == null) {
            try {
                // With no byte data the file is read as a resource path; an IOException leaves
                // image null and ends in the error message.
                image = Image.createImage(file);
            } catch (IOException ex) {
            }
        } else {
            image = service.loadImageOrResource(file, data, 1);
        }

        if (image != null) {
            Texture2D texture;
            textures[textureId] = null;
            if (blend) {
                // Blended textures keep the alpha channel through convertImage; the others become
                // RGB and lose it; M3G's Texture2D needs power-of-two image sizes.
                texture = new Texture2D(convertImage(image));
            } else {
                texture = new Texture2D(new Image2D(Image2D.RGB, image));
            }

            textures[textureId] = texture;
            this.textures[textureId].setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
            this.textures[textureId].setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            if (materials[textureId] != null) {
                materials[textureId] = null;
            }

            materials[textureId] = new Material();
            // Modulate multiplies the texture by the lit near-white material, so the ambient light
            // shades it; replace shows the texel color without lighting and without a material
            // being attached.
            if (keepTexture || blend) {
                textures[textureId].setBlending(Texture2D.FUNC_MODULATE);
                materials[textureId].setColor(Material.AMBIENT, GraphicsManager.packRgb(250, 250, 250));
                this.appearances[textureId].setMaterial(this.materials[textureId]);
            } else {
                textures[textureId].setBlending(Texture2D.FUNC_REPLACE);
            }

            appearances[textureId].setTexture(0, this.textures[textureId]);
            return;
        }

        System.out.println("ERROR LOADING:" + file);
    }

    // Loads a model's texture object from a cache that has already been
    // initialized
    public final void loadTextureFromCache(int textureId, int imageId, boolean blend, boolean keepTexture) {
        Image image = null;
        if ((image = service.images[imageId]) != null) {
            Texture2D texture;
            textures[textureId] = null;

            if (blend) {
                texture = new Texture2D(convertImage(image));
            } else {
                texture = new Texture2D(new Image2D(Image2D.RGB, image));
            }

            textures[textureId] = texture;
            textures[textureId].setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
            textures[textureId].setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            if (materials[textureId] != null) {
                materials[textureId] = null;
            }

            materials[textureId] = new Material();
            if (keepTexture || blend) {
                textures[textureId].setBlending(Texture2D.FUNC_MODULATE);
                materials[textureId].setColor(Material.AMBIENT, GraphicsManager.packRgb(250, 250, 250));
                appearances[textureId].setMaterial(this.materials[textureId]);
            } else {
                textures[textureId].setBlending(Texture2D.FUNC_REPLACE);
            }

            // Runs after the branch above, so the texture ends in FUNC_REPLACE even when the
            // material was attached for modulation.
            textures[textureId].setBlending(Texture2D.FUNC_REPLACE);
            appearances[textureId].setTexture(0, textures[textureId]);
        } else {
            System.out.println("ERROR LOADING");
        }
    }


    /**
     * Clears only the one slot; further slots filled by a multi-mesh model, and the slot's
     * texture, polygon mode and compositing mode, are left in place.
     */
    public final void unloadMesh(int modelId) {
        if (meshes[modelId] != null) {
            try {
                // Rendering is switched off and the mesh detached from its parent, which is
                // assumed to be a Group; any exception, such as a mesh with no parent, is
                // swallowed and leaves the remaining slots unchanged.
                meshes[modelId].setRenderingEnable(false);
                Node parent = meshes[modelId].getParent();
                ((Group) parent).removeChild(meshes[modelId]);
                if (appearances[modelId] != null) {
                    appearances[modelId] = null;
                }

                if (materials[modelId] != null) {
                    materials[modelId] = null;
                }

                meshes[modelId] = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns 1 when the slot was set up and 0 when the model file is missing, unreadable or holds
     * no World; the caller must set blendMode first.
     */
    public final int loadModel(int modelId, int extractFromCache, int cacheIndex, String modelFile, String textureFile, boolean blend, boolean keepTexture, boolean sortByUserId, byte[] modelData, Fog fog) {
        Mesh mesh = null;
        World world = null;
        // A slot cannot copy from itself because it is unloaded just below; a source id of 0
        // therefore also means no copy.
        if (extractFromCache == modelId) {
            extractFromCache = 0;
        }

        if (cacheIndex == modelId) {
            cacheIndex = 0;
        }

        unloadMesh(modelId);
        // A positive extractFromCache copies that slot's mesh and recorded names instead of
        // reading a file.
        if (extractFromCache > 0) {
            modelFile = meshNames[extractFromCache];
            if (textureFile == "") {
                textureFile = textureNames[extractFromCache];
            }

            meshes[modelId] = (Mesh) meshes[extractFromCache].duplicate();
        } else {
            if (!service.openResource(modelFile)) {
                System.out.println("not found:" + modelFile);
                return 0;
            }
            try {
                // A negative extractFromCache still opens modelFile but skips reading it and
                // parses fileData left from an earlier call.
                if (extractFromCache == 0) {
                    fileData = null;
                    fileData = new byte[service.measureResource(modelFile)];
                    fileData = service.readResourceBytes(modelFile);
                }

                Object3D[] loaded = Loader.load(fileData, 0);

                for (int i = 0; i < loaded.length; ++i) {
                    // If the data holds several World objects, the last one found is used.
                    if (loaded[i] instanceof World) {
                        world = (World) loaded[i];
                    }
                }

                if (world == null) {
                    System.out.println("ERROR!!!! We haven't found a valid World node!!!");
                    return 0;
                }
            } catch (IOException ex) {
                System.out.println("ERROR loading m3g file " + modelFile + " exc:" + ex);
                return 0;
            }
        }

        try {
            meshNames[modelId] = modelFile;
            textureNames[modelId] = textureFile;
            if (appearances[modelId] != null) {
                appearances[modelId] = null;
            }

            appearances[modelId] = new Appearance();
            // A nonzero cacheIndex copies that slot's appearance, texture included, so loadTexture
            // is skipped below.
            if (cacheIndex != 0) {
                appearances[modelId] = (Appearance) appearances[cacheIndex].duplicate();
            }

            // Polygon and compositing modes are created once per slot and reused across reloads of
            // it.
            if (polygonModes[modelId] == null) {
                polygonModes[modelId] = new PolygonMode();
            }

            appearances[modelId].setPolygonMode(polygonModes[modelId]);
            if (compositingModes[modelId] == null) {
                compositingModes[modelId] = new CompositingMode();
            }

            // With threshold 0.9, fragments whose alpha is below 0.9 are discarded before
            // blending.
            compositingModes[modelId].setAlphaThreshold(0.9F);
            compositingModes[modelId].setBlending(blendMode);
            appearances[modelId].setCompositingMode(compositingModes[modelId]);
            if (cacheIndex == 0) {
                loadTexture(modelId, textureFile, modelData, blend, keepTexture);
            }

            // Uses the fog parameter, which hides the field of the same name; null turns fog off
            // for this appearance.
            appearances[modelId].setFog(fog);
            // This attaches the appearance only when meshes[modelId] holds a duplicate; on the
            // file path the loop below does it, and any exception here skips the rest of this
            // block.
            meshes[modelId].setAppearance(0, appearances[modelId]);
        } catch (Exception ignored) {
        }

        int meshCount = 0;
        if (extractFromCache <= 0) {
            // Meshes go to modelId, modelId + 1 and so on; those after the first reuse whatever
            // appearances their slots already hold, and an exception leaves meshCount unchanged so
            // the next mesh takes the same slot.
            while ((mesh = extractMesh(world)) != null) {
                try {
                    meshes[modelId + meshCount] = mesh;
                    appearances[modelId + meshCount].setLayer(1);
                    // Extracted meshes start hidden and unpickable on layer 1 and are not added to
                    // this renderer's world; the caller must enable and attach them.
                    meshes[modelId + meshCount].setRenderingEnable(false);
                    meshes[modelId + meshCount].setPickingEnable(false);
                    meshes[modelId + meshCount].setAppearance(0, appearances[modelId + meshCount]);
                    meshCount++;
                } catch (Exception ex) {
                    System.out.println("Add OBJ Failed");
                    ex.printStackTrace();
                }
            }

            if (meshCount == 0) {
                System.out.println("ERROR!!!! We haven't found a valid Mesh node!!!");
            }

            // Bubble sort the extracted meshes by user ID
            if (sortByUserId) {
                // Bubble sort by ascending user ID over the meshCount slots starting at modelId.
                for (int pass = 0; pass < meshCount - 1; ++pass) {
                    for (int n = 0; n < meshCount - 1 - pass; ++n) {
                        if (meshes[modelId + (n + 1)].getUserID() < meshes[modelId + n].getUserID()) {
                            Mesh swap = meshes[modelId + n];
                            meshes[modelId + n] = null;
                            meshes[modelId + n] = meshes[modelId + n + 1];
                            meshes[modelId + n + 1] = null;
                            meshes[modelId + n + 1] = swap;

                        }
                    }
                }
            }
        }

        // 1 is returned even if no mesh was found; 0 only on a missing or unreadable file, or one
        // with no World.
        return 1;
    }

    // Converts an image to RGBA Image2D data, keeping its alpha channel
    private Image2D convertImage(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The RGBA buffer needs four bytes per pixel on top of the int pixel array.
        byte[] rgba = new byte[width * height * 4];
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int offset = 0;

        for (int i = 0; i < pixels.length; ++i) {
            byte[] argb = splitArgb(pixels[i]);
            // Reorders ARGB to RGBA: pixel 0x80FF2010 becomes bytes FF, 20, 10, 80.
            rgba[offset] = argb[1];
            ++offset;
            rgba[offset] = argb[2];
            ++offset;
            rgba[offset] = argb[3];
            ++offset;
            rgba[offset] = argb[0];
            ++offset;
        }

        return new Image2D(Image2D.RGBA, width, height, rgba);
    }

    // Splits a packed ARGB pixel into its alpha, red, green and blue bytes
    private static byte[] splitArgb(int argb) {
        byte[] parts = new byte[4];
        // The shift is signed, but the byte cast keeps only the low eight bits, so 0x80FF2010
        // still gives alpha 0x80.
        parts[0] = (byte) ((argb & ~0xffffff) >> 24);
        parts[1] = (byte) ((argb & 0xff0000) >> 16);
        parts[2] = (byte) ((argb & 0xff00) >> 8);
        parts[3] = (byte) (argb & 0xff);
        return parts;
    }

    private void clearGroup(Group group) {
        if (group == null) {
            return;
        }

        // Always takes child 0 until the group is empty; nested groups are emptied first, and each
        // child is hidden before it is detached.
        while (group.getChildCount() != 0) {
            Node child;
            if ((child = group.getChild(0)) instanceof Group) {
                this.clearGroup((Group) child);
            }

            child.setRenderingEnable(false);
            group.removeChild(child);
        }

    }
}

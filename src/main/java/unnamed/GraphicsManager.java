/*
 * Gives a MIDP game canvas its drawing, text, image, resource, timing and record store services.
 * The constructor sizes an off-screen back buffer from the canvas, resets the frame clock and puts
 * a native font in slot 0; the drawing methods here then use graphics, which draws into that
 * buffer. drawString routes text to effectRenderer, to a bitmap font drawn one clipped glyph at a
 * time, or to a native font, and getStringWidth measures text the same way for wrapText. Images
 * fill a 256-slot table from jar paths or, as a fallback, from a packed file indexed by
 * resourceNames, and PNGs can have their palette replaced and their chunk CRC rewritten. Font
 * metrics, palettes and text all go through one shared buffered byte reader, opened by
 * openResourceStream and released by closeStream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GraphicsManager {
  public GameScreen          canvas;
  public Graphics            graphics;
  public SceneRenderer       effectRenderer;
  /**
   * The back buffer that graphics draws into; initBuffers replaces both whenever it reads the
   * canvas size again.
   */
  public Image               backBuffer             = null;
  public Image               offscreenBuffer        = null;
  /**
   * When 1, initBuffers swaps width and height after the aspect cap.
   */
  public int                 orientation            = 0;
  public int                 red;
  public int                 green;
  public int                 blue;
  /**
   * Seven font slots share one index across these arrays. A null entry in fonts marks a bitmap
   * font slot, whose glyph widths and x offsets are indexed by character code minus 32, with one
   * line height per slot.
   */
  private Font[]             fonts                  = new Font[7];
  private Image[]            fontImages             = new Image[7];
  public short[][]           charWidths             = new short[7][];
  public short[][]           charOffsets            = new short[7][];
  public short[]             lineHeights            = new short[7];
  public int                 currentFont            = 0;
  public int                 currentLineHeight;
  public int                 halfLineHeight;
  /**
   * Next free slot in the six-entry saved clip arrays. It wraps around instead of growing, so
   * nesting deeper than six pushes overwrites the oldest saved clip.
   */
  public int                 clipStackDepth         = 0;
  public int[]               savedClipX             = new int[6];
  public int[]               savedClipY             = new int[6];
  public int[]               savedClipWidth         = new int[6];
  public int[]               savedClipHeight        = new int[6];
  /**
   * State of the single buffered resource reader used by readByte; only one resource can be read
   * through it at a time.
   */
  public byte[]              readBuffer             = null;
  public byte[]              resourceBytes          = null;
  public int                 bufferSize             = 1024;
  public InputStream         inputStream;
  public boolean             endOfStream            = false;
  public String              encoding;
  public int                 bufferPos              = 0;
  public int                 resourceLength         = 0;
  public int                 bytesBuffered          = 0;
  public int                 bufferBase             = 0;
  /**
   * Set by wrapText to the buffer line it stopped at.
   */
  public int                 lineCount;
  public long                lagMillis;
  public long                frameStartMillis;
  /**
   * Cleared by limitFrameRate while frames run behind schedule.
   */
  public boolean             drawFrame;
  public Random              random                 = new Random();
  public int                 canvasWidth;
  public int                 canvasHeight;
  public int                 centerX;
  public int                 centerY;
  /**
   * Image slots addressed by index. imageOffsetX/Y, imageWidths and imageHeights describe frame
   * rectangles inside them, and imageIndexBase gives each image its first frame index.
   */
  public Image[]             images                 = new Image[256];
  public int                 letterSpacing          = 0;
  public short[]             imageOffsetX           = new short[256];
  public short[]             imageOffsetY           = new short[256];
  public short[]             imageWidths            = new short[256];
  public short[]             imageHeights           = new short[256];
  public short[]             imageIndexBase         = new short[64];
  public String              resourcePath;
  /**
   * Directory of the packed file at resourcePath: name, byte length and byte offset share one
   * index. Names are matched without any directory part.
   */
  public String[]            resourceNames;
  public int[]               resourceSizes;
  public int[]               resourceOffsets;
  public boolean             paused                  = false;
  public int                 framesThisSecond       = 0;
  public int                 msSinceSecond          = 0;

  public long                elapsedMillis;
  /**
   * CRC-32 lookup table, filled on first use by buildCrcTable.
   */
  private static long crcTable[]                    = new long[256];
  private boolean            crcTableReady          = false;

  public long                unusedTickA            = 0L;
  public long                unusedTickB            = 0L;
  public RecordStore         recordStore;

  /**
   * Order matters: initBuffers needs the canvas set first, and createFont gives slot 0 a native
   * font so text can be drawn and measured before any bitmap font is loaded.
   */
  public GraphicsManager(GameScreen gameScreen) {
    System.out.println("Init Serv....");
    canvas = gameScreen;

    initBuffers();
    startTimer();
    createFont(0, 0, 0, 8);
  }

  /**
   * Rebuilds the back buffer at the canvas size, capping width at five thirds of the height, so a
   * 400x200 canvas gives a 333x200 buffer. Call it again after changing orientation.
   */
  public final void initBuffers() {
    int swap;
    canvasWidth = canvas.getWidth();
    canvasHeight = canvas.getHeight();

    if (canvasWidth > canvasHeight * 5 / 3) {
      canvasWidth = canvasHeight * 5 / 3;
    }

    if (orientation == 1) {
      swap = canvasWidth;
      canvasWidth = canvasHeight;
      canvasHeight = swap;
    }

    centerX = canvasWidth >> 1;
    centerY = canvasHeight >> 1;

    // Drops the old images first so they can be collected before the new ones are created.
    backBuffer = null;
    graphics = null;

    backBuffer = Image.createImage(canvasWidth, canvasHeight);
    graphics = backBuffer.getGraphics();

    offscreenBuffer = null;

    offscreenBuffer = Image.createImage(canvasWidth, canvasHeight);
    offscreenBuffer.getGraphics();
  }

  /**
   * Switches drawing and measuring to a slot. Line height comes from lineHeights for native and
   * bitmap slots alike; halfLineHeight feeds the vertical centering in drawString.
   */
  public final void selectFont(int fontId) {
    if (fonts[fontId] != null) {
      graphics.setFont(fonts[fontId]);
    }

    currentLineHeight = lineHeights[fontId];
    halfLineHeight = currentLineHeight >> 1;
    currentFont = fontId;
  }

  /**
   * Loads a bitmap font. The image holds glyphs for codes 32 upward in rows of eight, each row one
   * line high, with the line height taken as the image height divided by 15. Widths come byte by
   * byte from a file with the same name ending in fnt, e.g. font.png gives font.fnt.
   */
  public final void loadFontImage(int fontId, String path) {
    fonts[fontId] = null;
    fontImages[fontId] = loadImageFile(path, 0);
    charWidths[fontId] = new short[112];
    charOffsets[fontId] = new short[112];
    lineHeights[fontId] = (short) (((fontImages[fontId]).getHeight()) / 15);
    openResourceStream((path.substring(0, path.length() - 3)) + "fnt");

    int glyph = 0;

    // Reads 14 rows of 8 widths, 112 glyphs in all. Each glyph's x offset is the sum of the widths
    // before it in its row, so offsets restart at 0 on every row.
    for (int row = 0; row < 14; row++) {
      int x = 0;

      for (int column = 0; column < 8; column++) {
        charWidths[fontId][glyph] = (short) readByte();
        charOffsets[fontId][glyph] = (short) x;
        x += charWidths[fontId][glyph];
        glyph++;
      }
    }

    closeStream();
  }

  /**
   * Maps an ISO 8859-1 accented letter to its plain ASCII letter, e.g. 233 gives 101 ('e'), and
   * six other characters to extra glyph codes 128 to 133. Other codes come back unchanged.
   */
  private static int stripAccent(int c) {
    if (c >= 192 && c <= 197) {
      c = 65;
    } else if (c == 199) {
      c = 67;
    } else if (c >= 200 && c <= 203) {
      c = 69;
    } else if (c >= 204 && c <= 207) {
      c = 73;
    } else if (c == 209) {
      c = 78;
    } else if (c >= 210 && c <= 214) {
      c = 79;
    } else if (c >= 217 && c <= 220) {
      c = 85;
    } else if (c == 221) {
      c = 89;
    } else if (c >= 224 && c <= 229) {
      c = 97;
    } else if (c == 231) {
      c = 99;
    } else if (c >= 232 && c <= 235) {
      c = 101;
    } else if (c >= 236 && c <= 239) {
      c = 105;
    } else if (c == 241) {
      c = 110;
    } else if (c >= 242 && c <= 246) {
      c = 111;
    } else if (c >= 249 && c <= 252) {
      c = 117;
    } else if (c >= 253 && c <= 255) {
      c = 121;
    } else if (c == 161) {
      c = 128;
    } else if (c == 181) {
      c = 129;
    } else if (c == 198) {
      c = 130;
    } else if (c == 230) {
      c = 131;
    } else if (c == 191) {
      c = 132;
    } else if (c == 223) {
      c = 133;
    }

    return c;
  }

  /**
   * Gives the glyph code of the accent mark drawn with a Latin-1 letter: 136 grave, 137 acute, 138
   * circumflex, 139 cedilla, 140 diaeresis, 141 ring, 142 tilde, or 0 for none.
   */
  private static int accentIndex(int c) {
    int accent = 0;

    if (c == 192 || c == 200 || c == 204 || c == 210 || c == 217 || c == 224 || c == 232 || c == 236 || c == 242 || c == 249) {
      accent = 136;
    } else if (c == 193 || c == 201 || c == 205 || c == 211 || c == 218 || c == 221 || c == 225 || c == 233 || c == 237 || c == 243 || c == 250 || c == 253) {
      accent = 137;
    } else if (c == 194 || c == 202 || c == 206 || c == 212 || c == 219 || c == 226 || c == 234 || c == 238 || c == 244 || c == 251) {
      accent = 138;
    } else if (c == 199 || c == 231) {
      accent = 139;
    } else if (c == 196 || c == 203 || c == 207 || c == 214 || c == 220 || c == 228 || c == 235 || c == 239 || c == 246 || c == 252 || c == 255) {
      accent = 140;
    } else if (c == 197 || c == 229) {
      accent = 141;
    } else if (c == 195 || c == 209 || c == 213 || c == 227 || c == 241 || c == 245
        || c == 234 || c == 238 || c == 244 || c == 251) {
      accent = 142;
    }

    return accent;
  }

  /**
   * Draws text in the bitmap font by clipping to one glyph cell at a time and drawing the whole
   * font image shifted so that cell lands at the pen. Glyph index c sits in row c>>3 at
   * charOffsets[c]; 'A' (65) is index 33 in row 4, so the image is drawn four line heights up.
   */
  private void drawCustomString(String text, int x, int y, int anchor) {
    short lineHeight = lineHeights[currentFont];
    int base = 0;
    int count = text.length();

    // Bit 64 lifts y by the value kept in slot 111 of the width table, bit 32 by one line height;
    // bit 1 centers on x using the measured width.
    if ((anchor & 64) != 0) {
      y -= charWidths[currentFont][111];
    } else if ((anchor & 32) != 0) {
      y -= lineHeight;
    }

    if ((anchor & 1) != 0) {
      x -= getStringWidth(text) >> 1;
    }

    // Each glyph replaces the clip, so the caller's clip is saved here and restored at the end.
    pushClip();

    // Bit 8 makes x the right edge: characters are walked from the last one, and the pen moves
    // left before each is drawn.
    if ((anchor & 8) != 0) {
      for (int idx = count - 1; idx >= 0; idx--) {
        int ch;

        // With no accent, accentIndex gives 0, which is negative after subtracting 32, so accent >
        // 0 skips it. Accent marks get a clip twice a line high that starts half a line up, and
        // the image is raised by half a line too, so they can reach above the letter.
        if ((ch = text.charAt(idx)) > 128) {
          int accent = accentIndex(ch) - 32;
          ch = stripAccent(ch) - 32;
          x -= charWidths[currentFont][ch] + letterSpacing;

          if (accent > 0) {
            graphics.setClip(x, y - (lineHeight >> 1), charWidths[currentFont][accent], lineHeight << 1);
            graphics.drawImage(fontImages[currentFont], x - charOffsets[currentFont][accent], y - (accent >> 3) * lineHeight - (lineHeight >> 1), 20);
          }
        } else {
          ch = ch - 32;
          x -= charWidths[currentFont][ch] + letterSpacing;
        }

        graphics.setClip(x, y, charWidths[currentFont][ch], lineHeight);
        graphics.drawImage(fontImages[currentFont], x - charOffsets[currentFont][ch], y - (ch >> 3) * lineHeight, 20);
      }
    } else {
      // Left-aligned text: each glyph is drawn at the pen, then the pen moves right by its width
      // plus letterSpacing.
      for (int idx = 0; idx < count; idx++) {
        int ch;

        if ((ch = text.charAt(idx)) > 128) {
          int accent = accentIndex(ch) - 32;
          ch = stripAccent(ch);

          if (accent > 0) {
            graphics.setClip(x, y - (lineHeight >> 1), charWidths[currentFont][accent], lineHeight << 1);
            graphics.drawImage(fontImages[currentFont], x - charOffsets[currentFont][accent], y - (accent >> 3) * lineHeight - (lineHeight >> 1), 20);
          }
        }

        ch = ch - 32;
        graphics.setClip(x, y, charWidths[currentFont][ch], lineHeight);
        graphics.drawImage(fontImages[currentFont], x - charOffsets[currentFont][ch], y - (ch >> 3) * lineHeight, 20);
        x += charWidths[currentFont][ch] + letterSpacing;
      }
    }

    popClip();
  }

  /**
   * Puts a native font in a slot. Its line height comes from the font, and the non-null entry
   * makes drawString and getStringWidth take the native path.
   */
  public final void createFont(int fontId, int face, int style, int size) {
    fonts[fontId] = Font.getFont(face, style, size);
    lineHeights[fontId] = (short) (fonts[fontId].getHeight());
  }

  /**
   * Anchor 2 means vertical center. It is turned into a top anchor moved up half a line, because
   * native drawString does not accept VCENTER. Any bit in the high 16 bits sends the text to
   * effectRenderer.
   */
  public final void drawString(String text, int x, int y, int anchor) {
    if ((anchor & 2) != 0) {
      anchor = (anchor & ~2) | 16;
      y -= halfLineHeight;
    }

    if ((anchor & 0xffff0000) != 0) {
      effectRenderer.drawText(text, x, y, anchor);
    } else if (fonts[currentFont] == null) {
      drawCustomString(text, x, y, anchor);
    } else {
      graphics.drawString(text, x, y, anchor);
    }
  }

  /**
   * Fills buffer with count RGB triples. A name ending in act is read as raw bytes, three per
   * entry. Any other name is loaded as a PNG with flags 9 (bit 1 for the palette path, bit 8 to
   * copy out), which copies its PLTE bytes into buffer.
   */
  public final void loadPalette(String name, byte[] buffer, int count) {
    if (name.substring(name.length() - 3, name.length()).compareTo("act") != 0) {
      loadImageOrResource(name, buffer, 9);
    } else {
      openResourceStream(name);

      int pos = 0;
      int i = 0;

      try {
        while (i < count) {
          // Past the end of the stream readByte gives -1, which is stored as 0xFF.
          buffer[pos] = (byte) readByte();
          pos++;
          buffer[pos] = (byte) readByte();
          pos++;
          buffer[pos] = (byte) readByte();
          pos++;
          i++;
        }
      } catch (NumberFormatException nfe) {
      }

      closeStream();
    }
  }

  /**
   * The slot is cleared and the collector run before loading, so the old image can be freed first.
   */
  public final void loadImage(int index, String path) {
    images[index] = null;
    System.gc();
    images[index] = loadImageFile(path, 0);
  }

  /**
   * Like loadImage, but flags bit 1 loads through loadEncodedImage with data as the replacement
   * palette.
   */
  public final void loadImageWithData(int index, String path, byte[] data, int flags) {
    images[index] = null;
    System.gc();
    images[index] = loadImageOrResource(path, data, flags);
  }

  /**
   * Clears bit 1 so the image is created directly and never palette-swapped.
   */
  private Image loadImageFile(String path, int flags) {
    return loadImageOrResource(path, null, flags & ~1);
  }

  /**
   * Loads from the jar path first. When Image.createImage(path) throws IOException, the same base
   * name is looked up in the packed resource file instead. Returns null when both fail.
   */
  public final Image loadImageOrResource(String path, byte[] data, int flags) {
    Image result = null;

    try {
      result = (flags & 1) != 0 ? (loadEncodedImage(path, data, flags)) : (Image.createImage(path));
      System.out.println("LoadBob Successful: " + path);
    } catch (IOException ioe) {
      byte[] resourceBytes;

      if ((resourceBytes = loadResourceBytes(path)) != null) {
        try {
          result = Image.createImage(resourceBytes, 0, resourceBytes.length);
          System.out.println("LoadBob Successful From Res: " + path);
          return result;
        } catch (Exception ex) {
          System.out.println("LoadBob Failed From Res: " + path);
          return result;
        }
      }

      System.out.println("LoadBob Failed From Res: " + path);
    }

    return result;
  }

  public final int getImageHeight(int index) {
    return images[index].getHeight();
  }

  public final int getImageWidth(int index) {
    return images[index].getWidth();
  }

  /**
   * Bits 256 and 512 ask for a mirrored image, which native drawImage cannot do, so they go to
   * drawImageClipped; other anchors pass straight through.
   */
  public final void drawImage(int index, int x, int y, int anchor) {
    if (images[index] == null) {
      return;
    }

    if ((anchor & 768) == 0) {
      graphics.drawImage(images[index], x, y, anchor);
    } else {
      drawImageClipped(index, -1, x, y, anchor);
    }
  }

  /**
   * Draws a whole image (frameIndex -1) or one frame from the image's frame table, resolving the
   * center, right and bottom anchor bits by hand. With bit 1024 the frame clip is intersected with
   * the current clip instead of replacing it.
   */
  private void drawImageClipped(int imageIndex, int frameIndex, int anchorX, int anchorY, int flags) {
    int transX = 0;
    int transY = 0;

    short imgX;
    short imgY;
    int imgW;
    int imgH;

    if (frameIndex == -1) {
      imgX = imgY = 0;
      imgW = getImageWidth(imageIndex);
      imgH = getImageHeight(imageIndex);
    } else {
      // Frame numbers are local to each image; imageIndexBase turns them into indexes into the
      // shared frame rectangle arrays.
      frameIndex += imageIndexBase[imageIndex];
      imgX = imageOffsetX[frameIndex];
      imgY = imageOffsetY[frameIndex];
      imgW = imageWidths[frameIndex];
      imgH = imageHeights[frameIndex];
    }

    if ((flags & 1) != 0) {
      anchorX -= imgW >> 1;
    } else if ((flags & 8) != 0) {
      anchorX -= imgW;
    }

    if ((flags & 2) != 0) {
      anchorY -= imgH >> 1;
    } else if ((flags & 32) != 0) {
      anchorY -= imgH;
    }

    if ((flags & 768) != 0 || frameIndex != -1) {
      if ((flags & 1024) != 0) {
        // transX and transY record how far the current clip starts inside the frame, floored at 0.
        // The mirror loops use them to keep the flipped strips aligned when the frame is cut on
        // its left or top.
        transX = graphics.getClipX() - anchorX;
        transY = graphics.getClipY() - anchorY;

        if (transX < 0) {
          transX = 0;
        }

        if (transY < 0) {
          transY = 0;
        }

        graphics.clipRect(anchorX, anchorY, imgW, imgH);
      } else {
        graphics.setClip(anchorX, anchorY, imgW, imgH);
      }
    }

    if ((flags & 768) == 0) {
      graphics.drawImage(images[imageIndex], anchorX - imgX, anchorY - imgY, 20);
    } else {
      // These read the clip already narrowed to the frame, and that clip, not the caller's, is
      // what gets restored below. Without mirroring a frame's clip is also left in place, so
      // callers keep their own clip with pushClip and popClip.
      int origClipX = graphics.getClipX();
      int origClipY = graphics.getClipY();
      int clipW = graphics.getClipWidth();
      int clipH = graphics.getClipHeight();
      Image img = images[imageIndex];

      if ((flags & 256) != 0) {
        // mirror horizontally, one pixel column at a time
        int clipRight = origClipX + clipW;
        // Each destination column shows one source column, stepping backwards: with imgX 0, imgW
        // 10 and anchorX 50, column 50 draws the image at 41 and shows source column 9, and column
        // 51 draws it at 43 and shows column 8.
        int offsetX = anchorX - imgX - imgW + 1 + (transX << 1);
        int fixedY = anchorY - imgY;

        for (int cx = origClipX; cx < clipRight; cx++) {
          graphics.setClip(cx, origClipY, 1, clipH);
          graphics.drawImage(img, offsetX, fixedY, 20);
          offsetX += 2;
        }
      } else if ((flags & 512) != 0) {
        // mirror vertically, one pixel row at a time
        int clipBottom = origClipY + clipH;
        int fixedX = anchorX - imgX;
        // Same stepping as the horizontal mirror, one row at a time, so the bottom frame row lands
        // on the top row.
        int offsetY = anchorY - imgY - imgH + 1 + (transY << 1);

        for (int cy = origClipY; cy < clipBottom; cy++) {
          graphics.setClip(origClipX, cy, clipW, 1);
          graphics.drawImage(img, fixedX, offsetY, 20);
          offsetY += 2;
        }
      }

      graphics.setClip(origClipX, origClipY, clipW, clipH);
    }
  }

  /**
   * Clips to the rectangle and draws the image shifted left by width times count, so the clip
   * shows the count-th width-wide cell of a horizontal strip: width 16 and count 2 show image
   * columns 32 to 47. The clip is left set.
   */
  public final void drawImageRepeat(int imageIndex, int left, int top, int width, int height, int count) {
    graphics.setClip(left, top, width, height);
    int adjustedX = left - width * count;
    drawImage(imageIndex, adjustedX, top, 20);
  }

  /**
   * Reads one entry of the packed resource file into the resourceBytes field and returns it, or
   * null when the name is unknown.
   */
  private byte[] loadResourceBytes(String resourceName) {
    int index = -1;
    int lastSlash = 0;

    // 47 is '/'. Only the part after the last slash is matched, and when a name appears more than
    // once the last entry wins.
    for (int i = 0; i < resourceName.length(); i++) {
      if (resourceName.charAt(i) == 47) {
        lastSlash = i + 1;
      }
    }

    String baseName = resourceName.substring(lastSlash);

    for (int i = 0; i < resourceNames.length; i++) {
      if (resourceNames[i].equals(baseName)) {
        index = i;
      }
    }

    if (index < 0) {
      return null;
    }

    resourceBytes = new byte[resourceSizes[index]];

    DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));

    int offset = 0;
    int needed = resourceBytes.length;

    try {
      dis.skip(resourceOffsets[index]);
      int bytesRead;
      // read may return fewer bytes than asked, so the loop continues from the new offset until
      // one read returns exactly what is still needed.
      do {
        bytesRead = dis.read(resourceBytes, offset, needed);
        if (bytesRead != needed) {
          offset += bytesRead;
          needed -= bytesRead;
        } else {
          break;
        }
      } while (true);

      dis.close();
    } catch (Exception e1) {
      try {
        dis.close();
      } catch (Exception e2) {
      }
    }

    return resourceBytes;
  }

  private static int min(int a, int b) {
    if (a < b) {
      return a;
    }
    return b;
  }

  /**
   * Returns -1 for text that is not an integer, which cannot be told apart from the text "-1".
   */
  public static int parseIntSafe(String s) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException nfe) {
    }
    return -1;
  }

  public static int modulo(int value, int divisor) {
    // A true modulo, e.g. modulo(-7, 3) is 2 where % gives -1. A divisor of 0 throws
    // ArithmeticException.
    int rem = value - (value / divisor) * divisor;
    if (rem < 0) {
      return rem + divisor;
    }
    return rem;
  }

  public static int sign(int i) {
    if (i > 0) {
      return 1;
    }
    if (i < 0) {
      return -1;
    }

    return 0;
  }

  /**
   * Integer.MIN_VALUE comes back unchanged and negative, since its negation overflows.
   */
  public static int abs(int i) {
    if (i > 0) {
      return i;
    }
    return -i;
  }

  /**
   * Resets the frame clock. Call it before the first limitFrameRate so the first frame is not
   * measured from an old start time.
   */
  public final void startTimer() {
    frameStartMillis = System.currentTimeMillis();
    lagMillis = 0L;
    drawFrame = true;
  }

  /**
   * frameMillis is the target frame time in ms. Lag carries over between frames: while ahead, the
   * thread yields until the frame time is up. Falling behind stops the waiting until the frame is
   * ahead again, or until it drops more than 500 ms behind and the lag is reset.
   */
  public final void limitFrameRate(int frameMillis) {
    elapsedMillis = System.currentTimeMillis() - frameStartMillis;
    // Lag is target minus actual, summed over frames: a 50 ms target with a 30 ms frame adds 20,
    // and the thread then yields until 50 ms have passed since frameStartMillis.
    lagMillis += frameMillis - elapsedMillis;

    if (drawFrame) {
      framesThisSecond += 1;

      if (lagMillis > 0L) {
        do {
          Thread.yield();
        } while (System.currentTimeMillis() - frameStartMillis < frameMillis);

        // Lag is cleared after waiting, since the wait used up the surplus.
        lagMillis = 0L;
      } else if (lagMillis < 0L) {
        drawFrame = false;
      }
    } else {
      if (lagMillis > 0L) {
        drawFrame = true;
      } else if (lagMillis < -500L) {
        drawFrame = true;
        lagMillis = 0L;
      }
    }

    // The time added includes any wait. framesThisSecond counts frames with drawFrame set and is
    // reset each time more than a second has gathered.
    msSinceSecond = (int) (msSinceSecond + (System.currentTimeMillis() - frameStartMillis));

    if (msSinceSecond > 1000) {
      msSinceSecond -= 1000;
      framesThisSecond = 0;
    }

    frameStartMillis = System.currentTimeMillis();
  }

  /**
   * Counts a resource's bytes by reading it to the end and closing it, returning 0 when it is
   * missing or reading fails. It replaces readBuffer and inputStream, so it must not run while the
   * shared reader is in use.
   */
  public final int measureResource(String resourceName) {
    int didread = -2;
    int totalbytes = 0;
    readBuffer = null;
    inputStream = null;
    System.gc();
    readBuffer = new byte[bufferSize];
    inputStream = getClass().getResourceAsStream(resourceName);

    if (inputStream == null) {
      return 0;
    }

    try {
      while ((didread != -1) & (didread != 0)) {
        didread = inputStream.read(readBuffer);

        if (didread != -1) {
          totalbytes += didread;
        }
      }

      inputStream.close();
      return totalbytes;
    } catch (IOException e) {
      inputStream = null;
      return 0;
    }
  }

  /**
   * Reports whether the resource exists, leaving its stream in inputStream.
   */
  public final boolean openResource(String resourceName) {
    readBuffer = null;
    inputStream = null;
    System.gc();
    readBuffer = new byte[bufferSize];
    inputStream = getClass().getResourceAsStream(resourceName);

    return inputStream != null;
  }

  /**
   * Builds the standard reflected CRC-32 table used by PNG; 3988292384 is the reversed polynomial
   * 0xEDB88320.
   */
  private void buildCrcTable() {
    for (int n = 0; n < 256; n++) {
      long value = n;

      for (int bit = 0; bit < 8; bit++) {
        if ((value & 1L) != 0L) {
          value = 3988292384L ^ value >> 1;
        } else {
          value >>= 1;
        }
      }

      crcTable[n] = value;
    }

    this.crcTableReady = true;
  }

  /**
   * len is an end index, not a count: bytes off to len-1 are folded in. Each byte is masked to 8
   * bits after the xor, so its sign does not matter.
   */
  private long updateCrc(long crc, byte[] buf, int off, int len) {
    if (!this.crcTableReady) {
      buildCrcTable();
    }

    for (int i = off; i < len; i++) {
      int idx = (int) ((crc ^ buf[i]) & 0xffL);
      crc = crcTable[idx] ^ crc >> 8;
    }

    return crc;
  }

  /**
   * Starts from all ones and inverts the result, as CRC-32 requires.
   */
  private long computeCrc(byte[] buf, int off, int len) {
    long crc = 4294967295L;
    crc = updateCrc(crc, buf, off, len);

    return crc ^ 4294967295L;
  }

  // Loads a PNG, swaps its PLTE chunk with the given palette and rewrites the chunk CRC
  private Image loadEncodedImage(String path, byte[] colorTable, int flags) {
    // Bit 2 skips loading and reuses the bytes left in resourceBytes by an earlier load. Otherwise
    // the PNG is read in full from the jar after measuring it, or from the packed file when the
    // jar has no such path.
    int scan = 0;

    if ((flags & 2) == 0) {
      if (openResource(path)) {
        int size;

        if ((size = measureResource(path)) == 0) {
          return null;
        }

        resourceBytes = new byte[size];
        inputStream = getClass().getResourceAsStream(path);
        int i = 0;

        try {
          // read may return fewer bytes than asked, so the offset advances by each count until
          // size bytes are in.
          for (; i < size; i += inputStream.read(resourceBytes, i, size - i)) {
          }
          inputStream.close();
        } catch (IOException ioe) {
          return null;
        }
      } else {
        if ((resourceBytes = loadResourceBytes(path)) == null) {
          return null;
        }
      }
    }

    int totalBytes = resourceBytes.length;
    int i = 0;
    int entries = 0;

    // Scans for the bytes "PLTE", stopping once four matches are counted; scan then points just past
    // the tag. entries is the big-endian 16-bit value in the two bytes before the current one, divided
    // by 3, so at the tag it is the palette entry count, e.g. length 768 gives 256 entries.
    for (scan = 0; scan < resourceBytes.length && i < 4; scan++) {
      if (scan > 1) {
        int lenLow = resourceBytes[scan - 1] & 0xff;
        int lenHigh = resourceBytes[scan - 2] << 8;
        int combined = lenLow + lenHigh;
        entries = combined / 3;
      }

      if (resourceBytes[scan] == 80) // 'P'
      {
        i++;
        scan++;
        if (resourceBytes[scan] == 76) // 'L'
        {
          i++;
          scan++;
          if (resourceBytes[scan] == 84) // 'T'
          {
            i++;
            scan++;
            if (resourceBytes[scan] == 69) // 'E'
            {
              i++;
            }
          }
        }
      }
    }

    // First byte of the palette data, just past the PLTE tag.
    int pltePos = scan;

    // Only min(colorTable.length, entries*3) bytes move, so a short table replaces just the leading
    // entries and the rest of the chunk keeps its bytes.
    int copyLen = min(colorTable.length, entries * 3);

    // Bit 8 copies the palette out into colorTable and returns no image.
    if ((flags & 8) != 0) {
      for (int pos = 0; pos < copyLen; pos++) {
        colorTable[pos] = resourceBytes[pltePos + pos];
      }

      return null;
    }

    for (int pos = 0; pos < copyLen; pos++) {
      resourceBytes[pltePos + pos] = colorTable[pos];
    }

    // PNG keeps a CRC over the chunk type and data right after the data, so after the swap it is
    // recomputed from the tag at pltePos-4 to the end of the palette and written big-endian; 256
    // entries put it at pltePos+768.
    long crc = computeCrc(resourceBytes, pltePos - 4, pltePos + entries * 3);
    int idx = pltePos + entries * 3;
    resourceBytes[idx + 0] = (byte) ((crc & 4278190080L) >> 24);
    resourceBytes[idx + 1] = (byte) ((crc & 16711680L) >> 16);
    resourceBytes[idx + 2] = (byte) ((crc & 65280L) >> 8);
    resourceBytes[idx + 3] = (byte) (crc & 255L);

    try {
      return Image.createImage(resourceBytes, 0, totalBytes);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns a resource's whole contents in an array sized by a first pass over it, or null when it
   * is missing or empty. If a read fails, the array comes back partly filled.
   */
  public final byte[] readResourceBytes(String resourceName) {
    int didread = -2;
    int totalbytes = 0;

    if (!openResourceStream(resourceName)) {
      return null;
    }

    byte[] resultbytes = new byte[resourceLength];

    try {
      while (didread != -1 & didread != 0) {
        didread = inputStream.read(resultbytes, totalbytes, resourceLength - totalbytes);

        if (didread != -1) {
          totalbytes += didread;
        }
      }
    } catch (IOException e) {
    }

    closeStream();
    return resultbytes;
  }

  /**
   * Prepares the shared reader: resets its positions and the text encoding, measures the resource,
   * then reopens it for readByte. A resource of zero bytes is treated like a missing one. Pair
   * each successful open with closeStream.
   */
  private boolean openResourceStream(String resourceName) {
    endOfStream = false;
    encoding = "ISO-LATIN-1";
    bytesBuffered = 0;
    bufferPos = 0;
    bufferBase = 0;
    inputStream = null;

    resourceLength = measureResource(resourceName);

    if (resourceLength == 0) {
      return false;
    }

    inputStream = getClass().getResourceAsStream(resourceName);

    if (inputStream == null) {
      return false;
    }

    readBuffer = null;
    readBuffer = new byte[bufferSize];

    if (inputStream == null) {
      return false;
    }

    return true;
  }

  /**
   * Closes the stream and clears the reader state so the next open starts at position 0; the
   * encoding is left for the next openResourceStream to reset.
   */
  private void closeStream() {
    try {
      inputStream.close();
      endOfStream = false;
    } catch (IOException e) {
    }

    endOfStream = false;
    readBuffer = null;
    bufferPos = 0;
    bytesBuffered = 0;
    bufferBase = 0;
    System.gc();
  }

  /**
   * Returns the next byte as a signed value, or -1 at end of stream, or 0 on an I/O error.
   * bufferBase is the stream position where the current chunk starts plus bufferSize, so
   * bufferPos - bufferBase + bufferSize - 1 is the 0-based index into the current chunk.
   */
  private int readByte() {
    // A data byte 0xFF comes back as -1 and 0x00 as 0, the same values used for end of stream and
    // errors. With bufferSize 1024 and a first read of 500 bytes, bufferBase becomes 1024 and
    // bufferPos 1 maps to index 0; the refill at bufferPos 501 sets bufferBase to 1524, again
    // mapping to index 0.
    bufferPos += 1;

    if (bufferPos > bytesBuffered) {
      int read;

      try {
        read = inputStream.read(readBuffer);

        if (read == -1 || read == 0) {
          return -1;
        }
      } catch (Exception e) {
        return 0;
      }

      bufferBase = bytesBuffered + bufferSize;
      bytesBuffered += read;
    }

    return readBuffer[bufferPos - bufferBase + bufferSize - 1];
  }

  /**
   * Reads a text resource line by line, wrapping each line to maxWidth into buffer from lineOffset
   * on. When the wrapped line number reaches targetLine it stops and returns token elementIndex of
   * that line split on '#', or the whole line for -1; otherwise it fills buffer to the end of the
   * resource and returns "". buffer must hold every wrapped line.
   */
  public final String wrapText(String resourceName, int targetLine, int elementIndex, String[] buffer, int lineOffset, int maxWidth) {
    int line = lineOffset;
    String currentLine = null;
    int lineCounter = 0;
    boolean aboutPage = false;

    // indexOf must be above 0, so a name starting with about does not count.
    if (resourceName.indexOf("about") > 0) {
      aboutPage = true;
    }

    openResourceStream(resourceName);

    // A line is kept unless end of stream came before any of its bytes, so a last line with no
    // newline after it is kept too.
    while (!endOfStream) {
      String rawLine = readLine();
      lineCounter += 1;

      if (lineCounter == 6 && aboutPage) {
        // On about pages the sixth line gets the MIDlet-Version property appended.
        rawLine = rawLine + canvas.mainProgram.getAppProperty("MIDlet-Version");
      }

      // readLine sets endOfStream only when it got no bytes, so this skips just that empty read.
      if (endOfStream) {
        continue;
      }

      String workingLine = rawLine;

      // wrapLine returns a prefix that fits; the rest is wrapped again until it fits, each piece
      // taking one buffer line.
      while (getStringWidth(workingLine) > maxWidth) {
        buffer[line] = wrapLine(workingLine, maxWidth);
        workingLine = workingLine.substring(buffer[line].length(), workingLine.length());
        line += 1;
      }

      buffer[line] = workingLine;

      // lineCount is set to the line reached here; when the loop ends instead, it is one past the
      // last line written.
      if (targetLine == line) {
        closeStream();
        lineCount = line;
        return getToken(buffer[line], elementIndex, '#');
      }

      line += 1;
    }

    closeStream();
    lineCount = line;

    return "";
  }

  /**
   * Reads one line of at most 2048 bytes through readByte.
   */
  private String readLine() {
    byte[] lineBuffer = new byte[2048];
    int idx = 0;
    int readByteResult = -2;
    char currentChar = 0;

    // A line stops at CR or LF. The LF after a CR is thrown away, so CRLF counts as one break.
    while (currentChar != '\n' && currentChar != '\r' && readByteResult != -1 && readByteResult != 0) {
      readByteResult = readByte();

      if (readByteResult == -1 || readByteResult == 0) {
        // End of stream is flagged only when the line got no bytes.
        endOfStream = idx == 0;
      }

      currentChar = (char) (byte) readByteResult;

      if (currentChar != '\n' && currentChar != '\r' && readByteResult != -1 && readByteResult != 0) {
        lineBuffer[idx] = (byte) readByteResult;
        idx += 1;
      }
    }

    // After a CR the next byte is read; if it is not LF, bufferPos steps back so it is read again.
    if (currentChar == '\r' && readByte() != '\n') {
      bufferPos -= 1;
    }
    String resultLine;

    try {
      // A UTF-8 byte order mark (EF BB BF) switches the reader to UTF-8 for the rest of the
      // resource and is left out of the text. Without it, lines use the platform's default
      // encoding.
      if (lineBuffer[0] == -17 && lineBuffer[1] == -69 && lineBuffer[2] == -65) {
        encoding = "UTF8";
        resultLine = new String(lineBuffer, 3, idx - 3, encoding);
      } else if (encoding.equals("UTF8")) {
        resultLine = new String(lineBuffer, 0, idx, "UTF8");
      } else {
        resultLine = new String(lineBuffer, 0, idx);
      }
    } catch (UnsupportedEncodingException e) {
      // Falls back to the default encoding if UTF-8 is not supported.
      resultLine = new String(lineBuffer, 0, idx);
    }

    return resultLine;
  }

  /**
   * Returns the index-th token of text split on separator, counting from 1; 0 or an index past the
   * last token gives "", and -1 gives the whole text. getToken("a#bc#d", 2, '#') stops at the '#'
   * at position 4 and returns "bc". The last token ends at the final character, so a trailing
   * separator stays in it: getToken("ab#", 1, '#') gives "ab#".
   */
  public static String getToken(String text, int index, char separator) {
    String result = "";
    int tokenIndex = 0;
    int lastIndex = 0;

    if (index == -1) {
      return text;
    }

    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);

      if (c == separator || i == text.length() - 1) {
        tokenIndex++;

        if (index == tokenIndex) {
          if (i == text.length() - 1) {
            result = text.substring(lastIndex, i + 1);
          } else {
            result = text.substring(lastIndex, i);
          }

          return result;
        }

        lastIndex = i + 1;
      }
    }

    return result;
  }

  /**
   * Returns the longest prefix ending just after a space or period whose text before that break
   * fits maxWidth, or the whole line if every such prefix fits. With room for "hello world" but
   * not "hello world agai", the line "hello world again" gives "hello world " with its trailing
   * space.
   */
  private String wrapLine(String line, int maxWidth) {
    int lastBreak = 0;

    for (int pos = 0; pos < line.length(); pos++) {
      char c = line.charAt(pos);

      if (c == ' ' || c == '.' || pos == line.length() - 1) {
        String segment = line.substring(0, pos);

        if (this.getStringWidth(segment) > maxWidth) {
          // If even the first segment is too wide, lastBreak is still 0 and one character is returned. The
          // caller always advances, so it never loops forever.
          return line.substring(0, lastBreak + 1);
        }

        lastBreak = pos;
      }
    }

    return line;
  }

  /**
   * Bitmap fonts sum each glyph's width plus letterSpacing, using the plain letter's width for
   * accented ones, which is how far drawCustomString moves the pen. Native fonts measure
   * themselves.
   */
  public final int getStringWidth(String text) {
    if (fonts[currentFont] == null) {
      int width = 0;
      int length = text.length();
      int i = 0;

      while (i < length) {
        int ch = text.charAt(i);
        int code = stripAccent(ch);
        int idx = code - 32;
        width += charWidths[currentFont][idx] + letterSpacing;
        i++;
      }

      return width;
    }

    return fonts[currentFont].stringWidth(text);
  }

  /**
   * Saves the current clip in the ring; pair each call with popClip.
   */
  public final void pushClip() {
    savedClipX[clipStackDepth] = graphics.getClipX();
    savedClipY[clipStackDepth] = graphics.getClipY();
    savedClipWidth[clipStackDepth] = graphics.getClipWidth();
    savedClipHeight[clipStackDepth] = graphics.getClipHeight();
    clipStackDepth = clipStackDepth + 1;

    if (clipStackDepth > 5) {
      clipStackDepth = 0;
    }
  }

  /**
   * Restores the most recently saved clip; popping with nothing saved wraps to slot 5.
   */
  public final void popClip() {
    clipStackDepth = clipStackDepth - 1;

    if (clipStackDepth < 0) {
      clipStackDepth = 5;
    }

    graphics.setClip(savedClipX[clipStackDepth], savedClipY[clipStackDepth], savedClipWidth[clipStackDepth], savedClipHeight[clipStackDepth]);
  }

  /**
   * Packs 0-255 channels into 0xRRGGBB, e.g. (255, 128, 0) gives 0xFF8000. A channel above 255
   * spills into the next one.
   */
  public static int packRgb(int r, int g, int b) {
    return b + (g << 8) + (r << 8 << 8);
  }

  /**
   * Splits a color into the red, green and blue fields. Any alpha byte ends up in red before the
   * mask, which drops it.
   */
  public final void unpackRgb(int rgb) {
    red = rgb >> 8 >> 8;
    int rest = rgb - (red << 8 << 8);
    green = rest >> 8;
    blue = rest - (green << 8);
    red &= 255;
    green &= 255;
    blue &= 255;
  }

  /**
   * Returns 0..bound-1. Integer.MIN_VALUE stays negative after negation, so on rare calls the
   * result can be negative.
   */
  public final int randomInt(int bound) {
    int rnd = random.nextInt();
    if (rnd < 0) {
      rnd = -rnd;
    }
    return rnd % bound;
  }

  // Record Store
  public final void openRecordStore(String name) {
    // Opens the store, creating it if missing. Failures are ignored, leaving recordStore as it
    // was.
    try {
      recordStore = RecordStore.openRecordStore(name, true);
    } catch (Exception ex) {
    }
  }

  /**
   * Appends the string's bytes, in the platform's default encoding, as a new record. Failures such
   * as having no open store are ignored.
   */
  public final void addRecord(String record) {
    byte data[] = record.getBytes();
    try {
      // add a new record
      recordStore.addRecord(data, 0, data.length);
    } catch (Exception ex) {
    }
  }

  /**
   * Turns each byte into the char of the same value from 0 to 255. Any failure, such as a bad id
   * or no open store, returns the text "null", which a caller cannot tell apart from a record
   * holding that text.
   */
  public final String getRecord(int recordId) {
    String output = "";
    byte data[] = null;
    try {
      data = recordStore.getRecord(recordId);

      for (int k = 0; k < data.length; k++) {
        output = output + (char) (data[k] & 0xff);

      }

    } catch (Exception ex) {
      return "null";
    }

    return output;
  }

  /**
   * Errors such as a missing store are ignored.
   */
  public final void deleteRecordStore(String name) {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception ex) {
    }
  }

  public final void closeRecordStore() {
    try {
      recordStore.closeRecordStore();
    } catch (Exception ex) {
    }
  }
}

/*
 * Wraps an MIDP Image as a drawable sprite: a whole image, a rectangular sub-frame of a parent's
 * image, or a copy tagged with a flip transform. Images come from bytes supplied by Rng or from
 * the jar, optionally shared through the static cache or recolored by rewriting the PNG palette
 * and its CRC before decoding. Callers set offsets with alignTo or translate, then draw;
 * sub-frames are drawn by clipping the full image to the frame rectangle.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite {

  /**
   * Filled only by the cached constructor, keyed by the path with "1" appended; nothing in this
   * class removes entries.
   */
  public static Hashtable cache = new Hashtable();

  private Image image;

  public int width;

  public int height;

  public int offsetX;

  public int offsetY;

  /**
   * True for sub-frames: drawAligned then clips to width x height and shifts the image by
   * originX/originY, and alignTo leaves offsets alone.
   */
  private boolean clipped = false;

  private int originX;

  private int originY;

  private int transform;

  // Palette swap tables: for a flavor n, entry n holds the source colors
  // and entry n + 1 the colors that replace them.
  private static short[][][] colorMap = {
    {
      {44, 61, 124}, {72, 96, 184}, {95, 161, 223}
    },
    {
      {0, 109, 104}, {0, 164, 157}, {136, 201, 157}
    },
    {
      {44, 61, 124}, {72, 96, 184}, {95, 161, 223}
    },
    {
      {98, 29, 29}, {185, 52, 52}, {240, 90, 66}
    },
    {
      {255, 84, 0}, {255, 143, 53}, {255, 244, 104}, {10, 140, 108}, {39, 197, 158},
      {119, 245, 214}
    },
    {
      {10, 140, 108}, {39, 197, 158}, {119, 245, 214}, {255, 84, 0}, {255, 143, 53},
      {255, 244, 104}
    },
    {
      {255, 84, 0}, {255, 143, 53}, {255, 244, 104}, {114, 80, 214}, {156, 109, 243},
      {235, 211, 253}
    },
    {
      {114, 80, 214}, {156, 109, 243}, {235, 211, 253}, {255, 84, 0}, {255, 143, 53},
      {255, 244, 104}
    },
    {
      {228, 239, 96}, {153, 204, 51}, {137, 224, 72}, {166, 213, 134}, {107, 191, 79},
      {33, 167, 140}, {70, 135, 26}, {53, 96, 43}
    },
    {
      {167, 70, 108}, {144, 70, 73}, {157, 111, 90}, {179, 129, 157}, {141, 106, 118},
      {80, 82, 155}, {109, 56, 67}, {95, 32, 82}
    },
    {
      {148, 162, 171}, {116, 132, 142}, {102, 147, 121}, {70, 91, 72}, {208, 223, 224}
    },
    {
      {29, 76, 130}, {0, 39, 109}, {0, 78, 83}, {0, 0, 45}, {93, 152, 166}
    },
    {
      {228, 239, 96}, {153, 204, 51}, {137, 224, 72}, {166, 213, 134}, {107, 191, 79},
      {33, 167, 140}, {70, 135, 26}, {53, 96, 43}
    },
    {
      {131, 133, 54}, {89, 114, 29}, {80, 125, 40}, {116, 149, 94}, {94, 138, 64},
      {23, 117, 98}, {49, 94, 18}, {37, 67, 30}
    }
  };

  /**
   * Picks cell (frameX, frameY) of a frameW x frameH grid inside the parent's area; e.g. frameX 2,
   * frameW 16 on a parent at originX 0 gives originX 32. Offsets start at 0, not copied.
   */
  public ImageSprite(ImageSprite parent, int frameX, int frameY, int frameW, int frameH) {
    this.image = parent.image;
    this.width = frameW;
    this.height = frameH;
    this.originX = (frameX * frameW) + parent.originX;
    this.originY = (frameY * frameH) + parent.originY;
    this.clipped = true;
  }

  public ImageSprite(ImageSprite parent, int trans) {
    this.image = parent.image;
    this.width = parent.width;
    this.height = parent.height;
    this.offsetX = parent.offsetX;
    this.offsetY = parent.offsetY;
    this.originX = parent.originX;
    this.originY = parent.originY;
    this.clipped = parent.clipped;
    this.transform = trans;
  }

  public ImageSprite(String resourcePath) {
    if (this.image == null) {
      this.image = loadImage(resourcePath);
    }
    this.width = this.image.getWidth();
    this.height = this.image.getHeight();
    this.clipped = false;
  }

  /**
   * The boolean is not read; every sprite built with the same path here shares one decoded Image.
   */
  public ImageSprite(String resourcePath, boolean cached) {
    String key = resourcePath + 1;
    this.image = (Image) cache.get(key);
    if (this.image == null) {
      this.image = loadImage(resourcePath);
      cache.put(key, this.image);
    }
    this.width = this.image.getWidth();
    this.height = this.image.getHeight();
    this.clipped = false;
  }

  /**
   * Flavor 1 loads the image unchanged, -1 greyscales the palette, and other values use the
   * colorMap pair at flavor and flavor + 1; the result is not cached.
   */
  public ImageSprite(String resourcePath, int flavor) {
    if (this.image == null) {
      if (flavor != 1) {
        this.image = loadRecoloredImage(resourcePath, flavor);
      } else {
        this.image = loadImage(resourcePath);
      }
    }
    this.width = this.image.getWidth();
    this.height = this.image.getHeight();
  }

  /**
   * Sets offsets from Graphics anchor bits (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32
   * BOTTOM) within a refX by refY span; e.g. width 20, refX 100 gives offsetX 80 for RIGHT and 40
   * for HCENTER. LEFT and TOP keep the old offset.
   */
  public final void alignTo(int flags, int refX, int refY) {
    if (this.clipped) {
      return;
    }
    // 13 keeps bits 1, 4 and 8 (horizontal); 0x32, which is 50, keeps 2, 16 and 32 (vertical).
    int hAlign = flags & 13;
    int vAlign = flags & 0x32;
    if (this.transform == 1) {
      // Mirror flip
      if ((hAlign & 4) != 0) {
        hAlign = 8; // LEFT-aligned -> RIGHT
      } else if ((hAlign & 8) != 0) {
        hAlign = 4; // RIGHT-aligned -> LEFT
      }
    } else if (this.transform == 2) {
      // Vertical flip
      if ((vAlign & 16) != 0) {
        vAlign = 32; // TOP-aligned -> BOTTOM
      } else if ((vAlign & 32) != 0) {
        vAlign = 16; // BOTTOM-aligned -> TOP
      }
    }
    int anchor = hAlign | vAlign;
    // Horizontal alignment
    if ((anchor & 8) != 0) {
      this.offsetX = refX - this.width; // RIGHT anchor
    } else if ((anchor & 1) != 0) {
      this.offsetX = (refX - this.width) >> 1; // Center horizontally
    }
    // Vertical alignment
    if ((anchor & 32) != 0) {
      this.offsetY = refY - this.height; // BOTTOM anchor
    } else if ((anchor & 2) != 0) {
      this.offsetY = (refY - this.height) >> 1; // Center vertically
    }
  }

  public final void translate(int dx, int dy) {
    this.offsetX += dx;
    this.offsetY += dy;
  }

  public final void draw(Graphics g, int x, int y) {
    drawAligned(g, x, y, 20);
  }

  public final void drawAligned(Graphics g, int x, int y, int anchor) {
    // drawImage is called with anchor 0, which MIDP treats as TOP | LEFT, so the anchor is applied
    // by hand; e.g. width 16 with HCENTER moves x left by 8.
    if (this.clipped) {
      // Clipped: only render the sub-frame region
      if ((anchor & 8) != 0) {
        x -= this.width; // RIGHT
      } else if ((anchor & 1) != 0) {
        x -= this.width / 2; // HCENTER
      }
      if ((anchor & 32) != 0) {
        y -= this.height; // BOTTOM
      } else if ((anchor & 2) != 0) {
        y -= this.height / 2; // VCENTER
      }
      // Save and set clip rect
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipW = g.getClipWidth();
      int oldClipH = g.getClipHeight();
      // Shifting the whole image by originX/originY puts the frame's corner at drawX, drawY; with
      // originX 32 and drawX 100 the image starts at 68 and only columns 32 to 47 show through the
      // clip.
      int drawX = x + this.offsetX;
      int drawY = y + this.offsetY;
      // clipRect intersects with the existing clip, which is why the previous rectangle must be
      // put back afterwards.
      g.clipRect(drawX, drawY, this.width, this.height);
      // Draw with sub-frame origin offset
      g.drawImage(this.image, drawX - this.originX, drawY - this.originY, 0);
      // Restore original clip rect
      g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    } else {
      g.drawImage(this.image, x + this.offsetX, y + this.offsetY, anchor);
    }
  }

  /**
   * Convert a PNG to greyscale or remap colors using a palette list. Works by rewriting the
   * entries of the PLTE chunk and recomputing its CRC.
   */
  private static void recolorPng(byte[] data, int flavor) {
    try {
      // Find PLTE chunk
      int plteOffset = 0;
      int crc = -1; // Initial CRC value (0xFFFFFFFF)
      // Takes the first P L T E byte run; with none, plteOffset stays 0 and the length read at
      // plteOffset - 4 throws before any byte is written.
      for (int i = 0; i < data.length - 3; i++) {
        if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) { // "PLTE"
          plteOffset = i;
          break;
        }
      }
      // Include chunk name in CRC
      for (int i = 0; i < 4; i++) {
        crc = crcUpdate(data[plteOffset + i], crc);
      }
      // Read palette length (big-endian)
      int plteLen = (data[plteOffset - 4] & 255) << 24 | (data[plteOffset - 3] & 255) << 16
          | (data[plteOffset - 2] & 255) << 8 | data[plteOffset - 1] & 255;
      // Remap or greyscale each palette entry
      for (int s = 0; s < plteLen; s += 3) {
        // Palette entries are three bytes R, G, B after the 4-byte chunk type, so entry s / 3
        // starts at plteOffset + 4 + s.
        int r = data[plteOffset + 4 + s] & 255;
        int g = data[plteOffset + 4 + s + 1] & 255;
        int b = data[plteOffset + 4 + s + 2] & 255;
        // The first matching source color is replaced by the color at the same index in the next
        // table; unlisted colors keep their value.
        if (flavor != -1) {
          short[][] mapIn = ImageSprite.colorMap[flavor];
          short[][] mapOut = ImageSprite.colorMap[flavor + 1];
          for (int j = 0; j < mapIn.length; j++) {
            if (mapIn[j][0] == r && mapIn[j][1] == g && mapIn[j][2] == b) {
              data[plteOffset + 4 + s] = (byte) mapOut[j][0];
              data[plteOffset + 4 + s + 1] = (byte) mapOut[j][1];
              data[plteOffset + 4 + s + 2] = (byte) mapOut[j][2];
              break;
            }
          }
        } else {
          // Integer mean of the channels, e.g. (90, 120, 150) becomes 120 in all three.
          r = g = b = (r + g + b) / 3;
          data[plteOffset + 4 + s] = (byte) r;
          data[plteOffset + 4 + s + 1] = (byte) g;
          data[plteOffset + 4 + s + 2] = (byte) b;
        }
        crc = crcUpdate(data[plteOffset + 4 + s], crc);
        crc = crcUpdate(data[plteOffset + 4 + s + 1], crc);
        crc = crcUpdate(data[plteOffset + 4 + s + 2], crc);
      }
      // Recompute and patch CRC
      crc = ~crc;
      int crcOff = plteOffset + 4 + plteLen;
      data[crcOff] = (byte) (crc >> 24);
      data[crcOff + 1] = (byte) (crc >> 16);
      data[crcOff + 2] = (byte) (crc >> 8);
      data[crcOff + 3] = (byte) crc;
    } catch (Exception e) {
      // No usable PLTE chunk: leave the data as it is
    }
  }

  /**
   * Advances a reflected CRC-32 by one byte, one bit per step without a lookup table; the caller
   * seeds and inverts it.
   */
  private static int crcUpdate(byte b, int crc) {
    crc ^= b & 255;
    for (int j = 0; j < 8; j++) {
      if ((crc & 1) != 0) {
        crc = crc >>> 1 ^ -306674912; // Polynomial 0xEDB88320
      } else {
        crc >>>= 1;
      }
    }
    return crc;
  }

  /**
   * Bytes from Rng.getResource take priority; only when it returns null is /<path>.png read from
   * the jar. Failures are rethrown naming the path.
   */
  private static Image loadImage(String resourcePath) {
    byte[] data = null;
    try {
      Image img;
      if ((data = Rng.getResource(resourcePath + ".png")) == null) {
        img = Image.createImage("/" + resourcePath + ".png");
      } else {
        img = Image.createImage(data, 0, data.length);
      }
      return img;
    } catch (Exception e) {
      throw new RuntimeException(new StringBuffer().append(resourcePath).append(": ").append(e).toString());
    }
  }

  private static Image loadRecoloredImage(String resourcePath, int flavor) {
    byte[] data = null;
    try {
      if ((data = Rng.getResource(resourcePath + ".png")) == null) {
        data = Rng.loadImage(resourcePath);
      }
      if (data == null) {
        throw new RuntimeException("not found"); // named with the path by the catch below
      }
      // recolorPng writes into the array it gets, so working on a copy leaves the array returned
      // by Rng as it was.
      byte[] copy = new byte[data.length];
      System.arraycopy(data, 0, copy, 0, data.length);
      recolorPng(copy, flavor);
      data = copy;
    } catch (Exception e) {
      throw new RuntimeException(new StringBuffer().append(resourcePath).append(": ").append(e).toString());
    }
    // This runs outside the try, so a decoding failure here is not prefixed with the path.
    return Image.createImage(data, 0, data.length);
  }
}

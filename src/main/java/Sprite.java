import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one PNG. The frame table (u16 count, then x, y, w, h per frame) is read from the
 * sprite's path, the image from the same path with ".png".
 */
final class Sprite {
  short[] frameSizes;
  private short[] frameOrigins;
  private String path;
  private Image image;
  private int offsetX;
  private int offsetY;

  void load(String path) {
    this.path = path;
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
    int count = GameCanvas.readUnsignedShortValue(in);
    // Two shorts per frame: x, y in frameOrigins and w, h in frameSizes.
    frameOrigins = new short[count << 1];
    frameSizes = new short[count << 1];
    for (int i = 0; i < count << 1; i += 2) {
      frameOrigins[i] = GameCanvas.readShortValue(in);
      frameOrigins[i + 1] = GameCanvas.readShortValue(in);
      frameSizes[i] = GameCanvas.readShortValue(in);
      frameSizes[i + 1] = GameCanvas.readShortValue(in);
    }
  }

  void setPosition(int x, int y) {
    offsetX = x;
    offsetY = y;
  }

  void prepare() {
    try {
      // drawFrame and setColor need this first. A failed load leaves image null.
      image = Image.createImage(path + ".png");
    } catch (Exception ex) {
      System.out.println("SpritePrepare Exception");
      ex.printStackTrace();
    }
  }

  /**
   * Gives every opaque pixel the colour rgb, keeping its alpha.
   */
  void setColor(int rgb) {
    int w = image.getWidth();
    int h = image.getHeight();
    int[] pixels = new int[w * h];
    image.getRGB(pixels, 0, w, 0, 0, w, h);
    for (int i = 0; i < pixels.length; ++i) {
      if ((pixels[i] & 0xff000000) != 0)
        pixels[i] = (pixels[i] & 0xff000000) | (rgb & 0xffffff);
    }
    image = Image.createRGBImage(pixels, w, h, true);
  }

  void drawFrame(Graphics g, int frame, int x, int y, int transform) {
    int f = frame << 1;
    // Anchor 20 is TOP | LEFT, so x and y give the frame's top-left corner.
    g.drawRegion(image, frameOrigins[f], frameOrigins[f + 1], frameSizes[f], frameSizes[f + 1], transform,
        x + offsetX, y + offsetY, 20);
  }
}

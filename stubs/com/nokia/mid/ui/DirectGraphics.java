/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: flipped drawing through
 * MIDP 2.0 drawRegion, and pixel reads from the image that the Graphics draws into (the getImage of
 * MicroEmulator's DisplayGraphics, called by name: the emulator's window loads MIDlet classes, and
 * a copy of that interface, in a class loader of their own).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
  public static final int FLIP_HORIZONTAL = 8192;

  public static final int FLIP_VERTICAL = 16384;

  private final Graphics g;

  /** The image that g draws into, found on the first getPixels. */
  private Image target;

  DirectGraphics(Graphics g)
  {
    this.g = g;
  }

  public void drawImage(Image img, int x, int y, int anchor, int manipulation)
  {
    int transform = Sprite.TRANS_NONE;
    boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
    boolean v = (manipulation & FLIP_VERTICAL) != 0;
    // Rotation bits are ignored; Nokia's applies them.
    if (h && v)
    {
      transform = Sprite.TRANS_ROT180;
    } else if (h)
    {
      transform = Sprite.TRANS_MIRROR;
    } else if (v)
    {
      transform = Sprite.TRANS_MIRROR_ROT180;
    }
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
  }

  /**
   * Reads w x h pixels at x, y of the target image in format 4444 (ARGB, 4 bits each), the only
   * format the game asks for.
   */
  public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
      int height, int format)
  {
    if (target == null)
    {
      try
      {
        target = (Image) g.getClass().getMethod("getImage").invoke(g);
      } catch (Exception e)
      {
        throw new RuntimeException(e.toString());
      }
    }
    // format is ignored; Nokia's honours other formats.
    int[] argb = new int[width * height];
    target.getRGB(argb, 0, width, x, y, width, height);
    for (int row = 0; row < height; row++)
    {
      for (int col = 0; col < width; col++)
      {
        int c = argb[row * width + col];
        pixels[offset + row * scanlength + col] = (short) (((c >>> 16) & 0xF000)
            | ((c >>> 12) & 0x0F00) | ((c >>> 8) & 0x00F0) | ((c >>> 4) & 0x000F));
      }
    }
  }
}

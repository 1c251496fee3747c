/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves, on MicroEmulator's
 * MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
  public static DirectGraphics getDirectGraphics(Graphics g)
  {
    return new DirectGraphics(g);
  }

  /**
   * A mutable image filled with argb. MicroEmulator's mutable images have no alpha, so only the
   * RGB part is used.
   */
  public static Image createImage(int width, int height, int argb)
  {
    Image image = Image.createImage(width, height);
    Graphics g = image.getGraphics();
    g.setColor(argb & 0xFFFFFF);
    g.fillRect(0, 0, width, height);
    return image;
  }
}

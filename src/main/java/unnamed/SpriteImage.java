/*
 * Holds an image with its width and height, cached at load or creation.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteImage
{
  public Image image;

  public int width;

  public int height;  
}

package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * Tests single pixels of a sprite.
 */
public final class PixelProbe
{
  /**
   * Static state: binding one probe changes what every probe instance reads.
   */
  public static DirectGraphics g;  
  public static short pixelData[]   = new short[1];
  public static int width;
  
  public PixelProbe()
  {
    super();    
  }
  
  /**
   * Binds the PixelProbe to a sprite
   */
  public final void bind(SpriteImage s, int type)
  {
    width = s.width;
    g = DirectUtils.getDirectGraphics(s.image.getGraphics());
  }
  
  /**
   * Returns 1 if the pixel at x,y of the bound sprite has a non-zero colour,
   * else 0.
   */
  public final int hasPixel(int x, int y)
  {   
    // Reads one pixel in 4444 format, and the mask ignores the top 4 alpha bits. A fully
    // transparent pixel with colour bits set therefore counts as a hit.
    g.getPixels(pixelData, 0, width, x, y, 1, 1, 4444);
    
    if ((pixelData[0] & 0xFFF) != 0)
    {
      return 1;            
    }    
    
    return 0;
  }
}

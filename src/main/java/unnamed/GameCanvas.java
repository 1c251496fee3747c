/*
 * Runs the game loop on a full-screen canvas and gives the game its drawing, camera, sound, input
 * and resource helpers. One shared instance builds the LemmingsGame world, and startThread begins
 * run. For each screen, run passes the canvas to world.attachCanvas, repaints at about fps frames
 * per second until frameDone is set, and then calls tickScreen. Once exitRequested is set, run
 * quits the MIDlet. Each repaint stores the platform Graphics and calls paintScreen, and the draw
 * helpers here turn world positions into screen ones with cameraX/cameraY and offsetX/offsetY. Key
 * events fill keyState, which is sampled once per frame into held and newly-pressed flags, and
 * sounds are queued by id and started at most one per frame.
 */
package unnamed;

import MILE.MILEENTRY;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
  /**
   * Created when the class loads, so the world exists before startApp starts the thread.
   */
  public static GameCanvas instance = new GameCanvas();
  
  private volatile Thread thread = null;

  public LemmingsGame world;

  /**
   * Checked only after a screen finishes, so a non-zero value also needs frameDone set before run
   * reaches MILEENTRY.quit.
   */
  public int exitRequested = 0;

  /**
   * Cleared at the start of each screen; a non-zero value ends the frame loop and sends run on to
   * tickScreen.
   */
  public int frameDone = 0;

  /**
   * Static; hideNotify sets it to 1 and showNotify to 0, and while it is 1 run draws no frames and
   * paint draws nothing.
   */
  public static int paused  = 0;
  /**
   * Must stay non-zero because it divides 1000; with 9 the spacing is 1000 / 9 = 111, so a frame
   * runs once at least 112 ms have passed.
   */
  public int fps   = 9;
  public int frameCount;
  /**
   * State of getRand's generator; each call replaces it.
   */
  public int seed  = 564356;

  public Graphics graphics       = null;

  /**
   * Physical drawing area, which drawSpriteClipped uses to cull regions.
   */
  public int      screenWidth    = 176;
  public int      screenHeight   = 208;

  /**
   * Added to every camera-relative draw; centerView sets both to half the unused screen space,
   * which is zero when the view fills the screen.
   */
  public int      offsetX        = 0;
  public int      offsetY        = 0;

  /**
   * Camera limits in world pixels: cameraX is kept within boundsLeft to boundsRight - viewWidth,
   * so boundsRight is the far edge of the world, not the last camera position.
   */
  public int      boundsRight    = 0;
  
  public int      boundsLeft     = 0;
  public int      viewWidth      = 176;

  /**
   * Same limits vertically: cameraY is kept within boundsTop to boundsBottom - viewHeight.
   */
  public int      boundsBottom   = 0;
  public int      boundsTop      = 0;
  public int      viewHeight     = 208;

  /**
   * World position of the view's top-left corner; drawSprite and drawSpriteCamera subtract it.
   */
  public int      cameraX        = 0;
  public int      cameraY        = 0;
  /**
   * While positive, updateCamera jitters the camera on each call and counts this down by one.
   */
  public int      shakeFrames    = 0;
  /**
   * Running estimate at two bytes per pixel; it only ever grows.
   */
  public int      imageBytes     = 0;
  
  /**
   * Slot id to play on the next frame, or -1 for none; a later queueSound overwrites an id not yet
   * played.
   */
  public int queuedSound = -1;

  /**
   * When non-zero, playQueuedSound starts nothing and instead counts frames in soundTimer; after
   * 21 such frames it stops every player and resets this to 0.
   */
  public int soundActive = 0;

  public int soundTimer  = 0;

  /**
   * When 0, queueSound drops every request.
   */
  public int soundEnabled = 1;
  
  public GameCanvas()
  {
    super();
    world = new LemmingsGame();    
  }

  public final void startThread()
  {
    thread = new Thread(this);    
    thread.start();  
  }
  
  public final void yieldCpu()
  {
    Thread.yield();
  }

  /**
   * Reloads the sounds that hideNotify released and lets frames draw again.
   */
  public final void showNotify()
  {
    loadSounds();
    paused = 0;
  }
  
  /**
   * Synchronized with playQueuedSound, so no sound starts while the players are being released.
   */
  public final synchronized void hideNotify()
  {
    paused = 1;

    // A playPhase of 0 becomes 1 when the canvas is hidden; other values are left alone.
    if (LemmingsGame.playPhase == 0) LemmingsGame.playPhase = 1;
    
    // destroy sound objects
    soundActive = 0;

    // Walks six slots, so world.soundSlots must hold at least six. A playing sound is stopped, its
    // data and player are dropped and the slot itself is nulled, which leaves all six empty until
    // showNotify refills 2, 3 and 4.
    for (int i = 0; i <6; i++) 
    {
      if (world.soundSlots[i] != null)
      {
        if (world.soundSlots[i].sound != null)
        {                
          if (world.soundSlots[i].sound.getState() == Sound.SOUND_PLAYING)
          {
            world.soundSlots[i].sound.stop();
          }
          world.soundSlots[i].data = null;
          world.soundSlots[i].sound.release();
          world.soundSlots[i].sound = null;
        } 
      }
      world.soundSlots[i] = null;
    }
    
    Thread.yield();    
    // Forgets held keys, so none stays down after the canvas is shown again.
    clearKeyStates();
  }
   
  public final void run()
  {
    long t1 = 0;
    long t2;
    
    try
    {
      // One-second delay before the first screen.
      Thread.sleep(1000);
    } catch (Exception e)
    {
    }       

    while (exitRequested == 0)
    {
      // Called at the start of every screen, before any of its frames.
      world.attachCanvas(this);

      frameDone = 0;

      // Spins with yields, rereading the clock on each pass; nothing in this loop sets frameDone,
      // so it ends only when code reached from the repaint or from another thread sets it.
      while (frameDone == 0)
      {
        yieldCpu();
        
        if (paused == 0)
        {
          t2 = System.currentTimeMillis();
  
          if ((t2 - t1) > (1000 / fps))
          {
            // Input is sampled once per frame, before painting, so pressedKeys stays fixed while
            // the frame is drawn.
            updateKeyStates();
            
            t1 = t2;
            repaint();
            // serviceRepaints waits until paint has run, so the frame is drawn before the sound
            // starts and before the sleep.
            serviceRepaints();
            
            playQueuedSound();                        
            
            // short pause between frames
            try
            { 
              Thread.sleep(20);
              yieldCpu();              
            } catch (Exception e)
            {
            }
            
            yieldCpu();
            
            // Counts drawn frames only; passes where too little time has elapsed are not counted.
            frameCount++;
          }
        }
      }
      
      // Runs once per finished screen, after its frame loop and before the exit check.
      LemmingsGame.tickScreen(this);
    }
    
    MILEENTRY.quit();
  }

  public final void paint(Graphics g)
  {
    if (paused == 0)
    {
      // Kept so that drawing helpers called during paintScreen use this frame's Graphics.
      graphics = g;
      LemmingsGame.paintScreen(this);
      System.gc();
    } else
    {
      yieldCpu();
    }
  }

  /**
   * Linear congruential step whose int product wraps modulo 2^32; seed can go negative and / and %
   * keep the sign, so results range from -32767 to 32767 and callers taking % can get negative
   * remainders.
   */
  public final int getRand()
  {
    seed = (seed * 1103515245) + 12345;
    return (seed / 65536) % 32768;
  }

  public final int abs(int v)
  {
    if (v < 0) return -v;
    return v;
  }

  /**
   * Makes the view fill the screen, so both offsets come out as (176 - 176) >> 1 = 0 with the
   * default sizes.
   */
  public final void centerView()
  {
    viewWidth = screenWidth;
    viewHeight = screenHeight;
    offsetX = (screenWidth - viewWidth) >> 1;
    offsetY = (screenHeight - viewHeight) >> 1;
  }

  public final void setBounds(int left, int top, int right, int bottom)
  {
    boundsLeft = left;
    boundsTop = top;
    boundsRight = right;
    boundsBottom = bottom;
  }

  /**
   * Centres the view on the target. Speed 1 jumps there. Speed 2 steps 16 px horizontally and 12
   * px vertically while more than 8 px off. Any other speed eases by one eighth of the gap. The
   * result is then shaken and clamped, first to the right/bottom limit and then to the left/top,
   * so the left/top limit wins when the world is smaller than the view.
   */
  public final void updateCamera(int targetX, int targetY, int speed)
  {
    int dx;
    int dy;

    dx = targetX - (viewWidth >> 1);

    if (speed == 1)
    {
      cameraX = dx;
    } else if (speed == 2)
    {
      // Because of the 8 px dead zone, a 16 px step can overshoot, and the camera settles anywhere
      // within 8 px of the target.
      if (abs(dx - cameraX) > 8)
      {
        if (dx > cameraX)
          cameraX += 16;
        else
          cameraX -= 16;
      }
    } else
    {
      // With viewWidth 176 and targetX 168, dx is 80; from cameraX 0 this gives (0 + 80) >> 3 =
      // 10, and the next call gives (70 + 80) >> 3 = 18. The shift rounds toward negative
      // infinity.
      cameraX = ((cameraX * 7) + dx) >> 3;
    }

    if (shakeFrames > 0)
    {
      // Shake is applied before clamping, so it never pushes the view past the bounds.
      cameraX -= (getRand() % 3) - 2;
    }

    if (cameraX > (boundsRight - viewWidth))
    {
      cameraX = boundsRight - viewWidth;
    }

    if (cameraX < boundsLeft)
    { 
      cameraX = boundsLeft;
    }

    dy = targetY - (viewHeight >> 1);

    if (speed == 1)
    {
      cameraY = dy;
    } else if (speed == 2)
    {
      if (abs(dy - cameraY) > 8)
      {
        if (dy > cameraY)
          cameraY += 12;
        else
          cameraY -= 12;
      }
    } else
    {
      cameraY = ((cameraY * 7) + dy) >> 3;
    }

    if (shakeFrames > 0)
    {
      cameraY -= (getRand() % 4) - 3;
    }

    if (cameraY > (boundsBottom - viewHeight))
    {
      cameraY = boundsBottom - viewHeight;
    }

    if (cameraY < boundsTop)
    {
      cameraY = boundsTop;
    }

    // One shake frame is used up per call, covering both axes.
    if (shakeFrames > 0) shakeFrames--;
  }

  /**
   * Returns b unchanged when it is already loaded, so callers can call this every time; otherwise
   * it returns a new image, or null if loading fails.
   */
  public final SpriteImage loadImage(SpriteImage b, String filename)
  {
    if (b != null) return b;
    SpriteImage i = new SpriteImage();

    // Load the image
    try
    {
      // The extension is appended here, so filename must not include it.
      i.image = Image.createImage(filename + ".png");
    } catch (Exception e)
    {
      System.out.println("Failed to load image: " + filename + ".png");
      e.printStackTrace();
      return null;
    }

    i.width = i.image.getWidth();
    i.height = i.image.getHeight();

    System.out.println("Loaded: " + filename + ".png " + i.width + "*"
        + i.height);

    // An estimate only; nothing subtracts from it when images are dropped.
    this.imageBytes += (i.width * i.height * 2);
    
    System.out.println("Total Image space used: " + imageBytes + " bytes");
    
    return i;
  }

  /**
   * Returns b when it already exists; otherwise makes a mutable w by h image filled with ARGB
   * value 0, which blitSprite and fillSpriteRect can draw into, or returns null on failure.
   */
  public final SpriteImage createSprite(SpriteImage b, int w, int h)
  {
    if (b != null) return b;
    SpriteImage i = new SpriteImage();

    // Create the image
    try
    {
      i.image = DirectUtils.createImage(w, h, 0);
    } catch (Exception e)
    {
      System.out.println("Failed to create sprite " + w + "*" + h);
      e.printStackTrace();
      return null;
    }

    i.width = i.image.getWidth();
    i.height = i.image.getHeight();

    this.imageBytes += (i.width * i.height * 2);

    System.out.println("Total Image space used: " + imageBytes + " bytes");

    return i;
  }

  public final SpriteImage keepImage(SpriteImage b)
  {
    return b;
  }
  
  /**
   * Copies the w by h region at sx,sy of src onto dest at dx,dy. The clip limits drawing to the
   * target rectangle, and src is offset so that the chosen region falls inside it. Any non-zero
   * trans flips src vertically.
   */
  public final void blitSprite(SpriteImage src, SpriteImage dest,
      int sx, int sy, int w, int h, int dx, int dy, int trans)
  {
    Graphics g = dest.image.getGraphics();
    
    g.setClip(dx,dy,w,h);
    g.clipRect(dx,dy,w,h);
    
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
  
    if (trans != 0)
    {
      // After a vertical flip, the region's top lies at src.height - sy - h in the flipped image;
      // with height 32, sy 0 and h 8 that is 24, so src is drawn at dy - 24.
      dg.drawImage(src.image,dx-sx, dy-(src.height-sy-h), Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
    } else
    {
      dg.drawImage(src.image,dx-sx, dy-sy, Graphics.LEFT | Graphics.TOP, 0);
    }            
  }

  /**
   * Converts world to screen coordinates and draws the whole image.
   */
  public final void drawSprite(SpriteImage b, int x, int y)
  {
    drawImage(b, offsetX + x - cameraX, offsetY + y - cameraY);
  }

  public final void drawSpriteCamera(SpriteImage b, int x, int y, int w, int h,
      int ox, int oy, int transform)
  {
    drawSpriteClipped(b, offsetX + x - cameraX, offsetY + y - cameraY, w, h,
        ox, oy, transform);
  }

  /**
   * Draws the w by h region at ox,oy of b at screen position x,y. Bit 1 of transform flips
   * horizontally and bit 2 vertically, and each flip moves the region origin into the flipped
   * image's frame.
   */
  public final void drawSpriteClipped(SpriteImage b, int x, int y, int w,
      int h, int ox, int oy, int transform)
  {
    int trans = 0;
    int skip = 0;

    if (graphics == null) return;

    DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
    
    if (b == null) return;
    if (b.image == null) return;
    if ((transform & 1) == 1)
    { 
      trans = DirectGraphics.FLIP_HORIZONTAL;      
      // With width 64, ox 16 and w 16, the region in the mirrored image starts at 64 - 16 - 16 =
      // 32.
      ox = b.width - ox - w;   
    }
    if ((transform & 2) == 2) 
    {
      trans |= DirectGraphics.FLIP_VERTICAL;
      oy = b.height - oy - h;
    }  
       
    // draw only if a corner lies on the screen
    if (x >= 0 && x < screenWidth && y >= 0 && y < screenHeight)
      skip |= 1;

    if (x + w >= 0 && x + w < screenWidth && y + h >= 0 && y + h < screenHeight)
      skip |= 1;

    if (x >= 0 && x < screenWidth && y + h >= 0 && y + h < screenHeight) skip |= 1;

    if (x + w >= 0 && x + w < screenWidth && y >= 0 && y < screenHeight)
      skip |= 1;

    // skip is 1 once any corner (x or x + w, with y or y + h) lies on screen; a region whose four
    // corners are all off screen is not drawn even if it crosses the screen.
    if (skip == 0) return;
    
    graphics.setClip(x, y, w, h);
    graphics.clipRect(x, y, w, h);
    
    // Flipped draws go through DirectGraphics, because Graphics.drawImage has no flip option.
    if (trans != 0)
    {
      dg.drawImage(b.image,x - ox, y - oy, Graphics.LEFT | Graphics.TOP, trans);
    } else
    {
      graphics.drawImage(b.image,x - ox, y - oy, Graphics.LEFT | Graphics.TOP);
    }        
  }

  /**
   * Uses screen coordinates with no camera or offset, and clips to the image's own size.
   */
  public final void drawImage(SpriteImage b, int x, int y)
  {
    if (b == null) return;
    if (b.image == null) return;
    if (graphics == null) return;

    graphics.setClip(x, y, b.width, b.height);
    graphics.clipRect(x, y, b.width, b.height);
    graphics.drawImage(b.image, x, y, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Paints into the sprite's own image, so b must be mutable, such as one from createSprite;
   * Image.getGraphics throws on immutable images like those from loadImage, and this method does
   * not catch that.
   */
  public final void fillSpriteRect(SpriteImage b, int x, int y, int w, int h,
      int color)
  {
    if (b == null) return;
    if (b.image == null) return;

    Graphics g = b.image.getGraphics();
    g.setClip(0, 0, b.width, b.height);
    g.clipRect(0, 0, b.width, b.height);
    g.setColor(color);
    g.fillRect(x, y, w, h);
  }

  /**
   * Screen coordinates, with no camera or offset applied.
   */
  public final void fillRect(int x, int y, int w, int h, int color)
  {
    if (graphics == null) return;

    graphics.setClip(x, y, w, h);
    graphics.clipRect(x, y, w, h);
    graphics.setColor(color);
    graphics.fillRect(x, y, w, h);
  }

  /**
   * Draws a frame straight away, outside run's timing, unless the canvas is paused.
   */
  public final void refreshScreen()
  {
    if (paused == 0)
    {
      repaint();
      serviceRepaints();
    }
    
    yieldCpu();
  }

  /**
   * Fills only slots 2, 3 and 4; other slots keep whatever they held.
   */
  public final void loadSounds()
  {   
    world.soundSlots[2] = loadSound(2, "/sound/LETSGO.WAV");
    yieldCpu();
    world.soundSlots[3] = loadSound(3, "/sound/YIPPEE.WAV");
    yieldCpu();
    world.soundSlots[4] = loadSound(4, "/sound/OHNO.WAV");
    yieldCpu();
  }  
  
  /**
   * Reads at most 12000 bytes. Longer files are cut short.
   */
  public final SoundSlot loadSound(int id, String fileName)
  {
    try
    {
      InputStream inputStream = getClass().getResourceAsStream(fileName);                						
      
      // Reuses the slot object when present, but always gives it a fresh 12000-byte buffer
      // whatever the file's length.
      if (world.soundSlots[id] == null) world.soundSlots[id] = new SoundSlot();                        
      world.soundSlots[id].data = null;
      world.soundSlots[id].data = new byte[12000];            				      
      
      int n = 0, r = 0;
      while (n < 12000 && (r = inputStream.read(world.soundSlots[id].data, n, 12000 - n)) > 0) n += r;
      
      // The player is built from the buffer and then initialised again from the same buffer.
      world.soundSlots[id].sound = 
        new Sound(world.soundSlots[id].data,Sound.FORMAT_WAV);
		  world.soundSlots[id].sound.init(
		    world.soundSlots[id].data,Sound.FORMAT_WAV);
		
      inputStream.close();
    } catch (Exception e)
    {
      // If the read fails after the slot is made, that slot is still returned, without a player
      // built from this file.
      System.out.println("Failed to load  " + fileName);
    }        
    
    return world.soundSlots[id]; 
  }
  
  /**
   * Only one id is held, so the latest call before a frame wins.
   */
  public final void queueSound(int sound)
  {
    if (this.soundEnabled == 0) return; 
    
    queuedSound = sound;
  }
  
  /**
   * Called once per frame from run.
   */
  public final synchronized void playQueuedSound()
  {
    if (soundActive == 0)
    {
      if (queuedSound != -1)
      {
        try
        {
          world.soundSlots[queuedSound].sound.play(1);
          // Cleared only after play returns; if play throws, for example on a slot with no player,
          // the id stays queued and is tried again next frame.
          queuedSound = -1;
        } catch (Exception e)
        {
        }
      }
      
      soundTimer = 0;
      return;
    }
    

    soundTimer++;

    if (soundTimer > 20)
    {
      soundActive = 0;
      queuedSound = -1;
      
      for (int i = 0; i <6; i++) 
      {
        if (world.soundSlots[i] != null)
        {
          if (world.soundSlots[i].sound != null)
          {                     
            world.soundSlots[i].sound.stop();
          }
        }
      }      
    }      
      
  }
  
  /**
   * keyState is written by the key handlers at indices 0 to 18. curKeyState and prevKeyState hold
   * this frame's and last frame's samples plus combined entries 18 to 28, and pressedKeys marks
   * entries that went from 0 to non-zero this frame.
   */
  public static int keyState[]     = new int[29];
  public static int prevKeyState[] = new int[29];
  public static int curKeyState[]  = new int[29];
  public static int pressedKeys[]  = new int[29];

  public static final void updateKeyStates()
  {
    int i;
    
    // Update the previous key states
    for (i = 0; i < 29; i++)
      prevKeyState[i] = curKeyState[i];

    // Combined entries: 19 is up or 1, 20 is down or 4, 21 is left or 2, 22 is right or 9, 23 is
    // 5, select or left softkey, 18 is 5 or select, 24 is 0, 25 is 8, 26 is star, 27 is 1 and 28
    // is 3.
    prevKeyState[19] = curKeyState[0] | curKeyState[4];
    prevKeyState[20] = curKeyState[1] | curKeyState[7];
    prevKeyState[21] = curKeyState[2] | curKeyState[5];
    prevKeyState[22] = curKeyState[3] | curKeyState[12];
    prevKeyState[23] = curKeyState[8] | curKeyState[18] | curKeyState[16];
    prevKeyState[18] = curKeyState[8] | curKeyState[18];
    prevKeyState[25] = curKeyState[11];
    prevKeyState[26] = curKeyState[14];
    prevKeyState[24] = curKeyState[13];
    prevKeyState[27] = curKeyState[4];
    prevKeyState[28] = curKeyState[6];

    // Copies the raw states; the lines below then overwrite the combined entries, including 18, so
    // curKeyState[18] means select or 5, not select alone.
    for (i = 0; i < 29; i++)
      curKeyState[i] = keyState[i];

    // Update the current key states
    curKeyState[19] = keyState[0] | keyState[4];
    curKeyState[20] = keyState[1] | keyState[7];
    curKeyState[21] = keyState[2] | keyState[5];
    curKeyState[22] = keyState[3] | keyState[12];
    curKeyState[23] = keyState[8] | keyState[18] | keyState[16];
    curKeyState[18] = keyState[8] | keyState[18];
    curKeyState[25] = keyState[11];
    curKeyState[26] = keyState[14];
    curKeyState[24] = keyState[13];
    curKeyState[27] = keyState[4];
    curKeyState[28] = keyState[6];

    for (i = 0; i < 29; i++)
    {
      // An entry reads 1 only on the frame where it turns on; holding the key keeps it at 0 after
      // that.
      if (curKeyState[i] != 0 && prevKeyState[i] == 0)
        pressedKeys[i] = 1;
      else
        pressedKeys[i] = 0;
    }

  }

  /**
   * Zeroes raw entries 0 to 23; the key handlers never write 24 to 28.
   */
  public static final void clearKeyStates()
  {
    keyState[0] = 0;
    keyState[1] = 0;
    keyState[2] = 0;
    keyState[3] = 0;
    keyState[18] = 0;
    keyState[16] = 0;
    keyState[17] = 0;
    keyState[4] = 0;
    keyState[5] = 0;
    keyState[6] = 0;
    keyState[7] = 0;
    keyState[8] = 0;
    keyState[9] = 0;
    keyState[10] = 0;
    keyState[11] = 0;
    keyState[12] = 0;
    keyState[13] = 0;
    keyState[14] = 0;
    keyState[15] = 0;
    keyState[19] = 0;
    keyState[20] = 0;
    keyState[21] = 0;
    keyState[22] = 0;
    keyState[23] = 0;
  
  }
  /**
   * Catches key down events
   */
  public final void keyPressed(int keyCode)
  {
    // The negative codes are device codes for the arrows, select and softkeys, as labelled in
    // keyReleased; digits, star and pound use the standard Canvas codes. Other keys are ignored.
    switch (keyCode)
    {
      case -1:
      {
        keyState[0] = 1;
        break;
      }
      case -2:
      {
        keyState[1] = 1;
        break;
      }
      case -3:
      {
        keyState[2] = 1;
        break;
      }
      case -4:
      {
        keyState[3] = 1;
        break;
      }
      case -5:
      {
        keyState[18] = 1;
        break;
      }
      case -6:
      {
        keyState[16] = 1;
        break;
      }
      case -7:
      {
        keyState[17] = 1;
        break;
      }
      case Canvas.KEY_NUM0:
      {
        keyState[13] = 1;
        break;
      }
      case Canvas.KEY_NUM1:
      {
        keyState[4] = 1;
        break;
      }
      case Canvas.KEY_NUM2:
      {
        keyState[5] = 1;
        break;
      }
      case Canvas.KEY_NUM3:
      {
        keyState[6] = 1;
        break;
      }
      case Canvas.KEY_NUM4:
      {
        keyState[7] = 1;
        break;
      }
      case Canvas.KEY_NUM5:
      {
        keyState[8] = 1;
        break;
      }
      case Canvas.KEY_NUM6:
      {
        keyState[9] = 1;
        break;
      }
      case Canvas.KEY_NUM7:
      {
        keyState[10] = 1;
        break;
      }
      case Canvas.KEY_NUM8:
      {
        keyState[11] = 1;
        break;
      }
      case Canvas.KEY_NUM9:
      {
        keyState[12] = 1;
        break;
      }
      case Canvas.KEY_STAR:
      {
        keyState[14] = 1;
        break;
      }
      case Canvas.KEY_POUND:
      {
        keyState[15] = 1;
        break;
      }

    }
  }

  /**
   * Catches key up events 
   */
  public final void keyReleased(int keyCode)
  {
    // Clears the same index that keyPressed sets for each code, so the two switches must stay in
    // step.
    switch (keyCode)
    {
      case -1:  // UP
      {
        keyState[0] = 0;
        break;
      }
      case -2:  // DOWN
      {
        keyState[1] = 0;
        break;
      }
      case -3:  // LEFT
      {
        keyState[2] = 0;
        break;
      }
      case -4:  // RIGHT
      {
        keyState[3] = 0;
        break;
      }
      case -5:  // SELECT
      {
        keyState[18] = 0;
        break;
      }
      case -6:  // LEFT SOFTKEY
      {
        keyState[16] = 0;
        break;
      }
      case -7:  // RIGHT SOFTKEY
      {
        keyState[17] = 0;
        break;
      }
      case Canvas.KEY_NUM0:
      {
        keyState[13] = 0;
        break;
      }
      case Canvas.KEY_NUM1:
      {
        keyState[4] = 0;
        break;
      }
      case Canvas.KEY_NUM2:
      {
        keyState[5] = 0;
        break;
      }
      case Canvas.KEY_NUM3:
      {
        keyState[6] = 0;
        break;
      }
      case Canvas.KEY_NUM4:
      {
        keyState[7] = 0;
        break;
      }
      case Canvas.KEY_NUM5:
      {
        keyState[8] = 0;
        break;
      }
      case Canvas.KEY_NUM6:
      {
        keyState[9] = 0;
        break;
      }
      case Canvas.KEY_NUM7:
      {
        keyState[10] = 0;
        break;
      }
      case Canvas.KEY_NUM8:
      {
        keyState[11] = 0;
        break;
      }
      case Canvas.KEY_NUM9:
      {
        keyState[12] = 0;
        break;
      }
      case Canvas.KEY_STAR:
      {
        keyState[14] = 0;
        break;
      }
      case Canvas.KEY_POUND:
      {
        keyState[15] = 0;
        break;
      }
      
    }    
  }
  
 
  /**
   * Reads a file from res and copies it into the given byte array.
   * @return the number of bytes read, or 0 on error
   */
  public final int readBytesResource(String filename, byte[] b)
  {
    // Returns fewer than b.length bytes when the file is shorter. A missing resource gives a null
    // stream whose read throws, so 0 is returned.
    try
    {
      InputStream i = getClass().getResourceAsStream(filename);                						      
      // A stream may deliver the file in pieces, so reading goes on until the array is full or
      // the file ends.
      int n = 0, r = 0;
      while (n < b.length && (r = i.read(b, n, b.length - n)) > 0) n += r;
      i.close();
      return n;      
    } catch (Exception e)
    {
      System.out.println("Error: " + e.getMessage());
    }
    
    return 0;
  }

  /**
   * Reads a file from res and copies it into the given short array.
   * @return the array length, or 0 on error
   */
  public final int readShortsResource(String filename, short[] s)
  {
    try
    {
      InputStream is = getClass().getResourceAsStream(filename);                						      
      DataInputStream d = new DataInputStream(is);
      
      // DataInputStream reads each short big-endian, two bytes at a time. A file that ends early
      // throws, so 0 is returned even though the earlier entries are already filled.
      for (int i = 0; i < s.length; i++)
      {
        s[i] = d.readShort();
      }
      
      is.close();
      return s.length;
      
    } catch (Exception e)
    {
      System.out.println("Error: " + e.getMessage());
    }
    
    return 0;
  }
  

  public static final void logMemory(int id)
  {
    // Collects garbage first, so the printed free memory does not count collectable objects.
    System.gc();
    System.out.println("*** Mem Left [" + id + "]: "
        + Runtime.getRuntime().freeMemory());
  }
}

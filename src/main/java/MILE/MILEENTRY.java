/*
 * Starts the game as a MIDlet: startApp records the running instance, starts the shared canvas's
 * game thread and shows that canvas, and quit, which that thread calls once it exits, tells the
 * platform the MIDlet is finished.
 */
package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

public class MILEENTRY extends MIDlet
{
  public static MILEENTRY instance = null;

  public MILEENTRY()
  {
  }

  public final void startApp() throws MIDletStateChangeException
  {
    // quit reads this field, so it must be set before the game thread starts.
    instance = this;
    
    // start game thread   
    GameCanvas.instance.startThread();

    // show gameCanvas
    Display.getDisplay(this).setCurrent(GameCanvas.instance);
  }

  public final void destroyApp(boolean unconditional)
      throws MIDletStateChangeException
  {
  }

  public final void pauseApp()
  {
  }

  /**
   * Terminates the MIDlet and quits from the game
   */
  public static final void quit()
  {
    instance.notifyDestroyed();
    instance = null;
  }
}

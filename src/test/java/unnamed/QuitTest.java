/*
 * Checks that both the right soft key on the main menu and main item 3 open the quit screen, menu
 * 4. Select there returns to the menu, while Down and then Select end the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.Test;

import MILE.MILEENTRY;

public class QuitTest
{
  @Test
  public void quitScreenReturnsOnNoAndEndsTheMidletOnYes() throws Exception
  {
    startInEnglish();
    press(RIGHT_SOFT);
    assertEquals(4, LemmingsGame.menuId);
    press(SELECT);
    assertEquals(0, LemmingsGame.menuId);
    press(DOWN, DOWN, DOWN, SELECT);
    assertEquals(4, LemmingsGame.menuId);
    press(DOWN);
    GameCanvas.instance.keyPressed(SELECT);
    waitFor(() -> MILEENTRY.instance == null, 5000);
  }
}

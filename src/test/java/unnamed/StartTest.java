/*
 * Starts the MIDlet and checks that the flag image and sound slots 2 and 4 are loaded on the
 * language picker. Select then reaches main menu 0, with 351 menu texts and 6 play texts loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest
{
  @Test
  public void startsOnTheLanguagePickerAndSelectLeadsToTheMainMenu() throws Exception
  {
    Phone.start();
    assertNotNull(LemmingsGame.flagImage);
    assertNotNull(GameCanvas.instance.world.soundSlots[2].sound);
    assertNotNull(GameCanvas.instance.world.soundSlots[4].sound);

    Phone.press(Phone.SELECT);
    Phone.waitFor(() -> LemmingsGame.gameState == 1, 20000);
    assertEquals(0, LemmingsGame.menuId);
    assertEquals(351, TextTable.texts.length);
    assertEquals(6, TextTable.altTexts.length);
  }
}

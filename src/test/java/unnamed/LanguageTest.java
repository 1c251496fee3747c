/*
 * Starts on the language picker and checks that the flag cursor stops at 0 and 4. Select on the
 * fifth flag then loads that language's menu and play texts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.Test;

public class LanguageTest
{
  @Test
  public void arrowsStayOnTheFiveFlagsAndSelectLoadsThatLanguage() throws Exception
  {
    start();
    press(UP);
    assertEquals(0, LemmingsGame.selectedLanguage);
    press(DOWN, DOWN, DOWN, DOWN, DOWN);
    assertEquals(4, LemmingsGame.selectedLanguage);
    press(SELECT);
    waitFor(() -> LemmingsGame.gameState == 1, 20000);
    assertEquals("JUGAR", TextTable.text(0));
    assertEquals("TERMINAR NIVEL", TextTable.altText(5));
  }
}

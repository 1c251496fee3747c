package unnamed;

import org.junit.After;
import org.junit.BeforeClass;

/** Base of the test classes whose tests start and end on the main menu, in English. */
public abstract class FromTheMainMenu
{
  @BeforeClass
  public static void toTheMainMenu() throws Exception
  {
    Phone.startInEnglish();
  }

  /**
   * Tests end anywhere; home brings the next test back to the main menu.
   */
  @After
  public void backToTheMainMenu() throws Exception
  {
    Phone.home();
  }
}

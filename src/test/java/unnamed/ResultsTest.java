/*
 * Plays levels through to the results screen, menu 2, and checks failing when time runs out,
 * unlocking and saving the next level after a pass, and unlocking the third group by clearing
 * levels 10 and 20.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.LemmingsGame.*;
import static unnamed.Phone.*;

import org.junit.Test;

/** Results after a level. */
public class ResultsTest extends FromTheMainMenu
{
  private static void results() throws Exception
  {
    waitFor(() -> gameState == 1 && menuId == 2, 60000);
    // Lets the results screen run two more frames before the caller reads it.
    frames(2);
  }

  @Test
  public void timeUpFailsTheLevelAndRetryReplaysIt() throws Exception
  {
    play(7);
    // Cutting the clock to 10 makes level 7 fail on time, with timeUp at 1 and nothing saved.
    // Select leads to menu 1, and Select again replays level 7 with timeUp cleared.
    timeLeft = 10;
    results();
    assertEquals(1, timeUp);
    assertEquals(0, savedPercent);
    press(SELECT);
    assertEquals(1, menuId);
    press(SELECT);
    waitFor(() -> gameState == 2, 20000);
    assertEquals(8, levelType);
    assertEquals(0, timeUp);
  }

  @Test
  public void passingUnlocksAndSavesTheNextLevelWhichNextPlays() throws Exception
  {
    play(1);
    waitFor(() -> savedCount == 1, 60000);
    // The left soft key, pressed after the first walker is saved, ends the level early. The
    // percent is then partial but still unlocks level 2, which is saved and then offered next.
    press(LEFT_SOFT);
    results();
    assertTrue(savedPercent >= 10 && savedPercent < 100);
    assertEquals(2, groupProgress[0]);
    groupProgress[0] = 1;
    loadGame();
    assertEquals(2, groupProgress[0]);
    press(SELECT);
    assertEquals(1, menuId);
    assertEquals(2, currentLevel);
    press(SELECT);
    waitFor(() -> gameState == 2, 20000);
    assertEquals(2, levelType);
  }

  @Test
  public void clearingTheLastLevelsOfGroupsOneAndTwoUnlocksTheThird() throws Exception
  {
    thirdGroupLocked = 1;
    groupCleared[0] = groupCleared[1] = 0;
    for (int level = 10; level <= 20; level += 10)
    {
      play(level);
      // The rate is raised to 99, and the level is ended once 50 percent are saved. Clearing level
      // 10 leaves the lock in place, clearing level 20 removes it, and a reload keeps it removed.
      point(67, 172);
      hold(SELECT, 50);
      waitFor(() -> savedPercent >= 50, 120000);
      press(LEFT_SOFT);
      results();
      assertEquals(1, menuItemCount);
      assertEquals(1, groupCleared[level / 10 - 1]);
      assertEquals(level == 10 ? 1 : 0, thirdGroupLocked);
      press(SELECT);
      assertEquals(0, menuId);
    }
    thirdGroupLocked = 1;
    loadGame();
    assertEquals(0, thirdGroupLocked);
  }
}

/*
 * Runs levels where a hazard lies beside the walkers' route, and checks that a walker turned back
 * into it dies there. The first three tests start a level with play, make walker 0 a blocker so
 * that walker 1 turns, then wait for walker 1's death state or for it to go inactive and check
 * where that happened. The last two check that a solid shape stops a basher or a miner.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.LemmingsGame.*;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * Hazards beside the route: a blocker put on the first walker turns the others back into them.
 */
public class HazardTest extends FromTheMainMenu
{
  /**
   * Skill 3 leaves walker 0 in state 5 at once. The wait ends when walker 1 is out and facing
   * direction 0, which is the turn the blocker causes.
   */
  private static void blockFirstWalker() throws Exception
  {
    give(3, 0, () -> true);
    assertEquals(5, lemmingStates[0]);
    waitFor(() -> lemmingActive[1] == 1 && lemmingDir[1] == 0, 20000);
  }

  @Test
  public void fallZoneCatchesAFallingWalker() throws Exception
  {
    play(3);
    blockFirstWalker();
    waitFor(() -> lemmingStates[1] == 12, 20000);
    assertTrue(lemmingX[1] >= 180 && lemmingX[1] <= 204);
    waitFor(() -> lemmingActive[1] == 0, 10000);
  }

  @Test
  public void trapKillsAWalkerInsideIt() throws Exception
  {
    play(18);
    blockFirstWalker();
    waitFor(() -> lemmingStates[1] == 6, 20000);
    assertTrue(lemmingX[1] > 50 && lemmingX[1] < 82);
    waitFor(() -> lemmingActive[1] == 0, 10000);
    assertEquals(0, savedCount);
  }

  @Test
  public void monsterKillsAWalkerAtItsCentreAndAnimates() throws Exception
  {
    play(17);
    blockFirstWalker();
    waitFor(() -> lemmingActive[1] == 0, 20000);
    // The third argument is a delta, so walker 1 must die within one pixel of x 16, and object 0's
    // frame must have moved past 0.
    assertEquals(16, lemmingX[1], 1);
    assertTrue(objFrame[0] > 0);
  }

  @Test
  public void pyramidOfLevel11StopsARightFacingBasher() throws Exception
  {
    play(10);
    // play(10) sets group 0's progress to 10. The basher is given only once walker 0 faces
    // direction 1 at x 176 or beyond, and using one charge leaves 19.
    give(5, 0, () -> lemmingDir[0] == 1 && lemmingX[0] >= 176);
    assertEquals(19, skillCounts[5]);
    assertEquals(1, lemmingStates[0]);
    assertEquals(1, collide(185, 110));
  }

  @Test
  public void blockOfLevel24StopsALeftFacingMiner() throws Exception
  {
    play(14);
    give(3, 0, () -> lemmingX[0] >= 226);
    give(6, 1, () -> lemmingDir[1] == 0 && lemmingX[1] <= 222);
    assertEquals(29, skillCounts[6]);
    frames(14);
    assertEquals(1, lemmingStates[1]);
    assertEquals(1, collide(210, 45));
    assertEquals(1, collide(215, 45));
  }
}

/*
 * Gives each of the eight skills to a walker on level 7 and checks the result against the layout
 * in the class comment. Each test looks at the state the walker enters, where it ends up, and
 * which terrain is removed or added, read through collide, where 1 is solid and 0 is empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.LemmingsGame.*;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * Skills on level 7 (data 8): walkers land at x 107 on a floor 40 rows thick (top y 101), walk
 * right to a wall at x 140..147, turn and walk left to the exit at x 76; steel lies under x
 * 88..102 from y 106; behind the wall is a pit with its floor at y 150.
 */
public class SkillTest extends FromTheMainMenu
{
  @Test
  public void climberClimbsTheWallAndDiesAfterTheLongFallBehindIt() throws Exception
  {
    play(7);
    // The climber enters state 11 on the wall, crosses past x 147 above y 60, and after the fall
    // into the pit ends in state 9.
    give(0, 0, () -> true);
    assertEquals(1, climbing[0]);
    waitFor(() -> lemmingStates[0] == 11, 20000);
    waitFor(() -> lemmingX[0] > 147, 20000);
    assertTrue(lemmingY[0] < 60);
    waitFor(() -> lemmingStates[0] == 9, 20000);
  }

  @Test
  public void floaterOpensItsUmbrellaSurvivesTheFallAndLeavesTheMapAtTheBottom()
      throws Exception
  {
    play(7);
    // The climber is given first so the walker gets over the wall. The floater then lands it at y
    // 149 on the pit floor, where it walks on until it leaves the map below y 174.
    give(0, 0, () -> true);
    give(1, 0, () -> true);
    assertEquals(1, floating[0]);
    waitFor(() -> lemmingStates[0] == 8, 30000);
    walkerAt(0, () -> lemmingY[0] == 149);
    waitFor(() -> lemmingActive[0] == 0, 30000);
    assertTrue(lemmingY[0] > 174);
  }

  @Test
  public void bomberCountsDownThenExplodesLeavingACrater() throws Exception
  {
    play(7);
    give(2, 0, () -> true);
    // The countdown starts between 30 and 45. When the walker reaches state 6, the ground 5 rows
    // below its feet is later gone, while 12 rows below it is still solid.
    assertTrue(countdown[0] > 30 && countdown[0] < 45);
    waitFor(() -> lemmingStates[0] == 6, 10000);
    int x = lemmingX[0], y = lemmingY[0];
    waitFor(() -> lemmingActive[0] == 0, 10000);
    assertEquals(0, collide(x, y + 5));
    assertEquals(1, collide(x, y + 12));
  }

  @Test
  public void blockerTurnsTheWalkersBehindIt() throws Exception
  {
    play(7);
    // Walker 1 turns before reaching the blocker's x. Walker 0 does not move while two walkers are
    // saved.
    give(3, 0, () -> true);
    assertEquals(5, lemmingStates[0]);
    final int x = lemmingX[0];
    waitFor(() -> lemmingActive[1] == 1 && lemmingDir[1] == 0, 10000);
    assertTrue(lemmingX[1] < x);
    waitFor(() -> savedCount == 2, 20000);
    assertEquals(x, lemmingX[0]);
  }

  @Test
  public void builderLaysEightBricksAndShrugs() throws Exception
  {
    play(7);
    // The builder starts while walking left at x 100 or less, in state 10. Eight bricks, each
    // moving it 3 left and 1 up, put it 24 left and 8 up, in state 13, with solid ground at both
    // ends of the stairway.
    give(4, 0, () -> lemmingDir[0] == 0 && lemmingX[0] <= 100);
    final int x = lemmingX[0], y = lemmingY[0];
    assertEquals(10, lemmingStates[0]);
    waitFor(() -> lemmingStates[0] == 13, 60000);
    assertEquals(8, digCount[0]);
    assertEquals(x - 24, lemmingX[0]);
    assertEquals(y - 8, lemmingY[0]);
    assertEquals(1, collide(x - 3, y));
    assertEquals(1, collide(x - 24 - 3, y - 7));
    waitFor(() -> lemmingStates[0] == 1, 10000);
  }

  @Test
  public void basherCutsThroughTheWall() throws Exception
  {
    play(7);
    // Given to the walker at x 132 or more, the basher cuts through the wall: x 144, y 92 is
    // empty, while the wall above it at y 80 remains.
    give(5, 0, () -> lemmingX[0] >= 132);
    assertEquals(19, skillCounts[5]);
    walkerAt(0, () -> lemmingX[0] > 148);
    assertEquals(0, collide(144, 92));
    assertEquals(1, collide(144, 80));
  }

  @Test
  public void minerDigsDownOnASlantAndStopsAtSteel() throws Exception
  {
    play(7);
    // The miner is started going left at x 100 or less, inside the steel's columns. It stops at y
    // 105 or 106, 6 pixels left of where it began, with the floor top behind it cleared.
    give(6, 0, () -> lemmingDir[0] == 0 && lemmingX[0] <= 100);
    final int x = lemmingX[0];
    assertEquals(7, lemmingStates[0]);
    walkerAt(0, () -> true);
    assertTrue(lemmingY[0] == 105 || lemmingY[0] == 106);
    assertEquals(x - 6, lemmingX[0]);
    assertEquals(0, collide(x - 3, 101));
    assertEquals(1, collide(lemmingX[0], 106));
  }

  @Test
  public void diggerDigsStraightDownAndStopsAtSteel() throws Exception
  {
    play(7);
    give(7, 0, () -> lemmingDir[0] == 0 && lemmingX[0] <= 100);
    // A digger at x 100 or less is over the steel, so y 104 is cleared and y 106 stays solid.
    // Walker 12 is given the digger at y 100 and is still digging at y 112 or below.
    assertEquals(3, lemmingStates[0]);
    final int x = lemmingX[0];
    walkerAt(0, () -> true);
    assertEquals(0, collide(x, 104));
    assertEquals(1, collide(x, 106));
    give(7, 12, () -> lemmingY[12] == 100);
    final int x12 = lemmingX[12];
    waitFor(() -> lemmingY[12] >= 112, 20000);
    assertEquals(3, lemmingStates[12]);
    assertEquals(0, collide(x12, 108));
  }
}

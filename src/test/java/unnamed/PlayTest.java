/*
 * Plays levels through the key helpers and checks the level info screen, release timing, cursor
 * movement and following, skill picking, release-rate buttons, pause and the in-play menu, the
 * nuke, and sound while the display is hidden. Most tests use level 7, whose layout the class
 * comment gives. Points such as 54, 172 or 67, 196 are screen positions that the tests press with
 * Select.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.LemmingsGame.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

import MILE.MILEENTRY;

/**
 * Play, mostly on level 7 (data 8): walkers land at x 107 on a floor at y 101, turn at a wall at
 * x 140 and walk left to the exit at x 76.
 */
public class PlayTest extends FromTheMainMenu
{
  @Test
  public void levelInfoGoesBackOrStartsTheLevel() throws Exception
  {
    // A progress of 7 opens the picker on level 7. Its info screen, menu 1, shows 80 percent
    // needed. Down and Select there return to menu 8, and two more Selects start play.
    groupProgress[0] = 7;
    press(SELECT, SELECT, SELECT);
    assertEquals(1, menuId);
    assertEquals(80, percentNeeded);
    press(DOWN, SELECT);
    assertEquals(8, menuId);
    press(SELECT, SELECT);
    waitFor(() -> gameState == 2, 20000);
    // Level 7 loads as levelType 8, with 20 walkers, rate 88 and 20 digger charges. The floor's
    // top row is y 101, so y 100 is empty.
    assertEquals(8, levelType);
    assertEquals(20, lemmingsTotal);
    assertEquals(88, spawnRate);
    assertEquals(20, skillCounts[7]);
    assertEquals(1, collide(100, 101));
    assertEquals(0, collide(100, 100));
  }

  @Test
  public void walkersAreReleasedAtTheRateTurnAtTheWallAndAreSavedAtTheExit() throws Exception
  {
    play(7);
    int clock = timeLeft;
    waitFor(() -> spawnedCount == 1, 10000);
    int first = stateFrame;
    waitFor(() -> spawnedCount == 2, 10000);
    // Walkers 1 and 2 come out 8 frames apart, give or take one, at rate 88, while the clock
    // counts down.
    assertEquals(8, stateFrame - first, 1);
    assertTrue(timeLeft < clock);
    walkerAt(0, () -> true);
    // A walker stands at y 100, one row above the floor top, and turns at x 139, give or take one,
    // just before the wall at 140.
    assertEquals(100, lemmingY[0]);
    waitFor(() -> lemmingDir[0] == 0, 20000);
    assertEquals(139, lemmingX[0], 1);
    waitFor(() -> savedCount == 1, 20000);
    // Once a walker is saved it leaves aliveCount, but spawnedCount still counts it.
    assertEquals(spawnedCount - 1, aliveCount);
    waitFor(() -> gameState == 1 && menuId == 2, 60000);
    // With every walker saved the percent is 100, and group 0's progress moves on to 8.
    assertEquals(100, savedPercent);
    assertEquals(8, groupProgress[0]);
  }

  @Test
  public void arrowsMoveTheCursorFasterWhenHeldPanAtTheEdgeAndZeroFollows() throws Exception
  {
    play(7);
    point(20, 80);
    // Held for 8 frames, Right moves the cursor more than 4 pixels a frame on average.
    hold(RIGHT, 8);
    assertTrue(cursorX - 20 > 4 * 8);
    // At x 175 the cursor is at the edge, so three frames of Right pan the camera by 32 or more.
    point(175, 80);
    int camera = GameCanvas.instance.cameraX;
    hold(RIGHT, 3);
    assertTrue(GameCanvas.instance.cameraX >= camera + 32);
    hold(LEFT, 40);
    walkerAt(0, () -> true);
    // Following sets followLemming and makes walker 0 the selected one. After that the cursor
    // tracks the walker's screen x to within a pixel, until any arrow ends the following.
    follow(0);
    assertEquals(1, followLemming);
    assertEquals(0, selectedLemming);
    frames(3);
    assertEquals(lemmingX[0] - GameCanvas.instance.cameraX, cursorX, 1);
    press(LEFT);
    assertEquals(0, followLemming);
  }

  @Test
  public void skillsArePickedByHudButtonAndStarOrPoundOnlyWithCharges() throws Exception
  {
    play(5);
    // Level 5 has charges only for skills 2 and 3. Picking skill 0 by its button is refused, and
    // Pound and Star move only between the two charged skills.
    assertEquals("[0, 0, 5, 5, 0, 0, 0, 0]", java.util.Arrays.toString(skillCounts));
    skill(3);
    assertEquals(3, selectedSkill);
    skill(0);
    assertEquals(3, selectedSkill);
    press(POUND);
    assertEquals(2, selectedSkill);
    press(POUND);
    assertEquals(3, selectedSkill);
    press(STAR);
    assertEquals(2, selectedSkill);
  }

  @Test
  public void releaseRateButtonsStayBetweenTheLevelsRateAnd99() throws Exception
  {
    play(3);
    // Holding the button at 54, 172 cannot take the rate below the level's 50. The one at 67, 172
    // raises it step by step: after 10 frames it is between 55 and 99, and 50 more frames reach
    // the cap of 99.
    point(54, 172);
    hold(SELECT, 4);
    assertEquals(50, spawnRate);
    point(67, 172);
    hold(SELECT, 10);
    assertTrue(spawnRate > 55 && spawnRate < 99);
    hold(SELECT, 50);
    assertEquals(99, spawnRate);
    int out = spawnedCount;
    frames(6);
    // At rate 99, at least two walkers come out within 6 frames.
    assertTrue(spawnedCount >= out + 2);
  }

  @Test
  public void pauseFreezesPlayAndTheInPlayMenuResumesOrEndsTheLevel() throws Exception
  {
    play(7);
    walkerAt(0, () -> true);
    // The button at 54, 196 pauses play, so the walker and the clock stay still. Select at 150, 20
    // resumes.
    point(54, 196);
    press(SELECT);
    assertEquals(1, playPhase);
    int x = lemmingX[0], clock = timeLeft;
    frames(5);
    assertEquals(x, lemmingX[0]);
    assertEquals(clock, timeLeft);
    point(150, 20);
    press(SELECT);
    assertEquals(0, playPhase);
    assertTrue(timeLeft < clock);
    // In play, one right soft key pauses and a second opens the in-play menu in phase 2. There,
    // Select resumes, while Down and Select end the level on the results menu 2.
    press(RIGHT_SOFT);
    assertEquals(1, playPhase);
    press(RIGHT_SOFT);
    assertEquals(2, playPhase);
    press(SELECT);
    assertEquals(0, playPhase);
    press(RIGHT_SOFT, RIGHT_SOFT, DOWN, SELECT);
    waitFor(() -> gameState == 1 && menuId == 2, 10000);
  }

  @Test
  public void nukeArmsOnOnePressForASecondAndExplodesEveryWalkerOnTwo() throws Exception
  {
    play(7);
    waitFor(() -> spawnedCount == 4, 10000);
    // One press arms the nuke as actionMode 1, and it lapses within 10 frames. A single later
    // press does the same, while two presses in a row set actionMode 2.
    point(67, 196);
    press(SELECT);
    assertEquals(1, actionMode);
    frames(10);
    assertEquals(0, actionMode);
    press(SELECT);
    frames(10);
    assertEquals(0, actionMode);
    press(SELECT, SELECT);
    assertEquals(2, actionMode);
    // Walker 0's countdown is one below walker 1's.
    assertEquals(countdown[1] - 1, countdown[0]);
    int out = spawnedCount;
    waitFor(() -> gameState == 1 && menuId == 2, 30000);
    // Once the nuke goes off, no further walkers are released and none is saved.
    assertEquals(out, spawnedCount);
    assertEquals(0, savedPercent);
  }

  @Test
  public void soundsReachThePlayerAndHidingPausesAndReleasesThem() throws Exception
  {
    // Down, Down, Select turns sound on before play. The Down, Down, Select after home turns it
    // off again.
    press(DOWN, DOWN, SELECT, UP, UP);
    assertEquals(1, soundOption);
    play(7);
    waitFor(() -> stateFrame > 3, 5000);
    assertEquals(Sound.SOUND_PLAYING, GameCanvas.instance.world.soundSlots[2].sound.getState());
    Display display = Display.getDisplay(MILEENTRY.instance);
    // Showing another Displayable hides the canvas: paused becomes 1, playPhase becomes 1 and
    // sound slot 2 is emptied. Showing the canvas again clears paused and gives the slot a Sound
    // again, but play stays paused until Select is pressed at 150, 20.
    display.setCurrent(new Form(""));
    waitFor(() -> GameCanvas.paused == 1, 5000);
    assertEquals(1, playPhase);
    assertNull(GameCanvas.instance.world.soundSlots[2]);
    display.setCurrent(GameCanvas.instance);
    waitFor(() -> GameCanvas.paused == 0, 5000);
    assertNotNull(GameCanvas.instance.world.soundSlots[2].sound);
    assertEquals(1, playPhase);
    point(150, 20);
    press(SELECT);
    assertEquals(0, playPhase);
    home();
    press(DOWN, DOWN, SELECT);
  }
}

package unnamed;

import org.microemu.app.Headless;

/**
 * Test helper: starts MILE.MILEENTRY window-less in MicroEmulator, sharing the game's static
 * state, and presses the phone's keys through GameCanvas.
 */
public final class Phone
{
  /**
   * Arrows, select and soft keys are negative key codes, and 0, * and # are their characters.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
      RIGHT_SOFT = -7, ZERO = '0', STAR = '*', POUND = '#';

  public interface Condition
  {
    boolean holds();
  }

  public static void start() throws Exception
  {
    // --usesystemclassloader loads the MIDlet in the test's class loader, so tests see the same
    // statics. --rms memory keeps saves in memory.
    Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "MILE.MILEENTRY" });
    // State -4 is the language picker.
    waitFor(() -> LemmingsGame.gameState == -4, 15000);
  }

  /** Waits until the condition holds; fails after ms milliseconds. */
  public static void waitFor(Condition c, long ms) throws Exception
  {
    long end = System.currentTimeMillis() + ms;
    while (!c.holds())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out");
      }
      Thread.sleep(5);
    }
  }

  /** Waits for n frames of the game loop; in the language picker, which has no frames, 150 ms. */
  public static void frames(int n) throws Exception
  {
    if (LemmingsGame.gameState == -4)
    {
      // No frames pass in the picker, so waiting on frameCount would time out.
      Thread.sleep(150);
      return;
    }
    final int end = GameCanvas.instance.frameCount + n;
    // Allows 2 s a frame plus 5 s, so 3 frames get 11 s.
    waitFor(() -> GameCanvas.instance.frameCount >= end, 2000L * n + 5000);
  }

  /** Holds the key for n whole frames, then lets it go. */
  public static void hold(int key, int n) throws Exception
  {
    GameCanvas.instance.keyPressed(key);
    // One frame more, so the key is down for n whole frames whenever in a frame it was pressed.
    frames(n + 1);
    GameCanvas.instance.keyReleased(key);
    // Two more frames so the release is seen before the next key.
    frames(2);
  }

  public static void press(int... keys) throws Exception
  {
    for (int k : keys)
    {
      hold(k, 1);
    }
  }

  /** From the language picker to the main menu, in English. */
  public static void startInEnglish() throws Exception
  {
    start();
    press(SELECT);
    waitFor(() -> LemmingsGame.gameState == 1, 20000);
  }

  /**
   * From the main menu, through the group list, the level picker and the level's info, starts
   * level n; the group's progress is set to n, as a save that reached it would.
   */
  public static void play(int n) throws Exception
  {
    // Levels 1..10 are group 0, 11..20 group 1, so level 14 gives group 1, progress 4.
    int group = (n - 1) / 10;
    LemmingsGame.groupProgress[group] = n - 10 * group;
    press(SELECT);
    for (int i = 0; i < group; i++)
    {
      press(DOWN);
    }
    // Group, then the level picker (opening on level n), then the level info's start.
    press(SELECT, SELECT, SELECT);
    // stateFrame > 0 means play has run at least one frame.
    waitFor(() -> LemmingsGame.gameState == 2 && LemmingsGame.stateFrame > 0, 20000);
  }

  /**
   * Back to the main menu from wherever a test left off: a level is ended through the in-play
   * menu, then the right soft key leaves each menu.
   */
  public static void home() throws Exception
  {
    while (LemmingsGame.gameState != 1)
    {
      // Phase 2 is the in-play menu, where DOWN, SELECT ends the level.
      if (LemmingsGame.playPhase == 2)
      {
        press(DOWN, SELECT);
      } else
      {
        press(RIGHT_SOFT);
      }
    }
    while (LemmingsGame.menuId != 0)
    {
      press(RIGHT_SOFT);
    }
    // Puts the main menu cursor back on its first item.
    press(UP, UP, UP);
  }

  /** Puts the cursor on screen point x, y (as the arrows would). */
  public static void point(int x, int y)
  {
    LemmingsGame.cursorX = x;
    LemmingsGame.cursorY = y;
  }

  /** Points at walker i's feet and follows it with 0, so that Select gives it the chosen skill. */
  public static void follow(int i) throws Exception
  {
    // Screen point is map position minus camera.
    point(LemmingsGame.lemmingX[i] - GameCanvas.instance.cameraX,
        LemmingsGame.lemmingY[i] - GameCanvas.instance.cameraY);
    press(ZERO);
  }

  /**
   * Gives walker i skill k: picks the skill, follows the walker once it walks, and presses Select
   * once the condition holds.
   */
  public static void give(int k, final int i, Condition when) throws Exception
  {
    skill(k);
    // Waits for the walker first, as follow reads its position.
    walkerAt(i, () -> true);
    follow(i);
    walkerAt(i, when);
    press(SELECT);
  }

  /** Waits until walker i is out and walking, and the condition holds. */
  public static void walkerAt(final int i, final Condition c) throws Exception
  {
    waitFor(() -> LemmingsGame.lemmingActive[i] == 1 && LemmingsGame.lemmingStates[i] == 1
        && c.holds(), 60000);
  }

  /** Picks skill k (0 climber .. 7 digger) by its HUD button; an arrow ends following first. */
  public static void skill(int k) throws Exception
  {
    press(UP);
    // HUD buttons 2..9 hold skills 0..7.
    point(FrameTables.buttonX[k + 2] + 6, FrameTables.buttonY[k + 2] + 12);
    press(SELECT);
  }
}

package unnamed;

import org.microemu.app.Headless;

/**
 * Test helper: starts MILE.MILEENTRY window-less in MicroEmulator, sharing the game's static
 * state, and presses the phone's keys through GameCanvas.
 */
public final class Phone
{
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
      RIGHT_SOFT = -7, ZERO = '0', STAR = '*', POUND = '#';

  public interface Condition
  {
    boolean holds();
  }

  public static void start() throws Exception
  {
    Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "MILE.MILEENTRY" });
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
      Thread.sleep(150);
      return;
    }
    final int end = GameCanvas.instance.frameCount + n;
    waitFor(() -> GameCanvas.instance.frameCount >= end, 2000L * n + 5000);
  }

  /** Holds the key for n whole frames, then lets it go. */
  public static void hold(int key, int n) throws Exception
  {
    GameCanvas.instance.keyPressed(key);
    frames(n + 1);
    GameCanvas.instance.keyReleased(key);
    frames(2);
  }

  public static void press(int... keys) throws Exception
  {
    for (int k : keys)
    {
      hold(k, 1);
    }
  }
}

package unnamed;

public final class FrameTables
{

  /**
   * buttonX and buttonY are read pairwise: entry i gives the x and y of the same HUD button, so both
   * must keep twelve entries.
   */
  public final static int[] buttonX =
  { 48, 61, 74, 87, 100, 113, 74, 87, 100, 113, 48, 61 };

  public final static int[] buttonY =
  { 160, 160, 160, 160, 160, 160, 184, 184, 184, 184, 184, 184 };

  /**
   * Each table below starts with its own entry count and a 1, then that many values; for example
   * walkFrames holds 8 values after the header.
   */
  public final static int[] walkFrames =
  { 8, 1, 0, 1, 2, 3, 4, 5, 6, 7 };

  public final static int[] bashFrames =
  { 8, 1, 8, 9, 10, 11, 12, 13, 14, 15 };

  /**
   * The header counts must match the values that follow: here 18 values, and boomFrames 13,
   * trappedFrames 19.
   */
  public final static int[] blockFrames =
  { 18, 1, 18, 16, 17, 16, 16, 17, 16, 16, 17, 18, 20, 21, 20, 20, 21, 20, 20,
      21 };

  public final static int[] boomFrames =
  { 13, 1, 22, 23, 24, 25, 26, 26, 27, 28, 29, 30, 31, 32, 33 };

  public final static int[] trappedFrames =
  { 19, 1, 34, 34, 35, 36, 36, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 45, 46,
      47, 48 };

  public final static int[] digFrames =
  { 10, 1, 49, 50, 51, 52, 53, 53, 54, 55, 56, 49 };

  public final static int[] fallFrames =
  { 2, 1, 57, 58 };

  public final static int[] buildFrames =
  { 33, 1, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75,
      76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91 };

  public final static int[] splatFrames =
  { 8, 1, 92, 93, 94, 95, 96, 97, 98, 99 };

  public final static int[] mineFrames =
  { 12, 1, 100, 101, 102, 103, 103, 104, 105, 106, 107, 107, 108, 109 };

  public final static int[] floatFrames =
  { 4, 1, 111, 112, 113, 114 };

  public final static int[] shrugFrames =
  { 10, 1, 115, 115, 116, 117, 118, 118, 118, 117, 116, 115 };

  public final static int[] climbFrames =
  { 8, 1, 119, 120, 121, 122, 123, 124, 125, 126 };

  public final static int[] exitFrames =
  { 8, 1, 127, 128, 129, 130, 131, 132, 133, 134 };
}

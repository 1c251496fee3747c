package unnamed;

/**
 * The game's words in the chosen language: texts from /TA/T_xx for the menus, altTexts from
 * /TA/T_Gxx for play. LemmingsGame loads both.
 */
public final class TextTable
{
  public static String[] texts;

  public static String[] altTexts;

  /**
   * Before LemmingsGame loads the tables, texts is null and this throws.
   */
  public static final String text(int i)
  {
    return texts[i];
  }

  public static final String altText(int i)
  {
    return altTexts[i];
  }
}

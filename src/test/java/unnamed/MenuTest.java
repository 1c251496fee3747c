/*
 * Drives the menus from the main menu with key presses and checks the cursor limits, the sound
 * toggle, group locking, the level picker, the option pages and the save record. Tests read and
 * write LemmingsGame's static fields directly, so values set in one test carry into later ones
 * unless they are reset. The save test ends by writing a fixed record, which is the one later
 * loadGame calls read. The last test loads the game's classes again in a loader that hands out
 * resources 100 bytes per read, and checks that readBytesResource still fills its buffer with the
 * whole file.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class MenuTest extends FromTheMainMenu
{
  @Test
  public void mainMenuCursorStaysOnItsItemsAndTheThirdTogglesSavedSound() throws Exception
  {
    // Up from the first item leaves the cursor at 0, and four Downs stop it at 3, so the main
    // menu's cursor runs over four items.
    press(UP);
    assertEquals(0, LemmingsGame.menuCursor);
    press(DOWN, DOWN, DOWN, DOWN);
    assertEquals(3, LemmingsGame.menuCursor);
    // Up from item 3 reaches item 2, whose Select turns sound on. Both soundOption and the
    // canvas's soundEnabled become 1, and sound slot 3 reports that it is playing.
    press(UP, SELECT);
    assertEquals(1, LemmingsGame.soundOption);
    assertEquals(1, GameCanvas.instance.soundEnabled);
    assertEquals(Sound.SOUND_PLAYING, GameCanvas.instance.world.soundSlots[3].sound.getState());
    // Clearing soundOption and then loading brings back 1, which shows that the toggle was saved.
    LemmingsGame.soundOption = 0;
    LemmingsGame.loadGame();
    assertEquals(1, LemmingsGame.soundOption);
    press(SELECT);
    assertEquals(0, LemmingsGame.soundOption);
    assertEquals(0, GameCanvas.instance.soundEnabled);
    press(UP, UP, SELECT);
    assertEquals(9, LemmingsGame.menuId);
    // From menu 9, the right soft key followed by Down and Select ends in menu 3, and one more
    // right soft key returns to menu 0.
    press(RIGHT_SOFT, DOWN, SELECT);
    assertEquals(3, LemmingsGame.menuId);
    press(RIGHT_SOFT);
    assertEquals(0, LemmingsGame.menuId);
  }

  @Test
  public void thirdGroupIsRefusedWhileLockedAndChosenOnceUnlocked() throws Exception
  {
    // With the lock set, Select, Down, Down puts the cursor on the third group, whose label is
    // text 18. Select there keeps menu 9 open.
    LemmingsGame.thirdGroupLocked = 1;
    press(SELECT, DOWN, DOWN);
    assertEquals("LOCKED", TextTable.text(18));
    press(SELECT);
    assertEquals(9, LemmingsGame.menuId);
    // Once the lock is cleared, the same Select opens menu 8 with group 2 selected and level 21 as
    // the current level.
    LemmingsGame.thirdGroupLocked = 0;
    press(SELECT);
    assertEquals(8, LemmingsGame.menuId);
    assertEquals(2, LemmingsGame.selectedGroup);
    assertEquals(21, LemmingsGame.currentLevel);
    press(RIGHT_SOFT, RIGHT_SOFT);
    assertEquals(0, LemmingsGame.menuId);
  }

  @Test
  public void levelPickerStepsOnlyThroughTheGroupsUnlockedLevels() throws Exception
  {
    // A progress of 4 in group 1 opens the picker on level 14 (10 + 4). Right cannot pass it, and
    // five Lefts stop at 11.
    LemmingsGame.groupProgress[1] = 4;
    press(SELECT, DOWN, SELECT);
    assertEquals(14, LemmingsGame.currentLevel);
    press(RIGHT);
    assertEquals(14, LemmingsGame.currentLevel);
    press(LEFT, LEFT, LEFT, LEFT, LEFT);
    assertEquals(11, LemmingsGame.currentLevel);
    // The level label, text 41, follows the picked level. The type name is at 259 + (levelType -
    // 1) * 2, which for type 12 is 259 + 22 = 281.
    assertEquals("LEVEL 11", TextTable.text(41));
    assertEquals(12, LemmingsGame.levelType);
    assertEquals("ROCK", TextTable.text(259 + (12 - 1) * 2));
    press(RIGHT);
    assertEquals(12, LemmingsGame.currentLevel);
    press(DOWN, SELECT);
    assertEquals(9, LemmingsGame.menuId);
    press(SELECT);
    press(RIGHT_SOFT, RIGHT_SOFT);
    assertEquals(0, LemmingsGame.menuId);
  }

  @Test
  public void saveGameWritesWhatLoadGameReadsBack() throws Exception
  {
    // One value per field that set writes, in the same order that get returns them, so the printed
    // arrays can be compared.
    int[] before = { 7, 3, 2, 1, 0, 1, 1, 0, 0, 1 };
    set(before);
    LemmingsGame.saveGame();
    set(new int[10]);
    LemmingsGame.loadGame();
    assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(get()));
    set(new int[] { 1, 1, 1, 0, 0, 0, 0, 0, 1, 0 });
    LemmingsGame.saveGame();
  }

  @Test
  public void optionPagesStayInTheirRangeAndHoldingZeroOnVersionTwoUnlocksAll() throws Exception
  {
    // Down, Select, Select opens option page 5, whose listCursor stops at 0 on the left and at 7
    // on the right.
    press(DOWN, SELECT, SELECT);
    assertEquals(5, LemmingsGame.menuId);
    press(LEFT);
    assertEquals(0, LemmingsGame.listCursor);
    press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
    assertEquals(7, LemmingsGame.listCursor);
    press(SELECT);
    assertEquals(3, LemmingsGame.menuId);
    press(DOWN, SELECT);
    // Page 11's cursor stops at 8, and page 6's, reached through menu 3, stops at 7.
    assertEquals(11, LemmingsGame.menuId);
    press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
    assertEquals(8, LemmingsGame.listCursor);
    press(RIGHT_SOFT, DOWN, DOWN, SELECT);
    assertEquals(6, LemmingsGame.menuId);
    press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
    assertEquals(7, LemmingsGame.listCursor);
    press(SELECT, DOWN, DOWN, DOWN, SELECT);
    assertEquals(10, LemmingsGame.menuId);
    // On page 10, holding 0 for 20 frames where the cursor opened leaves group 0's progress at 1.
    hold(ZERO, 20);
    assertEquals(1, LemmingsGame.groupProgress[0]);
    // After two Rights the cursor is at 1. A 20-frame hold of 0 there changes nothing, but a
    // single 92-frame hold sets progress to 10, 10 and 6 and clears the third group's lock.
    press(RIGHT, RIGHT);
    assertEquals(1, LemmingsGame.listCursor);
    hold(ZERO, 20);
    assertEquals(1, LemmingsGame.groupProgress[0]);
    hold(ZERO, 92);
    assertEquals("[10, 10, 6]", java.util.Arrays.toString(LemmingsGame.groupProgress));
    assertEquals(0, LemmingsGame.thirdGroupLocked);
    press(SELECT, RIGHT_SOFT);
    assertEquals(0, LemmingsGame.menuId);
  }

  /**
   * Writes the ten saved fields from v in the order get reads them, so v needs at least ten
   * entries.
   */
  private static void set(int[] v)
  {
    LemmingsGame.groupProgress[0] = v[0];
    LemmingsGame.groupProgress[1] = v[1];
    LemmingsGame.groupProgress[2] = v[2];
    LemmingsGame.soundOption = v[3];
    LemmingsGame.reserved = v[4];
    LemmingsGame.groupCleared[0] = v[5];
    LemmingsGame.groupCleared[1] = v[6];
    LemmingsGame.groupCleared[2] = v[7];
    LemmingsGame.thirdGroupLocked = v[8];
    LemmingsGame.selectedGroup = v[9];
  }

  private static int[] get()
  {
    return new int[] { LemmingsGame.groupProgress[0], LemmingsGame.groupProgress[1],
        LemmingsGame.groupProgress[2], LemmingsGame.soundOption, LemmingsGame.reserved,
        LemmingsGame.groupCleared[0], LemmingsGame.groupCleared[1], LemmingsGame.groupCleared[2],
        LemmingsGame.thirdGroupLocked, LemmingsGame.selectedGroup };
  }

  @Test
  public void aTextFileThatArrivesInPiecesIsReadWhole() throws Exception
  {
    // The phone may hand a resource over in pieces; this loader gives the game's classes their
    // files 100 bytes a read.
    ClassLoader pieces = new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() },
        getClass().getClassLoader())
    {
      // Classes in package unnamed are defined by this loader rather than its parent, so their
      // resource reads come through the override below. Other classes go to the parent.
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
      {
        // A class this loader has already defined is returned as it is, because defining the same
        // name twice in one loader throws a LinkageError.
        Class<?> c = findLoadedClass(name);
        return c != null ? c
            : name.startsWith("unnamed.") ? findClass(name) : super.loadClass(name, resolve);
      }

      public InputStream getResourceAsStream(String name)
      {
        return new FilterInputStream(super.getResourceAsStream(name))
        {
          public int read(byte[] b, int off, int len) throws IOException
          {
            // Each read returns at most 100 bytes, so a reader that stopped after one read would
            // leave most of the buffer unfilled.
            return super.read(b, off, Math.min(len, 100));
          }
        };
      }
    };
    // This GameCanvas is a separate class from the test's own GameCanvas type, so its method and
    // field can only be reached by reflection.
    Class<?> canvas = pieces.loadClass("unnamed.GameCanvas");
    // The file on disk is the expected content, and its length sizes the buffer so that a full
    // read fills it exactly.
    byte[] file = Files.readAllBytes(Paths.get("src/main/resources/TA/T_EN"));
    byte[] read = new byte[file.length];
    canvas.getMethod("readBytesResource", String.class, byte[].class)
        .invoke(canvas.getField("instance").get(null), "/TA/T_EN", read);
    assertArrayEquals(file, read);
  }
}

/*
 * Runs a whole puzzle game from one class whose state is almost all static: loading and language
 * choice, a tree of menu screens, building levels from packed level files, a per-frame simulation
 * of up to 20 lemmings, the HUD, bitmap text and saving progress to a record store. A GameCanvas,
 * stored by attachCanvas, drives it: paintScreen calls paintFrame, which draws the current screen
 * and, in play, also advances the simulation through tickPlay, while tickScreen runs per-tick
 * bookkeeping through tickFrame. gameState selects the screen; a one-frame transition state 3 sets
 * frameDone and leaves nextState for advanceState to apply. Levels are painted into levelImage,
 * collisionMap is bound to that image and every terrain test goes through it, and digging,
 * bashing, building and explosions all work by drawing into levelImage. Only advanceState,
 * startLevel, readLevelData and placeObjects use instance fields, the decoded level entries.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LemmingsGame {

    /**
     * Shared by every static method; attachCanvas must set it before anything loads or draws,
     * because all drawing, resource reads, sound and the frame rate (fps) go through it.
     */
    public static GameCanvas canvas;
    public SoundSlot[] soundSlots = new SoundSlot[]{null, null, null, null, null, null, null, null, null, null, null, null, null};
    /**
     * Opened only inside saveGame and loadGame and set back to null once closed there.
     */
    public static RecordStore recordStore;
    /**
     * Rows of {terrain type, brush id, width, height}. placeObjects turns every level entry whose
     * terrain type and brush id match a row into a rectangle in steelRects, which terrainAt
     * reports as undiggable. Example: on terrain type 3, brush 35 adds a 24 by 24 box at the
     * entry's position.
     */
    public static int[][] steelBrushTable = new int[][]{
        {2, 13, 26, 26},
        {2, 16, 14, 14},
        {3, 12, 14, 14},
        {3, 14, 14, 24},
        {3, 35, 24, 24},
        {4, 58, 14, 14},
        {4, 57, 24, 14},
        {4, 6, 24, 24},
        {4, 56, 14, 24},};
    /**
     * Vertical offset of the flag column in the language picker; paintFrame moves it one pixel per
     * frame toward -(selectedLanguage + 1) * 30, so changing language scrolls instead of jumping.
     */
    public static int menuScrollY = 0;
    /**
     * One flag per group, saved by saveGame; tickResults sets a group's flag the first time the
     * group's last level is passed.
     */
    public static int[] groupCleared = new int[]{0, 0, 0};
    /**
     * 1 while the third group cannot be chosen. It drops to 0 when tickResults sees
     * groupCleared[0] and groupCleared[1] both at 1, or through the held-key unlock in
     * tickVersion, and is saved with the other progress.
     */
    public static int thirdGroupLocked = 1;
    /**
     * Group 0, 1 or 2; group g owns the currentLevel values from 1 + 10g up to groupProgress[g] +
     * 10g.
     */
    public static int selectedGroup = 0;
    public static int steelRectCount = 0;
    /**
     * Filled by placeObjects as rows of {x, y, width, height} and emptied by readLevelData.
     * terrainAt's tests include both edges, so a row covers width + 1 by height + 1 pixels: {100,
     * 50, 14, 14} blocks x 100 to 114 and y 50 to 64.
     */
    public static int[][] steelRects = new int[128][4];
    /**
     * Same {x, y, width, height} layout as steelRects, but terrainAt checks these only when
     * levelType is 11 and the caller passes direction 1, which miners and bashers moving toward +x
     * do; diggers pass 2 and never hit them.
     */
    public static int[][] specialRects11 = new int[][]{
        {207, 56, 48, 4},
        {199, 60, 64, 4},
        {191, 64, 80, 4},
        {183, 68, 96, 68},};
    /**
     * Checked by terrainAt only on levelType 24 with direction 0, that is a miner or basher moving
     * toward -x.
     */
    public static int[][] specialRects24 = new int[][]{
        {192, 45, 31, 14}
    };
    /**
     * Images for object types 0 to 4, where an object's type is its level entry type minus 65; the
     * width, height, frame count, isTrap and name tables below are indexed the same way.
     */
    public static SpriteImage[] trapSprites = new SpriteImage[5];
    /**
     * Width and height of one animation frame per object type; they also size a trap's hit box in
     * applyTrapHits and place a monster's strike point.
     */
    public static int[] trapWidths = new int[]{32, 64, 32, 16, 32};
    public static int[] trapHeights = new int[]{16, 16, 16, 40, 16};
    /**
     * Frames per animation cycle; tickPlay wraps or resets objFrame when it reaches this count.
     */
    public static int[] trapFrameCounts = new int[]{8, 10, 8, 12, 13};
    public static int[] isTrap = new int[]{1, 1, 1, 0, 0}; // 1=trap, 0= monster
    /**
     * File names under /BG/ for object types 0 to 4, loaded by loadSprites.
     */
    public static String[] trapSpriteNames = new String[]{"L2_65", "L2_66", "L4_67", "L3_68", "L4_69"};
    public static SpriteImage lemmingSprite;
    /**
     * Indexed [terrain type - 1][brush id]; only ids listed in brushExists are loaded, so other
     * slots stay null.
     */
    public static SpriteImage[][] brushSprites;
    /**
     * One fall-zone strip per terrain type, drawn as 24 by 16 frames stacked vertically, eight per
     * cycle.
     */
    public static SpriteImage[] fallZoneSprites = new SpriteImage[4];
    public static SpriteImage trapdoorSprite;
    /**
     * One exit image per terrain type, drawn centred on exitX with its bottom edge on exitY.
     */
    public static SpriteImage[] exitSprites = new SpriteImage[4];
    public static SpriteImage tileImage,  splashImage;
    /**
     * One image per skill in skillsByLevel's column order; drawHud shows the selected skill's and
     * tickSkillInfo the page's, both skipping null entries.
     */
    public static SpriteImage[] cameos = new SpriteImage[8];
    public static SpriteImage bgTile;
    public static SpriteImage boomShape,  banner,  flagImage,  panelImage,  cursorImage,  pointerLockImage,  font,  fontAlt,  numbers,  numbersWhite;
    /**
     * levelImage is the 528 by 160 level picture that brushes are drawn into and skills erase;
     * skillsImage holds the 13 by 24 HUD buttons, six per row.
     */
    public static SpriteImage levelImage,  skillsImage;
    /**
     * gameState picks the screen: -1 loading, -4 language picker, -2 splash with progress bar, -3
     * progress bar only, 1 menus, 2 play, 3 one-frame transition. A transition shows returnState
     * and leaves nextState pending for advanceState. stateFrame counts painted frames and paces
     * blinking, spawning and the hatch; advanceState, the language picker and initLevelState reset
     * it.
     */
    public static int gameState = -1,  nextState = -1,  returnState = 0,  stateFrame = 0;
    /**
     * 0 and 2 both leave sound off and 1 turns it on; the main menu toggles only between 0 and 1,
     * but a saved 2 is still applied on load.
     */
    public static int soundOption = 0;

    /**
     * Bound to levelImage at the end of loadSprites, so it must exist before loadSprites runs;
     * collide and terrainAt read terrain only through it.
     */
    public static PixelProbe collisionMap;

    // LEMMING
    public static int[] lemmingActive = new int[20];
    /**
     * Position frozen while an explosion plays: tickPlay copies the live position only while
     * animFrame is below 10 and draws the blast frames here.
     */
    public static int[] lemmingLastX = new int[20];
    public static int[] lemmingLastY = new int[20];
    public static int[] lemmingX = new int[20];
    /**
     * 1 once the climber skill is given; it stays set for the level and is checked whenever the
     * lemming walks into a wall.
     */
    public static int[] climbing = new int[20];
    /**
     * 1 once the floater skill is given; a faller with it switches to floating after more than 12
     * frames of falling.
     */
    public static int[] floating = new int[20];
    /**
     * Frames spent falling; landing with more than 32 kills the lemming. It is cleared once
     * neither the current nor the previous state is falling.
     */
    public static int[] fallDistance = new int[20];
    public static int[] lemmingY = new int[20];
    /**
     * 1 moves toward +x and 0 toward -x; drawing passes dir ^ 1 as the last argument, so a lemming
     * moving toward -x is drawn with 1.
     */
    public static int[] lemmingDir = new int[20];
    /**
     * Current state: 0 fall, 1 walk, 2 exit, 3 dig, 4 bash, 5 block, 6 explode, 7 mine, 8 float, 9
     * splat, 10 build, 11 climb, 12 caught in a fall zone, 13 shrug.
     */
    public static int[] lemmingStates = new int[20];
    /**
     * State at the end of the previous update. The walking step and the gravity step at the start
     * of each update read this, not lemmingStates, so a state set late in one frame only changes
     * movement in the next.
     */
    public static int[] prevStates = new int[20];
    /**
     * Index into the current state's frame table. Setting 99 when a skill starts makes the first
     * update wrap it to 0, and for a digger also dig at once.
     */
    public static int[] animFrame = new int[20];
    /**
     * Pixels still to slide toward a fall zone's centre; the sign gives the direction and each
     * frame moves one pixel.
     */
    public static int[] slideOffset = new int[20];
    /**
     * Bricks laid in the current builder run; the eighth brick ends the run with a shrug.
     */
    public static int[] digCount = new int[20];
    /**
     * Frames left before the lemming explodes, or -1 for none; while one runs the lemming cannot
     * be given any skill.
     */
    public static int[] countdown = new int[20];
    /**
     * Slots are switched on in index order, so this is both the number spawned and the next slot
     * to spawn.
     */
    public static int spawnedCount = 0;
    /**
     * scrollHold counts frames with a direction key held; past 4, scrollSpeed goes from 1 to 4, so
     * the cursor moves 16 pixels per frame instead of 4.
     */
    public static int scrollMoved = 0,  scrollHold,  scrollSpeed;
    /**
     * Set when the level ends by the clock; tickResults then shows the time-up line.
     */
    public static int timeUp = 0;
    public static int entranceX,  entranceY;
    public static int exitX,  exitY;
    /**
     * Index into the per-level tables (positions, rates, quotas, skills, titles); renderMenu sets
     * it from levelOrder[currentLevel] on every menu frame.
     */
    public static int levelType = 0;
    /**
     * Position in levelOrder, not a level type. Group g uses 1 + 10g to groupProgress[g] + 10g:
     * group 1 with progress 4 gives 11 to 14.
     */
    public static int currentLevel = 0;
    /**
     * Level shown before tickResults advanced currentLevel; tickLevelInfo restores it when the
     * player backs out to the results screen.
     */
    public static int savedLevel = 0;
    /**
     * Per group, the highest unlocked level counted from 1; saved, raised by recordProgress and
     * never past groupMax.
     */
    public static int[] groupProgress = {1, 1, 1};
    /**
     * Levels per group; loadResources overwrites the third entry with 6 before it is read, so
     * group 2 covers currentLevel 21 to 26, the last index of levelOrder.
     */
    public static int[] groupMax = {10, 10, 8};
    /**
     * Set on the frame the pause button is hit so that the same press does not also unpause near
     * the end of tickPlay.
     */
    public static int clickedPause = 0;
    /**
     * 0 running, 1 paused (nothing moves or spawns and the clock stops, but drawing goes on), 2
     * the in-game menu drawn by tickInGame in place of the level.
     */
    public static int playPhase = 0;
    /**
     * 1 means the nuke button was hit once and waits up to fps frames for a second hit.
     */
    public static int actionTimer = 0,  actionMode = 0; // actionMode 2 = nuke
    /**
     * Maps currentLevel to levelType. Entry 0 is a -1 placeholder, and the -1 rows at levelType 0,
     * 21 and 22 in the tables below are never named here.
     */
    public static byte[] levelOrder = {-1, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 23, 24, 27, 17, 18, 19, 20, 14, 15, 26, 16, 28, 29, 30};
    /**
     * spawnRate, up to 99, sets the spawn spacing in tickPlay; the player can raise it to 99 but
     * not lower it below the level's starting rate.
     */
    public static int initialRate,  spawnRate;
    /**
     * Per levelType, the starting release rate. Example: levelType 9 starts at 99, which tickPlay
     * turns into one spawn every 2 frames.
     */
    public static int[] initialRates = {-1, 50, 50, 50, 50, 50, 50, 50, 88, 99, 50, 50, 50, 20, 50, 50, 50, 50, 50, 50, 50, -1, -1, 50, 50, 50, 50, 50, 50, 50, 50};
    /**
     * Per levelType, the percent of lemmings to save; renderMenu copies it to percentNeeded.
     */
    public static int[] percentRequired = {-1, 10, 10, 10, 100, 10, 20, 50, 80, 70, 10, 50, 40, 60, 50, 50, 50, 50, 50, 50, 50, -1, -1, 50, 50, 50, 50, 50, 50, 50, 50};
    /**
     * Per levelType, how many lemmings spawn; every used value fits the 20 slots.
     */
    public static int[] lemmingTotals = {-1, 10, 10, 20, 10, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, -1, -1, 20, 20, 20, 20, 20, 20, 20, 20};
    /**
     * Brush id lists, 48 bytes per terrain type starting at (type - 1) * 48, each list ended by
     * -1.
     */
    public static byte[] brushExists = new byte[240];
    public static short[] brushOffsets = new short[1440];
    // six values per frame: source x, source y, width, height, anchor x, anchor y
    public static short[] tileOffsets = new short[816];
    // -----------
    public static int lemmingsTotal = 0,  timeLeft = 0;
    /**
     * savedPercent is recomputed each play frame as savedCount * 100 / lemmingsTotal and rounds
     * down: 7 of 20 gives 35.
     */
    public static int savedPercent = 0,  savedCount = 0;
    /**
     * Spawned lemmings still active; every removal lowers it, and drawHud clamps it at 0.
     */
    public static int aliveCount = 0;
    /**
     * 0 to 100; the green loading bar spans this percent of the view width.
     */
    public static int loadProgress = 0;
    /**
     * Cursor in screen pixels. cursorOver is 1 while a lemming is under the cursor or followed,
     * and selectedLemming is that lemming's slot.
     */
    public static int cursorX = 64,  cursorY = 64,  cursorOver = 0,  selectedLemming = 0;
    /**
     * Level point the camera is asked to centre on; tickPlay clamps it so the view stays inside
     * the 528 by 160 level.
     */
    public static int viewTargetX = 0,  viewTargetY = 0;
    public static int percentNeeded = 50;
    /**
     * Hatch frame, 0 to 9; the hatch image holds 10 frames stacked vertically.
     */
    public static int trapdoorFrame = 0;
    /**
     * Index 0 to 7 into skillCounts in the order climb, float, bomb, block, build, bash, mine,
     * dig; its HUD button is selectedSkill + 2.
     */
    public static int selectedSkill = 0;
    /**
     * {x, y} per levelType where lemmings spawn and the hatch is drawn; rows 0, 21 and 22 are -1
     * placeholders.
     */
    public static int[][] entrancePositions = {
        {-1, -1},
        {226, 59},
        {137, 32},
        {226, 27},
        {220, 36},
        {60, 52},
        {132, 43},
        {96, 103},
        {107, 59},
        {188, 104},
        {279, 28},
        {150, 95},
        {124, 100},
        {133, 35},
        {71, 35},
        {35, 60},
        {199, 99},
        {307, 60},
        {37, 25},
        {96, 100},
        {100, 59},
        {-1, -1},
        {-1, -1},
        {375, 92},
        {117, 28},
        {65, 123},
        {99, 32},
        {227, 60},
        {396, 27},
        {490, 84},
        {272, 36}
    };

    /**
     * {x, y} per levelType of the exit; a walker at exactly this x and within 3 pixels of this y
     * leaves the level.
     */
    public static int[][] exitPositions = {
        {-1, -1},
        {373, 132},
        {377, 149},
        {210, 152},
        {380, 47},
        {494, 130},
        {370, 103},
        {450, 95},
        {76, 100},
        {333, 124},
        {215, 144},
        {393, 135},
        {395, 120},
        {499, 119},
        {478, 103},
        {500, 63},
        {430, 67},
        {431, 135},
        {498, 138},
        {468, 85},
        {439, 107},
        {-1, -1},
        {-1, -1},
        {27, 144},
        {394, 144},
        {414, 155},
        {370, 96},
        {357, 151},
        {91, 63},
        {24, 62},
        {221, 147}
    };

    /**
     * Uses left of each skill in the current level, loaded from skillsByLevel by initLevelState
     * and lowered on each order.
     */
    public static int[] skillCounts = new int[]{10, 10, 10, 10, 10, 10, 10, 10};
    /**
     * Row levelType - 1 holds the starting counts. Example: levelType 4 reads row 3, giving 10
     * climbers and 1 miner.
     */
    public static int[][] skillsByLevel = {
        // climb, float, bomb, block, build, bash, mine, dig
        {0, 0, 0, 0, 0, 0, 0, 10},
        {0, 10, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 10, 0, 0, 0, 0},
        {10, 0, 0, 0, 0, 0, 1, 0},
        {0, 0, 0, 0, 0, 50, 0, 0},
        {0, 0, 5, 5, 0, 0, 0, 0},
        {0, 0, 0, 0, 20, 0, 0, 0},
        {20, 20, 20, 20, 20, 20, 20, 20},
        {20, 20, 20, 20, 20, 20, 20, 20},
        {20, 20, 20, 20, 20, 20, 20, 20},
        {20, 20, 20, 20, 20, 20, 20, 20},
        {20, 20, 20, 20, 20, 20, 20, 20},
        {0, 0, 0, 0, 0, 0, 0, 20},
        {10, 10, 10, 10, 10, 10, 10, 10},
        {10, 10, 10, 10, 10, 10, 10, 10},
        {10, 10, 10, 10, 10, 10, 10, 10},
        {10, 10, 10, 10, 10, 10, 10, 10},
        {0, 0, 20, 2, 0, 0, 0, 0},
        {20, 20, 20, 20, 20, 20, 20, 20},
        {30, 30, 30, 30, 30, 30, 30, 30},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {30, 30, 30, 30, 30, 30, 30, 30},
        {30, 30, 30, 30, 30, 30, 30, 30},
        {30, 30, 30, 30, 30, 30, 30, 30},
        {30, 30, 30, 30, 30, 30, 30, 30},
        {30, 0, 30, 30, 30, 30, 30, 30},
        {30, 30, 30, 30, 30, 30, 30, 30},
        {30, 30, 30, 30, 30, 30, 30, 30},
        {30, 30, 30, 30, 30, 30, 30, 30}
    };

    /**
     * Page counts for the skill info screen and the nine-page text screen in tickCredits.
     */
    public static int listCount = 8, pageCount = 9;
    public static int listCursor = 0;
    /**
     * menuId picks the screen renderMenu runs and menuCursor the highlighted item, 0 to
     * menuItemCount - 1; lastMenu and prevMenu remember which screen opened the level info screen.
     */
    public static int prevMenu = 0,  lastMenu = 0,  menuId = 0,  menuCursor = 0,  menuItemCount = 4;
    /**
     * 0 while the level runs; once an end condition hits it counts up each frame, and past 2 * fps
     * the results screen opens.
     */
    public static int endTimer = 0;
    /**
     * followLemming 1 locks cursor and camera on selectedLemming; reserved is only saved and
     * loaded.
     */
    public static int followLemming = 0,  reserved = 0;
    /**
     * 0 to 4; indexes textFiles and altTextFiles.
     */
    public static int selectedLanguage = 0;

    /**
     * runLanguagePicker's loop ends once this is non-zero.
     */
    public static int menuDone = 0;
    public static final String[] textFiles = new String[]{"T_EN", "T_FR", "T_IT", "T_DE", "T_ES"};
    public static final String[] altTextFiles = new String[]{"T_GEN", "T_GFR", "T_GIT", "T_GDE", "T_GES"};
    /**
     * Holds one raw level file; readLevelData decodes it into the per-instance raw arrays.
     */
    public static byte[] levelData = new byte[1024];

    /**
     * Must run before any other method: it publishes the canvas for the static code, and since
     * nextState starts at -1, advanceState then runs loadResources.
     */
    public final void attachCanvas(GameCanvas c) {
        canvas = c;
        this.advanceState();
    }

    /**
     * Reads the file into a 10000-byte buffer and splits it into strings stored as a length byte
     * followed by that many bytes: 3, 'Y', 'E', 'S' gives "YES". Reading stops after limit strings
     * or at the buffer end, leaving later slots null; zero bytes past the file's data read as
     * empty strings.
     */
    public static final String[] loadTexts(String file, int limit) {
        System.out.println("loadText");
        byte[] buffer = new byte[10000];
        int size = canvas.readBytesResource(file, buffer);
        System.out.println(new StringBuffer().append("end data load: ").append(size).toString());
        String[] result = new String[limit];
        System.out.println("Converting");
        int start = 0;
        for (int i = 0; start < buffer.length && i < limit; i++) {
            // The length is a signed byte, so a string holds at most 127 characters.
            byte len = buffer[start++];
            String s = "";

            for (int j = 0; j < len; start++) {
                // Adding 256 maps a negative byte back to 128..255, so each byte becomes the char
                // with its unsigned value, as in ISO-8859-1.
                if (buffer[start] < 0) {
                    s = new StringBuffer().append(s).append((char) (buffer[start] + 256)).toString();
                } else {
                    s = new StringBuffer().append(s).append((char) buffer[start]).toString();
                }
                j++;
            }
            result[i] = s;
        }
        return result;
    }

    /**
     * The argument is not needed; drawing goes through the static canvas.
     */
    public static final void paintScreen(GameCanvas c) {
        paintFrame();
    }

    public static final void tickScreen(GameCanvas c) {
        tickFrame();
    }

    /**
     * Applies nextState and resets stateFrame. Only -1, 1 and 2 trigger work: full loading, the
     * menu hook, or building the level named by levelType.
     */
    public final void advanceState() {
        gameState = nextState;
        stateFrame = 0;
        if (gameState == -1) {
            loadResources();
        }
        if (gameState == 1) {
            showMenu();
        }
        if (gameState == 2) {
            startLevel(0);
        }
    }

    /**
     * Draws one frame of the current screen. In play it also runs the simulation, since tickPlay
     * both updates and draws, and stateFrame grows once per call.
     */
    public static final void paintFrame() {
        int y;

        // Only the transition, splash and language screens get a black clear here; menus and play
        // paint their own background, and -3 keeps the previous picture under its bar.
        if (gameState != -3 && gameState != 2 && gameState != 1 && gameState != -1) {
            canvas.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight, -16777216);
        }

        if (gameState == 1) {
            renderMenu();
        }
        if (gameState == 2) {
            tickPlay();
        }

        if (gameState == 3) {
            showTransition();
        }

        int dy;
        if (gameState == -4) {
            canvas.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight, -16777216);
            // This target puts the selected flag's top edge at the screen's vertical centre: flags
            // sit 30 pixels apart starting 30 below centre, so language 2 needs -90.
            dy = -((selectedLanguage + 1) * 30);
            if (menuScrollY < dy) {
                menuScrollY++;
            }
            if (menuScrollY > dy) {
                menuScrollY--;
            }

            for (y = 0; y < 5; y++) {
                // A grey box one pixel larger than each 31 by 20 flag; flag y is cut from column y
                // * 31 of the flag strip.
                canvas.fillRect((canvas.viewWidth - 31 >> 1) - 1, (canvas.viewHeight >> 1) + y * 30 + 30 + menuScrollY - 1, 33, 22, 0xff7f7f7f);
                canvas.drawSpriteClipped(flagImage, (canvas.viewWidth - 31 >> 1), (canvas.viewHeight >> 1) + y * 30 + 30 + menuScrollY, 31, 20, y * 31, 0, 0);

                if (y == selectedLanguage) {
                    // Four 1-pixel red lines box the selected flag in a 42 by 30 frame.
                    canvas.fillRect((canvas.viewWidth - 40 >> 1) - 1, (canvas.viewHeight >> 1) + menuScrollY + y * 30 + 30 - 5, 42, 1, 0xffff0000);
                    canvas.fillRect((canvas.viewWidth - 40 >> 1) - 1, (canvas.viewHeight >> 1) + menuScrollY + y * 30 + 30 + 24, 42, 1, 0xffff0000);
                    canvas.fillRect((canvas.viewWidth - 40 >> 1) - 1, (canvas.viewHeight >> 1) + menuScrollY + y * 30 + 30 - 5, 1, 30, 0xffff0000);
                    canvas.fillRect((canvas.viewWidth - 40 >> 1) + 40, (canvas.viewHeight >> 1) + menuScrollY + y * 30 + 30 - 5, 1, 30, 0xffff0000);
                }
            }
        }

        if (gameState == -2) {
            canvas.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight, 0xffffffff);
            canvas.drawSprite(splashImage, canvas.viewWidth - splashImage.width >> 1, canvas.viewHeight - splashImage.height >> 1);

            // The bar scales loadProgress percent to the view: 50 on a 240-wide view gives 120
            // pixels.
            canvas.fillRect(0, canvas.viewHeight - 8, loadProgress * canvas.viewWidth / 100, 8, 0xff00ff00);
        }

        if (gameState == -3) {
            canvas.fillRect(0, canvas.viewHeight - 8, loadProgress * canvas.viewWidth / 100, 8, 0xff00ff00);
        }

        stateFrame++;
    }

    /**
     * Per-tick bookkeeping that draws nothing: a memory log on menus and progress saving in play.
     */
    public static final void tickFrame() {
        if (gameState == 1) {
            showSummary();
        }

        if (gameState == 2) {
            recordProgress();
        }
    }

    /**
     * Blocks loading until a language is confirmed: each pass reads keys, clamps the choice to
     * 0..4, repaints and yields so paintFrame can draw the -4 screen. Confirming loads the in-play
     * strings; the menu strings follow later in loadSprites, which also reads selectedLanguage.
     */
    public static final void runLanguagePicker() {
        gameState = -4;

        while (menuDone == 0) {
            if (GameCanvas.pressedKeys[19] != 0) {
                selectedLanguage--;
            }

            if (GameCanvas.pressedKeys[20] != 0) {
                selectedLanguage++;
            }

            if (selectedLanguage < 0) {
                selectedLanguage = 0;
            }

            if (selectedLanguage > 4) {
                selectedLanguage = 4;
            }

            if (GameCanvas.pressedKeys[18] != 0) {
                menuDone++;
                loadPlayTexts();
                stateFrame = 0;
            }
            GameCanvas.updateKeyStates();

            canvas.refreshScreen();
            canvas.yieldCpu();
        }
    }

    /**
     * Menu and screen text, 351 strings, indexes 0 to 350, in the chosen language.
     */
    public static final void loadMenuTexts() {
        TextTable.texts = loadTexts(new StringBuffer().append("/TA/").append(textFiles[selectedLanguage]).toString(), 351);
    }

    /**
     * Six strings used in play: the HUD reads indexes 0 to 3 and the in-game menu 4 and 5.
     */
    public static final void loadPlayTexts() {
        TextTable.altTexts = loadTexts(new StringBuffer().append("/TA/").append(altTextFiles[selectedLanguage]).toString(), 6);
    }

    /**
     * Startup sequence whose order matters: the picker needs the flag image, loadGame must run
     * before soundOption is applied, and collisionMap and brushExists must be ready before
     * loadSprites binds the one and reads the other. It ends with a transition to the menu.
     */
    public static final void loadResources() {
        canvas.loadSounds();
        // Overrides the initializer's 8, so group 2 has six levels.
        groupMax[2] = 6;

        flagImage = canvas.loadImage(flagImage, "/HUD/flag");
        runLanguagePicker();
        flagImage = canvas.keepImage(flagImage);

        canvas.centerView();
        loadGame();
        // The menu starts on the first group's furthest level, and saving at once writes a record
        // even on first run.
        currentLevel = groupProgress[0];
        saveGame();

        if (soundOption == 0) {
            canvas.soundEnabled = 0;
        }

        if (soundOption == 1) {
            canvas.soundEnabled = 1;
        }

        if (soundOption == 2) {
            canvas.soundEnabled = 0;
        }

        collisionMap = new PixelProbe();
        canvas.readBytesResource("/BG/brushexists.dat", brushExists);
        loadSprites();
        canvas.readShortsResource("/BG/brushoffsets.dat", brushOffsets);
        canvas.readShortsResource("/a/LemTpageOffset.dat", tileOffsets);
        returnState = 0;
        nextState = 1;
        gameState = 3;
    }

    public static final void showMenu() {
        GameCanvas.logMemory(0);
    }

    public static final void showSummary() {
        GameCanvas.logMemory(0);
    }

    public static final void loadLemmingSprite() {
        lemmingSprite = canvas.loadImage(lemmingSprite, "/a/ALL");
        canvas.yieldCpu();
    }

    /**
     * Loads every image in a fixed order while showing progress: it switches to state -2 so
     * paintFrame draws the splash and bar, and yields between batches. levelImage is created early
     * because the last step binds collisionMap to it.
     */
    public static final void loadSprites() {
        canvas.yieldCpu();
        splashImage = canvas.loadImage(splashImage, "/HUD/ifone");
        // Needs selectedLanguage, already fixed by runLanguagePicker.
        loadMenuTexts();
        font = canvas.loadImage(font, "/HUD/font");
        fontAlt = canvas.loadImage(fontAlt, "/HUD/font2");

        levelImage = canvas.createSprite(levelImage, 528, 160);
        loadProgress = 0;
        gameState = -2;
        canvas.refreshScreen();
        canvas.yieldCpu();

        tileImage = canvas.loadImage(tileImage, "/HUD/tile");
        banner = canvas.loadImage(banner, "/HUD/banner");
        loadLemmingSprite();
        skillsImage = canvas.loadImage(skillsImage, "/HUD/skills");
        // The panel covers the screen below the 160-pixel level area.
        panelImage = canvas.createSprite(panelImage, canvas.viewWidth, canvas.viewHeight - 160);
        canvas.fillSpriteRect(panelImage, 0, 0, canvas.viewWidth, 160, 0xff000000);
        loadProgress = 25;
        canvas.refreshScreen();
        int lvl;
        for (lvl = 0; lvl < 8; lvl++) {
            cameos[lvl] = canvas.loadImage(cameos[lvl], new StringBuffer().append("/HUD/cameos/cam").append(lvl + 1).toString());
        }
        pointerLockImage = canvas.loadImage(pointerLockImage, "/HUD/pointer_lock");
        cursorImage = canvas.loadImage(cursorImage, "/HUD/cursors");
        numbers = canvas.loadImage(numbers, "/HUD/numbers");
        numbersWhite = canvas.loadImage(numbersWhite, "/HUD/numberswhite");
        boomShape = canvas.loadImage(boomShape, "/BG/boom_shape");
        canvas.yieldCpu();

        // Slots by brush id, 64 per terrain type, so ids listed in brushExists must stay below 64.
        brushSprites = new SpriteImage[4][64];

        for (lvl = 0; lvl < 4; lvl++) {
            // Progress 50, 60, 70 and 80 for terrain types 1 to 4.
            loadProgress = 50 + (10 * lvl);
            canvas.refreshScreen();
            exitSprites[lvl] = canvas.loadImage(exitSprites[lvl], new StringBuffer().append("/BG/exit_").append(lvl + 1).toString());
            // Fall-zone art uses the brush file naming with id 64, the same number placeObjects
            // reads as a fall zone.
            fallZoneSprites[lvl] = canvas.loadImage(fallZoneSprites[lvl], new StringBuffer().append("/BG/L").append(lvl + 1).append("_").append(64).toString());

            // brushExists holds 48 brush ids per terrain type, ended by -1. Each id is both the
            // file suffix and the brushSprites slot.
            for (int j = 0; j < 99; j++) {
                byte data;

                if ((data = brushExists[lvl * 48 + j]) != -1) {
                    brushSprites[lvl][data] = canvas.loadImage(brushSprites[lvl][data], new StringBuffer().append("/BG/L").append(lvl + 1).append("_").append(data).toString());
                } else {
                    // Setting j past the loop limit ends the scan at the -1 terminator.
                    j = 999;
                }
            }
            canvas.yieldCpu();
        }

        for (int q = 0; q < 5; q++) {
            trapSprites[q] = canvas.loadImage(trapSprites[q], new StringBuffer().append("/BG/").append(trapSpriteNames[q]).toString());
        }

        trapdoorSprite = canvas.loadImage(trapdoorSprite, "/BG/trapdoor");
        loadProgress = 100;
        canvas.refreshScreen();
        bgTile = canvas.loadImage(bgTile, "/BG/64x64");
        collisionMap.bind(levelImage, 1);
    }

    /**
     * One-frame hand-off: returnState becomes the visible state and frameDone asks the canvas to
     * end the frame, while nextState stays pending for advanceState. The screen is cleared except
     * when returnState is 1, the intro's choice, so its text stays visible.
     */
    public static final void showTransition() {
        if (returnState != 1) {
            canvas.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight, -16777216);
        }
        gameState = returnState;
        canvas.frameDone = 1;
    }
    /**
     * Decoded level entries, valid below levelEntryCount; unlike most state they belong to the
     * instance.
     */
    public int levelEntryCount = 0;
    public int[] rawX = new int[128];
    public int[] rawY = new int[128];
    public int[] rawType = new int[128];
    public int[] rawFlags = new int[128];
    /**
     * Byte 1 of the level file, 1 to 4; picks brush, fall-zone and exit images at index
     * levelTerrainType - 1.
     */
    public static int levelTerrainType = 0;

    /**
     * Decodes /Levels/ plus levelType: byte 0 is the unsigned entry count, byte 1 the terrain
     * type, then six bytes per entry. It first clears the fall-zone, object and steel counts so
     * placeObjects starts empty.
     */
    public final void readLevelData() {

        fallZoneCount = 0;
        objectCount = 0;
        steelRectCount = 0;
        canvas.readBytesResource(new StringBuffer().append("/Levels/").append(levelType).toString(), levelData);
        levelEntryCount = levelData[0];
        // Makes the count unsigned: a stored -56 means 200.
        if (levelEntryCount < 0) {
            levelEntryCount += 256;
        }
        levelTerrainType = levelData[1];
        int i = 0;
        int p;

        for (p = 0; i < levelEntryCount; i++) {
            // six bytes per entry: type, x low, x high, y low, y high, flags
            if ((p = levelData[2 + i * 6 + 0]) < 0) {
                p += 256;
            }

            rawType[i] = p;

            if ((p = levelData[2 + i * 6 + 1]) < 0) {
                p += 256;
            }

            int low = p;

            if ((p = levelData[2 + i * 6 + 2]) < 0) {
                p += 256;
            }

            // Little-endian: low byte 0x2C and high byte 0x01 give 300.
            rawX[i] = low + p * 256;

            if (rawX[i] > 32767) { // sign-extend 16-bit value
                // 0xFFF0 reads as 65520 and becomes -16, so entries can carry negative
                // coordinates.
                rawX[i] -= 65536;
            }

            if ((p = levelData[2 + i * 6 + 3]) < 0) {
                p += 256;
            }

            low = p;

            if ((p = levelData[2 + i * 6 + 4]) < 0) {
                p += 256;
            }

            rawY[i] = low + p * 256;

            if (rawY[i] > 32767) {
                rawY[i] -= 65536;
            }

            if ((p = levelData[2 + i * 6 + 5]) < 0) {
                p += 256;
            }

            rawFlags[i] = p;
        }
    }

    /**
     * Fills levelImage with the 64-pixel background tile in 9 columns by 3 rows, the last column
     * and row running past 528 by 160. It must run before placeObjects so brushes land on top.
     */
    public static final void drawTiles() {
        for (int y = 0; y < 160; y += 64) {
            for (int x = 0; x < 528; x += 64) {
                canvas.blitSprite(bgTile, levelImage, 0, 0, 64, 64, x, y, 0);
            }
        }
    }
    public static int fallZoneCount = 0,  objectCount = 0;
    public static int[] fallZoneXs = new int[32];
    public static int[] fallZoneYs = new int[32];
    public static int[] objX = new int[8];
    public static int[] objY = new int[8];
    public static int[] objFlip = new int[8];
    public static int[] objType = new int[8];
    public static int[] objFrame = new int[8];

    /**
     * Turns the decoded entries into level content. Type 64 is a fall zone, types above 64 are
     * objects of type minus 65, and lower types are terrain brushes blitted into levelImage at
     * their position; a brush matching steelBrushTable also adds a steel rectangle. Fall zones
     * past 32 and objects past 8 are dropped.
     */
    public final void placeObjects() {
        // State -3 makes paintFrame draw only the progress bar while entries are placed.
        gameState = -3;
        loadProgress = 0;
        int j = 0;

        for (int i = 0; i < levelEntryCount; i++) {
            if ((i & 0x7) == 0) {
                // Every 8 entries the bar advances on a scale of 70: entry 8 of 40 shows 14.
                loadProgress = (i * 70) / levelEntryCount;
                canvas.refreshScreen();
                canvas.yieldCpu();
            }

            if (rawType[i] == 64) {
                if (fallZoneCount < 32) {
                    fallZoneXs[fallZoneCount] = rawX[i];
                    fallZoneYs[fallZoneCount++] = rawY[i];
                }

            } else if (rawType[i] > 64) {
                // trap or monster
                if (objectCount < 8) {
                    objX[objectCount] = rawX[i];
                    objY[objectCount] = rawY[i];
                    objFlip[objectCount] = rawFlags[i];
                    // Example: entry type 66 becomes object type 1, a trap with 64 by 16 frames.
                    objType[objectCount] = rawType[i] - 65;
                    objFrame[objectCount] = 0;

                    if (objType[objectCount] == 4) {
                        // Type 4 starts hidden at frame -1 and is drawn only while its kill
                        // animation runs.
                        objFrame[objectCount] = -1;
                    }
                    objectCount++;
                }
            } else {
                for (j = 0; j < 9; j++) {
                    // areas that cannot be dug through
                    if (steelBrushTable[j][0] == levelTerrainType && steelBrushTable[j][1] == rawType[i]) {
                        steelRects[steelRectCount][0] = rawX[i];
                        steelRects[steelRectCount][1] = rawY[i];
                        steelRects[steelRectCount][2] = steelBrushTable[j][2];
                        steelRects[steelRectCount][3] = steelBrushTable[j][3];
                        steelRectCount++;
                    }
                }

                if (rawType[i] != -1) {
                    // The scan stops at the list's -1 terminator, so a brush id missing from the
                    // list is not drawn.
                    for (j = 0; j < 99; j++) {
                        if (brushExists[(levelTerrainType - 1) * 48 + j] == rawType[i]) {
                            // The entry's flags byte is passed as the flip argument.
                            canvas.blitSprite(brushSprites[levelTerrainType - 1][rawType[i]], levelImage, 0, 0, brushSprites[levelTerrainType - 1][rawType[i]].width, brushSprites[levelTerrainType - 1][rawType[i]].height, rawX[i], rawY[i], rawFlags[i]);
                            canvas.yieldCpu();
                            j = 99;
                        } else if (brushExists[(levelTerrainType - 1) * 48 + j] == -1) {
                            j = 99;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds and starts the level named by levelType. Order matters: decode entries, paint the
     * background, place brushes and objects, then reset runtime state from the tables; gameState
     * becomes 2 only when everything is ready.
     */
    public final void startLevel(int levelNo) {
        playPhase = 0;
        GameCanvas.logMemory(0);
        canvas.centerView();
        readLevelData();
        drawTiles();
        placeObjects();
        loadProgress = 90;
        canvas.refreshScreen();
        canvas.yieldCpu();
        initLevelState();
        followLemming = 0;
        loadProgress = 100;
        canvas.refreshScreen();
        canvas.yieldCpu();
        gameState = 2;
        GameCanvas.logMemory(0);
    }

    /**
     * Resets runtime state from the per-levelType tables: camera on the entrance, all 20 slots at
     * the entrance facing +x in the falling state with no countdown, skill counts, spawn rate,
     * lemming total and clock.
     */
    public static final void initLevelState() {
        canvas.setBounds(0, 0, 528, 160);
        viewTargetX = entranceX = entrancePositions[levelType][0];
        viewTargetY = 0;
        entranceY = entrancePositions[levelType][1];
        exitX = exitPositions[levelType][0];
        exitY = exitPositions[levelType][1];
        canvas.updateCamera(viewTargetX, viewTargetY, 1);
        actionTimer = 0;
        actionMode = 0;
        spawnedCount = 0;
        for (int i = 0; i < 20; i++) {
            lemmingActive[i] = 0;
            lemmingX[i] = entranceX;
            lemmingY[i] = entranceY;
            lemmingDir[i] = 1;
            lemmingStates[i] = 0;
            prevStates[i] = 0;
            countdown[i] = -1;
            floating[i] = 0;
            climbing[i] = 0;
            fallDistance[i] = 0;
            digCount[i] = 0;
        }

        for (int i = 0; i < 8; i++) {
            // Row levelType - 1: skillsByLevel has no placeholder row, unlike the position tables.
            skillCounts[i] = skillsByLevel[levelType - 1][i];
        }

        trapdoorFrame = 0;
        stateFrame = 0;
        endTimer = 0;
        initialRate = initialRates[levelType];
        spawnRate = initialRates[levelType];
        aliveCount = 0;
        savedPercent = 0;
        savedCount = 0;
        lemmingsTotal = lemmingTotals[levelType];
        // The clock is one frame short of whole seconds so the HUD opens on an exact minute: fps *
        // 301 - 1 shows 5:00. Levels before 10 get 3:00 and levels after 17 get 8:00, judged by
        // currentLevel, not levelType.
        timeLeft = (canvas.fps * 301) - 1;

        if (currentLevel < 10) {
            timeLeft = (canvas.fps * 181) - 1;
        }
        if (currentLevel > 17) {
            timeLeft = (canvas.fps * 481) - 1;
        }

        timeUp = 0;
        selectedLemming = 0;
    }

    /**
     * Runs every play tick. Once the quota is met it unlocks the group's next level, but only
     * while the current level is the group's newest (currentLevel - 10 * group equals
     * groupProgress), so each level unlocks at most once; progress is capped at groupMax. Example:
     * group 1, level 13, progress 3 becomes 4.
     */
    public static final void recordProgress() {
        if (savedPercent >= percentNeeded) {
            if (currentLevel - (10 * selectedGroup) == groupProgress[selectedGroup]) {
                groupProgress[selectedGroup] = groupProgress[selectedGroup] + 1;
            }

            if (groupProgress[selectedGroup] >= groupMax[selectedGroup]) {
                groupProgress[selectedGroup] = groupMax[selectedGroup];
            }
            saveGame();
        }

        GameCanvas.logMemory(0);
    }

    /**
     * Draws the tiled menu background, runs the current screen, then applies up and down presses
     * to menuCursor, clamped to 0..menuItemCount - 1. levelType and percentNeeded are refreshed
     * from currentLevel each frame, so every screen sees the level under the picker.
     */
    public static final void renderMenu() {
        // This compares against gameState, which is 1 in menus, so prevMenu takes the last frame's
        // menuId except when that was screen 1; while the level info screen is up, prevMenu keeps
        // the screen that opened it.
        if (gameState != lastMenu) {
            prevMenu = lastMenu;
        }

        lastMenu = menuId;
        levelType = levelOrder[currentLevel];
        percentNeeded = percentRequired[levelType];

        for (int y = 0; y < canvas.viewHeight; y += 64) {
            for (int x = 0; x < canvas.viewWidth; x += 64) {
                canvas.drawImage(tileImage, x, y);
            }
        }

        if (menuId == 0) {
            tickMainMenu();
        } else if (menuId == 1) {
            tickLevelInfo();
        } else if (menuId == 2) {
            tickResults();
        } else if (menuId == 3) {
            tickOptions();
        } else if (menuId == 4) {
            tickQuit();
        } else if (menuId == 5) {
            tickSkillInfo();
        } else if (menuId == 6) {
            tickCameos();
        } else if (menuId == 7) {
            showIntro();
        } else if (menuId == 8) {
            tickLevelPicker();
        } else if (menuId == 9) {
            tickGroupSelect();
        } else if (menuId == 10) {
            tickVersion();
        } else if (menuId == 11) {
            tickCredits();
        }

        if (GameCanvas.pressedKeys[19] != 0) {
            menuCursor--;
        }

        if (GameCanvas.pressedKeys[20] != 0) {
            menuCursor++;
        }

        if (menuCursor < 0) {
            menuCursor = 0;
        }

        // Equality is enough here because the cursor moves one step per frame.
        if (menuCursor == menuItemCount) {
            menuCursor = menuItemCount - 1;
        }
    }

    /**
     * Steps currentLevel through selectedGroup's unlocked range with keys 21 and 22 while item 0
     * is highlighted. Item 0 opens the level info screen, item 1 or key 17 returns to group
     * select, and arrow glyphs appear only when another level lies that way.
     */
    public static final void tickLevelPicker() {
        menuItemCount = 2;
        canvas.fillRect(0, (canvas.viewHeight >> 1) - 16 - 2, canvas.viewWidth, 36, -16777216);
        // The header shows the group's unlocked span, e.g. 11-14 for group 1 with progress 4.
        drawCentredText(new StringBuffer().append("").append((1 + (selectedGroup * 10))).append("-").append(((groupProgress[selectedGroup] + (selectedGroup * 10)))).append(TextTable.text(350)).toString(), 2, (canvas.viewHeight >> 1) - 48, 1, 1);
        // Each levelType owns two title lines at 259 + 2 * (levelType - 1): levelType 23 uses 303
        // and 304.
        drawCentredText(TextTable.text((259 + (((levelType - 1) << 1)))), 2, (canvas.viewHeight >> 1) - 16, 1, 0);
        drawCentredText(TextTable.text((259 + (((levelType - 1) << 1)) + 1)), 2, (canvas.viewHeight >> 1), 1, 0);
        // Overwrites entry 41 with the level label so drawMenuItems(41) shows it as item 0, with
        // entry 42 as item 1.
        TextTable.texts[41] = new StringBuffer().append("").append(TextTable.text(39)).append(currentLevel).toString();
        drawMenuItems(41, (canvas.viewHeight >> 1) + 32);

        if (GameCanvas.pressedKeys[17] != 0) {
            menuCursor = 0;
            menuId = 9;
        }

        if (GameCanvas.pressedKeys[18] != 0) {
            if (menuCursor == 0) {
                menuId = 1;
                menuCursor = 0;
            }

            if (menuCursor == 1) {
                menuId = 9;
                menuCursor = 0;
            }
        }

        if (menuCursor == 0) {
            if (GameCanvas.pressedKeys[21] != 0) {
                currentLevel--;
            }

            if (GameCanvas.pressedKeys[22] != 0) {
                currentLevel++;
            }
        }

        if (currentLevel < (1 + (selectedGroup * 10))) {
            currentLevel = 1 + (selectedGroup * 10);
        }

        if (currentLevel > (groupProgress[selectedGroup] + (selectedGroup * 10))) {
            currentLevel = groupProgress[selectedGroup] + (selectedGroup * 10);
        }

        if (currentLevel != (1 + (selectedGroup * 10))) {
            canvas.drawSpriteClipped(fontAlt, 4, (canvas.viewHeight >> 1) + 32, 16, 14, 0, 42, 0);
        }

        if (currentLevel != (groupProgress[selectedGroup] + (selectedGroup * 10))) {
            canvas.drawSpriteClipped(fontAlt, canvas.viewWidth - 4 - 16, (canvas.viewHeight >> 1) + 32, 16, 14, 16, 42, 0);
        }
    }

    /**
     * Four items whose text set follows soundOption, at offsets 0, 4 or 8, so the sound item names
     * the current setting. Item 0 opens group select, 1 the options, 2 toggles sound and saves,
     * and 3 or key 17 opens the quit screen.
     */
    public static final void tickMainMenu() {
        canvas.drawImage(banner, canvas.viewWidth - banner.width >> 1, 8);
        menuItemCount = 4;

        if (soundOption == 0) {
            drawMenuItems(0, canvas.viewHeight >> 1);
        }

        if (soundOption == 1) {
            drawMenuItems(4, canvas.viewHeight >> 1);
        }

        if (soundOption == 2) {
            drawMenuItems(8, canvas.viewHeight >> 1);
        }

        if (GameCanvas.pressedKeys[17] != 0) {
            menuCursor = 0;
            menuId = 4;
        }

        if (GameCanvas.pressedKeys[18] != 0) {
            if (menuCursor == 0) {
                menuId = 9;
                menuCursor = 0;
            }

            if (menuCursor == 1) {
                menuId = 3;
                menuCursor = 0;
            }

            if (menuCursor == 2) {
                // Steps 0 to 1 and 1 to 0: from 1 it skips 2 to reach 3, which wraps to 0.
                soundOption++;
                if (soundOption == 2) {
                    soundOption++;
                }

                if (soundOption == 3) {
                    soundOption = 0;
                }

                if (soundOption == 0) {
                    canvas.soundEnabled = 0;
                }

                if (soundOption == 1) {
                    canvas.soundEnabled = 1;
                    canvas.queueSound(3);
                }

                if (soundOption == 2) {
                    canvas.soundEnabled = 0;
                }
                saveGame();
            }

            if (menuCursor == 3) {
                menuId = 4;
                menuCursor = 0;
            }
        }
    }

    /**
     * Items 0 to 2 choose a group and open the level picker on that group's newest level, e.g.
     * group 1 with progress 4 gives currentLevel 14; item 3 and key 17 return to the main menu.
     */
    public static final void tickGroupSelect() {
        canvas.drawImage(banner, canvas.viewWidth - banner.width >> 1, 8);
        menuItemCount = 4;

        // While locked, the menu blinks between two text sets every 8 frames. Choosing the third
        // group is refused until groupCleared for groups 0 and 1 unlocks it.
        if (thirdGroupLocked == 1) {
            if ((stateFrame & 0xf) <= 7) {
                drawMenuItems(12, canvas.viewHeight >> 1);
            } else {
                drawMenuItems(16, canvas.viewHeight >> 1);
            }
        } else {
            drawMenuItems(12, canvas.viewHeight >> 1);
        }

        if (GameCanvas.pressedKeys[18] != 0) {
            if (menuCursor == 0) {
                menuId = 8;
                menuCursor = 0;
                selectedGroup = 0;
                currentLevel = groupProgress[selectedGroup] + (10 * selectedGroup);
            }

            if (menuCursor == 1) {
                menuId = 8;
                menuCursor = 0;
                selectedGroup = 1;
                currentLevel = groupProgress[selectedGroup] + (10 * selectedGroup);
            }

            if (menuCursor == 2 && thirdGroupLocked == 0) {
                menuId = 8;
                menuCursor = 0;
                selectedGroup = 2;
                currentLevel = groupProgress[selectedGroup] + (10 * selectedGroup);
            }

            if (menuCursor == 3) {
                menuId = 0;
                menuCursor = 0;
            }
        }

        if (GameCanvas.pressedKeys[17] != 0) {
            menuId = 0;
            menuCursor = 0;
        }
    }

    /**
     * Shown for one frame as screen 7: it draws two lines and starts a transition that stays on
     * the menu (returnState 1) with play pending, so advanceState then runs startLevel.
     */
    public static final void showIntro() {
        canvas.drawImage(banner, canvas.viewWidth - banner.width >> 1, 8);
        drawCentredText(TextTable.text(319), 0, canvas.viewHeight >> 1, 1, 1);
        drawCentredText(TextTable.text(320), 0, (canvas.viewHeight >> 1) + 16, 1, 1);
        returnState = 1;
        nextState = 2;
        gameState = 3;
        menuCursor = 0;
    }

    /**
     * Shows the level's title, quota and a prompt. Item 0 starts the intro; item 1 and key 17 go
     * back to prevMenu, and going back to the results screen restores savedLevel, undoing the
     * advance tickResults made.
     */
    public static final void tickLevelInfo() {
        canvas.fillRect(0, 14, canvas.viewWidth, 36, -16777216);

        if (levelType > 0) {
            drawCentredText(TextTable.text((259 + (((levelType - 1) << 1)))), 2, 16, 1, 0);
            drawCentredText(TextTable.text((259 + (((levelType - 1) << 1)) + 1)), 2, 32, 1, 0);
        }

        drawCentredText(new StringBuffer().append(TextTable.text(321)).append(percentNeeded).append("%").toString(), 2, 64, 1, 1);
        drawCentredText(TextTable.text(322), 2, 80, 1, 1);
        menuItemCount = 2;
        drawMenuItems(37, canvas.viewHeight - 48);

        // The -1 check keeps placeholder entries from being started.
        if (levelType != -1) {
            if (GameCanvas.pressedKeys[18] != 0) {
                if (menuCursor == 0) {
                    menuId = 7;
                } else {
                    if (prevMenu == 2) {
                        currentLevel = savedLevel;
                    }

                    menuId = prevMenu;
                    menuCursor = 0;
                }
            }
        }

        if (GameCanvas.pressedKeys[17] != 0) {
            if (prevMenu == 2) {
                currentLevel = savedLevel;
            }

            menuId = prevMenu;
            menuCursor = 0;
        }
    }

    /**
     * End-of-level screen with two paths. When the quota is met on the group's last level it shows
     * the group-end lines and marks the group cleared; otherwise it shows a verdict for the
     * outcome and offers to continue or return to the main menu.
     */
    public static final void tickResults() {
        // Example: group 0, with groupMax 10, takes this path after passing currentLevel 10.
        if (savedPercent >= percentNeeded && currentLevel >= groupMax[selectedGroup] + (selectedGroup * 10)) {
            menuItemCount = 1;
            drawMenuItems(30, canvas.viewHeight - 32);

            // The flag check makes the save and unlock happen once, though this screen runs every
            // frame.
            if (groupCleared[selectedGroup] == 0) {
                groupCleared[selectedGroup] = 1;
                if (groupCleared[0] == 1 && groupCleared[1] == 1) {
                    thirdGroupLocked = 0;
                }
                saveGame();
            }

            if (selectedGroup == 0) {
                drawCentredText(TextTable.text(323), 2, 18, 1, 1);
                drawCentredText(TextTable.text(324), 2, 34, 1, 1);
                drawCentredText(TextTable.text(325), 2, 50, 1, 1);
            }

            if (selectedGroup == 1) {
                drawCentredText(TextTable.text(326), 2, 18, 1, 1);
                drawCentredText(TextTable.text(327), 2, 34, 1, 1);
                drawCentredText(TextTable.text(328), 2, 50, 1, 1);
            }

            if (selectedGroup == 2) {
                drawCentredText(TextTable.text(329), 2, 18, 1, 1);
                drawCentredText(TextTable.text(330), 2, 34, 1, 1);
                drawCentredText(TextTable.text(331), 2, 50, 1, 1);
                drawCentredText(TextTable.text(332), 2, 66, 1, 1);
                drawCentredText(TextTable.text(333), 2, 82, 1, 1);
                drawCentredText(TextTable.text(334), 2, 98, 1, 1);
            }

            if (GameCanvas.pressedKeys[18] != 0) {
                menuId = 0;
                menuCursor = 0;
            }

            if (GameCanvas.pressedKeys[17] != 0) {
                menuId = 0;
                menuCursor = 0;
            }

        } else {
            if (timeUp != 0) {
                drawCentredText(TextTable.text(335), 2, 2, 1, 1);
            }

            menuItemCount = 2;

            if (savedPercent >= percentNeeded) {
                drawMenuItems(33, canvas.viewHeight - 48);
            } else {
                drawMenuItems(35, canvas.viewHeight - 48);
            }

            if (savedPercent == 100) {
                drawCentredText(TextTable.text(336), 2, 18, 1, 1);
                drawCentredText(TextTable.text(337), 2, 34, 1, 1);
                drawCentredText(TextTable.text(338), 2, 50, 1, 1);

            } else if (savedPercent >= percentNeeded) {
                drawCentredText(TextTable.text(339), 2, 18, 1, 1);
                drawCentredText(new StringBuffer().append(TextTable.text(340)).append(savedPercent).append("%").toString(), 2, 34, 1, 1);
                drawCentredText(TextTable.text(341), 2, 50, 1, 1);

            } else if (savedPercent == 0) {
                drawCentredText(TextTable.text(342), 2, 18, 1, 1);
                drawCentredText(TextTable.text(343), 2, 34, 1, 1);
                drawCentredText(TextTable.text(344), 2, 50, 1, 1);

            } else {
                if (selectedLanguage != 4) {
                    drawCentredText(TextTable.text(345), 2, 18, 1, 1);
                    drawCentredText(TextTable.text(346), 2, 34, 1, 1);
                    drawCentredText(new StringBuffer().append(savedPercent).append(TextTable.text(347)).toString(), 2, 50, 1, 1);
                } else {
                    drawCentredText(TextTable.text(345), 2, 18, 1, 1);
                    drawCentredText(new StringBuffer().append(TextTable.text(346)).append(savedPercent).append("%").toString(), 2, 34, 1, 1);
                    drawCentredText(TextTable.text(347), 2, 50, 1, 1);
                }
            }

            if (levelType != -1) {
                if (GameCanvas.pressedKeys[18] != 0) {
                    if (menuCursor == 0) {
                        savedLevel = currentLevel;
                        // Moves on only to a level already unlocked; recordProgress raised
                        // groupProgress during play, so after passing the newest level the next is
                        // open. Example: group 0, progress 5, level 4 moves to 5.
                        if (savedPercent >= percentNeeded && (currentLevel - (selectedGroup * 10)) < groupProgress[selectedGroup]) {
                            currentLevel++;
                        }

                        menuId = 1;
                        menuCursor = 0;
                    } else {
                        menuId = 0;
                        menuCursor = 0;
                    }
                }
            }

            if (GameCanvas.pressedKeys[17] != 0) {
                menuId = 0;
            }
        }
    }

    /**
     * Five items opening screens 5, 11, 6 and 10 in that order, or returning to the main menu;
     * each subpage starts at listCursor 0.
     */
    public static final void tickOptions() {
        canvas.drawImage(banner, canvas.viewWidth - banner.width >> 1, 8);
        menuItemCount = 5;
        drawMenuItems(20, canvas.viewHeight >> 1);

        if (GameCanvas.pressedKeys[18] != 0) {
            if (menuCursor == 0) {
                menuId = 5;
                menuCursor = 0;
                listCursor = 0;
            }

            if (menuCursor == 1) {
                listCursor = 0;
                menuId = 11;
                menuCursor = 0;
            }

            if (menuCursor == 2) {
                menuId = 6;
                listCursor = 0;
                menuCursor = 0;
            }

            if (menuCursor == 3) {
                menuId = 10;
                listCursor = 0;
                menuCursor = 0;
            }

            if (menuCursor == 4) {
                menuId = 0;
                menuCursor = 0;
            }
        }

        if (GameCanvas.pressedKeys[17] != 0) {
            menuId = 0;
            menuCursor = 0;
        }
    }

    /**
     * Item 1 asks the canvas to end the frame and exit; item 0 returns to the main menu.
     */
    public static final void tickQuit() {
        canvas.drawImage(banner, canvas.viewWidth - banner.width >> 1, 8);
        drawCentredText(TextTable.text(348), 2, (canvas.viewHeight >> 1) - 16, 1, 1);
        menuItemCount = 2;
        drawMenuItems(31, (canvas.viewHeight >> 1) + 16);

        if (GameCanvas.pressedKeys[18] != 0) {
            if (menuCursor == 1) {
                canvas.frameDone = 1;
                canvas.exitRequested = 1;
            } else {
                menuId = 0;
            }
        }

        if (GameCanvas.pressedKeys[17] != 0) {
            menuId = 0;
            menuCursor = 0;
        }
    }

    /**
     * Pages through listCount skill pages with keys 21 and 22; page p shows its cameo and eight
     * lines from text 123 + 8p, so pages 0 to 7 use 123 to 186.
     */
    public static final void tickSkillInfo() {

        if (GameCanvas.pressedKeys[21] != 0) {
            listCursor--;
        }

        if (GameCanvas.pressedKeys[22] != 0) {
            listCursor++;
        }

        if (listCursor >= listCount) {
            listCursor = listCount - 1;
        }

        if (listCursor < 0) {
            listCursor = 0;
        }

        canvas.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight, -16777216);

        if (listCursor != 0) {
            canvas.drawSpriteClipped(fontAlt, 4, 12, 16, 14, 0, 42, 0);
        }

        if (listCursor != listCount - 1) {
            canvas.drawSpriteClipped(fontAlt, canvas.viewWidth - 4 - 16, 12, 16, 14, 16, 42, 0);
        }

        if (cameos[listCursor] != null) {
            canvas.drawImage(cameos[listCursor], (canvas.viewWidth - cameos[listCursor].width >> 1), canvas.viewHeight - cameos[listCursor].height - 2);
        }

        drawCentredText(TextTable.text(123 + (listCursor * 8)), 2, 12, 1, 0);

        for (int i = 1; i < 8; i++) {
            drawCentredText(TextTable.text(123 + (listCursor * 8) + i), 0, (16 * (2 + i)) - 4, 1, 1);
        }

        if (GameCanvas.pressedKeys[18] != 0) {
            menuId = 3;
            menuCursor = 0;
        }

        if (GameCanvas.pressedKeys[17] != 0) {
            menuId = 3;
            menuCursor = 0;
        }
    }

    /**
     * Nine pages of eight lines from text 51 + 8p, covering 51 to 122; pageCount bounds the
     * cursor.
     */
    public static final void tickCredits() {
        canvas.fillRect(0, 14, canvas.viewWidth, 20, -16777216);
        drawCentredText(new StringBuffer().append(TextTable.text(349)).append((listCursor + 1)).append(" / 9 -").toString(), 2, 16, 1, 0);

        for (int i = 0; i < 8; i++) {
            drawCentredText(TextTable.text(51 + (listCursor * 8) + i), 0, 16 * (3 + i), 1, 1);
        }

        if (GameCanvas.pressedKeys[21] != 0) {
            listCursor--;
        }

        if (GameCanvas.pressedKeys[22] != 0) {
            listCursor++;
        }

        if (listCursor >= pageCount) {
            listCursor = pageCount - 1;
        }

        if (listCursor < 0) {
            listCursor = 0;
        }

        if (listCursor != 0) {
            canvas.drawSpriteClipped(fontAlt, 4, 16, 16, 14, 0, 42, 0);
        }

        if (listCursor != pageCount - 1) {
            canvas.drawSpriteClipped(fontAlt, canvas.viewWidth - 4 - 16, 16, 16, 14, 16, 42, 0);
        }

        if (GameCanvas.pressedKeys[18] != 0) {
            menuId = 3;
            menuCursor = 0;
        }

        if (GameCanvas.pressedKeys[17] != 0) {
            menuId = 3;
            menuCursor = 0;
        }
    }

    /**
     * Two pages: page 0 shows fixed lines and text 44, page 1 texts 45 to 50.
     */
    public static final void tickVersion() {
        if (GameCanvas.pressedKeys[21] != 0) {
            listCursor--;
        }

        if (GameCanvas.pressedKeys[22] != 0) {
            listCursor++;
        }

        if (listCursor >= 2) {
            listCursor = 1;
        }

        if (listCursor < 0) {
            listCursor = 0;
        }

        canvas.fillRect(0, 14, canvas.viewWidth, 20, -16777216);

        if (listCursor != 0) {
            canvas.drawSpriteClipped(fontAlt, 4, 16, 16, 14, 0, 42, 0);
        }

        if (listCursor != 1) {
            canvas.drawSpriteClipped(fontAlt, canvas.viewWidth - 4 - 16, 16, 16, 14, 16, 42, 0);
        }

        drawCentredText(new StringBuffer().append(TextTable.text(43)).append(" ").append(listCursor + 1).append(" / 2 -").toString(), 2, 16, 1, 0);

        if (listCursor == 0) {
            drawCentredText("- VERSION 0.1.7 -", 2, 48, 1, 1);
            drawCentredText("SUPPORT@GAMES.EXAMPLE", 2, 80, 1, 1);

            drawCentredText(TextTable.text(44), 2, 112, 1, 1);

        } else {
            // Holding key 13 on page 1 counts frames; any frame without it resets the count.
            if (GameCanvas.curKeyState[13] != 0) {
                secretHold++;
            } else {
                secretHold = 0;
            }
            // Secret unlock
            if (secretHold > (canvas.fps * 10)) {
                // After more than fps * 10 frames, 200 at 20 fps, every group is set to full
                // progress and the third group unlocked. Nothing here saves it; it is written at
                // the next saveGame.
                groupProgress[0] = 10;
                groupProgress[1] = 10;
                groupProgress[2] = 6;
                thirdGroupLocked = 0;
            }

            for (int i = 2; i < 8; i++) {
                drawCentredText(TextTable.text(43 + i), 2, 16 * (i + 2), 1, 1);
            }
        }

        if (GameCanvas.pressedKeys[18] != 0) {
            menuId = 3;
            menuCursor = 0;
        }

        if (GameCanvas.pressedKeys[17] != 0) {
            menuId = 3;
            menuCursor = 0;
        }
    }

    /**
     * Eight pages of nine lines from text 187 + 9p, covering 187 to 258.
     */
    public static final void tickCameos() {
        canvas.fillRect(0, 14, canvas.viewWidth, 20, -16777216);
        drawCentredText(TextTable.text(187 + (listCursor * 9)), 2, 16, 1, 0);

        for (int i = 1; i < 9; i++) {
            drawCentredText(TextTable.text(187 + (listCursor * 9) + i), 0, 16 * (2 + i), 1, 1);
        }

        if (GameCanvas.pressedKeys[21] != 0) {
            listCursor--;
        }

        if (GameCanvas.pressedKeys[22] != 0) {
            listCursor++;
        }

        if (listCursor >= 8) {
            listCursor = 7;
        }

        if (listCursor < 0) {
            listCursor = 0;
        }

        if (listCursor != 0) {
            canvas.drawSpriteClipped(fontAlt, 4, 16, 16, 14, 0, 42, 0);
        }

        if (listCursor != 7) {
            canvas.drawSpriteClipped(fontAlt, canvas.viewWidth - 4 - 16, 16, 16, 14, 16, 42, 0);
        }

        if (GameCanvas.pressedKeys[18] != 0) {
            menuId = 3;
            menuCursor = 0;
        }

        if (GameCanvas.pressedKeys[17] != 0) {
            menuId = 3;
            menuCursor = 0;
        }
    }

    /**
     * Pause menu drawn in place of the level while playPhase is 2; its items come from the play
     * texts 4 and 5 because gameState is still 2. Item 0 or key 17 resumes, and item 1 ends the
     * level and opens the results screen through a transition.
     */
    public static final void tickInGame() {
        menuItemCount = 2;
        canvas.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight, -16777216);
        drawMenuItems(4, (canvas.viewHeight >> 1) - 16);

        if (GameCanvas.pressedKeys[19] != 0) {
            menuCursor--;
        }

        if (GameCanvas.pressedKeys[20] != 0) {
            menuCursor++;
        }

        if (menuCursor < 0) {
            menuCursor = 0;
        }

        if (menuCursor == menuItemCount) {
            menuCursor = menuItemCount - 1;
        }

        if (GameCanvas.pressedKeys[18] != 0) {
            if (menuCursor == 0) {
                playPhase = 0;

            } else {
                returnState = 2;
                nextState = 1;
                menuId = 2;
                gameState = 3;
            }
        }

        if (GameCanvas.pressedKeys[17] != 0) {
            playPhase = 0;
        }
    }

    /**
     * Draws menuItemCount entries from text offset on, 16 pixels apart and centred. The
     * highlighted entry is drawn only in the second half of each 16-frame cycle, so it blinks; in
     * play the alternate table is read.
     */
    public static final void drawMenuItems(int offset, int y) {
        for (int i = 0; i < menuItemCount; i++) {
            if (i == menuCursor) {
                if ((stateFrame & 0xf) > 7) {
                    if (gameState == 2) {
                        drawCentredText(TextTable.altText(offset + i), 8 + canvas.offsetX, (i * 16) + y, 1, 1);
                    } else {
                        drawCentredText(TextTable.text(offset + i), 8 + canvas.offsetX, (i * 16) + y, 1, 1);
                    }
                }
            } else if (gameState == 2) {
                drawCentredText(TextTable.altText(offset + i), 8 + canvas.offsetX, (i * 16) + y, 1, 1);
            } else {
                drawCentredText(TextTable.text(offset + i), 8 + canvas.offsetX, (i * 16) + y, 1, 1);
            }
        }
    }

    /**
     * Checks one lemming against every object. A trap catches a lemming inside its box and starts
     * the explosion state at frame 11; the terrain stamp happens only at frame 10, so a trap death
     * leaves terrain intact. A monster kills a lemming at exactly its centre x and near its base,
     * only while idle (objFrame 0 or below), then starts its own animation.
     */
    public static final void applyTrapHits(int idx) {
        for (int i = 0; i < objectCount; i++) {
            if (isTrap[objType[i]] == 1) { // only trap type
                // The lemming must be strictly inside the trap's box; a lemming on the border is
                // not caught. Only objects whose isTrap entry is 1 use this box test.
                if (lemmingX[idx] > objX[i] && lemmingX[idx] < (objX[i] + trapWidths[objType[i]]) && lemmingY[idx] > objY[i] && lemmingY[idx] < (objY[i] + trapHeights[objType[i]])) {
                    // The guard keeps an already exploding lemming from restarting its animation.
                    if (lemmingStates[idx] != 6) {
                        lemmingStates[idx] = 6;
                        prevStates[idx] = 6;
                        animFrame[idx] = 11;
                        lemmingLastX[idx] = lemmingX[idx];
                        lemmingLastY[idx] = lemmingY[idx];
                    }
                }

            } else { // monster
                // Vertical reach: within 1 pixel of the monster's base, or 9 for type 3. Example:
                // type 3 at objX 200 with width 16 strikes only at x 208.
                int mo = 2;
                if (objType[i] == 3) {
                    mo = 10;
                }
                // Monster Killer
                if (lemmingX[idx] == (objX[i] + (trapWidths[objType[i]] >> 1)) && absValue(lemmingY[idx] - (objY[i] + trapHeights[objType[i]])) < mo && isTrap[objType[i]] == 0
                        && objFrame[i] <= 0) {
                    lemmingActive[idx] = 0;
                    aliveCount--;
                    objFrame[i]++;

                }
            }
        }
    }

    /**
     * Turns a lemming around when an active blocker is close ahead: within 5 pixels vertically and
     * 1 to 9 pixels ahead when moving +x, or 1 to 7 when moving -x. Example: blocker at x 105,
     * lemming at 100 moving +x, gap 5, so it turns; the first turn ends the scan.
     */
    public static final void checkNeighbours(int idx) {
        for (int i = 0; i < 20; i++) {
            if (i != idx) {
                if (lemmingActive[i] != 0) {
                    if (lemmingStates[i] == 5) {
                        if (absValue(lemmingY[i] - lemmingY[idx]) < 6) {
                            if (lemmingX[i] - lemmingX[idx] <= 9 && lemmingX[i] - lemmingX[idx] > 0) {
                                if (lemmingDir[idx] == 1) {
                                    lemmingDir[idx] = 0;
                                    return;
                                }
                            }
                            if (lemmingX[i] - lemmingX[idx] >= -7 && lemmingX[i] - lemmingX[idx] < 0) {
                                if (lemmingDir[idx] == 0) {
                                    lemmingDir[idx] = 1;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Catches a falling lemming inside a zone's band, x from the zone's left edge to 24 pixels on
     * and y 7 to 15 below its top, and switches it to state 12 with the distance to the zone's
     * centre. Example: zone at x 100, lemming at 104 gives 8, so it slides right 8 pixels.
     */
    public static final void checkFallZone(int idx) {
        for (int i = 0; i < fallZoneCount; i++) {
            if (lemmingX[idx] >= fallZoneXs[i] && lemmingX[idx] <= (fallZoneXs[i] + 24)) {
                if (lemmingY[idx] > (fallZoneYs[i] + 6)) {
                    if (lemmingY[idx] < (fallZoneYs[i] + 16)) {
                        lemmingStates[idx] = 12;
                        animFrame[idx] = 0;
                        slideOffset[idx] = (fallZoneXs[i] + 12) - lemmingX[idx];
                    }
                }
            }
        }
    }

    /**
     * One play frame, both update and draw: level, hatch, exit, fall zones and objects, spawning,
     * the nuke, each active lemming's movement and state, cursor and camera, skill orders, clock,
     * HUD, panel buttons and end checks. Movement mostly waits for playPhase 0, but drawing
     * continues, so a paused level stays visible. Movement steps read prevStates, written near the
     * end of each lemming's update, so the order of steps matters.
     */
    public static final void tickPlay() {
        canvas.yieldCpu();
        // The in-game menu replaces the whole level frame.
        if (playPhase == 2) {
            tickInGame();
            return;
        }

        // Plays the start sound once, on the third frame.
        if (stateFrame == 2 && playPhase == 0 && soundOption == 1) {
            canvas.queueSound(2);
        }

        canvas.drawSprite(levelImage, 0, 0);
        // The hatch image holds 10 frames stacked vertically, each a tenth of its height, drawn
        // centred on entranceX with its bottom on entranceY.
        canvas.drawSpriteCamera(trapdoorSprite, entranceX - (trapdoorSprite.width >> 1), entranceY - trapdoorSprite.height / 10, trapdoorSprite.width, trapdoorSprite.height / 10, 0, (trapdoorSprite.height / 10) * trapdoorFrame, 0);
        // The hatch advances one step per frame once stateFrame passes 10 and holds at 9.
        if (stateFrame > 10) {
            trapdoorFrame++;
        }
        if (trapdoorFrame > 9) {
            trapdoorFrame = 9;
        }
        canvas.drawSprite(exitSprites[levelTerrainType - 1], exitX - (exitSprites[levelTerrainType - 1].width >> 1), exitY - exitSprites[levelTerrainType - 1].height);

        for (int i = 0; i < fallZoneCount; i++) {
            // Each zone's 8-frame cycle is offset by its index so neighbouring zones do not
            // animate in step.
            canvas.drawSpriteCamera(fallZoneSprites[levelTerrainType - 1], fallZoneXs[i], fallZoneYs[i], 24, 16, 0, ((stateFrame + i) & 0x7) * 16, 0);
        }

        for (int i = 0; i < objectCount; i++) {
            if (objFrame[i] != -1) {
                // Type 3's frames run sideways in its strip, the other types' downward.
                if (objType[i] == 3) {
                    if (objFlip[i] == 0) {
                        canvas.drawSpriteCamera(trapSprites[objType[i]], objX[i], objY[i], trapWidths[objType[i]], trapHeights[objType[i]], (objFrame[i] % trapFrameCounts[objType[i]])
                                * trapWidths[objType[i]], 0, 0);
                    } else {
                        canvas.drawSpriteCamera(trapSprites[objType[i]], objX[i], objY[i], trapWidths[objType[i]], trapHeights[objType[i]], (objFrame[i] % trapFrameCounts[objType[i]])
                                * trapWidths[objType[i]], 0, 1);
                    }
                } else {
                    if (objFlip[i] == 0) {
                        canvas.drawSpriteCamera(trapSprites[objType[i]], objX[i], objY[i], trapWidths[objType[i]], trapHeights[objType[i]], 0, ((objFrame[i] % trapFrameCounts[objType[i]])
                                * trapHeights[objType[i]]), 0);
                    } else {
                        canvas.drawSpriteCamera(trapSprites[objType[i]], objX[i], objY[i], trapWidths[objType[i]], trapHeights[objType[i]], 0, ((objFrame[i] % trapFrameCounts[objType[i]])
                                * trapHeights[objType[i]]), 1);
                    }
                }
            }
            if (isTrap[objType[i]] == 0) { // monster: animates only after a kill

                // Type 4 idles hidden at -1 and others idle at 0; a kill moves the frame off its
                // idle value, then it advances each frame until the frame count returns it to
                // idle.
                if (objType[i] == 4) {
                    if (objFrame[i] != -1) {
                        objFrame[i]++;
                    }
                } else {
                    if (objFrame[i] != 0) {
                        objFrame[i]++;
                    }
                }

                if (objFrame[i] == trapFrameCounts[objType[i]]) {
                    if (objType[i] == 4) {
                        objFrame[i] = -1;
                    } else {
                        objFrame[i] = 0;
                    }
                }
            } else { // trap, loop
                // Traps loop without pause.
                objFrame[i]++;
                if (objFrame[i] == trapFrameCounts[objType[i]]) {
                    objFrame[i] = 0;
                }
            }
        }

        // Spawns into the next slot every ((100 - spawnRate) >> 1) + 2 frames after frame 20,
        // unless paused or nuking: rate 50 gives every 27 frames, 99 every 2.
        if (playPhase == 0 && stateFrame > 20 && actionMode != 2 && stateFrame % (((100 - spawnRate) >> 1) + 2) == 0 && spawnedCount < lemmingsTotal) {
            lemmingActive[spawnedCount++] = 1;
            aliveCount++;
        }

        if (actionMode == 2) {
            // nuke: start one countdown per frame
            for (int i = 0; i < 20; i++) {
                if (lemmingActive[i] != 0) {
                    if (countdown[i] == -1 && lemmingStates[i] != 6) {
                        // fps * 5 - 1 frames makes the counter above the lemming show 5 down to 1.
                        countdown[i] = (canvas.fps * 5) - 1;
                        i = 999;
                    }
                }
            }
        }

        cursorOver = 0; // nothing selected

        for (int i = 0; i < 20; i++) {

            if (lemmingActive[i] != 0) {
                // Traps and monsters are checked before this lemming moves.
                applyTrapHits(i);

                if (playPhase == 0) {
                    // Walkers step one pixel per frame in their direction, judged by last frame's
                    // state.
                    if (prevStates[i] == 1) {
                        if (lemmingDir[i] == 0) {
                            lemmingX[i]--;
                        } else {
                            lemmingX[i]++;
                        }
                    }
                }

                // Climbers and lemmings sliding into a fall zone skip gravity and ground
                // following; they move by their own rules.
                if (playPhase == 0 && prevStates[i] != 12 && prevStates[i] != 11) {

                    // If something solid lies within 8 pixels of the feet, a walker settles onto
                    // it, so it walks down slopes of up to 7 pixels; other workers with ground
                    // there are left alone. Fallers and floaters (previous state 0 or 8) and
                    // anyone without ground that close take the falling branch.
                    if (prevStates[i] != 0 && prevStates[i] != 8
                            && (collide(lemmingX[i], lemmingY[i]) != 0
                            || collide(lemmingX[i], lemmingY[i] + 1) != 0
                            || collide(lemmingX[i], lemmingY[i] + 2) != 0
                            || collide(lemmingX[i], lemmingY[i] + 3) != 0
                            || collide(lemmingX[i], lemmingY[i] + 4) != 0
                            || collide(lemmingX[i], lemmingY[i] + 5) != 0
                            || collide(lemmingX[i], lemmingY[i] + 6) != 0
                            || collide(lemmingX[i], lemmingY[i] + 7) != 0)) {
                        if (prevStates[i] < 2 || prevStates[i] == 8) {
                            // Drops one pixel at a time, at most 7, until touching ground.
                            for (int j = 0; j < 7; j++) {
                                if (fallDistance[i] > 32) { // DEATH
                                    lemmingStates[i] = 9;
                                    canvas.queueSound(5);
                                } else {
                                    lemmingStates[i] = 1;
                                }
                                if (collide(lemmingX[i], lemmingY[i]) == 0) {
                                    lemmingY[i]++;
                                } else {
                                    j = 99;
                                }
                            }
                        }
                    } else { // falling
                        // Falls 2 pixels per frame, testing each: on ground it dies if
                        // fallDistance is over 32, else it walks. A floater gives back the second
                        // pixel, so it sinks 1 pixel per frame, and any other non-exploding state
                        // with nothing below becomes a faller.
                        for (int j = 0; j < 2; j++) {
                            lemmingY[i]++;
                            if (collide(lemmingX[i], lemmingY[i]) != 0) {
                                if (fallDistance[i] > 32) {
                                    lemmingStates[i] = 9; // DEATH
                                    canvas.queueSound(5);
                                } else {
                                    lemmingStates[i] = 1;
                                    j = 2;
                                }
                            } else if (lemmingStates[i] != 6 /* BOOM*/) {
                                if (prevStates[i] == 8) {
                                    lemmingStates[i] = 8; // floating
                                    if (j == 1) {
                                        lemmingY[i]--;
                                    }
                                } else {
                                    lemmingStates[i] = 0; // falling
                                }
                            }
                        }

                    }

                    // Only walkers, fallers and floaters are pushed up out of terrain; at 8 solid
                    // pixels the lemming drops back, steps back one pixel and reverses, so a wall
                    // 8 or more pixels high turns it.
                    if (prevStates[i] < 2 || prevStates[i] == 8) {

                        for (int j = 0; j < 8; j++) { // step up slopes of up to 7 pixels
                            if (collide(lemmingX[i], lemmingY[i]) != 0) {
                                lemmingY[i]--;

                            } else {
                                j = 99;
                            }

                            if (j == 7) { // turn back around
                                lemmingY[i] += 8;
                                if (lemmingDir[i] == 1) {
                                    lemmingX[i]--;
                                } else {
                                    lemmingX[i]++;
                                }
                                lemmingDir[i] ^= 1;
                            }
                        }
                    }
                }

// check wall
                if (lemmingStates[i] == 1 && climbing[i] == 1) {
                    // A climber starts up a wall only if all 10 pixels in the column just ahead, 1
                    // to 10 above the feet, are solid; it then jumps 4 pixels up.
                    if (lemmingDir[i] == 1) {
                        int stuck = 1;
                        // wall at least 10 pixels high ahead
                        for (int q = 0; q < 10; q++) {
                            if (collide(lemmingX[i] + 1, lemmingY[i] - 1 - q) == 0) {
                                stuck = 0;
                            }
                        }
                        if (stuck == 1) {
                            lemmingStates[i] = 11; // start climbing
                            lemmingY[i] -= 4;
                        }

                    } else {
                        int stuck = 1;
                        // wall at least 10 pixels high ahead
                        for (int q = 0; q < 10; q++) {
                            if (collide(lemmingX[i] - 1, lemmingY[i] - 1 - q) == 0) {
                                stuck = 0;
                            }
                        }
                        if (stuck == 1) {
                            lemmingStates[i] = 11; // start climbing
                            lemmingY[i] -= 4;
                        }
                    }
                }

                // Blockers skip this and advance their own frame after drawing, so they keep
                // animating while paused.
                if (playPhase == 0 && lemmingStates[i] != 5) {
                    animFrame[i] = animFrame[i] + 1;
                }

                // FALLING
                if (lemmingStates[i] == 0) {
                    // Frame tables hold the frame count at index 0 and sprite frame numbers from
                    // index 2; every state below reads them the same way.
                    if (animFrame[i] >= FrameTables.fallFrames[0]) {
                        animFrame[i] = 0;
                    }
                    // tileOffsets holds six values per frame, and subtracting the anchor pair puts
                    // the frame's anchor point on the lemming's position.
                    int start = FrameTables.fallFrames[2 + animFrame[i]];
                    canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] - tileOffsets[start * 6 + 4], lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                    if (playPhase == 0) {
                        fallDistance[i]++;
                    }

                    // umbrella
                    if (floating[i] != 0) {
                        // A floater's fallDistance stops growing at 13 and is then cleared, so it
                        // never reaches the 32 that kills on landing.
                        if (fallDistance[i] > 12) {
                            lemmingStates[i] = 8;
                        }
                    }
                    checkFallZone(i);

                } else if (prevStates[i] != 0) {
                    // Cleared only when neither this frame's nor the last frame's state was a
                    // fall.
                    fallDistance[i] = 0;
                }

                // WALK
                if (lemmingStates[i] == 1) {

                    // Blockers turn walkers here and builders in their own block.
                    checkNeighbours(i);
                    if (animFrame[i] >= FrameTables.walkFrames[0]) {
                        animFrame[i] = 0;
                    }
                    int start = FrameTables.walkFrames[2 + animFrame[i]];
                    canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] - tileOffsets[start * 6 + 4], lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                }

// EXITING

                if (lemmingStates[i] == 2) {
                    // When the exit animation ends the lemming counts as saved; animFrame started
                    // at -1 so frame 0 shows first.
                    if (animFrame[i] >= FrameTables.exitFrames[0]) {
                        animFrame[i] = 0;
                        lemmingActive[i] = 0; // exit level
                        aliveCount--;
                        savedCount++;
                    } else {
                        int start = FrameTables.exitFrames[2 + animFrame[i]];
                        canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] - tileOffsets[start * 6 + 4], lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                    }
                }

// DIGGER
                if (lemmingStates[i] == 3) {
                    if (playPhase == 0) {
                        // Digs twice per cycle, at half the frame count and at the end; with 16
                        // frames, at 8 and 16. Each dig moves down 1 pixel and clears a 13-pixel
                        // row on the old feet line.
                        if (animFrame[i] >= FrameTables.digFrames[0] || animFrame[i] == FrameTables.digFrames[0] / 2) {
                            if (animFrame[i] != FrameTables.digFrames[0] / 2) {
                                animFrame[i] = 0;
                            }
                            lemmingY[i]++;

                            int next;
                            // Direction 2 skips both special areas; any result other than 1 ends
                            // the dig, and a steel result of 99 clears nothing.
                            if ((next = terrainAt(lemmingX[i], lemmingY[i], 2)) != 1) {
                                lemmingStates[i] = 1; // turn back into walker
                            }

                            if (next != 99) {
                                canvas.fillSpriteRect(levelImage, lemmingX[i] - 6, lemmingY[i] - 1, 13, 1, 0);
                            }
                        }
                    }
                    int start = FrameTables.digFrames[2 + animFrame[i]];
                    if (lemmingDir[i] == 1) {
                        canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] - tileOffsets[start * 6 + 4], lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                    } else {
                        // Facing -x the frame is flipped, so the anchor is added and the result
                        // placed 15 pixels to the left.
                        canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] + tileOffsets[start * 6 + 4] - 15, lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                    }
                }

// BASHER

                if (lemmingStates[i] == 4) {
                    if (playPhase == 0) {
                        if (lemmingDir[i] == 1) {
                            int found = 0;

                            // Sums terrainAt over the 9 pixels ahead at foot level: 0 means
                            // nothing to bash and 99 or more means steel was touched, and both
                            // turn the basher into a walker. Any other sum clears a 9 by 15 block
                            // ahead.
                            for (int j = 0; j < 9; j++) {
                                found += terrainAt(lemmingX[i] + j, lemmingY[i], lemmingDir[i]);
                            }

                            if (found != 0 && found < 99) {
                                canvas.fillSpriteRect(levelImage, lemmingX[i], lemmingY[i] - 15 + 1, 9, 15, 0);
                            }

                            if (found == 0 || found >= 99) {
                                lemmingStates[i] = 1;
                            }

                        } else {
                            int found = 0;

                            for (int j = 0; j < 9; j++) {
                                found += terrainAt(lemmingX[i] - j, lemmingY[i], lemmingDir[i]);
                            }

                            if (found != 0 && found < 99) {
                                canvas.fillSpriteRect(levelImage, lemmingX[i] - 8, lemmingY[i] - 15 + 1, 9, 15, 0);
                            }

                            if (found == 0 || found >= 99) {
                                lemmingStates[i] = 1;
                            }
                        }

                        // The basher moves one pixel per frame, including the frame it stops.
                        if (lemmingDir[i] == 1) {
                            lemmingX[i]++;
                        } else {
                            lemmingX[i]--;
                        }
                    }

                    if (animFrame[i] >= FrameTables.bashFrames[0]) {
                        animFrame[i] = 0;
                    }
                    int start = FrameTables.bashFrames[2 + animFrame[i]];
                    canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] - tileOffsets[start * 6 + 4], lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                }

// BLOCKER
                if (lemmingStates[i] == 5) {
                    if (animFrame[i] >= FrameTables.blockFrames[0]) {
                        animFrame[i] = 0;
                    }
                    int start = FrameTables.blockFrames[2 + animFrame[i]];
                    canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] - tileOffsets[start * 6 + 4], lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                    animFrame[i] = animFrame[i] + 1;
                }

// boom

                if (lemmingStates[i] == 6) {
                    // The blast follows the lemming until frame 10, then stays put for the rest of
                    // the animation.
                    if (animFrame[i] < 10) {
                        lemmingLastX[i] = lemmingX[i];
                        lemmingLastY[i] = lemmingY[i];
                    }

                    if (animFrame[i] == 10) {
                        // Stamped once, at frame 10, 8 pixels left of and 14 above the feet.
                        canvas.blitSprite(boomShape, levelImage, 0, 0, boomShape.width, boomShape.height, lemmingX[i] - 8, lemmingY[i] - 14, 0);
                    }

                    if (animFrame[i] >= FrameTables.boomFrames[0]) {
                        lemmingActive[i] = 0;
                        aliveCount--;
                    } else {
                        int start = FrameTables.boomFrames[2 + animFrame[i]];
                        canvas.drawSpriteCamera(lemmingSprite, lemmingLastX[i] - tileOffsets[start * 6 + 4], lemmingLastY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                    }
                }

// MINER 

                if (lemmingStates[i] == 7) {
                    // Each completed cycle moves the miner 1 down and 1 forward and clears a 17 by
                    // 7 block when the result is 1 to 98; any result other than 1 ends mining.
                    if (playPhase == 0 && animFrame[i] >= FrameTables.mineFrames[0]) {
                        animFrame[i] = 0;
                        lemmingY[i]++;
                        if (lemmingDir[i] == 1) {
                            int next;
                            if ((next = terrainAt(lemmingX[i], lemmingY[i], lemmingDir[i])) != 1) {
                                lemmingStates[i] = 1; // turn back into walker
                            }

                            if (next != 0 && next < 99) {
                                canvas.fillSpriteRect(levelImage, (lemmingX[i] - 2) + 1, lemmingY[i] - 6, 17, 7, 0);
                            }
                            lemmingX[i]++;
                        } else {
                            int next;
                            if ((next = terrainAt(lemmingX[i], lemmingY[i], lemmingDir[i])) != 1) {
                                lemmingStates[i] = 1; // turn back into walker
                            }

                            if (next != 0 && next < 99) {
                                canvas.fillSpriteRect(levelImage, 2 + (lemmingX[i] - 17), lemmingY[i] - 6, 17, 7, 0);
                            }
                            lemmingX[i]--;
                        }
                    }
                    int start = FrameTables.mineFrames[2 + animFrame[i]];
                    if (lemmingDir[i] == 1) {
                        canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] - tileOffsets[start * 6 + 4], lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                    } else {
                        canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] + tileOffsets[start * 6 + 4] - 7, lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                    }
                }

// FLOATER

                if (lemmingStates[i] == 8) { // endless
                    // Holds on the last frame instead of looping.
                    if (animFrame[i] >= FrameTables.floatFrames[0]) {
                        animFrame[i] = FrameTables.floatFrames[0] - 1;
                    }
                    int start = FrameTables.floatFrames[2 + animFrame[i]];
                    canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] - tileOffsets[start * 6 + 4], lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                }

// SPLAT DEAD

                if (lemmingStates[i] == 9) {
                    if (animFrame[i] >= FrameTables.splatFrames[0]) {
                        lemmingActive[i] = 0; // disable
                        aliveCount--;
                    } else {
                        int start = FrameTables.splatFrames[2 + animFrame[i]];
                        canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] - tileOffsets[start * 6 + 4], lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                    }
                }

// BUILDER

                if (lemmingStates[i] == 10) {
                    checkNeighbours(i);

                    // At the end of each cycle lays a 1-pixel white brick, 6 pixels wide or 7 for
                    // the first, then steps 3 forward and 1 up. Facing +x from x 100, y 80, the
                    // first brick covers x 100 to 106 on row 80 and the builder moves to 103, 79.
                    if (playPhase == 0 && animFrame[i] >= FrameTables.buildFrames[0]) {
                        animFrame[i] = 0;
                        int extra = 0;
                        if (digCount[i] == 0) { // first brick is one pixel wider
                            extra = 1;
                        }

                        if (lemmingDir[i] == 1) {
                            canvas.fillSpriteRect(levelImage, lemmingX[i] + 1 - extra, lemmingY[i], 6 + extra, 1, 0xffffffff);
                            lemmingX[i] += 3;
                        } else {
                            canvas.fillSpriteRect(levelImage, (lemmingX[i] - 1) - 6 + extra, lemmingY[i], 6 + extra, 1, 0xffffffff);
                            lemmingX[i] -= 3;
                        }

                        lemmingY[i]--;

                        if (lemmingDir[i] == 1) {

                            // Terrain at the next step, 4 pixels ahead, or 10 pixels above it or
                            // above the head stops building and undoes the step.
                            if (collide(lemmingX[i] + 4, lemmingY[i]) != 0 || collide(lemmingX[i] + 4, lemmingY[i] - 10) != 0 || collide(lemmingX[i], lemmingY[i] - 10) != 0) {
                                lemmingStates[i] = 1; // blocked: stop building
                                lemmingX[i] -= 3;
                                lemmingY[i]++;
                            }
                        } else {
                            if (collide(lemmingX[i] - 4, lemmingY[i]) != 0 || collide(lemmingX[i] - 4, lemmingY[i] - 10) != 0 || collide(lemmingX[i], lemmingY[i] - 10) != 0) {
                                lemmingStates[i] = 1;
                                lemmingX[i] += 3;
                                lemmingY[i]++;
                            }
                        }

                        digCount[i] = digCount[i] + 1;
                        if (digCount[i] == 8) { // end run
                            lemmingStates[i] = 13; // shrug
                        }
                    }

                    int start = FrameTables.buildFrames[2 + animFrame[i]];
                    if (lemmingDir[i] == 1) {
                        canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] - tileOffsets[start * 6 + 4], lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                    } else {
                        canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] + tileOffsets[start * 6 + 4] - 13, lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                    }
                }

// CLIMB

                if (lemmingStates[i] == 11) {
                    if (playPhase == 0) {
                        lemmingY[i]--;
                    }

                    // Climb frames wrap at a fixed 8, not the table's count.
                    if (animFrame[i] >= 8) {
                        animFrame[i] = 0;
                    }
                    int start = FrameTables.climbFrames[2 + animFrame[i]];
                    if (lemmingDir[i] == 1) {
                        canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] - tileOffsets[start * 6 + 4], lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                    } else {
                        canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] + tileOffsets[start * 6 + 4] - 15, lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                    }

                    if (playPhase == 0) {
                        // Solid terrain within 6 pixels overhead makes the climber back off 2
                        // pixels, drop 2, face the other way and fall.
                        if (collide(lemmingX[i], lemmingY[i] - 1) != 0 || collide(lemmingX[i], lemmingY[i] - 2) != 0 || collide(lemmingX[i], lemmingY[i] - 3) != 0 || collide(lemmingX[i], lemmingY[i] - 4) != 0 || collide(lemmingX[i], lemmingY[i] - 5) != 0 || collide(lemmingX[i], lemmingY[i] - 6) != 0) {
                            if (lemmingDir[i] == 1) {
                                lemmingX[i] -= 2;
                            } else {
                                lemmingX[i] += 2;
                            }
                            lemmingY[i] += 2;
                            lemmingDir[i] ^= 1;
                            lemmingStates[i] = 0;
                        }
                        // When the wall ahead at foot level ends, the climber steps 2 pixels onto
                        // the top and becomes a faller, which then lands there.
                        if (lemmingDir[i] == 1) {
                            if (collide(lemmingX[i] + 1, lemmingY[i]) == 0) {
                                lemmingStates[i] = 0;
                                lemmingX[i] += 2;
                            }
                        } else {
                            if (collide(lemmingX[i] - 1, lemmingY[i]) == 0) {
                                lemmingStates[i] = 0;
                                lemmingX[i] -= 2;
                            }
                        }
                    }
                }

// CAUGHT IN TRAP

                if (lemmingStates[i] == 12) {
                    // Slides one pixel per frame toward the zone centre while the caught animation
                    // plays.
                    if (slideOffset[i] < 0) {
                        slideOffset[i]++;
                        lemmingX[i]--;
                    }
                    if (slideOffset[i] > 0) {
                        slideOffset[i]--;
                        lemmingX[i]++;
                    }
                    if (animFrame[i] >= FrameTables.trappedFrames[0]) {
                        lemmingActive[i] = 0; // disable
                        aliveCount--;
                    } else {
                        int start = FrameTables.trappedFrames[2 + animFrame[i]];
                        canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] - tileOffsets[start * 6 + 4], lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                    }
                }

// SHRUG

                if (lemmingStates[i] == 13) {
                    // Returns to walking on the last frame, which is still drawn.
                    if (animFrame[i] >= FrameTables.shrugFrames[0] - 1) {
                        lemmingStates[i] = 1;
                    }
                    int start = FrameTables.shrugFrames[2 + animFrame[i]];
                    canvas.drawSpriteCamera(lemmingSprite, lemmingX[i] - tileOffsets[start * 6 + 4], lemmingY[i] - tileOffsets[start * 6 + 5], tileOffsets[start * 6 + 2], tileOffsets[start * 6 + 3], tileOffsets[start * 6 + 0], tileOffsets[start * 6 + 1], lemmingDir[i] ^ 1);
                }

// count down numbers

                if (countdown[i] != -1) {
                    // Seconds round up: countdown / fps + 1, so 99 at 20 fps shows 5.
                    drawDigits(new StringBuffer().append("").append(countdown[i] / canvas.fps + 1).toString(), (lemmingX[i] - canvas.cameraX - 1), lemmingY[i] - canvas.cameraY - 18 - 6, 1, null);

                    if (playPhase == 0) {
                        countdown[i]--;
                        if (countdown[i] == 0) {
                            canvas.queueSound(4);
                            // The explosion starts at frame 0 here, so its frame-10 terrain stamp
                            // does happen.
                            lemmingStates[i] = 6;
                            animFrame[i] = 0;
                            countdown[i] = -1;
                        }
                    }
                }

// check cursor hover
                prevStates[i] = lemmingStates[i];
                if (followLemming == 0) {
                    // The hover box spans 15 by 15 pixels around a point 7 above the feet; when
                    // several match, the highest slot wins.
                    if (absValue(lemmingX[i] - canvas.cameraX - cursorX) < 8 && absValue(lemmingY[i] - canvas.cameraY - 7 - cursorY) < 8) {
                        cursorOver = 1; // lem under cursor flag
                        selectedLemming = i;
                    }
                }

                // Only walkers exit, only at exactly exitX and within 3 pixels of exitY; animFrame
                // -1 becomes 0 at next frame's increment.
                if (lemmingStates[i] == 1 && absValue(lemmingX[i] - exitX) < 1 && absValue(lemmingY[i] - exitY) < 4) {
                    canvas.queueSound(3);
                    prevStates[i] = 2;
                    lemmingStates[i] = 2;
                    animFrame[i] = -1;
                }

                // Past y 174, below the 160-pixel level, the lemming is removed without being
                // saved.
                if (lemmingY[i] > 174) {
                    lemmingActive[i] = 0;
                    aliveCount--;
                }
            }
        }

        // Direction keys move the cursor, and holding one at a screen edge pans the camera 16
        // pixels sideways or 4 vertically.
        if (followLemming == 0) {
            scrollMoved = 0;

            if (GameCanvas.curKeyState[21] != 0) {
                scrollHold++;
                scrollMoved = 1;
                cursorX -= 4 * scrollSpeed;
            }

            if (GameCanvas.curKeyState[22] != 0) {
                scrollHold++;
                scrollMoved = 1;
                cursorX += 4 * scrollSpeed;
            }

            if (GameCanvas.curKeyState[19] != 0) {
                scrollHold++;
                scrollMoved = 1;
                cursorY -= 4 * scrollSpeed;
            }

            if (GameCanvas.curKeyState[20] != 0) {
                scrollHold++;
                scrollMoved = 1;
                cursorY += 4 * scrollSpeed;
            }

            if (scrollMoved == 0) {
                scrollHold = 0;
            }

            if (scrollHold > 4) {
                scrollSpeed = 4;
            } else {
                scrollSpeed = 1;
            }

            // set limits
            if (cursorX < 0) {
                cursorX = 0;
            }

            if (cursorY < 0) {
                cursorY = 0;
            }

            if (cursorX > canvas.viewWidth - 1) {
                cursorX = canvas.viewWidth - 1;
            }

            if (cursorY > canvas.viewHeight - 1) {
                cursorY = canvas.viewHeight - 1;
            }

            if (cursorY < 160) { // no pan for status bar panel area
                if (cursorX <= 0) {
                    if (GameCanvas.curKeyState[21] != 0) {
                        viewTargetX -= 16;
                    }
                }

                if (cursorX >= canvas.viewWidth - 1) {
                    if (GameCanvas.curKeyState[22] != 0) {
                        viewTargetX += 16;
                    }
                }
            }

            if (viewTargetX < canvas.viewWidth >> 1) {
                // With a 240-wide view the centre stays between 120 and 407.
                viewTargetX = canvas.viewWidth >> 1;
            }

            if (viewTargetX > 528 - (canvas.viewWidth >> 1) - 1) {
                viewTargetX = 528 - (canvas.viewWidth >> 1) - 1;
            }

            if (cursorY <= 0) {
                if (GameCanvas.curKeyState[19] != 0) {
                    viewTargetY -= 4;
                }
            }

            if (cursorY >= canvas.viewHeight - 1) {
                if (GameCanvas.curKeyState[20] != 0) {
                    viewTargetY += 4;
                }
            }

            if (viewTargetY < canvas.viewHeight >> 1) {
                viewTargetY = canvas.viewHeight >> 1;
            }

            if (viewTargetY > 160 - (canvas.viewHeight >> 1) - 1) {
                viewTargetY = 160 - (canvas.viewHeight >> 1) - 1;
            }

            canvas.updateCamera(viewTargetX, viewTargetY, 1);

        } else {
            // Follow mode: cursor and camera track selectedLemming, and any direction key returns
            // to free mode.
            cursorX = lemmingX[selectedLemming] - canvas.cameraX;
            cursorY = lemmingY[selectedLemming] - canvas.cameraY - 6;
            cursorOver = 1;
            viewTargetX = lemmingX[selectedLemming];
            viewTargetY = lemmingY[selectedLemming];
            if (viewTargetX < canvas.viewWidth >> 1) {
                viewTargetX = canvas.viewWidth >> 1;
            }

            if (viewTargetX > 528 - (canvas.viewWidth >> 1) - 1) {
                viewTargetX = 528 - (canvas.viewWidth >> 1) - 1;
            }

            if (viewTargetY < canvas.viewHeight >> 1) {
                viewTargetY = canvas.viewHeight >> 1;
            }

            if (viewTargetY > 160 - (canvas.viewHeight >> 1) - 1) {
                viewTargetY = 160 - (canvas.viewHeight >> 1) - 1;
            }

            canvas.updateCamera(viewTargetX, viewTargetY, 1);

            if (GameCanvas.curKeyState[21] != 0) {
                followLemming = 0;
            }

            if (GameCanvas.curKeyState[22] != 0) {
                followLemming = 0;
            }

            if (GameCanvas.curKeyState[19] != 0) {
                followLemming = 0;
            }

            if (GameCanvas.curKeyState[20] != 0) {
                followLemming = 0;
            }
        }

        // apply the selected skill to the lemming under the cursor
        if (GameCanvas.pressedKeys[18] != 0) {
            if (cursorOver == 1) {
                // A lemming with a running countdown takes no skill, and a skill with no uses left
                // does nothing.
                if (skillCounts[selectedSkill] > 0 && countdown[selectedLemming] == -1) {
                    if (lemmingActive[selectedLemming] == 1) {

                        // Digging may replace walking, shrugging, mining or bashing. Each block
                        // below lists the states it may replace, and only the block for
                        // selectedSkill can fire.
                        if (lemmingStates[selectedLemming] == 1 || lemmingStates[selectedLemming] == 13 || lemmingStates[selectedLemming] == 7 || lemmingStates[selectedLemming] == 4) {
                            if (selectedSkill == 7 /*digger*/) {
                                canvas.queueSound(8);
                                lemmingStates[selectedLemming] = 3;
                                prevStates[selectedLemming] = 3;
                                animFrame[selectedLemming] = 99;
                                skillCounts[selectedSkill]--;
                            }

                        }

                        if (lemmingStates[selectedLemming] == 1 || lemmingStates[selectedLemming] == 13 || lemmingStates[selectedLemming] == 7 || lemmingStates[selectedLemming] == 3) {
                            if (selectedSkill == 5 /*basher*/) {
                                canvas.queueSound(6);
                                lemmingStates[selectedLemming] = 4;
                                prevStates[selectedLemming] = 4;
                                animFrame[selectedLemming] = 99;
                                skillCounts[selectedSkill]--;
                            }
                        }

                        if (lemmingStates[selectedLemming] == 1 || lemmingStates[selectedLemming] == 13 || lemmingStates[selectedLemming] == 4 || lemmingStates[selectedLemming] == 3) {
                            if (selectedSkill == 6 /*miner*/) {
                                canvas.queueSound(12);
                                lemmingStates[selectedLemming] = 7;
                                prevStates[selectedLemming] = 7;
                                // The miner starts at frame 0, so a full cycle runs before its
                                // first cut.
                                animFrame[selectedLemming] = 0;
                                skillCounts[selectedSkill]--;
                            }
                        }

                        if (lemmingStates[selectedLemming] == 1 || lemmingStates[selectedLemming] == 13) {
                            if (selectedSkill /*blocker*/ == 3) {
                                canvas.queueSound(7);
                                lemmingStates[selectedLemming] = 5;
                                prevStates[selectedLemming] = 5;
                                animFrame[selectedLemming] = 99;
                                skillCounts[selectedSkill]--;
                            }
                            if (selectedSkill == 4 /*builder*/) {
                                canvas.queueSound(11);
                                lemmingStates[selectedLemming] = 10;
                                prevStates[selectedLemming] = 10;
                                // Starting with a zero brick count makes the first brick the wide
                                // one.
                                animFrame[selectedLemming] = 1;
                                digCount[selectedLemming] = 0;
                                skillCounts[selectedSkill]--;
                            }
                        }

                        // Floater and climber can be given in any state, but only once each.
                        if (selectedSkill == 1 /*floater*/) {
                            if (floating[selectedLemming] == 0) {
                                canvas.queueSound(10);
                                floating[selectedLemming] = 1;
                                skillCounts[selectedSkill]--;
                            }
                        }

                        if (selectedSkill == 0 /*climber*/) {
                            if (climbing[selectedLemming] == 0) {
                                canvas.queueSound(9);
                                climbing[selectedLemming] = 1;
                                skillCounts[selectedSkill]--;
                            }
                        }

                        if (selectedSkill == 2 /*bomber*/) {
                            // The bomber works in any state; fps * 5 - 1 frames shows 5 down to 1.
                            countdown[selectedLemming] = (canvas.fps * 5) - 1;
                            skillCounts[selectedSkill]--;
                        }
                    }
                }
            }
        }

        // Moves the selection off a skill that just ran out.
        if (skillCounts[selectedSkill] == 0) {
            cycleSkill(1);
        }

        savedPercent = (savedCount * 100) / lemmingsTotal;

        if (playPhase == 0) {
            timeLeft--;
        }

        if (timeLeft < 0) {
            timeLeft = 0;
        }

        drawHud();
        clickedPause = 0;

// ReleaseGate
        if (GameCanvas.curKeyState[18] != 0) {
            // Buttons 0 and 1 act while the select key is held, so the rate changes every frame
            // the cursor is on the button: button 0 lowers spawnRate to no less than the level's
            // start value, button 1 raises it to at most 99. Hits must fall strictly inside the 13
            // by 24 box.
            for (int i = 0; i < 2; i++) {

                if (cursorX > (FrameTables.buttonX[i])) {
                    if (cursorX < ((FrameTables.buttonX[i] + 13))) {
                        if (cursorY > FrameTables.buttonY[i]) {

                            if (cursorY < ((FrameTables.buttonY[i] + 24))) {
                                if (i == 0) {
                                    canvas.queueSound(0);
                                    spawnRate--;
                                    if (spawnRate < initialRates[levelType]) {
                                        spawnRate = initialRates[levelType];
                                    }
                                }

                                if (i == 1) {
                                    canvas.queueSound(0);
                                    spawnRate++;
                                    if (spawnRate > 99) {
                                        spawnRate = 99;
                                    }
                                }
                            }

                        }

                    }
                }
            }
        }
//     SkillChange:
        if (GameCanvas.pressedKeys[18] != 0) {

            // Buttons 2 to 9 select skill i - 2 if it has uses left, 10 steps the pause and 11
            // steps the nuke.
            for (int i = 2; i < 12; i++) {

                if (cursorX > (FrameTables.buttonX[i])) {
                    if (cursorX < ((FrameTables.buttonX[i] + 13))) {
                        if (cursorY > FrameTables.buttonY[i]) {

                            if (cursorY < ((FrameTables.buttonY[i] + 24))) {
                                if (i > 1 && i < 10) {
                                    if (skillCounts[i - 2] > 0) {
                                        selectedSkill = i - 2;
                                    }
                                    canvas.queueSound(0);
                                }

                                if (i == 10) {
                                    menuCursor = 0;
                                    // From running this pauses; from paused it opens the in-game
                                    // menu.
                                    playPhase++;
                                    clickedPause = 1;
                                }

                                if (i == 11) {
                                    // The first press arms the nuke (1) and a second within fps
                                    // frames fires it (2).
                                    if (actionMode < 2) {
                                        actionMode++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

//     ActionMode:
        if (actionMode == 1) {
            // An armed nuke disarms after fps frames.
            actionTimer++;
            if (actionTimer == canvas.fps) {
                actionMode = 0;
                actionTimer = 0;
            }
        }

        // Holding key 16 fires the nuke at once without arming.
        if (GameCanvas.curKeyState[16] != 0) {
            actionMode = 2;
        }

        // While paused, a select press anywhere except the pause button resumes.
        if (clickedPause == 0) {

            if (playPhase == 1) {

                if (GameCanvas.pressedKeys[18] != 0) {
                    playPhase = 0;
                }

            }
        }

        // Key 17 steps playPhase: running to paused, paused to the in-game menu.
        if (GameCanvas.pressedKeys[17] != 0) {
            menuCursor = 0;
            playPhase++;
        }
        if (GameCanvas.pressedKeys[13] != 0) {
            followLemming = 1;
            selectNearestLemming();
        }
        // Three conditions start the 2 * fps delay: the clock ran out, everyone spawned and is
        // gone, or a nuke left no one alive.
        if (timeLeft == 0 && endTimer == 0) {
            timeUp = 1;
            endTimer = 1;
        }
        if (aliveCount == 0 && spawnedCount >= lemmingsTotal && endTimer == 0) {
            endTimer = 1;
        }

        if (aliveCount == 0 && actionMode == 2 && endTimer == 0) {
            endTimer = 1;
        }

        if (endTimer != 0) {
            endTimer++;
        }

        // At 20 fps the results appear about 40 frames after the end.
        if (endTimer > canvas.fps * 2) {
            returnState = 2;
            nextState = 1;
            menuId = 2;
            gameState = 3;
        }

        if (GameCanvas.pressedKeys[14] != 0) {
            canvas.queueSound(0);
            cycleSkill(-1);
        }

        if (GameCanvas.pressedKeys[15] != 0) {
            canvas.queueSound(0);
            cycleSkill(1);
        }

        // Following stops once the followed lemming is gone.
        if (followLemming == 1) {
            if (lemmingActive[selectedLemming] == 0) {
                followLemming = 0;
            }
        }
    }

    /**
     * Steps selectedSkill by dir, wrapping through 0 to 7 with the mask (-1 masks to 7), until a
     * skill with uses left is found: from 7 with dir 1 it tries 0 first. If all are empty, eight
     * steps bring it back to where it began.
     */
    public static final void cycleSkill(int dir) {
        for (int i = 0; i < 8; i++) {
            selectedSkill += dir;
            selectedSkill &= 0x7; // limit to 8
            if (skillCounts[selectedSkill] > 0) {
                return;
            }
        }
    }

    /**
     * Draws the bottom panel from row 160 and the top-left clock or pause label: buttons from
     * skillsImage, alive and saved counts, the selected skill's cameo, two-digit rates and counts,
     * a yellow frame on the selected skill, the cursor and, when following, a lock icon.
     */
    public static final void drawHud() {
        String s = "";

        canvas.fillRect(0, 160, canvas.viewWidth, canvas.viewHeight - 160, -16777216);

        if (aliveCount < 0) {
            aliveCount = 0;
        }

        if (playPhase == 0) {
            int w;
            // Seconds below 10 get a leading zero: 1250 frames at 20 fps is 62 s, shown as 1:02.
            if ((timeLeft / canvas.fps) % 60 < 10) {
                s = new StringBuffer().append(TextTable.altText(0)).append((timeLeft / canvas.fps) / 60).append(":0").append((timeLeft / canvas.fps) % 60).toString();
                // This first call only measures, since measureOnly 1 draws nothing. The width sizes
                // the black backing box behind the centred text.
                w = drawText(s, 0, 0, 1, null, 1);
                canvas.fillRect(1, 1, w + 2, 16, -16777216);
                drawCentredText(s, 2, 2, 0, 1);
            } else {
                s = new StringBuffer().append(TextTable.altText(0)).append((timeLeft / canvas.fps) / 60).append(":").append((timeLeft / canvas.fps) % 60).toString();
                w = drawText(s, 0, 0, 1, null, 1);
                canvas.fillRect(1, 1, w + 2, 16, -16777216);
                drawCentredText(s, 2, 2, 0, 1);
            }
        } else if ((stateFrame & 7) < 4) {
            s = TextTable.altText(1); // pause
            int w = drawText(s, 0, 0, 1, null, 1);
            canvas.fillRect(1, 1, w + 2, 16, -16777216);
            drawCentredText(s, 2, 2, 0, 1);
        }
        canvas.yieldCpu();

        for (int i = 0; i < 12; i++) {
            // Six buttons per row of 13 by 24 cells in skillsImage: button 8 comes from (26, 24).
            canvas.drawSpriteClipped(skillsImage, FrameTables.buttonX[i], FrameTables.buttonY[i], 13, 24, 13 * (i % 6), 24 * (i / 6), 0);
        }
        drawCentredText(new StringBuffer().append(TextTable.altText(2)).append(aliveCount).toString(), 2, 164, 0, 1);

        if (savedPercent == 100) {
            drawCentredText("100%", 2, 188, 0, 1);
        } else {
            drawCentredText(new StringBuffer().append(TextTable.altText(3)).append(savedPercent).append("%").toString(), 2, 188, 0, 1);
        }

        if (cameos[selectedSkill] != null) {
            canvas.drawImage(cameos[selectedSkill], canvas.viewWidth - cameos[selectedSkill].width, canvas.viewHeight - cameos[selectedSkill].height);
        }

        if (initialRate < 10) {
            drawDigits(new StringBuffer().append("0").append(initialRate).toString(), FrameTables.buttonX[0] + 3, FrameTables.buttonY[0] + 2, 0, null);
        } else {
            drawDigits(new StringBuffer().append("").append(initialRate).toString(), FrameTables.buttonX[0] + 3, FrameTables.buttonY[0] + 2, 0, null);
        }

        if (spawnRate < 10) {
            drawDigits(new StringBuffer().append("0").append(spawnRate).toString(), FrameTables.buttonX[1] + 3, FrameTables.buttonY[1] + 2, 0, null);
        } else {
            drawDigits(new StringBuffer().append("").append(spawnRate).toString(), FrameTables.buttonX[1] + 3, FrameTables.buttonY[1] + 2, 0, null);
        }

        for (int i = 0; i < 8; i++) {
            // Empty skills show no number.
            if (skillCounts[i] != 0) {
                if (skillCounts[i] < 10) {
                    drawDigits(new StringBuffer().append("0").append(skillCounts[i]).toString(), FrameTables.buttonX[i + 2] + 3, FrameTables.buttonY[i + 2] + 2, 0, null);
                } else {
                    drawDigits(new StringBuffer().append("").append(skillCounts[i]).toString(), FrameTables.buttonX[i + 2] + 3, FrameTables.buttonY[i + 2] + 2, 0, null);
                }
            }
        }

        // Four lines frame the selected skill's button, at index selectedSkill + 2.
        canvas.fillRect(FrameTables.buttonX[selectedSkill + 2], FrameTables.buttonY[selectedSkill + 2], 13, 1, 0xffffff00);
        canvas.fillRect(FrameTables.buttonX[selectedSkill + 2], FrameTables.buttonY[selectedSkill + 2] + 24 - 1, 13, 1, 0xffffff00);
        canvas.fillRect(FrameTables.buttonX[selectedSkill + 2], FrameTables.buttonY[selectedSkill + 2], 1, 23, 0xffffff00);
        canvas.fillRect(FrameTables.buttonX[selectedSkill + 2] + 13, FrameTables.buttonY[selectedSkill + 2], 1, 24, 0xffffff00);

        if (cursorOver == 0) { // draw open cursor

            // The 14 by 13 open cursor comes from the top of the strip; over a lemming the 14 by
            // 15 one below it is drawn.
            canvas.drawSpriteClipped(cursorImage, cursorX - 7, cursorY - 7, 14, 13, 0, 0, 0);
        } else {
            canvas.drawSpriteClipped(cursorImage, cursorX - 7, cursorY - 7, 14, 15, 0, 13, 0);
        }
        if (followLemming == 0) {
            return;
        }
        canvas.drawImage(pointerLockImage, canvas.viewWidth - 17, 1);
    }

    /**
     * Reports terrain at a level pixel; anything outside 528 by 160 counts as empty, so lemmings
     * can walk or fall off the edges.
     */
    public static final int collide(int lx, int ly) { // check collisionMap
        if (lx < 0) {
            return 0;
        }

        if (ly < 0) {
            return 0;
        }

        if (lx >= 528) {
            return 0;
        }

        if (ly >= 160) {
            return 0;
        }

        return collisionMap.hasPixel(lx, ly);
    }

    // returns 99 for ground that cannot be dug
    public static final int terrainAt(int lx, int ly, int dir) {
        // Checks run in order: out of bounds gives 0, a steel rectangle (edges included) gives 99,
        // then the level-specific areas for one direction, then the collision pixel. Direction 2,
        // used by diggers, skips the special areas.
        if (lx < 0) {
            return 0;
        }

        if (ly < 0) {
            return 0;
        }

        if (lx >= 528) {
            return 0;
        }

        if (ly >= 160) {
            return 0;
        }
        for (int i = 0; i < steelRectCount; i++) {
            if (lx >= (steelRects[i][0])) {
                if (lx <= (steelRects[i][0]) + (steelRects[i][2])) {
                    if (ly >= steelRects[i][1]) {
                        if (ly <= steelRects[i][1] + steelRects[i][3]) {
                            return 99;
                        }
                    }
                }
            }
        }

        if (dir == 1) {
            if (levelType == 11) {
                for (int i = 0; i < 4; i++) {
                    if (lx >= specialRects11[i][0]) {
                        if (lx <= specialRects11[i][0] + specialRects11[i][2]) {
                            if (ly >= specialRects11[i][1]) {
                                if (ly <= specialRects11[i][1] + specialRects11[i][3]) {
                                    return 99;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (dir == 0) {
            if (levelType == 24) {
                for (int i = 0; i < 1; i++) {
                    if (lx >= specialRects24[i][0]) {
                        if (lx <= specialRects24[i][0] + specialRects24[i][2]) {
                            if (ly >= specialRects24[i][1]) {
                                if (ly <= specialRects24[i][1] + specialRects24[i][3]) {
                                    return 99;
                                }
                            }
                        }
                    }
                }
            }
        }

        return collisionMap.hasPixel(lx, ly);
    }

    public static final int absValue(int a) {
        if (a < 0) {
            return -a;
        }
        return a;
    }

    /**
     * Writes progress as one record of ten ints, 40 bytes; loadGame reads them in the same order,
     * so both lists must change together. After the delete, the reopened store is empty, setRecord
     * throws and addRecord stores record 1. Every failure is swallowed.
     */
    public static final void saveGame() {
        try {
            try {
                RecordStore.deleteRecordStore("Lemmings");
            } catch (RecordStoreException e) {
            }
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(groupProgress[0]);
                dos.writeInt(groupProgress[1]);
                dos.writeInt(groupProgress[2]);
                dos.writeInt(soundOption);
                dos.writeInt(reserved);
                dos.writeInt(groupCleared[0]);
                dos.writeInt(groupCleared[1]);
                dos.writeInt(groupCleared[2]);
                dos.writeInt(thirdGroupLocked);
                dos.writeInt(selectedGroup);
                // DataOutputStream writes straight through to the byte array, so the bytes are
                // complete before close.
                byte[] record = baos.toByteArray();
                dos.close();
                baos = null;
                dos = null;

                try {
                    recordStore = RecordStore.openRecordStore("Lemmings", true);
                } catch (RecordStoreException rse) {
                }
                try {
                    recordStore.setRecord(1, record, 0, record.length);
                } catch (RecordStoreException e) {
                    recordStore.addRecord(record, 0, record.length);
                }
            } catch (IOException ioe) {
                // Turns a stream error into the store exception the outer catch swallows.
                throw new RecordStoreException();
            }

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException rse) {
                }
                recordStore = null;
            }
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * Reads the saved ints back in saveGame's order. On first run the store is created empty,
     * getRecord throws and all defaults stay; a short record stops at the first missing int and
     * keeps the fields read before it.
     */
    public static final void loadGame() {
        try {
            recordStore = RecordStore.openRecordStore("Lemmings", true);
            byte[] record = recordStore.getRecord(1);
            if (record != null) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(record);
                    DataInputStream dis = new DataInputStream(bais);
                    groupProgress[0] = dis.readInt();
                    groupProgress[1] = dis.readInt();
                    groupProgress[2] = dis.readInt();
                    soundOption = dis.readInt();
                    reserved = dis.readInt();
                    groupCleared[0] = dis.readInt();
                    groupCleared[1] = dis.readInt();
                    groupCleared[2] = dis.readInt();
                    thirdGroupLocked = dis.readInt();
                    selectedGroup = dis.readInt();
                    dis.close();
                    bais = null;
                    dis = null;
                    record = null;
                } catch (IOException ioe) {
                }
            }
        } catch (RecordStoreException rse) {
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
            recordStore = null;
        }
    }

    /**
     * white 0 draws the dark digits and 1 the white ones. With no target image, the digits go to the
     * screen; otherwise they are blitted into the image.
     */
    public static final int drawDigits(String text, int x, int y, int white, SpriteImage image) {
        // Digits are 4 by 6 cells at x n * 4 and advance 4; any other character only advances 3.
        // Returns the end x: "07" from x 10 returns 18.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int n = -1;
            if (c != ' ') {
                if (c >= '0' && c < ':') {
                    n = c - '0';
                }
            }
            if (n != -1) {
                if (image == null) {
                    if (white == 0) {
                        canvas.drawSpriteClipped(numbers, x, y, 4, 6, (n * 4), 0, 0);
                    } else {
                        canvas.drawSpriteClipped(numbersWhite, x, y, 4, 6, (n * 4), 0, 0);
                    }
                } else {
                    if (white == 0) {
                        canvas.blitSprite(numbers, image, n * 4, 0, 4, 6, x, y, 0);
                    } else {
                        canvas.blitSprite(numbersWhite, image, n * 4, 0, 4, 6, x, y, 0);
                    }
                }
                x += 4;
            } else {
                x += 3;
            }
        }
        return x;
    }

    /**
     * Draws or measures text from a font sheet and returns the x after the last glyph. Letters of
     * both cases map to glyphs 10 to 35, digits to 0 to 9, and listed symbols and accented
     * capitals to fixed indexes; any other character advances 4 pixels. Glyphs sit 16 per row in 8
     * by 14 cells: 'M' is 22, cut from (48, 14).
     */
    public static final int drawText(String text, int x, int y, int measureOnly, SpriteImage image, int drawMode) {
        // Without a loaded font image it falls back to drawMode 1 and the alternate sheet.
        if (font == null) {
            drawMode = 1;
        } else {
            if (font.image == null) {
                drawMode = 1;
            }
        }

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int n = -1;
            int adv = 1;

            if (c > '@' && c <= 'Z') {
                n = (c - 'A' + 10);
            } else if (c > '`' && c <= 'z') {
                n = (c - 'a' + 10);
            } else {
                if (c >= '0' && c < ':') {
                    n = c - '0';
                }
                if (c == '-') {
                    n = 36;
                }
                if (c == '%') {
                    n = 37;
                }
                if (c == ':') {
                    n = 38;
                }
                if (c == ';') {
                    n = 39;
                }
                if (c == '@') {
                    n = 40;
                }
                if (c == '\u00a3') {
                    n = 41;
                }
                if (c == '.') {
                    n = 42;
                }
                if (c == ',') {
                    n = 43;
                }
                if (c == '!') {
                    n = 44;
                }
                if (c == '?') {
                    n = 45;
                }
                if (c == '\'') {
                    n = 46;
                }
                if (c == '&') {
                    n = 47;
                }

                if (c == '+') {
                    n = 52;
                }
                if (c == '\\') {
                    n = 53;
                }
                if (c == '/') {
                    n = 54;
                }
                if (c == '\"') {
                    n = 55;
                }
                if (c == '*') {
                    n = 56;
                }

                if (c == '(') {
                    n = 57;
                }
                if (c == ')') {
                    n = 58;
                }
                if (c == '#') {
                    n = 59;
                }
                if (c == '<') {
                    n = 60;
                }
                if (c == '>') {
                    n = 61;
                }
                if (c == '~') {
                    n = 62;
                }

                if (c == '\u00c7') // Ç
                {
                    n = 64;
                }
                if (c == '\u00c9') // É
                {
                    n = 65;
                }
                if (c == '\u00c8') // È
                {
                    n = 66;
                }
                if (c == '\u00ca') // Ê
                {
                    n = 67;
                }
                if (c == '\u00c0') // À
                {
                    n = 68;
                }
                if (c == '\u00c2') // Â
                {
                    n = 69;
                }
                if (c == '\u00ce') // Î
                {
                    n = 70;
                }
                if (c == '\u00d4') // Ô
                {
                    n = 71;
                }
                if (c == '\u00d9') // Ù
                {
                    n = 72;
                }
                if (c == '\u00d6') // Ö
                {
                    n = 73;
                }
                if (c == '\u00dc') // Ü
                {
                    n = 74;
                }
                if (c == '\u00c4') // Ä
                {
                    n = 75;
                }
                if (c == '\u00df') // ß
                {
                    n = 76;
                }
                if (c == '\u00c1') // Á
                {
                    n = 77;
                }
                if (c == '\u00d1') // Ñ
                {
                    n = 78;
                }
                if (c == '\u00cd' || c == '\u00ed') // Íí
                {
                    n = 79;
                }
                if (c == '\u00d3') // Ó
                {
                    n = 80;
                }
                if (c == '\u00da') // Ú
                {
                    n = 81;
                }
                if (c == '\u00a1') // ¡
                {
                    n = 82;
                }
                if (c == '\u00bf') { // ¿
                    n = 83;
                }
            }

            if (n != -1) {
                // In drawMode 1 each glyph drops its first column and advances 7, except M and W,
                // which keep all 8.
                if (n == 22 /*M*/ || n == 32 /*W*/) {
                    adv = 0;
                }

                // measureOnly 0 draws, and any other value only advances x. drawCentredText relies on
                // this to measure before drawing.
                if (measureOnly == 0) {
                    if (drawMode == 0) {
                        if (image == null) {
                            canvas.drawSpriteClipped(font, x, y, 8, 14, (n & 0xf) * 8, (n / 16) * 14, 0);
                        } else {
                            canvas.blitSprite(font, image, (n & 0xf) * 8, (n / 16) * 14, 8, 14, x, y, 0);
                        }
                    } else {
                        if (image == null) {
                            canvas.drawSpriteClipped(fontAlt, x, y, 8 - adv, 14, (n & 0xf) * 8 + adv, (n / 16) * 14, 0);
                        } else {
                            canvas.blitSprite(fontAlt, image, (n & 0xf) * 8 + adv, (n / 16) * 14, 8 - adv, 14, x, y, 0);
                        }
                    }
                }

                if (drawMode == 0) {
                    x += 8;
                } else {
                    x += 8 - adv;
                }

            } else {
                x += 4;
            }
        }
        return x;
    }

    /**
     * With layout non-zero, measures the text, draws it centred on the view whatever x is, and
     * returns its width; with layout 0 it draws at x and returns 0. Example: 10 glyphs of 7 pixels
     * on a 240-wide view start at 85.
     */
    public static final int drawCentredText(String text, int x, int y, int layout, int drawMode) {
        int w = 0;
        if (layout != 0) {
            w = drawText(text, x, y, 1, null, drawMode) - x;
            drawText(text, (canvas.viewWidth - w) >> 1, y, 0, null, drawMode);
        } else {
            drawText(text, x, y, 0, null, drawMode);
        }
        return w;
    }

    /**
     * Picks the active lemming nearest the cursor in level coordinates by squared distance (3 and
     * 4 apart gives 25), scanning the first lemmingsTotal slots, where spawns go. With none active
     * the selection is unchanged.
     */
    public static final void selectNearestLemming() {
        int dist = 99999;
        int bestDist;
        int bestRef = -1;
        int ldx,  ldy;

        for (int i = 0; i < lemmingsTotal; i++) {
            if (lemmingActive[i] != 0) {
                ldx = lemmingX[i] - (cursorX + canvas.cameraX);
                ldy = lemmingY[i] - (cursorY + canvas.cameraY);
                if ((bestDist = ldx * ldx + ldy * ldy) < dist) {
                    dist = bestDist;
                    bestRef = i;
                }
            }
        }

        if (bestRef != -1) {
            selectedLemming = bestRef;
        }
    }

    /**
     * Frames key 13 has been held on the second version page.
     */
    public static int secretHold = 0;
}

/*
 * Runs a full-screen game on a 176x208 display with two modes that share one set of static fields:
 * even stage values play a side-on hero-versus-enemy mode, odd values a pseudo-3D driving mode.
 * paint drives everything. It applies any pending nextState to screenState, dispatches to the
 * splash, loading, menu, options, help, about or in-game painter, and always ends by calling
 * repaint, so painting is the frame loop. Key presses pass through mapKeyCode to per-screen
 * handlers, which mostly set flags that the next paint acts on. Stage loading runs on a separate
 * thread through run, and showLoadStep hands control back and forth with the loading screen
 * through the blocked flag. Resources come from packed binary files read with DataInputStream, and
 * two record stores keep the reached stage and two settings.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Per-frame acceleration in 16.16 fixed point: 10, 6, 3 and 1 units. updateSpeed picks an
     * entry by speed band, and accelSteps[0] also serves elsewhere as the speed above which hits
     * cost health, spark or play a sound.
     */
    public static final int[] accelSteps = { 655360, 393216, 196608, 65536 };
    /**
     * Refreshed from the Graphics on every paint. drawPixels draws through this object, not
     * through the Graphics it is passed.
     */
    public static DirectGraphics directGraphics;
    /**
     * Extra image per mode. It is a1.png in driving mode, drawn by drawCars as the marker for a
     * car below the screen, and a2.png in fighting stage 0, drawn by drawStageForeground.
     */
    public static Image logoImage;
    /**
     * Chooses what run does: true loads the current stage, false plays sound 0. drawLoadingScreen
     * clears it before starting its thread, and the load request state 90 sets it.
     */
    public static boolean stageLoadRequested;
    /**
     * True while run is building a stage. Both in-game painters return at once while it is set, so
     * they never read half-built stage data.
     */
    public static boolean busy;

    // Key codes of the cheat sequence entered during play
    public static final int[] cheatKeyCodes = { 49, 51, 57, 55, 57, 55 };
    /**
     * Number of cheatKeyCodes matched in a row during play. Any non-matching key sets it back to
     * 0.
     */
    public static int codeIndex;
    /**
     * Shared handle for both record stores. Each load or save first closes it, ignoring errors,
     * and then opens the store it needs.
     */
    public static RecordStore recordStore;
    /**
     * Set when an option is toggled. Leaving the options screen with the back key writes the
     * settings only when it is set.
     */
    public static boolean settingsChanged;
    /**
     * Count of showLoadStep calls. drawLoadingScreen draws the bar as loadProgress * 88 / 27
     * pixels and leaves the loading screen once the count reaches 28.
     */
    public static int loadProgress = 0;

    // --- Menu ---
    public static int menuBase;
    /**
     * Largest menuCursor index. Together with menuBase, the text id of item 0, it gives the title
     * menu either texts 97..101 (menuMax 4) or 96..101 (menuMax 5).
     */
    public static int menuMax;
    /**
     * Selected title menu item. Left and right presses wrap it between 0 and menuMax.
     */
    public static int menuCursor = 0;
    /**
     * Item the running menu slide starts from. keyPressed ignores the title menu while it differs
     * from menuCursor, and drawLogoMenu sets the two equal when the 20-frame slide ends.
     */
    public static int lastScrollBase;
    /**
     * +1 after a left press and -1 after a right press. It sets the direction in which both labels
     * slide.
     */
    public static int menuDirection;
    /**
     * Frame counter of the menu slide, 0 when idle. A key press starts it at 1 and drawLogoMenu
     * counts it up to 20.
     */
    public static int menuMoves;

    // Graphics
    public static Image backdropImage;
    /**
     * Title picture drawn at (9, 15) on the menu and loading screens. loadLogo(false) fills it.
     */
    public static Image bgImage;
    /**
     * Strip of menu arrow frames, each 23 pixels wide, side by side. Callers clip a 23-pixel
     * window and shift the image to pick one frame.
     */
    public static Image arrowImage;
    /**
     * Strip of 7-pixel-wide scroll bar pieces. drawScrollBarTrack and drawScrollPanel pick a piece
     * by clipping a 7-pixel window and shifting the image.
     */
    public static Image overlayImage;

    // Options screen
    public static int optionIndex;
    /**
     * Option row whose highlight is currently drawn. drawOptionsMenu copies optionIndex here after
     * redrawing, and keyPressed ignores the options screen until the two match.
     */
    public static int prevOption;

    // --- State machine ---
    public static int screenState;
    /**
     * Pending screen, 0 for none. paint copies it into screenState at the start of the next frame.
     * Screens are 1 splash, 2 splash hold, 5 loading, 8 title menu, 9 resume or exit, 10 play, 11
     * options, 12 help, 13 about and 14 quit.
     */
    public static int nextState;
    public static boolean idle = true;
    /**
     * Time at which playSound last started a clip. It limits how often sounds 6 and 8 can restart
     * themselves.
     */
    public static long lastSoundTime;

    // ── Sound ─────────────────────────────────────────────────────
    public static boolean soundEnabled = true;
    public static boolean active2 = true;
    /**
     * Options toggle, stored with the settings. When true, drawOverlay draws the stored corpses,
     * and drawPlayer and drawEnemy skip their own dead frame.
     */
    public static boolean keepCorpses = false;
    /**
     * Clips by index. A slot whose load failed stays null, and the exception this causes is
     * absorbed inside playSound.
     */
    public static Sound[] sounds = new Sound[ 10 ];
    /**
     * Index of the clip started last. playSound stops it before starting the next one.
     */
    public static int currentSound = 0;
    /**
     * Expected clip sizes in bytes. loadSounds sizes each read buffer as the larger of 10000 and
     * the size plus 2000.
     */
    public static short[] soundSizes = { 10118, 614, 934, 3846, 6982, 1286, 294, 998, 1190, 3686 };

    // Clip regions as [left, top, right, bottom] quadruples
    public static final short[] clipBounds = { 0, 0, 176, 208, 34, 185, 141, 196 };
    /**
     * Set by the constructor. Static helpers reach getGameAction and getClass through it.
     */
    public static GameCanvas instance;
    /**
     * Decoded pictures by id. Each is a short array of width, height and then ARGB 4444 pixels.
     * loadCommon fills up to 20 ids, and subs are cut out of them.
     */
    public static short[][] pictures;
    /**
     * Slot 0 holds f0.png as stored. Slot 1 holds a copy that loadScreen builds from patched bytes
     * and releaseResources drops.
     */
    public static Image[] fontImages = new Image[ 2 ];
    /**
     * Asks the current screen to repaint its static parts in full. Each painter clears it once it
     * has done so.
     */
    public static boolean repaintNeeded = true;
    /**
     * Asks for a full redraw of the text panel buffer and of the option rows. While it is clear,
     * only a changed row or the ring view is redrawn.
     */
    public static boolean dirty = true;
    /**
     * Handshake flag between threads and frames. showLoadStep waits while it is set, scrolling and
     * option changes set it to request a partial redraw, and the painters clear it.
     */
    public static boolean blocked;

    // --- Font data ---
    private static byte[] imageOffsetX;
    /**
     * Position of each glyph inside the font atlas. It is read from f0.def together with
     * imageOffsetX, one byte per glyph.
     */
    private static byte[] imageOffsetY;
    /**
     * Advance of each glyph in pixels. getGlyphWidth falls back to defaultWidth for negative
     * indexes.
     */
    private static byte[] glyphWidths;
    public static byte fontHeight;
    /**
     * Advance used for negative glyph indexes, which are the -1 space and -2 break markers in the
     * text data.
     */
    private static byte defaultWidth;
    /**
     * Subtracted from every advance after 1 is added. A value of 2 tightens text by one pixel per
     * glyph, and 0 adds one.
     */
    private static byte glyphSpacing;

    // ── Text data ───────────────────────────────────────────────────
    public static short[] textOffsets;
    /**
     * Glyph indexes of every string, back to back. textOffsets marks where each string starts.
     */
    public static byte[] textData;
    /**
     * Maps an anchor field (0, 1 or 2) to the shift that scaledShift applies. A shift of 31 leaves
     * 0 for any non-negative value, 1 halves the value and 0 keeps it whole.
     */
    private static final int[] shiftValue = { 31, 1, 0 };
    /**
     * Seeded from the clock, so spawns, traffic and particles differ between runs.
     */
    private static final Random random = new Random( System.currentTimeMillis() );

    // ── Animation / frame data ──────────────────────────────────────
    public static byte[] subPictures;
    /**
     * Sub-images cut out of pictures. subPictures gives the picture id, subOffsetX and subOffsetY
     * the sub's position inside that picture, and subWidths and subHeights its size.
     */
    public static short[] subOffsetX;
    public static short[] subOffsetY;
    public static short[] subWidths;
    public static short[] subHeights;
    /**
     * Start of each frame's run in the part arrays. A run ends at the first negative partSubs
     * entry.
     */
    public static short[] frameStarts;
    /**
     * For each part, partSubs names the sub, and partOffsetX and partOffsetY place it relative to
     * the frame's anchor point.
     */
    public static short[] partOffsetX;
    public static short[] partOffsetY;
    public static short[] partSubs;

    /**
     * Five glyphs for the stage timer: two minute digits, glyph 113 and two second digits.
     * formatTime fills them.
     */
    public static byte[] countdownDigits = new byte[ 5 ];
    /**
     * Range of digitGlyphs to draw after setCounterDigits. digitEnd is always 3.
     */
    public static int digitStart;
    public static int digitEnd;
    /**
     * Filled once by the constructor and read by crcStep.
     */
    private static final int[] crcTable = new int[ 256 ];
    /**
     * Dial background from p2, drawn at (140, 1) under the needle.
     */
    public static Image speedometerImage;
    /**
     * Frame index of the nearest roadside object size. updateRoadsideObjects adds the distance
     * bucket 0..4 to it, and the value 87 also switches spawning to fixed spacing.
     */
    public static byte roadsideFrameBase;
    /**
     * Lead vehicle of stage 9: [0] screen x, [1] row, [2] distance in from the right edge, [3]
     * speed, [4] depth offset.
     */
    public static int[] leadCar;
    /**
     * Fill colours of the road polygon and of the two roadside polygons, read from the cd file.
     */
    public static int roadColor;
    public static int roadsideColor;
    public static int lastSoundId;
    /**
     * Lists of text ids. loadNextScriptFrame or showNextDialogPage plays them page by page after a
     * stage ends.
     */
    public static byte[] successScript;
    public static byte[] failureScript;
    public static byte[] noHeroesLeftScript;
    /**
     * Script being played at the moment. It is one of the three scripts above.
     */
    public static byte[] currentScript;
    /**
     * In driving mode, a table of (half width, height) pairs indexed by size frame. In fighting
     * mode, resetFightStage replaces it with four hero health values.
     */
    public static byte[] blockData;
    /**
     * Heights used to place text above cars and to test when a car has left the screen.
     */
    public static byte[] carHeights;
    /**
     * Half widths of roadside objects for distance buckets 0..4.
     */
    public static byte[] roadsideWidths;
    /**
     * Current level. Even values run the fighting mode and odd values the driving mode, and 16
     * marks the end after the final text.
     */
    public static int stage = 0;
    /**
     * Per-mode state. The shared values are 79 and 80 for the final and game-over texts, 89 exit
     * prompt, 90 load request, 97 leave to menu, 98 stage cleared, 99 waiting for the load and 100
     * stage intro text.
     */
    public static int gameState;
    /**
     * gameState saved when the exit prompt opens. swapTextState(false) restores it on resume.
     */
    public static int prevState;
    /**
     * Counter with several uses. It animates model 3 cars in driving mode and holds the phase of
     * stages 0, 12 and 14 in fighting mode.
     */
    public static int animFrame;
    /**
     * Start of the current second for tickCountdown. The splash screen also uses it as its start
     * time.
     */
    public static long stateStartTime;
    public static int secondsLeft;
    /**
     * Pairs per car model: [model * 2] is the frame base and [model * 2 + 1] the base index into
     * blockData and carHeights.
     */
    public static byte[] rowData;
    /**
     * Overlay drawn by drawParticles: 0 none, 1 diagonal streaks, 2 dots and sparkles.
     */
    public static byte particleMode;
    /**
     * DirectGraphics used for polygon fills by the in-game painters. It is dropped on leaving
     * play.
     */
    public static DirectGraphics fastGraphics;
    /**
     * How fast each road edge spreads outward per curve sample, in 1/84-pixel units. clampBounds
     * recomputes both slopes from roadShift.
     */
    public static int leftEdgeSlope;
    public static int rightEdgeSlope;
    /**
     * Bend of the left edge during turns. It is divided by the curve sample, so rows near the
     * horizon move more than near ones; offsetX does the same for the right edge.
     */
    public static int cameraRoadOffset;
    public static int offsetX;
    /**
     * Sideways offset of the road under the car. Every curve sample moves by roadShift >> 7
     * pixels, and turns hold it within -3072..3072.
     */
    public static int roadShift;
    public static boolean turningRight;
    public static boolean turningLeft;
    public static int lastTurnEnd;
    public static int turnStart;
    public static int turnEnd;
    public static int turnMidpoint;
    public static int turnLength;
    /**
     * Distance driven, in whole units. Each frame adds the integer part of playerSpeed.
     */
    public static int trackPosition;
    /**
     * Track position at which the next truck spawns. 0 means none is pending and Integer.MAX_VALUE
     * blocks spawning; nextCarSpawn works the same way for cars.
     */
    public static int nextTruckSpawn;
    public static int nextCarSpawn;
    public static int lastTurnPosition;
    /**
     * Stripe scroll accumulator. updateRoadCurves adds playerSpeed >> 3 to it, and
     * drawRoadSegments takes away one stripe step at a time.
     */
    public static int distance;
    /**
     * Set to 196 by updateProjection. Motion and stripe lengths are divided by it.
     */
    public static int perspectiveScale;
    public static int depthOffset;
    public static int depthDivisor;
    /**
     * Player speed in 16.16 fixed point; 160.0 is 10485760.
     */
    public static int playerSpeed;
    /**
     * Set by a head-on hit in the current frame. It stops roadside objects from advancing in the
     * next frame.
     */
    public static boolean frontCollision;
    /**
     * Roadside objects, each an int[7]: [0] side, [2] x, [3] row in 16.16, [4] distance from the
     * edge, [5] half width, [6] frame.
     */
    public static Vector entities;
    /**
     * Cars and trucks, each an int[19] built by spawnCar. updateCars keeps them roughly ordered
     * from far to near.
     */
    public static Vector vehicles;
    /**
     * Track positions of the last left and right roadside spawns. They set the spacing of the next
     * spawn.
     */
    public static int lastLeftSpawn;
    public static int lastRightSpawn;
    /**
     * Road edges at carRow. updateRoadCurves refreshes them every frame for the steering and edge
     * tests.
     */
    public static int roadLeftX;
    public static int roadRightX;
    /**
     * Left/right input, -1, 0 or 1. It steers in driving mode and walks the hero in fighting mode.
     */
    public static int horizontalDir;
    /**
     * Up/down input, -1 or 1 while held. It accelerates or brakes in driving mode and scrolls text
     * panels, and in combat 1 requests a strike.
     */
    public static int inputDir;
    /**
     * Screen row of the bottom of the player car: 198 normally, 126 in stages 7 and 9.
     */
    public static int carRow;
    /**
     * Player car health, starting at 100. Hits lower it, and at 0 the stage fails.
     */
    public static int carHealth;
    /**
     * When false, steering and hero movement keys are ignored. Pause and exit keys still work.
     */
    public static boolean controlsEnabled;
    /**
     * Current half width and height of the player car, taken from blockData by updateCarSize.
     */
    public static short carHalfWidth;
    public static short carHeight;
    public static short carFrame;
    public static byte flashSides;
    public static byte flashTimer;
    /**
     * Shared point buffer. In driving mode it holds the road polygons and stripes; in fighting
     * mode it holds stage shapes read by loadLevel.
     */
    public static int[] polyPoints;
    /**
     * Sky scroll caused by steering during turns. It wraps so that it stays within -176..176.
     */
    public static int backgroundOffset;
    /**
     * Road width at row 45 scaled by 64/24. drawSky multiplies roadShift by it to pan the sky.
     */
    public static int curveSlope;
    /**
     * Set by a special-move hit. updateAi then ends the stage with success.
     */
    public static boolean cheatMode = false;
    /**
     * Attempts left at the current stage, 3 after releaseLevel. run loads stage resources only at
     * 3.
     */
    public static int triesLeft;
    /**
     * Start time of the current timed event: a death, a spawn delay or a stage phase.
     */
    public static long eventStartTime;
    /**
     * Pairs (x, frame) of bodies left behind, filled by addCorpse.
     */
    public static int[] corpseCoords;
    public static int corpseTotal;
    /**
     * Ground row of each even stage, indexed by stage >> 1.
     */
    public static int[] stageBaseY = { 197, 187, 192, 197, 187, 197, 187, 187 };
    /**
     * Ground row of the current fighting stage. The rows of health text, hit marks and talk
     * markers are derived from it in loadScreen.
     */
    public static int baseY;
    public static int healthTextY;
    public static int hitMarkY;
    public static int markerY;
    public static int panelBottomY;
    /**
     * Time at which the current frame began. Both painters sleep out the rest of their frame time
     * from it.
     */
    public static long frameStartMillis;
    /**
     * Walk cycle position 0..3 of the hero.
     */
    public static int heroWalkFrame;
    public static int actionTimer;
    public static int actionPhase;
    /**
     * Frame index drawn for the hero. -1 marks the dead hero.
     */
    public static int heroFrame;
    /**
     * Holds the hero's x position in fighting mode, and counts the cars of the chain in driving
     * stage 9.
     */
    public static int chainCount;
    /**
     * Time of the last hero strike. Strikes are at least 1000 ms apart.
     */
    public static long heroAttackTime;
    public static boolean heroLocked;
    /**
     * Health of the active hero. It is taken from blockData when a round starts.
     */
    public static int heroHealth;
    /**
     * Hero mode as updatePlayer reads it: 0 free walk, 2 combat, 3 special move, 4 stand, 6 walk
     * off, 7 death. Other values do nothing.
     */
    public static int actionType;
    public static boolean facingRight;
    /**
     * True while a left or right key is down. It blocks switching direction until the key is
     * released.
     */
    public static boolean keyHeld;
    public static int heroTickCount;
    /**
     * Marks an enemy strike that has landed but not yet been applied. The hit mark is drawn over
     * the hero while it is set.
     */
    public static boolean heroHitPending;
    /**
     * Freezes the game logic while frames keep drawing. It also marks a game that can be resumed
     * from the menu.
     */
    public static boolean gamePaused;
    public static boolean exitRequested;
    public static boolean savedStageFound;
    /**
     * Counter with several uses. It holds the attack sequence state in driving stages 7 and 9, and
     * the talk loops and attempt meter in fighting mode.
     */
    public static int animTick;
    public static int animIndex;
    public static int blinkTimer;
    /**
     * Flag set by the confirm key near the goal in stages 0 and 12. In stage 14 it toggles every
     * 600 ms.
     */
    public static boolean blink;
    /**
     * Who speaks on the current dialog page: 1 the hero, 2 the enemy, -1 nobody. It selects
     * markers and icons.
     */
    public static int speaker;
    public static long lastConfirmTime;
    public static int enemyWalkFrame;
    public static int enemyAnimPhase;
    /**
     * Enemy behaviour: 0 decide, 1 hold and strike when in reach, 2 back off, 3 advance, 4 and 5
     * strike animation. Stage 4 sets 6.
     */
    public static int attackPhase;
    /**
     * Enemy frame to draw. 0 draws nothing and -1 draws the dead frame.
     */
    public static int currentFrame;
    /**
     * Enemy x position. A negative value hides the enemy.
     */
    public static int enemyX;
    public static long attackStartTime;
    public static long lastHitTime;
    public static boolean facingLeft;
    /**
     * Enemy state: 0 waiting to talk, 1 fighting, 3 fatal strike, 4 none, 5 dying.
     */
    public static int enemyState;
    public static int enemyHp;
    public static int animCounter;
    public static boolean enemyHitPending;
    public static int bobOffset;
    public static int enemyFrameBase;
    /**
     * Hero choice dial: 0 hidden, 1 sliding in, 2 sliding out, 3 open for choice.
     */
    public static int heroDialState;
    /**
     * How far the dial has slid in, in pixels, up to 193.
     */
    public static int heroDialOffset;
    public static int menuIndex;
    /**
     * Read position in the script being played. It is reset to 0 before each new script.
     */
    public static int scriptCursor;
    public static boolean hintShown;
    /**
     * Number of enemies spawned so far. Entry enemiesSpawned - 1 of enemyTable and enemyDamage
     * belongs to the current enemy.
     */
    public static int enemiesSpawned;
    /**
     * Pairs (start x, frame base) of the stage's enemies, in order of appearance.
     */
    public static short[] enemyTable;
    /**
     * Strike damage of each enemy, in the same order as enemyTable.
     */
    public static byte[] enemyDamage;
    public static byte[] speakerScript;
    /**
     * Eight frame bases per hero type, read as frameOffsets[heroType * 8 + slot].
     */
    public static byte[] frameOffsets;
    public static byte[] digitGlyphs = new byte[ 3 ];
    /**
     * Pairs (start x, hero type) of the stage 14 lineup. Set only for stage 14.
     */
    public static short[] heroLineup;
    public static int heroType;
    /**
     * One bit per hero type still available. Choosing a hero clears its bit, and retreating sets
     * it again.
     */
    public static int unlockMask;
    public static int heroIndex;
    public static boolean redraw;
    /**
     * Off-screen image that holds the text panel's rows. Its size follows the panel setup that
     * created it.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Image scrollBarImage;
    /**
     * Sky strip in driving mode, full-screen backdrop in fighting mode.
     */
    public static Image backgroundImage;
    /**
     * First shown line of dialogLines, from 0 to maxScrollLine.
     */
    public static int scrollLine;
    public static int maxScrollLine;
    public static long lastScrollTime;
    /**
     * Marks a fresh press, so updateScroll steps at once instead of waiting out the 200 ms repeat.
     */
    public static boolean scrollKeyPressed;
    /**
     * A text panel is shown during play. The fighting mode routes keys to it while set.
     */
    public static boolean active;
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Number of rows shown at once, 11 pixels each.
     */
    public static int lineCount;
    public static int panelX;
    public static int panelY;
    public static int scrollThumbHeight;
    public static int backColor;
    public static int panelBorderColor;
    public static int scrollThumbColor;
    public static int panelFont;
    public static boolean alwaysShowScrollBar;
    public static boolean showTextBorder;
    public static int cornerRadius;
    /**
     * Current text as wrapped lines of glyph indexes.
     */
    public static byte[][] dialogLines;
    /**
     * Copies made by swapTextState(true) and restored by swapTextState(false).
     */
    public static byte[][] savedDialogLines;
    public static int savedMaxScrollLine;
    public static int savedPanelX;
    public static int savedPanelY;
    public static int savedCornerRadius;
    public static int savedPanelHeight;
    public static int savedPanelWidth;
    public static int savedScrollLine;
    public static int savedLineCount;

    /**
     * Minimum frame length of the fighting mode in ms. The driving mode uses 100 ms instead.
     */
    public static final int FRAME_TIME = 83;

    // ── Singleton lifecycle ─────────────────────────────────────────

    public GameCanvas()
    {
        // Set first, because static helpers called later, such as mapKeyCode and loadSounds, go
        // through instance.
        instance = this;
        // CRC-32 lookup table
        for ( int i = 0; i < 256; i++ )
        {
            int crc = i;
            for ( int j = 0; j < 8; j++ )
            {
                // Reflected table form: each of eight rounds shifts right and applies the
                // polynomial when the bit shifted out was 1.
                if ( ( crc & 0x1 ) != 0 )
                    crc = 0xEDB88320 ^ crc >>> 0x1;
                else
                    crc >>>= 0x1;
            }
            crcTable[ i ] = crc;
        }
        // The logoOnly load reads just the splash image and the shared arrow and scroll bar
        // strips, so the splash can show before anything else is loaded.
        loadLogo( true );
        // The first paint then picks up state 1 and draws the splash.
        nextState = 1;
    }

    // ── Paint handler ───────────────────────────────────────────────

    public void paint( Graphics g )
    {
        try
        {
            // True only on the first paint after a state change. Screens use it to run their
            // one-time setup.
            boolean stateChanged = false;

            if ( nextState != 0 )
            {
                // Leaving the help screen drops its wrapped lines; other screens build their own.
                if ( screenState == 12 )
                    dialogLines = null;
                stateChanged = true;
                repaintNeeded = true;
                screenState = nextState;
                nextState = 0;
                System.gc();
            }

            // drawPixels reads directGraphics, so it is refreshed here before any screen draws.
            directGraphics = DirectUtils.getDirectGraphics( g );

            switch ( screenState )
            {
                case 1:
                    // The splash is drawn once; state 2 only waits and never repaints it.
                    resetClip( g );
                    g.drawImage( backdropImage, 0, 0, 0 );
                    nextState = 2;
                    stateStartTime = System.currentTimeMillis();
                    break;

                case 2:
                    // The splash is held for at least 2.7 seconds. The remaining load then runs
                    // inside paint, so no new frame is painted until loadLogo returns.
                    if ( System.currentTimeMillis() - stateStartTime > 2700L )
                    {
                        loadLogo( false );
                        // State 5 paints the progress bar until loadProgress reaches 28.
                        nextState = 5;
                        new Thread( M.instance ).start();
                    }
                    break;

                case 5:
                    drawLoadingScreen( g );
                    break;

                case 8:
                    // Runs only on entry, so the item count and slide position stay fixed while
                    // the menu is shown.
                    if ( stateChanged )
                        setupTitleMenu();
                    drawLogoMenu( g );
                    break;

                case 9:
                    // This state is reached through menu item 0 of the six-item menu. It leaves
                    // the game, resumes a paused one, or loads the saved stage.
                    if ( exitRequested )
                    {
                        releasePanelBuffers();
                        releaseLevel();
                        // screenState is set directly instead of through nextState, so the next
                        // paint enters state 10 with stateChanged false and skips the teardown
                        // block there.
                        screenState = 10;
                        break;
                    }
                    if ( gamePaused )
                    {
                        // swapTextState(false) restores the saved panel and itself sets
                        // screenState to 10.
                        swapTextState( false );
                        break;
                    }
                    // loadGameState puts the saved stage into stage, and releaseLevel then sets up
                    // that stage's intro text.
                    loadGameState();
                    releasePanelBuffers();
                    releaseLevel();
                    screenState = 10;
                    break;

                case 10:
                    // This block runs only when entering through nextState, that is from menu item
                    // 0 of the five-item list (9 + 97 - 96 + 0 = 10), which starts a new game from
                    // stage 0.
                    if ( stateChanged )
                    {
                        releasePanelBuffers();
                        // Bit 0 of stage is read before stage is cleared below, so the
                        // teardown follows the mode that was active before entry.
                        if ( gamePaused || exitRequested || savedStageFound )
                        {
                            if ( ( stage & 0x1 ) == 0 )
                                releaseResources();
                            else
                                releaseDriveData();
                        }
                        stage = 0;
                        resetProgress();
                        releaseLevel();
                    }
                    // Even stage values paint the fighting mode and odd ones the driving mode.
                    if ( ( stage & 0x1 ) == 0 )
                        paintFightFrame( g );
                    else
                        paintDriveFrame( g );
                    break;

                case 11:
                    // Cleared on entry so that only toggles made during this visit trigger a save.
                    if ( stateChanged )
                        settingsChanged = false;
                    drawOptionsMenu( g );
                    break;

                case 12:
                    // Sets up the help panel and wraps text 0 on entry only.
                    if ( stateChanged )
                        initHelpScreen();
                    drawHelpScreen( g );
                    break;

                case 13:
                    drawAboutScreen( g );
                    break;

                case 14:
                    // State 14 is reached from the last title menu item.
                    M.instance.notifyDestroyed();
                    break;

                default:
                    break;
            }
        }
        catch ( Exception e )
        {
            // Any exception in a frame is printed and dropped, so the loop continues with the next
            // frame.
            e.printStackTrace();
        }
        // Requested unconditionally, so paint runs again and again as the game's frame loop.
        repaint();
    }

    // ── Lifecycle management ────────────────────────────────────────

    public static final void releasePanelBuffers()
    {
        // Only the panel image, its Graphics and scrollBarImage are dropped; backgroundImage is kept.
        backBuffer = null;
        backGraphics = null;
        scrollBarImage = null;
        System.gc();
    }

    // ── Font loading ────────────────────────────────────────────────

    public static final void loadFontData()
        throws Exception
    {
        // Each showLoadStep waits until the loading screen has drawn one more step of the bar.
        fontImages[ 0 ] = Image.createImage( "/f0.png" );
        showLoadStep();
        DataInputStream dis = openResource( "f0.def" );
        showLoadStep();

        // f0.def starts with the glyph count and then three byte arrays of that length: atlas x,
        // atlas y and width.
        int glyphCount = dis.readUnsignedByte();
        imageOffsetX = readBytes( dis, glyphCount );
        imageOffsetY = readBytes( dis, glyphCount );
        glyphWidths = readBytes( dis, glyphCount );

        // fontHeight serves as the glyph height; drawGlyph and drawTextRange read it as such.
        fontHeight = dis.readByte();
        defaultWidth = dis.readByte();
        glyphSpacing = dis.readByte();
        dis.close();

        showLoadStep();
    }

    /**
     * Look up the rendered width of a glyph by index.
     * Returns defaultWidth for negative indices (space/skip).
     */
    public static final int getGlyphWidth(int index)
    {
        // Negative indexes are the space (-1) and break (-2) markers, which have no atlas entry.
        return index < 0 ? defaultWidth : glyphWidths[ index ];
    }

    /**
     * Draw a single glyph from the font atlas at the given position.
     *
     * @param g          Graphics context
     * @param index      Glyph index, or &lt;0 to skip drawing
     * @param x          X position of the glyph area
     * @param y          Y position of the glyph area
     * @param anchor     Bits 0-1 horizontal (1 centre, 2 right), bits 2-3 vertical (1 middle, 2 bottom)
     * @param fontType   Font image index (0 or 1)
     * @param clipRegion Offset into clipBounds of the clipping rectangle
     * @return The advance width for the next character
     */
    public static final int drawGlyph(Graphics g, int index, int x, int y, int anchor, int fontType, int clipRegion)
    {
        int advance = getGlyphWidth(index);

        if (index >= 0)
        {
            byte glyphHeight = fontHeight;
            // Horizontal alignment from anchor bits 0-1. For example, anchor 1 with advance 8
            // moves the glyph 4 pixels left of x.
            int posX = x + scaledShift(anchor & 0x3, advance);
            int posY = y + scaledShift(anchor >>> 0x2, glyphHeight);
            // The clip is the glyph box intersected with the clipBounds rectangle at offset
            // clipRegion (0 or 4), so a glyph outside the region is skipped entirely.
            int[] clipRect = makeClipRect(clipRegion, posX, posY, advance, glyphHeight);

            if (!isEmptyRect(clipRect))
            {
                setClipRect(g, clipRect);
                // The whole atlas is drawn shifted so that this glyph's atlas position lands at
                // posX, posY; the clip leaves only the glyph visible. Anchor 20 is Graphics.TOP |
                // Graphics.LEFT.
                g.drawImage(fontImages[fontType], posX - imageOffsetX[index], posY - imageOffsetY[index], 20);
            }
        }
        // The advance is returned even for negative indexes, so spaces still move the pen.
        return advance;
    }

    // ── Text data loading ───────────────────────────────────────────

    public static final void loadTextData()
        throws Exception
    {
        // t0 holds an unsigned short count of offsets, the offsets themselves, an unsigned short
        // byte count, and then the glyph bytes.
        DataInputStream dis = openResource( "t0" );
        textOffsets = readShorts( dis, dis.readUnsignedShort() );
        showLoadStep();
        textData = readBytes( dis, dis.readUnsignedShort() );
        dis.close();
        showLoadStep();
    }

    /**
     * Compute the pixel width of a text string starting at the given index
     * into the textOffsets array.
     */
    public static final int measureText(int index)
    {
        // String i spans textOffsets[i] up to textOffsets[i + 1], so textOffsets holds one more
        // entry than there are strings.
        return measureTextRange( textData, textOffsets[ index ], textOffsets[ index + 1 ] );
    }

    /**
     * Compute the pixel width of a glyph array range.
     */
    public static final int measureTextRange(byte[] glyphs, int start, int end)
    {
        int width = 0;
        for ( int i = start; i < end; i++ )
        {
            // Uses the same per-glyph step as drawTextRange, so measured and drawn widths agree.
            // For example, widths 5 and 6 with glyphSpacing 2 give 4 + 5 = 9.
            width += getGlyphWidth( glyphs[ i ] ) + 1 - glyphSpacing;
        }
        return width;
    }

    /**
     * Draw a text string from the pre-loaded text data array.
     *
     * @param g          Graphics context
     * @param index      Index into textOffsets array
     * @param x          X anchor point
     * @param y          Y anchor point
     * @param anchor     Bits 0-1 horizontal (1 centre, 2 right), bits 2-3 vertical (1 middle, 2 bottom)
     * @param fontType   Font image index (0 or 1)
     * @param clipRegion Offset into clipBounds of the clipping rectangle
     */
    public static final void drawText(Graphics g, int index, int x, int y, int anchor, int fontType, int clipRegion)
    {
        drawTextRange( g, textData, textOffsets[ index ], textOffsets[ index + 1 ], x, y, anchor, fontType, clipRegion );
    }

    /**
     * Draw a range of glyphs from a byte array.
     */
    public static final void drawTextRange(Graphics g, byte[] glyphs, int start, int end, int x, int y, int anchor, int fontType, int clipRegion)
    {
        if ( ( anchor & 0x3 ) != 0 )
        {
            // Right or centre alignment shifts the start by all or half of the measured width.
            x += scaledShift( ( anchor & 0x3 ), measureTextRange( glyphs, start, end ) );
        }
        // Any value above 3 has vertical bits set; fontHeight is then shifted by half or all of
        // itself.
        if ( anchor > 0x3 )
        {
            y += scaledShift( ( anchor >>> 0x2 ), fontHeight );
        }
        for ( int i = start; i < end; i++ )
        {
            // Glyphs are drawn with anchor 0 because the alignment has already been applied to x
            // and y.
            x += ( 1 - glyphSpacing ) + drawGlyph( g, glyphs[ i ], x, y, 0, fontType, clipRegion );
        }
    }

    /**
     * Draw a whole glyph array as a single line.
     */
    public static final void drawTextLine(Graphics g, byte[] glyphs, int x, int y, int anchor, int fontType, int clipRegion)
    {
        // Draws every glyph of the array, as used for digit and countdown buffers.
        drawTextRange( g, glyphs, 0, glyphs.length, x, y, anchor, fontType, clipRegion );
    }

    // ── Internal helpers ─────────────────────────────────────────────

    /**
     * Compute a negative offset for anchor alignment (none/half/full of the value).
     */
    public static final int scaledShift(int anchor, int value)
    {
        // Returns 0, -value / 2 or -value for anchor fields 0, 1 and 2. For example, value 9 with
        // field 1 gives -4.
        return -( value >>> shiftValue[ anchor ] );
    }

    /**
     * Open a resource file and return a DataInputStream.
     */
    public static final DataInputStream openResource(String path)
    {
        // Paths are given without the leading slash, which is added here so the resource is found
        // from the root.
        return new DataInputStream( M.instance.getClass().getResourceAsStream( "/" + path ) );
    }

    /**
     * Read a byte array of the given size from the stream.
     */
    public static final byte[] readBytes(DataInputStream dis, int size)
        throws Exception
    {
        byte[] data = new byte[ size ];
        // readFully throws if the stream ends before size bytes arrive, rather than returning a
        // short array.
        dis.readFully( data );
        return data;
    }

    /**
     * Read a short array of the given size from the stream.
     */
    public static final short[] readShorts(DataInputStream dis, int size)
        throws Exception
    {
        short[] data = new short[ size ];
        for ( int i = 0; i < size; i++ )
        {
            // Each value is read as a signed big-endian short.
            data[ i ] = dis.readShort();
        }
        return data;
    }

    /**
     * Build a 4-element clip rect array: [left, top, right, bottom].
     */
    public static final int[] makeClipRect(int region, int cx, int cy, int width, int height)
    {
        // region is a raw offset into clipBounds, 0 or 4, not a region number. For example, offset
        // 4 with a box at (30, 180) of 10 x 12 gives [34, 185, 40, 192].
        return new int[] {
            Math.max( clipBounds[ region ], cx ),
            Math.max( clipBounds[ region + 1 ], cy ),
            Math.min( clipBounds[ region + 2 ], cx + width ),
            Math.min( clipBounds[ region + 3 ], cy + height )
        };
    }

    /**
     * Check if a clip rect has zero or negative visible area.
     */
    public static final boolean isEmptyRect(int[] clip)
    {
        // A rectangle that collapsed to zero or negative width or height counts as empty.
        return clip[ 0 ] >= clip[ 2 ] || clip[ 1 ] >= clip[ 3 ];
    }

    /**
     * Apply a pre-defined clip region by index.
     */
    public static final void setClipFromTable(Graphics g, int regionIndex)
    {
        // Unlike makeClipRect, this takes a region number; region 1 becomes offset 4 and gives
        // setClip(34, 185, 107, 11).
        int base = regionIndex << 2;
        g.setClip( clipBounds[ base ], clipBounds[ base + 1 ],
                   clipBounds[ base + 2 ] - clipBounds[ base ],
                   clipBounds[ base + 3 ] - clipBounds[ base + 1 ] );
    }

    /**
     * Apply a custom clip rect [left, top, right, bottom].
     */
    public static final void setClipRect(Graphics g, int[] clip)
    {
        g.setClip( clip[ 0 ], clip[ 1 ], clip[ 2 ] - clip[ 0 ], clip[ 3 ] - clip[ 1 ] );
    }

    /**
     * Reset clip to the full 176x208 screen area.
     */
    public static final void resetClip(Graphics g)
    {
        // Full screen of 176 x 208, the same as region 0 of clipBounds.
        g.setClip( 0, 0, 176, 208 );
    }

    // ── Threading ───────────────────────────────────────────────────

    public void run()
    {
        // The same Runnable serves two jobs: loading a stage and playing sound 0.
        if ( stageLoadRequested )
        {
            // busy keeps both in-game painters idle until the new stage is fully built.
            busy = true;
            if ( ( stage & 0x1 ) == 0 )
            {
                dialogLines = null;
                // releaseLevel sets triesLeft to 3, so stage resources are loaded only on a first
                // attempt, and retries reuse them.
                if ( triesLeft == 0x3 )
                    loadScreen();
                // The panel buffers must exist before resetFightStage, which can open a dialog
                // page at once.
                createPanelBuffers();
                resetFightStage();
                repaintNeeded = true;
            }
            else
            {
                if ( triesLeft == 0x3 )
                    initGame();
                setupPanelSmall();
                resetDriveStage();
                // resetDriveStage leaves gameState alone, so the driving states start from 0 here.
                gameState = 0;
            }
            busy = false;
        }
        else
        {
            // Reached when drawLoadingScreen starts this thread with stageLoadRequested false.
            playSound( 0, false );
        }
    }

    // ── Keyboard input ──────────────────────────────────────────────

    protected void keyPressed(int keyCode)
    {
        idle = false;
        // Action values follow the Canvas game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8),
        // plus 991 to 994 for the extra codes mapKeyCode returns.
        int action = mapKeyCode( keyCode );

        switch ( screenState )
        {
            case 8:
                // Keys are ignored while a slide is running, until drawLogoMenu sets
                // lastScrollBase back to menuCursor.
                if ( menuCursor != lastScrollBase )
                {
                    return;
                }
                if ( action == 2 )
                {
                    // Starting menuMoves at 1 starts the slide that drawLogoMenu draws.
                    menuMoves += 0x1;
                    menuDirection = 0x1;
                    if ( menuCursor > 0 )
                        menuCursor -= 0x1;
                    else
                        menuCursor = menuMax;
                }
                else if ( action == 5 )
                {
                    menuMoves += 0x1;
                    menuDirection = -1;
                    if ( menuCursor < menuMax )
                        menuCursor += 0x1;
                    else
                        menuCursor = 0;
                }
                else if ( action == 8 || action == 993 )
                {
                    // With menuBase 97, cursor 0..4 gives states 10 (play), 11 (options), 12
                    // (help), 13 (about) and 14 (quit). With menuBase 96, cursor 0 gives state 9
                    // and the rest shift by one.
                    if ( nextState == screenState )
                        return;
                    // The next state is derived from the item position: menuBase 0x60 with
                    // menuCursor 2 gives state 11. Menu items must therefore be ordered like the
                    // state numbers that follow 9.
                    nextState = 0x9 + ( menuBase - 0x60 ) + menuCursor;
                    playSound( 2, false );
                }
                break;
                
            case 10:
                // Play keys are routed by mode: even stage values go to the fighting handler, odd
                // values to the driving handler.
                if ( ( stage & 0x1 ) == 0 )
                    handleKeyPress( action );
                else
                    handleDriveKeyPress( action );

                // The cheat check sees raw key codes, so it works in both modes whatever the key
                // also did.
                if ( keyCode == cheatKeyCodes[ codeIndex ] )
                {
                    codeIndex += 0x1;
                    if ( codeIndex == cheatKeyCodes.length )
                    {
                        codeIndex = 0;
                        // State 98 is the stage-cleared state in both painters, so completing the
                        // sequence skips the current stage.
                        gameState = 98;
                    }
                }
                else
                {
                    codeIndex = 0;
                }
                break;
                
            case 11:
                // Input waits until the previous change has been drawn: prevOption catches up and
                // drawOptionsMenu clears dirty.
                if ( optionIndex != prevOption || dirty )
                    return;
                    
                // With two rows, both up and down simply toggle between 0 and 1.
                if ( action == 1 )
                {
                    if ( optionIndex > 0 )
                        optionIndex -= 0x1;
                    else
                        optionIndex = 0x1;
                    blocked = true;
                }
                else if ( action == 6 )
                {
                    if ( optionIndex < 0x1 )
                        optionIndex += 0x1;
                    else
                        optionIndex = 0;
                    blocked = true;
                }
                else if ( action == 8 || action == 993 )
                {
                    if ( optionIndex == 0 )
                    {
                        soundEnabled = !soundEnabled;
                    }
                    else if ( optionIndex == 1 )
                    {
                        keepCorpses = !keepCorpses;
                    }
                    // dirty makes drawOptionsMenu redraw the row in full with its new on/off text.
                    settingsChanged = true;
                    blocked = true;
                    dirty = true;
                }
                else if ( action == 994 )
                {
                    if ( settingsChanged )
                        saveSettings();
                    nextState = 8;
                }
                break;
                
            case 12:
                // The help screen only sets the scroll direction here; updateScroll applies it on
                // the next paint.
                if ( action == 1 )
                {
                    scrollKeyPressed = true;
                    inputDir = -1;
                }
                else if ( action == 6 )
                {
                    scrollKeyPressed = true;
                    inputDir = 1;
                }
                else if ( action == 994 )
                {
                    nextState = 8;
                }
                break;
                
            case 13:
                if ( action == 994 )
                    nextState = 8;
                break;

            default:
                break;
        }
    }

    protected void keyReleased(int keyCode)
    {
        // Mapped the same way as presses, so held-key state is cleared by the same action values.
        int action = mapKeyCode( keyCode );

        // Releases are routed by stage bit 0 alone, whatever screen is showing.
        if ( ( stage & 0x1 ) == 0 )
            handleKeyRelease( action );
        else
            handleDriveKeyRelease( action );
    }

    // ── Key code mapping ────────────────────────────────────────────

    /**
     * Map soft keys and digit keys to game actions; 993/994 are the left/right soft keys.
     */
    public static final int mapKeyCode(int keyCode)
    {
        // 0x3E1 and 0x3E2 are 993 and 994; 0x3DF and 0x3E0 are 991 and 992.
        if ( keyCode == -6 )
            return 0x3E1;
        if ( keyCode == -7 )
            return 0x3E2;
        if ( keyCode == 49 )
            return 0;
        if ( keyCode == 50 )
            return 8;
        if ( keyCode == 51 )
            return 0x3DF;
        if ( keyCode == 52 )
            return 1;
        if ( keyCode == 53 )
            return 0;
        if ( keyCode == 54 )
            return 0;
        if ( keyCode == 55 )
            return 8;
        if ( keyCode == 56 )
            return 0x3E0;
        if ( keyCode == 57 )
            return 6;
        if ( keyCode == 48 )
            return 0;
        if ( keyCode == -5 )
            return 8;
        if ( keyCode == -10 )
            return 0;
        // Codes not listed above fall back to the platform's game action mapping.
        return instance.getGameAction( keyCode );
    }

    // ── RNG ─────────────────────────────────────────────────────────

    public static int randomRange(int min, int max)
    {
        // Both ends are inclusive. Masking the sign bit keeps the remainder non-negative, so (1,
        // 2) returns 1 or 2.
        return min + ( ( random.nextInt() & 0x7FFFFFFF ) % ( max - min + 1 ) );
    }

    // ── Sprite frames ───────────────────────────────────────────────

    public static final void loadFrames(boolean useFirst)
    {
        try
        {
            // c1 holds the fighting-mode frames and c2 the driving-mode frames. Each holds the sub
            // count and sub arrays, the frame count and frame starts, then the part count and part
            // arrays.
            DataInputStream dis = useFirst ? openResource( "c1" ) : openResource( "c2" );
            short subCount = dis.readShort();
            System.out.println( subCount + " subs requested." );

            subPictures = readBytes( dis, subCount );
            subOffsetX = readShorts( dis, subCount );
            subOffsetY = readShorts( dis, subCount );
            subWidths = readShorts( dis, subCount );
            subHeights = readShorts( dis, subCount );

            short frameCount = dis.readShort();
            System.out.println( frameCount + " frames requested." );
            frameStarts = readShorts( dis, frameCount );

            short partCount = dis.readShort();
            System.out.println( partCount + " parts requested." );
            partSubs = readShorts( dis, partCount );
            partOffsetX = readShorts( dis, partCount );
            partOffsetY = readShorts( dis, partCount );
            dis.close();
        }
        catch ( Exception e )
        {
            // A failed read leaves whatever arrays were already assigned in place.
            System.out.println( "FRAMES ERRORS" );
        }
    }

    public static final void drawSub(Graphics g, int subIndex, int x, int y, int region)
    {
        // The clip is the region intersected with the sub's box, so only this sub's rectangle of
        // the shared picture shows.
        setClipFromTable( g, region );
        g.clipRect( x, y, subWidths[ subIndex ], subHeights[ subIndex ] );
        if ( g.getClipHeight() > 0 && g.getClipWidth() > 0 )
        {
            short[] picture = pictures[ subPictures[ subIndex ] ];
            if ( picture == null )
            {
                System.out.println( "sub error " + subPictures[ subIndex ] );
            }
            // The picture is drawn shifted back by the sub's position inside it, which brings that
            // part under the clip at (x, y).
            drawPixels( g, picture, x - subOffsetX[ subIndex ], y - subOffsetY[ subIndex ] );
        }
    }

    /**
     * Draw every part of a frame; the part list ends at a negative sub index.
     */
    public static final void drawFrame(Graphics g, int frame, int x, int y, int region)
    {
        int partIndex = frameStarts[ frame ];
        for ( ; partSubs[ partIndex ] >= 0; partIndex++ )
        {
            short subIndex = partSubs[ partIndex ];
            setClipFromTable( g, region );
            // Each part is clipped to its own sub's box, so parts cut from the same picture do not
            // show each other's pixels.
            g.clipRect( x + partOffsetX[ partIndex ], y + partOffsetY[ partIndex ],
                        subWidths[ subIndex ], subHeights[ subIndex ] );
            if ( g.getClipHeight() > 0 && g.getClipWidth() > 0 )
            {
                short[] picture = pictures[ subPictures[ subIndex ] ];
                if ( picture == null )
                {
                    System.out.println( "img " + subPictures[ subIndex ] + " " + frame );
                }
                // The part's offset is added and the sub's offset inside its picture is taken
                // away.
                drawPixels( g, picture, x + partOffsetX[ partIndex ] - subOffsetX[ subIndex ],
                            y + partOffsetY[ partIndex ] - subOffsetY[ subIndex ] );
            }
        }
    }

    // ── Fixed-point math ────────────────────────────────────────────

    public static int isqrt(int n)
    {
        if ( n == 0 )
            return 0;
        // Newton's method, fixed at 12 rounds from (n + 1) / 2. For n = 144 the guesses go 72, 37,
        // 20, 13, 12, 12.
        int b = n + 1 >> 1;
        for ( int i = 0; i < 12; i++ )
            b = b + n / b >> 1;
        return b;
    }

    /**
     * Sine of a 16.16 fixed-point angle in radians, folded into the first quadrant.
     */
    public static int sin(int v)
    {
        int sign = 1;
        // In 16.16, 102943, 205887, 308830 and 411774 are about 1.5708, 3.1416, 4.7124 and 6.2832.
        // Angles past the first quadrant are mirrored into it, and the sign is flipped for the
        // lower half.
        if ( v > 102943 && v <= 205887 )
            v = 205887 - v;
        else if ( v > 205887 && v <= 308830 )
        {
            v -= 205887;
            sign = -1;
        }
        else if ( v > 308830 )
        {
            v = 411774 - v;
            sign = -1;
        }
        int x2 = fixedMul( v, v );
        // Odd polynomial v * (1 - c1 * v^2 + c2 * v^4) with coefficients 10882 and 498 in 16.16;
        // the +32 nudges the factor upward.
        int factor = fixedMul( fixedMul( 498, x2 ) - 10882, x2 ) + 65536;
        factor += 32;
        return sign * fixedMul( factor, v );
    }

    public static int fixedMul(int a, int b)
    {
        // The long product keeps the 32.32 intermediate. For example, 1.5 (98304) times 2.0
        // (131072) gives 3.0 (196608).
        return (int) ( (long) a * b >> 16 );
    }

    // ── Text wrapping ───────────────────────────────────────────────

    public static final byte[][] getTextLines(int textIndex)
    {
        // Wrapping uses the current panelWidth and lineCount, so a caller sets the panel geometry
        // before asking for lines.
        return splitText( textOffsets[ textIndex ], textOffsets[ textIndex + 1 ] );
    }

    /**
     * Split a text range into lines that fit the panel; -2 marks a line break, -1 a space.
     */
    public static final byte[][] splitText(short start, short end)
    {
        // Two pixels are kept free of the panel width.
        int maxWidth = panelWidth - 2;
        // Room for every line this text can produce; the result is trimmed to size afterwards.
        byte[][] rawLines = new byte[ ( end - start ) / 5 + 100 ][];
        short textStart = start;
        short lastBreak = start;
        short idx = start;
        short count = 0;
        for ( ; idx < end; idx++ )
        {
            // A forced break. If the line so far is too wide, it is first split at the last space,
            // so one break can add two lines.
            if ( textData[ idx ] == -2 )
            {
                if ( measureTextRange( textData, textStart, idx ) > maxWidth )
                {
                    rawLines[ count++ ] = copyText( textStart, lastBreak - textStart );
                    rawLines[ count++ ] = copyText( lastBreak + 1, idx - ( lastBreak + 1 ) );
                }
                else
                {
                    rawLines[ count++ ] = copyText( textStart, idx - textStart );
                }
                textStart = (short) ( idx + 1 );
                lastBreak = (short) ( idx + 1 );
            }
            else if ( textData[ idx ] == -1 )
            {
                // At each space, a line that has grown too wide is cut at the previous space, and
                // the next line starts just after it.
                if ( measureTextRange( textData, textStart, idx ) > maxWidth )
                {
                    rawLines[ count++ ] = copyText( textStart, lastBreak - textStart );
                    textStart = (short) ( lastBreak + 1 );
                }
                // Remembers this space as the next candidate wrap point.
                lastBreak = idx;
            }
        }
        // The text after the last break is handled like a forced break at the end.
        if ( measureTextRange( textData, textStart, idx ) > maxWidth )
        {
            rawLines[ count++ ] = copyText( textStart, lastBreak - textStart );
            rawLines[ count++ ] = copyText( lastBreak + 1, idx - ( lastBreak + 1 ) );
        }
        else
        {
            rawLines[ count++ ] = copyText( textStart, idx - textStart );
        }
        byte[][] result = new byte[ count ][];
        System.arraycopy( rawLines, 0, result, 0, count );
        // Seven lines with lineCount 5 give maxScrollLine 2. The scroll position is also reset as a
        // side effect.
        maxScrollLine = count <= lineCount ? 0 : count - lineCount;
        scrollLine = 0;
        return result;
    }

    public static final byte[] copyText(int start, int length)
    {
        byte[] buf = new byte[ length ];
        // Copies from textData, so only text-resource ranges can be split.
        System.arraycopy( textData, start, buf, 0, length );
        return buf;
    }

    public static final void formatTime(int time) {
        int minutes = time / 60;
        int seconds = time % 60;

        // Digits are written right to left. For example, 75 seconds gives minutes 1 and seconds
        // 15, stored as [0, 1, 113, 1, 5].
        int digitIndex = 4;
        if (seconds > 9) {
            countdownDigits[digitIndex--] = (byte) (seconds % 10);
            countdownDigits[digitIndex--] = (byte) (seconds / 10);
        } else {
            countdownDigits[digitIndex--] = (byte) seconds;
            countdownDigits[digitIndex--] = 0;
        }

        countdownDigits[digitIndex--] = 113;
        if (minutes > 9) {
            countdownDigits[digitIndex--] = (byte) (minutes % 10);
            countdownDigits[digitIndex--] = (byte) (minutes / 10);
        } else {
            countdownDigits[digitIndex--] = (byte) minutes;
            countdownDigits[digitIndex--] = 0;
        }

    }

    public static final void setCountdown(int val) {
        // Two digits around the byte value of 'o' used as a glyph index. For example, 40 gives [4,
        // 'o', 0].
        digitGlyphs[0] = (byte) (val / 10);
        digitGlyphs[1] = (byte)'o';
        digitGlyphs[2] = (byte) (val % 10);
    }

    public static final byte[] loadSprite(int off) {
        DataInputStream dis = openResource("sp");
        // Offsets are shorts, so the entry index becomes a byte offset into the table.
        off <<= 1;
        try {
            // The leading byte is the number of table entries; doubling it gives the table's size
            // in bytes.
            int count = dis.readByte() << 1;
            if (off > 0) {
                dis.skip(off);
            }
            // Entry off is the start of the data and the next entry its end, so the table needs
            // one more short than the highest index read.
            short sp = dis.readShort();
            short ep = dis.readShort();
            // Skips the rest of the table. The stream then sits at the start of the data area.
            dis.skip(count - off - 4);
            // read data
            if (off > 0) {
                // For index 0 nothing is skipped, so the data is read from the start of the data
                // area.
                dis.skip(sp);
            }
            byte[] data = readBytes(dis, ep - sp);
            dis.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty array is returned on any read failure, so callers get zero entries.
        return new byte[0];
    }

    public static final void loadChapterData() {
        DataInputStream dis = openResource("cd");
        // stage 15 reads as 13; then (stage - 1) >> 1 picks one of 7 per-level slots, so
        // stage 7 gives level 3.
        int level = stage == 15 ? 13 : stage;
        // Stage 7 gives (7 - 1) >> 1 = 3, and stage 15 reads as 13, which gives 6, the last of the
        // seven slots.
        level--;
        level >>= 1;
        try {
            int count;

            {
                // cd starts with three length-prefixed byte arrays: the size table, the car
                // heights and the model table.
                count = dis.readByte();
                blockData = readBytes(dis, count);
                count = dis.readByte();
                carHeights = readBytes(dis, count);

                count = dis.readByte();
                rowData = readBytes(dis, count);
            }

            // Each 7-byte table is read the same way: skip to the slot, read one byte, then skip
            // the rest so the stream sits at the table's end.
            dis.skip(level);
            particleMode = dis.readByte();
            dis.skip(7 - level - 1);

            dis.skip(level);
            byte roadsideKind = dis.readByte();
            dis.skip(7 - level - 1);
            dis.skip(roadsideKind);

            // roadsideKind picks a byte in a 5-byte table and a 5-byte record in a 25-byte table, so it
            // must be 0..4.
            roadsideFrameBase = dis.readByte();
            dis.skip(5 - roadsideKind - 1);
            dis.skip(roadsideKind * 5);

            roadsideWidths = new byte[5];
            dis.read(roadsideWidths);
            dis.skip(25 - roadsideKind * 5 - 5);

            // roadColor is int slot level of a second 7-int table. After it, 24 more bytes put
            // the stream at slot level + 7, the same level in the next 7-int table.
            dis.skip(level << 2);
            {
                roadColor = dis.readInt();
                dis.skip(24);
                roadsideColor=dis.readInt();
            }

            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void loadCommon() {
        DataInputStream dis = openResource("wl");
        // Unlike loadChapterData, level here is stage itself, with 15 read as 13.
        int level = stage == 15 ? 13 : stage;
        byte[][] discardedIds = new byte[2][]; // ids

        try {
            // ids
            int count = dis.readByte();
            // Only odd stages read the two id arrays, into a local array; even stages skip them.
            if ((stage & 0x01) != 0) {
                for (int i = 0; i < 2; i++) {
                    discardedIds[i] = new byte[count];
                    dis.read(discardedIds[i]);
                }
            } else {
                dis.skip(count << 1);
            }
            // data
            dis.skip(level << 1);
            short spriteStart = dis.readShort();
            short spriteEnd = dis.readShort();

            short spriteSectionEnd;
            if (level != 14) {
                // Shift binds looser than minus, so this skips (13 - level) shorts and lands
                // on entry 15, the end of the sprite region. For level 14, entry 15 is already
                // spriteEnd.
                dis.skip(15 - level - 2 << 1);
                spriteSectionEnd = dis.readShort();
            } else {
                spriteSectionEnd = spriteEnd;
            }

            // sprites
            dis.skip(spriteStart);
            // The sprite ids name the .dat pictures to load for this level.
            byte[] spriteIds = readBytes(dis, spriteEnd - spriteStart);

            {
                // The next 8-byte table; even stages consume their own byte at stage >> 1 and
                // discard it.
                dis.skip(spriteSectionEnd - spriteEnd);
                if ((stage & 0x01) == 0) {
                    count = stage >> 1;
                    dis.skip(count);
                    dis.readByte();
                    dis.skip(8 - count - 1);
                } else {
                    dis.skip(8);
                }
            }

            // relic
            if ((level & 0x01) == 0) {
                noHeroesLeftScript = new byte[dis.readByte()];
                dis.read(noHeroesLeftScript);
            } else {
                dis.skip(dis.readByte());
            }

            // gems
            int tableOffset = level << 1;
            if (tableOffset > 0) {
                dis.skip(tableOffset);
            }
            short successScriptStart = dis.readByte();
            short failureScriptStart = dis.readByte();
            short failureScriptEnd = dis.readByte();
            // The rest of the 31-byte table is skipped, leaving the stream at the start of the
            // script data.
            dis.skip(31 - tableOffset - 3);
            if (tableOffset > 0) {
                dis.skip(successScriptStart);
            }

            // load gems
            successScript = readBytes(dis, failureScriptStart - successScriptStart);
            failureScript = readBytes(dis, failureScriptEnd - failureScriptStart);

            dis.close();
            dis = null;

            // Slots are indexed by picture id, so ids must stay below 20.
            pictures = new short[20][];
            int id = 0;
            for (int i = 0; i < spriteIds.length; i++) {
                id = spriteIds[i];
                System.out.print(spriteIds[i] + " ");
                // Each id loads /<id>.dat. A picture that fails to decode leaves its slot null,
                // which drawSub and drawFrame then report.
                pictures[id] = loadGifPicture("/" + id + ".dat", -1);
                id++;
            }
            System.out.println("Pics END");

            // Only the driving mode reads p2, for the speedometer and the sky strip.
            if ((stage & 1) != 0) {
                dis = openResource("p2");
                int[] offsets = readOffsetTable(dis);
                speedometerImage = readImage(dis, offsets[0], offsets[1]);
                backgroundImage = readImage(dis, offsets[1], offsets[2]);

                dis.close();
                dis = null;
            }

        } catch (Exception e) {
            System.out.println("LOAD COMMON DATA ERROR");
            e.printStackTrace();
        }
    }

    public static final int[] readOffsetTable(DataInputStream dis)
            throws IOException {
        // The first int is skipped. The table that follows has count + 1 entries, so image k spans
        // offsets[k] up to offsets[k + 1].
        dis.readInt();
        int[] offsets = new int[dis.readUnsignedShort() + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = dis.readInt();
        }
        return offsets;
    }

    public static final void loadLevel(int index) {

        // level data
        try {
            DataInputStream dis = openResource("d");

            // common
            {
                // d starts with 32 frame bases (eight per hero type), followed by 56 bytes of
                // shape points: 18 shorts (36 bytes) and then 10 shorts (20 bytes).
                frameOffsets = readBytes(dis, 32);

                // Index 1 reads the 18 shorts of stage 12 and index 2 the 10 shorts of stage 0;
                // any other index skips both.
                if (index == 1) {
                    polyPoints = new int[18];
                    for (int i = 0; i < 18; i++) {
                        polyPoints[i] = dis.readShort();
                    }
                    dis.skip(20);
                } else if (index == 2) {
                    dis.skip(36);

                    polyPoints = new int[10];
                    for (int i = 0; i < 10; i++) {
                        polyPoints[i] = dis.readShort();
                    }
                } else {
                    dis.skip(56);
                }
            }

            {
                // A 9-byte table: entry level is the start, entry level + 1 the end, entry 8 the
                // end of the section. For level 7, entry 8 is damageEnd itself.
                int level = stage >> 1;
                dis.skip(level);

                byte damageStart = dis.readByte();
                byte damageEnd = dis.readByte();

                // One damage byte per enemy. An empty range gives a zero-length array and nothing
                // is read.
                enemyDamage = new byte[damageEnd - damageStart];

                byte damageSectionEnd;
                if (level == 7) {
                    damageSectionEnd = damageEnd;
                } else {
                    dis.skip(8 - level - 2);
                    damageSectionEnd = dis.readByte();
                }

                dis.skip(damageStart);

                if (enemyDamage.length > 0) {
                    dis.read(enemyDamage);
                }

                // Moves on to the end of the damage section, where the enemy table index starts.
                dis.skip(damageSectionEnd - damageEnd);
            }

            {
                int level = stage >> 1;
                dis.skip(level);

                byte enemyTableStart = dis.readByte();

                // The entry gives start and end byte offsets, and the count is in shorts.
                // Subtraction binds before the shift, so bytes 4 to 12 give 4 shorts.
                enemyTable = new short[dis.readByte() - enemyTableStart >> 1];

                if (enemyTable.length > 0) {
                    // From offset level + 2 to the end of the 9-byte table, then to the entry's
                    // data. Level 3 skips 4 + enemyTableStart.
                    dis.skip(8 - level - 2 + 1 + enemyTableStart);

                    for (int i = 0; i < enemyTable.length; i++) {
                        enemyTable[i] = dis.readShort();
                    }
                }
            }
            dis.close();
            dis = null;

            // fons
            int backgroundIndex = stage >> 1;
            // Stage values past 13 share the last backdrop, index 6.
            if (backgroundIndex > 6) {
                backgroundIndex = 6;
            }
            dis = openResource("fons");
            int[] ptrs = readOffsetTable(dis);
            System.out.println("FON " + ptrs.length + " " + backgroundIndex);
            // Skipping ptrs[backgroundIndex] from the end of the table puts the stream at that
            // image, which readImage then reads from there.
            dis.skip(ptrs[backgroundIndex]);
            backgroundImage = readImage(dis, ptrs[backgroundIndex], ptrs[backgroundIndex + 1]);
            dis.close();
            dis = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static final int getStreamPosition(InputStream is) {
        try {
            // Relies on reset returning to the start of a ByteArrayInputStream, where the default
            // mark is 0. The difference in available bytes is the current position, and skip moves
            // back there.
            final int av = is.available();
            is.reset();
            int skipped = is.available() - av;
            is.skip(skipped);
            return skipped;
        } catch (IOException e) {
        }
        return -1;
    }

    // copies patch bytes into the chunk found in data and rewrites that chunk's CRC
    public static final void patchChunkData(byte[] data, byte[] patch) {
        final ByteArrayInputStream bais = new ByteArrayInputStream(data);
        final DataInputStream in = new DataInputStream(bais);
        try {
            // The 8-byte signature is skipped and the first chunk's length read. Chunks are
            // length, type, data and CRC, as in the PNG format.
            in.skip(8); // skip header
            int chunkLength = in.readInt(); // first chunk
            // Each round skips the rest of the current chunk and reads the next length and type.
            // When the loop ends, the stream sits just past a chunk type, at the start of that
            // chunk's data.
            do {
                in.skip(chunkLength + 8);
                chunkLength = in.readInt(); // chunk length
            } while (in.readInt() == 1163152464);

            // Only whole 3-byte groups are copied, bounded by both the chunk and the patch. chunkLength =
            // 48 with a 40-byte patch copies 13 groups, 39 bytes.
            int groupCount = Math.min(chunkLength / 3, patch.length / 3);
            // The stream's position is the offset of the chunk data in data, where the patch is
            // copied.
            System.arraycopy(patch, 0, data, getStreamPosition(bais), groupCount * 3); // copy bytes

            // Unchanged by the copy, since arraycopy does not move the stream.
            int pos = getStreamPosition(bais);
            // The CRC covers the 4-byte type plus the data. It is written big-endian right after
            // the data, at pos + chunkLength.
            final int crc = computeCrc(data, pos - 4, chunkLength + 4);
            data[pos += chunkLength] = (byte) ((crc >>> 24) & 0xFF);
            data[++pos] = (byte) ((crc >>> 16) & 0xFF);
            data[++pos] = (byte) ((crc >>> 8) & 0xFF);
            data[++pos] = (byte) ((crc >>> 0) & 0xFF);
        } catch (IOException ignored) {
        }
    }

    public static final int crcStep(int crc, int data) {
        // One byte per call. Only the low 8 bits of crc ^ data index the table, so signed bytes
        // work as well.
        return crcTable[(crc ^ data) & 0xff] ^ (crc >>> 8);
    }

    public static final int computeCrc(byte[] data, int off, int len) {
        // CRC-32 as PNG uses it: start from all ones and invert at the end.
        int crc = 0xFFFFFFFF;
        try {
            for (int i = off; i < off + len; i++) {
                crc = crcStep(crc, data[i]);
            }
            crc = ~crc;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crc;
    }

    /**
     * Right-aligns up to three digits of val in digitGlyphs; digitStart ends on the leading digit. 57
     * gives [1]=5, [2]=7, digitStart 1. 0 gives [2]=0, digitStart 2. Slots before digitStart keep old
     * values.
     */
    public static final void setCounterDigits(int val) {
        digitEnd = 3;
        for (int i = 2; i >= 0; i--) {
            // The loop writes at least one digit, so 0 still shows as 0.
            digitGlyphs[i] = (byte) (val % 10);
            digitStart=i;
            if ((val /= 10) <= 0) {
                break;
            }
        }
    }

    public static final void loadSounds() {
        try {
            for (int i = 0; i < 10; i++) {
                byte[] data = null;
                try {
                    InputStream is = instance.getClass()
                            .getResourceAsStream("/" + i + ".amr");
                    // A single read fills the buffer. The extra room lets a clip somewhat larger
                    // than its listed size still fit.
                    data = new byte[Math.max(10000, soundSizes[i] + 2000)];
                    is.read(data);
                    is.close();
                } catch (Exception ignored) {
                }
                // Two load steps per clip, twenty for all ten, advance the loading bar.
                showLoadStep();

                try {
                    // Each clip is built, played and stopped right away. A failure leaves the slot
                    // null without stopping the loop.
                    sounds[i] = new Sound(data, 5);
                    sounds[i].play(1);
                    sounds[i].stop();
                    Thread.yield();
                } catch (Exception ignored) {
                }
                showLoadStep();
            }
        } catch (Exception e) {
            System.out.println("LOAD SOUND ERROR");
        }
    }

    public static final void playSound(int soundIndex, boolean loop) {
        // With sound off, nothing is played, and currentSound and lastSoundTime are left
        // unchanged.
        if (!soundEnabled) {
            return;
        }
        try {
            // Sound 8 does not restart itself within 300 ms, nor sound 6 within 100 ms. Any other
            // clip may cut in at once.
            if (soundIndex == 8)
                if (currentSound == soundIndex && System.currentTimeMillis() - lastSoundTime < 300) {
                    return;
                }
            if (soundIndex == 6)
                if (currentSound == soundIndex && System.currentTimeMillis() - lastSoundTime < 100) {
                    return;
                }
            // Only one clip plays at a time: the current one is stopped before the new one starts.
            sounds[currentSound].stop();
            sounds[soundIndex].play(1);
            currentSound = soundIndex;
            lastSoundTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void setupTitleMenu() {
        // The menu images may have been dropped since loading, so they are reloaded if missing.
        if (backdropImage == null) {
            loadLogo(false);
        }

        // Without a game to resume or exit, the menu shows the five items from text 97. Otherwise
        // it adds text 96 in front, whose item 0 leads through state 9.
        if (!gamePaused && !exitRequested && !savedStageFound) {
            menuMax = 4;
            menuBase = 97;
        } else {
            menuMax = 5;
            menuBase = 96;
        }

        // Aligning the slide start with the cursor means no slide runs and keys are accepted at
        // once.
        lastScrollBase = menuCursor;
    }

    public static final void drawLogoMenu(Graphics g) {
        if (repaintNeeded) {

            // The backdrop, title and separator lines are drawn only when repaintNeeded asks for
            // them.
            resetClip(g);
            g.setColor(0x0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(backdropImage, 0, 60, 0);
            g.drawImage(bgImage, 9, 15, 0);

            g.setColor(0x515050);
            g.drawLine( 0, 201, 176, 201);
            g.drawLine( 0, 199, 176, 199);

            g.drawLine(0, 177, 176, 177);
            g.drawLine(0, 175, 176, 175);

            repaintNeeded = false;

        }

        resetClip(g);
        g.setColor(0x0);
        // The label strip is cleared every frame, because the slide redraws both labels in it.
        g.fillRect(0, 178, 176, 20);

        // menuMoves 1..19 steps a 20-frame slide in direction menuDirection (+1 or -1). The old label
        // leaves while the new one enters 106 pixels behind it. With menuDirection 1 and menuMoves 10,
        // they sit at x 141 and 35.
        if (menuMoves > 0) {
            //Menu text scroll
            drawText(g, lastScrollBase + menuBase, 88
                            + menuDirection * menuMoves * 106 / 20,
                    196, 9, 0, 4);
            // Both labels are drawn clipped to clipBounds offset 4, the strip from x 34 to 141, so
            // they vanish at the arrows.
            drawText(g, menuCursor + menuBase, 88
                            + menuDirection * menuMoves * 106 / 20 - menuDirection
                            * 106, 196, 9, 0, 4);
            //Menu left arrow
            int offset;
            // Offset rises 1..9 over menuMoves 1..9 and falls 10..1 over 10..19, so the arrow on
            // the side the press came from pulls back up to 10 pixels and returns.
            if (menuDirection == 1) {
                if (menuMoves >= 10) {

                    offset = 20 - menuMoves;

                } else {

                    offset = menuMoves;

                }
            } else {
                offset = 0;
            }

            g.setClip(9 - offset, 178, 23, 20);
            // With the clip at 9 - offset and the image at -14 - offset, columns 23 to 45 of
            // arrowImage show: the left arrow frame.
            g.drawImage(arrowImage, -14 - offset, 178, 0);

            // right arrow
            if (menuDirection == -1) {
                if (menuMoves >= 10) {
                    offset = 20 - menuMoves;
                } else {
                    offset = menuMoves;
                }
            } else {
                offset = 0;
            }

            g.setClip(143 + offset, 178, 23, 20);
            // Drawn at its own x, so columns 0 to 22 show: the right arrow frame.
            g.drawImage(arrowImage, 143 + offset, 178, 0);

            menuMoves++;
            if (menuMoves >= 20) {
                menuMoves = 0;
                // The slide is over, and keyPressed accepts menu input again.
                lastScrollBase = menuCursor;
            }
        } else {
            g.setClip(9, 178, 23, 20);
            g.drawImage(arrowImage, -14, 178, 0);

            g.setClip(143, 178, 23, 20);
            g.drawImage(arrowImage, 143, 178, 0);
            drawText(g, menuCursor + menuBase, 88,
                    196, 9, 0, 0);

        }
    }

    public static final void drawStatusBar(Graphics g, int leftText, int rightText) {
        resetClip(g);
        g.setColor(0x555555);
        g.fillRect(0, 195, 176, 13);
        // Text id 0 means no label on that side.
        if (leftText > 0) {
            drawText(g, leftText, 3, 196, 0, 0, 0);
        }
        if (rightText > 0) {
            drawText(g, rightText, 172, 196, 2, 0, 0);
        }
    }

    public static final void drawTopBar(Graphics g, int titleText) {
        resetClip(g);
        g.setColor(0x555555);
        g.fillRect(0, 0, 176, 13);
        // Anchor 1 centres the title on x 88.
        drawText(g, titleText, 88, 1, 1, 0, 0);
    }

    public static final void drawScreenFrame(Graphics g, int color) {
        resetClip(g);
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0);
        g.drawLine(0, 13, 176, 13);
        // Lines under the top bar and above the bottom bar frame the content area.
        g.drawLine(0, 194, 176, 194);
    }

    public static final void drawAboutScreen(Graphics g) {
        if (repaintNeeded) {

            drawScreenFrame(g, 0x3A3AD8);
            drawTopBar(g, 100);
            drawStatusBar(g, 0, 113);

            int y = 82;
            System.out.println(y);
            // Anchor 9 is horizontal centre with the bottom at y, so texts 134, 133 and 132 stack
            // upward with their bottoms at 82, 71 and 60.
            for (int i = 0; i < 3; i++) {
                drawText(g, 134 - i, 88, y, 9, 0, 0);
                y -= 11;
            }
            y = 88;
            System.out.println(y);
            // Texts 102 to 104 start at y 88 and 105 to 107 at y 126, 11 pixels apart.
            for (int i = 0; i < 3; i++) {
                drawText(g, 102 + i, 88, y, 1, 0, 0);
                y += 11;
            }
            y = 126;
            System.out.println(y);
            for (int i = 0; i < 3; i++) {
                drawText(g, 105 + i, 88, y, 1, 0, 0);
                y += 11;
            }

            repaintNeeded = false;
        }
    }

    public static final void drawOptionsMenu(Graphics g) {

        if (repaintNeeded) {
            drawScreenFrame(g, 0x3A3AD8);
            drawTopBar(g, 98);

            drawStatusBar(g, 115, 113);
            // dirty makes drawMenuItem draw both rows in full during this first pass.
            dirty = true;

            drawMenuItem(g, 0, optionIndex == 0);
            drawMenuItem(g, 1, optionIndex == 1);
            repaintNeeded = false;
        } else {

            if (blocked) {
                if (!dirty) {
                    // The old highlight is erased unless a toggle has just redrawn the row in
                    // full.
                    drawMenuItem(g, prevOption, false);
                }
                drawMenuItem(g, optionIndex, true);
                blocked = false;
                prevOption = optionIndex;
            }
        }
        // Clearing dirty every frame lets keyPressed accept the next option key.
        dirty = false;
    }

    public static final void drawMenuItem(Graphics g, int index,
                                           boolean selected) {
        // Unselected rows get their border in the background colour, which erases an old
        // highlight.
        int color = selected ? 0 : 0x3A3AD8;
        int y;
        int title, state;

        if (index == 0) {
            y = 82;

            title = 108;
            state = 109;
            if (!soundEnabled) {
                // Text 109 when the option is on, 110 when off. Item 1 follows keepCorpses.
                state++;
            }
        } else {
            y = 115;
            title = 112;
            state = 109;
            if (!keepCorpses) {
                state++;
            }
        }

        // Fill and texts are drawn only on a full redraw; a highlight move redraws just the
        // border.
        if (dirty) {
            resetClip(g);
            g.setColor(0x3A3AD8);
            g.fillRoundRect(5, y - 2, 167, 16, 6, 6);
            drawText(g, title, 8, y, 0, 0, 0);
            drawText(g, state, 167, y, 2, 0, 0);
        }

        resetClip(g);
        g.setColor(color);
        g.drawRoundRect(5, y - 2, 166, 15, 6, 6);
    }

    public static final void initHelpScreen() {

        // lineCount and panelWidth are set before getTextLines, because splitText wraps to the
        // width and derives maxScrollLine from lineCount. 14 rows of 11 pixels fill the 154-pixel
        // height.
        lineCount = 14;
        panelX = 5;
        panelWidth = 158;
        panelHeight = 154;

        panelY = 27;

        scrollThumbHeight = 25;

        backColor = 0x3569AC;
        panelBorderColor = 0;

        scrollThumbColor = 0x22228D;
        panelFont = 0;

        alwaysShowScrollBar = true;
        showTextBorder = true;
        cornerRadius = 0;

        dialogLines = getTextLines(0);
        dirty = true;

        // Buffers are created only if missing, so a buffer left from an earlier visit is reused.
        if (backBuffer == null) {
            backBuffer = Image.createImage(panelWidth, panelHeight);
            backGraphics = backBuffer.getGraphics();
        }
        if (scrollBarImage == null) {
            scrollBarImage = Image.createImage(7, panelHeight);
            drawScrollBarTrack(scrollBarImage.getGraphics());
        }
    }

    public static final void drawHelpScreen(Graphics g) {

        // May move scrollLine one row and set blocked. blocked is cleared at the end of this
        // frame.
        updateScroll();

        // Forcing dirty makes redrawTextRows rebuild every visible row, and drawScrollPanel copy
        // the whole buffer, on every frame of the help screen.
        dirty = true;
        redrawTextRows();

        if (repaintNeeded) {
            drawScreenFrame(g, 0x3A3AD8);
            drawTopBar(g, 99);
            drawStatusBar(g, 0, 113);
        }

        dirty = true;
        drawScrollPanel(g);
        repaintNeeded = false;
        blocked = false;

    }

    public static final void drawPrompt(Graphics g, boolean loadingStage) {

        resetClip(g);

        int text = loadingStage ? 118 : 119;
        int dialogHeight = 34;
        // The box is the text width plus 10 on each side. A 60-pixel text gives halfBoxWidth 40, a
        // box 80 wide starting at x 48.
        int halfBoxWidth = (measureText(text) >> 1) + 10;

        g.setColor(0xD37802);
        g.fillRoundRect(88 - halfBoxWidth,
                87, halfBoxWidth << 1, dialogHeight, 12, 12);
        g.setColor(0x7A4B0F);
        g.drawRoundRect(88 - halfBoxWidth,
                87, halfBoxWidth << 1, dialogHeight, 9, 9);

        // Anchor 5 centres the text both ways on the box's middle row, 87 + 34 / 2 = 104.
        drawText(g, text, 88, 104, 5, 0, 0);

    }

    public static final void loadLogo(boolean logoOnly) {
        try {
            DataInputStream dis = openResource("logo");

            // The first int is skipped, then a table of count + 1 offsets; image k spans
            // offsets[k] to offsets[k + 1].
            dis.readInt();
            final int[] offsets = new int[dis.readUnsignedShort() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dis.readInt();
            }

            if (logoOnly) {
                backdropImage = readImage(dis, offsets[0], offsets[1]);
            } else {
                // Skips image 0 so that images 1 and 2 are read in sequence.
                dis.skip(offsets[1] - offsets[0]);
                backdropImage = readImage(dis, offsets[1], offsets[2]);
                bgImage = readImage(dis, offsets[2], offsets[3]);
            }

            // The arrow and scroll bar strips are read only once. In the logoOnly case the stream
            // is first moved from offsets[1] to offsets[3].
            if (arrowImage == null) {
                if (logoOnly) {
                    dis.skip(offsets[3] - offsets[1]);
                }
                arrowImage = readImage(dis, offsets[3], offsets[4]);
                overlayImage = readImage(dis, offsets[4], offsets[5]);
            }

            dis.close();
        } catch (Exception ignored) {
            System.out.println("LOGO Load");
        }
    }


	public static final void drawLoadingScreen(Graphics g) {
		resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);

		g.drawImage(backdropImage, 0, 60, 0);
		g.drawImage(bgImage, 9, 15, 0);

		g.setColor(0xAEFF00);
		// Outline of the bar, 88 x 10 at (43, 178).
		g.drawRect(43, 89 * 2, 44 * 2, 5 * 2);

		repaintNeeded = false;
		resetClip(g);

		g.setColor(0xFFDE43);
		g.setClip(44, 179, 86, 8);
		// Clipped to the inside of the outline. 27 steps fill the full 88 pixels, for example 13
		// steps give 42.
		g.fillRect(43, 178, (loadProgress * 88) / 27, 10);

		// The load counts 28 steps, one past a full bar, before the menu is shown and a thread is
		// started that plays sound 0.
		if (loadProgress >= 28) {
			nextState = 8;
			stageLoadRequested = false;
			Thread t = new Thread(GameCanvas.instance);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}

		// Releases showLoadStep, which is waiting for this frame, so the loader can take its next
		// step.
		blocked = false;
	}

	public static final Image readImage(DataInputStream dataInput, int from, int to) {
		byte[] data= null ;
		try {
			data = new byte[to - from];
			// A single read of to - from bytes from wherever the stream is, so images must be read
			// in order or skipped to.
			dataInput.read(data);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return Image.createImage(data, 0, data.length);
	}

	public static final boolean hasSaveRecord(String name) {
			try {
				// Any store left open is closed first, and errors such as a null handle are
				// ignored.
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
			try {
				// The store is opened without creating it, so a missing store reports false. On
				// success the store is left open.
				recordStore = RecordStore.openRecordStore(name, false);
				// getRecord throws when the record is missing
				new ByteArrayInputStream(recordStore.getRecord(1));
				return true;
			} catch (Exception e) {
				return false;
			}
	}

	public static void deleteSave(String saveName) {
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
		}
		try {
			// A missing store only prints a trace; recordStore is null afterwards in every case.
			RecordStore.deleteRecordStore(saveName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		recordStore = null;
	}

	public static final void saveGameState() {
		// Deleting first leaves the new record as the only one, so it gets id 1, which loadGameState
		// reads.
		deleteSave("SG");
		try {
			// The store is created fresh and holds one 4-byte record with the stage.
			recordStore = RecordStore.openRecordStore("SG", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(stage);
			byte[] byteArray = bos.toByteArray();
			recordStore.addRecord(byteArray, 0, byteArray.length);
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void loadGameState() {
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
		}
		try {
			recordStore = RecordStore.openRecordStore("SG", false);
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			// On any failure stage keeps its current value.
			stage = dataInputStream.readInt();
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void saveSettings() {
		deleteSave("SS");
		try {
			recordStore = RecordStore.openRecordStore("SS", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// One record of two booleans: sound on, then keepCorpses.
			dos.writeBoolean(soundEnabled);
			dos.writeBoolean(keepCorpses);
			byte[] byteArray = bos.toByteArray();
			recordStore.addRecord(byteArray, 0, byteArray.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void loadSettings() {
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
		}
		showLoadStep();
		try {
			recordStore = RecordStore.openRecordStore("SS", false);
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			// If the store is missing, the defaults set in the field declarations stay.
			soundEnabled = dataInputStream.readBoolean();
			keepCorpses = dataInputStream.readBoolean();
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		showLoadStep();
	}

	public static final void resetProgress() {
		// Drops the saved stage and returns the title menu to the five items from text 97, with
		// the cursor on the first.
		deleteSave("SG");
		menuBase = 97;
		menuCursor = 0;
	}

	public void showNotify() {
		// The && binds tighter than ||, so the frozen test is stage bit 0 set, or inactive
		// with heroDialState other than 3, together with state 10 and heroType not negative.
		if(screenState==10&&((stage&1)!=0||!active&&heroDialState!=3)&&heroType>=0)
		{
		// Resuming with gamePaused set freezes the logic until the player unpauses with the left
		// soft key.
		gamePaused=true;
		}
		else gamePaused=false;

		// Everything is redrawn after returning, since the display may have been covered.
		repaintNeeded = true;
		dirty = true;
	}

	public void hideNotify() {

		// Keys released while the canvas was hidden never report a release, so held directions are
		// cleared here.
		inputDir = 0;
		horizontalDir = 0;
	}

	// counts one loading step and waits until the loading screen has drawn it
	public static final void showLoadStep() {

		// Runs on a loading thread. It waits, sleeping 25 ms per check, until a painter such as
		// drawLoadingScreen clears blocked, so each step is shown before the next begins.
		blocked = true;
		++loadProgress;

		while (blocked) {
			try {
				Thread.sleep(25L);
			} catch (InterruptedException e) {
			}
		}

	}

	public static final short swapShortBytes(int n) {
		// Turns a little-endian value read as big-endian into its real value. For example, bytes
		// B0 00 read as 0xB000 become 176.
		return (short) ((n >>> 8 | n << 8) & 0xFFFF);
	}

	public static final byte[] readResourceBytes(String path, int length) {
		InputStream stream=instance.getClass().getResourceAsStream(path);
		byte[] data=new byte[length];
		try
		{
			// One read of length bytes, with no check of how many arrived.
			stream.read(data);
			stream.close();
		}
		catch(IOException e)
		{e.printStackTrace();}
		return data;
	}

	// decodes a GIF-like resource into 4444 pixels, width and height first
	public static short[] loadGifPicture(String path, int
			datalength) {
		short[] ret = null;
		InputStream in=instance.getClass().getResourceAsStream(path);
		DataInputStream din = new DataInputStream(in);
		try {
			// The file starts directly with width and height, in little-endian order as in GIF.
			short imageWidth = swapShortBytes(din.readUnsignedShort());
			short imageHeight = swapShortBytes(din.readUnsignedShort());
			System.out.println(imageWidth+" "+imageHeight);
			int frameSize = imageWidth * imageHeight;
			short[] raster = new short[2 + frameSize];
			ret = raster;
			raster[0]=imageWidth;
			raster[1]=imageHeight;
			int flags=din.read();
	    	// The global colour table has 2 << (flags & 7) entries, three bytes each.
	    	int numColors= 2 << (flags & 7);
			din.read(); // background color index
			din.skip(1); // pixel aspect ratio

	        // READ GLOBAL COLOR TABLE
	    	byte[] colorTableBytes=new byte[3*numColors];
	    	din.readFully(colorTableBytes);
	    	short[] colorTable=new short[numColors];
	    	for (int i=0,j=0;i<numColors;i++)
	    	{
	    		int r =colorTableBytes[j++]&0xff, g=colorTableBytes[j++]&0xff, b=colorTableBytes[j++]&0xff;
	    		// Each colour becomes ARGB 4444 with full alpha, keeping the top four bits of each
	    		// channel. For example, r 0xFF, g 0x80, b 0x10 gives 0xFF81.
	    		colorTable[i]=(short)(0xf000|((r&0xf0)<<4)|(g&0xf0)|(b>>>4));
	    	}

	    	int lzwMinimumCodeSize;
	    	int nullCode = -1;
	    	int pixelIndex = 0, bitsAvailable = 0, bits = 0, code;
	    	int clear = 0, codeSize = 0, codeMask = 0, endOfInformation = 0, availableCode = 0;
	    	int oldCode = 0;
	    	byte[] rasterData=new byte[frameSize];

	    	short[] prefix = new short[4096];
	    	byte[] suffix = new byte[4096];
	    	byte[] decodeBuffer = new byte[4096+1];
	    	byte[] block=new byte[256];

	    	// skip to the image descriptor
	    	while (true) {
	    	     int type =din.read();
	    	     if(type==',') break;
	    	}

	    	// The descriptor's position, size and flags are 9 bytes and are skipped; the image is
	    	// taken as filling the whole picture.
	    	din.skip(9);

	        lzwMinimumCodeSize = din.read();
	    	// Standard GIF LZW: clear is 1 << minimum size, end of information follows it, and new
	    	// codes start two above clear.
	    	clear = 1 << lzwMinimumCodeSize;
	    	endOfInformation = clear + 1;
	    	availableCode = clear + 2;
	    	oldCode = nullCode;
	    	codeSize = lzwMinimumCodeSize + 1;
	    	codeMask = (1 << codeSize) - 1;

	    	for (code = 0; code < clear; code++) {
	    	    prefix[code] = 0;
	    	    suffix[code] = (byte) code;
	    	}

	    	int top = 0;
	    	int count = 0;
	    	int first = 0;
	    	int dataIndex = 0;

	    	// LZW decoding
	    	while(pixelIndex < frameSize) {
	    	    // decodeBuffer is a stack. A new code is decoded only once all pixels from the
	    	    // previous one have been popped.
	    	    if (top == 0) {
	    	        if (bitsAvailable < codeSize) {
	    	            // LOAD A BLOCK
	    	            if (count == 0) {
	    	                // Data comes in sub-blocks that start with a length byte. A length of
	    	                // 0 ends the data and the decode.
	    	                count =din.read();
	    	                int i=0;
	    	                if(count>0) {
	    	                	while(i<count) {
	    	                		int bytesRead=din.read(block, i, count-i);
	    	                		if(bytesRead==-1)
	    	                			break;
	    	                		i+=bytesRead;
	    	                	}
	    	                }

	    	                if (count <= 0) {
	    	                    break;
	    	                }
	    	                dataIndex = 0;

	    	            }
	    	            // Bits are collected least significant first, one byte at a time, until a
	    	            // full code is available.
	    	            bits += (block[dataIndex++] & 0xFF) << bitsAvailable;
	    	            bitsAvailable += 8;
	    	            count--;
	    	            continue;
	    	        }
	    	        code = bits & codeMask;
	    	        bits = bits >> codeSize;
	    	        bitsAvailable -= codeSize;
	    	        if ((code > availableCode) || (code == endOfInformation)) {
	    	            break;
	    	        }
	    	        // A clear code resets the code size and table, and the next code is then taken
	    	        // literally.
	    	        if (code == clear) {
	    	            codeSize = lzwMinimumCodeSize + 1;
	    	            codeMask = (1 << codeSize) - 1;
	    	            availableCode = clear + 2;
	    	            oldCode = nullCode;
	    	            continue;
	    	        }
	    	        if (oldCode == nullCode) {
	    	            decodeBuffer[top++] = suffix[code];
	    	            oldCode = code;
	    	            first = code;
	    	            continue;
	    	        }
	    	        int inCode = code;
	    	        // A code not yet in the table stands for the previous string plus its own
	    	        // first byte.
	    	        if (code == availableCode) {
	    	            decodeBuffer[top++] = (byte) first;
	    	            code = oldCode;
	    	        }
	    	        // Walks the prefix chain, pushing suffixes, so the stack pops the string in
	    	        // order.
	    	        while (code > clear) {
	    	            decodeBuffer[top++] = suffix[code];
	    	            code = prefix[code];
	    	        }
	    	        first = suffix[code] & 0xff;
	    	        if (availableCode >= 4096) {
	    	            break;
	    	        }
	    	        decodeBuffer[top++] = (byte) first;
	    	        prefix[availableCode] = (short) oldCode;
	    	        suffix[availableCode] = (byte) first;
	    	        availableCode++;
	    	        // Once the next free code needs another bit, the width grows, up to 12 bits.
	    	        // Adding availableCode to the mask turns 0x1FF into 0x3FF.
	    	        if (((availableCode & codeMask) == 0) && (availableCode < 4096)) {
	    	            codeSize++;
	    	            codeMask += availableCode;
	    	        }
	    	        oldCode = inCode;
	    	    }

	    	    // One pixel is popped per pass of the outer loop.
	    	    top--;
	    	    rasterData[pixelIndex++] = decodeBuffer[top];
	    	}

	    	for(int i=0;i<frameSize;i++)
	    	{
	    		raster[2+i]=colorTable[rasterData[i]&0xff];
	    		// pixels with the first pixel's color become transparent
	    		if(rasterData[i]==rasterData[0])
	    		{
	    			// Every pixel using the same colour index as the top-left pixel gets alpha 0.
	    			raster[2+i]&=0xfff;
	    		}
	    	}
	    	din.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	    return ret;

	}

	public static void drawPixels(Graphics g,short[] data,int x, int y)
	{
		try {
           short width = data[0];
           short height = data[1];

   // Pixels start at offset 2, with a scan length equal to the width. The format value 4444
   // matches the pixels built by loadGifPicture. Drawing goes through directGraphics from paint,
   // and any failure skips the picture.
   directGraphics.drawPixels(data, true, 2, width, x, y, width, height, 0, 4444);
	}catch(Exception ex) {}
	}

	public static final void paintDriveFrame(Graphics g) {

		// No drawing while run is building the stage.
		if (busy)
			return;

		frameStartMillis = System.currentTimeMillis();

		// States 79, 80 and 100 are full-screen texts drawn once; keys move on from them.
		if (gameState == 79) {
			drawTextLines(g, (short)131, 0, 113);
			return;
		} else if (gameState == 80) {
			drawTextLines(g, (short)124, 0, 113);
			return;
		} else if (gameState == 100) {

			drawTextLines(g, (short)117, 116, 113);
			return;
		} else if (gameState == 90) {
			drawPrompt(g,true);
			// The prompt is painted first, so it stays on screen while the new thread builds the
			// stage and state 99 paints nothing.
			gameState = 99;
			stageLoadRequested = true;

			new Thread(instance).start();
			return;
		} else if (gameState == 99) {
			return;
		} else if (gameState == 98) {
			// stage is advanced before saving, so the store holds the next value.
			releaseDriveData();
			stage++;
			saveGameState();
			// After stage++ the stage is even, so releaseLevel sets up the fighting mode's intro
			// text.
			releaseLevel();

			return;

		} else if (gameState == 89) {
			drawPrompt(g,false);
			// The prompt is drawn for one frame before state 97 saves the text state and leaves
			// for the menu.
			gameState = 97;
			return;
		}  else if (gameState == 97) {
			swapTextState(true);
			return;
		}

		fastGraphics = DirectUtils.getDirectGraphics(g);
		if (!gamePaused) {

			updateState();
			// A game over or the end of stage 15 has released the stage's data in updateState.
			if (entities == null)
				return;

			tickCountdown();

			updateRoadCurves();
			updateSpeed();

			// After a head-on hit, roadside objects only have their x and frame recomputed,
			// without moving toward the car.
			if(frontCollision)
				updateRoadsideObjects(0); else
			updateRoadsideObjects(playerSpeed);
			updateCars();

			if(stage==9)
				updateLeadCar();
		}

		// Drawn back to front: sky, road, objects above the car, farther cars, the car and its
		// sparks, objects below it, nearer cars, then the HUD.
		drawSky(g);
		drawRoad(g);

		  drawRoadsideObjects(g,false);

			// In stage 9, layer 0 holds the cars beyond the lead vehicle, which is drawn over
			// them.
			if(stage==9) {

			drawCars(g, 0);
			drawLeadCar( g);
			}
	    drawCars(g, 1);

		drawFlash(g);
		drawCar(g);

		drawRoadsideObjects(g,true);
		drawCars(g, 2);

		drawSpeedometer(g);
		drawCountdown(g);

		if(particleMode>0)
		drawParticles(g);
		if (active)
			drawMessagePanel(g);

		// Text 121 replaces 120 as the left label while paused.
		int leftLabel;
		if (!gamePaused) {

			leftLabel=120;
		} else {

			drawDialogBox(g);
			leftLabel=121;
		}

		drawSoftKeyLabels(g, (short)leftLabel,(short)113);

		long cur = System.currentTimeMillis();

		// keep at least 100 ms per frame
		if (cur - frameStartMillis < 100) {
			try {
				Thread.sleep(100 - (cur - frameStartMillis));
			} catch (InterruptedException e) {
			}
		}
	}

	public static final void updateRoadCurves() {

		// Each call moves both edge slopes toward the value roadShift calls for. Three calls per
		// frame settle them faster than the one call made in stage 11.
		clampBounds();

		if (stage != 11) {
			clampBounds();
			clampBounds();
		}

		// start a new turn now and then
		if (!turningRight&&!turningLeft && ((trackPosition  - lastTurnEnd) >> 7) > 50 &&(gameState<3||gameState>5)&& stage != 15 )
		{

			// Each new turn lasts 9600 track units, and its midpoint splits bending in from
			// bending out.
			switch (randomRange(1, 2)) {

			case 1:
				turnStart = trackPosition;
				turnEnd = trackPosition + 9600;
				turnMidpoint = turnEnd + turnStart >> 1;
				turnLength = turnEnd - turnStart;
				turningLeft = true;
				break;
			case 2:
				turnStart = trackPosition;
				turnEnd = trackPosition + 9600;
				turnMidpoint = turnEnd + turnStart >> 1;
				turnLength = turnEnd - turnStart;
				turningRight = true;
				break;

			default: break;

			}

		}
		// The edges at the car's row are cached for the edge and steering tests of this frame.
		roadLeftX=leftEdgeX(carRow);
		roadRightX=rightEdgeX(carRow);
		if (turningRight)
			updateTurnRight();

		if (turningLeft)
			updateTurnLeft();

		// playerSpeed is speed in 16.16 fixed point; playerSpeed 655360 advances trackPosition by 10 and distance
		// by 81920 per frame.
		trackPosition += playerSpeed>>16;
		distance+=playerSpeed>>3;

	}

	public static final void drawRoad(Graphics g) {
		// The clip starts at row 45, the horizon, so nothing is drawn above the sky strip.
		g.setClip(0, 45, 176, 200);
		final int[] p= polyPoints;

		g.setColor(0);

		// x coordinates go to p[0..91], y coordinates to p[92..183]
		int i = 2;

		// Curve sample k sits at screen row 15 + 4k, the same mapping leftEdgeInterp uses, so
		// samples 49 down to 6 cover rows 211 up to 39.
		int y = 211;
		int startY = 49;

		for (int k = startY; k >= 6; k--) {
			int x = leftCurveX(k);
			int rightX = rightCurveX(k);

			// The left edge goes into p[2..45] from bottom to top and the right edge into
			// p[46..89] from top to bottom. Each x has its y 92 entries later, and edges are
			// clamped to -1 and 176.
			p[i] = x < 0 ? -1 : x;

			p[92 - i - 1] = rightX > 176 ? 176 : rightX;
			p[92 + i] = y;
			p[184 - i - 1] = y;
			y -= 4;
			i++;
		}

		// The road is p[2..89], the 88 edge points. The left roadside is p[0..45], the edge plus
		// the two fixed corners at x -1. The right roadside is p[46..91], ending at the fixed
		// corners at x 176.
		fastGraphics.fillPolygon(p, 2, p, 94, 88, roadColor);
		fastGraphics.fillPolygon(p, 0, p, 92, 46, roadsideColor);
		fastGraphics.fillPolygon(p, 46, p, 138, 46, roadsideColor);
		// Stripes are drawn after the road polygons because they reuse polyPoints[2..9].
		drawRoadSegments( g);

	}

	public static void updateTurnRight() {

		// Track progress since the last call. Shifted by 6 it becomes the bend step; shifted by 7
		// it is checked for a jump of more than 15.
		int dist = trackPosition  - lastTurnPosition >> 7  ;
		int offsetStep = trackPosition  - lastTurnPosition >> 6  ;

		if (trackPosition < turnMidpoint) {
			// A jump of more than 1920 units is cut to one unit, whose shifted step is 0.
			if(dist>15){ lastTurnPosition = trackPosition-1;
			offsetStep = trackPosition  - lastTurnPosition >> 6; }

			cameraRoadOffset  += offsetStep;

			offsetX  += offsetStep;
	    }
		else {
			// In the second half the bend unwinds, but never past 0.
			if (cameraRoadOffset  - (offsetStep) >= 0)
				cameraRoadOffset  -= offsetStep;

			if (offsetX- (offsetStep) >= 0)
				offsetX -= offsetStep;
		}

		// The road drifts sideways by half the integer speed per frame, held within 3072.
		roadShift += playerSpeed>>17;
		if (roadShift > 3072)
			roadShift = 3072;

		lastTurnPosition = trackPosition;
		// The turn ends at turnEnd, and lastTurnEnd marks that point so the next turn waits for it.
		if (trackPosition >= turnEnd) {
			turningRight = false;
			lastTurnEnd = trackPosition ;
		}

	}

	public static void updateTurnLeft() {

		int dist = trackPosition  - lastTurnPosition >> 7  ;
		int offsetStep = trackPosition  - lastTurnPosition >> 6  ;
		if (trackPosition < turnMidpoint) {
			if(dist>15){ lastTurnPosition = trackPosition-1;
			offsetStep = trackPosition  - lastTurnPosition >> 6; }

			cameraRoadOffset -= offsetStep;

			offsetX-= offsetStep;
	    }
		else {
			// Mirrors updateTurnRight: the bend is negative and unwinds up toward 0.
			if (cameraRoadOffset   + (offsetStep) <= 0)
				cameraRoadOffset  += offsetStep;

			if (offsetX+ (offsetStep) <= 0)
				offsetX += offsetStep;
		}

		roadShift -= playerSpeed>>17;
		if (roadShift < -3072)
			roadShift = -3072;
		lastTurnPosition = trackPosition;
		if (trackPosition >= turnEnd) {
			turningLeft = false;
			lastTurnEnd = trackPosition;
		}

	}

	final public static void handleDriveKeyPress(int action) {
		// Keys are ignored while a stage is loading.
		if (gameState == 90 || gameState == 99) {
			return;
		} else if (gameState == 100) {
			if (repaintNeeded)
				return;

			// At the intro text, the left soft key starts loading the stage and the right one asks
			// to exit.
			if (action == 993) {

				gameState = 90;
				dialogLines = null;
				System.gc();

			} else if (action == 994) {

				exitRequested = true;
				gameState = 89;

			}

			return;
		}
		switch (action) {
		case 993: {
			gamePaused = !gamePaused;
			break;
		}
		case 994:
			// On the final or game-over text, the right soft key returns to the menu with stage
			// 16, past the last stage.
			if (gameState == 80 || gameState == 79) {
				stage = 16;
				releaseLevel();

				nextState = 8;
				break;
			}
			prevState = gameState;
			gameState = 89;

		}

		// Keys 993 and 994 are handled above, so pause and exit still work while frozen; steering
		// keys need controlsEnabled.
		if ( !controlsEnabled || gamePaused)
			return;
		// 991 and 992 combine forward with steering left or right.
		if (action == 1 || action == 991 || action == 992) {
			inputDir = -1;
		} else if  (action == 6) {
			inputDir = 1;
		}

		if( action == 2 || action == 991) {
			horizontalDir = -1;
			// Index 2 switches to the steering size entry, carFrame + 2.
			updateCarSize(2);
		}
		else     if( (action == 5 || action == 992)  ) {
			horizontalDir = 1;
			updateCarSize(2);
		}

      // In stages 7 and 9 during the chase, confirm starts the attack sequence if none is running;
      // updateDriveAttack steps it.
      if( action == 8  && (stage==7||stage == 9)   && gameState==1   &&  animTick==0) {
			animTick = 1 ;
			setTimer(1);
		}
	}

	final public static void handleDriveKeyRelease(int action) {
		// The normal size entry is restored when a steering key lifts, but only in states up to 3.
		if (horizontalDir != 0 && gameState <= 3)
			updateCarSize(0);

		switch (action) {

		case 0:
			// Action 0 is also used by code as release everything.
			horizontalDir = 0;
			inputDir = 0;
			break;

		case 1:
		case 6:
			inputDir = 0;
			break;

		case 2:
		case 5:
			horizontalDir = 0;
			break;

		case 991:
		case 992:
			horizontalDir = 0;
			inputDir = 0;
			break;

		default:
			break;
		}
	}

	public static final void updateSpeed() {
		boolean near=false;

		// Running out of health fails the stage, except in state 4 or from state 10 upward.
		if(carHealth<=0&&gameState!=4&& gameState < 10) {
			endDriveStage(false);}

		// The car sticks out past a road edge at its row. It scrapes roadside objects and slows:
		// 1.25 per frame at 120 or more, 0.3125 below.
		if (roadLeftX > 88-carHalfWidth
				|| roadRightX < 88+carHalfWidth) {
			near = true;
			boolean hit=checkObstacleHit(carRow, 88,carHeight, carHalfWidth, roadLeftX <= 88-carHalfWidth,true);
			if(hit)
			  playerSpeed = 0; else
				  if(playerSpeed>=7864320) playerSpeed-=81920; else playerSpeed-=20480;

			if (playerSpeed < 0)
				playerSpeed = 0;
		}

		// Top speed is 160 in stage 11 and 240 elsewhere.
		int maxVehSpeed = (stage==11? 10485760 : 15728640);

		if (inputDir == -1 && playerSpeed < maxVehSpeed) {
			int n=0;
            // Accelerates by 10 below 30, by 6 from 30, by 3 from 60 and by 1 from 180. Near the
            // edge it gains half as much, and only below 120.
            if(playerSpeed>=11796480)
            	n=3;
            else if(playerSpeed>=3932160) n=2; else if(playerSpeed>=1966080)n=1;
			if (near) {
				if(playerSpeed<7864320)
				playerSpeed += accelSteps[n]>>1;
			} else {
				playerSpeed += accelSteps[n];
				if (playerSpeed > maxVehSpeed)
					playerSpeed = maxVehSpeed;
			}
		} else if (inputDir ==  1&& playerSpeed > 0) {
			// Braking removes 10 per frame, down to 0.
			playerSpeed-=655360;
			if (playerSpeed < 0)
				playerSpeed = 0;
		}
		else if (inputDir ==  -2) {
			carRow-=3;
			// carRow stays within 126..198.
			if (carRow < 126) carRow=126;
			updateCarSize(1);
		}
		else if (inputDir ==  2) {
			carRow+=3;
			if (carRow > 198) carRow=198;
			updateCarSize(1);
		}

		final int MAX_REVERSAL = 512 * 3;
		final int STEP = 128;

		if(gameState==3) {

			// In state 3 roadShift moves toward -1536 by at most 128 per frame, horizontalDir
			// follows so the car frame shows the turn, and speed above 120 bleeds one unit per
			// frame.
			if (roadShift < -MAX_REVERSAL&&playerSpeed>=accelSteps[0]) {
				int diff = Math.abs(-MAX_REVERSAL - roadShift);
				int step = Math.min(STEP, diff);
				roadShift += step;
			horizontalDir=-1;
			}
			else
			if (roadShift > -MAX_REVERSAL&&playerSpeed>=accelSteps[0]) {
				int diff = Math.abs(-MAX_REVERSAL - roadShift);
				int step = Math.min(STEP, diff);
				roadShift -= step;	horizontalDir=1;
			}
			else horizontalDir=0;
			if(playerSpeed>7864320)	playerSpeed-=65536;
		}else
		if (horizontalDir == -1 && roadLeftX < 88) {
			steer(true);
			if(turningRight||turningLeft){
		 // During turns steering also pans the sky by 2 pixels per frame.
		 backgroundOffset-=2;
		  if(backgroundOffset<=-176) backgroundOffset+=176;
			}
		} else
		if (horizontalDir == 1 && roadRightX > 88) {
			steer(false);
			if(turningRight||turningLeft){
		backgroundOffset+=2;
		  if(backgroundOffset>=176) backgroundOffset-=176;
			}
		}

	}

	public static final void steer(boolean left) {
		// e.g. speed 160 gives 224; with stage 11 it gives (160 + 1) / 2 + 64 = 144.
		int amount = playerSpeed >> 16;
		if (stage == 11)
			amount = amount + 1 >> 1;
		amount += 64;
		if (left)
			roadShift += amount;
		else
			roadShift -= amount;
	}

	final public static void drawCar(Graphics g) {
		// Rows above 45 are beyond the horizon and not drawn.
		if (carRow < 45) return;

	int  carCenterX= 88  ;
	int offsetIndex=(carFrame>>1);

		int partIndex;
		// Size frames 0 and 12 have four parts each (straight, left, right, braking), starting at
		// parts 0 and 6; frames 4 and 8 use the single parts 4 and 5.
		if(carFrame!=4&&carFrame!=8) {
			partIndex = carFrame==12 ? carFrame-6 : carFrame;
			// offsetIndex picks the carHeights entry that raises the health text above the car.
			// Steering uses the next entry.
			if(horizontalDir==-1)
			 {partIndex+=1;offsetIndex=(carFrame>>1)+1;}
			else if(horizontalDir==1)
				{partIndex+=2;offsetIndex=(carFrame>>1)+1;}
			else
			if(inputDir== 1)partIndex+=3;else partIndex+=0;
		}
		else
			partIndex=3+(carFrame>>2);
	  drawFrame(g, partIndex, carCenterX, carRow, 0);

	 if(gameState == 1) {
		if(carHealth>0) {

			setCounterDigits(carHealth);
			// Anchor 9 centres the digits on the car and puts their bottom at the car's top.
			drawTextRange(g,digitGlyphs,digitStart,digitEnd,carCenterX,carRow-carHeights[offsetIndex],9,0,0);

		}

	}

	 // At the high row 126 of stages 7 and 9, frames 64 and up show the attack while animTick is 1
	 // to 9.
	 if(carRow== 126 ) {
		 if(animTick>0&&animTick<10)
		 drawFrame(g, 64+blinkTimer, carCenterX+blockData[12] - 11, carRow - 23, 0);
		}
}


    // Road and traffic logic: the roadside object list, the car list, lane and
    // perspective math, and the drawing of road stripes, cars and the background strip.
	public static final void updateCarSize(int index) {
		int frame;
		// Only index 1 recomputes carFrame; other indexes reuse the last value. carFrame is a
		// multiple of 4 capped at 12, so reads reach at most entry 15. For example, carRow 120 with
		// divisor 19 gives 78 / 19 = 4, which << 2 is 16 and is capped to 12.
		if (index == 1) {
			if (stage == 15) {
				carFrame = (short) ((198 - carRow) / 39 << 2);
			} else {
				carFrame = (short) ((198 - carRow) / 19 << 2);
			}
			if (carFrame > 12) {
				carFrame = 12;
			}
			frame = carFrame;
		} else if (index == 2) {
			frame = carFrame + 2;
		} else {
			frame = carFrame;
		}
		// blockData holds (half width, height) pairs, so an even frame index gives both values.
		carHalfWidth = blockData[frame];
		carHeight = blockData[frame + 1];
	}

	public static final void updateRoadsideObjects(int dy) {
		// update position last
		int len = entities.size();
		int i = 0;
		while (i < len) {
			int p[] = (int[]) entities.elementAt(i);
			// Objects past row 271 are removed, and len shrinks so the loop ends on the shorter
			// list.
			if (p[3] < 17760256) {
				if (dy > 0) {
					// Farther down the screen means a larger depth, so near objects move faster.
					// The long product avoids overflow before the shift of 20.
					long depth = p[3] - 983040;
					p[3] = (int) (p[3] + (dy * depth / perspectiveScale >> 20));
				}
				// Left objects sit the scaled edge distance outside the left edge, and right
				// objects outside the right edge.
				if (p[0] == 0) {
					p[2] = leftEdgeX(p[3] >> 16) - scaleByDepth(p[3], p[4]);
				} else {
					p[2] = rightEdgeX(p[3] >> 16) + scaleByDepth(p[3], p[4]);
				}
				int bucket = distanceBucket(p[3]);
				p[5] = roadsideWidths[bucket];
				p[6] = roadsideFrameBase + bucket;
				i++;
				continue;
			}
			entities.removeElementAt(i);
			len--;
		}

		// bit 0 spawns on the left side, bit 1 on the right side
		int spawnMask = 0;
		// Frame base 87 spawns on both sides every 1000 units. Otherwise each side needs 1300
		// units and a draw: 1 or 2 out of 10 on the left, 8 to 10 on the right.
		if (roadsideFrameBase == 87) {
			if (trackPosition - lastLeftSpawn >= 1000) {
				spawnMask |= 1;
			}
			if (trackPosition - lastRightSpawn >= 1000) {
				spawnMask |= 2;
			}
		} else {
			if (trackPosition - lastLeftSpawn >= 1300 && randomRange(1, 10) < 3) {
				spawnMask |= 1;
			}
			if (trackPosition - lastRightSpawn >= 1300 && randomRange(1, 10) > 7) {
				spawnMask |= 2;
			}
		}
		if ((spawnMask & 1) > 0) {
			spawnRoadsideObject(0);
		}
		if ((spawnMask & 2) > 0) {
			spawnRoadsideObject(1);
		}
	}

	public static final int distanceBucket(int row) {
		// Rows 198 and below give bucket 0 and each 30 rows up adds one. For example, row 100
		// gives (198 - 100) / 30 = 3.
		int i = (198 - (row >> 16)) / 30;
		if (i < 0) {
			i = 0;
		} else if (i > 4) {
			i = 4;
		}
		return i;
	}

	public static final void spawnRoadsideObject(int side) {
		int p[] = new int[7];
		// New objects start at row 44, just above the horizon, so they appear once they move past
		// 45.
		p[3] = 2883584;
		p[4] = 25;
		p[0] = side;
		if (side == 0) {
			// Recording the spawn position starts the spacing count for that side.
			p[2] = leftEdgeX(p[3] >> 16);
			lastLeftSpawn = trackPosition;
		} else {
			p[2] = rightEdgeX(p[3] >> 16);
			lastRightSpawn = trackPosition;
		}
		entities.addElement(p);
	}

	public static final void drawRoadsideObjects(Graphics g, boolean belowPlayer) {
		// The list is walked backwards. belowPlayer selects rows below carRow; otherwise rows 45 to carRow
		// are drawn. This lets the caller draw them on either side of the player's car.
		for (int i = entities.size() - 1; i >= 0; i--) {
			int p[] = (int[]) entities.elementAt(i);
			// Objects are drawn at their row's integer part, with x set on the last update.
			int oy = p[3] >> 16;
			if (oy >= 45 && (!belowPlayer && oy <= carRow || belowPlayer && oy > carRow)) {
				drawFrame(g, p[6], p[2], oy, 0);
			}
		}
	}

	public static final void updateProjection() {
		int prevLeft;
		int prevRight;
		// repeat until both bounds settle
		do {
			prevLeft = leftEdgeSlope;
			prevRight = rightEdgeSlope;
			// Repeating clampBounds until neither slope changes gives the settled edge spread for
			// the current roadShift.
			clampBounds();
		} while (leftEdgeSlope != prevLeft || rightEdgeSlope != prevRight);
		// Road width at row 45, scaled by 64 / 24, for drawSky's pan.
		curveSlope = (rightEdgeX(45) - leftEdgeX(45) << 6) / 24;
		// depthOffset is derived from the road widths at curve samples 1 and 8; with it,
		// scaleByDepth scales sizes by row.
		int widthAtSample1 = rightCurveX(1) - leftCurveX(1);
		depthOffset = widthAtSample1 * 196 / (rightCurveX(8) - leftCurveX(8) - widthAtSample1) >> 2;
		perspectiveScale = 196;
		// depthDivisor takes depthOffset before the -15 and << 16. It stays a plain integer, while
		// depthOffset becomes a 16.16 offset that scaleByDepth adds to a 16.16 row.
		depthDivisor = perspectiveScale + depthOffset;
		depthOffset -= 15;
		depthOffset <<= 16;
	}

	public static final void clampBounds() {
		// The left slope grows as roadShift falls and the right slope as it rises, each clamped at
		// 0, so the road widens to one side.
		leftEdgeSlope = -(roadShift - 3072 - 1536 * leftEdgeSlope / 84) >> 5;
		if (leftEdgeSlope < 0) {
			leftEdgeSlope = 0;
		}
		rightEdgeSlope = roadShift + 3072 + 1536 * rightEdgeSlope / 84 >> 5;
		if (rightEdgeSlope < 0) {
			rightEdgeSlope = 0;
		}
	}

	public static final int roadCenterX(int y) {
		// Midpoint of the two edges at row y.
		return (rightEdgeX(y) + leftEdgeX(y)) >> 1;
	}

	public static final int leftEdgeX(int y) {
		// Rows between curve samples are interpolated.
		return leftEdgeInterp(y);
	}

	public static final int rightEdgeX(int y) {
		return rightEdgeInterp(y);
	}

	public static final int leftCurveX(int sample) {
		// Sum of the turn bend (stronger near the horizon), the sideways roadShift >> 7, the base
		// x 63 and the spread sample * slope / 84. Sample 49 with slope 252 gives 63 - 147 = -84.
		return cameraRoadOffset * 10 / sample + (roadShift >> 7) + 63 - sample * leftEdgeSlope / 84;
	}

	public static final int rightCurveX(int sample) {
		// Same as the left edge but from base x 111, spreading right. Sample 49 with slope 252
		// gives 258.
		return offsetX * 10 / sample + (roadShift >> 7) + 111 + sample * rightEdgeSlope / 84;
	}

	public static final void drawRoadSegments(Graphics g) {
		g.setClip(0, 45, 176, 166);
		// Starts at row 211 plus the scroll accumulator and walks up the screen.
		int stripeRow = 13828096 + distance;
		boolean firstStripe = true;
		boolean straightStripes = false;
		int segLen;
		int gapLen;
		for (; stripeRow > 2949120; stripeRow -= segLen + gapLen) {
			int depth = stripeRow - 983040;
			// Stripe and gap lengths shrink with depth, so stripes get shorter toward the horizon.
			segLen = depth * 25 / perspectiveScale;
			gapLen = depth * 12 / perspectiveScale;
			int step = segLen + gapLen;
			int topRow = depth - gapLen >> 16;
			// Stops once the stripe's top gets within four rows of row 15, where the road narrows
			// to its end.
			if (topRow - 15 < 4) {
				return;
			}
			int bottomRow = depth >> 16;
			int mid = roadCenterX(topRow);
			if (firstStripe) {
				firstStripe = false;
				// One stripe step is taken off the accumulator on the first stripe, so the pattern
				// scrolls without the value growing without end.
				if (distance >= step) {
					distance -= step;
				}
				// When the road is straight and centred, every stripe is drawn upright on its far
				// end's centre.
				if (!turningLeft && !turningRight && roadShift >= -128 && roadShift <= 128) {
					straightStripes = true;
				}
			}
			// with the road held straight, each stripe rises straight up from its near edge
			int bottomMid = straightStripes ? mid : roadCenterX(bottomRow);
			// The stripe width is at least 1 pixel and is split around mid. Width 4 gives half 2
			// and rightExtent 1, covering mid - 2 through mid + 1.
			int stripeWidth = (depth * 5 / perspectiveScale >> 16) + 1;
			if (stripeWidth < 1) {
				stripeWidth = 1;
			}
			int half = stripeWidth >> 1;
			int rightExtent = stripeWidth - half - 1;
			polyPoints[2] = mid - half;
			polyPoints[3] = mid + rightExtent;
			polyPoints[4] = bottomMid + rightExtent;
			polyPoints[5] = bottomMid - half;
			polyPoints[6] = topRow;
			polyPoints[7] = topRow;
			polyPoints[8] = bottomRow;
			polyPoints[9] = bottomRow;
			// A four-point polygon from polyPoints[2..5] x and [6..9] y, using a fixed colour.
			fastGraphics.fillPolygon(polyPoints, 2, polyPoints, 6, 4, -4016958);
		}
	}

	public static final void updateCars() {
		// Car fields: [0] type, [1] model, [2] x, [3] row in 16.16, [4] sideways push, [5] speed,
		// [6] distance from the edge, [7] target distance, [8] AI mode, [9] size base, [10] frame,
		// [11] half width, [12] length, [13] contact state, [14] pass state, [15] slowdown, [16]
		// health, [17] height, [18] variant.
		frontCollision = false;
		int prevPos = Integer.MAX_VALUE;
		int i = 0;
		int len = vehicles.size();
		while (i < len) {
			int[] car = (int[]) vehicles.elementAt(i);
			i++;
			int y = car[3] >> 16;
			int type = car[0];
			boolean remove = false;
			if (type == 1) { // truck
				// A truck is removed once y - car[17] passes row 384. In states 3 to 5 the next
				// spawn time becomes Integer.MAX_VALUE, so none is scheduled.
				if (y - car[17] > 384) {
					remove = true;
					if (gameState >= 3 && gameState <= 5) {
						nextTruckSpawn = Integer.MAX_VALUE;
					} else {
						int delay = randomRange(256, 1280);
						if (stage == 3 || stage == 9 || stage == 7) {
							delay <<= 2;
						}
						nextTruckSpawn = trackPosition + delay;
					}
				}
			} else if (car[8] == 0 && y - car[17] > 176) { // car
				remove = true;
				if (gameState >= 3 && gameState <= 5) {
					nextCarSpawn = Integer.MAX_VALUE;
				} else {
					nextCarSpawn = trackPosition + randomRange(256, 1280);
				}
			} else if (car[8] > 0 && car[16] <= 0) {
				car[8] = 0;
				car[5] = 0;
			}
			if (remove) {
				i--;
				vehicles.removeElementAt(i);
				len--;
				continue;
			}
			// Stage 3's closing dialog state turns every AI car into ordinary traffic.
			if (stage == 3 && gameState == 3 && car[8] > 0) {
				car[8] = 0;
				car[5] = 0;
			}
			boolean free = true;
			boolean overtaking = false;
			boolean steered = false;
			int speed = car[5];
			// Only type 0 cars check for a truck ahead; trucks are never blocked.
			boolean obstructed = type == 0 ? checkCarAhead(car, i - 1) : false;
			if (obstructed && car[13] > 0) {
				// loss control
				if (car[13] == 1) {
					car[6] -= 5;
					speed >>= 1;
				} else if (car[13] == 2) {
					car[6] -= 8;
					speed = 0;
				} else {
					car[6] -= 4;
				}
				if (car[13] == 2) {
					speed = 0;
				} else if (car[13] == 4) {
					speed >>= 1;
				}
				free = false;
				steered = true;
			} else {
				int rightLine = rightEdgeX(y);
				int leftLine = leftEdgeX(y);
				int offRoadSide = 0;
				// Past the right edge, the car checks right-side roadside objects without side
				// effects, because apply is false.
				if (car[2] + car[11] > rightLine) {
					obstructed = checkObstacleHit(car[3] >> 16, car[2], car[12], car[11], true, false);
					offRoadSide = 1;
				} else if (car[2] + car[11] < leftLine) {
					offRoadSide = 2;
				}
				if (offRoadSide > 0) {
					if (obstructed) {
						speed = 0;
						car[6] += 5;
						// set loss control
						if (y > 45 && car[13] != 5) {
							car[13] = 5;
							if (car[8] > 0) {
								car[16] -= 5;
								car[15] = car[5] >> 4;
							}
							playSound(6, false);
						}
					} else {
						if (car[13] == 5) {
							car[13] = 0;
						}
						if (offRoadSide == 1) {
							// Driving off the road without hitting anything costs a quarter of the
							// speed on the right and half on the left.
							car[15] = car[5] >> 2;
							car[6] += 3;
						} else {
							car[15] = car[5] >> 1;
						}
					}
				}
			}
			// The hit window of the attack opens on the frame where blinkTimer is 1 and animIndex
			// 0. It damages a car whose position is within reach of the player's right side.
			if (type == 0 && (stage == 7 || stage == 9) && gameState == 1 && animTick == 2 && blinkTimer == 1 && animIndex == 0) {
				playSound(5, false);
				int offset = scaleByDepth(carRow << 16, car[6]);
				byte reach = blockData[car[9] + getDepthOffset(carRow)];
				int dx = roadRightX - offset - 88 - carHalfWidth;
				if (dx >= -reach && dx <= reach && car[3] < 27262976) {
					car[16] -= 5;
					car[15] = car[5] >> 2;
				}
			}
			int playerTopRow = carRow - carHeight;
			if (!obstructed) {
				if (stage == 5) {
					// In stage 5, a car that falls below the player doubles its speed until it
					// passes above the player's top row.
					if (y > carRow + car[17]) {
						car[14] = 2;
					} else if (y < carRow - carHeight) {
						car[14] = 0;
					}
					if (car[14] == 2) {
						speed <<= 1;
					}
				}
				if (gameState == 5) {
					if (type == 0 && y > carRow) {
						car[15] = car[5] >> 2;
					}
				} else if (car[4] != 0) { // moving to lane smoothly
					car[6] += car[4];
					if (car[4] > 0) {
						car[4] -= 3;
					} else {
						car[4] += 3;
					}
				} else if (type == 0) {
					int offset = scaleByDepth(carRow << 16, car[6]);
					byte reach = blockData[car[9] + getDepthOffset(carRow)];
					if ((stage == 7 || stage == 9) && gameState == 1) {
						if (animTick == 1 || animTick == 2) {
							int dx = roadRightX - offset - 88 - carHalfWidth;
							if (dx >= -reach && dx <= reach) {
								car[6] += 4;
								free = false;
								steered = true;
							}
						}
					}
					int followRange = scaleByDepth(carRow << 16, 176);
					// An AI car alongside the player moves sideways away from the centre line, 4
					// per frame.
					if (car[8] > 0 && (y < carRow && y >= playerTopRow || y > carRow && carRow >= y - car[12])) {
						if (car[2] < 88) {
							car[6] -= 4;
						} else {
							car[6] += 4;
						}
						free = false;
						steered = true;
					} else if (y > carRow + car[12] && y < carRow + followRange) {
						if (car[14] <= 0 && car[8] <= 1) {
							car[14] = 1;
						}
						// follow the player sideways
						int dx = roadRightX - offset - 88;
						int step;
						if (y + car[17] > 211) {
							step = 6;
						} else {
							step = 3;
						}
						if (car[8] > 0) {
							step <<= 1;
						}
						// Clearance is the player's half width plus one and a half times the car's
						// half width. For example, 20 and 12 give 38.
						int clearance = carHalfWidth + car[11] + (car[11] >> 1);
						// A car behind the player, within the scaled range of 176, moves into the
						// player's lane. AI cars move twice as fast, and cars whose top is below
						// row 211 take steps of 6 instead of 3.
						if (roadRightX - 88 > clearance && (car[2] > 88 || roadCenterX(carRow) > 88)) {
							if (dx < clearance) {
								car[6] -= Math.min(step, roadRightX - 88 - clearance);
								steered = true;
							}
						} else if (Math.abs(dx) <= clearance) {
							car[6] += step;
							steered = true;
						}
						free = false;
					} else if (car[8] > 0 && y > 264) {
						speed <<= 1;
					}
				}
			}
			if (free && !obstructed) {
				free = false;
				if (gameState == 6) {
					// In state 6 every free car follows the braking player.
					followPlayerWhileBraking(car);
				} else if (gameState == 1 && type == 0 && car[8] == 2) {
					// remove on pass
					if (y <= playerTopRow - (carHeight >> 2)) {
						controlsEnabled = false;
						gameState = 6;
					}
				} else if (y < playerTopRow && y >= playerTopRow - (carHeight >> 2)) {
					if (car[14] == 1) {
						overtaking = true;
					}
				} else if (y < carRow && y >= playerTopRow) {
					if (car[14] == 1) {
						overtaking = true;
					}
				} else if (y < carRow + carHeight && car[14] == 1) {
					car[14] = 0;
				} else if (y > carRow && carRow >= y - car[12]) {
					if (car[8] > 0) {
						if (car[2] < 88) {
							car[6] -= 4;
						} else {
							car[6] += 4;
						}
					} else if (car[14] == 1) {
						overtaking = true;
					}
				} else {
					free = true;
				}
				if (overtaking) {
					// A car in pass state 1 near the player speeds up by a quarter to get past.
					speed = 5 * speed >> 2;
				}
			}
			// smoothly damp angle to target by damping step
			if (free && !steered && !obstructed && car[7] != car[6]) {
				int step = 4;
				if (y < 45) {
					step <<= 1;
				}
				int diff = car[7] - car[6];
				if (diff > 0) { // target more than current
					car[6] += Math.min(step, diff);
				} else if (diff < 0) { // target less than current
					car[6] -= Math.min(step, -diff);
				}
			}
			// pushes
			if (car[15] > 0 && speed > 0) {
				// The slowdown is taken off the speed and shrinks by 1.0 per frame.
				speed -= car[15];
				if (speed < 0) {
					speed = 0;
				}
				car[15] -= 65536;
			}
			// Capping speed at playerSpeed keeps playerSpeed - speed non-negative for type 0. So a steering or
			// blocked car above row carRow + 40 is never moved up the screen.
			if (steered && y - carRow < 40) {
				car[3] = (int) (car[3] + scaleSpeed(car[3], Math.min(playerSpeed, speed), type));
			} else {
				car[3] = (int) (car[3] + scaleSpeed(car[3], speed, type));
			}
			// Rows are 16.16 fixed point, so 1245184 is row 19. Keeping cars at or below it keeps
			// the edge lookups at curve sample (19 - 15) / 4 = 1 or later, because leftCurveX and
			// rightCurveX divide by their sample index.
			if (car[3] < 1245184) {
				car[3] = 1245184;
			}
			// Screen x comes from the edge distance: measured in from the right edge for type 0,
			// out from the left edge for trucks.
			car[2] = projectToScreen(car[3], car[6], type);
			int depthStep = getDepthOffset(car[3] >> 16);
			// The frame is the model's base plus the depth step. Models 0 and 1 add one more for
			// type 0 cars, and model 3 cycles four animation frames.
			car[10] = rowData[car[1] << 1];
			if (car[1] < 2) {
				car[10] += depthStep + (car[0] == 0 ? 1 : 0);
			} else if (car[1] == 3) {
				animFrame++;
				if (animFrame >= 4) {
					animFrame = 0;
				}
				car[10] += (depthStep << 1) + animFrame;
			} else {
				car[10] += depthStep >> 1;
			}
			car[11] = blockData[car[9] + depthStep];
			car[12] = blockData[car[9] + depthStep + 1];
			// Index (size base + depth step) >> 1 matches the carHeights entry for the current
			// size pair.
			car[17] = carHeights[car[9] + depthStep >> 1];
			// Collision is checked after the car has moved, so the reaction uses this frame's
			// position.
			resolveCollision(car);

			// keep the list sorted by distance
			if (car[3] < prevPos && i - 1 > 0) {
				vehicles.removeElementAt(i - 1);
				vehicles.insertElementAt(car, i - 1 - 1);
			}
			prevPos = car[3];
		}
	}

	public static final boolean checkCarAhead(int car[], int index) {
		// Looks for a visible truck (row 45 or more) above this car. The first one found decides
		// the contact state and the result.
		for (int i = 0; i < vehicles.size(); i++) {
			if (index != i) {
				int otherCar[] = (int[]) vehicles.elementAt(i);
				// Trucks below the car or above the horizon do not count, and such a truck clears
				// both contact states.
				if (otherCar[0] == 1 && otherCar[3] >= 2949120 && otherCar[3] < car[3]) {
					int otherRow = otherCar[3] >> 16;
					int screenY = car[3] >> 16;
					int dy = screenY - car[12] - otherRow;
					int otherX = projectToScreen(car[3], otherCar[6], otherCar[0]);
					if (car[8] > 0) {
						// An AI car whose top is below row 211 and which is right of the road
						// centre moves left by 5.
						if (screenY - car[17] > 211 && roadCenterX(screenY) > car[2] - car[11]) {
							car[6] -= 5;
						} else if (car[2] - otherX <= car[11] << 1) {
							if (dy <= 0) {
								// driving in front
								if (car[13] != 2) {
									car[16] -= 20;
								}
								playSound(8, false);
								car[13] = 2;
								otherCar[13] = 2;
							} else {
								car[13] = 4;
								otherCar[13] = 4;
							}
						} else {
							car[13] = 0;
							otherCar[13] = 0;
						}
					} else if (car[2] - otherX <= car[11] << 1) {
						if (dy <= 0) {
							// driving in front
							car[13] = 2;
							otherCar[13] = 2;
							return false;
						}
						car[13] = 1;
						otherCar[13] = 1;
					} else {
						car[13] = 0;
						otherCar[13] = 0;
					}
					return true;
				}
				car[13] = 0;
				otherCar[13] = 0;
			}
		}
		return false;
	}

	public static final void drawCars(Graphics g, int runLayer) {
		for (int i = 0; i < vehicles.size(); i++) {
			int car[] = (int[]) vehicles.elementAt(i);
			int y = car[3] >> 16;
			if (y >= 45) {
				// A car whose top is off the bottom of the screen is not drawn. An AI car with
				// health left shows logoImage at the bottom, at its x for row 205.
				if (y - car[17] > 208) {
					if (car[8] > 0 && car[16] > 0) {
						int markerX = projectToScreen(13434880, car[6], car[0]);
						resetClip(g);
						g.drawImage(logoImage, markerX - 6, 194, 0);
					}
				} else if (runLayer == 2 && y > carRow || runLayer == 1 && y <= carRow && y > leadCar[1] || runLayer == 0 && y <= leadCar[1]) {
					if (car[1] == 0) {
						lastSoundId = car[18];
					}
					drawFrame(g, car[10], car[2], y, 0);
					if (car[8] > 0 && gameState == 1 && car[16] > 0) {
						// AI cars show their health above the car in the chase state.
						setCounterDigits(car[16]);
						drawTextRange(g, digitGlyphs, digitStart, digitEnd, car[2], y - car[17], 9, 0, 0);
					}
				}
			}
		}
	}

	public static final void spawnCar(int type, int pos, int speed, int model, int ai) {
		int[] car = new int[19];
		car[1] = 2;
		if (model < 0) {
			// Model -1 picks model 0 or 1 at random.
			car[1] = randomRange(0, 1);
		} else {
			car[1] = model;
		}
		if (car[1] == 0) {
			if (stage == 5 && model == 0) {
				car[18] = 0;
			} else {
				// Model 0 cars get a random variant 0..2, except the stage 5 target, which is
				// always 0.
				car[18] = randomRange(0, 2);
			}
		}
		car[16] = 100;
		car[8] = ai;
		car[0] = type;
		// The size base comes from the model's second rowData entry.
		car[9] = rowData[(car[1] << 1) + 1];
		// 312 requests a start below row 211, further down by carHeights[0] * 4 rows (<< 18 is 4
		// rows in 16.16).
		if (pos == 312) {
			car[3] = 13828096 + (carHeights[0] << 18);
		} else {
			car[3] = pos << 16;
		}
		// Without a given speed, cars run at 140, or 100 in stage 11.
		if (speed != 0) {
			car[5] = speed << 16;
		} else if (stage == 11) {
			car[5] = 6553600;
		} else {
			car[5] = 9175040;
		}
		// Both the current and the target distance from the edge start at 60.
		car[7] = 60;
		car[6] = car[7];
		vehicles.addElement(car);
	}

	public static final int projectToScreen(int row, int edgeDistance, int type) {
		// The edge distance is scaled by depth before being measured from the edge at the car's
		// row.
		int val = scaleByDepth(row, edgeDistance);
		if (type == 0) {
			return rightEdgeX(row >> 16) - val;
		} else {
			return leftEdgeX(row >> 16) + val;
		}
	}

	public static final int scaleByDepth(int row, int defaultSize) {
		// At row 211 the factor is exactly 1, because row + depthOffset equals depthDivisor << 16.
		// Smaller rows, nearer the horizon, scale down in proportion.
		return (int) (((long) (row + depthOffset) * defaultSize / depthDivisor) >> 16);
	}

	/**
	 * Movement is taken relative to playerSpeed and scaled by depth, like scaleByDepth. Type 0 advances
	 * by playerSpeed minus its own speed; other types advance by playerSpeed plus a quarter of theirs.
	 */
	public static final long scaleSpeed(int row, long speed, int type) {
		row += depthOffset;
		if (type == 0) {
			// At row 211 the factor is 1, so a relative speed of 160.0 moves a car 160 / 16 = 10
			// rows per frame. A positive difference moves a slower type 0 car down the screen.
			return ((playerSpeed - speed) * row / depthDivisor) >> 20;
		} else {
			return ((playerSpeed + (speed >> 2)) * row / depthDivisor) >> 20;
		}
	}

	public static final void drawSky(Graphics g) {
		// The sky pans against roadShift by curveSlope, plus the steering offset.
		int scrollX = backgroundOffset - (curveSlope * roadShift >> 14);
		int offset;
		int width;
		// The strip wraps. For scrollX 40 the left piece shows image columns 40..175 across the
		// first 136 pixels, and the right piece columns 0..39.
		if (scrollX >= 0) {
			offset = scrollX;
			width = 176 - scrollX;
		} else {
			width = -scrollX;
			offset = 176 + scrollX;
		}
		// the image wraps around, drawn in two pieces
		g.setClip(0, 0, width, 45);
		g.drawImage(backgroundImage, -offset, 0, 0);
		g.setClip(width, 0, offset, 45);
		g.drawImage(backgroundImage, width, 0, 0);
	}

	public static final int leftEdgeInterp(int y) {
		// Row y falls between samples (y - 15) / 4 and the next one, frac quarters of the way
		// along.
		int frac = (y - 15) % 4;
		int baseLeft = leftCurveX(((y - 15) / 4));
		if (frac == 0)
			return baseLeft;

		int nextLeft = leftCurveX(((y - 15) / 4) + 1);
		if (baseLeft == nextLeft)
			return baseLeft;

		int step;
		if (baseLeft > nextLeft) {
			// The +1 rounds the step away from the base. For example, base 40 and next 32 at frac
			// 2 give 40 - 2 * 9 / 4 = 36.
			step = frac * (baseLeft - nextLeft + 1) / 4;
		} else {
			step = -(frac * (nextLeft - baseLeft + 1) / 4);
		}
		return baseLeft - step;
	}

	public static final int rightEdgeInterp(int y) {
		int frac = (y - 15) % 4;
		// Same interpolation as leftEdgeInterp, applied to the right edge.
		int baseRight = rightCurveX(((y - 15) / 4));
		if (frac == 0)
			return baseRight;

		int nextRight = rightCurveX(((y - 15) / 4) + 1);
		if (baseRight == nextRight)
			return baseRight;

		int step;
		if (baseRight > nextRight) {
			step = frac * (baseRight - nextRight + 1) / 4;
		} else {
			step = -(frac * (nextRight - baseRight + 1) / 4);
		}
		return baseRight - step;
	}


    // Works out whether a car hits the player (front, rear or side) and applies the reaction.
    public static final void resolveCollision(int[] car) {
        // car[11] widens the player's length into the forward hit range, and closeRange is three
        // quarters of it; for example, carHalfWidth 20 and car[11] 12 give hitRange 32 and closeRange
        // 24.
        int length = car[12];
        int hitRange = carHalfWidth + car[11];
        int closeRange = hitRange - (hitRange >> 2);
        int carY = (car[3] >> 16);
        int hitType = 0;
        // Only cars overlapping the player sideways, within hitRange of x 88, can collide.
        if (car[2] - hitRange <= 88 && car[2] + hitRange >= 88) {
            // The player spans rows carRow - carHeight up to carRow. A car row outside that band is a
            // hit only if the car's body, reaching length rows up from carY, covers carRow (types 2, 6,
            // 7). A row inside the band gives types 1, 3, 4 or 5.
            if (carY < (carRow - carHeight) || carY >= carRow) {
                if (carY - length <= carRow && carY >= carRow) {
                    if (car[2] - closeRange > 88) {
                        hitType = 7;
                        System.out.println("half side colision2 RIght");
                    } else {
                        if (car[2] + closeRange < 88) {
                            System.out.println("half side colision2 Left");
                            hitType = 6;
                        } else {
                            hitType = 2;
                            System.out.println("front collision 2");
                        }
                    }
                }
            } else {
                if (car[2] + closeRange < 88) {
                    System.out.println("half side colision1 left");
                    hitType = 4;
                } else {
                    if (car[2] - closeRange > 88) {
                        hitType = 5;
                        System.out.println("half side colision1 Right");
                    } else {
                        // A car[0] == 0 car whose row is in the upper half of the player (carY <=
                        // carRow - carHeight/2) is hit from behind. A car[0] == 1 car in the band is
                        // always a front hit. Anything else is split into left or right by x.
                        if (car[0] == 0 && carY <= carRow - (carHeight >> 1)) {
                            hitType = 3;
                            System.out.println("rear collision1");
                        } else if (car[0] == 1) {
                            hitType = 1;
                            System.out.println("front collision1");
                        } else if (car[2] < 88) {
                            System.out.println("h s c 1 left");
                            hitType = 4;
                        } else {
                            System.out.println("h s c 1 right");
                            hitType = 5;
                        }
                    }
                }
            }
        }
        if (hitType > 0) {
            int shove = 0;
            int bounce = 0;
            int dir = 1;
            int type = car[0];
            // Types 4 and 6 hit the left side (dir -1), types 5 and 7 the right (dir 1). With dir,
            // type picks the sign of car[4], so car[0] == 1 cars bounce the opposite way.
            switch (hitType) {
                case 1:
                    // The car is placed just above the player's top row. Speed drops to 0, but the
                    // spark and the carHealth penalty apply only above accelSteps[0] (10.0).
                    car[3] = ((carRow - carHeight) - 1) << 16;
                    car[4] = 0;
                    if (playerSpeed > accelSteps[0]) {
                        triggerFlash((byte) 3);
                        if (gameState == 1) {
                            carHealth -= 20;
                        }
                    }
                    frontCollision = true;
                    playerSpeed = 0;
                    break;
                case 2:
                    // A car hit from behind the player is put just below the player's row, without
                    // sideways push, and loses half its speed.
                    car[3] = ((carRow + length) + 1) << 16;
                    car[4] = 0;
                    car[15] = (car[5] >> 1);
                    break;
                case 3:
                    car[3] = ((carRow - carHeight) - 1) << 16;
                    // Speed is halved and never left above half of car[5]. The extra carHealth
                    // cost applies only at 60.0 or more (3932160).
                    playerSpeed = Math.min(playerSpeed >> 1, car[5] >> 1);
                    car[4] = 0;
                    triggerFlash((byte) 3);
                    if (playerSpeed >= 3932160 && gameState == 1) {
                        carHealth -= 2;
                    }
                    break;
                case 4:
                case 6:
                    dir = -1;
                    // In gameState 1, car[8] > 0 with the player steering into the hit sets
                    // bounce (the car bounces); otherwise shove shoves the player. Other
                    // states either push the player by 384 and stop steering (car[1] == 1) or
                    // knock the car sideways by 12.
                    if (gameState == 1) {
                        if (hitType == 4) {
                            if (car[8] <= 0) {
                                shove = 1;
                            } else {
                                bounce = 1;
                                if (horizontalDir != -1) {
                                    shove = 1;
                                }
                            }
                        } else {
                            shove = 1;
                            if (car[8] > 0 && horizontalDir == -1) {
                                bounce = 1;
                            }
                        }
                    } else {
                        if (car[1] == 1) {
                            roadShift -= 384;
                            horizontalDir = 0;
                            updateCarSize(0);
                        } else {
                            if (type == 1) {
                                car[4] = -12;
                            } else {
                                car[4] = 12;
                            }
                        }
                    }
                    triggerFlash((byte) 1);
                    break;
                // The right-side hits keep dir at 1.
                case 5:
                case 7:
                    if (gameState == 1) {
                        if (hitType == 5) {
                            if (car[8] <= 0) {
                                shove = 1;
                            } else {
                                bounce = 1;
                                if (horizontalDir != 1) {
                                    shove = 1;
                                }
                            }
                        } else {
                            shove = 1;
                            if (car[8] > 0 && horizontalDir == 1) {
                                bounce = 1;
                            }
                        }
                    } else {
                        if (car[1] == 1) {
                            roadShift += 384;
                            horizontalDir = 0;
                            updateCarSize(0);
                        } else {
                            if (type == 1) {
                                car[4] = 12;
                            } else {
                                car[4] = -12;
                                car[15] = (car[5] >> 1);
                            }
                        }
                    }
                    triggerFlash((byte) 2);
                    break;
            }
            // A bounce costs the car one health, plays sound 8 and pushes the car sideways by 12
            // with half its speed lost. Without a shove the road moves 128 toward dir.
            if (bounce != 0) {
                car[16]--;
                playSound(8, false);
                if (type == 1) {
                    car[4] = dir * 12;
                } else {
                    car[4] = (-12) * dir;
                }
                car[15] = (car[5] >> 1);
                if (shove == 0) {
                    roadShift += 128 * dir;
                }
            }
            // A shove costs one carHealth and moves roadShift 384 toward dir. Lateral speed 8
            // is set only when no bounce already set 12.
            if (shove != 0) {
                carHealth--;
                roadShift += dir * 384;
                if (bounce == 0) {
                    if (type == 1) {
                        car[4] = dir * 8;
                    } else {
                        car[4] = (-8) * dir;
                    }
                }
            }
        }
    }

    public static final boolean checkObstacleHit(int y, int x, int length, int halfWidth, boolean rightSide, boolean apply) {
        // Rows at or above 45 never collide. The loop returns on the first obstacle that matches, so
        // later objects in entities are not checked.
        if (y <= 45) return false;
        int index = 0;
        while (index < entities.size()) {
            int[] obstacle = (int[]) entities.elementAt(index);
            // Sum of both half widths. The x tests below reduce to |x - obstacle x| < hitWidth.
            int hitWidth = obstacle[5] + halfWidth;
            int obstacleRow = (obstacle[3] >> 16);
            // Left (obstacle[0] == 0) and right (obstacle[0] == 1) objects are tested with
            // mirrored x conditions. With rightSide set, only obstacle[0] == 1 objects can match.
            if (!rightSide || obstacle[0] != 1) {
                // A match also needs the obstacle's row to lie within the length span ending at
                // row y.
                if (!rightSide && obstacle[0] == 0 && obstacleRow <= y && obstacleRow >= y - length
                        && x - hitWidth < obstacle[2] && x > obstacle[2] - hitWidth) {
                    if (!apply) return true;
                    // Overlapping past the obstacle's inner half counts as a head-on hit; a
                    // shallower overlap counts as a side graze.
                    if (x - hitWidth < obstacle[2] - (obstacle[5] >> 1)) {
                        // overlap is how far the obstacle row sits inside the length span; it is pushed
                        // back scaled by perspective. For example, overlap 4, perspectiveScale 1
                        // and obstacleRow 47 give (4 << 20) / 32 = 131072, passed as -131072.
                        int overlap = length - (y - obstacleRow);
                        if (overlap > 0) {
                            updateRoadsideObjects(-((overlap * perspectiveScale << 20) / (obstacleRow - 15)));
                            if (playerSpeed > accelSteps[0]) {
                                if (gameState == 1) carHealth -= 5;
                                playSound(6, true);
                                handleDriveKeyRelease(0);
                            }
                        }
                        return true;
                    }
                    // A side graze returns false although it changes state. Speed drops by
                    // accelSteps[0], clamped at 0, and roadShift is pushed away from the obstacle.
                    roadShift -= 64;
                    horizontalDir = 0;
                    updateCarSize(0);
                    if (playerSpeed > 0) {
                        if (gameState == 1 && playerSpeed > accelSteps[0]) {
                            carHealth--;
                            roadShift -= 128;
                        } else {
                            roadShift -= 64;
                        }
                        if (playerSpeed >= accelSteps[0]) playSound(6, true);
                        playerSpeed -= accelSteps[0];
                        if (playerSpeed < 0) playerSpeed = 0;
                    }
                    return false;
                }
                ++index;
            } else {
                // Mirror of the left-side test for right-side objects.
                if (obstacleRow <= y && obstacleRow >= y - length
                        && x > obstacle[2] - hitWidth && x - hitWidth < obstacle[2]) {
                    if (!apply) return true;
                    // Head-on when the reach passes the obstacle's outer half, mirroring the left
                    // test.
                    if (x + hitWidth > obstacle[2] + (obstacle[5] >> 1)) {
                        int overlap = length - (y - obstacleRow);
                        if (overlap > 0) {
                            updateRoadsideObjects(-((overlap * perspectiveScale << 20) / (obstacleRow - 15)));
                            if (playerSpeed > accelSteps[0]) {
                                if (gameState == 1) carHealth -= 5;
                                playSound(6, true);
                                handleDriveKeyRelease(0);
                            }
                        }
                        return true;
                    }
                    horizontalDir = 0;
                    updateCarSize(0);
                    if (playerSpeed > 0) {
                        if (gameState == 1 && playerSpeed > accelSteps[0]) {
                            carHealth--;
                            roadShift += 128;
                        } else {
                            roadShift += 64;
                        }
                        if (playerSpeed >= accelSteps[0]) playSound(6, true);
                        playerSpeed -= accelSteps[0];
                        if (playerSpeed < 0) playerSpeed = 0;
                    }
                    return false;
                }
                ++index;
            }
        }
        return false;
    }

    // Draws the speedometer needle; the angle is in 16.16 fixed point.
    public static final void drawSpeedometer(Graphics graphics) {
        // The shown speed is halved in stage 9, and in stage 11 it is divided by 3 plus 1.
        int speed = playerSpeed >> 16;
        if (stage == 9) {
            speed >>= 1;
        } else if (stage == 11) {
            speed = speed / 3 + 1;
        }
        int cx;
        int cy;
        // Speeds 1 to 19 use a fixed needle. Otherwise 0..100 sweeps the angle from pi/2 to pi,
        // and above 100 it continues at pi per 380 units.
        if (speed <= 0 || speed >= 20) {
            int angle;
            if (speed <= 100) {
                angle = 102943 + ((speed * 205887) / 200);
            } else {
                angle = 205887 + ((205887 * (speed - 100)) / 380);
            }
            // A 12-pixel needle. At speed 0 the sine is 1, so it points straight down; at 100 it
            // points left; faster speeds swing it up.
            cy = (sin(angle) * 12) >> 16;
            if (cy >= 12) {
                cy = 12;
                cx = 0;
            } else {
                // The horizontal part follows from the fixed length, so cx is never negative and
                // the needle stays left of its hub.
                cx = isqrt(144 - (cy * cy));
            }
        } else {
            cx = 1;
            cy = 11;
        }
        resetClip(graphics);
        graphics.drawImage(speedometerImage, 140, 1, 0);
        graphics.setColor(65535);
        graphics.drawLine(174, 26, 174 - cx, 26 + cy);
    }

    // Starts the collision spark effect unless one is already running.
    public static final void triggerFlash(byte kind) {
        // flashSides is the running spark's side mask: 1 left, 2 right, 3 both. A new hit
        // is ignored until the current spark ends.
        if (flashSides <= 0) {
            // The side mask chooses which sides drawFlash draws.
            flashSides = kind;
            // flashTimer starts at carHalfWidth. drawFlash adds 4 per frame and stops at 40.
            flashTimer = (byte) carHalfWidth;
            // Sound 8 restarts at most every 300 ms, whatever the hit.
            playSound(8, true);
        }
    }

    // Draws the spreading spark dots beside the player's car; bit 2 is the right side, bit 1 the left.
    public static final void drawFlash(Graphics graphics) {
        if (flashSides <= 0) return;
        int playerTopRow = carRow - carHeight;
        resetClip(graphics);
        graphics.setColor(16250647);
        // The dots move out as the square root of the timer. They sit at 1, 2 and 4 times that
        // spread above the player's row at carRow - carHeight.
        int spread = isqrt(flashTimer);
        // Dots are 2 pixels at the low row 198 and 1 pixel otherwise.
        int thickness = (carRow == 198) ? 2 : 1;
        if ((flashSides & 2) > 0) {
            drawFlashBars(graphics, playerTopRow, spread, flashTimer, thickness);
        }
        if ((flashSides & 1) > 0) {
            drawFlashBars(graphics, playerTopRow, spread, -flashTimer, thickness);
        }
        flashTimer += 4;
        // The spark ends once the timer reaches 40, which allows a new one.
        if (flashTimer >= 40) flashSides = 0;
    }

    // Draws one side's three spark dots.
    public static final void drawFlashBars(Graphics graphics, int playerTopRow, int spread, int offset, int thickness) {
        // offset is signed: positive flashTimer draws right of x 88 and negative draws left.
        graphics.fillRect(88 + offset, playerTopRow - spread, thickness, thickness);
        graphics.fillRect(88 + offset, playerTopRow - (spread << 1), thickness, thickness);
        graphics.fillRect(88 + offset, playerTopRow - (spread << 2), thickness, thickness);
    }

    // Releases the per-level data and resets the level state.
    public static final void releaseLevel() {
        // Clears the hero, images, panels, frame data and scripts from the stage just left.
        heroType = -1;
        speedometerImage = null;
        logoImage = null;
        cheatMode = false;
        backgroundImage = null;
        heroHealth = 0;
        // -10 keeps the hero hidden, since drawPlayer skips heroes at or below -10.
        chainCount = -10;
        enemyX = -1;
        enemyState = 4;
        savedStageFound = false;
        gamePaused = false;
        exitRequested = false;
        active = false;
        repaintNeeded = true;
        dirty = true;
        leadCar = null;
        backBuffer = null;
        backGraphics = null;
        scrollBarImage = null;
        fastGraphics = null;
        pictures = null;
        subPictures = null;
        subOffsetX = null;
        subOffsetY = null;
        subWidths = null;
        subHeights = null;
        frameStarts = null;
        partSubs = null;
        partOffsetX = null;
        partOffsetY = null;
        speakerScript = null;
        polyPoints = null;
        successScript = null;
        failureScript = null;
        currentScript = null;
        dialogLines = null;
        // 3 marks a first attempt, so run loads the stage's resources afresh.
        triesLeft = 3;
        // Past the last stage, no intro is prepared.
        if (stage > 15) return;
        // Even stages get the full-screen intro text with the standard panel, odd ones the driving
        // intro text.
        if ((stage & 1) == 0) {
            setupPanelStandard(true);
        } else {
            loadTextLines(true);
        }
    }

    // Sets up the level data and loads the "/a1.png" image.
    public static final void initGame() {
        // Loads the pictures, scripts and sky strip before the chapter data and frames.
        loadCommon();
        // 92 x values in [0..91] and 92 y values in [92..183]. The outer corners are fixed here,
        // and drawRoad fills the rest each frame.
        polyPoints = new int[184];
        polyPoints[0] = -1;
        polyPoints[1] = -1;
        polyPoints[91] = 176;
        polyPoints[90] = 176;
        polyPoints[92] = 45;
        polyPoints[93] = 211;
        polyPoints[183] = 45;
        polyPoints[182] = 211;
        loadChapterData();
        // Allocated for every driving stage, so drawCars can read leadCar[1]; only stage 9 gives
        // it its own values.
        leadCar = new int[5];
        switch (stage) {
            case 3:
                // Stage 3 reads its dialog script (text id, icon id pairs) from sprite entry 32.
                speakerScript = loadSprite(32);
                break;
            case 9:
                leadCar = new int[5];
                leadCar[2] = 60;
                leadCar[3] = 160;
                break;
            default:
                break;
        }
        loadFrames(false);
        try {
            // A missing image leaves logoImage null.
            logoImage = Image.createImage("/a1.png");
        } catch (Exception exp) {
        }
    }

    public static final void setTimer(int secs) {
        // The countdown's second starts now.
        stateStartTime = System.currentTimeMillis();
        // secondsLeft holds whole seconds left. It is counted down by tickCountdown and polled as <=
        // 0 by updateState and updateDriveAttack.
        secondsLeft = secs;
    }

    // Advances the game flow of the current mode each frame.
    public static final void updateState() {
        // States 4 and 5 show one message page every 3 seconds. At the end, success goes to 98 and
        // failure retries until triesLeft (3 from releaseLevel) runs out.
        if (gameState == 5 || gameState == 4) {
            if (secondsLeft <= 0) {
                if (loadNextScriptFrame()) {
                    setTimer(3);
                    dirty = true;
                } else {
                    if (gameState == 5) {
                        gameState = 98;
                    } else if (gameState == 4) {
                        triesLeft--;
                        if (triesLeft > 0) {
                            loadTextLines(true);
                        } else {
                            releaseDriveData();
                            loadTextLines(false);
                        }
                    }
                }
            }
            return;
        }
        // Only odd stages have driving logic here, so even values do nothing.
        switch (stage) {
            case 1:
                // Stage 1 spawns a truck when one is pending, and otherwise a car.
                if (nextTruckSpawn > 0) {
                    spawnTrafficCar(1);
                } else if (nextCarSpawn > 0) {
                    spawnTrafficCar(0);
                }
                if (gameState == 0) {
                    if (secondsLeft > 0) {
                        // Mode 1 ends in state 2 once trackPosition reaches 83200 before time runs
                        // out. There, updateSpeed brakes the car and success follows when it
                        // stops; timing out fails the stage.
                        if (trackPosition >= 83200) {
                            gameState = 2;
                            controlsEnabled = false;
                        }
                    } else {
                        endDriveStage(false);
                    }
                } else if (gameState == 2 && brakeToStop()) {
                    handleDriveKeyRelease(0);
                    endDriveStage(true);
                }
                break;
            case 3:
                if (nextTruckSpawn > 0) {
                    spawnTrafficCar(1);
                }
                // Stage 3 waits 6 seconds, then an AI car in mode 2 comes from below at speed 300
                // and must be survived for 60 seconds. A dialog then runs page by page and ends
                // the stage with success.
                if (gameState == 0) {
                    if (secondsLeft <= 0) {
                        gameState = 1;
                        spawnCar(0, 312, 300, 2, 2);
                        setTimer(60);
                    }
                } else if (gameState == 1) {
                    if (secondsLeft <= 0) {
                        gameState = 3;
                        handleDriveKeyRelease(0);
                        controlsEnabled = false;
                        setupPanelIntro();
                        scriptCursor = 0;
                        loadDialogPage();
                        setTimer(3);
                    }
                } else if (gameState == 3 && secondsLeft <= 0) {
                    if (loadDialogPage()) {
                        setTimer(3);
                    } else {
                        endDriveStage(true);
                    }
                }
                break;
            case 5:
                if (nextTruckSpawn > 0) {
                    spawnTrafficCar(1);
                }
                // Stage 5 waits 4 seconds and sends a mode 1 car from below. updateCars sets
                // nextCarSpawn when a car leaves the screen, which ends the stage with success.
                if (gameState == 0) {
                    if (secondsLeft <= 0) {
                        spawnCar(0, 312, 180, 0, 1);
                        gameState = 1;
                    }
                } else if (nextCarSpawn > 0) {
                    endDriveStage(true);
                    nextCarSpawn = 0;
                }
                break;
            case 7:
                if (nextTruckSpawn > 0) {
                    spawnTrafficCar(1);
                }
                // Stage 7 is like stage 5 with a mode 2 car at speed 330. The player's attack
                // sequence runs every frame.
                if (gameState == 0) {
                    if (secondsLeft <= 0) {
                        spawnCar(0, 312, 330, 3, 2);
                        gameState = 1;
                    }
                } else if (gameState == 1) {
                    updateDriveAttack();
                    if (nextCarSpawn > 0) {
                        endDriveStage(true);
                        nextCarSpawn = 0;
                    }
                }
                break;
            case 9:
                if (nextTruckSpawn > 0) {
                    spawnTrafficCar(1);
                }
                // Stage 9 sends a chain of cars: the first when the countdown ends, and each
                // further one when the previous one leaves.
                if (gameState == 0) {
                    if (secondsLeft <= 0) {
                        gameState = 1;
                        nextCarSpawn = 1;
                    }
                } else {
                    updateDriveAttack();
                    if (nextCarSpawn > 0) {
                        // chainCount starts at -10 from releaseLevel, so twelve more cars spawn, one
                        // per nextCarSpawn signal, before the next signal ends the stage.
                        if (chainCount < 2) {
                            spawnCar(0, 312, 330, 2, 2);
                        } else {
                            endDriveStage(true);
                        }
                        chainCount++;
                        nextCarSpawn = 0;
                    }
                }
                break;
            case 11:
                if (nextTruckSpawn > 0) {
                    spawnTrafficCar(1);
                }
                if (nextCarSpawn > 0) {
                    spawnTrafficCar(0);
                }
                // Stage 11 works like stage 1, but both traffic kinds can spawn each frame and the
                // goal is 38400.
                if (gameState == 0) {
                    if (secondsLeft > 0) {
                        if (trackPosition >= 38400) {
                            gameState = 2;
                            controlsEnabled = false;
                        }
                    } else {
                        endDriveStage(false);
                    }
                } else if (gameState == 2 && brakeToStop()) {
                    handleDriveKeyRelease(0);
                    endDriveStage(true);
                }
                break;
            case 15:
                // roadShift is stepped back to 0 while steering left. Then carRow moves up 5 per
                // frame until below 45. eventStartTime is refreshed on every move, so the 2 s wait
                // counts from the last step.
                if (roadShift < 0) {
                    horizontalDir = -1;
                    inputDir = -1;
                    roadShift--;
                } else {
                    horizontalDir = 0;
                    if (carRow >= 45) {
                        carRow -= 5;
                        updateCarSize(1);
                        eventStartTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - eventStartTime > 2000) {
                        releaseDriveData();
                        loadTextLines(false);
                    }
                }
                inputDir = -1;
                break;
        }
    }

    // Steps the timed animation sequence driven by animTick.
    public static final void updateDriveAttack() {
        // Step 1 waits for its one-second timer, then starts the blink sequence with blinkTimer 1.
        if (animTick == 1) {
            if (secondsLeft <= 0) {
                animTick = 2;
                blinkTimer = 1;
                animIndex = 0;
            }
            return;
        }
        if (animTick == 2) {
            // blinkTimer goes up every two frames. At 3 the attack holds for 1 second, then cools
            // down for 4 seconds, and at animTick 0 another attack can start.
            animIndex++;
            if (animIndex > 1) {
                blinkTimer++;
                animIndex = 0;
            }
            if (blinkTimer == 3) {
                setTimer(1);
                blinkTimer = 0;
                animTick = 3;
            }
        } else if (animTick == 3) {
            if (secondsLeft <= 0) {
                setTimer(4);
                blinkTimer = 0;
                animTick = 10;
            }
        } else if (animTick == 10 && secondsLeft <= 0) {
            blinkTimer = 0;
            animTick = 0;
        }
    }

    // Counts the timer down once per second.
    public static final void tickCountdown() {
        if (secondsLeft <= 0) return;
        // The countdown runs from stateStartTime, which setTimer and each tick move.
        long diff = System.currentTimeMillis() - stateStartTime;
        // A tick up to 1.5 s late advances the start by exactly 1000 ms, so the excess carries
        // into the next second. Anything later resynchronises to now, and secondsLeft still drops by
        // only one.
        if (diff >= 1000) {
            if (diff < 1500) {
                stateStartTime += 1000;
            } else {
                stateStartTime = System.currentTimeMillis();
            }
            secondsLeft--;
        }
    }

    // Draws countdown and progress bar.
    public static final void drawCountdown(Graphics graphics) {
        int showSeconds = 0;
        int distanceLeft = -1;
        switch (stage) {
            case 1:
                // Stage 1 shows the clock and the distance still to drive while racing, and only
                // the clock in state 1.
                if (gameState == 0) showSeconds = 1;
                if (gameState == 0) {
                    // The subtraction binds before the shift. With trackPosition 0 this gives 83200 >>
                    // 7 = 650, shown as 650 >> 4 = 40; mode 11 starts at 38400 >> 8 = 150, shown
                    // as 9.
                    distanceLeft = 83200 - trackPosition >> 7;
                    if (distanceLeft < 0) distanceLeft = 0;
                }
                if (gameState == 1) showSeconds = 1;
                break;
            case 3:
                if (gameState == 1) showSeconds = 1;
                break;
            case 5:
            case 7:
            case 9:
            case 15:
                break;
            case 11:
                if (gameState == 0) showSeconds = 1;
                if (gameState == 0) {
                    distanceLeft = 38400 - trackPosition >> 8;
                    if (distanceLeft < 0) distanceLeft = 0;
                }
                break;
            default:
                // Stages without a case print the raw speed at the top-left corner.
                graphics.drawString(Integer.toString(playerSpeed >> 16), 0, 0, 0);
                break;
        }
        if (showSeconds != 0) {
            formatTime(secondsLeft);
            // The clock goes at (3, 3), left aligned.
            drawTextLine(graphics, countdownDigits, 3, 3, 0, 0, 0);
        }
        if (distanceLeft >= 0) {
            // The distance shows as two digits right aligned at x 87, followed by text 130.
            setCountdown(distanceLeft >> 4);
            drawTextLine(graphics, digitGlyphs, 87, 3, 2, 0, 0);
            drawText(graphics, 130, 88, 3, 0, 0, 0);
        }
    }

    // Slows the player down and moves the car towards roadRightX - 88 by up to 5 per frame.
    public static final void followPlayerWhileBraking(int[] car) {
        // When the player has stopped, the follower stage fails and the car stops too.
        if (brakeToStop()) {
            endDriveStage(false);
            car[5] = 0;
            return;
        }
        // The follower keeps the player's speed, so it stays level with the player.
        car[5] = playerSpeed;
        // car[6] eases toward roadRightX - 88 by at most 5 per frame; for example, a gap of 12 closes
        // by 5.
        int delta = roadRightX - 88 - car[6];
        if (delta > 0) {
            car[6] += Math.min(5, delta);
        } else if (delta < 0) {
            car[6] -= Math.min(5, -delta);
        }
    }

    public static final boolean brakeToStop() {
        if (playerSpeed <= 0) return true;
        // Steers right until roadShift reaches -2177, losing 5 per frame only at 120 or more;
        // after that it drives straight and loses 10 per frame.
        if (roadShift > -2177) {
            horizontalDir = 1;
            if (playerSpeed >= 7864320) {
                playerSpeed -= 327680;
            }
        } else {
            horizontalDir = 0;
            playerSpeed -= 655360;
        }
        if (playerSpeed <= 0) {
            playerSpeed = 0;
            return true;
        }
        return false;
    }

    // Maps a screen y to an even offset value, larger towards the horizon.
    public static final int getDepthOffset(int y) {
        int ret;
        // Rows 198 and below give 0, rows 123..197 give (198 - y) / 19, and rows up to 122 give 4
        // or 5. For example, row 160 gives 4 after doubling and row 40 gives 10.
        if (y >= 198) {
            ret = 0;
        } else if (y <= 122) {
            ret = (122 - y) / 40 + 4;
            if (ret >= 6) ret = 5;
        } else {
            ret = (198 - y) / 19;
        }
        // Doubled because callers index (half width, height) pairs in blockData.
        return ret << 1;
    }

    public static final void drawMessagePanel(Graphics graphics) {
        // When dirty was clear it is only set here, so drawScrollPanel redraws the frame and
        // copies the whole buffer without rebuilding the rows.
        if (dirty) {
            redrawTextRows();
        } else {
            dirty = true;
        }
        drawScrollPanel(graphics);
        if (speaker >= 0) {
            // A speaker icon is drawn beside the panel at y 40.
            drawSlotIcon(graphics, speaker, 40);
        }
        dirty = false;
    }

    // Loads the next text page of the current script; false when the script is done.
    public static final boolean loadNextScriptFrame() {
        // scriptCursor is the cursor into the script; each byte is a text id. A page shows 1 to 3
        // lines at 11 px each, so a 5-line text gives panelHeight 33.
        if (currentScript.length > scriptCursor) {
            // Pages of up to three lines. One line gives panelHeight 11.
            panelHeight = 33;
            dialogLines = getTextLines(currentScript[scriptCursor]);
            lineCount = Math.min(dialogLines.length, 3);
            lineCount = Math.max(1, lineCount);
            panelHeight = lineCount * 11;
            scriptCursor++;
            return true;
        }
        // At the end of the script the panel closes.
        active = false;
        return false;
    }

    // Ends the stage and starts the success or failure message script.
    public static final void endDriveStage(boolean success) {
        // Result pages have no speaker icon.
        speaker = -1;
        setupPanelResult();
        scriptCursor = 0;
        // Success plays the successScript script and failure the failureScript one. The cursor must be 0
        // before the first page is loaded, which then stays for 3 seconds.
        if (success) {
            gameState = 5;
            currentScript = successScript;
            playSound(3, false);
        } else {
            gameState = 4;
            currentScript = failureScript;
            playSound(4, false);
        }
        alwaysShowScrollBar = false;
        showTextBorder = false;
        cornerRadius = 12;
        loadNextScriptFrame();
        setTimer(3);
        dirty = true;
        active = true;
    }

    // Loads the next text page and icon pair from speakerScript; false when no pair is left.
    public static final boolean loadDialogPage() {
        dirty = true;
        active = true;
        if (scriptCursor == 0) {
            // The panel is placed and styled only on the first page.
            panelY = 7;
            panelWidth = 123;
            panelX = 44;
            panelFont = 0;
            alwaysShowScrollBar = false;
            cornerRadius = 30;
        }
        // speakerScript holds pairs of text id and icon id. A trailing odd byte is never shown,
        // and speaker -1 marks no icon.
        if (scriptCursor < speakerScript.length - 1) {
            panelHeight = 33;
            lineCount = 3;
            dialogLines = getTextLines(speakerScript[scriptCursor]);
            lineCount = Math.min(dialogLines.length, 3);
            lineCount = Math.max(1, lineCount);
            panelHeight = lineCount * 11;
            // The second byte of each pair becomes the icon drawn by drawMessagePanel.
            speaker = speakerScript[scriptCursor + 1];
            scriptCursor += 2;
            return true;
        }
        speaker = -1;
        return false;
    }


  public static final void drawParticles(Graphics graphics) {
    resetClip(graphics);
    graphics.setColor(0xc0c0c0);
    // Mode 1 draws 65 short diagonal streaks of 1 to 3 pixels at random places, new on every
    // frame.
    if (particleMode == 1) {
      for (int i = 0; i < 65; i++) {
        int x = randomRange(0, 176);
        int y = randomRange(0, 208);
        int len = randomRange(1, 3);
        graphics.drawLine(x, y, x + len, y + len);
      }
    } else if (particleMode == 2) {
      graphics.setColor(0xc0c0c0);
      // Mode 2 draws 40 grey dots and 45 white sparkles at random places.
      for (int i = 0; i < 40; i++) {
        graphics.fillRect(randomRange(0, 176), randomRange(0, 208), 1, 1);
      }
      graphics.setColor(0xffffff);
      for (int i = 0; i < 45; i++) {
        drawSparkle(graphics, randomRange(0, 176), randomRange(0, 208));
      }
    }
  }

  public static final void drawSparkle(Graphics graphics, int x, int y) {
    // Four random dots within one pixel of the centre, plus the centre itself.
    for (int i = 0; i < 4; i++) {
      graphics.fillRect(randomRange(x - 1, x + 1), randomRange(y - 1, y + 1), 1, 1);
    }
    graphics.fillRect(x, y, 1, 1);
  }

  public static final void resetDriveStage() {
    // The road starts wide with both slopes at 252, and roadShift -2048 places the car right of
    // centre.
    leftEdgeSlope = 252;
    rightEdgeSlope = 252;
    cameraRoadOffset = 0;
    offsetX = 0;
    roadShift = -2048;
    turningRight = false;
    turningLeft = false;
    lastTurnEnd = 0;
    turnStart = 0;
    turnEnd = 0;
    turnMidpoint = 0;
    turnLength = 0;
    trackPosition = 0;
    lastTurnPosition = 0;
    distance = 0;
    perspectiveScale = 0;
    depthOffset = 0;
    depthDivisor = 0;
    animFrame = 0;
    animTick = 0;
    animIndex = 0;
    blinkTimer = 0;
    // -999 makes roadside spawns possible from the first frame.
    lastLeftSpawn = -999;
    lastRightSpawn = -999;
    controlsEnabled = true;
    if (stage == 11) {
      // The start speed is 160 in stage 11 and 200 elsewhere (0xa00000 and 0xc80000 in 16.16).
      playerSpeed = 0xa00000;
    } else {
      playerSpeed = 0xc80000;
    }
    entities = new Vector();
    vehicles = new Vector();
    horizontalDir = 0;
    inputDir = 0;
    carRow = 198;
    carHealth = 100;
    flashSides = 0;
    flashTimer = 0;
    backgroundOffset = 0;
    curveSlope = 0;
    nextCarSpawn = 0;
    nextTruckSpawn = 0;
    active = false;
    // The car's size is set before updateProjection, which needs the slopes reset above.
    updateCarSize(1);
    updateProjection();
    // stage must be set before this call, since cars, timers and carRow depend on it.
    switch (stage) {
      default:
        break;

      case 1:
        // Stage 1 starts with a car and a truck at row 19 and a 60-second limit.
        spawnCar(0, 19, 0, -1, 0);
        spawnCar(1, 19, 0, -1, 0);
        setTimer(60);
        break;

      case 3:
        spawnCar(1, 19, 0, -1, 0);
        setTimer(6);
        break;

      case 5:
        setTimer(4);
        spawnCar(1, 19, 0, -1, 0);
        break;

      case 7:
        spawnCar(1, 19, 0, -1, 0);
        // Stages 7 and 9 put the player at row 126 and pick the size for that row.
        carRow = 126;
        setTimer(4);
        updateCarSize(1);
        break;

      case 9:
        // leadCar must already exist in level 9; 65 is the top of the range updateLeadCar
        // allows.
        leadCar[1] = 65;
        spawnCar(1, 19, 0, -1, 0);
        carRow = 126;
        updateCarSize(1);
        setTimer(4);
        chainCount = 0;
        break;

      case 11:
        spawnCar(1, 19, 0, -1, 0);
        spawnCar(0, 19, 0, -1, 0);
        setTimer(60);
        break;

      case 15:
        // The final driving stage runs without player control; updateState moves the car.
        controlsEnabled = false;
        break;
    }
  }

  /**
   * After this, entities and vehicles are null until resetDriveStage creates them again.
   */
  public static final void releaseDriveData() {
    // Drops the driving images and tables; run reloads them through initGame on the next first
    // attempt.
    speedometerImage = null;
    backgroundImage = null;
    logoImage = null;
    blockData = null;
    carHeights = null;
    roadsideWidths = null;
    rowData = null;
    entities = null;
    vehicles = null;
    System.gc();
  }

  public static final void spawnTrafficCar(int type) {
    if (type == 1) {
      // A car spawns only once trackPosition reaches the threshold, which is then cleared; level 11
      // uses the fixed speed 100.
      if (trackPosition >= nextTruckSpawn) {
        // Trucks drive at a random 120 to 180.
        spawnCar(1, 19, randomRange(120, 180), -1, 0);
        nextTruckSpawn = 0;
      }
    } else if (trackPosition >= nextCarSpawn) {
      int speed;
      if (stage == 11) speed = 100;
      else speed = randomRange(120, 180);

      spawnCar(0, 19, speed, -1, 0);
      nextCarSpawn = 0;
    }
  }

  public static final void updateLeadCar() {
    if (leadCar == null) return;

    // Index 1 moves like a car of type 0 with the speed in index 3 (scaleSpeed), both in 16.16 form,
    // and the result is shifted back.
    leadCar[1] = (int) (leadCar[1] + (scaleSpeed(leadCar[1] << 16,
            leadCar[3] << 16, 0) >> 16));
    // Held between rows 19 and 65, so the lead vehicle stays near the horizon.
    if (leadCar[1] > 65) leadCar[1] = 65;
    else if (leadCar[1] < 19) leadCar[1] = 19;
    // Placed like a type 0 car, measured in from the right edge.
    leadCar[0] = projectToScreen(leadCar[1] << 16, leadCar[2], 0);
    leadCar[4] = getDepthOffset(leadCar[1]);
  }

  public static final void drawLeadCar(Graphics graphics) {
    if (leadCar == null || leadCar[1] < 45) return;

    // Uses model 1's frame base from rowData, plus the depth step and one.
    drawFrame(graphics, rowData[2] + leadCar[4] + 1, leadCar[0], leadCar[1], 0);
  }

  public static final void paintFightFrame(Graphics graphics) {
    // No drawing while run is building the stage.
    if (busy) return;

    frameStartMillis = System.currentTimeMillis();
    if (gameState == 80) {
      drawTextLines(graphics, (short) 124, 0, 113);
      return;
    }
    if (gameState == 100) {
      // An intro that fits on one screen is drawn once; a longer one is drawn as a scrollable
      // panel.
      if (maxScrollLine <= 0) {
        drawTextLines(graphics, (short) 117, 116, 113);
      } else {
        updateScroll();
        redrawTextRows();
        if (repaintNeeded) {
          drawScreenFrame(graphics, 1590399);
          drawTopBar(graphics, 117);
          drawStatusBar(graphics, 116, 113);
        }
        drawScrollPanel(graphics);
        repaintNeeded = false;
        blocked = false;
      }
      return;
    }
    if (gameState == 90) {
      drawPrompt(graphics, true);
      gameState = 99;
      stageLoadRequested = true;
      new Thread(instance).start();
      return;
    }
    if (gameState == 99) return;
    if (gameState == 98) {
      // Advances stage, skipping 13 so that stage 12 leads straight to 14. The result is saved and
      // the next intro prepared.
      releaseResources();
      stage++;
      if (stage == 13) stage++;
      saveGameState();
      releaseLevel();
      return;
    }
    if (gameState == 89) {
      drawPrompt(graphics, false);
      gameState = 97;
      return;
    }
    if (gameState == 97) {
      swapTextState(true);
      return;
    }
    fastGraphics = DirectUtils.getDirectGraphics(graphics);
    // While gamePaused the game logic stands still but the frame is still drawn.
    if (!gamePaused) {
      // updateGame returns false in stage 4, where the enemy is not driven by updateAi.
      if (updateGame()) {
        updateAi();
      }
      updatePlayer();
    }
    resetClip(graphics);
    // The fighting backdrop covers the whole screen, so each frame is drawn from scratch.
    graphics.drawImage(backgroundImage, 0, 0, 0);

    // each layer is drawn on its own so that one failing layer does not stop the frame
    try {
      drawOverlay(graphics);
    } catch (Exception e) {
    }
    try {
      drawEnemy(graphics);
    } catch (Exception e) {
    }
    try {
      drawPlayer(graphics);
    } catch (Exception e) {
    }
    try {
      drawStageForeground(graphics);
    } catch (Exception e) {
    }
    try {
      drawWobbleIcon(graphics);
    } catch (Exception e) {
    }
    if (active) {
      updateScroll();
      dirty = true;
      redrawTextRows();
      drawScrollPanel(graphics);
    }
    // The hero choice dial is drawn over everything except the soft keys and the pause box.
    drawMenu(graphics);

    try {
      int leftLabel, rightLabel;
      if (active) {
        leftLabel = 0;
        rightLabel = 122;
      } else {
        // With the dial open, the right label reads 114 and confirms the choice.
        if (heroDialState == 3) {
          leftLabel = 0;
          rightLabel = 114;
        } else {
          leftLabel = 120;
          rightLabel = 113;
        }
      }
      drawSoftKeyLabels(graphics, (short) leftLabel, (short) rightLabel);
    } catch (Exception e) {
    }
    if (gamePaused) drawDialogBox(graphics);
    blocked = false;
    repaintNeeded = false;

    long elapsed = System.currentTimeMillis() - frameStartMillis;
    if (elapsed < FRAME_TIME) {
      try {
        Thread.sleep(FRAME_TIME - elapsed);
      } catch (InterruptedException e) {
      }
    }
  }

  public static final void handleKeyPress(int key) {
    // the alternate codes 991 and 992 act as 2 and 5
    if (key == 991) key = 2;
    else if (key == 992) key = 5;
    // Keys are ignored while a stage is loading.
    if (gameState == 90 || gameState == 99) return;
    if (gameState == 80) {
      // Ignored until the text has been drawn once.
      if (repaintNeeded) return;

      if (key == 994) {
        stage = 16;
        releaseLevel();
        nextState = 8;
      }
      return;
    }
    if (gameState == 100) {
      if (repaintNeeded) return;
      // The intro text scrolls with up and down. The left soft key starts loading and the right
      // one asks to exit.
      if (key == 1) {
        scrollKeyPressed = true;
        inputDir = -1;
      } else if (key == 6) {
        scrollKeyPressed = true;
        inputDir = 1;
      } else if (key == 993) {
        gameState = 90;
      } else if (key == 994) {
        exitRequested = true;
        gameState = 89;
      }
      return;
    }
    if (heroDialState == 3) {
      switch (key) {
        case 8:
        case 994:
          heroDialState = 2;
          redraw = true;
          break;

        case 6:
          // Down and up move to the next unlocked hero slot, wrapping around.
          chooseHeroSlot(menuIndex + 1, true);
          break;

        case 1:
          chooseHeroSlot(menuIndex - 1, false);
          break;
      }
      return;
    }
    if (active) {
      if (key == 1) {
        scrollKeyPressed = true;
        inputDir = -1;
        return;
      }
      if (key == 6) {
        scrollKeyPressed = true;
        inputDir = 1;
        return;
      }
      if (key == 8 || key == 994) {
        // Confirms closer than 350 ms apart are dropped.
        if (System.currentTimeMillis() - lastConfirmTime < 350L) return;

        // When showNextDialogPage returns false the dialog lines are dropped and handleAction decides
        // whether the dialog stays active.
        if (!showNextDialogPage()) {
          dialogLines = null;
          active = handleAction();
          if (!active) redraw = true;
          if (speaker > 0) speaker = 0;
        }
        lastConfirmTime = System.currentTimeMillis();
      }
      return;
    }
    // With no heroHealth left every remaining key is ignored, including pause and 994.
    if (heroHealth <= 0) return;

    if (key == 993) {
      gamePaused = !gamePaused;
      redraw = true;
      return;
    }
    if (key == 994) {
      prevState = gameState;
      gameState = 89;
    }
    // No movement while frozen, during actions above 2, or while controlsEnabled is false (level 15 starts
    // that way).
    if (gamePaused || actionType > 2 || !controlsEnabled) return;

    // A held key locks the direction: the other direction is ignored until release, but the same
    // one may be pressed again.
    if (key == 2 && (!keyHeld || horizontalDir == -1)) {
      horizontalDir = -1;
      facingRight = false;
      keyHeld = true;
    } else if (key == 5 && (!keyHeld || horizontalDir == 1)) {
      horizontalDir = 1;
      facingRight = true;
      keyHeld = true;
    } else if (key == 8) {
      // In combat, confirm asks for a strike through inputDir 1, no sooner than 1000 ms after the
      // last one.
      if (actionType == 2) {
        if (!heroLocked && System.currentTimeMillis() - heroAttackTime >= 1000L) {
          inputDir = 1;
        }
      } else {
        handleAction();
      }
      lastConfirmTime = System.currentTimeMillis();
    }
  }

  public static final void handleKeyRelease(int key) {
    if (key == 991) key = 2;
    else if (key == 992) key = 5;
    switch (key) {
      case 0:
        keyHeld = false;
        // falls through: key 0 clears every input state

      default:
        inputDir = 0;
        blink = false;
        break;

      case 2:
      case 5:
        // Releasing left or right only unlocks the direction; horizontalDir keeps its value.
        keyHeld = false;
        break;
    }
  }

  public static final void updatePlayer() {
    // 500 ms after the death frame, stage 14 advances its script and other stages start the
    // failure script.
    if (heroFrame == -1 && actionType == 7 && System.currentTimeMillis() - eventStartTime > 500L) {
      if (stage == 14) {
        animFrame++;
        return;
      }
      startFailureScript();
    }

    // Precedence reads as (heroHealth <= 0 and actionType != 7) or heroType < 0, so an empty heroHealth
    // still lets the death action run.
    if (heroHealth <= 0 && actionType != 7 || heroType < 0) return;

    // Slots in frameOffsets: 0 and 7 are the right- and left-facing walk frames, 1 to 3 the combat
    // frames, 4 the talking loop, 5 the special move and 6 death.
    int base = heroType * 8;
    if (horizontalDir == -1 && chainCount <= 19 && actionType <= 2) {
      handleKeyRelease(0);
      // Retreating left to chainCount 19 or less drops the keys; with unlockMask set, the hero's
      // bit is recorded (heroType 3 sets bit 8), heroHealth is stored, and heroType -1 stops later
      // updates and drawing.
      if (unlockMask > 0) {
        unlockMask |= 1 << heroType;
        blockData[heroType] = (byte) heroHealth;
        heroType = -1;
      }
    }

    switch (actionType) {
      default:
        break;

      case 7:
        if (heroFrame == -1) return;

        // The death starts once heroTickCount passes 2; it moves the hero back 5 and leaves a corpse.
        heroTickCount++;
        if (heroTickCount > 2) {
          System.out.println("edath");
          eventStartTime = System.currentTimeMillis();
          playSound(7, true);
          heroFrame = -1;
          chainCount -= 5;
          addCorpse(chainCount, frameOffsets[base + 6] + 1);
          // enemyTable holds two shorts per entry; enemiesSpawned 3 reads index 4, and enemiesSpawned
          // 0 would give index -2 and throw.
          System.out.println(enemyX + " " + enemyTable[(enemiesSpawned - 1) << 1]);
          if (enemyX < 88 && enemyX < enemyTable[(enemiesSpawned - 1) << 1])
            attackPhase = 2;
          break;
        }
        heroFrame = frameOffsets[base + 6];
        break;

      case 6:
        // Walks the hero off to the left.
        chainCount -= 3;
        advanceAnim(base + 7);
        break;

      case 0:
        if (keyHeld && horizontalDir == -1 || !facingRight && heroTickCount > 0 && heroWalkFrame ==
                1 && heroWalkFrame == 3) {
          chainCount -= 3;
          advanceAnim(base + 7);
          break;
        }
        if (keyHeld && horizontalDir == 1 && !heroLocked || !facingRight && heroTickCount >
                0 && heroWalkFrame == 1 && heroWalkFrame == 3) {
          // Moving right is refused while heroLocked holds the hero at a stage's goal.
          chainCount += 3;
          advanceAnim(base + 0);
          break;
        }
        // In speaker 1 the frame steps through 0..2, one step every 8 calls.
        if (speaker == 1) {
          animTick++;
          if (animTick >= 8) {
            animTick = 0;
            animIndex++;
            if (animIndex > 2) {
              animIndex = 0;
            }
          }
          heroFrame = frameOffsets[base + 4] + animIndex;
          break;
        }
        // Standing still shows the current walk frame, facing the last direction.
        heroFrame = heroWalkFrame;
        if (facingRight) heroFrame += frameOffsets[base + 0];
        else heroFrame += frameOffsets[base + 7];
        break;

      case 4:
        heroFrame = heroWalkFrame;
        if (facingRight) heroFrame += frameOffsets[base + 0];
        else heroFrame += frameOffsets[base + 7];
        break;

      case 2:
        if (inputDir == 1 && !heroLocked &&
                System.currentTimeMillis() - heroAttackTime >= 1000L) {
          heroLocked = true;
          actionTimer = 0;
          // A hit within 32 units of a live enemy is only marked here; updateHeroAttack applies it.
          if (enemyX - chainCount <= 32 && enemyHp > 0) {
            // The enemy must be within 32 pixels of the hero.
            enemyHitPending = true;
            playSound(6, false);
          }
          heroAttackTime = System.currentTimeMillis();
        }
        if (heroLocked) {
          updateHeroAttack(base);
          break;
        }
        if (horizontalDir == -1 && (keyHeld || heroTickCount > 0 && heroWalkFrame == 1 &&
                heroWalkFrame == 3)) {
          facingRight = true;
          chainCount -= 3;
          advanceAnim(base + 3);
          break;
        }
        // Moving right is allowed while the enemy is more than 32 pixels ahead. Between enemies it
        // is allowed while the hero is short of the next start x minus 42.
        if (horizontalDir == 1 && (keyHeld || heroTickCount > 0 && heroWalkFrame == 1 &&
                heroWalkFrame == 3) && (enemyX - chainCount > 32 && currentFrame >= 0 ||
                currentFrame == -1 && enemiesSpawned << 1 < enemyTable.length
                        && chainCount < enemyTable[enemiesSpawned << 1] - 10 - 32)) {
          facingRight = true;
          chainCount += 3;
          advanceAnim(base + 3);
          break;
        }
        facingRight = true;
        horizontalDir = 0;
        // Otherwise the hero stands in the combat stance.
        heroFrame = frameOffsets[base + 1];
        break;

      case 3:
        // Phase 0 walks back 3 pixels per tick with the walk cycle reversed, for four walk frames.
        if (actionPhase == 0) {
          if (actionTimer < 4) {
            chainCount -= 3;
            heroTickCount++;
            if (heroTickCount >= 2) {
              heroTickCount = 0;
              heroWalkFrame--;
              actionTimer++;
              if (heroWalkFrame < 0) {
                heroWalkFrame = 3;
              }
            }
            heroFrame = frameOffsets[base + 0] + heroWalkFrame;
            break;
          }
          actionTimer = 0;
          actionPhase = 1;
          break;
        }
        if (actionPhase == 1) {
          if (actionTimer < 6) {
            // frames run up to 3 and back down again
            int frame;
            // actionTimer 0..5 shows frames 0, 1, 2, 3, 1 and 0, each for two ticks. The hit is
            // marked as actionTimer reaches 4.
            if (actionTimer > 3) {
              frame = 5 - actionTimer;
            } else {
              frame = actionTimer;
            }
            heroFrame = frameOffsets[base + 5] + frame;
            heroTickCount++;
            if (heroTickCount >= 2) {
              heroTickCount = 0;
              actionTimer++;
              if (actionTimer == 4) {
                if (stage != 14) {
                  enemyHitPending = true;
                }
                playSound(5, false);
              }
            }
            break;
          }
          heroFrame = frameOffsets[base + 0] + heroWalkFrame;
          if (stage != 14) {
            // After the sequence, the special hit lands with full damage.
            reduceEnemyHealth(true);
          }
        }
        break;
    }
  }

  /**
   * Every third call advances actionPhase, clears heroLocked and applies a marked hit; returns
   * true only when actionPhase passes 1 and resets to 0.
   */
  public static final boolean updateHeroAttack(int frameBase) {
    heroTickCount++;
    // Strike frames run for three ticks per phase, through two phases.
    if (heroTickCount >= 3) {
      actionPhase++;
      heroTickCount = 0;
      heroLocked = false;
      if (enemyHitPending)
        reduceEnemyHealth(false);
      heroFrame = frameOffsets[frameBase + 3] + heroWalkFrame;
      if (actionPhase > 1) {
        actionPhase = 0;
        return true;
      }
    } else {
      heroFrame = frameOffsets[frameBase + 2] + actionPhase;
    }
    return false;
  }

  public static final void drawPlayer(Graphics graphics) {
    // Heroes at or left of -10 are off stage, unless they are dead.
    if (chainCount <= -10 && heroFrame >= 0 || heroType < 0) return;

    if (heroFrame == -1) {
      // The dead hero is drawn 25 pixels left of and 8 above its position, unless corpses are kept
      // and drawOverlay draws it instead.
      if (!keepCorpses) drawFrame(graphics, frameOffsets[heroType * 8 + 6] + 1,
              chainCount - 25, baseY - 8, 0);

      return;
    }

    if (!facingRight) {
      drawFrame(graphics, heroFrame, chainCount, baseY, 0);
    } else {
      drawFrame(graphics, heroFrame, chainCount, baseY, 0);
    }
    // Sub 76 marks a landed enemy strike over the hero.
    if (heroHitPending)
      drawSub(graphics, 76, chainCount + 5 - 17, hitMarkY, 0);
    if (speaker == 1) {
      // Frame 208 marks the hero as the one speaking.
      drawFrame(graphics, 208, chainCount, markerY, 0);
    } else if ((actionType == 2 || actionType == 3) && heroHealth > 0
            && stage != 14) {
      // digitGlyphs must be filled before drawTextRange reads it.
      setCounterDigits(heroHealth);
      drawTextRange(graphics, digitGlyphs,
              digitStart, digitEnd, chainCount, healthTextY, 9, 0, 0);
    }
  }

  public static final void advanceAnim(int base) {
    // The frame changes every second tick and wraps after 4.
    heroTickCount++;
    if (heroTickCount >= 2) {
      heroWalkFrame++;
      heroTickCount = 0;
    }
    if (heroWalkFrame >= 4) heroWalkFrame = 0;

    heroFrame = frameOffsets[base] + heroWalkFrame;
  }

  public static final void updateAi() {
    // Stage 14 has no enemy AI.
    if (stage == 14) return;
    if (enemyHp <= 0 && enemyState != 5) {
      // A new enemy comes no sooner than 1400 ms after eventStartTime.
      if (System.currentTimeMillis() - eventStartTime < 1400L || gameState == 5)
        return;

      // Two shorts per entry, so once enemiesSpawned * 2 reaches the length no entry is left to
      // spawn.
      if (cheatMode || enemiesSpawned << 1 >= enemyTable.length) {
        startSuccessScript();
      } else {
        spawnNextEnemy();
      }
    }
    // State 4 means there is no enemy to drive.
    if (enemyState == 4) return;
    if (gameState != 0 && heroType >= 0) {
      if (gameState == 1) {
        if (enemyState == 5) {
          // Dying takes three ticks on frame 11. Then the enemy moves 25 pixels right, leaves a
          // corpse and waits to be replaced.
          animCounter++;
          if (animCounter > 2) {
            playSound(7, false);
            enemyState = 1;
            currentFrame = -1;
            enemyX += 25;
            addCorpse(enemyX, enemyFrameBase + 11 + 1);
          } else {
            currentFrame = 11 + enemyFrameBase;
          }
        } else if (enemyState == 1) {
          if (attackPhase == 0) {
            // Outside combat the enemy waits on frame 10.
            if (actionType != 2) {
              currentFrame = enemyFrameBase + 10;
              return;
            }
            if (enemyX - chainCount > 32) {
              if (actionType != 3) {
                // At a distance the enemy waits for 800 ms one time in eight, and otherwise
                // advances.
                if (randomRange(1, 8) == 3) {
                  attackStartTime = System.currentTimeMillis();
                  attackPhase = 1;
                } else {
                  attackPhase = 3;
                  enemyAnimPhase = 0;
                }
              }
            } else {
              tryEnemyStrike();
            }
          }
          if (attackPhase == 1) {
            if (enemyX - chainCount <= 32) {
              tryEnemyStrike();
            } else if (System.currentTimeMillis() - attackStartTime > 800L) {
              attackPhase = 0;
            }
          }
          if (attackPhase == 2) {
            moveEnemyStep(false);
          }
          if (attackPhase == 3) {
            moveEnemyStep(true);
          }
          if (attackPhase == 4) {
            updateStrikeAnimation(false);
          }
          if (attackPhase == 5) {
            updateStrikeAnimation(true);
          }
        } else if (enemyState == 3) {
          updateFatalStrike();
        }
      } else if (gameState == 3) {
        // In state 3 the enemy walks up to 50 pixels from the hero and then starts its dialog.
        if (enemyX - chainCount >= 50) {
          moveEnemyStep(true);
        } else if (!active) {
          scriptCursor = 0;
          showNextDialogPage();
        }
      } else if (gameState == 4) {
        currentFrame = enemyFrameBase + 0 + enemyWalkFrame;
      }
    } else if (speaker == 2 && (enemyFrameBase < 137 || enemyFrameBase == 192)) {
      if (enemyFrameBase < 137) {
        animTick++;
        if (animTick >= 8) {
          animTick = 0;
          animIndex++;
          if (animIndex > 2) animIndex = 0;
        }
        currentFrame = enemyFrameBase + animIndex + 13;
      } else if (enemyFrameBase == 192) {
        animTick++;
        if (animTick >= 8) {
          animTick = 0;
          animIndex++;
          if (animIndex > 1) animIndex = 0;
        }
        currentFrame = enemyFrameBase + animIndex + 5;
      }
    } else if (attackPhase == 2) {
      moveEnemyStep(false);
    } else if (enemyFrameBase == 192) {
      currentFrame = enemyFrameBase + 4;
    } else {
      currentFrame = enemyFrameBase + 0 + enemyWalkFrame;
    }
  }

  /**
   * Every third call advances enemyAnimPhase; at 2 the combat flag and sound are set.
   */
  public static final void updateFatalStrike() {
    // The fatal strike shows frames 5 to 7 one after another, three ticks each, on the hero.
    currentFrame = enemyFrameBase;
    animCounter++;
    if (animCounter >= 3) {
      animCounter = 0;
      enemyAnimPhase++;
      if (enemyAnimPhase == 2) {
        if (actionType != 6)
          heroHitPending = true;
        playSound(5, true);
      }
    }
    if (enemyAnimPhase < 3) {
      currentFrame += 5 + enemyAnimPhase;
      return;
    }
    if (enemyAnimPhase == 3) {
      enemyAnimPhase++;
      heroHealth = 0;
      applyEnemyDamage();
    }
    // Damage is applied once, because enemyAnimPhase moves past 3 in the same call that clears heroHealth.
    currentFrame += enemyFrameBase != 199 ? 0 + enemyWalkFrame : 4;
  }


	public static final void updateIdleAnimation() {
		// The counter runs even while a dialog is active; the frame just stays unchanged.
		++animCounter;

		if (active) {
			return;
		}

		if (enemyAnimPhase == 1) {
			// An animated burst of 41 ticks cycles frames 146 to 148, each for 7 ticks, after a
			// rest of 30 ticks on frame 149.
			if (animCounter >= 41) {
				enemyAnimPhase = 0;
				animCounter = 0;
			}

			currentFrame = 146 + animCounter / 7 % 3;
		} else {

			if (animCounter >= 30) {
				enemyAnimPhase = 1;
				animCounter = 0;
			}

			currentFrame = 149;
		}
	}

	/**
	 * Phases last 2 ticks: phase 0 shows frame 8 or 9 by direction, later phases 4 + enemyWalkFrame, all
	 * offset by enemyFrameBase; after phase 2 the strike ends and damage lands if the hero is in combat.
	 */
	public static final void updateStrikeAnimation(boolean wasFacingLeft) {
		if (enemyAnimPhase == 0) {
			// The first phase shows frame 8 or 9, depending on which way the enemy faced.
			if (wasFacingLeft) {
				currentFrame = 8;
			} else {
				currentFrame = 9;
			}
		} else {

			currentFrame = 4 + enemyWalkFrame;
		}

		currentFrame += enemyFrameBase;
		++animCounter;

		if (animCounter >= 2) {
			animCounter = 0;
			enemyAnimPhase++;

			if (enemyAnimPhase >= 2) {
				// The enemy turns around after each strike.
				facingLeft = !wasFacingLeft;
				attackPhase = 0;
				if (heroHitPending) {
					applyEnemyDamage();
				}
			}
		}
	}

	public static final void applyEnemyDamage() {
		// spawnNextEnemy advances enemiesSpawned past the current enemy, so enemiesSpawned - 1 indexes it;
		// this needs at least one spawn.
		heroHealth -= enemyDamage[enemiesSpawned - 1];
		if (heroHealth <= 0) {
			actionType = 7;
			enemyHitPending = false;
		}

		heroHitPending = false;
	}

	public static final void reduceEnemyHealth(boolean specialMove) {
		int damage;
		// Normal hits deal 12, 10, 10 and 15 for hero types 0 to 3, so 100 health takes 9, 10, 10
		// or 7 hits.
		if (specialMove) {
			// 100 equals the full health set in spawnNextEnemy, so a specialMove hit always kills;
			// cheatMode stays set even if the enemy was already dead.
			damage = 100;
			cheatMode = true;
		} else
			switch (heroType) {
			case 0:
				damage = 12;
				break;
			case 1:
				damage = 10;
				break;
			case 2:
				damage = 10;
				break;
			case 3:
				damage = 15;
				break;
			default:
				damage = 0;
			}

		if (enemyHp <= 0) {
			return;
		}

		enemyHp -= damage;
		// The enemy dies: the dying state starts, and any strike still pending on the hero is
		// dropped.
		if (enemyHp <= 0) {
			animCounter = 0;
			eventStartTime = System.currentTimeMillis();
			enemyState = 5;
			heroHitPending = false;
		}

		enemyHitPending = false;
	}

	public static final void moveEnemyStep(boolean towardHero) {
		int step;

		int limit;

		// Frame base 4 is the fighting walk and base 0 the calm walk; the walk frame is added at
		// the end.
		if (enemyState == 1) {
			currentFrame = 4;
			step = 3;
		} else {
			currentFrame = 0;
			step = 3;
		}

		// Advancing stops after 4 steps of the walk cycle and backing off after 8.
		if (towardHero) {
			limit = 4;
			enemyX -= step;
		} else {
			limit = 8;
			enemyX += step;
		}

		// x moves 3 px every tick, while enemyWalkFrame steps through frames 0..3 every 2 ticks, forward
		// when attacking and backward otherwise.
		++animCounter;
		if (animCounter >= 2) {
			animCounter = 0;
			enemyAnimPhase++;

			if (towardHero) {
				enemyWalkFrame++;
				if (enemyWalkFrame >= 4) {
					enemyWalkFrame = 0;
				}
			} else {
				enemyWalkFrame--;
				if (enemyWalkFrame < 0) {
					enemyWalkFrame = 3;
				}
			}

			// The walk stops only on frames 1 or 3, and only once enemyAnimPhase reaches limit or the
			// gap to the hero is 32 px or less.
			if ((enemyAnimPhase < limit && enemyX - chainCount > 32)
					|| enemyWalkFrame != 1 && enemyWalkFrame != 3)
				;
			else {
				System.out.println("WAIT");
				attackPhase = 1;
			}
		}

		currentFrame += enemyFrameBase + enemyWalkFrame;
	}

	public static final void drawEnemy(Graphics g) {
		// Nothing is drawn off stage or for frame 0.
		if (enemyX < 0 || currentFrame == 0) {
			return;
		}

		if (currentFrame == -1) {
			if (!keepCorpses) {
				drawFrame(g, 11 + enemyFrameBase + 1, enemyX, baseY, 0);
			}

			return;
		}

		drawFrame(g, currentFrame, enemyX, baseY, 0);
		if (enemyHitPending) {
			// Sub 77 marks a hero strike that has landed on the enemy.
			drawSub(g, 132-55, enemyX - 5, hitMarkY, 0);
		}

		if (speaker == 2) {
			// Stage 4 lowers the markers by 10 pixels.
			int markerBaseY = stage == 4 ? markerY + 10 : markerY;
			drawFrame(g, 207, enemyX, markerBaseY, 0);
		} else if (enemyState == 0 && !active) {
			int markerBaseY = stage == 4 ? markerY + 10 : markerY;
			// bobOffset runs -3..3, so the marker sits 16, 15, 14, 13, 14, 15, 16 px above markerBaseY;
			// the wrap is checked even while gamePaused.
			drawSub(g, 206, enemyX - 6, markerBaseY - Math.abs(bobOffset) - 13, 0);

			if (!gamePaused) {
				bobOffset++; // bob between -3 and +3
			}

			if (bobOffset > 3) {
				bobOffset = -3;
			}
		} else if (enemyState == 1 && enemyHp > 0) {
			setCounterDigits(enemyHp);
			drawTextRange(g, digitGlyphs, digitStart, digitEnd, enemyX, healthTextY, 9,
					0, 0);
		}
	}

	public static final void tryEnemyStrike() {

		// At most one strike per 1000 ms, and only while the hero has health left; in between, a
		// random draw may set attackPhase to 2 when the enemy is left of its start x and under
		// 131.
		if (System.currentTimeMillis() - lastHitTime >= 1000L) {
			if (heroHealth > 0) {
				lastHitTime = System.currentTimeMillis();

				if (!facingLeft) {
					attackPhase = 4;
				} else {
					attackPhase = 5;
				}

				heroHitPending = true;
				playSound(6, true);
				enemyAnimPhase = 0;
				animCounter = 0;
			}
		} else {
			// Shift binds after subtraction: (enemiesSpawned - 1) << 1 reads the start x of the enemy
			// spawned last, since spawnNextEnemy has already advanced enemiesSpawned.
			if (enemyX < enemyTable[enemiesSpawned - 1 << 1] && randomRange(1, 7) == 3 && enemyX < 131) {
				attackPhase = 2;
			}
		}
	}

	public static final void updateMenuSlide() {
		switch (heroDialState) {
		case 1:
			// Slides in 20 pixels per frame up to 193. For example, offsets 20, 40, ... 180 and
			// then 193 cap it after 10 frames.
			if (heroDialOffset < 201 - 8) {
				heroDialOffset += 20;

				if (heroDialOffset > 201 - 8) {
					heroDialOffset = 201 - 8;
				}

				if (heroDialOffset == 201 - 8) {
					// Fully open: the first unlocked slot from menuIndex is selected.
					heroDialState = 3;
					chooseHeroSlot(menuIndex, true);
					redraw = true;
				}
			}
			break;
		case 2:
			// heroDialOffset may go below zero; the hero is picked on the next call once it is 0 or
			// less.
			if (heroDialOffset > 0) {
				heroDialOffset -= 20;
			} else {
				heroDialState = 0;
				heroType = menuIndex;
				// XOR clears the chosen hero's bit, which chooseHeroSlot only picks when it is
				// set.
				unlockMask = unlockMask ^ (1 << heroType);
				startHeroRound();
			}
			break;
		}
	}

	public static final void startHeroRound() {
		heroWalkFrame = 0;
		actionTimer = 0;
		actionPhase = 0;
		heroLocked = false;
		// The hero starts idle at walk frame 0 before the mode is chosen below.
		actionType = 0;

		if (heroLineup != null) {
			// heroLineup holds pairs (start chainCount, hero type) per heroIndex; without it the
			// hero starts at 20 and keeps the chosen type.
			chainCount = heroLineup[heroIndex << 1];
			heroType = heroLineup[(heroIndex << 1) + 1];
		} else {
			chainCount = 20;
		}

		if (gameState == 1) {
			// In the fight state the hero starts ready to fight.
			actionType = 2;
		} else {
			actionType = 0;
		}
		facingRight = true;
		keyHeld = false;
		heroTickCount = 0;
		// Health is stored per hero type in blockData, so a hero who retreated comes back with
		// what it had left.
		heroHealth = blockData[heroType];
		// Sprite index is heroType + stage * 2, e.g. type 1 with stage 4 loads 9.
		speakerScript = loadSprite(heroType + (stage << 1));
		// Sets heroFrame for the first drawn frame.
		updatePlayer();
		System.out.println("Hero's generated " + heroType + " " + heroFrame + " " + chainCount);
	}

	public static final void spawnNextEnemy() {
		enemyWalkFrame = 0;
		enemyAnimPhase = 0;
		attackPhase = 0;
		// Every enemy starts with 100 health.
		enemyHp = 100;
		animCounter = 0;
		// enemyTable holds pairs (start x, frame base) per enemy; enemiesSpawned 2 reads entries 4 and
		// 5, then moves on to the next pair.
		enemyX = enemyTable[enemiesSpawned << 1];
		enemyFrameBase = enemyTable[(enemiesSpawned << 1) + 1];
		enemiesSpawned++;

		if (enemyTable.length > 0) {
			repaintNeeded = true;
		}

		currentFrame = (enemyFrameBase + 0);
		// Runs one AI step at once, so the first drawn frame is already set.
		updateAi();
		System.out.println("Enemy has been generated " + enemyX);
	}

	public static final boolean chooseHeroSlot(int cursor, boolean upward) {
		int foundSlot = -1;

		if (upward) {
			// Searches upward from the cursor, then wraps from 0. For example, unlockMask 0b1010
			// and cursor 2 pick 3 going up and 1 going down.
			for (int i = cursor; i <= 3; i++) {
				if ((1 << i & unlockMask) > 0) {
					foundSlot = i;
					break;
				}
			}

			if (foundSlot == -1) {
				for (int i = 0; i < cursor; i++) {

					if ((1 << i & unlockMask) > 0) {
						foundSlot = i;
						break;
					}
				}
			}
		} else {
			for (int i = cursor; i >= 0; i--) {
				if ((1 << i & unlockMask) > 0) {
					foundSlot = i;
					break;
				}
			}

			if (foundSlot == -1) {
				for (int i = 3; i > cursor; i--) {
					if ((1 << i & unlockMask) > 0) {
						foundSlot = i;
						break;
					}
				}
			}
		}

		// Returns whether the selection changed. It is -1 when no bit is set.
		if (menuIndex != foundSlot) {
			menuIndex = foundSlot;
			return true;
		}

		return false;
	}

	public static final void drawMenu(Graphics g) {
		if (heroDialState <= 0) {
			return;
		}

		// The slots are stacked from the dial's slide offset upward.
		int slotY = heroDialOffset;
		resetClip(g);
		g.setColor(0);
		boolean drawChosenLast = false;

		switch (heroDialState) {
		case 1:
		case 3:
			// Slots are 49 px apart; slotY starts at how far the dial has slid, so later slots stay
			// undrawn, and locked slots still take up their 49 px.
			for (int i = 3; i >= 0; i--) {
				if (slotY <= 0) {
					return;
				}

				if ((unlockMask & (1 << i)) > 0) {
					drawSlotIcon(g, i, slotY);
				}

				slotY -= 49;
			}

			break;
		case 2:
			for (int i = 3; i >= 0; i--) {
				// While sliding out, the chosen slot is held at y 40 and drawn last, on top.
				if (i == menuIndex && slotY < 40) {
					drawChosenLast = true;
				} else if (slotY > 0) {
					if ((unlockMask & (1 << i)) > 0) {
						drawSlotIcon(g, i, slotY);
					}

					slotY -= 49;
				}
			}

			break;
		default:
			break;
		}

		if (drawChosenLast) {
			drawSlotIcon(g, menuIndex, 40);
		}

		if (heroDialState == 3) {
			// The chosen slot's row: 175, 126, 77 or 28 for slots 3, 2, 1 and 0.
			int chosenSlotY = 175 - (3 - menuIndex) * 49;
			byte arrowFrameX = 23;

			int textWidth = measureText(126 + menuIndex);
			int labelTop = chosenSlotY - 7;
			int labelColor = 0x333333;
			int borderColor = 0x66dd;
			int labelLeft;
			int arrowX;

			// In stage 0 the icons sit at x 140, so the label goes left of them; otherwise it goes
			// to their right.
			if (stage == 0) {
				labelLeft = 108 - textWidth - 6 - 2;
				arrowX = 113;
			} else {
				labelLeft = 67;
				arrowX = 39;
				arrowFrameX = 0;
			}

			// The 23 px clip selects one frame of arrowImage; arrowFrameX 23 shows the second frame, 0
			// the first.
			g.setClip(arrowX, chosenSlotY - 10, 23, 20);
			g.drawImage(arrowImage, arrowX - arrowFrameX, chosenSlotY - 10, 0);
			resetClip(g);
			g.setColor(labelColor);
			// The label box is the text width plus 6 pixels; the text is centred in it with anchor
			// 5.
			g.fillRoundRect(labelLeft, labelTop, textWidth + 6, 14, 6, 6);

			// Border
			g.setColor(borderColor);
			g.drawRoundRect(labelLeft, labelTop, textWidth + 6, 14, 6, 6);
			drawText(g, 126 + menuIndex, labelLeft + (textWidth >> 1) + 3 + 1, chosenSlotY, 5, 0, 0);
		}
	}

	public static final void drawSlotIcon(Graphics g, int index, int yPos) {
		if (index > 3) {
			return;
		}

		int baseIdx;
		// Even stage uses parts from 210, odd from 100; x is 140 only when stage is 0.
		if ((stage & 1) == 0) {
			// Even stages use subs 210 to 213, odd stages 100 to 103.
			baseIdx = 210 + index;
		} else {
			baseIdx = 100 + index;
		}

		drawSub(g, baseIdx, stage > 0 ? 3 : 140, yPos - 36, 0);
	}

	public static final void drawTextRow(final Graphics g, final byte[] text, final int pY) {
		if (text.length > 0) {
			// Centred on the panel's middle with anchor 1; empty lines are skipped.
			drawTextRange(g, text, 0,
					text.length, panelWidth >> 1,
					pY, 1, panelFont, 0);
		}
	}

	public static final void createPanelBuffers() {
		// 55 px holds five 11 px rows; the 7 px wide scrollBarImage matches the scroll bar column
		// beside the panel.
		panelWidth = 100;
		panelHeight = 55;
		scrollThumbHeight = 5;
		backBuffer = Image.createImage(panelWidth, panelHeight);
		backGraphics = backBuffer.getGraphics();
		scrollBarImage = Image.createImage(7, panelHeight);
		drawScrollBarTrack(scrollBarImage.getGraphics());
	}

	public static final void redrawTextRows() {
		if (dirty) {
			// Full rebuild: fills the buffer and draws the visible rows from the top.
			backGraphics.setClip(0, 0, panelWidth, panelHeight);
			backGraphics.setColor(backColor);
			backGraphics.fillRect(0, 0, panelWidth, panelHeight);
			int endIndex = Math.min(dialogLines.length, scrollLine + lineCount); // ending index of last row to fetch
			int startY;

			if (maxScrollLine > 0) // scrollable text starts at the top, short text is centered
			{
				startY = 0;
			} else {
				// Short text is centred. For example, lineCount 5 with 3 lines starts at (2 >> 1)
				// * 11 = 11.
				startY = (lineCount - dialogLines.length >> 1) * 11;
			}

			int actualRow = scrollLine;
			int drawY = startY;

			while (actualRow < endIndex) {
				drawTextRow(backGraphics, dialogLines[actualRow],
						drawY);

				drawY += 11;
				actualRow++;
			}
		} else if (blocked) {
			int slotRow; // the buffer slot to redraw
			int drawnRow; // the line drawn into it

			if (inputDir == 1) // downward
			{
				// Scrolling down, the new bottom line scrollLine - 1 + lineCount goes into the ring
				// slot of line scrollLine - 1, which just left the top; with lineCount 5 and scrollLine now
				// 7, line 11 is drawn into slot 1 at y 11.
				slotRow = scrollLine - 1;
				drawnRow = slotRow + lineCount;
			} else // going up
			{
				// Scrolling up, the new top line scrollLine replaces line scrollLine + lineCount, which
				// shares its ring slot.
				slotRow = scrollLine;
				drawnRow = slotRow;
			}

			// Rows live in ring slots: line n is always drawn at slot n % lineCount, which is what
			// drawScrollPanel's split relies on.
			int drawY = (slotRow % lineCount) * 11;
			backGraphics.setColor(backColor);
			backGraphics.setClip(0, drawY, panelWidth, 11);
			backGraphics.fillRect(0, drawY, panelWidth, 11);
			drawTextRow(backGraphics, dialogLines[drawnRow], drawY);
		}
	}

	public static final void drawScrollPanel(Graphics g) {
		if (dirty) {
			resetClip(g);
			g.setColor(backColor);

			// With a scroll bar, the round frame is 8 pixels wider to take in the bar column, and
			// the column gets its own border.
			if (alwaysShowScrollBar || maxScrollLine > 0) {
				if (cornerRadius > 0) {
					g.fillRoundRect(panelX - 6, panelY - 5, panelWidth + 12 + 8,
							panelHeight + 10, cornerRadius + 2, cornerRadius + 2);

					g.setColor(panelBorderColor);
					g.drawRoundRect(panelX - 6, panelY - 5, panelWidth + 12 + 8,
							panelHeight + 10, cornerRadius - 1, cornerRadius - 1);
				}

				g.setColor(panelBorderColor);
				g.drawRect(panelX + panelWidth, panelY - 1, 7 + 1, panelHeight + 1);
			} else {
				if (cornerRadius > 0) {
					g.fillRoundRect(panelX - 6, panelY - 5, panelWidth + 12, panelHeight + 10,
							cornerRadius + 2, cornerRadius + 2);

					g.setColor(panelBorderColor);
					g.drawRoundRect(panelX - 6, panelY - 5, panelWidth + 12, panelHeight + 10,
							cornerRadius - 1, cornerRadius - 1);
				}
			}

			if (showTextBorder) {
				g.setColor(panelBorderColor);
				g.drawRect(panelX - 1, panelY - 1, panelWidth + 1, panelHeight + 1);
			}

			// The full path copies the buffer straight, which matches the ring only while
			// scrollLine is a multiple of lineCount.
			g.setClip(panelX, panelY, panelWidth, panelHeight);
			g.drawImage(backBuffer, panelX, panelY, 0);
		} else {
			// the back buffer holds the lines as a ring, so draw it in two parts
			int middle = scrollLine % lineCount * 11;
			// Example: lineCount 5, panelHeight 55, scrollLine 7 gives middle 22, so buffer rows 22..54
			// show first (33 px) and rows 0..21 fill the last 22 px. This only lines up when
			// panelHeight equals lineCount * 11.
			int firstPartHeight = panelHeight - middle;
			g.setClip(panelX, panelY, panelWidth, firstPartHeight);
			g.drawImage(backBuffer, panelX, panelY - middle, 0);
			g.setClip(panelX, panelY + firstPartHeight, panelWidth, middle);
			g.drawImage(backBuffer, panelX, panelY + firstPartHeight, 0);
		}

		if (alwaysShowScrollBar || maxScrollLine > 0) {
			resetClip(g);

			int scrollBarX = panelX;
			// The bar sits one pixel right of the panel.
			scrollBarX += panelWidth + 1; // to keep distance from border

			g.drawImage(scrollBarImage, scrollBarX, panelY, 0);

			if (maxScrollLine > 0) {
				// The thumb, scrollThumbHeight tall, travels panelHeight - 14 - scrollThumbHeight px; with 55 and
				// 5 that is 36, so scrollLine == maxScrollLine puts its bottom at 7 + 36 + 5 = 48, clear
				// of the 6 px arrow.
				g.setColor(scrollThumbColor);
				g.fillRect(scrollBarX, 6 + 1 + panelY + (panelHeight - 14
						- scrollThumbHeight) * scrollLine / maxScrollLine, 7, scrollThumbHeight);
			}

			// Pressed arrows come from overlayImage columns 21..27 at the top while scrolling up,
			// and 14..20 at the bottom while scrolling down.
			if (inputDir < 0) {
				g.setClip(scrollBarX, panelY, 7, 6);
				g.drawImage(overlayImage, scrollBarX - 21, panelY, 0);
			} else if (inputDir > 0) {
				g.setClip(scrollBarX, panelY + panelHeight - 6, 7, 6);
				g.drawImage(overlayImage, scrollBarX - 14, panelY + panelHeight - 6, 0);
			}
		}

		// Cleared here, so the next frame takes the ring path unless something sets dirty again.
		dirty = false;
	}

	public static final void updateScroll() {
		// Waits while blocked, so at most one line moves before redrawTextRows repaints that row;
		// maxScrollLine is the largest scrollLine.
		if (maxScrollLine <= 0 || inputDir == 0 || blocked || repaintNeeded) {
			return;
		}

		// A held key repeats every 200 ms; a fresh press steps at once.
		if (!scrollKeyPressed) {
			if (System.currentTimeMillis() - lastScrollTime > 200) {
				stepScroll();
				lastScrollTime = System.currentTimeMillis();
			}
		} else
		{
			stepScroll();
			scrollKeyPressed = false;
			lastScrollTime = System.currentTimeMillis();
		}
	}

	public static final void stepScroll() {
		if (inputDir == -1) {
			// blocked is set only when a step actually happens, so redrawTextRows repaints just
			// that row.
			if (scrollLine > 0) {
				--scrollLine;
				blocked = true;
			}
		} else {
			if (scrollLine < maxScrollLine) {
				scrollLine++;
				blocked = true;
			}
		}
	}

	public static final boolean updateGame() {
		if (heroDialState <= 0) {
			// With no hero chosen, one hero left goes straight to the slide-out state, which
			// commits it, while several open the dial.
			if (heroType == -1)
			{
				if (unlockMask > 0) {
					if (unlockMask == 1 || unlockMask == 2 || unlockMask == 4 || unlockMask == 8) {
						heroDialState = 2;
						chooseHeroSlot(menuIndex, true);
					} else {
						heroDialState = 1;
					}
				}
			}
		} else {
			updateMenuSlide();
		}

		// The stage logic runs before the clock ticks, and its result decides whether updateAi
		// runs.
		boolean aiAllowed = updateBattleState();
		tickCountdown();
		return aiAllowed;
	}

	public static final boolean updateBattleState() {
		switch (stage) {
		case 0:
			if (gameState != 4 && gameState != 5) {
				// Stage 0 cycles through phases: 1 at 11 s, 2 at 14 s, 3 at 17 s, and back to 0 at
				// 20 s, when the clock restarts.
				long timePassed = System.currentTimeMillis() - eventStartTime;

				if (timePassed >= 20000) {
					eventStartTime = System.currentTimeMillis();

					if (animFrame != 0) {
						animFrame = 0;
						hintShown = true;
					}
				} else {
					if (timePassed >= 17000) {
						if (animFrame != 3) {
							animFrame = 3;
							hintShown = true;
						}
					} else {
						if (timePassed >= 14000) {
							if (animFrame != 2) {
								animFrame = 2;
								hintShown = true;
							}
						} else {
							if (timePassed >= 11000) {
								if (animFrame != 1) {
									animFrame = 1;
									hintShown = true;
								}
							}
						}
					}
				}
			}

			// Being past 50 in phase 3 fails the stage.
			if (chainCount >= 50) {
				if (gameState != 4) {
					if (animFrame == 3) {
						if (heroType >= 0) {
							startFailureScript();
						}
					}
				}
			}

			if (chainCount < 86) {
				blink = false;
			}

			if (gameState == 0) {
				// Near the goal, after confirm has set blink, holding right drives the attempt
				// meter.
				if (blink) {
					if (horizontalDir > 0) {
						if (!updateAttemptProgress()) {
							startFailureScript();
						}
					}
				}
			}

			// At 88 the hero is stopped at the goal.
			if (chainCount >= 88) {
				if (!heroLocked) {
					handleKeyRelease(0);
					heroLocked = true;
				}
			} else {
				heroLocked = false;
			}
			break;
		case 2:
			// Bit mask 11 has bits 0, 1 and 3, so it means hero 2 is in use. With 80 health or
			// less, that hero switches to the special move.
			if (actionType == 2 && heroType == 2 && heroHealth <= 80 && unlockMask == 11) {
				heroTickCount = 0;
				actionTimer = 0;
				actionType = 3;
				actionPhase = 0;
				enemyHitPending = false;
			}
			break;

		case 4:
			if (gameState == 0) {
				if (!active) {
					// In stages 4, 6, 8 and 10, coming within 50 pixels opens the enemy's dialog.
					if (enemyX - chainCount < 50) {
						// collide with enemy
						handleKeyRelease(0);
						scriptCursor = 0;
						showNextDialogPage();
					}
				}
			}

			updateIdleAnimation();
			// Stage 4 runs only the idle animation and returns false, which skips updateAi.
			return false;

		case 6:
			if (gameState == 0) {
				if (!active) {
					if (enemyX - chainCount < 50) {
						// collide with enemy
						handleKeyRelease(0);
						scriptCursor = 0;
						showNextDialogPage();
					}
				}
			} else if (gameState == 7) {
				// In stage 6 the enemy walks in to x 88, then stands and waits.
				if (enemyX > 88) {
					moveEnemyStep(true);
				} else {
					gameState = 0;
					actionType = 0;
					currentFrame = enemyFrameBase + 4;
					enemyState = 0;
				}
			}
			break;

		case 8:
			if (gameState == 0) {
				if (!active) {
					if (enemyX - chainCount < 50) {
						// collide with enemy
						handleKeyRelease(0);
						scriptCursor = 0;
						showNextDialogPage();
					}
				}
			}
			break;

		case 10:
			if (gameState == 0) {
				if (!active) {
					if (enemyX - chainCount < 50) {
						// collide with enemy
						handleKeyRelease(0);
						scriptCursor = 0;
						showNextDialogPage();
					}
				}
			} else if (actionType == 2 && heroType == 0 && heroHealth <= 80 && unlockMask == 14) {
				heroTickCount = 0;
				actionTimer = 0;
				actionType = 3;
				actionPhase = 0;
				enemyHitPending = false;
			}
			break;

		case 12:
			if (gameState == 0) {
				long deltaTimeMs = System.currentTimeMillis() - eventStartTime;

				// Stage 12 moves to the next phase every 3 seconds. After 2 it goes to -1, so the
				// shape used cycles 0, 1, 2, 1.
				if (deltaTimeMs > 3000) {
					animFrame++;
					eventStartTime = System.currentTimeMillis();

					if (animFrame > 2) {
						animFrame = -1;
					}
				}

				// Reaching the second x of the current triangle in polyPoints sets the enemy
				// loose.
				if (chainCount >= polyPoints[Math.abs(animFrame) * 6 + 1]) {
					if (gameState != 4) {
						if (heroType >= 0) {
							playSound(9, false);
							gameState = 7;
							actionType = 4;
						}
					}
				}
			} else if (gameState == 7) {
				if (enemyX > 161) {
					// The enemy walks in to x 161, then strikes.
					moveEnemyStep(true);
				} else {
					gameState = 1;
					enemyState = 3;
					enemyAnimPhase = 0;
				}
			} else if (gameState == 1) {
			}

			if (chainCount < 75) {
				blink = false;
			}

			if (gameState == 0) {
				if (blink) {
					if (horizontalDir > 0) {
						if (!updateAttemptProgress()) {
							playSound(9, false);
							gameState = 7;
							actionType = 4;
						}
					}
				}
			}

			if (chainCount >= 100) {
				if (!heroLocked) {
					handleKeyRelease(0);
					heroLocked = true;
				}
			} else {
				heroLocked = false;
			}
			break;

		case 14:
			// Stage 14's closing sequence brings in heroes 1, 2 and 3 of the lineup as animFrame
			// reaches 1, 2 and 3. The last hero walks off, and at -18 the stage ends.
			if (gameState == 8) {
				updateFatalStrike();

				if (enemyAnimPhase > 12) {
					enemyAnimPhase = 0;
				}

				if (animFrame == 1) {
					if (heroIndex == 0) {
						heroIndex++;
						startHeroRound();
						actionType = 3;
						actionPhase = 1;
						animTick = 0;
						repaintNeeded = true;
					}
				} else if (animFrame == 2) {
					if (heroIndex == 1) {
						heroIndex++;
						startHeroRound();
						actionPhase = 1;
						actionType = 3;
						actionTimer = 0;
						repaintNeeded = true;
						animTick = 0;
					}
				} else if (animFrame == 3) {
					if (heroIndex == 2) {
						heroIndex++;
						startHeroRound();
						animFrame = 4;
						actionPhase = 0;
						actionType = 6;
						facingRight = false;
					}
				} else if (animFrame == 4) {
					if (chainCount <= -18) {
						gameState = 98;
					}
				}

				if (System.currentTimeMillis() - eventStartTime > 600) {
					blink = !blink;
					eventStartTime = System.currentTimeMillis();
				}
			} else {
				currentFrame = (enemyFrameBase + (0) + enemyWalkFrame);
			}
			break;

		default:
			break;
		}

		return true;
	}

	public static final boolean updateAttemptProgress() {
		switch (heroType) {
		case 0:
			// Each press-frame adds 2 for hero 0 or 4 for hero 3, and takes 48 for heroes 1 and 2.
			// So heroes 1 and 2 reach -624 in 13 frames, while hero 0 needs 312 frames to reach
			// 624.
			animTick += 2;
			break;

		case 1:
		case 2:
			animTick -= 48;
			break;

		case 3:
			animTick += 4;
			break;

		default:
			break;
		}

		if (animTick >= 312 * 2) {
			startSuccessScript();
		} else if (animTick <= -312 * 2) {
			return false;
		}

		return true;
	}

	public static final void handleRoundOver() {
		// -20 places the hero off stage.
		chainCount = -20;

		switch (stage) {
		case 0:
		case 12:
			// Stages 0 and 12 use up a try and show the intro again.
			triesLeft -= 1;
			setupPanelStandard(true);
			break;

		case 2:
		case 8:
		case 10:
			// Stages 2, 8 and 10 go back to choosing while heroes remain; otherwise the try is
			// lost.
			if (unlockMask > 0) {
				gameState = 1;
				heroType = -1;
			} else {
				triesLeft -= 1;
				setupPanelStandard(true);
			}
			break;

		case 4:
		case 6:
			// Stages 4 and 6 return to the approach state with no hero chosen.
			gameState = 0;
			speaker = -1;
			heroType = -1;
			repaintNeeded = true;
			break;

		default:
			break;
		}

		// When triesLeft reaches 0 or less, progress and resources are reset.
		if (triesLeft <= 0) {
			resetProgress();
			releaseResources();

			loadTextLines(false);
		}
	}


    // ─── Draw the stage's props in front of the actors ───────────────────────
    public static final void drawStageForeground(Graphics g) {
        switch (stage) {
            case 0:
                resetClip(g);
                // In stage 0, a2.png is drawn at (91, 165), with a five-point shape over it in
                // phases 2 and 3.
                g.drawImage(logoImage, 91, 165, 0);
                if (animFrame == 2 || animFrame == 3) {
                    resetClip(g);
                    // x values from polyPoints[0..4] and y values from [5..9], filled in a colour
                    // with alpha.
                    fastGraphics.fillPolygon(polyPoints, 0, polyPoints, 5, 5,
                                             1442643714);
                }
                break;

            case 12:
                drawFrame(g, 150 + Math.abs(animFrame), 123, 75, 0);
                resetClip(g);
                int triangleStart = Math.abs(animFrame) * 6;
                // One triangle per phase: x values at 6k..6k+2 and y values at 6k+3..6k+5.
                fastGraphics.fillPolygon(polyPoints, triangleStart, polyPoints, triangleStart + 3, 3,
                                         2013200384);
                break;

            case 14:
                drawFrame(g, 150, 123, 75, 0);
                break;
        }

        // resetFightStage sets heroType to -1 when no hero is chosen, so no icon is drawn then.
        if (heroType >= 0) {
            drawSlotIcon(g, heroType, 40);
        }
    }

    // ─── Draw status overlay ──────────────────────────────────────────────────
    public static final void drawOverlay(Graphics g) {

        // Draw corpses first
        if ((corpseTotal > 0) && keepCorpses) {
            for (int i = 0; i < corpseTotal; i += 2) {
                // addCorpse stores the pair as (index, xOffset), but drawFrame receives xOffset
                // first and index second.
                drawFrame(g, corpseCoords[i + 1], corpseCoords[i], baseY, 0);
            }
        }

        // Draw animation table entries above the hero index
        if (heroLineup != null) {
            int idx = heroLineup.length - 1;
            // Pairs are (x, type). This draws the heroes after heroIndex, standing with walk slot
            // 0 of their frame block.
            while (idx > (((heroIndex + 1) << 1))) {
                drawFrame(g, frameOffsets[(heroLineup[idx] << 3) + 0] + heroWalkFrame,
                         heroLineup[idx - 1], baseY, 0);
                idx -= 2;
            }
        }

        // Draw the enemies still waiting to come in
        if (enemiesSpawned < enemyTable.length >> 1) {
            int idx = enemyTable.length - 1;
            // Pair k is drawn when k >= enemiesSpawned, and the guard above ensures at least one such
            // pair exists. enemyTable must be set here, since releaseResources sets it to null.
            while (idx > (enemiesSpawned << 1)) {
                drawFrame(g, enemyTable[idx] + 0, enemyTable[idx - 1], baseY, 0);
                idx -= 2;
            }
        }

        // Draw the enemies still waiting to come in
        if (enemiesSpawned < enemyTable.length >> 1) {
            int idx = enemyTable.length - 1;
            while (idx > (enemiesSpawned << 1)) {
                drawFrame(g, enemyTable[idx] + 0, enemyTable[idx - 1], baseY, 0);
                idx -= 2;
            }
        }

        switch (stage) {
            case 0:
                drawPhaseIcon(g);
                break;
            case 6:
                // Stage props drawn behind the actors.
                drawFrame(g, 210, 0, 207, 0);
                break;
            case 12:
                drawFrame(g, 209, 156, 158, 0);
                drawSub(g, 209, 147, 106 - (animTick >> 4), 0);
                break;
            case 14:
                if (blink) {
                    drawSub(g, 218, 63, 79, 0);
                }
                break;
        }
    }

    // ─── Oscillating bob effect for HUD hints ────────────────────────────────
    public static final void drawWobbleIcon(Graphics g) {
        switch (stage) {
            case 0:
                drawFrame(g, 209, 156, 158, 0);
                drawSub(g, 209, 147, 106 - (animTick >> 4), 0);
                if (chainCount < 86) {
                    drawSub(g, 206, 129,
                            132 - Math.abs(bobOffset), 0);
                    if (!gamePaused) {
                        bobOffset++;
                    }
                    // bobOffset cycles from -3 to 3, so its absolute value bobs the icon by 3,
                    // 2, 1, 0, 1, 2, 3 pixels. While gamePaused is set the icon holds still.
                    if (bobOffset > 3) {
                        bobOffset = -3;
                    }
                }
                break;

            case 6:
                drawFrame(g, 211, 21, 202, 0);
                break;

            case 12:
                if (chainCount < 75) {
                    drawSub(g, 206, 82,
                            61 - Math.abs(bobOffset), 0);
                    if (!gamePaused) {
                        bobOffset++;
                    }
                    if (bobOffset > 3) {
                        bobOffset = -3;
                    }
                }
                drawSub(g, 202, 15, 152, 0);
                break;
        }
    }

    // ─── Handle the confirm key in play ──────────────────────────────────────
    // Returns true when the success or failure script was started.
    public static final boolean handleAction() {
        // The success-script state (5) and the failure-script state (4) take the action before any
        // per-stage handling.
        if (gameState == 5) {
            // Confirm on a finished success script goes to the stage-cleared state.
            gameState = 98;
            return false;
        }

        if (gameState == 4) {
            // Confirm on a finished failure script ends the round.
            handleRoundOver();
            return false;
        }

        switch (stage) {

            case 0:
                // Confirm near the goal in stage 0 arms the attempt.
                if ((gameState == 0) && (chainCount >= 86)) {
                    blink = true;
                }
                break;

            case 2:
                if (gameState == 0) {
                    // Confirm during the stage 2 intro starts the fight.
                    gameState = 1;
                    actionType = 2;
                    enemyState = 1;
                }
                break;

            case 4:
                // A start is accepted only while enemyX - chainCount is at most 50. The
                // heroType that starts the success script differs by stage: 2 here, 0 at stage 6 and 1
                // at stage 8.
                if ((gameState == 0) && ((enemyX - chainCount) <= 50)) {

                    if (heroType == 2) {
                        startSuccessScript();
                    } else {
                        startFailureScript();
                    }

                    return true;
                }

                break;

            case 6:
                if ((gameState == 0) && ((enemyX - chainCount) <= 50)) {

                    if (heroType == 0) {
                        startSuccessScript();
                    } else {
                        startFailureScript();
                    }

                    return true;
                }

                break;

            case 8:
                if ((gameState == 0) && ((enemyX - chainCount) <= 50)) {

                    if (heroType == 1) {
                        startSuccessScript();

                        return true;
                    }

                    // In stage 8 a wrong hero has to fight.
                    gameState = 1;
                    actionType = 2;
                    enemyState = 1;
                }
                break;

            case 10:
                if ((gameState == 0) && ((enemyX - chainCount) <= 50)) {
                    gameState = 1;
                    actionType = 2;
                    enemyState = 1;
                }
                break;

            case 12:
                if ((gameState == 0) && (chainCount >= 75)) {
                    // In stage 12 the first confirm arms the attempt and later ones move a meter,
                    // which drawOverlay shows as sub 209 rising.
                    if (blink) {
                        animTick++;
                    } else {
                        blink = true;
                    }
                }
                break;

            case 14:
                if (gameState == 0) {
                    // Confirm starts stage 14's closing sequence.
                    enemyAnimPhase = 4;
                    gameState = 8;
                }
                break;
        }

        return false;
    }

    // ─── Load resources for the current screen ───────────────────────────────
    public static final void loadScreen() {
        // The fighting frames (c1) and common data are loaded for every even stage before the
        // stage's own level data.
        loadFrames(true);
        loadCommon();
        switch (stage) {
            case 0:
                // Stage 0 and stage 12 read their shapes through loadLevel(2) and loadLevel(1);
                // the other stages read none.
                loadLevel(2);
                break;
            case 2:
            case 4:
            case 6:
            case 8:
                loadLevel(3);
                break;
            case 10:
                loadLevel(3);
                break;
            case 12:
                loadLevel(1);
                break;
            case 14:
                loadLevel(3);
                heroLineup = new short[]{63, 3, 41, 2, 30, 0, 19, 1};
                break;
        }
        // stage is expected to be even, from 0 to 14, giving stageBaseY indexes 0 to 7. For
        // stage 0 this gives baseY 197, healthTextY 128, hitMarkY 130, markerY 127 and panelBottomY
        // 83.
        baseY = stageBaseY[stage >> 1];
        // The other rows hang off baseY: health text 69 above it, the hit mark 2 below that, and
        // markers 70 above.
        healthTextY = (baseY - 70) + 1;
        hitMarkY = healthTextY + 2;
        markerY = baseY - 70;
        panelBottomY = (markerY - 38 - 5) - 1;
        if (stage == 0) {
            try {
                logoImage = Image.createImage("/a2.png");
            } catch (Exception e) {
            }
        }
        // The bytes are patched before decoding, so fontImages[1] shows the patched data rather
        // than the stored file.
        byte[] buf = readResourceBytes("/f0.png", 751);
        // Six bytes are written into the chunk found by patchChunkData and the CRC is redone, so
        // the decoded copy differs from f0.png.
        patchChunkData(buf, new byte[]{-1, -1, -1, 0, 0, 0});
        fontImages[1] = Image.createImage(buf, 0, buf.length);
    }

    // Returns true when a new dialog page was set up.
    public static final boolean showNextDialogPage() {
        dirty = true;
        active = true;
        switch (gameState) {
            case 0:
            case 3:
                if (scriptCursor == 0) {
                    redraw = true;
                    panelX = 44;
                    // Talk pages use font 1 on the panel colour -1, with rounded corners of 30.
                    backColor = -1;
                    panelBorderColor = 0;
                    scrollThumbColor = 11053740;
                    panelFont = 1;
                    alwaysShowScrollBar = false;
                    cornerRadius = 30;
                }

                // speakerScript holds (text id, mode) byte pairs and scriptCursor is the cursor. The
                // bound keeps both bytes of a pair in range, and once the pairs run out this
                // returns false.
                if (scriptCursor < (speakerScript.length - 1)) {
                    lineCount = 5;
                    dialogLines = getTextLines(speakerScript[scriptCursor]);
                    lineCount = Math.min(dialogLines.length, 5);
                    // Each line is eleven pixels. Five lines give panelHeight 55, and with
                    // panelBottomY 83 the panel top sits at 28.
                    panelHeight = 11 * lineCount;
                    // The panel sits on panelBottomY and grows upward.
                    panelY = panelBottomY - panelHeight;
                    showTextBorder = false;

                    // Mode byte 0 selects speaker 1 with column 6. Any other value selects
                    // speaker 2 with column 61.
                    if (speakerScript[scriptCursor + 1] == 0) {
                        speaker = 1;
                        panelX = 6;
                    } else {
                        speaker = 2;
                        panelX = 61;
                    }

                    scriptCursor += 2;

                    return true;
                }

                break;
            case 4:
            case 5:
                // Panel styling happens only on the first page of a script, which is why
                // startFailureScript and startSuccessScript reset scriptCursor to 0.
                if (scriptCursor == 0) {
                    redraw = true;
                    panelX = 38;
                    backColor = 14118446;
                    panelBorderColor = 9057280;
                    scrollThumbColor = 10321001;
                    panelFont = 0;
                    alwaysShowScrollBar = false;
                    showTextBorder = false;
                    cornerRadius = 12;
                    // The scroll bar track is redrawn with the result colours.
                    drawScrollBarTrack(scrollBarImage.getGraphics());
                }
                lineCount = 5;
                boolean result = loadNextScriptFrame();
                lineCount = Math.min(dialogLines.length, 5);
                lineCount = Math.max(1, lineCount);
                panelHeight = 11 * lineCount;
                // Result pages are centred on row 104.
                panelY = 104 - (panelHeight >> 1);
                showTextBorder = false;
                return result;
        }
        return false;
    }

    // ─── Icon of the stage 0 phase clock ─────────────────────────────────────
    public static final void drawPhaseIcon(Graphics g) {
        int iconFrame = -1;
        if (animFrame == 1) {
            // Phases 1 to 3 show subs 199 to 201 at the top-left corner; phase 0 shows none.
            iconFrame = 199;
        } else if (animFrame == 2) {
            iconFrame = 200;
        } else if (animFrame == 3) {
            iconFrame = 201;
        }
        if (iconFrame >= 0) {
            drawSub(g, iconFrame, 0, 10, 0);
        }
    }

    // ─── Start the failure script ────────────────────────────────────────────
    public static final void startFailureScript() {
        if (stage == 0) {
            // Stage 0 fails into phase 3 with sound 9.
            animFrame = 3;
            hintShown = true;
            currentScript = failureScript;
            playSound(9, false);
        } else {
            // noHeroesLeftScript is used only when no unlockMask bit is set and the stage is 2, 8 or 10.
            // Otherwise failureScript runs.
            if (!(unlockMask > 0)
                    && ((stage == 2) || (stage == 8)
                            || (stage == 10))) {
                currentScript = noHeroesLeftScript;
                playSound(4, false);
            } else {
                // Any other failure runs the stage's failure script without a sound.
                currentScript = failureScript;
            }
        }
        // currentScript, gameState and scriptCursor must be set before showNextDialogPage, which branches on
        // gameState and styles the panel only when scriptCursor is 0.
        gameState = 4;
        actionType = 4;
        scriptCursor = 0;
        showNextDialogPage();
    }

    // ─── Start the success script ────────────────────────────────────────────
    public static final void startSuccessScript() {
        switch (stage) {
            case 0:
                // Stage 0 resets its phase on success.
                animFrame = 0;
                hintShown = true;
                break;
            default:
                break;
        }
        currentScript = successScript;
        gameState = 5;
        actionType = 4;
        scriptCursor = 0;
        playSound(3, false);
        // Sound 3 marks the success, then the first page opens.
        showNextDialogPage();
    }

    // ─── Setup panel for variable-length game text ───────────────────────────
    public static final void setupPanelStandard(boolean isStage) {
        // A 158 x 154 panel of 14 rows for long texts, with its buffer the size of the whole
        // screen.
        panelWidth = 158;
        panelHeight = 154;
        lineCount = 14;
        panelX = 5;
        panelY = 14;
        scrollThumbHeight = 25;
        backColor = 3500460;
        panelBorderColor = 0;
        scrollThumbColor = 11053740;
        panelFont = 0;
        alwaysShowScrollBar = true;
        showTextBorder = true;
        cornerRadius = 0;
        // On a retry (triesLeft below 3) the stage's panel buffers are dropped before the
        // full-screen one is made.
        if (triesLeft < 3) {
            backBuffer = null;
            backGraphics = null;
            scrollBarImage = null;
        }
        backBuffer = Image.createImage(176, 208);
        backGraphics = backBuffer.getGraphics();
        scrollBarImage = Image.createImage(7, panelHeight);
        heroDialState = 0;
        drawScrollBarTrack(scrollBarImage.getGraphics());

        if (isStage) {
            // Intro text id is 80 + stage. A single empty line means the stage has no intro, and
            // loading starts at once.
            dialogLines = getTextLines(stage + 80);
            if ((dialogLines.length == 1) && (dialogLines[0].length == 0)) {
                gameState = 90;
            } else {
                // A positive maxScrollLine keeps the 158-pixel width.
                if (maxScrollLine <= 0) {
                    panelWidth = 176;
                }
                gameState = 100;
            }
        } else {
            // Otherwise text 1 is shown in the same panel.
            dialogLines = getTextLines(1);
        }
        repaintNeeded = true;
    }

    // ─── Draw the 7-px-wide scroll bar track beside the panel ────────────────
    public static final void drawScrollBarTrack(Graphics g) {
        g.setColor(backColor);
        g.fillRect(0, 0, 7, panelHeight);
        g.setColor(panelBorderColor);
        // Lines under the top piece and above the bottom piece.
        g.drawLine(0, 6, 6, 6);
        g.drawLine(0, (panelHeight - 6) - 1, 6, (panelHeight - 6) - 1);
        // Top edge strip from the overlay image
        g.setClip(0, 0, 7, 6);
        // overlayImage columns 7..13 give the top piece and columns 0..6 the bottom piece.
        g.drawImage(overlayImage, -7, 0, 0);
        // Bottom edge strip
        g.setClip(0, panelHeight - 6, 7, 6);
        g.drawImage(overlayImage, 0, panelHeight - 6, 0);
    }

    // ─── Setup panel for short-message content ───────────────────────────────
    public static final void setupPanelSmall() {
        panelWidth = 155;
        panelHeight = 33;
        lineCount = 3;
        backColor = 12808237;
        panelBorderColor = 0;
        scrollThumbColor = 11053740;
        panelFont = 0;
        showTextBorder = false;
        cornerRadius = 8;
        alwaysShowScrollBar = false;
        backBuffer = Image.createImage(panelWidth, panelHeight);
        backGraphics = backBuffer.getGraphics();
        // A 1 x 1 scroll bar, since this panel never shows one.
        scrollBarImage = Image.createImage(1, 1);
    }

    public static final void setupPanelResult() {
        // Only the geometry changes; the buffer from setupPanelSmall is reused.
        panelWidth = 155;
        panelHeight = 33;
        lineCount = 3;
        panelX = 10;
        panelY = 12;
        scrollThumbHeight = 0;
        alwaysShowScrollBar = false;
    }

    public static final void setupPanelIntro() {
        // A 100-pixel panel beside the speaker icon, drawn into the same buffer.
        panelWidth = 100;
        panelHeight = 33;
        lineCount = 3;
        panelX = 44;
        panelY = 10;
        scrollThumbHeight = 0;
        alwaysShowScrollBar = false;
    }

    public static final void resetFightStage() {
        horizontalDir = 0;
        controlsEnabled = true;
        // With enemyX at -10, enemyX - chainCount starts at 10, inside the 50 window that
        // handleAction checks before starting a script.
        chainCount = -20;
        enemyX = -10;
        enemyHp = 1;
        currentFrame = 0;
        enemyFrameBase = 0;
        enemyState = 0;
        animFrame = 0;
        heroDialState = 0;
        heroDialOffset = 0;
        menuIndex = 0;
        scriptCursor = 0;
        enemiesSpawned = 0;
        speaker = -1;
        heroType = -1;
        // All four heroes start available, each with 100 health.
        unlockMask = 15;
        animTick = 0;
        animTick = 0;
        animTick = 0;
        corpseCoords = new int[16];
        corpseTotal = 0;
        blockData = new byte[4];
        for (int i = 0; i < 4; i++) {
            blockData[i] = 100;
        }
        gameState = 0;
        switch (stage) {
            case 2:
                // Stage 2 fixes hero 1, places it at 63 and opens the enemy's dialog at once.
                heroType = 1;
                unlockMask ^= 1 << heroType;
                startHeroRound();
                spawnNextEnemy();
                chainCount = 63;
                showNextDialogPage();
                break;
            case 4:
                spawnNextEnemy();
                // Stage 4's enemy starts in attack phase 6.
                attackPhase = 6;
                break;
            case 6:
                actionType = 5;
                // actionType becomes 4 only after spawnNextEnemy and startHeroRound have placed the
                // enemy and the hero.
                spawnNextEnemy();
                heroType = 3;
                startHeroRound();
                actionType = 4;
                unlockMask ^= 1 << heroType;
                gameState = 7;
                break;
            case 8:
                spawnNextEnemy();
                // Stage 8 lets the player choose a hero through the dial.
                break;
            case 10:
                heroType = 1;
                startHeroRound();
                // Stage 10 starts with hero 1 already out.
                unlockMask ^= 1 << heroType;
                spawnNextEnemy();
                break;
            case 12:
                spawnNextEnemy();
                animFrame = 0;
                eventStartTime = System.currentTimeMillis();
                break;
            case 14:
                // Stage 14 starts the lineup's first hero and its dialog, with control off.
                heroIndex = 0;
                startHeroRound();
                actionType = 4;
                spawnNextEnemy();
                animFrame = 0;
                showNextDialogPage();
                controlsEnabled = false;
                break;
            default:
                break;
        }
    }

    /**
     * Frees per-level data. enemyTable and corpseCoords must be set again before drawOverlay
     * reads them.
     */
    public static final void releaseResources() {
        logoImage = null;
        // Frees the fighting data of the stage; run loads it again through loadScreen.
        enemyDamage = null;
        corpseCoords = null;
        heroLineup = null;
        noHeroesLeftScript = null;
        enemyTable = null;
        fontImages[1] = null;
        frameOffsets = null;
    }

    public static final void drawDialogBox(Graphics g) {
        resetClip(g);
        g.setColor(1202380);
        // The pause box, sized to text 120 like drawPrompt.
        int halfW = (measureText(120) >> 1) + 10;
        g.fillRoundRect(88 - halfW, 87, halfW << 1, 34, 12, 12);
        g.setColor(0);
        g.drawRoundRect(88 - halfW, 87, halfW << 1, 34, 9, 9);
        drawText(g, 120, 88, 104, 5, 0, 0);
    }

    // Saves (true) or restores (false) the dialog text state.
    public static final void swapTextState(boolean save) {
        if (save) {
            fastGraphics = null;
            savedDialogLines = dialogLines;
            savedMaxScrollLine = maxScrollLine;
            savedPanelX = panelX;
            savedPanelY = panelY;
            savedCornerRadius = cornerRadius;
            savedPanelHeight = panelHeight;
            savedPanelWidth = panelWidth;
            savedScrollLine = scrollLine;
            savedLineCount = lineCount;
            releasePanelBuffers();
            nextState = 8;
            // The menu then shows six items, whose item 0 leads back through state 9.
            menuBase = 96;
            if (!exitRequested) {
                gamePaused = true;
            }
        } else {
            releasePanelBuffers();
            // Odd stage values restore the small panel buffers.
            if ((stage & 1) != 0) {
                setupPanelSmall();
            } else {
                createPanelBuffers();
            }
            dialogLines = savedDialogLines;
            maxScrollLine = savedMaxScrollLine;
            panelX = savedPanelX;
            panelY = savedPanelY;
            cornerRadius = savedCornerRadius;
            panelHeight = savedPanelHeight;
            panelWidth = savedPanelWidth;
            scrollLine = savedScrollLine;
            lineCount = savedLineCount;
            screenState = 10;
            gameState = prevState;
            repaintNeeded = true;
            dirty = true;
        }
    }

    public static final void drawTextLines(Graphics g, short titleTextId,
                                             int leftLabelId, int rightLabelId) {
        if (repaintNeeded) {
            drawScreenFrame(g, 1590399);
            drawTopBar(g, titleTextId);
            drawStatusBar(g, leftLabelId, rightLabelId);
            // The lines are centred in 17 rows of 11 pixels below the top bar. For example, 5
            // lines start at (12 >> 1) * 11 + 13 = 79.
            int y = ((17 - dialogLines.length) >> 1) * 11 + 13;
            for (int i = 0; i < dialogLines.length; i++) {
                drawTextRow(g, dialogLines[i], y);
                y += 11;
            }
            repaintNeeded = false;
        }
    }

    public static final void loadTextLines(boolean isStage) {
        // The full-width panel centres rows on x 88.
        panelWidth = 176;
        panelFont = 0;
        int dialogId;
        if (isStage) {
            // Stage texts use id 80 + stage. The closing texts are 123 for stage 15 and 125
            // for every other stage.
            dialogId = 80 + stage;
        } else if (stage == 15) {
            dialogId = 123;
        } else {
            dialogId = 125;
        }
        dialogLines = getTextLines(dialogId);
        if (isStage) {
            if ((dialogLines.length == 1) && (dialogLines[0].length == 0)) {
                gameState = 90;
            } else {
                gameState = 100;
            }
        } else {
            // The save is cleared whenever a game ends.
            resetProgress();
            if (stage == 15) {
                gameState = 79;
            } else {
                gameState = 80;
            }
        }
        repaintNeeded = true;
    }

    public static final void drawSoftKeyLabels(Graphics g, short leftLabelId, short rightLabelId) {
        // Same labels as drawStatusBar, drawn without the bar behind them.
        if (leftLabelId > 0) {
            drawText(g, leftLabelId, 3, 196, 0, 0, 0);
        }
        if (rightLabelId > 0) {
            drawText(g, rightLabelId, 172, 196, 2, 0, 0);
        }
    }

    public static final void addCorpse(int x, int partIndex) {
        // Each corpse takes two slots. resetFightStage allocates 16 ints, so at most eight corpses fit
        // before the index runs past the array.
        corpseCoords[corpseTotal++] = x;
        corpseCoords[corpseTotal++] = partIndex;
        // corpseTotal counts slots, two per corpse.
        System.out.println("ADD CORPSE " + x + " " + partIndex + " " + corpseTotal);
    }
}

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen Nokia canvas; soft keys arrive as key codes −6 and −7 through keyPressed. Game state
 * lives in static fields shared with a single instance.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    public static final int[] fixedScales = { 655360, 393216, 196608, 65536 };
    public static DirectGraphics directGraphics;
    public static Image screenImage;
    public static boolean loaded;
    public static boolean busy;

    // Key codes of the cheat sequence entered during play
    public static final int[] bandOffsets = { 49, 51, 57, 55, 57, 55 };
    public static int codeIndex;
    public static RecordStore recordStore;
    public static boolean ready;
    public static int loadProgress = 0;

    // --- Menu ---
    public static int menuBase;
    public static int menuMax;
    public static int menuIndex = 0;
    public static int menuCursor;
    public static int menuDirection;
    public static int menuMoves;

    // Graphics
    public static Image bgImage;
    public static Image arrowImage;
    public static Image logoImage;
    public static Image menuBg;

    // Options screen
    public static int optionIndex;
    public static int optionCursor;

    // --- State machine ---
    public static int screenState;
    public static int nextState;
    public static boolean idle = true;
    public static long lastTickTime;

    // ── Sound ─────────────────────────────────────────────────────
    public static boolean soundEnabled = true;
    public static boolean running = true;
    public static boolean active = false;
    public static Sound[] sounds = new Sound[ 10 ];
    public static int currentSound = 0;
    public static short[] curveTable = { 10118, 614, 934, 3846, 6982, 1286, 294, 998, 1190, 3686 };

    // Clip regions as [left, top, right, bottom] quadruples
    public static final short[] clipBounds = { 0, 0, 176, 208, 34, 185, 141, 196 };
    public static GameCanvas instance;
    public static short[][] pictures;
    public static Image[] frameImages = new Image[ 2 ];
    public static boolean fullscreen = true;
    public static boolean menuDirty = true;
    public static boolean inputLocked;

    // --- Font data ---
    private static byte[] imageOffsetX;
    private static byte[] buffer;
    private static byte[] glyphWidths;
    public static byte gearState;
    private static byte defaultWidth;
    private static byte glyphSpacing;

    // ── Text data ───────────────────────────────────────────────────
    public static short[] spriteIndex;
    public static byte[] textData;
    private static final int[] shiftValue = { 31, 1, 0 };
    private static final Random random = new Random( System.currentTimeMillis() );

    // ── Animation / frame data ──────────────────────────────────────
    public static byte[] subPictures;
    public static short[] subOffsetX;
    public static short[] subOffsetY;
    public static short[] subWidths;
    public static short[] subHeights;
    public static short[] frameStarts;
    public static short[] partOffsetX;
    public static short[] partOffsetY;
    public static short[] partSubs;

    public static byte[] countdownDigits = new byte[ 5 ];
    public static int hudTime;
    public static int hudY;
    private static final int[] crcTable = new int[ 256 ];
    public static Image dialBaseImage;
    public static byte cursorMode;
    public static int[] corpseCoords;
    public static int spriteX;
    public static int spriteY;
    public static int edgeY;
    public static byte[] colorBytes;
    public static byte[] frameOffsets;
    public static byte[] dialogBuffer;
    public static byte[] midiData;
    public static byte[] mapData;
    public static byte[] tileData;
    public static byte[] layerData;
    public static int menuState = 0;
    public static int eventCode;
    public static int gameState;
    public static int gameAction;
    public static long stateStartTime;
    public static int frameCount;
    public static byte[] paletteData;
    public static byte difficulty;
    public static DirectGraphics bufferGraphics;
    public static int panelX;
    public static int panelY;
    public static int roadX;
    public static int roadY;
    public static int speed;
    public static boolean braking;
    public static boolean accelerating;
    public static int steering;
    public static int distance;
    public static int lap;
    public static int position;
    public static int timeLeft;
    public static int score;
    public static int bonus;
    public static int gear;
    public static int rpm;
    public static int fuel;
    public static int damage;
    public static int level;
    public static int stage;
    public static int checkpoint;
    public static boolean paused;
    public static Vector entities;
    public static Vector effects;
    public static int counter;
    public static int offsetX;
    public static int offsetY;
    public static int targetX;
    public static int targetY;
    public static int lastKey;
    public static int tick;
    public static int delay;
    public static boolean dialVisible;
    public static short carLength;
    public static short carWidth;
    public static short carFrame;
    public static byte roadStyle;
    public static byte weather;
    public static int[] pointBuffer;
    public static int centerX;
    public static int centerY;
    public static boolean centered = false;
    public static int countdown;
    public static long lastSoundTime;
    public static int[] scoreTable;
    public static int bestScore;
    public static int[] labelY = { 197, 187, 192, 197, 187, 197, 187, 187 };
    public static int horizonY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int trackLength;
    public static long raceStartTime;
    public static int raceTime;
    public static int bestTime;
    public static int lapTime;
    public static int lapCount;
    public static int opponentCount;
    public static long pauseTime;
    public static boolean finished;
    public static int finishPosition;
    public static int messageId;
    public static boolean messageVisible;
    public static boolean blink;
    public static int blinkTimer;
    public static boolean crashed;
    public static boolean isFullscreen;
    public static boolean destroyed;
    public static boolean isPaused;
    public static int bonusTimer;
    public static int comboCount;
    public static int comboTimer;
    public static boolean turbo;
    public static int turboTimer;
    public static long lastFrameTime;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int crashTimer;
    public static int respawnTimer;
    public static long totalTime;
    public static long recordTime;
    public static boolean newRecord;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static boolean menuOpen;
    public static int menuHeight;
    public static int itemCount;
    public static int itemIndex;
    public static int itemOffset;
    public static int animFrame;
    public static int animTimer;
    public static boolean animating;
    public static int animStep;
    public static short[] trackCurves;
    public static byte[] trackHills;
    public static byte[] trackSides;
    public static byte[] trackFlags;
    public static byte[] rgbBuffer = new byte[ 3 ];
    public static short[] trackObjects;
    public static int segmentIndex;
    public static int segmentOffset;
    public static int segmentCount;
    public static boolean scrolling;
    public static Image panelImage;
    public static Graphics panelGraphics;
    public static Image panelBg;
    public static Image panelFrame;
    public static int scrollY;
    public static int scrollDelay;
    public static long scrollTime;
    public static boolean attackPressed;
    public static boolean dialogLatch;
    public static int panelWidth;
    public static int panelHeight;
    public static int lineCount;
    public static int lineHeight;
    public static int textX;
    public static int textY;
    public static int totalPages;
    public static int pageIndex;
    public static int scrollOffset;
    public static int scrollStep;
    public static boolean pageDone;
    public static boolean textDone;
    public static int textTimer;
    public static byte[][] dialogLines;
    public static byte[][] textPages;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTimer;
    public static int cursorFrame;

    // ── Singleton lifecycle ─────────────────────────────────────────

    public GameCanvas()
    {
        // Set first because static code such as mapKeyCode reaches the canvas only through
        // instance.
        instance = this;
        // CRC-32 lookup table
        for ( int i = 0; i < 256; i++ )
        {
            // Each entry is byte i run through eight shift-and-xor steps, which makes crcTable[1]
            // equal 0x77073096, as in the standard CRC-32 table.
            int crc = i;
            for ( int j = 0; j < 8; j++ )
            {
                // Shift binds tighter than XOR, so this is 0xEDB88320 ^ (crc >>> 1): after a set
                // low bit is shifted out, the reflected CRC-32 polynomial is folded in.
                if ( ( crc & 0x1 ) != 0 )
                    crc = 0xEDB88320 ^ crc >>> 0x1;
                else
                    crc >>>= 0x1;
            }
            crcTable[ i ] = crc;
        }
        loadResources( true );
        nextState = 1;
    }

    // ── Paint handler ───────────────────────────────────────────────

    public void paint( Graphics g )
    {
        try
        {
            boolean stateChanged = false;

            // A pending state is applied only here, at the top of paint, so a state requested by a
            // key handler or an earlier case takes effect on the next frame. stateChanged lets
            // each case run its one-time setup on its first frame.
            if ( nextState != 0 )
            {
                // Wrapped dialog lines belong to state 12 and are dropped when leaving it, so the
                // System.gc below can reclaim them.
                if ( screenState == 12 )
                    dialogLines = null;
                stateChanged = true;
                fullscreen = true;
                screenState = nextState;
                nextState = 0;
                System.gc();
            }

            // Fetched again every frame because it wraps the Graphics passed to this call.
            directGraphics = DirectUtils.getDirectGraphics( g );

            switch ( screenState )
            {
                case 1:
                    resetClip( g );
                    g.drawImage( bgImage, 0, 0, 0 );
                    nextState = 2;
                    stateStartTime = System.currentTimeMillis();
                    break;

                case 2:
                    // The splash is held for at least 2.7 seconds. The remaining load then runs
                    // inside paint, so no new frame is painted until loadResources returns.
                    if ( System.currentTimeMillis() - stateStartTime > 2700L )
                    {
                        loadResources( false );
                        nextState = 5;
                        new Thread( GameMidlet.app ).start();
                    }
                    break;

                case 5:
                    drawLoading( g );
                    break;

                case 8:
                    if ( stateChanged )
                        updateSoftKeys();
                    drawHud( g );
                    break;

                case 9:
                    if ( destroyed )
                    {
                        releaseImages2();
                        resetGame3();
                        // Assigning screenState directly rather than nextState means the next
                        // paint sees stateChanged false, so the one-time setup block in case 10
                        // does not run on this path.
                        screenState = 10;
                        break;
                    }
                    if ( isFullscreen )
                    {
                        beginLoad( false );
                        break;
                    }
                    loadScreen();
                    releaseImages2();
                    resetGame3();
                    screenState = 10;
                    break;

                case 10:
                    if ( stateChanged )
                    {
                        releaseImages2();
                        // Bit 0 of menuState is read before menuState is cleared below, so the
                        // teardown follows the mode that was active before entry.
                        if ( isFullscreen || destroyed || isPaused )
                        {
                            if ( ( menuState & 0x1 ) == 0 )
                                releaseResources();
                            else
                                updateTurnRight();
                        }
                        menuState = 0;
                        resetProgress();
                        resetGame3();
                    }
                    if ( ( menuState & 0x1 ) == 0 )
                        paintFrame2( g );
                    else
                        paintFrame3( g );
                    break;

                case 11:
                    if ( stateChanged )
                        ready = false;
                    drawOptionsMenu( g );
                    break;

                case 12:
                    if ( stateChanged )
                        initState();
                    drawGameScreen( g );
                    break;

                case 13:
                    drawMainMenu( g );
                    break;

                case 14:
                    ( (MIDlet) GameMidlet.app ).notifyDestroyed();
                    break;

                default:
                    break;
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        // Requesting a repaint at the end of every paint keeps frames coming without a timer, at
        // whatever rate the platform delivers them.
        repaint();
    }

    // ── Lifecycle management ────────────────────────────────────────

    public static final void releaseImages2()
    {
        // Only the panel image, its Graphics and panelBg are dropped; panelFrame is kept.
        panelImage = null;
        panelGraphics = null;
        panelBg = null;
        System.gc();
    }

    // ── Font loading ────────────────────────────────────────────────

    public static final void loadFontData()
        throws Exception
    {
        frameImages[ 0 ] = Image.createImage( "/f0.png" );
        showLoadStep();
        DataInputStream dis = openResource( "f0.def" );
        showLoadStep();

        // f0.def layout: a count byte, three byte arrays of that length indexed by glyph value,
        // then the height, default width and spacing bytes.
        int glyphCount = dis.readUnsignedByte();
        imageOffsetX = readBytes( dis, glyphCount );
        buffer = readBytes( dis, glyphCount );
        glyphWidths = readBytes( dis, glyphCount );

        // gearState serves as the glyph height; drawGlyph and drawTextRange read it as such.
        gearState = dis.readByte();
        defaultWidth = dis.readByte();
        glyphSpacing = dis.readByte();

        showLoadStep();
    }

    /**
     * Look up the rendered width of a glyph by index.
     * Returns defaultWidth for negative indices (space/skip).
     */
    public static final int getGlyphWidth(int index)
    {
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
            byte glyphHeight = gearState;
            int posX = x + scaledShift(anchor & 0x3, advance);
            int posY = y + scaledShift(anchor >>> 0x2, glyphHeight);
            int[] clipRect = makeClipRect((int)clipRegion, posX, posY, advance, (int)glyphHeight);

            // A glyph lying wholly outside the clip region is skipped, but its advance is still
            // returned so following glyphs keep their places.
            if (!isEmptyRect(clipRect))
            {
                setClipRect(g, clipRect);
                // The whole atlas is drawn, shifted back by the glyph's offset in it, and the clip
                // leaves only the glyph's cell visible. 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(frameImages[fontType], posX - imageOffsetX[index], posY - buffer[index], 20);
            }
        }
        return advance;
    }

    // ── Text data loading ───────────────────────────────────────────

    public static final void loadTextData()
        throws Exception
    {
        DataInputStream dis = openResource( "t0" );
        // t0 layout: an unsigned short count followed by that many shorts, then an unsigned short
        // count followed by that many text bytes.
        spriteIndex = readShorts( dis, dis.readUnsignedShort() );
        showLoadStep();
        textData = readBytes( dis, dis.readUnsignedShort() );
        showLoadStep();
    }

    /**
     * Compute the pixel width of a text string starting at the given index
     * into the spriteIndex array.
     */
    public static final int measureText(int index)
    {
        // String i spans spriteIndex[i] up to spriteIndex[i + 1], so spriteIndex holds one more
        // entry than there are strings.
        return measureTextRange( textData, spriteIndex[ index ], spriteIndex[ index + 1 ] );
    }

    /**
     * Compute the pixel width of a glyph array range.
     */
    public static final int measureTextRange(byte[] glyphs, int start, int end)
    {
        int width = 0;
        for ( int i = start; i < end; i++ )
        {
            // Each glyph adds width + 1 − glyphSpacing; widths 5 and 3 with spacing 0 measure 10.
            // drawTextRange advances by the same amount, so centred and right alignment land
            // exactly.
            width += getGlyphWidth( glyphs[ i ] ) + 1 - glyphSpacing;
        }
        return width;
    }

    /**
     * Draw a text string from the pre-loaded text data array.
     *
     * @param g          Graphics context
     * @param index      Index into spriteIndex array
     * @param x          X anchor point
     * @param y          Y anchor point
     * @param anchor     Bits 0-1 horizontal (1 centre, 2 right), bits 2-3 vertical (1 middle, 2 bottom)
     * @param fontType   Font image index (0 or 1)
     * @param clipRegion Offset into clipBounds of the clipping rectangle
     */
    public static final void drawText(Graphics g, int index, int x, int y, int anchor, int fontType, int clipRegion)
    {
        drawTextRange( g, textData, spriteIndex[ index ], spriteIndex[ index + 1 ], x, y, anchor, fontType, clipRegion );
    }

    /**
     * Draw a range of glyphs from a byte array.
     */
    public static final void drawTextRange(Graphics g, byte[] glyphs, int start, int end, int x, int y, int anchor, int fontType, int clipRegion)
    {
        if ( ( anchor & 0x3 ) != 0 )
        {
            // The alignment shift is applied once for the whole run; each glyph is then drawn with
            // anchor 0.
            x += scaledShift( ( anchor & 0x3 ), measureTextRange( glyphs, start, end ) );
        }
        // Any set vertical bit makes anchor exceed 3, as long as anchor is non-negative.
        if ( anchor > 0x3 )
        {
            y += scaledShift( ( anchor >>> 0x2 ), gearState );
        }
        for ( int i = start; i < end; i++ )
        {
            x += ( 1 - glyphSpacing ) + drawGlyph( g, glyphs[ i ], x, y, 0, fontType, clipRegion );
        }
    }

    /**
     * Draw a whole glyph array as a single line.
     */
    public static final void drawTextLine(Graphics g, byte[] glyphs, int x, int y, int anchor, int fontType, int clipRegion)
    {
        drawTextRange( g, glyphs, 0, glyphs.length, x, y, anchor, fontType, clipRegion );
    }

    // ── Internal helpers ─────────────────────────────────────────────

    /**
     * Compute a negative offset for anchor alignment (none/half/full of the value).
     */
    public static final int scaledShift(int anchor, int value)
    {
        // shiftValue maps anchor 0, 1 and 2 to shifts 31, 1 and 0. For a non-negative width of 40
        // these give 0, −20 and −40: no shift, centre and right. Anchor 3 would index past
        // shiftValue.
        return -( value >>> shiftValue[ anchor ] );
    }

    /**
     * Open a resource file and return a DataInputStream.
     */
    public static final DataInputStream openResource(String path)
    {
        // The path is resolved from the jar root. A missing resource gives a null stream, which
        // fails only at the first read.
        return new DataInputStream( GameMidlet.app.getClass().getResourceAsStream( "/" + path ) );
    }

    /**
     * Read a byte array of the given size from the stream.
     */
    public static final byte[] readBytes(DataInputStream dis, int size)
        throws Exception
    {
        byte[] data = new byte[ size ];
        dis.read( data );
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
            // readShort reads two bytes big-endian.
            data[ i ] = dis.readShort();
        }
        return data;
    }

    /**
     * Build a 4-element clip rect array: [left, top, right, bottom].
     */
    public static final int[] makeClipRect(int region, int cx, int cy, int width, int height)
    {
        // The result is the region intersected with the given box. It may be empty (left ≥ right
        // or top ≥ bottom), so callers check isEmptyRect before applying it.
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
        return clip[ 0 ] >= clip[ 2 ] || clip[ 1 ] >= clip[ 3 ];
    }

    /**
     * Apply a pre-defined clip region by index.
     */
    public static final void setClipFromTable(Graphics g, int regionIndex)
    {
        // Region index 1 becomes offset 4, giving a clip at (34, 185) of size 107 × 11.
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
        g.setClip( 0, 0, 176, 208 );
    }

    // ── Threading ───────────────────────────────────────────────────

    public void run()
    {
        if ( loaded )
        {
            // busy stays true for the whole load on either branch.
            busy = true;
            if ( ( menuState & 0x1 ) == 0 )
            {
                dialogLines = null;
                // Countdown value 3 adds an extra preparation step before the common reset.
                if ( countdown == 0x3 )
                    prepareCourse();
                releaseSounds();
                resetGame();
                fullscreen = true;
            }
            else
            {
                if ( countdown == 0x3 )
                    initGame();
                setupPanelSmall();
                resetGame2();
                eventCode = 0;
            }
            busy = false;
        }
        else
        {
            playSound( 0, false );
        }
    }

    // ── Keyboard input ──────────────────────────────────────────────

    protected void keyPressed(int keyCode)
    {
        idle = false;
        int action = mapKeyCode( keyCode );

        switch ( screenState )
        {
            case 8:
                // Keys are ignored until the cursor animation has caught up with the selected
                // item.
                if ( menuIndex != menuCursor )
                {
                    return;
                }
                if ( action == 2 )
                {
                    menuMoves += 0x1;
                    menuDirection = 0x1;
                    if ( menuIndex > 0 )
                        menuIndex -= 0x1;
                    else
                        menuIndex = menuMax;
                }
                else if ( action == 5 )
                {
                    menuMoves += 0x1;
                    menuDirection = -1;
                    if ( menuIndex < menuMax )
                        menuIndex += 0x1;
                    else
                        menuIndex = 0;
                }
                else if ( action == 8 || action == 993 )
                {
                    if ( nextState == screenState )
                        return;
                    // The next state is derived from the item position: menuBase 0x60 with
                    // menuIndex 2 gives state 11. Menu items must therefore be ordered like the
                    // state numbers that follow 9.
                    nextState = 0x9 + ( menuBase - 0x60 ) + menuIndex;
                    playSound( 2, false );
                }
                break;
                
            case 10:
                if ( ( menuState & 0x1 ) == 0 )
                    handleKeyPress( action );
                else
                    handleKey( action );

                // The cheat compares the raw keyCode, not the mapped action, and runs after the
                // normal handler, so its keys still act in play. A wrong key resets progress to
                // zero even when it is the first key of the sequence, so pressing that key twice
                // does not restart at step one.
                if ( keyCode == bandOffsets[ codeIndex ] )
                {
                    codeIndex += 0x1;
                    if ( codeIndex == bandOffsets.length )
                    {
                        codeIndex = 0;
                        eventCode = 98;
                    }
                }
                else
                {
                    codeIndex = 0;
                }
                break;
                
            case 11:
                // Input is ignored while the cursor is still moving or a redraw is pending.
                if ( optionIndex != optionCursor || menuDirty )
                    return;
                    
                if ( action == 1 )
                {
                    // There are only two options, so the index wraps between 0 and 1 in both
                    // directions.
                    if ( optionIndex > 0 )
                        optionIndex -= 0x1;
                    else
                        optionIndex = 0x1;
                    inputLocked = true;
                }
                else if ( action == 6 )
                {
                    if ( optionIndex < 0x1 )
                        optionIndex += 0x1;
                    else
                        optionIndex = 0;
                    inputLocked = true;
                }
                else if ( action == 8 || action == 993 )
                {
                    if ( optionIndex == 0 )
                    {
                        soundEnabled = !soundEnabled;
                    }
                    else if ( optionIndex == 1 )
                    {
                        active = !active;
                    }
                    ready = true;
                    inputLocked = true;
                    menuDirty = true;
                }
                else if ( action == 994 )
                {
                    if ( ready )
                        saveSettings();
                    nextState = 8;
                }
                break;
                
            case 12:
                if ( action == 1 )
                {
                    attackPressed = true;
                    lastKey = -1;
                }
                else if ( action == 6 )
                {
                    attackPressed = true;
                    lastKey = 1;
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
        int action = mapKeyCode( keyCode );

        // Releases are routed by menuState bit 0 alone, whatever screen is showing.
        if ( ( menuState & 0x1 ) == 0 )
            handleKeyRelease( action );
        else
            handleKeyRelease2( action );
    }

    // ── Key code mapping ────────────────────────────────────────────

    /**
     * Map soft keys and digit keys to game actions; 993/994 are the left/right soft keys.
     */
    public static final int mapKeyCode(int keyCode)
    {
        // The results reuse the Canvas game-action numbers (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE
        // 8), so a digit key compares equal to the matching getGameAction result. 0 means no
        // action, which is also what getGameAction returns for unmapped keys.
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
        // This fallback needs instance to be set, which the constructor does before anything else.
        return instance.getGameAction( keyCode );
    }

    // ── RNG ─────────────────────────────────────────────────────────

    public static int randomRange(int min, int max)
    {
        // Both bounds are inclusive, so randomRange(3, 5) yields 3, 4 or 5. Masking the sign bit
        // keeps the remainder non-negative. max = min − 1 divides by zero.
        return min + ( ( random.nextInt() & 0x7FFFFFFF ) % ( max - min + 1 ) );
    }

    // ── Sprite frames ───────────────────────────────────────────────

    public static final void loadLogo(boolean useFirst)
    {
        try
        {
            // The counts are signed shorts. The arrays are replaced one by one, so a failure
            // midway leaves new and old arrays mixed; the error is only printed.
            DataInputStream dis = useFirst ? openResource( "c1" ) : openResource( "c2" );
            short subCount = dis.readShort();
            System.out.println( subCount + " subs requested." );

            subPictures = readBytes( dis, (int) subCount );
            subOffsetX = readShorts( dis, (int) subCount );
            subOffsetY = readShorts( dis, (int) subCount );
            subWidths = readShorts( dis, (int) subCount );
            subHeights = readShorts( dis, (int) subCount );

            short frameCount = dis.readShort();
            System.out.println( frameCount + " frames requested." );
            frameStarts = readShorts( dis, (int) frameCount );

            short partCount = dis.readShort();
            System.out.println( partCount + " parts requested." );
            partSubs = readShorts( dis, (int) partCount );
            partOffsetX = readShorts( dis, (int) partCount );
            partOffsetY = readShorts( dis, (int) partCount );
            dis.close();
        }
        catch ( Exception e )
        {
            System.out.println( "FRAMES ERRORS" );
        }
    }

    public static final void drawSub(Graphics g, int subIndex, int x, int y, int region)
    {
        // The clip is reset to the region and then narrowed to the sub's box. The whole picture is
        // drawn offset, so only the sub shows through. A null picture is reported but still passed
        // on.
        setClipFromTable( g, region );
        g.clipRect( x, y, (int) subWidths[ subIndex ], (int) subHeights[ subIndex ] );
        if ( g.getClipHeight() > 0 && g.getClipWidth() > 0 )
        {
            short[] picture = pictures[ (int) subPictures[ subIndex ] ];
            if ( picture == null )
            {
                System.out.println( "sub error " + subPictures[ subIndex ] );
            }
            drawPixels( g, picture, x - (int) subOffsetX[ subIndex ], y - (int) subOffsetY[ subIndex ] );
        }
    }

    /**
     * Draw every part of a frame; the part list ends at a negative sub index.
     */
    public static final void drawPart(Graphics g, int frameIndex, int x, int y, int region)
    {
        int frameStart = (int) frameStarts[ frameIndex ];
        for ( ; partSubs[ frameStart ] >= 0; frameStart++ )
        {
            short subIndex = partSubs[ frameStart ];
            // The clip is reset for every part because clipRect can only narrow it.
            setClipFromTable( g, region );
            g.clipRect( x + partOffsetX[ frameStart ], y + partOffsetY[ frameStart ],
                        (int) subWidths[ (int) subIndex ], (int) subHeights[ (int) subIndex ] );
            if ( g.getClipHeight() > 0 && g.getClipWidth() > 0 )
            {
                short[] picture2 = pictures[ (int) subPictures[ (int) subIndex ] ];
                if ( picture2 == null )
                {
                    System.out.println( "img " + subPictures[ (int) subIndex ] + " " + frameIndex );
                }
                drawPixels( g, picture2, x + partOffsetX[ frameStart ] - (int) subOffsetX[ (int) subIndex ],
                            y + partOffsetY[ frameStart ] - (int) subOffsetY[ (int) subIndex ] );
            }
        }
    }

    // ── Fixed-point math ────────────────────────────────────────────

    public static int isqrt(int n)
    {
        // The guard is needed because n = 0 would start b at 0 and divide by zero below.
        if ( n == 0 )
            return 0;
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
        // The input must lie in 0..411774, one turn in 16.16 radians. The thresholds are π/2, π
        // and 3π/2 times 65536. Negative or larger angles are not folded and leave the
        // polynomial's range.
        int sign = 1;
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
        // The factor approximates 1 − x²/6 + x⁴/131.6 in 16.16. For v = 102943, x2 is 161701 and
        // the factor is 41716; with the bias that is 41748, and the result is 65577, about 1.0006.
        int x2 = fixedMul( v, v );
        int factor = fixedMul( fixedMul( 498, x2 ) - 10882, x2 ) + 65536;
        // The +32 nudges the factor up to offset the rounding down that fixedMul applies at each
        // step.
        factor += 32;
        return sign * fixedMul( factor, v );
    }

    public static int fixedMul(int a, int b)
    {
        // The product is taken in 64 bits so two 16.16 values do not overflow before the shift.
        // The shift rounds toward negative infinity. fixedMul(196608, 32768) is 98304, that is 3 ×
        // 0.5 = 1.5.
        long r = (long) a * (long) b;
        return (int) ( r >> 16 );
    }

    // ── Text wrapping ───────────────────────────────────────────────

    public static final byte[][] getTextLines(int startIndex)
    {
        return splitText( spriteIndex[ startIndex ], spriteIndex[ startIndex + 1 ] );
    }

    /**
     * Split a text range into lines that fit the panel; -2 marks a line break, -1 a space.
     */
    public static final byte[][] splitText(short start, short end)
    {
        // panelWidth and lineCount must be set first. The line buffer assumes no more than (end −
        // start) / 5 + 100 lines.
        int maxWidth = panelWidth - 2;
        byte[][] rawLines = new byte[ ( end - start ) / 5 + 100 ][];
        short textStart = start;
        short lastBreak = start;
        short idx = start;
        short count = 0;
        for ( ; idx < end; idx++ )
        {
            // At a forced break, an over-wide segment is split once, at its last space, into two
            // lines.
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
                if ( measureTextRange( textData, textStart, idx ) > maxWidth )
                {
                    rawLines[ count++ ] = copyText( textStart, lastBreak - textStart );
                    textStart = (short) ( lastBreak + 1 );
                }
                // lastBreak points at the space itself, so the emitted line excludes it and the
                // next line starts just after it.
                lastBreak = idx;
            }
        }
        // The text after the last break is flushed with the same overflow rule.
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
        // Seven lines with lineCount 5 give scrollDelay 2. The scroll position is also reset as a
        // side effect.
        scrollDelay = count <= lineCount ? 0 : count - lineCount;
        scrollY = 0;
        return result;
    }

    public static final byte[] copyText(int start, int length)
    {
        byte[] buf = new byte[ length ];
        // This always copies from textData, whatever array the caller measured.
        System.arraycopy( textData, start, buf, 0, length );
        return buf;
    }
}

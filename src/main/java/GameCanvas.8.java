import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * These are 16.16 fixed-point values, so 10 << 16 is 655360.
     */
    public static final int[] scaleTable =
            {10 << 16, 6 << 16, 3 << 16, 1 << 16};

    public static DirectGraphics directGraphics;
    public static Image     logoImage;
    public static boolean optionFlag;
    public static RecordStore recordStore;
    public static int menuBase;
    public static int scrollX;
    public static int scrollY;
    public static Image     backgroundImage;
    public static Image     spriteImage;
    public static Image     overlayImage;
    public static int screenState;
    public static int nextState;
    public static boolean running     = true;
    public static long lastTick;
    public static boolean hidden      = false;
    public static short[] codeTable = {10118, 614, 934, 3846, 6982, 1286, 294, 998, 1190, 3686};
    public static Image[]   frameImages   = new Image[2];
    public static boolean repaintNeeded = true;
    public static boolean dirty       = true;
    public static short[] spriteOffsets;
    public static short[] spriteSizes;

    public static byte[] levelMap;
    public static byte[] altScript;
    public static byte[] levelData;

    // Script currently being run by the dialog system.
    public static byte[] currentScript;
    public static byte[] blockData;

    public static int gameState2 = 0;
    public static int gameState;
    public static int prevState;
    public static int animFrame;
    public static int score;
    public static DirectGraphics fastGraphics;
    public static int velocity;
    public static int angle;
    public static int paddleDir;
    public static boolean aiReady;
    public static int[] polyPoints;
    public static int countdown;
    public static long startTime;
    public static int[] corpseCoords;
    public static int corpseTotal;
    public static int[] damageTable = {197, 187, 192, 197, 187, 197, 187, 187};
    public static int baseY;
    public static int topY;
    public static int bottomEdge;
    public static int edgeY;
    public static int enemyTotal;
    public static int animFrame2;
    public static int depth;
    public static int chainCount;
    public static int actionType;
    public static boolean animFrozen;
    public static boolean exitRequested;
    public static int animTick;
    public static boolean blink;
    public static int moveMode;
    public static int animPhase2;
    public static int spawnCount;
    public static int killCount;
    public static int alphaTimer;
    public static int attackPhase;
    public static int turn;
    public static int musicVolume;
    public static int hitCount;
    public static int frameIndex;
    public static int missCount;
    public static int bonusCount;
    public static int hitCooldown;
    public static boolean hintShown;
    public static int bossPhase;
    public static short[] collisionMap;
    public static byte[] enemyDamage;
    public static byte[] scriptData;
    public static byte[] frameOffsets;
    public static byte[] colorBytes = new byte[3];
    public static short[] animTable;
    public static int heroType;
    public static int unlockMask;
    public static int heroIndex;
    public static boolean dialogActive;
    public static Image     backBuffer;
    public static Graphics  backGraphics;
    public static Image     cursorImage;
    public static int textOffset;
    public static int delayCounter;
    public static boolean active;
    public static int panelWidth;
    public static int panelHeight;
    public static int lineCount;
    public static int columns;
    public static int headerHeight;
    public static int hintIndex;
    public static int backColor;
    public static int animPhase;
    public static int bgColor;
    public static int alignMode;
    public static boolean centered;
    public static boolean dialogDone;
    public static int cornerRadius;

    public static byte[][] dialogLines;

    // ─── Draw title screen ────────────────────────────────────────────────────
    public static final void drawTitle(Graphics g) {
        switch (gameState2) {
            case 0:
                resetClip(g);
                g.drawImage(logoImage, 91, 165, 0);
                if (animFrame == 2 || animFrame == 3) {
                    resetClip(g);
                    // DirectGraphics reads x and y from separate offsets, so here the x values are
                    // polyPoints 0 to 4 and the y values are 5 to 9.
                    fastGraphics.fillPolygon(polyPoints, 0, polyPoints, 5, 5,
                                             1442643714);
                }
                break;

            case 12:
                drawPart(g, 150 + Math.abs(animFrame), 123, 75, 0);
                resetClip(g);
                // Each triangle takes six ints, three x then three y, so frame n starts at index 6
                // * |n|.
                int px2 = Math.abs(animFrame) * 6;
                fastGraphics.fillPolygon(polyPoints, px2, polyPoints, px2 + 3, 3,
                                         2013200384);
                break;

            case 14:
                drawPart(g, 150, 123, 75, 0);
                break;
        }

        // resetGame sets heroType to -1 when no hero is chosen, so no icon is drawn then.
        if (heroType >= 0) {
            drawSlotIcon(g, heroType, 40);
        }
    }

    // ─── Draw status overlay ──────────────────────────────────────────────────
    public static final void drawOverlay(Graphics g) {

        // Draw corpses first
        if ((corpseTotal > 0) && hidden) {
            for (int i = 0; i < corpseTotal; i += 2) {
                // addCorpse stores the pair as (index, xOffset), but drawPart receives xOffset
                // first and index second.
                drawPart(g, corpseCoords[i + 1], corpseCoords[i], baseY, 0);
            }
        }

        // Draw animation table entries above the hero index
        if (animTable != null) {
            int idx = animTable.length - 1;
            // Entries are (x, frame) pairs walked from the end, and pair k is drawn only when k >
            // heroIndex. With the stage-14 table and heroIndex 0, idx visits 7, 5 and 3, so the
            // first pair is skipped.
            while (idx > (((heroIndex + 1) << 1))) {
                // The pair's second value indexes frameOffsets in rows of eight bytes, so frame 3
                // reads frameOffsets[24].
                drawPart(g, frameOffsets[(animTable[idx] << 3) + 0] + animFrame2,
                         animTable[idx - 1], baseY, 0);
                idx -= 2;
            }
        }

        // Draw collision/hitbox layer
        if (bossPhase < collisionMap.length >> 1) {
            int idx = collisionMap.length - 1;
            // Pair k is drawn when k >= bossPhase, and the guard above ensures at least one such
            // pair exists. collisionMap must be set here, since releaseResources sets it to null.
            while (idx > (bossPhase << 1)) {
                drawPart(g, collisionMap[idx] + 0, collisionMap[idx - 1], baseY, 0);
                idx -= 2;
            }
        }

        // Draw collision/hitbox layer
        if (bossPhase < collisionMap.length >> 1) {
            int idx = collisionMap.length - 1;
            while (idx > (bossPhase << 1)) {
                drawPart(g, collisionMap[idx] + 0, collisionMap[idx - 1], baseY, 0);
                idx -= 2;
            }
        }

        switch (gameState2) {
            case 0:
                drawCursorIcon(g);
                break;
            case 6:
                drawPart(g, 210, 0, 207, 0);
                break;
            case 12:
                drawPart(g, 209, 156, 158, 0);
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
        switch (gameState2) {
            case 0:
                drawPart(g, 209, 156, 158, 0);
                drawSub(g, 209, 147, 106 - (animTick >> 4), 0);
                // The hint is shown only until chainCount reaches 86, the value from which
                // handleAction reacts at stage 0. Stage 12 uses 75.
                if (chainCount < 86) {
                    drawSub(g, 206, 129,
                            132 - Math.abs(musicVolume / 1), 0);
                    if (!animFrozen) {
                        musicVolume++;
                    }
                    // musicVolume cycles from -3 to 3, so its absolute value bobs the icon by 3,
                    // 2, 1, 0, 1, 2, 3 pixels. While animFrozen is set the icon holds still.
                    if (musicVolume > 3) {
                        musicVolume = -3;
                    }
                }
                break;

            case 6:
                drawPart(g, 211, 21, 202, 0);
                break;

            case 12:
                if (chainCount < 75) {
                    drawSub(g, 206, 82,
                            61 - Math.abs(musicVolume / 1), 0);
                    if (!animFrozen) {
                        musicVolume++;
                    }
                    if (musicVolume > 3) {
                        musicVolume = -3;
                    }
                }
                drawSub(g, 202, 15, 152, 0);
                break;
        }
    }

    // ─── Handle title-menu selection / progression ───────────────────────────
    // Returns true when a level or the prologue was started.
    public static final boolean handleAction() {
        // The prologue state (5) and the level-script state (4) take the action before any
        // per-stage handling.
        if (gameState == 5) {
            gameState = 98;
            return false;
        }

        if (gameState == 4) {
            handleRoundOver();
            return false;
        }

        switch (gameState2) {

            case 0:
                if ((gameState == 0) && (chainCount >= 86)) {
                    blink = true;
                }
                break;

            case 2:
                if (gameState == 0) {
                    gameState = 1;
                    actionType = 2;
                    attackPhase = 1;
                }
                break;

            case 4:
                // A start is accepted only while alphaTimer - chainCount is at most 50. The
                // heroType that starts the prologue differs by stage: 2 here, 0 at stage 6 and 1
                // at stage 8.
                if ((gameState == 0) && ((alphaTimer - chainCount) <= 50)) {

                    if (heroType == 2) {
                        startPrologue();
                    } else {
                        startLevel();
                    }

                    return true;
                }

                break;

            case 6:
                if ((gameState == 0) && ((alphaTimer - chainCount) <= 50)) {

                    if (heroType == 0) {
                        startPrologue();
                    } else {
                        startLevel();
                    }

                    return true;
                }

                break;

            case 8:
                if ((gameState == 0) && ((alphaTimer - chainCount) <= 50)) {

                    if (heroType == 1) {
                        startPrologue();

                        return true;
                    }

                    // At stage 8, heroes other than type 1 only advance to gameState 1.
                    gameState = 1;
                    actionType = 2;
                    attackPhase = 1;
                }
                break;

            case 10:
                if ((gameState == 0) && ((alphaTimer - chainCount) <= 50)) {
                    gameState = 1;
                    actionType = 2;
                    attackPhase = 1;
                }
                break;

            case 12:
                if ((gameState == 0) && (chainCount >= 75)) {
                    if (blink) {
                        // The first press only sets blink. Later presses raise animTick, and
                        // drawOverlay moves that sprite up one pixel per 16 presses.
                        animTick++;
                    } else {
                        blink = true;
                    }
                }
                break;

            case 14:
                if (gameState == 0) {
                    animPhase2 = 4;
                    gameState = 8;
                }
                break;
        }

        return false;
    }

    // ─── Load resources for the current screen ───────────────────────────────
    public static final void loadScreen() {
        loadFrames(true);
        loadCommonData();
        switch (gameState2) {
            case 0:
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
                animTable = new short[]{63, 3, 41, 2, 30, 0, 19, 1};
                break;
        }
        // gameState2 is expected to be even, from 0 to 14, giving damageTable indexes 0 to 7. For
        // gameState2 0 this gives baseY 197, topY 128, bottomEdge 130, edgeY 127 and enemyTotal
        // 83.
        baseY = damageTable[gameState2 >> 1];
        topY = (baseY - 70) + 1;
        bottomEdge = topY + 2;
        edgeY = baseY - 70;
        enemyTotal = (edgeY - 38 - 5) - 1;
        // A failed logo load is ignored and leaves logoImage as it was.
        if (gameState2 == 0) {
            try {
                logoImage = Image.createImage("/a2.png");
            } catch (Exception e) {
            }
        }
        // The bytes are patched before decoding, so frameImages[1] shows the patched data rather
        // than the stored file.
        byte[] buf = readResourceBytes("/f0.png", 751);
        patchChunkData(buf, new byte[]{-1, -1, -1, (byte)0, (byte)0, (byte)0});
        frameImages[1] = Image.createImage(buf, 0, buf.length);
    }

    // Returns true when a new dialog page was set up.
    public static final boolean runScript() {
        // dirty and active are set even when no page is produced.
        dirty = true;
        active = true;
        switch (gameState) {
            case 0:
            case 3:
                if (hitCooldown == 0) {
                    dialogActive = true;
                    columns = 44;
                    backColor = -1;
                    animPhase = 0;
                    bgColor = 11053740;
                    alignMode = 1;
                    centered = false;
                    cornerRadius = 30;
                }

                // scriptData holds (text id, mode) byte pairs and hitCooldown is the cursor. The
                // bound keeps both bytes of a pair in range, and once the pairs run out this
                // returns false.
                if (hitCooldown < (scriptData.length - 1)) {
                    byte b = scriptData[hitCooldown];
                    lineCount = 5;
                    dialogLines = getTextPages(b);
                    lineCount = Math.min(dialogLines.length, 5);
                    // Each line is eleven pixels. Five lines give panelHeight 55, and with
                    // enemyTotal 83 the panel top sits at 28.
                    panelHeight = 11 * lineCount;
                    headerHeight = enemyTotal - panelHeight;
                    dialogDone = false;

                    // Mode byte 0 selects moveMode 1 with column 6. Any other value selects
                    // moveMode 2 with column 61.
                    if (scriptData[hitCooldown + 1] == 0) {
                        moveMode = 1;
                        columns = 6;
                    } else {
                        moveMode = 2;
                        columns = 61;
                    }

                    hitCooldown += 2;

                    return true;
                }

                break;
            case 4:
            case 5:
                // Panel styling happens only on the first page of a script, which is why
                // startLevel and startPrologue reset hitCooldown to 0.
                if (hitCooldown == 0) {
                    dialogActive = true;
                    columns = 38;
                    backColor = 14118446;
                    animPhase = 9057280;
                    bgColor = 10321001;
                    alignMode = 0;
                    centered = false;
                    dialogDone = false;
                    cornerRadius = 12;
                    drawPanelFrame(cursorImage.getGraphics());
                }
                lineCount = 5;
                boolean result = loadNextScriptFrame();
                lineCount = Math.min(dialogLines.length, 5);
                // At least one line is kept so the panel never has zero height.
                lineCount = Math.max(1, lineCount);
                panelHeight = 11 * lineCount;
                // Centers the panel on y 104, half the 208-pixel screen. Three lines give
                // panelHeight 33 and a top of 88.
                headerHeight = 104 - (panelHeight >> 1);
                dialogDone = false;
                return result;
        }
        return false;
    }

    // ─── Animated hint icon above each title menu item ───────────────────────
    public static final void drawCursorIcon(Graphics g) {
        int iconFrame = -1;
        // Only animFrame values 1 to 3 have an icon, and other values draw nothing.
        if (animFrame == 1) {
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

    // ─── Transition from title screen into level play ─────────────────────────
    public static final void startLevel() {
        if (gameState2 == 0) {
            animFrame = 3;
            hintShown = true;
            currentScript = altScript;
            playSound(9, false);
        } else {
            // levelData is used only when no unlockMask bit is set and the stage is 2, 8 or 10.
            // Otherwise altScript runs.
            if (!(unlockMask > 0)
                    && ((gameState2 == 2) || (gameState2 == 8)
                            || (gameState2 == 10))) {
                currentScript = levelData;
                playSound(4, false);
            } else {
                currentScript = altScript;
            }
        }
        // currentScript, gameState and hitCooldown must be set before runScript, which branches on
        // gameState and styles the panel only when hitCooldown is 0.
        gameState = 4;
        actionType = 4;
        hitCooldown = 0;
        runScript();
    }

    // ─── Start the prologue script ───────────────────────────────────────────
    public static final void startPrologue() {
        switch (gameState2) {
            case 0:
                animFrame = 0;
                hintShown = true;
                break;
            default:
                break;
        }
        currentScript = levelMap;
        gameState = 5;
        actionType = 4;
        hitCooldown = 0;
        playSound(3, false);
        runScript();
    }

    // ─── Setup panel for variable-length game text ───────────────────────────
    public static final void setupPanelStandard(boolean fromScript) {
        panelWidth = 158;
        panelHeight = 154;
        lineCount = 14;
        columns = 5;
        headerHeight = 14;
        hintIndex = 25;
        backColor = 3500460;
        animPhase = 0;
        bgColor = 11053740;
        alignMode = 0;
        centered = true;
        dialogDone = true;
        cornerRadius = 0;
        // Below countdown 3 no full-screen back buffer is kept.
        if (countdown < 3) {
            backBuffer = null;
            backGraphics = null;
            cursorImage = null;
        } else {
            backBuffer = Image.createImage(176, 208);
            backGraphics = backBuffer.getGraphics();
        }
        cursorImage = Image.createImage(7, panelHeight);
        frameIndex = 0;
        drawPanelFrame(cursorImage.getGraphics());

        if (fromScript) {
            dialogLines = getTextPages(gameState2 + 80);
            // A single empty page means the stage has no text, so gameState 90 is used instead of
            // 100.
            if ((dialogLines.length == 1) && (dialogLines[0].length == 0)) {
                gameState = 90;
            } else {
                // A positive delayCounter keeps the 158-pixel width.
                if (delayCounter <= 0) {
                    panelWidth = 176;
                }
                gameState = 100;
            }
        } else {
            dialogLines = getTextPages(1);
        }
        repaintNeeded = true;
    }

    // ─── Draw the medium panel frame (small 7-px-wide panel variant) ──────────
    public static final void drawPanelFrame(Graphics g) {
        g.setColor(backColor);
        g.fillRect(0, 0, 7, panelHeight);
        g.setColor(animPhase);
        g.drawLine(0, 6, 6, 6);
        // The divider lines sit at y 6 and panelHeight - 7, just inside the 6-pixel end strips.
        g.drawLine(0, (panelHeight - 6) - 1, 6, (panelHeight - 6) - 1);
        // Top edge strip from the overlay image
        g.setClip(0, 0, 7, 6);
        // The 7x6 clip shows overlay columns 7 to 13 at the top and columns 0 to 6 at the bottom.
        // The clip is left on the bottom strip, so callers must reset it before drawing anything
        // else.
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
        animPhase = 0;
        bgColor = 11053740;
        alignMode = 0;
        dialogDone = false;
        cornerRadius = 8;
        centered = false;
        backBuffer = Image.createImage(panelWidth, panelHeight);
        backGraphics = backBuffer.getGraphics();
        cursorImage = Image.createImage(1, 1);
    }

    public static final void setupPanelNarrow() {
        panelWidth = 155;
        panelHeight = 33;
        lineCount = 3;
        columns = 10;
        headerHeight = 12;
        hintIndex = 0;
        centered = false;
    }

    public static final void setupPanelWide() {
        panelWidth = 100;
        panelHeight = 33;
        lineCount = 3;
        columns = 44;
        headerHeight = 10;
        hintIndex = 0;
        centered = false;
    }

    public static final void resetGame() {
        paddleDir = 0;
        aiReady = true;
        // With alphaTimer at -10, alphaTimer - chainCount starts at 10, inside the 50 window that
        // handleAction checks before starting a level.
        chainCount = -20;
        alphaTimer = -10;
        turn = 1;
        killCount = 0;
        hitCount = 0;
        attackPhase = 0;
        animFrame = 0;
        frameIndex = 0;
        missCount = 0;
        bonusCount = 0;
        hitCooldown = 0;
        bossPhase = 0;
        moveMode = -1;
        heroType = -1;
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
        // Set before the switch so that stage 6 can replace it with 7.
        gameState = 0;
        switch (gameState2) {
            case 2:
                heroType = 1;
                // unlockMask starts with four bits set. Clearing the hero's bit gives 15 ^ 2 = 13
                // for heroType 1 and 15 ^ 8 = 7 for heroType 3.
                unlockMask ^= 1 << heroType;
                placeHero();
                setupStage();
                chainCount = 63;
                runScript();
                break;
            case 4:
                setupStage();
                spawnCount = 6;
                break;
            case 6:
                actionType = 5;
                // actionType stays 5 through setupStage and becomes 4 only after the hero is
                // placed.
                setupStage();
                heroType = 3;
                placeHero();
                actionType = 4;
                unlockMask ^= 1 << heroType;
                gameState = 7;
                break;
            case 8:
                setupStage();
                break;
            case 10:
                heroType = 1;
                placeHero();
                unlockMask ^= 1 << heroType;
                setupStage();
                break;
            case 12:
                setupStage();
                animFrame = 0;
                startTime = System.currentTimeMillis();
                break;
            case 14:
                heroIndex = 0;
                placeHero();
                actionType = 4;
                setupStage();
                animFrame = 0;
                runScript();
                aiReady = false;
                break;
            default:
                break;
        }
    }

    /**
     * Frees per-level data. collisionMap and corpseCoords must be set again before drawOverlay
     * reads them.
     */
    public static final void releaseResources() {
        logoImage = null;
        enemyDamage = null;
        corpseCoords = null;
        animTable = null;
        levelData = null;
        collisionMap = null;
        frameImages[1] = null;
        frameOffsets = null;
    }

    public static final void drawDialogBox(Graphics g) {
        resetClip(g);
        g.setColor(1202380);
        // The box is centered on x 88, half the 176-pixel screen, and is 20 pixels wider than the
        // text. Text 100 pixels wide gives a box from x 28 to 148.
        int halfW = (measureText(120) >> 1) + 10;
        g.fillRoundRect(88 - halfW, 87, halfW << 1, 34, 12, 12);
        g.setColor(0);
        g.drawRoundRect(88 - halfW, 87, halfW << 1, 34, 9, 9);
        drawText(g, 120, 88, 104, 5, 0, 0);
    }

    public static byte[][] pageHeaders;
    public static int pageCursor;
    public static int pageIndex;
    public static int pageLimit;
    public static int savedCornerRadius;
    public static int savedPanelHeight;
    public static int rewardAmount;
    public static int fadeDirection;
    public static int savedLineCount;

    // Saves (true) or restores (false) the dialog text state.
    public static final void swapTextState(boolean save) {
        // Every field copied out here is copied back in the restore branch, so keep the two lists
        // in step. prevState must already hold the state to return to before a restore.
        if (save) {
            fastGraphics = null;
            pageHeaders = dialogLines;
            pageCursor = delayCounter;
            pageIndex = columns;
            pageLimit = headerHeight;
            savedCornerRadius = cornerRadius;
            savedPanelHeight = panelHeight;
            rewardAmount = panelWidth;
            fadeDirection = textOffset;
            savedLineCount = lineCount;
            releaseImages();
            nextState = 8;
            menuBase = 96;
            if (!exitRequested) {
                animFrozen = true;
            }
        } else {
            releaseImages();
            // Odd gameState2 values restore the small panel buffers.
            if ((gameState2 & 1) != 0) {
                setupPanelSmall();
            } else {
                createPanelBuffers();
            }
            dialogLines = pageHeaders;
            delayCounter = pageCursor;
            columns = pageIndex;
            headerHeight = pageLimit;
            cornerRadius = savedCornerRadius;
            panelHeight = savedPanelHeight;
            panelWidth = rewardAmount;
            textOffset = fadeDirection;
            lineCount = savedLineCount;
            screenState = 10;
            gameState = prevState;
            repaintNeeded = true;
            dirty = true;
        }
    }

    public static final void drawTextLines(Graphics g, short visibleRows,
                                             int item1Count, int item2Count) {
        // Lines are drawn once per repaintNeeded, which the setup methods set after changing
        // dialogLines.
        if (repaintNeeded) {
            drawScreenFrame(g, 1590399);
            drawTopBar(g, visibleRows);
            drawStatusBar(g, item1Count, item2Count);
            // Centers the lines in a 17-row grid of 11-pixel rows starting at y 13, so five lines
            // start at 79. With more than 17 lines the start moves above 13.
            int y = ((17 - dialogLines.length) >> 1) * 11 + 13;
            for (int i = 0; i < dialogLines.length; i++) {
                drawTextRow(g, dialogLines[i], y);
                y += 11;
            }
            repaintNeeded = false;
        }
    }

    public static final void loadTextLines(boolean isStage) {
        panelWidth = 176;
        alignMode = 0;
        int dialogId;
        if (isStage) {
            // Stage texts use id 80 + gameState2. The closing texts are 123 for stage 15 and 125
            // for every other stage.
            dialogId = 80 + gameState2;
        } else if (gameState2 == 15) {
            dialogId = 123;
        } else {
            dialogId = 125;
        }
        dialogLines = getTextPages(dialogId);
        if (isStage) {
            if ((dialogLines.length == 1) && (dialogLines[0].length == 0)) {
                gameState = 90;
            } else {
                gameState = 100;
            }
        } else {
            resetProgress();
            if (gameState2 == 15) {
                gameState = 79;
            } else {
                gameState = 80;
            }
        }
        repaintNeeded = true;
    }

    public static final void drawPlayerStats(Graphics g, short level, short unitId) {
        // Zero or negative values are not drawn. The first value goes at x 3 and the second at x
        // 172 with alignment argument 2.
        if (level > 0) {
            drawText(g, level, 3, 196, 0, 0, 0);
        }
        if (unitId > 0) {
            drawText(g, unitId, 172, 196, 2, 0, 0);
        }
    }

    public static final void addCorpse(int index, int xOffset) {
        // Each corpse takes two slots. resetGame allocates 16 ints, so at most eight corpses fit
        // before the index runs past the array.
        corpseCoords[corpseTotal++] = index;
        corpseCoords[corpseTotal++] = xOffset;
        System.out.println("ADD CORPSE " + index + " " + xOffset + " " + corpseTotal);
    }
}

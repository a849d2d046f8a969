import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    // Speed steps in 16.16 fixed point; the first one is the crash threshold.
    public static final int[] accelSteps = {655360, 393216, 196608, 65536};
    public static DirectGraphics directGraphics;
    public static Image logoImage;
    public static boolean ready;

    public static RecordStore recordStore;

    public static boolean paused;
    public static int tick = 0;

    public static boolean running = true;

    // cars on the road, each stored as an int[] record
    public static Vector entities;

    public static Vector effectList;

    public static boolean active2 = true;
    public static boolean hidden = false;

    public static Image backdropImage;

    public static Image overlayImage;

    public static boolean aiReady;

    public static short[] curveTable = {10118, 614, 934, 3846, 6982, 1286, 294, 998, 1190, 3686};
    public static final short[] clipBounds = {0, 0, 176, 208, 34, 185, 141, 196};

    public static short[][] pictures;

    public static boolean repaintNeeded = true;
    public static boolean dirty = true;
    public static boolean blocked;
    private static byte[] buffer;

    public static byte gearState;
    private static byte defaultWidth;

    public static short[] spriteIndex;

    public static byte[] colorBytes;

    public static short[] subOffsetX;
    public static short[] subOffsetY;

    public static short[] heightTable;
    public static short[] offsetTable;

    public static short[] frameStarts;
    public static short[] curveTable2;
    public static short[] angleTable;

    public static short[] partSubs;

    public static byte[] countdownDigits = new byte[5];

    public static Image bannerImage;

    public static int[] drawRegion;

    public static byte[] levelMap;
    public static byte[] altScript;
    public static byte[] currentScript;
    public static byte[] extraScript;

    public static int gameState2 = 0;

    public static int gameState;

    public static long stateStartTime;
    public static int barHeight;

    public static DirectGraphics fastGraphics;

    public static int bonusPoints;

    public static int ballX;
    public static int ballTimer;
    public static int dropTimer;
    public static int lifeCount;
    public static int perspectiveScale;
    public static int coins;

    public static boolean autoSteer = false;

    public static int cursor;

    public static int paddleDir;
    public static int inputDir;

    public static int carX;
    public static int crashTimer;
    public static short carLength;
    public static short carWidth;
    public static byte difficulty;
    public static byte flashTimer;
    public static int[] polyPoints;
    public static boolean cheatMode = false;
    public static int countdown;
    public static long elapsedMs;
    public static int frameIndex;
    public static int chainCount;
    public static int ammo2;
    public static boolean animFrozen;
    public static boolean exitRequested;
    public static boolean bonusActive;
    public static int animTick;
    public static int animIndex;
    public static int blinkTimer;
    public static int moveMode;
    public static int alphaTimer;
    public static int enemyState;
    public static int hitCooldown;
    public static byte[] currentHeroData;
    public static byte[] rgbBuffer = new byte[3];
    public static int heroType;
    public static int textTop;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Image cursorImage;
    public static Image backgroundImage;
    public static boolean active;
    public static int panelWidth;
    public static int panelHeight;
    public static int lineCount;
    public static int columns;
    public static int headerHeight;
    public static int alignMode;
    public static boolean centered;
    public static boolean dialogDone;
    public static int cornerRadius;
    public static byte[][] dialogLines;

    // Works out whether a car hits the player (front, rear or side) and applies the reaction.
    public static final void resolveCollision(int[] car) {
        // car[11] widens the player's length into the forward hit range, and closeRange is three
        // quarters of it; for example, carLength 20 and car[11] 12 give hitRange 32 and closeRange
        // 24.
        int opx = car[11];
        int opw = car[12];
        int hitRange = carLength + opx;
        int closeRange = hitRange - (hitRange >> 2);
        int carY = (car[3] >> 16);
        int hitType = 0;
        // Column 88 is the player's x (drawFlashBars draws there too). A car counts only when its
        // x lies within hitRange of it.
        if (car[2] - hitRange <= 88 && car[2] + hitRange >= 88) {
            // The player spans rows carX - carWidth up to carX. A car row outside that band is a
            // hit only if the car's body, reaching opw rows up from carY, covers carX (types 2, 6,
            // 7). A row inside the band gives types 1, 3, 4 or 5.
            if (carY < (carX - carWidth) || carY >= carX) {
                if (carY - opw <= carX && carY >= carX) {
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
                        int halfBase = (carWidth >> 1);
                        // A car[0] == 0 car whose row is in the upper half of the player (carY <=
                        // carX - carWidth/2) is hit from behind. A car[0] == 1 car in the band is
                        // always a front hit. Anything else is split into left or right by x.
                        if (car[0] == 0 && carY <= carX - halfBase) {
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
            int carLatSpd = 0;
            int reversed = 0;
            int dir = 1;
            int carDim = car[0];
            // Types 4 and 6 hit the left side (dir -1), types 5 and 7 the right (dir 1). With dir,
            // carDim picks the sign of car[4], so car[0] == 1 cars bounce the opposite way.
            switch (hitType) {
                case 1:
                    // The car is placed just above the player's top row. Speed drops to 0, but the
                    // spark and the crashTimer penalty apply only above accelSteps[0] (10.0).
                    car[3] = (carX - carWidth) << 16;
                    car[4] = 0;
                    if (coins > accelSteps[0]) {
                        triggerFlash((byte) 3);
                        if (gameState == 1) {
                            crashTimer -= 20;
                        }
                    }
                    autoSteer = true;
                    coins = 0;
                    break;
                case 2:
                    car[3] = ((carX + opw) + 1) << 16;
                    car[4] = 0;
                    car[15] = (car[5] >> 1);
                    break;
                case 3:
                    car[3] = ((carX - carWidth) - 1) << 16;
                    // Speed is halved and never left above half of car[5]. The extra crashTimer
                    // cost applies only at 60.0 or more (3932160).
                    coins = Math.min(coins >> 1, car[5] >> 1);
                    car[4] = 0;
                    triggerFlash((byte) 3);
                    if (coins >= 3932160 && gameState == 1) {
                        crashTimer -= 2;
                    }
                    break;
                case 4:
                case 6:
                    dir = -1;
                    // In gameState 1, car[8] > 0 with the player steering into the hit sets
                    // reversed (the car bounces); otherwise carLatSpd shoves the player. Other
                    // states either push the player by 384 and stop steering (car[1] == 1) or
                    // knock the car sideways by 12.
                    if (gameState == 1) {
                        if (hitType == 4) {
                            if (car[8] <= 0) {
                                carLatSpd = 1;
                            } else {
                                reversed = 1;
                                if (paddleDir != -1) {
                                    carLatSpd = 1;
                                }
                            }
                        } else {
                            carLatSpd = 1;
                            if (car[8] > 0 && paddleDir == -1) {
                                reversed = 1;
                            }
                        }
                    } else {
                        if (car[1] == 1) {
                            bonusPoints -= 384;
                            paddleDir = 0;
                            updateLaneParams(0);
                        } else {
                            if (carDim == 1) {
                                car[4] = -12;
                            } else {
                                car[4] = 12;
                            }
                        }
                    }
                    triggerFlash((byte) 1);
                    break;
                case 5:
                case 7:
                    if (gameState == 1) {
                        if (hitType == 5) {
                            if (car[8] <= 0) {
                                carLatSpd = 1;
                            } else {
                                reversed = 1;
                                if (paddleDir != 1) {
                                    carLatSpd = 1;
                                }
                            }
                        } else {
                            carLatSpd = 1;
                            if (car[8] > 0 && paddleDir == 1) {
                                reversed = 1;
                            }
                        }
                    } else {
                        if (car[1] == 1) {
                            bonusPoints += 384;
                            paddleDir = 0;
                            updateLaneParams(0);
                        } else {
                            if (carDim == 1) {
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
            // A bounce costs the car one car[16], sets its lateral speed to 12 and halves car[5]
            // into car[15]. Alone it nudges the player by 128 toward dir.
            if (reversed != 0) {
                car[16]--;
                playSound(8, false);
                if (carDim == 1) {
                    car[4] = dir * 12;
                } else {
                    car[4] = (-12) * dir;
                }
                car[15] = (car[5] >> 1);
                if (carLatSpd == 0) {
                    bonusPoints += 128 * dir;
                }
            }
            // A shove costs one crashTimer and moves bonusPoints 384 toward dir. Lateral speed 8
            // is set only when no bounce already set 12.
            if (carLatSpd != 0) {
                crashTimer--;
                bonusPoints += dir * 384;
                if (reversed == 0) {
                    if (carDim == 1) {
                        car[4] = dir * 8;
                    } else {
                        car[4] = (-8) * dir;
                    }
                }
            }
        }
    }

    public static final boolean checkObstacleHit(int y, int x, int length, int halfWidth, boolean oncoming, boolean apply) {
        // Rows at or above 45 never collide. The loop returns on the first car that matches, so
        // later cars in entities are not checked.
        if (y <= 45) return false;
        int index = 0;
        while (index < entities.size()) {
            int[] car = (int[]) entities.elementAt(index);
            int opw = car[5] + halfWidth;
            int carY = (car[3] >> 16);
            // Same-direction (car[0] == 0) and oncoming (car[0] == 1) cars are tested with
            // mirrored x conditions. With oncoming set, only car[0] == 1 cars can match.
            if (!oncoming || car[0] != 1) {
                if (!oncoming && car[0] == 0 && carY <= y && carY >= y - length
                        && x - opw < car[2] && x > car[2] - opw) {
                    // With apply false this only reports the overlap and changes no state.
                    if (!apply) return true;
                    if (x - opw < car[2] - (car[5] >> 1)) {
                        // overlap is how far the car row sits inside the length span; it is pushed
                        // back scaled by perspective. For example, overlap 4, perspectiveScale 1
                        // and carY 47 give (4 << 20) / 32 = 131072, passed as -131072.
                        int overlap = length - (y - carY);
                        if (overlap > 0) {
                            updateOpponents(-((overlap * perspectiveScale << 20) / (carY - 15)));
                            if (coins > accelSteps[0]) {
                                if (gameState == 1) crashTimer -= 5;
                                playSound(6, true);
                                handleKeyRelease2(0);
                            }
                        }
                        return true;
                    }
                    // A side graze returns false although it changes state. Speed drops by
                    // accelSteps[0], clamped at 0, and bonusPoints is pushed away from the car.
                    bonusPoints -= 64;
                    paddleDir = 0;
                    updateLaneParams(0);
                    if (coins > 0) {
                        if (gameState == 1 && coins > accelSteps[0]) {
                            crashTimer--;
                            bonusPoints -= 128;
                        } else {
                            bonusPoints -= 64;
                        }
                        if (coins >= accelSteps[0]) playSound(6, true);
                        coins -= accelSteps[0];
                        if (coins < 0) coins = 0;
                    }
                    return false;
                }
                ++index;
            } else {
                if (carY <= y && carY >= y - length
                        && x > car[2] - opw && x - opw < car[2]) {
                    if (!apply) return true;
                    if (x + opw > car[2] + (car[5] >> 1)) {
                        int overlap2 = length - (y - carY);
                        if (overlap2 > 0) {
                            updateOpponents(-((overlap2 * perspectiveScale << 20) / (carY - 15)));
                            if (coins > accelSteps[0]) {
                                if (gameState == 1) crashTimer -= 5;
                                playSound(6, true);
                                handleKeyRelease2(0);
                            }
                        }
                        return true;
                    }
                    paddleDir = 0;
                    updateLaneParams(0);
                    if (coins > 0) {
                        if (gameState == 1 && coins > accelSteps[0]) {
                            crashTimer--;
                            bonusPoints += 128;
                        } else {
                            bonusPoints += 64;
                        }
                        if (coins >= accelSteps[0]) playSound(6, true);
                        coins -= accelSteps[0];
                        if (coins < 0) coins = 0;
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
        int speed = coins >> 16;
        if (gameState2 == 9) {
            speed >>= 1;
        } else if (gameState2 == 11) {
            speed = speed / 3 + 1;
        }
        int cx;
        int cy;
        // Speeds 1 to 19 skip the trig and use a fixed needle. Others map speed linearly to an
        // angle, with a flatter slope above 100; for example, speed 50 gives 102943 + 51471 =
        // 154414.
        if (speed <= 0 || speed >= 20) {
            int angle;
            if (speed <= 100) {
                angle = 102943 + ((speed * 205887) / 200);
            } else {
                angle = 205887 + ((205887 * (speed - 100)) / 380);
            }
            cy = (sin(angle) * 12) >> 16;
            // cx comes from 144 - cy², so the needle keeps length 12 from its pivot at (174, 26).
            if (cy >= 12) {
                cy = 12;
                cx = 0;
            } else {
                cx = isqrt(144 - (cy * cy));
            }
        } else {
            cx = 1;
            cy = 11;
        }
        resetClip(graphics);
        graphics.drawImage(bannerImage, 140, 1, 0);
        graphics.setColor(65535);
        graphics.drawLine(174, 26, 174 - cx, 26 + cy);
    }

    // Starts the collision spark effect unless one is already running.
    public static final void triggerFlash(byte kind) {
        // difficulty doubles as the running spark's side mask: 1 left, 2 right, 3 both. A new hit
        // is ignored until the current spark ends.
        if (difficulty <= 0) {
            difficulty = kind;
            // flashTimer starts at carLength. drawFlash adds 4 per frame and stops at 40.
            flashTimer = (byte) carLength;
            playSound(8, true);
        }
    }

    // Draws the spreading spark dots beside the player's car; bit 2 is the right side, bit 1 the left.
    public static final void drawFlash(Graphics graphics) {
        if (difficulty <= 0) return;
        int flashX = carX - carWidth;
        resetClip(graphics);
        graphics.setColor(16250647);
        // The dots move out as the square root of the timer. They sit at 1, 2 and 4 times that
        // spread above the player's row at carX - carWidth.
        int spread = isqrt(flashTimer);
        int thickness = (carX == 198) ? 2 : 1;
        if ((difficulty & 2) > 0) {
            drawFlashBars(graphics, flashX, spread, flashTimer, thickness);
        }
        if ((difficulty & 1) > 0) {
            drawFlashBars(graphics, flashX, spread, -flashTimer, thickness);
        }
        flashTimer += 4;
        if (flashTimer >= 40) difficulty = 0;
    }

    // Draws one side's three spark dots.
    public static final void drawFlashBars(Graphics graphics, int flashX, int spread, int offset, int thickness) {
        // offset is the timer value, positive for the right side and negated for the left, so the
        // dots drift sideways from column 88.
        graphics.fillRect(88 + offset, flashX - spread, thickness, thickness);
        graphics.fillRect(88 + offset, flashX - (spread << 1), thickness, thickness);
        graphics.fillRect(88 + offset, flashX - (spread << 2), thickness, thickness);
    }

    // Releases the per-level data and resets the level state.
    public static final void resetGame3() {
        heroType = -1;
        bannerImage = null;
        logoImage = null;
        cheatMode = false;
        backgroundImage = null;
        ammo2 = 0;
        chainCount = -10;
        alphaTimer = -1;
        enemyState = 4;
        bonusActive = false;
        animFrozen = false;
        exitRequested = false;
        active = false;
        repaintNeeded = true;
        dirty = true;
        drawRegion = null;
        backBuffer = null;
        backGraphics = null;
        cursorImage = null;
        fastGraphics = null;
        pictures = (short[][]) null;
        colorBytes = null;
        subOffsetX = null;
        subOffsetY = null;
        heightTable = null;
        offsetTable = null;
        frameStarts = null;
        partSubs = null;
        curveTable2 = null;
        angleTable = null;
        currentHeroData = null;
        polyPoints = null;
        levelMap = null;
        altScript = null;
        currentScript = null;
        dialogLines = (byte[][]) null;
        countdown = 3;
        // Modes above 15 get no panel. Even modes get the standard panel and odd modes the text
        // lines, after all level data is dropped.
        if (gameState2 > 15) return;
        if ((gameState2 & 1) == 0) {
            setupPanelStandard(true);
        } else {
            loadTextLines(true);
        }
    }

    // Sets up the level data and loads the "/a1.png" image.
    public static final void initGame() {
        loadCommonData();
        // Only these end slots of the 184-entry point list are preset here; the rest start at 0.
        polyPoints = new int[184];
        polyPoints[0] = -1;
        polyPoints[1] = -1;
        polyPoints[91] = 176;
        polyPoints[90] = 176;
        polyPoints[92] = 45;
        polyPoints[93] = 211;
        polyPoints[183] = 45;
        polyPoints[182] = 211;
        loadLevelHeader();
        drawRegion = new int[5];
        switch (gameState2) {
            case 3:
                currentHeroData = loadSprite(32);
                break;
            case 9:
                drawRegion = new int[5];
                drawRegion[2] = 60;
                drawRegion[3] = 160;
                break;
            default:
                break;
        }
        loadFrames(false);
        try {
            // If loading fails, logoImage stays null.
            logoImage = Image.createImage("/a1.png");
        } catch (Exception exp) {
        }
    }

    public static final void setTimer(int secs) {
        stateStartTime = System.currentTimeMillis();
        // barHeight holds whole seconds left. It is counted down by tickCountdown and polled as <=
        // 0 by updateState and updateIntro.
        barHeight = secs;
    }

    // Advances the game flow of the current mode each frame.
    public static final void updateState() {
        // States 4 and 5 show one message page every 3 seconds. At the end, success goes to 98 and
        // failure retries until countdown (3 from resetGame3) runs out.
        if (gameState == 5 || gameState == 4) {
            if (barHeight <= 0) {
                if (loadNextScriptFrame()) {
                    setTimer(3);
                } else {
                    if (gameState == 5) {
                        gameState = 98;
                    } else if (gameState == 4) {
                        countdown--;
                        if (countdown > 0) {
                            loadTextLines(true);
                        } else {
                            releaseImages();
                            loadTextLines(false);
                        }
                    }
                }
            }
            return;
        }
        switch (gameState2) {
            case 1:
                if (dropTimer > 0) {
                    spawnDropItem(1);
                } else if (lifeCount > 0) {
                    spawnDropItem(0);
                }
                if (gameState == 0) {
                    if (barHeight > 0) {
                        // Mode 1 ends in state 2 once ballTimer reaches 83200 before time runs
                        // out. There, updateSpeed brakes the car and success follows when it
                        // stops; timing out fails the stage.
                        if (ballTimer >= 83200) {
                            gameState = 2;
                            aiReady = false;
                        }
                    } else {
                        startRace(false);
                    }
                } else if (gameState == 2 && updateSpeed()) {
                    handleKeyRelease2(0);
                    startRace(true);
                }
                break;
            case 3:
                if (dropTimer > 0) {
                    spawnDropItem(1);
                }
                if (gameState == 0) {
                    // Mode 3 spawns one car and gives 60 seconds. When they run out, the intro
                    // pages play for 3 seconds each, and success follows after the last one.
                    if (barHeight <= 0) {
                        gameState = 1;
                        spawnCar(0, 312, 300, 2, 2);
                        setTimer(60);
                    }
                } else if (gameState == 1) {
                    if (barHeight <= 0) {
                        gameState = 3;
                        handleKeyRelease2(0);
                        aiReady = false;
                        setupPanelWide();
                        hitCooldown = 0;
                        loadIntroFrame();
                        setTimer(3);
                    }
                } else if (gameState == 3 && barHeight <= 0) {
                    if (loadIntroFrame()) {
                        setTimer(3);
                    } else {
                        startRace(true);
                    }
                }
                break;
            case 5:
                if (dropTimer > 0) {
                    spawnDropItem(1);
                }
                if (gameState == 0) {
                    if (barHeight <= 0) {
                        spawnCar(0, 312, 180, 0, 1);
                        gameState = 1;
                    }
                } else if (lifeCount > 0) {
                    startRace(true);
                    lifeCount = 0;
                }
                break;
            case 7:
                if (dropTimer > 0) {
                    spawnDropItem(1);
                }
                if (gameState == 0) {
                    if (barHeight <= 0) {
                        spawnCar(0, 312, 330, 3, 2);
                        gameState = 1;
                    }
                } else if (gameState == 1) {
                    updateIntro();
                    if (lifeCount > 0) {
                        startRace(true);
                        lifeCount = 0;
                    }
                }
                break;
            case 9:
                if (dropTimer > 0) {
                    spawnDropItem(1);
                }
                if (gameState == 0) {
                    if (barHeight <= 0) {
                        gameState = 1;
                        lifeCount = 1;
                    }
                } else {
                    updateIntro();
                    if (lifeCount > 0) {
                        // chainCount starts at -10 from resetGame3, so twelve more cars spawn, one
                        // per lifeCount signal, before the next signal ends the stage.
                        if (chainCount < 2) {
                            spawnCar(0, 312, 330, 2, 2);
                        } else {
                            startRace(true);
                        }
                        chainCount++;
                        lifeCount = 0;
                    }
                }
                break;
            case 11:
                if (dropTimer > 0) {
                    spawnDropItem(1);
                }
                if (lifeCount > 0) {
                    spawnDropItem(0);
                }
                if (gameState == 0) {
                    if (barHeight > 0) {
                        if (ballTimer >= 38400) {
                            gameState = 2;
                            aiReady = false;
                        }
                    } else {
                        startRace(false);
                    }
                } else if (gameState == 2 && updateSpeed()) {
                    handleKeyRelease2(0);
                    startRace(true);
                }
                break;
            case 15:
                // bonusPoints is stepped back to 0 while steering left. Then carX moves up 5 per
                // frame until below 45. elapsedMs is refreshed on every move, so the 2 s wait
                // counts from the last step.
                if (bonusPoints < 0) {
                    paddleDir = -1;
                    inputDir = -1;
                    bonusPoints--;
                } else {
                    paddleDir = 0;
                    if (carX >= 45) {
                        carX -= 5;
                        updateLaneParams(1);
                        elapsedMs = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - elapsedMs > 2000) {
                        releaseImages();
                        loadTextLines(false);
                    }
                }
                inputDir = -1;
                break;
        }
    }

    // Steps the timed animation sequence driven by animTick.
    public static final void updateIntro() {
        if (animTick == 1) {
            if (barHeight <= 0) {
                animTick = 2;
                blinkTimer = 1;
                animIndex = 0;
            }
            return;
        }
        if (animTick == 2) {
            // blinkTimer rises every second frame; from 1, it reaches 3 after four frames. A 1 s
            // pause and then a 4 s pause follow before animTick returns to 0.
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
            if (barHeight <= 0) {
                setTimer(4);
                blinkTimer = 0;
                animTick = 10;
            }
        } else if (animTick == 10 && barHeight <= 0) {
            blinkTimer = 0;
            animTick = 0;
        }
    }

    // Counts the timer down once per second.
    public static final void tickCountdown() {
        if (barHeight <= 0) return;
        long nowMs = System.currentTimeMillis();
        long diff = nowMs - stateStartTime;
        // A tick up to 1.5 s late advances the start by exactly 1000 ms, so the excess carries
        // into the next second. Anything later resynchronises to now, and barHeight still drops by
        // only one.
        if (diff >= 1000) {
            if (diff < 1500) {
                stateStartTime += 1000;
            } else {
                stateStartTime = System.currentTimeMillis();
            }
            barHeight--;
        }
    }

    // Draws countdown and progress bar.
    public static final void drawCountdown(Graphics graphics) {
        int showSeconds = 0;
        int draw20 = -1;
        switch (gameState2) {
            case 1:
                if (gameState == 0) showSeconds = 1;
                if (gameState == 0) {
                    // The subtraction binds before the shift. With ballTimer 0 this gives 83200 >>
                    // 7 = 650, shown as 650 >> 4 = 40; mode 11 starts at 38400 >> 8 = 150, shown
                    // as 9.
                    draw20 = 83200 - ballTimer >> 7;
                    if (draw20 < 0) draw20 = 0;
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
                    draw20 = 38400 - ballTimer >> 8;
                    if (draw20 < 0) draw20 = 0;
                }
                break;
            default:
                graphics.drawString(Integer.toString(coins >> 16), 0, 0, 0);
                break;
        }
        if (showSeconds != 0) {
            formatTime(barHeight);
            drawTextLine(graphics, countdownDigits, 3, 3, 0, 0, 0);
        }
        if (draw20 >= 0) {
            setCountdown(draw20 >> 4);
            drawTextLine(graphics, rgbBuffer, 87, 3, 2, 0, 0);
            drawText(graphics, 130, 88, 3, 0, 0, 0);
        }
    }

    // Slows the player down and moves the car towards the cursor by up to 5 per frame.
    public static final void updateObstacleSpeed(int[] car) {
        if (updateSpeed()) {
            startRace(false);
            car[5] = 0;
            return;
        }
        car[5] = coins;
        // car[6] eases toward cursor - 88 by at most 5 per frame; for example, a gap of 12 closes
        // by 5.
        int delta = cursor - 88 - car[6];
        if (delta > 0) {
            car[6] += Math.min(5, delta);
        } else if (delta < 0) {
            car[6] -= Math.min(5, -delta);
        }
    }

    public static final boolean updateSpeed() {
        // true means the car has stopped. Above -2177 it steers right and sheds 5.0 per frame only
        // while speed is 120.0 or more. At -2177 or below it sheds 10.0 per frame with no
        // steering.
        if (coins <= 0) return true;
        if (bonusPoints > -2177) {
            paddleDir = 1;
            if (coins >= 7864320) {
                coins -= 327680;
            }
        } else {
            paddleDir = 0;
            coins -= 655360;
        }
        if (coins <= 0) {
            coins = 0;
            return true;
        }
        return false;
    }

    // Maps a screen y to an even offset value, larger towards the horizon.
    public static final int getLaneOffset(int y) {
        int ret;
        // The result is always even, 0 to 10. For example, y 160 gives 2·2 = 4, y 122 gives 8, and
        // y 40 is clamped to 5·2 = 10.
        if (y >= 198) {
            ret = 0;
        } else if (y <= 122) {
            ret = (122 - y) / 40 + 4;
            if (ret >= 6) ret = 5;
        } else {
            ret = (198 - y) / 19;
        }
        return ret << 1;
    }

    public static final void paintFrame(Graphics graphics) {
        // Text rows are rebuilt only when something set dirty since the last frame; it is cleared
        // after drawing.
        if (dirty) {
            redrawTextRows();
        } else {
            dirty = true;
        }
        drawScrollPanel(graphics);
        if (moveMode >= 0) {
            drawSlotIcon(graphics, moveMode, 40);
        }
        dirty = false;
    }

    // Loads the next text page of the current script; false when the script is done.
    public static final boolean loadNextScriptFrame() {
        // hitCooldown is the cursor into the script; each byte is a text id. A page shows 1 to 3
        // lines at 11 px each, so a 5-line text gives panelHeight 33.
        if (currentScript.length > hitCooldown) {
            panelHeight = 33;
            dialogLines = getTextPages((int) currentScript[hitCooldown]);
            lineCount = Math.min(dialogLines.length, 3);
            lineCount = Math.max(1, lineCount);
            panelHeight = lineCount * 11;
            hitCooldown++;
            return true;
        }
        active = false;
        return false;
    }

    // Ends the stage and starts the success or failure message script.
    public static final void startRace(boolean success) {
        moveMode = -1;
        setupPanelNarrow();
        hitCooldown = 0;
        // Success plays the levelMap script and failure the altScript one. The cursor must be 0
        // before the first page is loaded, which then stays for 3 seconds.
        if (success) {
            gameState = 5;
            currentScript = levelMap;
            playSound(3, false);
        } else {
            gameState = 4;
            currentScript = altScript;
            playSound(4, false);
        }
        centered = false;
        dialogDone = false;
        cornerRadius = 12;
        loadNextScriptFrame();
        setTimer(3);
        dirty = true;
        active = true;
    }

    // Loads the next text page and icon pair from currentHeroData; false when no pair is left.
    public static final boolean loadIntroFrame() {
        dirty = true;
        active = true;
        // The panel layout is set only on the first page.
        if (hitCooldown == 0) {
            headerHeight = 7;
            panelWidth = 123;
            columns = 44;
            alignMode = 0;
            centered = false;
            cornerRadius = 30;
        }
        // currentHeroData holds pairs of text id and icon id. A trailing odd byte is never shown,
        // and moveMode -1 marks no icon.
        if (hitCooldown < currentHeroData.length - 1) {
            byte main = currentHeroData[hitCooldown];
            panelHeight = 33;
            lineCount = 3;
            dialogLines = getTextPages((int) main);
            lineCount = Math.min(dialogLines.length, 3);
            lineCount = Math.max(1, lineCount);
            panelHeight = lineCount * 11;
            moveMode = currentHeroData[hitCooldown + 1];
            hitCooldown += 2;
            return true;
        }
        moveMode = -1;
        return false;
    }

}

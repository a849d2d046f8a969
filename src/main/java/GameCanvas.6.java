import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
  /**
   * Minimum frame length in milliseconds; 1000 / 83 gives about 12 frames per second.
   */
  public static final int FRAME_TIME = 83;
  public static final int STATE_NORMAL = 0;

  public static final int[] speedLevels = {655360, 393216, 196608, 65536};
  public static DirectGraphics directGraphics;
  public static Image logoImage;
  public static boolean loaded;
  public static boolean busy;
  public static boolean ready;
  public static int levelCount;
  public static Image spriteImage;
  public static Image fontImage;
  public static Image hudImage;
  public static int nextState;
  public static boolean running = true;
  public static long lastSoundTime;
  public static boolean musicOn = true;
  public static boolean active2 = true;
  public static boolean hidden = false;
  public static short[] curveTable = {
          10118, 614, 934, 3846, 6982, 1286, 294, 998, 1190, 3686
  };
  public static GameCanvas instance;
  public static boolean repaintNeeded = true;
  public static boolean dirty = true;
  public static boolean blocked;
  private static byte[] buffer;
  public static byte gearState;
  private static final int[] flagBits = {
          31, 1, 0
  };
  public static byte[] colorBytes;
  public static short[] heightTable;
  public static int spriteX;
  public static int spriteY;
  public static Image bannerImage;
  public static byte cursorMode;
  public static int[] drawRegion;
  public static int barHeight;
  public static int frameCounter;
  public static byte[] tileData;
  public static byte[] blockData;
  public static byte[] ballData;
  public static byte[] animTable2;
  public static int gameState2 = STATE_NORMAL;
  public static int gameState;
  public static int prevState;
  public static int animFrame;
  public static int scoreBase;
  public static byte[] rowData;
  public static byte cloudCount;
  public static DirectGraphics fastGraphics;
  public static int leftLimit;
  public static int maxY;
  public static int roadOffset;
  public static int cursorY;
  public static int bonusPoints;
  public static boolean paused;
  public static boolean ballMoving;
  public static int ballSpeed;
  public static int ballAngle;
  public static int ballX;
  public static int ballY;
  public static int paddleX;
  public static int ballTimer;
  public static int dropTimer;
  public static int lifeCount;
  public static int lastTick;
  public static int distance;
  public static int perspectiveScale;
  public static int bonusTimer;
  public static int comboTimer;
  public static int coins;
  public static boolean hudDirty;
  public static Vector entities;
  public static Vector effectList;
  public static int lastKey2;
  public static int bossHealth;
  public static int paddleDir;
  public static int inputDir;
  public static int carX;
  public static int crashTimer;
  public static boolean aiReady;
  public static byte difficulty;
  public static byte flashTimer;
  public static int backgroundOffset;
  public static int gravity;
  public static boolean cheatMode = false;
  public static long elapsedMs;
  public static int baseY;
  public static int effectY;
  public static int bottomEdge;
  public static int edgeY;
  public static long frameStartMillis;
  public static int animFrame2;
  public static int actionTimer;
  public static int actionPhase;
  public static int heroLevel;
  public static int chainCount;
  public static long lastHitTime2;
  public static boolean bossAnnounced;
  public static int ammo2;
  public static int actionType;
  public static boolean facingRight;
  public static boolean keyHeld;
  public static int blockCount;
  public static boolean inCombat;
  public static boolean animFrozen;
  public static boolean exitRequested;
  public static int animTick;
  public static int animIndex;
  public static int blinkTimer;
  public static boolean blink;
  public static int moveMode;
  public static long animTime;
  public static int rngCalls;
  public static int animPhase2;
  public static int attackPhase;
  public static int currentFrame;
  public static int alphaTimer;
  public static long attackStartTime;
  public static int enemyState;
  public static int enemyHp;
  public static int burstCount;
  public static boolean hasSave;
  public static int baseY2;
  public static int frameIndex;
  public static int menuIndex;
  public static int hitCooldown;
  public static int bulletSpeed;
  public static short[] collisionMap;
  public static byte[] frameOffsets;
  public static byte[] rgbBuffer = new byte[3];
  public static int heroType;
  public static int unlockMask;
  public static boolean redraw;
  public static Image backgroundImage;
  public static int delayCounter;
  public static boolean attackPressed;
  public static boolean active;
  public static byte[][] dialogLines;
  public static int levelFlag;

  public static final void drawParticles(Graphics graphics) {
    resetClip(graphics);
    graphics.setColor(0xc0c0c0);
    if (cloudCount == 1) {
      for (int i = 0; i < 65; i++) {
        // Cloud mode 1 draws 65 short streaks and mode 2 draws dots and sparkles, all over the 176
        // by 208 area; positions change every call.
        int x = randomRange(0, 176);
        int y = randomRange(0, 208);
        int len = randomRange(1, 3);
        graphics.drawLine(x, y, x + len, y + len);
      }
    } else if (cloudCount == 2) {
      graphics.setColor(0xc0c0c0);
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
    for (int i = 0; i < 4; i++) {
      // Four random pixels from x-1..x+1 and y-1..y+1 as randomRange picks them, and the center
      // pixel is always drawn.
      graphics.fillRect(randomRange(x - 1, x + 1), randomRange(y - 1, y + 1), 1, 1);
    }
    graphics.fillRect(x, y, 1, 1);
  }

  public static final void resetGame2() {
    leftLimit = 252;
    maxY = 252;
    roadOffset = 0;
    cursorY = 0;
    bonusPoints = -2048;
    paused = false;
    ballMoving = false;
    ballSpeed = 0;
    ballAngle = 0;
    ballX = 0;
    ballY = 0;
    paddleX = 0;
    ballTimer = 0;
    lastTick = 0;
    distance = 0;
    perspectiveScale = 0;
    bonusTimer = 0;
    comboTimer = 0;
    animFrame = 0;
    animTick = 0;
    animIndex = 0;
    blinkTimer = 0;
    lastKey2 = -999;
    bossHealth = -999;
    aiReady = true;
    if (gameState2 == 11) {
      // 0xa00000 and 0xc80000 are 160 and 200 shifted left by 16.
      coins = 0xa00000;
    } else {
      coins = 0xc80000;
    }
    entities = new Vector();
    effectList = new Vector();
    paddleDir = 0;
    inputDir = 0;
    carX = 198;
    crashTimer = 100;
    difficulty = 0;
    flashTimer = 0;
    backgroundOffset = 0;
    gravity = 0;
    lifeCount = 0;
    dropTimer = 0;
    active = false;
    updateLaneParams(1);
    updateProjection();
    // gameState2 must be set before this call, since cars, timers and carX depend on it.
    switch (gameState2) {
      default:
        break;

      case 1:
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
        carX = 126;
        setTimer(4);
        updateLaneParams(1);
        break;

      case 9:
        // drawRegion must already exist in level 9; 65 is the top of the range updatePaddle
        // allows.
        drawRegion[1] = 65;
        spawnCar(1, 19, 0, -1, 0);
        carX = 126;
        updateLaneParams(1);
        setTimer(4);
        chainCount = 0;
        break;

      case 11:
        spawnCar(1, 19, 0, -1, 0);
        spawnCar(0, 19, 0, -1, 0);
        setTimer(60);
        break;

      case 15:
        aiReady = false;
        break;
    }
  }

  /**
   * After this, entities and effectList are null until resetGame2 creates them again.
   */
  public static final void releaseImages() {
    bannerImage = null;
    backgroundImage = null;
    logoImage = null;
    blockData = null;
    ballData = null;
    animTable2 = null;
    rowData = null;
    entities = null;
    effectList = null;
    System.gc();
  }

  public static final void spawnDropItem(int type) {
    if (type == 1) {
      // A car spawns only once ballTimer reaches the threshold, which is then cleared; level 11
      // uses the fixed lane 100.
      if (ballTimer >= dropTimer) {
        spawnCar(1, 19, randomRange(120, 180), -1, 0);
        dropTimer = 0;
      }
    } else if (ballTimer >= lifeCount) {
      int lane;
      if (gameState2 == 11) lane = 100;
      else lane = randomRange(120, 180);

      spawnCar(0, 19, lane, -1, 0);
      lifeCount = 0;
    }
  }

  public static final void updatePaddle() {
    if (drawRegion == null) return;

    // Index 1 grows by its own product with index 3; both are shifted into 16.16 form for fixedMul
    // and the result is shifted back.
    drawRegion[1] = (int) (drawRegion[1] + (fixedMul(drawRegion[1] << 16, (long) (
            drawRegion[3] << 16), 0) >> 16));
    // Clamp index 1 to 19..65 before deriving indexes 0 and 4 from it, so both always match the
    // clamped value.
    if (drawRegion[1] > 65) drawRegion[1] = 65;
    else if (drawRegion[1] < 19) drawRegion[1] = 19;
    drawRegion[0] = fixedMul(drawRegion[1] << 16, drawRegion[2], 0);
    drawRegion[4] = getLaneOffset(drawRegion[1]);
  }

  public static final void drawPaddle(Graphics graphics) {
    // Only the upper part of the 19..65 range is drawn.
    if (drawRegion == null || drawRegion[1] < 45) return;

    drawPart(graphics, rowData[2] + drawRegion[4] + 1, drawRegion[0], drawRegion[1], 0);
  }

  public static final void paintFrame2(Graphics graphics) {
    if (busy) return;

    frameStartMillis = System.currentTimeMillis();
    if (gameState == 80) {
      drawTextLines(graphics, (short) 124, 0, 113);
      return;
    }
    if (gameState == 100) {
      if (delayCounter <= 0) {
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
      // The state moves to 99 before the loader thread starts, so later repaints return early and
      // never start a second thread.
      gameState = 99;
      loaded = true;
      new Thread(instance).start();
      return;
    }
    if (gameState == 99) return;
    if (gameState == 98) {
      releaseResources();
      gameState2++;
      // Level 13 is skipped on this path: 12 goes straight to 14.
      if (gameState2 == 13) gameState2++;
      loadNextLevel();
      resetGame3();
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
    // While animFrozen the game logic stands still but the frame is still drawn.
    if (!animFrozen) {
      if (updateGame()) {
        updateAi();
      }
      updatePlayer();
    }
    resetClip(graphics);
    // The background covers the whole previous frame, so every layer must be redrawn each call.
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
      drawTitle(graphics);
    } catch (Exception e) {
    }
    try {
      drawWobbleIcon(graphics);
    } catch (Exception e) {
    }
    if (active) {
      updateScroll();
      redrawTextRows();
      dirty = true;
      drawScrollPanel(graphics);
    }
    drawMenu(graphics);

    try {
      int statX, statY;
      if (active) {
        statX = 0;
        statY = 122;
      } else {
        if (frameIndex == 3) {
          statX = 0;
          statY = 114;
        } else {
          statX = 120;
          statY = 113;
        }
      }
      drawPlayerStats(graphics, (short) statX, (short) statY);
    } catch (Exception e) {
    }
    if (animFrozen) drawDialogBox(graphics);
    // Clearing repaintNeeded here lets states 80 and 100 accept keys again.
    blocked = false;
    repaintNeeded = false;

    long elapsed = System.currentTimeMillis() - frameStartMillis;
    // If a frame took 30 ms the thread sleeps 53 ms, so frames run at about 12 per second.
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
    if (gameState == 90 || gameState == 99) return;
    if (gameState == 80) {
      // Keys wait until the screen has been drawn once.
      if (repaintNeeded) return;

      if (key == 994) {
        gameState2 = 16;
        resetGame3();
        nextState = 8;
      }
      return;
    }
    if (gameState == 100) {
      if (repaintNeeded) return;
      if (key == 1) {
        attackPressed = true;
        inputDir = -1;
      } else if (key == 6) {
        attackPressed = true;
        inputDir = 1;
      } else if (key == 993) {
        gameState = 90;
      } else if (key == 994) {
        exitRequested = true;
        gameState = 89;
      }
      return;
    }
    if (frameIndex == 3) {
      switch (key) {
        case 8:
        case 994:
          frameIndex = 2;
          redraw = true;
          break;

        case 6:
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
        attackPressed = true;
        inputDir = -1;
        return;
      }
      if (key == 6) {
        attackPressed = true;
        inputDir = 1;
        return;
      }
      if (key == 8 || key == 994) {
        // Confirm presses closer than 350 ms to the last one are ignored.
        if (System.currentTimeMillis() - animTime < 350L) return;

        // When runScript returns false the dialog lines are dropped and handleAction decides
        // whether the dialog stays active.
        if (!runScript()) {
          dialogLines = (byte[][]) null;
          active = handleAction() ? true : false;
          if (!active) redraw = true;
          if (moveMode > 0) moveMode = 0;
        }
        animTime = System.currentTimeMillis();
      }
      return;
    }
    // With no ammo2 left every remaining key is ignored, including pause and 994.
    if (ammo2 <= 0) return;

    if (key == 993) {
      animFrozen = !animFrozen;
      redraw = true;
      return;
    }
    // 994 keeps the current state in prevState, then falls through the movement checks, none of
    // which match it.
    if (key == 994) {
      prevState = gameState;
      gameState = 89;
    }
    // No movement while frozen, during actions above 2, or while aiReady is false (level 15 starts
    // that way).
    if (animFrozen || actionType > 2 || !aiReady) return;

    // A direction is taken when no key is held or the same one is; the opposite key is ignored
    // until release.
    if (key == 2 && (!keyHeld || paddleDir == -1)) {
      paddleDir = -1;
      facingRight = false;
      keyHeld = true;
    } else if (key == 5 && (!keyHeld || paddleDir == 1)) {
      paddleDir = 1;
      facingRight = true;
      keyHeld = true;
    } else if (key == 8) {
      if (actionType == 2) {
        // Sets inputDir only; updatePlayer case 2 starts the attack under the same 1000 ms rule.
        if (!bossAnnounced && System.currentTimeMillis() - lastHitTime2 >= 1000L) {
          inputDir = 1;
        }
      } else {
        handleAction();
      }
      animTime = System.currentTimeMillis();
    }
  }

  public static final void handleKeyRelease(int key) {
    if (key == 991) key = 2;
    else if (key == 992) key = 5;
    // Releasing 2 or 5 only clears keyHeld; other keys clear inputDir and blink but keep keyHeld.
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
        keyHeld = false;
        break;
    }
  }

  public static final void updatePlayer() {
    // The death pose holds 500 ms before the level restarts; in level 14 only animFrame counts up.
    if (heroLevel == -1 && actionType == 7 && System.currentTimeMillis() - elapsedMs > 500L) {
      if (gameState2 == 14) {
        animFrame++;
        return;
      }
      startLevel();
    }

    // Precedence reads as (ammo2 <= 0 and actionType != 7) or heroType < 0, so an empty ammo2
    // still lets the death action run.
    if (ammo2 <= 0 && actionType != 7 || heroType < 0) return;

    // frameOffsets keeps 8 entries per heroType; heroType 2 uses entries 16 to 23.
    int base = heroType * 8;
    if (paddleDir == -1 && chainCount <= 19 && actionType <= 2) {
      handleKeyRelease(0);
      // Retreating left to chainCount 19 or less drops the keys; with unlockMask set, the hero's
      // bit is recorded (heroType 3 sets bit 8), ammo2 is stored, and heroType -1 stops later
      // updates and drawing.
      if (unlockMask > 0) {
        unlockMask |= 1 << heroType;
        blockData[heroType] = (byte) ammo2;
        heroType = -1;
      }
    }

    switch (actionType) {
      default:
        break;

      case 7:
        if (heroLevel == -1) return;

        // The death starts once blockCount passes 2; it moves the hero back 5 and leaves a corpse.
        blockCount++;
        if (blockCount > 2) {
          System.out.println("edath");
          elapsedMs = System.currentTimeMillis();
          playSound(7, true);
          heroLevel = -1;
          chainCount -= 5;
          addCorpse(chainCount, frameOffsets[base + 6] + 1);
          // collisionMap holds two shorts per entry; bulletSpeed 3 reads index 4, and bulletSpeed
          // 0 would give index -2 and throw.
          System.out.println(alphaTimer + " " + collisionMap[(bulletSpeed - 1) << 1]);
          if (alphaTimer < 88 && alphaTimer < collisionMap[(bulletSpeed - 1) << 1])
            attackPhase = 2;
          break;
        }
        heroLevel = frameOffsets[base + 6];
        break;

      case 6:
        chainCount -= 3;
        advanceAnim(base + 7);
        break;

      case 0:
        if (keyHeld && paddleDir == -1 || !facingRight && blockCount > 0 && animFrame2 ==
                1 && animFrame2 == 3) {
          chainCount -= 3;
          advanceAnim(base + 7);
          break;
        }
        if (keyHeld && paddleDir == 1 && !bossAnnounced || !facingRight && blockCount >
                0 && animFrame2 == 1 && animFrame2 == 3) {
          chainCount += 3;
          advanceAnim(base + 0);
          break;
        }
        // In moveMode 1 the frame steps through 0..2, one step every 8 calls.
        if (moveMode == 1) {
          animTick++;
          if (animTick >= 8) {
            animTick = 0;
            animIndex++;
            if (animIndex > 2) {
              animIndex = 0;
            }
          }
          heroLevel = frameOffsets[base + 4] + animIndex;
          break;
        }
        heroLevel = animFrame2;
        if (facingRight) heroLevel += frameOffsets[base + 0];
        else heroLevel += frameOffsets[base + 7];
        break;

      case 4:
        heroLevel = animFrame2;
        if (facingRight) heroLevel += frameOffsets[base + 0];
        else heroLevel += frameOffsets[base + 7];
        break;

      case 2:
        // An attack starts only when inputDir is 1, none is running, and 1000 ms have passed since
        // the last one.
        if (inputDir == 1 && !bossAnnounced &&
                System.currentTimeMillis() - lastHitTime2 >= 1000L) {
          bossAnnounced = true;
          actionTimer = 0;
          // A hit within 32 units of a live enemy is only marked here; updateJump applies it.
          if (alphaTimer - chainCount <= 32 && enemyHp > 0) {
            hasSave = true;
            playSound(6, false);
          }
          lastHitTime2 = System.currentTimeMillis();
        }
        if (bossAnnounced) {
          updateJump(base);
          break;
        }
        if (paddleDir == -1 && (keyHeld || blockCount > 0 && animFrame2 == 1 &&
                animFrame2 == 3)) {
          facingRight = true;
          chainCount -= 3;
          advanceAnim(base + 3);
          break;
        }
        // Stepping forward needs a gap over 32 from a shown enemy, or no enemy frame and room
        // before the next entry; for an entry of 200, chainCount must stay below 158.
        if (paddleDir == 1 && (keyHeld || blockCount > 0 && animFrame2 == 1 &&
                animFrame2 == 3) && (alphaTimer - chainCount > 32 && currentFrame >= 0 ||
                currentFrame == -1 && bulletSpeed << 1 < collisionMap.length
                        && chainCount < collisionMap[bulletSpeed << 1] - 10 - 32)) {
          facingRight = true;
          chainCount += 3;
          advanceAnim(base + 3);
          break;
        }
        // With no move allowed the hero stands facing right and the direction is dropped.
        facingRight = true;
        paddleDir = 0;
        heroLevel = frameOffsets[base + 1];
        break;

      case 3:
        if (actionPhase == 0) {
          // Phase 0 steps back 3 units per call for 8 calls (4 timer steps of 2 calls), 24 units
          // in all.
          if (actionTimer < 4) {
            chainCount -= 3;
            blockCount++;
            if (blockCount >= 2) {
              blockCount = 0;
              animFrame2--;
              actionTimer++;
              if (animFrame2 < 0) {
                animFrame2 = 3;
              }
            }
            heroLevel = frameOffsets[base + 0] + animFrame2;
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
            if (actionTimer > 3) {
              frame = 5 - actionTimer;
            } else {
              frame = actionTimer;
            }
            heroLevel = frameOffsets[base + 5] + frame;
            blockCount++;
            if (blockCount >= 2) {
              blockCount = 0;
              actionTimer++;
              // The sound and the marked hit fall on the fourth timer step, the peak of the swing.
              if (actionTimer == 4) {
                if (gameState2 != 14) {
                  hasSave = true;
                }
                playSound(5, false);
              }
            }
            break;
          }
          heroLevel = frameOffsets[base + 0] + animFrame2;
          if (gameState2 != 14) {
            reduceEnemyHealth(true);
          }
        }
        break;
    }
  }

  /**
   * Every third call advances actionPhase, clears bossAnnounced and applies a marked hit; returns
   * true only when actionPhase passes 1 and resets to 0.
   */
  public static final boolean updateJump(int frameBase) {
    blockCount++;
    if (blockCount >= 3) {
      actionPhase++;
      blockCount = 0;
      bossAnnounced = false;
      if (hasSave)
        reduceEnemyHealth(false);
      heroLevel = frameOffsets[frameBase + 3] + animFrame2;
      if (actionPhase > 1) {
        actionPhase = 0;
        return true;
      }
    } else {
      heroLevel = frameOffsets[frameBase + 2] + actionPhase;
    }
    return false;
  }

  public static final void drawPlayer(Graphics graphics) {
    // Nothing is drawn once the hero is left of -10, except the death pose, drawn 25 left and 8
    // up.
    if (chainCount <= -10 && heroLevel >= 0 || heroType < 0) return;

    if (heroLevel == -1) {
      if (!hidden) drawPart(graphics, frameOffsets[heroType * 8 + 6] + 1,
              chainCount - 25, baseY - 8, 0);

      return;
    }

    if (!facingRight) {
      drawPart(graphics, heroLevel, chainCount, baseY, 0);
    } else {
      drawPart(graphics, heroLevel, chainCount, baseY, 0);
    }
    if (inCombat)
      drawSub(graphics, 76, chainCount + 5 - 17, bottomEdge, 0);
    if (moveMode == 1) {
      drawPart(graphics, 208, chainCount, edgeY, 0);
    } else if ((actionType == 2 || actionType == 3) && ammo2 > 0
            && gameState2 != 14) {
      // rgbBuffer must be filled before drawTextRange reads it.
      setCounterDigits(ammo2);
      drawTextRange(graphics, rgbBuffer,
              spriteX, spriteY, chainCount, effectY, 9, 0, 0);
    }
  }

  public static final void advanceAnim(int base) {
    blockCount++;
    if (blockCount >= 2) {
      animFrame2++;
      blockCount = 0;
    }
    // The frame steps every second call and wraps at 4, so a full cycle takes 8 calls.
    if (animFrame2 >= 4) animFrame2 = 0;

    heroLevel = frameOffsets[base] + animFrame2;
  }

  public static final void updateAi() {
    if (gameState2 == 14) return;
    if (enemyHp <= 0 && enemyState != 5) {
      // A new enemy comes no sooner than 1400 ms after elapsedMs.
      if (System.currentTimeMillis() - elapsedMs < 1400L || gameState == 5)
        return;

      // Two shorts per entry, so once bulletSpeed * 2 reaches the length no entry is left to
      // spawn.
      if (cheatMode || bulletSpeed << 1 >= collisionMap.length) {
        chooseTarget();
      } else {
        spawnNextEnemy();
      }
    }
    if (enemyState == 4) return;
    if (gameState != 0 && heroType >= 0) {
      if (gameState == 1) {
        if (enemyState == 5) {
          burstCount++;
          // After three calls in state 5 the enemy is pushed back 25 and leaves a corpse.
          if (burstCount > 2) {
            playSound(7, false);
            enemyState = 1;
            currentFrame = -1;
            alphaTimer += 25;
            addCorpse(alphaTimer, baseY2 + 11 + 1);
          } else {
            currentFrame = 11 + baseY2;
          }
        } else if (enemyState == 1) {
          if (attackPhase == 0) {
            if (actionType != 2) {
              currentFrame = baseY2 + 10;
              return;
            }
            if (alphaTimer - chainCount > 32) {
              if (actionType != 3) {
                // The rare attack starts only when randomRange(1, 8) returns 3; it then waits up
                // to 800 ms.
                if (randomRange(1, 8) == 3) {
                  attackStartTime = System.currentTimeMillis();
                  attackPhase = 1;
                } else {
                  attackPhase = 3;
                  animPhase2 = 0;
                }
              }
            } else {
              updateHeroTimer();
            }
          }
          if (attackPhase == 1) {
            if (alphaTimer - chainCount <= 32) {
              updateHeroTimer();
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
          updateCooldown();
        }
      } else if (gameState == 3) {
        if (alphaTimer - chainCount >= 50) {
          moveEnemyStep(true);
        } else if (!active) {
          hitCooldown = 0;
          runScript();
        }
      } else if (gameState == 4) {
        currentFrame = baseY2 + 0 + rngCalls;
      }
    } else if (moveMode == 2 && (baseY2 < 137 || baseY2 == 192)) {
      if (baseY2 < 137) {
        animTick++;
        if (animTick >= 8) {
          animTick = 0;
          animIndex++;
          if (animIndex > 2) animIndex = 0;
        }
        currentFrame = baseY2 + animIndex + 13;
      } else if (baseY2 == 192) {
        animTick++;
        if (animTick >= 8) {
          animTick = 0;
          animIndex++;
          if (animIndex > 1) animIndex = 0;
        }
        currentFrame = baseY2 + animIndex + 5;
      }
    } else if (attackPhase == 2) {
      moveEnemyStep(false);
    } else if (baseY2 == 192) {
      currentFrame = baseY2 + 4;
    } else {
      currentFrame = baseY2 + 0 + rngCalls;
    }
  }

  /**
   * Every third call advances animPhase2; at 2 the combat flag and sound are set.
   */
  public static final void updateCooldown() {
    currentFrame = baseY2;
    burstCount++;
    if (burstCount >= 3) {
      burstCount = 0;
      animPhase2++;
      if (animPhase2 == 2) {
        if (actionType != 6)
          inCombat = true;
        playSound(5, true);
      }
    }
    if (animPhase2 < 3) {
      currentFrame += 5 + animPhase2;
      return;
    }
    if (animPhase2 == 3) {
      animPhase2++;
      ammo2 = 0;
      applyEnemyDamage();
    }
    // Damage is applied once, because animPhase2 moves past 3 in the same call that clears ammo2.
    currentFrame += baseY2 != 199 ? 0 + rngCalls : 4;
  }

}

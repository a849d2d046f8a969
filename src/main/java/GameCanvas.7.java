import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * 16.16 fixed point: 10, 6, 3 and 1.
	 */
	public static final int[] accelSteps		= { 655360, 393216, 196608, 65536 };
	public static DirectGraphics directGraphics;
	public static Image bufferImage;
	public static boolean ready;
	public static RecordStore recordStore;
	public static boolean busy;
	public static int frameCounter;
	public static int hudY;
	public static Image backdropImage;
	public static Image bgImage;
	public static Image arrowImage;						// image for the hero selection arrow
	public static Image overlayImage;					// scroll arrow images
	public static boolean running				= true;
	public static boolean loaded				= true;
	public static boolean enabled				= true;
	public static boolean hidden				= false;
	public static short[] curveTable	= { 10118, 614, 934, 3846, 6982, 1286, 294, 998, 1190, 3686 };
	public static final short[] clipBounds		= { 0, 0, 176, 208, 34, 185, 141, 196 };
	public static boolean repaintNeeded			= true;
	public static boolean dirty					= true;		// text panel must be redrawn in full
	public static boolean blocked;							// text panel scrolled by a single line
	private static final int[] flagBits			= { 31, 1, 0 };
	public static short[] partSubs;
	public static short[] collisionMap;
	public static int spriteX;
	public static int spriteY;
	public static int levelCount;
	public static byte[] levelData;
	public static byte[] blockData;
	public static int gameState2					= 0;
	public static int gameState;
	public static int lastState;
	public static int animFrame;
	public static int ballTimer;
	public static boolean attackInput;
	public static int cursor;
	public static int lastKey;
	public static int frameOffset;
	public static int inputCount;
	public static int inputDir;
	public static int[] polyPoints;
	public static boolean cheatMode				= false;
	public static int countdown;
	public static long elapsedMs;
	public static int baseY;
	public static int effectY;
	public static int bottomEdge;
	public static int markerY;
	public static int attackTimer;
	public static int comboStep;
	public static int heroPhase;
	public static int heroLevel;
	public static int chainCount;
	public static boolean bossAnnounced;
	public static int ammo2;
	public static int actionType;
	public static boolean facingRight;
	public static boolean keyHeld;
	public static int heroTick;
	public static boolean inCombat;
	public static boolean animFrozen;
	public static int animTick;
	public static boolean blink;
	public static int moveMode;
	public static long animTime;
	public static int rngCalls;
	public static int animPhase2;
	public static int attackPhase2;
	public static int currentFrame;
	public static int alphaTimer;
	public static long lastHitTime;
	public static boolean facingLeft;
	public static int enemyState;
	public static int enemyHp;
	public static int animCounter;
	public static boolean hasSave;
	public static int musicVolume;
	public static int baseY2;
	public static int frameIndex;
	public static int fallSpeed;
	public static int menuIndex;
	public static int hitCooldown;
	public static boolean hintShown;
	public static int ballSpeed;
	public static short[] curveTable2;
	public static byte[] enemyDamage;
	public static byte[] currentHeroData;
	public static byte[] rgbBuffer				= new byte[3];
	public static short[] animTable;
	public static int heroType;
	public static int unlockMask;						// one bit per hero slot
	public static int heroIndex;
	public static boolean dialVisible;
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static Image cursorImage;
	public static int clipY;
	public static int delayCounter;
	public static long lastScrollTime;
	public static boolean attackPressed;
	public static boolean enemyFrozen;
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
	public static int pageIndex;

	public static final void updateIdleAnimation() {
		++animCounter;

		// animCounter still advances while frozen; only the frame and phase hold.
		if (enemyFrozen) {
			return;
		}

		// Idle cycle: frame 149 for 30 ticks, then 41 ticks of frames 146..148, each held 7 ticks.
		if (animPhase2 == 1) {
			if (animCounter >= 41) {
				animPhase2 = 0;
				animCounter = 0;
			}

			currentFrame = 146 + animCounter / 7 % 3;
		} else {

			if (animCounter >= 30) {
				animPhase2 = 1;
				animCounter = 0;
			}

			currentFrame = 149;
		}
	}

	/**
	 * Phases last 2 ticks: phase 0 shows frame 8 or 9 by direction, later phases 4 + rngCalls, all
	 * offset by baseY2; after phase 2 the strike ends and damage lands if the hero is in combat.
	 */
	public static final void updateStrikeAnimation(boolean bool_24_) {
		if (animPhase2 == 0) {
			if (bool_24_) {
				currentFrame = 8;
			} else {
				currentFrame = 9;
			}
		} else {

			currentFrame = 4 + rngCalls;
		}

		currentFrame += baseY2;
		++animCounter;

		if (animCounter >= ((int) 2)) {
			animCounter = 0;
			animPhase2++;

			if (animPhase2 >= ((int) 2)) {
				facingLeft = !bool_24_;
				attackPhase2 = ((int) 0);
				if (inCombat) {
					applyEnemyDamage();
				}
			}
		}
	}

	public static final void applyEnemyDamage() {
		// spawnNextEnemy advances ballSpeed past the current enemy, so ballSpeed - 1 indexes it;
		// this needs at least one spawn.
		ammo2 -= enemyDamage[ballSpeed - 1];
		if (ammo2 <= 0) {
			actionType = 7;
			hasSave = false;
		}

		inCombat = false;
	}

	public static final void reduceEnemyHealth(boolean cheat) {
		int animTmr;
		if (cheat) {
			// 100 equals the full health set in spawnNextEnemy, so a cheat hit always kills;
			// cheatMode stays set even if the enemy was already dead.
			animTmr = 100;
			cheatMode = true;
		} else
			switch (heroType) {
			case 0:
				animTmr = 12;
				break;
			case 1:
				animTmr = 10;
				break;
			case 2:
				animTmr = 10;
				break;
			case 3:
				animTmr = 15;
				break;
			default:
				animTmr = 0;
			}

		// A dead enemy takes no damage, so the death state and its time are set once.
		if (enemyHp <= 0) {
			return;
		}

		enemyHp -= animTmr;
		if (enemyHp <= 0) {
			animCounter = 0;
			elapsedMs = System.currentTimeMillis();
			enemyState = 5;
			inCombat = false;
		}

		hasSave = false;
	}

	public static final void moveEnemyStep(boolean attack) {
		int step;

		int limit;

		if (enemyState == 1) {
			currentFrame = 4;
			step = 3;
		} else {
			currentFrame = 0;
			step = 3;
		}

		if (attack) {
			limit = 4;
			alphaTimer -= step;
		} else {
			limit = 8;
			alphaTimer += step;
		}

		// x moves 3 px every tick, while rngCalls steps through frames 0..3 every 2 ticks, forward
		// when attacking and backward otherwise.
		++animCounter;
		if (animCounter >= ((int) 2)) {
			animCounter = 0;
			animPhase2++;

			if (attack) {
				rngCalls++;
				if (rngCalls >= ((int) 4)) {
					rngCalls = 0;
				}
			} else {
				rngCalls--;
				if (rngCalls < ((int) 0)) {
					rngCalls = 3;
				}
			}

			// The walk stops only on frames 1 or 3, and only once animPhase2 reaches limit or the
			// gap to the hero is 32 px or less.
			if ((animPhase2 < limit && alphaTimer - chainCount > 32)
					|| rngCalls != 1 && rngCalls != 3)
				;
			else {
				System.out.println("WAIT");
				attackPhase2 = 1;
			}
		}

		currentFrame += baseY2 + rngCalls;
	}

	public static final void drawEnemy(Graphics g) {
		if (alphaTimer < 0 || currentFrame == 0) {
			return;
		}

		if (currentFrame == -1) {
			if (!hidden) {
				drawPart(g, 11 + baseY2 + 1, alphaTimer, baseY, 0);
			}

			return;
		}

		drawPart(g, currentFrame, alphaTimer, baseY, 0);
		if (hasSave) {
			drawSub(g, 132-55, alphaTimer - 5, bottomEdge, 0);
		}

		if (moveMode == 2) {
			int seq = gameState2 == 4 ? markerY + 10 : markerY;
			drawPart(g, 207, alphaTimer, seq, 0);
		} else if (enemyState == 0 && !enemyFrozen) {
			int seq = gameState2 == 4 ? markerY + 10 : markerY;
			// musicVolume runs -3..3, so the marker sits 16, 15, 14, 13, 14, 15, 16 px above seq;
			// the wrap is checked even while animFrozen.
			drawSub(g, 206, alphaTimer - 6, seq - Math.abs(musicVolume / 1) - 13, 0);

			if (!animFrozen) {
				musicVolume++; // bob between -3 and +3
			}

			if (musicVolume > 3) {
				musicVolume = -3;
			}
		} else if (enemyState == 1 && enemyHp > 0) {
			setCounterDigits(enemyHp);
			drawTextRange(g, rgbBuffer, spriteX, spriteY, alphaTimer, effectY, 9,
					0, 0);
		}
	}

	public static final void updateHeroTimer() {
		long u1 = System.currentTimeMillis() - lastHitTime;

		// At most one strike per 1000 ms, and only while the hero has health left; in between, a
		// random draw may set attackPhase2 to 2 when the enemy is left of its start x and under
		// 131.
		if (u1 >= ((long) 1000)) {
			if (ammo2 > 0) {
				lastHitTime = System.currentTimeMillis();

				if (!facingLeft) {
					attackPhase2 = 4;
				} else {
					attackPhase2 = 5;
				}

				inCombat = true;
				playSound(6, true);
				animPhase2 = 0;
				animCounter = 0;
			}
		} else {
			// Shift binds after subtraction: (ballSpeed - 1) << 1 reads the start x of the enemy
			// spawned last, since spawnNextEnemy has already advanced ballSpeed.
			if (alphaTimer < curveTable2[ballSpeed - 1 << 1] && randomRange(1, 7) == 3 && alphaTimer < 131) {
				attackPhase2 = 2;
			}
		}
	}

	public static final void updateMenuSlide() {
		switch (frameIndex) {
		case 1:
			// 201 - 8 = 193 is the slid-in end; steps of 20 reach 180, then 200 is clamped to 193
			// so the equality check fires exactly once.
			if (fallSpeed < 201 - 8) {
				fallSpeed += 20;

				if (fallSpeed > 201 - 8) {
					fallSpeed = 201 - 8;
				}

				if (fallSpeed == 201 - 8) {
					frameIndex = 3;
					chooseHeroSlot(menuIndex, true);
					dialVisible = true;
				}
			}
			break;
		case 2:
			// fallSpeed may go below zero; the hero is picked on the next call once it is 0 or
			// less.
			if (fallSpeed > 0) {
				fallSpeed -= 20;
			} else {
				frameIndex = 0;
				heroType = menuIndex;
				// XOR clears the chosen bit, since chooseHeroSlot only returns set bits, so that
				// hero is not offered again.
				unlockMask = unlockMask ^ (int) (1 << heroType);
				startHeroRound();
			}
			break;
		}
	}

	public static final void startHeroRound() {
		attackTimer = 0;
		comboStep = 0;
		heroPhase = 0;
		bossAnnounced = false;
		actionType = 0;

		if (animTable != null) {
			// animTable holds pairs (start chainCount, hero type) per heroIndex; without it the
			// hero starts at 20 and keeps the chosen type.
			chainCount = animTable[heroIndex << 1];
			heroType = animTable[(heroIndex << 1) + 1];
		} else {
			chainCount = 20;
		}

		if (gameState == 1) {
			actionType = 2;
		} else {
			actionType = 0;
		}
		facingRight = true;
		keyHeld = false;
		heroTick = 0;
		ammo2 = blockData[heroType];
		// Sprite index is heroType + gameState2 * 2, e.g. type 1 with gameState2 4 loads 9.
		currentHeroData = loadSprite(heroType + (gameState2 << 1));
		updatePlayer();
		System.out.println("Hero's generated " + heroType + " " + heroLevel + " " + chainCount);
	}

	public static final void spawnNextEnemy() {
		rngCalls = 0;
		animPhase2 = 0;
		attackPhase2 = 0;
		enemyHp = 100;
		animCounter = 0;
		// curveTable2 holds pairs (start x, frame base) per enemy; ballSpeed 2 reads entries 4 and
		// 5, then moves on to the next pair.
		alphaTimer = curveTable2[ballSpeed << 1];
		baseY2 = curveTable2[(ballSpeed << 1) + 1];
		ballSpeed++;

		if (curveTable2.length > 0) {
			repaintNeeded = true;
		}

		currentFrame = (baseY2 + 0);
		updateAi();
		System.out.println("Enemy has been generated " + alphaTimer);
	}

	/**
	 * Finds the nearest unlocked slot from cursor, searching up (yes) or down and wrapping within
	 * 0..3; gives -1 when none of the low four bits is set, and returns true only if menuIndex
	 * changed. Example: mask 0b1010, cursor 2 gives 3 upward and 1 downward.
	 */
	public static final boolean chooseHeroSlot(int cursor, boolean yes) {
		int prevCursor = -1;

		if (yes) {
			for (int i = cursor; i <= 3; i++) {
				if ((1 << i & unlockMask) > 0) {
					prevCursor = i;
					break;
				}
			}

			if (prevCursor == -1) {
				for (int i = 0; i < cursor; i++) {

					if ((1 << i & unlockMask) > 0) {
						prevCursor = i;
						break;
					}
				}
			}
		} else {
			for (int i = cursor; i >= 0; i--) {
				if ((1 << i & unlockMask) > 0) {
					prevCursor = i;
					break;
				}
			}

			if (prevCursor == -1) {
				for (int i = 3; i > cursor; i--) {
					if ((1 << i & unlockMask) > 0) {
						prevCursor = i;
						break;
					}
				}
			}
		}

		if (menuIndex != prevCursor) {
			menuIndex = prevCursor;
			return true;
		}

		return false;
	}

	public static final void drawMenu(Graphics g) {
		if (frameIndex <= 0) {
			return;
		}

		int remaining = fallSpeed;
		resetClip(g);
		g.setColor(0);
		boolean shufflingIn = false;

		switch (frameIndex) {
		case 1:
		case 3:
			// Slots are 49 px apart; remaining is how far the dial has slid, so later slots stay
			// undrawn, and locked slots still take up their 49 px.
			for (int i = 3; i >= 0; i--) {
				if (remaining <= 0) {
					return;
				}

				if ((unlockMask & (1 << i)) > 0) {
					drawSlotIcon(g, i, remaining);
				}

				remaining -= 49;
			}

			break;
		case 2:
			for (int i = 3; i >= 0; i--) {
				// While sliding out, the chosen slot stops at 40 and is drawn last, on top.
				if (i == menuIndex && remaining < 40) {
					shufflingIn = true;
				} else if (remaining > 0) {
					if ((unlockMask & (1 << i)) > 0) {
						drawSlotIcon(g, i, remaining);
					}

					remaining -= 49;
				}
			}

			break;
		default:
			break;
		}

		if (shufflingIn) {
			drawSlotIcon(g, menuIndex, 40);
		}

		if (frameIndex == 3) {
			// Slot 3 gives 175, slot 0 gives 28.
			int yy = 175 - (3 - menuIndex) * 49;
			byte textY = 23;

			int textWidth = measureText(126 + menuIndex);
			int textY2 = yy - 7;
			int bgColor = 0x333333;
			int borderColor = 0x66dd;
			int bgRight;
			int bgWidth;

			if (gameState2 == 0) {
				// The label box always ends at 108 - 2 = 106, whatever the text width.
				bgRight = 108 - textWidth - 6 - 2;
				bgWidth = 113;
			} else {
				bgRight = 67;
				bgWidth = 39;
				textY = 0;
			}

			// The 23 px clip selects one frame of arrowImage; textY 23 shows the second frame, 0
			// the first.
			g.setClip(bgWidth, yy - 10, 23, 20);
			g.drawImage(arrowImage, bgWidth - textY, yy - 10, 0);
			resetClip(g);
			g.setColor(bgColor);
			g.fillRoundRect(bgRight, textY2, textWidth + 6, 14, 6, 6);

			// Border
			g.setColor(borderColor);
			g.drawRoundRect(bgRight, textY2, textWidth + 6, 14, 6, 6);
			drawText(g, 126 + menuIndex, bgRight + (textWidth >> 1) + 3 + 1, yy, 5, 0, 0);
		}
	}

	public static final void drawSlotIcon(Graphics g, int index, int yPos) {
		if (index > 3) {
			return;
		}

		int baseIdx;
		// Even gameState2 uses parts from 210, odd from 100; x is 140 only when gameState2 is 0.
		if ((gameState2 & 1) == 0) {
			baseIdx = 210 + index;
		} else {
			baseIdx = 100 + index;
		}

		drawSub(g, baseIdx, gameState2 > 0 ? 3 : 140, yPos - 36, 0);
	}

	public static final void drawTextRow(final Graphics g, final byte[] text, final int pY) {
		// Empty lines draw nothing.
		if (text.length > 0) {
			drawTextRange(g, text, 0,
					text.length, panelWidth >> 1,
					pY, 1, alignMode, 0);
		}
	}

	public static final void createPanelBuffers() {
		// 55 px holds five 11 px rows; the 7 px wide cursorImage matches the scroll bar column
		// beside the panel.
		panelWidth = 100;
		panelHeight = 55;
		hintIndex = 5;
		backBuffer = Image.createImage(panelWidth, panelHeight);
		backGraphics = backBuffer.getGraphics();
		cursorImage = Image.createImage(7, panelHeight);
		drawPanelFrame(cursorImage.getGraphics());
	}

	public static final void redrawTextRows() {
		if (dirty) {
			backGraphics.setClip(0, 0, panelWidth, panelHeight);
			backGraphics.setColor(backColor);
			backGraphics.fillRect(0, 0, panelWidth, panelHeight);
			int endIndex = Math.min(dialogLines.length, clipY + lineCount); // ending index of last row to fetch
			int startY;

			if (delayCounter > 0) // scrollable text starts at the top, short text is centered
			{
				startY = 0;
			} else {
				// Subtraction binds before the shift: 5 visible rows and 3 lines give (2 >> 1) *
				// 11 = 11 px from the top.
				startY = (lineCount - dialogLines.length >> 1) * 11;
			}

			int actualRow = clipY;
			int drawY = startY;

			while (actualRow < endIndex) {
				drawTextRow(backGraphics, dialogLines[actualRow],
						drawY);

				drawY += 11;
				actualRow++;
			}
		} else if (blocked) {
			int firstRow; // the buffer slot to redraw
			int secondRow; // the line drawn into it

			if (inputDir == 1) // downward
			{
				// Scrolling down, the new bottom line clipY - 1 + lineCount goes into the ring
				// slot of line clipY - 1, which just left the top; with lineCount 5 and clipY now
				// 7, line 11 is drawn into slot 1 at y 11.
				firstRow = clipY - 1;
				secondRow = firstRow + lineCount;
			} else // going up
			{
				// Scrolling up, the new top line clipY replaces line clipY + lineCount, which
				// shares its ring slot.
				firstRow = clipY;
				secondRow = firstRow;
			}

			int drawY = (firstRow % lineCount) * 11;
			backGraphics.setColor(backColor);
			backGraphics.setClip(0, drawY, panelWidth, 11);
			backGraphics.fillRect(0, drawY, panelWidth, 11);
			drawTextRow(backGraphics, dialogLines[secondRow], drawY);
		}
	}

	public static final void drawScrollPanel(Graphics g) {
		if (dirty) {
			resetClip(g);
			g.setColor(backColor);

			if (centered || delayCounter > 0) {
				if (cornerRadius > 0) {
					g.fillRoundRect(columns - 6, headerHeight - 5, panelWidth + 12 + 8,
							panelHeight + 10, cornerRadius + 2, cornerRadius + 2);

					g.setColor(animPhase);
					g.drawRoundRect(columns - 6, headerHeight - 5, panelWidth + 12 + 8,
							panelHeight + 10, cornerRadius - 1, cornerRadius - 1);
				}

				g.setColor(animPhase);
				g.drawRect(columns + panelWidth, headerHeight - 1, 7 + 1, panelHeight + 1);
			} else {
				if (cornerRadius > 0) {
					g.fillRoundRect(columns - 6, headerHeight - 5, panelWidth + 12, panelHeight + 10,
							cornerRadius + 2, cornerRadius + 2);

					g.setColor(animPhase);
					g.drawRoundRect(columns - 6, headerHeight - 5, panelWidth + 12, panelHeight + 10,
							cornerRadius - 1, cornerRadius - 1);
				}
			}

			if (dialogDone) {
				g.setColor(animPhase);
				g.drawRect(columns - 1, headerHeight - 1, panelWidth + 1, panelHeight + 1);
			}

			g.setClip(columns, headerHeight, panelWidth, panelHeight);
			g.drawImage(backBuffer, columns, headerHeight, 0);
		} else {
			// the back buffer holds the lines as a ring, so draw it in two parts
			int middle = clipY % lineCount * 11;
			// Example: lineCount 5, panelHeight 55, clipY 7 gives middle 22, so buffer rows 22..54
			// show first (33 px) and rows 0..21 fill the last 22 px. This only lines up when
			// panelHeight equals lineCount * 11.
			int height1 = panelHeight - middle;
			g.setClip(columns, headerHeight, panelWidth, height1);
			g.drawImage(backBuffer, columns, headerHeight - middle, 0);
			g.setClip(columns, headerHeight + height1, panelWidth, middle);
			g.drawImage(backBuffer, columns, headerHeight + height1, 0);
		}

		if (centered || delayCounter > 0) {
			resetClip(g);

			int xscr = columns;
			xscr += panelWidth + 1; // to keep distance from border

			g.drawImage(cursorImage, xscr, headerHeight, 0);

			if (delayCounter > 0) {
				// The thumb, hintIndex tall, travels panelHeight - 14 - hintIndex px; with 55 and
				// 5 that is 36, so clipY == delayCounter puts its bottom at 7 + 36 + 5 = 48, clear
				// of the 6 px arrow.
				g.setColor(bgColor);
				g.fillRect(xscr, 6 + 1 + headerHeight + (panelHeight - 14
						- hintIndex) * clipY / delayCounter, 7, hintIndex);
			}

			if (inputDir < 0) {
				g.setClip(xscr, headerHeight, 7, 6);
				g.drawImage(overlayImage, xscr - 21, headerHeight, 0);
			} else if (inputDir > 0) {
				g.setClip(xscr, headerHeight + panelHeight - 6, 7, 6);
				g.drawImage(overlayImage, xscr - 14, headerHeight + panelHeight - 6, 0);
			}
		}

		// Cleared after every draw, so later frames take the ring path until dirty is set again.
		dirty = false;
	}

	public static final void updateScroll() {
		// Waits while blocked, so at most one line moves before redrawTextRows repaints that row;
		// delayCounter is the largest clipY.
		if (delayCounter <= 0 || inputDir == 0 || blocked || repaintNeeded) {
			return;
		}

		// A held key repeats every 200 ms; a fresh press steps at once and restarts the delay.
		if (!attackPressed) {
			if (System.currentTimeMillis() - lastScrollTime > (long) 200) {
				stepScroll();
				lastScrollTime = System.currentTimeMillis();
			}
		} else
		{
			stepScroll();
			attackPressed = false;
			lastScrollTime = System.currentTimeMillis();
		}
	}

	public static final void stepScroll() {
		if (inputDir == -1) {
			if (clipY > 0) {
				--clipY;
				// blocked makes redrawTextRows repaint only the one new row instead of the whole
				// panel.
				blocked = true;
			}
		} else {
			if (clipY < delayCounter) {
				clipY++;
				blocked = true;
			}
		}
	}

	public static final boolean updateGame() {
		if (frameIndex <= 0) {
			if (heroType == -1)
			{
				if (unlockMask > 0) {
					// With exactly one hero unlocked the dial is skipped and slides straight out
					// to pick it.
					if (unlockMask == 1 || unlockMask == 2 || unlockMask == 4 || unlockMask == 8) {
						frameIndex = 2;
						chooseHeroSlot(menuIndex, true);
					} else {
						frameIndex = 1;
					}
				}
			}
		} else {
			updateMenuSlide();
		}

		boolean b = updateBattleState();
		tickCountdown();
		return b;
	}

	public static final boolean updateBattleState() {
		switch (gameState2) {
		case 0:
			if (gameState != 4 && gameState != 5) {
				long timePassed = System.currentTimeMillis() - elapsedMs;

				// A 20 s cycle: animFrame turns 1 at 11 s, 2 at 14 s, 3 at 17 s and 0 at 20 s,
				// when the clock restarts; hintShown is raised only on a change.
				if (timePassed >= ((long) 20000)) {
					elapsedMs = System.currentTimeMillis();

					if (animFrame != 0) {
						animFrame = 0;
						hintShown = true;
					}
				} else {
					if (timePassed >= ((long) 17000)) {
						if (animFrame != 3) {
							animFrame = 3;
							hintShown = true;
						}
					} else {
						if (timePassed >= ((long) 14000)) {
							if (animFrame != 2) {
								animFrame = 2;
								hintShown = true;
							}
						} else {
							if (timePassed >= ((long) 11000)) {
								if (animFrame != 1) {
									animFrame = 1;
									hintShown = true;
								}
							}
						}
					}
				}
			}

			if (chainCount >= 50) {
				if (gameState != 4) {
					if (animFrame == 3) {
						if (heroType >= 0) {
							startLevel();
						}
					}
				}
			}

			if (chainCount < 86) {
				blink = false;
			}

			if (gameState == 0) {
				if (blink) {
					if (inputCount > 0) {
						if (!updateBackground()) {
							startLevel();
						}
					}
				}
			}

			if (chainCount >= 88) {
				if (!bossAnnounced) {
					handleKeyRelease(0);
					bossAnnounced = true;
				}
			} else {
				bossAnnounced = false;
			}
			break;
		case 2:
			if (actionType == 2 && heroType == 2 && ammo2 <= 80 && unlockMask == 11) {
				heroTick = ((int) 0);
				comboStep = 0;
				actionType = 3;
				heroPhase = ((int) 0);
				hasSave = false;
			}
			break;

		case 4:
			if (gameState == 0) {
				if (!enemyFrozen) {
					if (alphaTimer - chainCount < 50) {
						// collide with enemy
						handleKeyRelease(0);
						hitCooldown = 0;
						runScript();
					}
				}
			}

			updateIdleAnimation();
			return false;

		case 6:
			if (gameState == 0) {
				if (!enemyFrozen) {
					if (alphaTimer - chainCount < 50) {
						// collide with enemy
						handleKeyRelease(0);
						hitCooldown = 0;
						runScript();
					}
				}
			} else if (gameState == 7) {
				if (alphaTimer > 88) {
					moveEnemyStep(true);
				} else {
					gameState = 0;
					actionType = ((int) 0);
					currentFrame = baseY2 + 4;
					enemyState = 0;
				}
			}
			break;

		case 8:
			if (gameState == 0) {
				if (!enemyFrozen) {
					if (alphaTimer - chainCount < 50) {
						// collide with enemy
						handleKeyRelease(0);
						hitCooldown = 0;
						runScript();
					}
				}
			}
			break;

		case 10:
			if (gameState == 0) {
				if (!enemyFrozen) {
					if (alphaTimer - chainCount < 50) {
						// collide with enemy
						handleKeyRelease(0);
						hitCooldown = 0;
						runScript();
					}
				}
			} else if (actionType == 2 && heroType == 0 && ammo2 <= 80 && unlockMask == 14) {
				heroTick = ((int) 0);
				comboStep = 0;
				actionType = 3;
				heroPhase = ((int) 0);
				hasSave = false;
			}
			break;

		case 12:
			if (gameState == 0) {
				long deltaTimeMs = System.currentTimeMillis() - elapsedMs;

				if (deltaTimeMs > (long) 3000) {
					animFrame++;
					elapsedMs = System.currentTimeMillis();

					if (animFrame > 2) {
						animFrame = -1;
					}
				}

				// animFrame runs 0, 1, 2, -1 every 3 s and Math.abs makes -1 reuse row 1; rows are
				// 6 wide with the threshold at element 1, so -1 reads index 7.
				if (chainCount >= polyPoints[Math.abs(animFrame) * 6 + 1]) {
					if (gameState != 4) {
						if (heroType >= 0) {
							playSound(9, false);
							gameState = 7;
							actionType = ((int) 4);
						}
					}
				}
			} else if (gameState == 7) {
				if (alphaTimer > 161) {
					moveEnemyStep(true);
				} else {
					gameState = 1;
					enemyState = 3;
					animPhase2 = 0;
				}
			} else if (gameState == 1) {
			}

			if (chainCount < 75) {
				blink = false;
			}

			if (gameState == 0) {
				if (blink) {
					if (inputCount > 0) {
						if (!updateBackground()) {
							playSound(9, false);
							gameState = 7;
							actionType = ((int) 4);
						}
					}
				}
			}

			if (chainCount >= 100) {
				if (!bossAnnounced) {
					handleKeyRelease(0);
					bossAnnounced = true;
				}
			} else {
				bossAnnounced = false;
			}
			break;

		case 14:
			if (gameState == 8) {
				updateCooldown();

				if (animPhase2 > 12) {
					animPhase2 = 0;
				}

				// The heroIndex checks make each handoff run once while animFrame stays the same
				// over many frames.
				if (animFrame == 1) {
					if (heroIndex == 0) {
						heroIndex++;
						startHeroRound();
						actionType = ((int) 3);
						heroPhase = ((int) 1);
						animTick = 0;
						repaintNeeded = true;
					}
				} else if (animFrame == 2) {
					if (heroIndex == 1) {
						heroIndex++;
						startHeroRound();
						heroPhase = ((int) 1);
						actionType = ((int) 3);
						comboStep = 0;
						repaintNeeded = true;
						animTick = 0;
					}
				} else if (animFrame == 3) {
					if (heroIndex == 2) {
						heroIndex++;
						startHeroRound();
						animFrame = ((int) 4);
						heroPhase = ((int) 0);
						actionType = ((int) 6);
						facingRight = false;
					}
				} else if (animFrame == 4) {
					if (chainCount <= -18) {
						gameState = 98;
					}
				}

				if (System.currentTimeMillis() - elapsedMs > (long) 600) {
					blink = blink ? false : true;
					elapsedMs = System.currentTimeMillis();
				}
			} else {
				currentFrame = (baseY2 + (0) + rngCalls);
			}
			break;

		default:
			break;
		}

		return true;
	}

	public static final boolean updateBackground() {
		switch (heroType) {
		case 0:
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

		// 312 * 2 = 624: hero 0 reaches it in 312 calls, hero 3 in 156; heroes 1 and 2 reach -624
		// in 13 calls, and false makes updateBattleState start the next step.
		if (animTick >= 312 * 2) {
			startPrologue();
		} else if (animTick <= -312 * 2) {
			return false;
		}

		return true;
	}

	public static final void handleRoundOver() {
		chainCount = -20;

		switch (gameState2) {
		case 0:
		case 12:
			countdown -= 1;
			setupPanelStandard(true);
			break;

		case 2:
		case 8:
		case 10:
			if (unlockMask > 0) {
				gameState = 1;
				heroType = -1;
			} else {
				countdown -= 1;
				setupPanelStandard(true);
			}
			break;

		case 4:
		case 6:
			gameState = 0;
			moveMode = -1;
			heroType = -1;
			repaintNeeded = true;
			break;

		default:
			break;
		}

		// When countdown reaches 0 or less, progress and resources are reset.
		if (countdown <= 0) {
			resetProgress();
			releaseResources();

			loadTextLines(false);
		}
	}

}

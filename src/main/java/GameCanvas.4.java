import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Road and traffic logic: the roadside object list, the car list, lane and
// perspective math, and the drawing of road stripes, cars and the background strip.
public class GameCanvas extends FullCanvas implements Runnable {

	public static final int[] stepValues = { 655360, 393216, 196608, 65536 };
	public static DirectGraphics directGraphics;
	public static Image logoImage;
	public static boolean optionFlag;
	public static final int[] cheatSequence = { 49, 51, 57, 55, 57, 55 };
	public static Image overlayImage;
	public static Image panelImage;
	public static short[] packedEntries = { 10118, 614, 934, 3846, 6982, 1286, 294, 998, 1190, 3686 };
	private static byte[] rawData;
	public static byte modeValue;
	public static short[] primaryTable;
	public static short[] secondaryTable;
	public static byte[] smallBuffer = new byte[5];
	public static int spriteX;
	public static int spriteY;
	private static final int[] lookupTable = new int[256];
	public static byte cursorMode;
	public static int[] drawRegion;
	public static int lastSoundId;
	public static byte[] blockData;
	public static byte[] ballData;
	public static byte[] animTable2;
	public static int gameState2 = 0;
	public static int gameState;
	public static int animFrame;
	public static byte[] rowData;
	public static DirectGraphics fastGraphics;
	public static int leftLimit;
	public static int maxY;
	public static int leftBase;
	public static int cursorY;
	public static int steerOffset;
	public static boolean ballMoving;
	public static boolean paused;
	public static int ballTimer;
	public static int dropTimer;
	public static int lifeCount;
	public static int distance;
	public static int perspectiveScale;
	public static int bonusTimer;
	public static int comboTimer;
	public static int coins;
	public static boolean carsUpdated;
	public static Vector entities;
	public static Vector effectList;
	public static int lastLeftSpawn;
	public static int bossHealth;
	public static int playerY;
	public static int carX;
	public static boolean aiReady;
	public static short carLength;
	public static short carWidth;
	public static short carFrame;
	public static int[] polyPoints;
	public static int backgroundOffset;
	public static int curveSlope;
	public static int animTick;
	public static int animIndex;
	public static int blinkTimer;
	public static byte[] rgbBuffer = new byte[3];
	public static Image backgroundImage;

	public static final void updateLaneParams(int index) {
		int frame;
		// Only index 1 recomputes carFrame; other indexes reuse the last value. carFrame is a
		// multiple of 4 capped at 12, so reads reach at most entry 15. For example, carX 120 with
		// divisor 19 gives 78 / 19 = 4, which << 2 is 16 and is capped to 12.
		if (index == 1) {
			if (gameState2 == 15) {
				carFrame = (short) ((198 - carX) / 39 << 2);
			} else {
				carFrame = (short) ((198 - carX) / 19 << 2);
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
		carLength = (short) blockData[frame];
		carWidth = (short) blockData[frame + 1];
	}

	public static final void updateOpponents(int dy) {
		// update position last
		int len = entities.size();
		int i = 0;
		while (i < len) {
			int p[] = (int[]) entities.elementAt(i);
			if (p[3] < 17760256) {
				if (dy > 0) {
					long depth = p[3] - 983040;
					// Movement grows with distance below row 15 (983040 is 15 << 16), so lower
					// objects move further per frame. Objects past row 271 (17760256) are dropped,
					// and i is not advanced.
					p[3] = (int) (p[3] + (dy * depth / perspectiveScale >> 20));
				}
				if (p[0] == 0) {
					p[2] = leftEdgeY(p[3] >> 16) - scaleByDepth(p[3], p[4]);
				} else {
					p[2] = rightEdgeY(p[3] >> 16) + scaleByDepth(p[3], p[4]);
				}
				int bucket = distanceBucket(p[3]);
				p[5] = animTable2[bucket];
				p[6] = cursorMode + bucket;
				i++;
				continue;
			}
			entities.removeElementAt(i);
			len--;
		}

		// bit 0 spawns on the left side, bit 1 on the right side
		int spawnMask = 0;
		if (cursorMode == 87) {
			if (ballTimer - lastLeftSpawn >= 1000) {
				spawnMask |= 1;
			}
			if (ballTimer - bossHealth >= 1000) {
				spawnMask |= 2;
			}
		} else {
			if (ballTimer - lastLeftSpawn >= 1300 && randomRange(1, 10) < 3) {
				spawnMask |= 1;
			}
			if (ballTimer - bossHealth >= 1300 && randomRange(1, 10) > 7) {
				spawnMask |= 2;
			}
		}
		if ((spawnMask & 1) > 0) {
			spawnOpponent(0);
		}
		if ((spawnMask & 2) > 0) {
			spawnOpponent(1);
		}
	}

	public static final int distanceBucket(int offset) {
		// Row 198 gives bucket 0, row 138 gives 2, and rows 78 and above give 4. Rows well below
		// 198 give a negative quotient, which is clamped to 0.
		int i = (198 - (offset >> 16)) / 30;
		if (i < 0) {
			i = 0;
		} else if (i > 4) {
			i = 4;
		}
		return i;
	}

	public static final void spawnOpponent(int id) {
		int p[] = new int[7];
		// New roadside objects start at row 44 (2883584 is 44 << 16), just above row 45 where
		// drawing starts.
		p[3] = 2883584;
		p[4] = 25;
		p[0] = id;
		if (id == 0) {
			p[2] = leftEdgeY(p[3] >> 16);
			lastLeftSpawn = ballTimer;
		} else {
			p[2] = rightEdgeY(p[3] >> 16);
			bossHealth = ballTimer;
		}
		entities.addElement(p);
	}

	public static final void drawOpponentsSide(Graphics g, boolean left) {
		// The list is walked backwards. left selects rows below carX; otherwise rows 45 to carX
		// are drawn. This lets the caller draw them on either side of the player's car.
		for (int i = entities.size() - 1; i >= 0; i--) {
			int p[] = (int[]) entities.elementAt(i);
			int oy = p[3] >> 16;
			if (oy >= 45 && (!left && oy <= carX || left && oy > carX)) {
				drawPart(g, p[6], p[2], oy, 0);
			}
		}
	}

	public static final void updateProjection() {
		int prevLeft;
		int prevRight;
		// repeat until both bounds settle
		do {
			prevLeft = leftLimit;
			prevRight = maxY;
			clampBounds();
		} while (leftLimit != prevLeft || maxY != prevRight);
		curveSlope = (rightEdgeY(45) - leftEdgeY(45) << 6) / 24;
		int d0 = rightCurveY(1) - leftCurveY(1);
		bonusTimer = d0 * 196 / (rightCurveY(8) - leftCurveY(8) - d0) >> 2;
		perspectiveScale = 196;
		// comboTimer takes bonusTimer before the -15 and << 16. It stays a plain integer, while
		// bonusTimer becomes a 16.16 offset that scaleByDepth adds to a 16.16 row.
		comboTimer = perspectiveScale + bonusTimer;
		bonusTimer -= 15;
		bonusTimer <<= 16;
	}

	public static final void clampBounds() {
		leftLimit = -(steerOffset - 3072 - 1536 * leftLimit / 84) >> 5;
		if (leftLimit < 0) {
			leftLimit = 0;
		}
		maxY = steerOffset + 3072 + 1536 * maxY / 84 >> 5;
		if (maxY < 0) {
			maxY = 0;
		}
	}

	public static final int midEdgeY(int y) {
		return (rightEdgeY(y) + leftEdgeY(y)) >> 1;
	}

	public static final int leftEdgeY(int y) {
		return leftEdgeInterp(y);
	}

	public static final int rightEdgeY(int y) {
		return rightEdgeInterp(y);
	}

	public static final int leftCurveY(int y) {
		int sc8 = steerOffset >> 7;
		return leftBase * 10 / y + sc8 + 63 - y * leftLimit / 84;
	}

	public static final int rightCurveY(int y) {
		int sc8 = steerOffset >> 7;
		return cursorY * 10 / y + sc8 + 111 + y * maxY / 84;
	}

	public static final void drawRoadSegments(Graphics g) {
		g.setClip(0, 45, 176, 166);
		int d0 = 13828096 + distance;
		boolean renderFirst = true;
		boolean renderPoly = false;
		int segLen;
		int gapLen;
		// Stripes are laid from row 211 (13828096 is 211 << 16) plus the scroll distance, upward
		// to row 45. Each stripe and its gap shrink with depth, at 25 and 12 parts per
		// perspectiveScale.
		for (; d0 > 2949120; d0 -= segLen + gapLen) {
			int depth = d0 - 983040;
			segLen = depth * 25 / perspectiveScale;
			gapLen = depth * 12 / perspectiveScale;
			int step = segLen + gapLen;
			int dy = depth - gapLen >> 16;
			// Stop before row 19 so the edge lookups below never reach curve sample 0.
			if (dy - 15 < 4) {
				return;
			}
			int dy2 = depth >> 16;
			int mid = midEdgeY(dy);
			if (renderFirst) {
				renderFirst = false;
				// The scroll distance drops by one stripe period once it covers the nearest
				// stripe, so the pattern repeats without the value growing.
				if (distance >= step) {
					distance -= step;
				}
				if (!paused && !ballMoving && steerOffset >= -128 && steerOffset <= 128) {
					renderPoly = true;
				}
			}
			// with the road held straight, each stripe rises straight up from its near edge
			int mid2 = renderPoly ? mid : midEdgeY(dy2);
			// The stripe width is at least 1 pixel and is split around mid. Width 4 gives half 2
			// and border2 1, covering mid - 2 through mid + 1.
			int sc = (depth * 5 / perspectiveScale >> 16) + 1;
			if (sc < 1) {
				sc = 1;
			}
			int half = sc >> 1;
			int border2 = sc - half - 1;
			polyPoints[2] = mid - half;
			polyPoints[3] = mid + border2;
			polyPoints[4] = mid2 + border2;
			polyPoints[5] = mid2 - half;
			polyPoints[6] = dy;
			polyPoints[7] = dy;
			polyPoints[8] = dy2;
			polyPoints[9] = dy2;
			// Entries 2 to 5 hold the x coordinates and entries 6 to 9 the matching y coordinates.
			fastGraphics.fillPolygon(polyPoints, 2, polyPoints, 6, 4, -4016958);
		}
	}

	public static final void updateCars() {
		carsUpdated = false;
		int prevPos = Integer.MAX_VALUE;
		int i = 0;
		int len = effectList.size();
		while (i < len) {
			int[] opt = (int[]) effectList.elementAt(i);
			// i is advanced before the body, so i - 1 is this car's index. Removal steps i back so
			// the next car is not skipped.
			i++;
			int y = opt[3] >> 16;
			int type = opt[0];
			boolean remove = false;
			if (type == 1) { // truck
				// A truck is removed once y - opt[17] passes row 384. In states 3 to 5 the next
				// spawn time becomes Integer.MAX_VALUE, so none is scheduled.
				if (y - opt[17] > 384) {
					remove = true;
					if (gameState >= 3 && gameState <= 5) {
						dropTimer = Integer.MAX_VALUE;
					} else {
						int delay = randomRange(256, 1280);
						if (gameState2 == 3 || gameState2 == 9 || gameState2 == 7) {
							delay <<= 2;
						}
						dropTimer = ballTimer + delay;
					}
				}
			} else if (opt[8] == 0 && y - opt[17] > 176) { // car
				remove = true;
				if (gameState >= 3 && gameState <= 5) {
					lifeCount = Integer.MAX_VALUE;
				} else {
					lifeCount = ballTimer + randomRange(256, 1280);
				}
			} else if (opt[8] > 0 && opt[16] <= 0) {
				opt[8] = 0;
				opt[5] = 0;
			}
			if (remove) {
				i--;
				effectList.removeElementAt(i);
				len--;
				continue;
			}
			if (gameState2 == 3 && gameState == 3 && opt[8] > 0) {
				opt[8] = 0;
				opt[5] = 0;
			}
			boolean free = true;
			boolean overtaking = false;
			boolean addSpeed = false;
			int speed = opt[5];
			boolean inMotion = type == 0 ? checkCarAhead(opt, i - 1) : false;
			if (inMotion && opt[13] > 0) {
				// loss control
				if (opt[13] == 1) {
					opt[6] -= 5;
					speed >>= 1;
				} else if (opt[13] == 2) {
					opt[6] -= 8;
					speed = 0;
				} else {
					opt[6] -= 4;
				}
				if (opt[13] == 2) {
					speed = 0;
				} else if (opt[13] == 4) {
					speed >>= 1;
				}
				free = false;
				addSpeed = true;
			} else {
				int rightLine = rightEdgeY(y);
				int leftLine = leftEdgeY(y);
				int xRight = 0;
				if (opt[2] + opt[11] > rightLine) {
					inMotion = checkObstacleHit(opt[3] >> 16, opt[2], opt[12], opt[11], true, false);
					xRight = 1;
				} else if (opt[2] + opt[11] < leftLine) {
					xRight = 2;
				}
				if (xRight > 0) {
					if (inMotion) {
						speed = 0;
						opt[6] += 5;
						// set loss control
						if (y > 45 && opt[13] != 5) {
							opt[13] = 5;
							if (opt[8] > 0) {
								opt[16] -= 5;
								opt[15] = opt[5] >> 4;
							}
							playSound(6, false);
						}
					} else {
						if (opt[13] == 5) {
							opt[13] = 0;
						}
						if (xRight == 1) {
							opt[15] = opt[5] >> 2;
							opt[6] += 3;
						} else {
							opt[15] = opt[5] >> 1;
						}
					}
				}
			}
			if (type == 0 && (gameState2 == 7 || gameState2 == 9) && gameState == 1 && animTick == 2 && blinkTimer == 1 && animIndex == 0) {
				playSound(5, false);
				int offset = scaleByDepth(carX << 16, opt[6]);
				byte reach = blockData[opt[9] + getLaneOffset(carX)];
				int dx = playerY - offset - 88 - carLength;
				if (dx >= -reach && dx <= reach && opt[3] < 27262976) {
					opt[16] -= 5;
					opt[15] = opt[5] >> 2;
				}
			}
			int behind = carX - carWidth;
			if (!inMotion) {
				if (gameState2 == 5) {
					if (y > carX + opt[17]) {
						opt[14] = 2;
					} else if (y < carX - carWidth) {
						opt[14] = 0;
					}
					if (opt[14] == 2) {
						speed <<= 1;
					}
				}
				if (gameState == 5) {
					if (type == 0 && y > carX) {
						opt[15] = opt[5] >> 2;
					}
				} else if (opt[4] != 0) { // moving to lane smoothly
					opt[6] += opt[4];
					if (opt[4] > 0) {
						opt[4] -= 3;
					} else {
						opt[4] += 3;
					}
				} else if (type == 0) {
					int offset = scaleByDepth(carX << 16, opt[6]);
					byte reach = blockData[opt[9] + getLaneOffset(carX)];
					if ((gameState2 == 7 || gameState2 == 9) && gameState == 1) {
						if (animTick == 1 || animTick == 2) {
							int dx = playerY - offset - 88 - carLength;
							if (dx >= -reach && dx <= reach) {
								opt[6] += 4;
								free = false;
								addSpeed = true;
							}
						}
					}
					int ahead = scaleByDepth(carX << 16, 176);
					if (opt[8] > 0 && (y < carX && y >= behind || y > carX && carX >= y - opt[12])) {
						if (opt[2] < 88) {
							opt[6] -= 4;
						} else {
							opt[6] += 4;
						}
						free = false;
						addSpeed = true;
					} else if (y > carX + opt[12] && y < carX + ahead) {
						if (opt[14] <= 0 && opt[8] <= 1) {
							opt[14] = 1;
						}
						// follow the player sideways
						int dx = playerY - offset - 88;
						int step;
						if (y + opt[17] > 211) {
							step = 6;
						} else {
							step = 3;
						}
						if (opt[8] > 0) {
							step <<= 1;
						}
						int clearance = carLength + opt[11] + (opt[11] >> 1);
						if (playerY - 88 > clearance && (opt[2] > 88 || midEdgeY(carX) > 88)) {
							if (dx < clearance) {
								opt[6] -= Math.min(step, playerY - 88 - clearance);
								addSpeed = true;
							}
						} else if (Math.abs(dx) <= clearance) {
							opt[6] += step;
							addSpeed = true;
						}
						free = false;
					} else if (opt[8] > 0 && y > 264) {
						speed <<= 1;
					}
				}
			}
			if (free && !inMotion) {
				free = false;
				if (gameState == 6) {
					updateObstacleSpeed(opt);
				} else if (gameState == 1 && type == 0 && opt[8] == 2) {
					// remove on pass
					if (y <= behind - (carWidth >> 2)) {
						aiReady = false;
						gameState = 6;
					}
				} else if (y < behind && y >= behind - (carWidth >> 2)) {
					if (opt[14] == 1) {
						overtaking = true;
					}
				} else if (y < carX && y >= behind) {
					if (opt[14] == 1) {
						overtaking = true;
					}
				} else if (y < carX + carWidth && opt[14] == 1) {
					opt[14] = 0;
				} else if (y > carX && carX >= y - opt[12]) {
					if (opt[8] > 0) {
						if (opt[2] < 88) {
							opt[6] -= 4;
						} else {
							opt[6] += 4;
						}
					} else if (opt[14] == 1) {
						overtaking = true;
					}
				} else {
					free = true;
				}
				if (overtaking) {
					speed = 5 * speed >> 2;
				}
			}
			// smoothly damp angle to target by damping step
			if (free && !addSpeed && !inMotion && opt[7] != opt[6]) {
				int step = 4;
				if (y < 45) {
					step <<= 1;
				}
				int diff = opt[7] - opt[6];
				if (diff > 0) { // target more than current
					opt[6] += Math.min(step, diff);
				} else if (diff < 0) { // target less than current
					opt[6] -= Math.min(step, -diff);
				}
			}
			// pushes
			if (opt[15] > 0 && speed > 0) {
				speed -= opt[15];
				if (speed < 0) {
					speed = 0;
				}
				opt[15] -= 65536;
			}
			// Capping speed at coins keeps coins - speed non-negative for type 0. So a steering or
			// blocked car above row carX + 40 is never moved up the screen.
			if (addSpeed && y - carX < 40) {
				opt[3] = (int) (opt[3] + scaleSpeed(opt[3], (long) Math.min(coins, speed), type));
			} else {
				opt[3] = (int) (opt[3] + scaleSpeed(opt[3], (long) speed, type));
			}
			// Rows are 16.16 fixed point, so 1245184 is row 19. Keeping cars at or below it keeps
			// the edge lookups at curve sample (19 - 15) / 4 = 1 or later, because leftCurveY and
			// rightCurveY divide by their sample index.
			if (opt[3] < 1245184) {
				opt[3] = 1245184;
			}
			opt[2] = projectToScreen(opt[3], opt[6], type);
			int lane = getLaneOffset(opt[3] >> 16);
			opt[10] = rowData[opt[1] << 1];
			if (opt[1] < 2) {
				opt[10] += lane + (opt[0] == 0 ? 1 : 0);
			} else if (opt[1] == 3) {
				animFrame++;
				if (animFrame >= 4) {
					animFrame = 0;
				}
				opt[10] += (lane << 1) + animFrame;
			} else {
				opt[10] += lane >> 1;
			}
			opt[11] = blockData[opt[9] + lane];
			opt[12] = blockData[opt[9] + lane + 1];
			opt[17] = ballData[opt[9] + lane >> 1];
			resolveCollision(opt);

			// keep the list sorted by distance
			if (opt[3] < prevPos && i - 1 > 0) {
				effectList.removeElementAt(i - 1);
				effectList.insertElementAt(opt, i - 1 - 1);
			}
			prevPos = opt[3];
		}
	}

	public static final boolean checkCarAhead(int car[], int index) {
		for (int i = 0; i < effectList.size(); i++) {
			if (index != i) {
				int car2[] = (int[]) effectList.elementAt(i);
				// The first truck at row 45 or lower that sits above this car decides the result.
				// Collision codes are written to both cars.
				if (car2[0] == 1 && car2[3] >= 2949120 && car2[3] < car[3]) {
					int leftLine = car2[3] >> 16;
					int screenY = car[3] >> 16;
					int dy = screenY - car[12] - leftLine;
					int lineX = projectToScreen(car[3], car2[6], car2[0]);
					if (car[8] > 0) {
						if (screenY - car[17] > 211 && midEdgeY(screenY) > car[2] - car[11]) {
							car[6] -= 5;
						} else if (car[2] - lineX <= car[11] << 1) {
							if (dy <= 0) {
								// driving in front
								if (car[13] != 2) {
									car[16] -= 20;
								}
								playSound(8, false);
								car[13] = 2;
								car2[13] = 2;
							} else {
								car[13] = 4;
								car2[13] = 4;
							}
						} else {
							car[13] = 0;
							car2[13] = 0;
						}
					} else if (car[2] - lineX <= car[11] << 1) {
						if (dy <= 0) {
							// driving in front
							car[13] = 2;
							car2[13] = 2;
							return false;
						}
						car[13] = 1;
						car2[13] = 1;
					} else {
						car[13] = 0;
						car2[13] = 0;
					}
					return true;
				}
				car[13] = 0;
				car2[13] = 0;
			}
		}
		return false;
	}

	public static final void drawCars(Graphics g, int runLayer) {
		for (int i = 0; i < effectList.size(); i++) {
			int car2[] = (int[]) effectList.elementAt(i);
			int y = car2[3] >> 16;
			if (y >= 45) {
				// Past row 208 the car itself is not drawn. An AI car with opt[16] above 0 shows
				// only a marker at row 194.
				if (y - car2[17] > 208) {
					if (car2[8] > 0 && car2[16] > 0) {
						int index = projectToScreen(13434880, car2[6], car2[0]);
						resetClip(g);
						g.drawImage(logoImage, index - 6, 194, 0);
					}
				} else if (runLayer == 2 && y > carX || runLayer == 1 && y <= carX && y > drawRegion[1] || runLayer == 0 && y <= drawRegion[1]) {
					if (car2[1] == 0) {
						lastSoundId = car2[18];
					}
					drawPart(g, car2[10], car2[2], y, 0);
					if (car2[8] > 0 && gameState == 1 && car2[16] > 0) {
						setCounterDigits(car2[16]);
						drawTextRange(g, rgbBuffer, spriteX, spriteY, car2[2], y - car2[17], 9, 0, 0);
					}
				}
			}
		}
	}

	public static final void spawnCar(int id, int pos, int speed, int line, int ai) {
		int[] car2 = new int[19];
		car2[1] = 2;
		if (line < 0) {
			car2[1] = randomRange(0, 1);
		} else {
			car2[1] = line;
		}
		if (car2[1] == 0) {
			if (gameState2 == 5 && line == 0) {
				car2[18] = 0;
			} else {
				car2[18] = randomRange(0, 2);
			}
		}
		car2[16] = 100;
		car2[8] = ai;
		car2[0] = id;
		car2[9] = rowData[(car2[1] << 1) + 1];
		// 312 requests a start below row 211, further down by ballData[0] * 4 rows (<< 18 is 4
		// rows in 16.16).
		if (pos == 312) {
			car2[3] = 13828096 + (ballData[0] << 18);
		} else {
			car2[3] = pos << 16;
		}
		// Speeds are stored in 16.16. The default is 140 << 16, or 100 << 16 in mode 11.
		if (speed != 0) {
			car2[5] = speed << 16;
		} else if (gameState2 == 11) {
			car2[5] = 6553600;
		} else {
			car2[5] = 9175040;
		}
		car2[7] = 60;
		car2[6] = car2[7];
		effectList.addElement(car2);
	}

	public static final int projectToScreen(int dy, int minus, int greasable) {
		int val = scaleByDepth(dy, minus);
		// Type 0 is placed leftward from the right edge; other types are placed rightward from the
		// left edge.
		if (greasable == 0) {
			return rightEdgeY(dy >> 16) - val;
		} else {
			return leftEdgeY(dy >> 16) + val;
		}
	}

	public static final int scaleByDepth(int dy, int defaultSize) {
		return (int) (((long) (dy + bonusTimer) * defaultSize / comboTimer) >> 16);
	}

	/**
	 * Movement is taken relative to coins and scaled by depth, like scaleByDepth. Type 0 advances
	 * by coins minus its own speed; other types advance by coins plus a quarter of theirs.
	 */
	public static final long scaleSpeed(int dy, long arg, int greasable) {
		dy += bonusTimer;
		if (greasable == 0) {
			return ((((long) coins) - arg) * dy / comboTimer) >> 20;
		} else {
			return ((((long) coins) + (arg >> 2)) * dy / comboTimer) >> 20;
		}
	}

	public static final void drawSky(Graphics g) {
		int border = backgroundOffset - (curveSlope * steerOffset >> 14);
		int offset;
		int width;
		if (border >= 0) {
			offset = border;
			width = 176 - border;
		} else {
			width = -border;
			offset = 176 + border;
		}
		// the image wraps around, drawn in two pieces
		g.setClip(0, 0, width, 45);
		g.drawImage(backgroundImage, -offset, 0, 0);
		g.setClip(width, 0, offset, 45);
		g.drawImage(backgroundImage, width, 0, 0);
	}

	/**
	 * The curve is sampled every 4 rows from row 15, and rows in between are interpolated toward
	 * the next sample. y must be at least 19 so that sample 0 is never used. For example, base 60,
	 * next 56 and frac 2 give step 2 * 5 / 4 = 2, which returns 58.
	 */
	public static final int leftEdgeInterp(int y) {
		int frac = (y - 15) % 4;
		int baseLeft = leftCurveY(((y - 15) / 4));
		if (frac == 0)
			return baseLeft;

		int nextLeft = leftCurveY(((y - 15) / 4) + 1);
		if (baseLeft == nextLeft)
			return baseLeft;

		int step;
		if (baseLeft > nextLeft) {
			step = frac * (baseLeft - nextLeft + 1) / 4;
		} else {
			step = -(frac * (nextLeft - baseLeft + 1) / 4);
		}
		return baseLeft - step;
	}

	public static final int rightEdgeInterp(int y) {
		int frac = (y - 15) % 4;
		int baseRight = rightCurveY(((y - 15) / 4));
		if (frac == 0)
			return baseRight;

		int nextRight = rightCurveY(((y - 15) / 4) + 1);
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
}

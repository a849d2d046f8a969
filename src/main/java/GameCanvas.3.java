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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

	public static final int[] accelSteps = {655360,393216,196608,65536};
	public static DirectGraphics directGraphics;
	public static Image canvasImage;
	public static boolean loaded;
	public static boolean busy;
	public static final int[] bandOffsets = {
		49,51,57,55,57,55
	};
	public static RecordStore recordStore;
	public static boolean saveLoaded;
	public static int loadProgress=0;
	public static int menuBase;
	public static int menuCursor=0;
	public static Image backdropImage;
	public static Image bgImage;
	public static Image logoImage;
	public static int screenState;
	public static int nextState;
	public static boolean soundOn=true;
	public static boolean drawLoading=true;
	public static boolean vibrationOn=true;
	public static boolean hidden=false;
	public static short[] curveTable= {
		10118,614,934,3846,6982,1286,294,998,1190,3686
	};
	public static GameCanvas instance;
	public static short[][] pictures;
	public static Image[] frameImages=new Image[2];
	public static boolean repaintNeeded=true;
	public static boolean dirty=true;
	public static boolean blocked;
	private static byte[] buffer;
	public static byte laneState;
	private static byte lastKey;
	private static final Random random=new Random(System.currentTimeMillis());
	public static byte[] trackData;
	public static short[] heightTable;
	public static short[] angleTable;
	public static int spriteX;
	public static int spriteY;
	public static int colorBarValue;
	public static int carType;
	public static byte[] blockData;
	public static byte[] ballData;
	public static int gameState2=0;
	public static int gameState;
	public static int prevState;
	public static int powerBarColor;
	public static byte cloudCount;
	public static DirectGraphics fastGraphics;
	public static int cameraRoadOffset;
	public static int offsetX;
	public static int bonusPoints;
	public static boolean paused;
	public static boolean ballMoving;
	public static int ballSpeed;
	public static int ballAngle;
	public static int ballX;
	public static int ballDist;
	public static int paddleX;
	public static int ballTimer;
	public static int lastTick;
	public static int distance;
	public static int lapTime;
	public static int coins;
	public static boolean autoSteer;
	public static int comboCount;
	public static int cursor;
	public static int paddleDir;
	public static int inputDir;
	public static int carX;
	public static int crashTimer;
	public static boolean aiReady;
	public static short carLength;
	public static short carWidth;
	public static short carFrame;
	public static int[] polyPoints;
	public static int backgroundOffset;
	public static int parallaxOffset;
	public static int animOffsetX;
	public static int lightLevelY;
	public static long frameStartMillis;
	public static int frameCount;
	public static boolean animFrozen;
	public static boolean exitRequested;
	public static int animOffsetY;
	public static int blinkTimer;
	public static int soundTimer;
	public static int columns;
	public static byte[] rgbBuffer=new byte[3];
	public static int heroType;
	public static int stateTimer;
	public static boolean active;
	public static int dialogTimer;
	public static byte[][] dialogLines;

	public static final void drawLoadingScreen(Graphics g) {
		resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);

		g.drawImage(backdropImage, 0, 60, 0);
		g.drawImage(bgImage, 9, 15, 0);

		g.setColor(0xAEFF00);
		g.drawRect(43, 89 * 2, 44 * 2, 5 * 2);

		repaintNeeded = false;
		resetClip(g);

		g.setColor(0xFFDE43);
		g.setClip(44, 179, 86, 8);
		// The bar is full at 27 steps, e.g. 13 steps fill 42 of its 88 pixels; the clip keeps the
		// fill inside the outline.
		g.fillRect(43, 178, (loadProgress * 88) / 27, 10);

		// Once the 28th step is counted, the worker thread starts at top priority.
		if (loadProgress >= 28) {
			nextState = 8;
			loaded = false;
			Thread t = new Thread(GameCanvas.instance);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}

		// Releases the thread waiting in showLoadStep, and only after this step has been drawn.
		blocked = false;
	}

	public static final Image readImage(DataInputStream dataInput, int from, int to) {
		byte[] data= null ;
		try {
			// Only to - from matters, as the byte count read from the current stream position.
			data = new byte[to - from];
			dataInput.read(data);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return Image.createImage(data, 0, data.length);
	}

	public static final boolean hasSaveRecord(String name) {
			try {
				// The old store may be null or already closed, so failures here are ignored.
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
			try {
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
			RecordStore.deleteRecordStore(saveName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		recordStore = null;
	}

	public static final void saveGameState() {
		// Deleting first leaves the new record as the only one, so it gets id 1, which loadScore
		// reads.
		deleteSave("SG");
		try {
			recordStore = RecordStore.openRecordStore("SG", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(gameState2);
			byte[] byteArray = bos.toByteArray();
			recordStore.addRecord(byteArray, 0, byteArray.length);
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void loadScore() {
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
		}
		try {
			recordStore = RecordStore.openRecordStore("SG", false);
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			gameState2 = dataInputStream.readInt();
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void saveSettings() {
		// Deleting first makes the new record id 1, which loadSettings reads.
		deleteSave("SS");
		try {
			recordStore = RecordStore.openRecordStore("SS", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeBoolean(drawLoading);
			dos.writeBoolean(hidden);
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
		// Each call counts two loading steps, one before and one after reading the store.
		showLoadStep();
		try {
			recordStore = RecordStore.openRecordStore("SS", false);
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			drawLoading = dataInputStream.readBoolean();
			hidden = dataInputStream.readBoolean();
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		showLoadStep();
	}

	public static final void resetProgress() {
		deleteSave("SG");
		menuBase = 97;
		menuCursor = 0;
	}

	public void showNotify() {
		// The && binds tighter than ||, so the frozen test is gameState2 bit 0 set, or inactive
		// with columns other than 3, together with state 10 and heroType not negative.
		if(screenState==10&&((gameState2&1)!=0||!active&&columns!=3)&&heroType>=0)
		{
		animFrozen=true;
		}
		else animFrozen=false;

		repaintNeeded = true;
		dirty = true;
	}

	public void hideNotify() {

		// Clears held directions so they do not stay set while the canvas is hidden.
		inputDir = 0;
		paddleDir = 0;
	}

	// counts one loading step and waits until the loading screen has drawn it
	public static final void showLoadStep() {

		// Must not run on the thread that paints the loading screen, since only drawLoadingScreen
		// clears blocked.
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
		// Swaps the two low bytes, turning a little-endian field read big-endian into its value,
		// e.g. bytes B0 00 read as 0xB000 give 0x00B0 = 176.
		return (short) ((n >>> 8 | n << 8) & 0xFFFF);
	}

	public static final byte[] readResourceBytes(String p, int length) {
		InputStream stream=instance.getClass().getResourceAsStream(p);
		byte[] data=new byte[length];
		try
		{
			stream.read(data);
		}
		catch(IOException e)
		{e.printStackTrace();}
		return data;
	}

	// decodes a GIF-like resource into 4444 pixels, width and height first
	public static short[] loadGifFrames(String path, int
			datalength) {
		short[] ret = null;
		InputStream in=instance.getClass().getResourceAsStream(path);
		DataInputStream din = new DataInputStream(in);
		try {
			short SCREEN_WIDTH = swapShortBytes(din.readUnsignedShort());
			short SCREEN_HEIGHT = swapShortBytes(din.readUnsignedShort());
			System.out.println(SCREEN_WIDTH+" "+SCREEN_HEIGHT);
			int frameSize = SCREEN_WIDTH * SCREEN_HEIGHT;
			short[] raster = new short[2 + frameSize];
			ret = raster;
			raster[0]=SCREEN_WIDTH;
			raster[1]=SCREEN_HEIGHT;
			int flags=din.read();
	    	// The low three flag bits give the table size, e.g. 7 gives 256 colors; the table is
	    	// read whatever the table-present bit says.
	    	int numColors= 2 << (flags & 7);
			din.read(); // background color index
			din.skip(1); // pixel aspect ratio

	        // READ GLOBAL COLOR TABLE
	    	byte[] buffer=new byte[3*numColors];
	    	din.read(buffer);
	    	short[] colorTable=new short[numColors];
	    	for (int i=0,j=0;i<numColors;i++)
	    	{
	    		int r =buffer[j++]&0xff, g=buffer[j++]&0xff, b=buffer[j++]&0xff;
	    		// Keeps the top four bits of each channel and sets alpha to full, e.g. r=0xFF,
	    		// g=0x80, b=0x10 gives 0xFF81.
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

	    	// Skips the image descriptor's left, top, width, height and packed byte, so the frame
	    	// is taken to fill the logical screen and to use the global color table.
	    	din.skip(9);

	        lzwMinimumCodeSize = din.read();
	    	// For a minimum code size of 8, clear is 256, end-of-information is 257, the first
	    	// free code is 258 and codes start 9 bits wide.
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
	    	int off=0;
	    	int first = 0;
	    	int dataIndex = 0;

	    	// LZW decoding
	    	while(pixelIndex < frameSize) {
	    	    if (top == 0) {
	    	        if (bitsAvailable < codeSize) {
	    	            // LOAD A BLOCK
	    	            if (count == 0) {
	    	                count =din.read();
	    	                off=0;
	    	                int i=0;
	    	                if(count>0) {
	    	                	while(i<count) {
	    	                		int readed=din.read(block, i, count-i);
	    	                		if(readed==-1)
	    	                			break;
	    	                		i+=readed;
	    	                	}
	    	                }

	    	                // A zero-length sub-block or the end of the stream stops decoding, and
	    	                // pixels not yet decoded keep index 0.
	    	                if (count <= 0) {
	    	                    break;
	    	                }
	    	                dataIndex = off;

	    	            }
	    	            bits += (int) (block[dataIndex++] & 0xFF) << bitsAvailable;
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
	    	        // A code equal to the next free code is not in the table yet; it decodes as
	    	        // the previous string plus that string's first byte.
	    	        if (code == availableCode) {
	    	            decodeBuffer[top++] = (byte) first;
	    	            code = oldCode;
	    	        }
	    	        while (code > clear) {
	    	            decodeBuffer[top++] = suffix[code];
	    	            code = prefix[code];
	    	        }
	    	        first = suffix[code] & 0xff;
	    	        // With all 4096 table entries used, decoding stops, so this decoder never adds
	    	        // past 12-bit codes.
	    	        if (availableCode >= 4096) {
	    	            break;
	    	        }
	    	        decodeBuffer[top++] = (byte) first;
	    	        prefix[availableCode] = (short) oldCode;
	    	        suffix[availableCode] = (byte) first;
	    	        availableCode++;
	    	        // Code width grows once the next free code reaches a power of two, up to 12
	    	        // bits; adding availableCode to the mask doubles its range, e.g. mask 511 with
	    	        // availableCode 512 becomes 1023.
	    	        if (((availableCode & codeMask) == 0) && (availableCode < 4096)) {
	    	            codeSize++;
	    	            codeMask += availableCode;
	    	        }
	    	        oldCode = inCode;
	    	    }

	    	    // decodeBuffer is a stack holding a string in reverse, so popping one byte per
	    	    // pass of the outer loop emits pixels in order.
	    	    top--;
	    	    rasterData[pixelIndex++] = decodeBuffer[top];
	    	}

	    	for(int i=0;i<frameSize;i++)
	    	{
	    		raster[2+i]=colorTable[rasterData[i]];
	    		// pixels with the first pixel's color become transparent
	    		if(rasterData[i]==rasterData[0])
	    		{
	    			// Clearing the alpha nibble makes the pixel fully transparent in 4444 format.
	    			raster[2+i]&=0xfff;
	    		}
	    	}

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

   // Offset 2 skips the width and height header and the scan length equals the width; any
   // exception is swallowed, so a null or short array draws nothing.
   directGraphics.drawPixels(data, true, 2, width, x, y, width, height, 0, 4444);
	}catch(Exception ex) {}
	}

	public static final void paintFrame3(Graphics g) {

		if (busy)
			return;

		frameStartMillis = System.currentTimeMillis();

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
			gameState = 99;
			loaded = true;

			Thread t = new Thread(instance);

			t.start();
			return;
		} else if (gameState == 99) {
			return;
		} else if (gameState == 98) {
			// gameState2 is advanced before saving, so the store holds the next value.
			releaseImages();
			gameState2++;
			saveGameState();
			resetGame3();

			return;

		} else if (gameState == 89) {
			drawPrompt(g,false);
			gameState = 97;
			return;
		}  else if (gameState == 97) {
			swapTextState(true);
			return;
		}

		fastGraphics = DirectUtils.getDirectGraphics(g);
		// While frozen, updates stop but the scene is still drawn under the dialog box.
		if (!animFrozen) {

			updateState();

			tickCountdown();

			updateSteering();
			updateSpeed();

			if(autoSteer)
				updateOpponents(0); else
			updateOpponents(coins);
			updateCars();

			if(gameState2==9)
				updatePaddle();
		}

		drawSky(g);
		drawRoad(g);

		  drawOpponentsSide(g,false);

			if(gameState2==9) {

			drawCars(g, 0);
			drawPaddle( g);
			}
	    drawCars(g, 1);

		drawFlash(g);
		drawCar(g);

		drawOpponentsSide(g,true);
		drawCars(g, 2);

		drawSpeedometer(g);
		drawCountdown(g);

		if(cloudCount>0)
		drawHudFrame(g);
		if (active)
			drawLoadingBar(g);

		int uL;
		if (!animFrozen) {

			uL=120;
		} else {

			drawDialogBox(g);
			uL=121;
		}

		drawPlayerStats(g, (short)uL,(short)113);

		long cur = System.currentTimeMillis();

		// keep at least 100 ms per frame
		if (cur - frameStartMillis < 100) {
			try {
				// Caps the loop near 10 frames a second, e.g. a 30 ms frame sleeps 70 ms.
				Thread.sleep(100 - (cur - frameStartMillis));
			} catch (InterruptedException e) {
			}
		}
	}

	public static final void updateSteering() {

		clampBounds();

		if (gameState2 != 11) {
			clampBounds();
			clampBounds();
		}

		// start a new turn now and then
		if (!paused&&!ballMoving && ((ballTimer  - ballSpeed) >> 7) > 50 &&(gameState<3||gameState>5)&& gameState2 != 15 )
		{

			switch (randomRange(1, 2)) {

			case 1:
				ballAngle = ballTimer;
				ballX = ballTimer + 9600;
				ballDist = ballX + ballAngle >> 1;
				paddleX = ballX - ballAngle;
				ballMoving = true;
				break;
			case 2:
				ballAngle = ballTimer;
				ballX = ballTimer + 9600;
				ballDist = ballX + ballAngle >> 1;
				paddleX = ballX - ballAngle;
				paused = true;
				break;

			default: break;

			}

		}
		comboCount=leftEdgeY(carX);
		cursor=rightEdgeY(carX);
		if (paused)
			updateTurnRight();

		if (ballMoving)
			updateTurnLeft();

		// coins is speed in 16.16 fixed point; coins 655360 advances ballTimer by 10 and distance
		// by 81920 per frame.
		ballTimer += coins>>16;
		distance+=coins>>3;

	}

	public static final void drawRoad(Graphics g) {
		g.setClip(0, 45, 176, 200);
		final int[] p= polyPoints;

		g.setColor(0);

		// x coordinates go to p[0..91], y coordinates to p[92..183]
		int i = 2;

		int y = 211;
		int startY = 49;

		for (int k = startY; k >= 6; k--) {
			int x = leftCurveY(k);
			int w = rightCurveY(k);

			// Left edges fill p[2..45] going up the screen and right edges fill p[90] down to
			// p[46], so the outline runs up one side and back down the other; y goes from 211 to
			// 39 in steps of 4.
			p[i] = x < 0 ? -1 : x;

			p[92 - i - 1] = w > 176 ? 176 : w;
			p[92 + i] = y;
			p[184 - i - 1] = y;
			y -= 4;
			i++;
		}

		// 88 points from x index 2 and y index 94 make the road body.
		fastGraphics.fillPolygon(p, 2, p, 94, 88, colorBarValue);
		fastGraphics.fillPolygon(p, 0, p, 92, 46, carType);
		fastGraphics.fillPolygon(p, 46, p, 138, 46, carType);
		drawRoadSegments( g);

	}

	public static void updateTurnRight() {

		int dist = ballTimer  - lastTick >> 7  ;
		int dist2 = ballTimer  - lastTick >> 6  ;

		if (ballTimer < ballDist) {
			// A gap over 15 * 128 units since the last call is treated as one unit, so a long
			// stall does not jump the curve.
			if(dist>15){ lastTick = ballTimer-1;
			dist2 = ballTimer  - lastTick >> 6; }

			cameraRoadOffset  += dist2;

			offsetX  += dist2;
	    }
		else {
			// Past the midpoint the offsets ease back toward zero without crossing it.
			if (cameraRoadOffset  - (dist) >= 0)
				cameraRoadOffset  -= dist2;

			if (offsetX- (dist) >= 0)
				offsetX -= dist2;
		}

		bonusPoints += coins>>17;
		if (bonusPoints > 3072)
			bonusPoints = 3072;

		lastTick = ballTimer;
		// The turn ends at ballX, and ballSpeed marks that point so the next turn waits for it.
		if (ballTimer >= ballX) {
			paused = false;
			ballSpeed = ballTimer ;
		}

	}

	public static void updateTurnLeft() {

		int dist = ballTimer  - lastTick >> 7  ;
		int dist2 = ballTimer  - lastTick >> 6  ;
		if (ballTimer < ballDist) {
			if(dist>15){ lastTick = ballTimer-1;
			dist2 = ballTimer  - lastTick >> 6; }

			cameraRoadOffset -= dist2;

			offsetX-= dist2;
	    }
		else {
			if (cameraRoadOffset   + (dist) <= 0)
				cameraRoadOffset  += dist2;

			if (offsetX+ (dist) <= 0)
				offsetX += dist2;
		}

		bonusPoints -= coins>>17;
		if (bonusPoints < -3072)
			bonusPoints = -3072;
		lastTick = ballTimer;
		if (ballTimer >= ballX) {
			ballMoving = false;
			ballSpeed = ballTimer;
		}

	}

	final public static void handleKey(int keyCode) {
		if (gameState == 90 || gameState == 99) {
			return;
		} else if (gameState == 100) {
			// Keys are ignored until the first paint after this state is shown.
			if (repaintNeeded)
				return;

			if (keyCode == 993) {

				gameState = 90;
				dialogLines = null;
				System.gc();

			} else if (keyCode == 994) {

				exitRequested = true;
				gameState = 89;

			}

			return;
		}
		switch (keyCode) {
		case 993: {
			animFrozen = !animFrozen;
			break;
		}
		case 994:
			if (gameState == 80 || gameState == 79) {
				gameState2 = 16;
				resetGame3();

				nextState = 8;
				break;
			}
			prevState = gameState;
			gameState = 89;

		}

		// Keys 993 and 994 are handled above, so pause and exit still work while frozen; steering
		// keys need aiReady.
		if ( !aiReady || animFrozen)
			return;
		if (keyCode == 1 || keyCode == 991 || keyCode == 992) {
			inputDir = -1;
		} else if  (keyCode == 6) {
			inputDir = 1;
		}

		if( keyCode == 2 || keyCode == 991) {
			paddleDir = -1;
			updateLaneParams(2);
		}
		else     if( (keyCode == 5 || keyCode == 992)  ) {
			paddleDir = 1;
			updateLaneParams(2);
		}

      // Only starts the animation when it is at rest, so holding the key cannot restart it.
      if( keyCode == 8  && (gameState2==7||gameState2 == 9)   && gameState==1   &&  animOffsetY==0) {
			animOffsetY = 1 ;
			setTimer(1);
		}
	}

	final public static void handleKeyRelease2(int keyCode) {
		if (paddleDir != 0 && gameState <= 3)
			updateLaneParams(0);

		switch (keyCode) {

		case 0:
			paddleDir = 0;
			inputDir = 0;
			break;

		case 1:
		case 6:
			inputDir = 0;
			break;

		case 2:
		case 5:
			paddleDir = 0;
			break;

		case 991:
		case 992:
			paddleDir = 0;
			inputDir = 0;
			break;

		default:
			break;
		}
	}

	public static final void updateSpeed() {
		boolean near=false;

		if(crashTimer<=0&&gameState!=4&& gameState < 10) {
			startRace(false);}

		if (comboCount > 88-carLength
				|| cursor < 88+carLength) {
			near = true;
			boolean hit=checkObstacleHit(carX, 88,carWidth, carLength, comboCount <= 88-carLength,true);
			if(hit)
			  coins = 0; else
				  if(coins>=7864320) coins-=81920; else coins-=20480;

			if (coins < 0)
				coins = 0;
		}

		// The caps are 160 and 240 whole units.
		int maxVehSpeed = (gameState2==11? 10485760 : 15728640);

		if (inputDir == -1 && coins < maxVehSpeed) {
			int n=0;
            // n selects accelSteps: 10, 6, 3 or 1 whole units per frame.
            if(coins>=11796480)
            	n=3;
            else if(coins>=1966080) n=2; else if(coins>=3932160)n=1;
			if (near) {
				// Near the edge, acceleration is halved and stops at 120.
				if(coins<7864320)
				coins += accelSteps[n]>>1;
			} else {
				coins += accelSteps[n];
				if (coins > maxVehSpeed)
					coins = maxVehSpeed;
			}
		} else if (inputDir ==  1&& coins > 0) {
			coins-=655360;
			if (coins < 0)
				coins = 0;
		}
		else if (inputDir ==  -2) {
			carX-=3;
			// carX stays within 126..198.
			if (carX < 126) carX=126;
			updateLaneParams(1);
		}
		else if (inputDir ==  2) {
			carX+=3;
			if (carX > 198) carX=198;
			updateLaneParams(1);
		}

		final int MAX_REVERSAL = 512 * 3;
		final int STEP = 128;

		if(gameState==3) {

			// In state 3 bonusPoints moves toward -1536 by at most 128 per frame, paddleDir
			// follows so the car frame shows the turn, and speed above 120 bleeds one unit per
			// frame.
			if (bonusPoints < -MAX_REVERSAL&&coins>=accelSteps[0]) {
				int diff = Math.abs(-MAX_REVERSAL - bonusPoints);
				int step = Math.min(STEP, diff);
				bonusPoints += step;
			paddleDir=-1;
			}
			else
			if (bonusPoints > -MAX_REVERSAL&&coins>=accelSteps[0]) {
				int diff = Math.abs(-MAX_REVERSAL - bonusPoints);
				int step = Math.min(STEP, diff);
				bonusPoints -= step;	paddleDir=1;
			}
			else paddleDir=0;
			if(coins>7864320)	coins-=65536;
		}else
		if (paddleDir == -1 && comboCount < 88) {
			steer(true);
			if(paused||ballMoving){
		 backgroundOffset-=2;
		  // The background scrolls only during a turn and wraps within one screen width of 176.
		  if(backgroundOffset<=-176) backgroundOffset+=176;
			}
		} else
		if (paddleDir == 1 && cursor > 88) {
			steer(false);
			if(paused||ballMoving){
		backgroundOffset+=2;
		  if(backgroundOffset>=176) backgroundOffset-=176;
			}
		}

	}

	public static final void steer(boolean left) {
		// e.g. speed 160 gives 224; with gameState2 11 it gives (160 + 1) / 2 + 64 = 144.
		int amount = coins >> 16;
		if (gameState2 == 11)
			amount = amount + 1 >> 1;
		amount += 64;
		if (left)
			bonusPoints += amount;
		else
			bonusPoints -= amount;
	}

	final public static void drawCar(Graphics g) {
		if (carX < 45) return;

	int  carY= 88  ;
	int oX=(carFrame>>1);

		int c;
		if(carFrame!=4&&carFrame!=8) {
			// Frame 12 uses base 6, and frames 4 and 8 use fixed images 4 and 5; otherwise left
			// adds 1, right 2 and braking 3.
			c = carFrame==12 ? carFrame-6 : carFrame;
			if(paddleDir==-1)
			 {c+=1;oX=(carFrame>>1)+1;}
			else if(paddleDir==1)
				{c+=2;oX=(carFrame>>1)+1;}
			else
			if(inputDir== 1)c+=3;else c+=0;
		}
		else
			c=3+(carFrame>>2);
	  drawPart(g, c, carY, carX, 0);

	 if(gameState == 1) {
		if(crashTimer>0) {

			setCounterDigits(crashTimer);
			drawTextRange(g,rgbBuffer,spriteX,spriteY,carY,carX-ballData[oX],9,0,0);

		}

	}

	 if(carX== 126 ) {
		 if(animOffsetY>0&&animOffsetY<10)
		 drawPart(g, 64+blinkTimer, carY+blockData[12] - 11, carX - 23, 0);
		}
}

}

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    public static final int[] speedScales = {0xA0000, 0x60000, 0x30000, 0x10000};
    public static DirectGraphics directGraphics;
    public static Image screenBuffer;
    public static RecordStore recordStore;
    public static int menuBase;
    public static int menuMax;
    public static int menuCursor = 0;
    public static int lastScrollBase;
    public static int frameCounter;
    public static int hudY;
    public static Image backdropImage;
    public static Image bgImage;
    public static Image arrowImage;
    public static Image overlayImage;
    public static int selectedOption;
    public static int prevOption;
    public static int loadStep;
    public static long lastSoundTime;
    public static boolean soundEnabled = true;
    public static boolean hidden = false;
    public static Sound[] sounds = new Sound[10];
    public static int currentSound = 0;
    public static short[] curveTable = {10118, 614, 934, 3846, 6982, 1286, 294, 998, 1190, 3686};
    public static final short[] viewRects = {0, 0, 176, 208, 34, 185, 141, 196};
    public static GameCanvas gameCanvas;
    public static short[][] pictures;
    public static boolean repaintNeeded = true;
    public static boolean dirty = true;
    public static boolean blocked;
    private static byte lastKey;
    private static byte keyRepeat;
    public static short[] textOffsets;
    public static byte[] textData;
    public static short[] spriteIndex;
    public static byte[] countdownDigits = new byte[5];
    public static int spriteX;
    public static int spriteY;
    private static final int[] crcTable = new int[256];
    public static Image stars;
    public static byte k3count;
    public static int levelCount;
    public static int frameCounter2;
    public static byte[] gem_g0;
    public static byte[] gem_g1;
    public static byte[] relicArray;
    public static byte[] blockData;
    public static byte[] ballData;
    public static byte[] animTable2;
    public static int gameState = 0;
    public static byte[] rowData;
    public static byte k1count;
    public static int itemCount;
    public static int[] polyPoints;
    public static int cursor;
    public static boolean gameActive;
    public static boolean levelActive;
    public static boolean bonusActive;
    public static short[] collisionMap;
    public static byte[] enemyDamage;
    public static byte[] frameOffsets;
    public static byte[] rgbBuffer = new byte[3];
    public static int pageIndex;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Image cursorImage;
    public static Image backgroundImage;
    public static int scrollY;
    public static int panelWidth;
    public static int panelHeight;
    public static int lineCount;
    public static int columns;
    public static int headerHeight;
    public static int hintIndex;
    public static int backColor;
    public static int animPhase;
    public static int bgColor;
    public static int scrollOffset;
    public static boolean centered;
    public static boolean dialogDone;
    public static int cornerRadius;
    public static byte[][] dialogLines;

    /**
     * Writes mm?ss right to left into countdownDigits[0..4], with the value 113 as the separator;
     * 125 seconds gives {0, 2, 113, 0, 5}.
     */
    public static final void formatTime(int time) {
        int v = time / 60;
        int u = time % 60;

        int a = 4;
        if (u > 9) {
            countdownDigits[a--] = (byte) (u % 10);
            countdownDigits[a--] = (byte) (u / 10);
        } else {
            countdownDigits[a--] = (byte) u;
            countdownDigits[a--] = (byte) 0;
        }

        countdownDigits[a--] = 113;
        if (v > 9) {
            countdownDigits[a--] = (byte) (v % 10);
            countdownDigits[a--] = (byte) (v / 10);
        } else {
            countdownDigits[a--] = (byte) v;
            countdownDigits[a--] = (byte) 0;
        }

    }

    /**
     * Two digits around an 'o' byte; 42 gives {4, 'o', 2}.
     */
    public static final void setCountdown(int val) {
        rgbBuffer[0] = (byte) (val / 10);
        rgbBuffer[1] = (byte)'o';
        rgbBuffer[2] = (byte) (val % 10);
    }

    /**
     * The resource starts with a count byte, then a table of count shorts, then data. Entry off is
     * the start and entry off+1 the end, both counted from the end of the table.
     */
    public static final byte[] loadSprite(int off) {
        DataInputStream dis = openResource("sp");
        off <<= 1;
        try {
            int count = dis.readByte() << 1;
            if (off > 0) {
                dis.skip(off);
            }
            short sp = dis.readShort();
            short ep = dis.readShort();
            // Moves from the two shorts just read to the end of the table: off + 4 bytes of the
            // table have been consumed.
            dis.skip(count - off - 4);
            // read data
            if (off > 0) {
                dis.skip(sp);
            }
            byte[] dt = readBytes(dis, ep - sp);
            dis.close();
            return dt;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        // Any read error yields an empty array, not null.
        return new byte[0];
    }

    public static final void loadChapterData() {
        DataInputStream dis = openResource("cd");
        // gameState 15 reads as 13; then (gameState - 1) >> 1 picks one of 7 per-level slots, so
        // gameState 7 gives level 3.
        int level = gameState == 15 ? 13 : gameState;
        level--;
        level >>= 1;
        try {
            int count;

            {
                count = dis.readByte();
                blockData = readBytes(dis, count);
                count = dis.readByte();
                ballData = readBytes(dis, count);

                count = dis.readByte();
                rowData = readBytes(dis, count);
            }

            // Picks slot level from a 7-byte table and skips the rest of it.
            dis.skip(level);
            k1count =(byte) dis.readByte();
            dis.skip(7 - level - 1);

            dis.skip(level);
            byte k2count = dis.readByte();
            dis.skip(7 - level - 1);
            dis.skip(k2count);

            // k2count picks a byte in a 5-byte table and a 5-byte record in a 25-byte table, so it
            // must be 0..4.
            k3count = (byte) dis.readByte();
            dis.skip(5 - k2count - 1);
            dis.skip(k2count * 5);

            animTable2 = new byte[5];
            dis.read(animTable2);
            dis.skip(25 - k2count * 5 - 5);

            // levelCount is int slot level of a second 7-int table. After it, 24 more bytes put
            // the stream at slot level + 7, the same level in the next 7-int table.
            dis.skip(level << 2);
            {
                levelCount = dis.readInt();
                dis.skip(24);
                frameCounter2=dis.readInt();
            }

            dis.close();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public static final void loadCommon() {
        DataInputStream dis = openResource("wl");
        // Unlike loadChapterData, level here is gameState itself, with 15 read as 13.
        int level = gameState == 15 ? 13 : gameState;
        byte[][] tmp = new byte[2][]; // ids

        try {
            // ids
            int count = dis.readByte();
            if ((gameState & 0x01) != 0) {
                for (int i = 0; i < 2; i++) {
                    tmp[i] = new byte[count];
                    dis.read(tmp[i]);
                }
            } else {
                dis.skip(count << 1);
            }
            // data
            dis.skip(level << 1);
            // Shorts in a 16-entry table. Entry level is the start of this level's sprite ids and
            // entry level + 1 their end, both relative to the end of the table.
            short sprite_sp = dis.readShort();
            short sprite_ep = dis.readShort();

            short msg_sp;
            if (level != 14) {
                // Shift binds looser than minus, so this skips (13 - gameState) shorts and lands
                // on entry 15, the end of the sprite region. For level 14, entry 15 is already
                // sprite_ep.
                dis.skip(15 - gameState - 2 << 1);
                msg_sp = dis.readShort();
            } else {
                msg_sp = sprite_ep;
            }

            // sprites
            dis.skip(sprite_sp);
            byte[] addsprites = readBytes(dis, sprite_ep - sprite_sp);

            {
                // The next 8-byte table; even states consume their own byte at gameState >> 1 and
                // discard it.
                dis.skip(msg_sp - sprite_ep);
                if ((gameState & 0x01) == 0) {
                    count = gameState >> 1;
                    dis.skip(count);
                    dis.readByte();
                    dis.skip(8 - count - 1);
                } else {
                    dis.skip(8);
                }
            }

            // relic
            if ((level & 0x01) == 0) {
                relicArray = new byte[dis.readByte()];
                dis.read(relicArray);
            } else {
                dis.skip(dis.readByte());
            }

            // gems
            int g_offset = level << 1;
            if (g_offset > 0) {
                dis.skip(g_offset);
            }
            short gems_g0 = dis.readByte();
            short gems_g1 = dis.readByte();
            short gems_ep = dis.readByte();
            dis.skip(31 - g_offset - 3);
            if (g_offset > 0) {
                dis.skip(gems_g0);
            }

            // load gems
            gem_g0 = readBytes(dis, gems_g1 - gems_g0);
            gem_g1 = readBytes(dis, gems_ep - gems_g1);

            dis.close();
            dis = null;

            // Pictures are indexed by sprite id, so every id must be in 0..19.
            pictures = new short[20][];
            int id = 0;
            for (int i = 0; i < addsprites.length; i++) {
                id = addsprites[i];
                System.out.print(addsprites[i] + " ");
                pictures[id] = loadPicture("/" + id + ".dat", -1);
                id++;
            }
            System.out.println("Pics END");

            // Odd states also load two images from "p2": entries 0 and 1, read in order.
            if ((gameState & 1) != 0) {
                dis = openResource("p2");
                int[] offsets = readOffsetTable(dis);
                stars = readImage(dis, offsets[0], offsets[1]);
                backgroundImage = readImage(dis, offsets[1], offsets[2]);

                dis.close();
                dis = null;
            }

        } catch (Exception ignored) {
            System.out.println("LOAD COMMON DATA ERROR");
            ignored.printStackTrace();
        }
    }

    /**
     * Skips a leading int, then reads n and n + 1 int offsets; entry i spans offsets[i] to
     * offsets[i + 1].
     */
    public static final int[] readOffsetTable(DataInputStream dis)
            throws IOException {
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
                // After the 32 frame offsets comes a 56-byte block: 18 shorts plus 20 bytes, or 36
                // bytes plus 10 shorts. Every branch consumes exactly 56 bytes.
                frameOffsets = readBytes(dis, 32);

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
                // end of the section. For level 7, entry 8 is addy_ep itself.
                int level = gameState >> 1;
                dis.skip(level);

                byte addy_sp = dis.readByte();
                byte addy_ep = dis.readByte();

                enemyDamage = new byte[addy_ep - addy_sp];

                byte addy_g0;
                if (level == 7) {
                    addy_g0 = addy_ep;
                } else {
                    dis.skip(8 - level - 2);
                    addy_g0 = dis.readByte();
                }

                // Offsets are counted from the end of the 9-byte table.
                dis.skip(addy_sp);

                if (enemyDamage.length > 0) {
                    dis.read(enemyDamage);
                }

                // Moves to the end of the damage section so the collision table starts next.
                dis.skip(addy_g0 - addy_ep);
            }

            {
                int level = gameState >> 1;
                dis.skip(level);

                byte simy_sp = dis.readByte();

                // Shift binds looser than minus: (end - start) >> 1 shorts. Start 4 and end 10
                // give 3 entries.
                collisionMap = new short[dis.readByte() - simy_sp >> 1];

                if (collisionMap.length > 0) {
                    // From offset level + 2 to the end of the 9-byte table, then to the entry's
                    // data. Level 3 skips 4 + simy_sp.
                    dis.skip(8 - level - 2 + 1 + simy_sp);

                    for (int i = 0; i < collisionMap.length; i++) {
                        collisionMap[i] = dis.readShort();
                    }
                }
            }
            dis.close();
            dis = null;

            // fons
            int l = gameState >> 1;
            if (l > 6) {
                l = 6;
            }
            dis = openResource("fons");
            int[] ptrs = readOffsetTable(dis);
            System.out.println("FON " + ptrs.length + " " + l);
            dis.skip(ptrs[l]);
            backgroundImage = readImage(dis, ptrs[l], ptrs[l + 1]);
            dis.close();
            dis = null;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

    }

    /**
     * Returns how far the stream has been read. reset() jumps back to the mark, which for a fresh
     * ByteArrayInputStream is 0. The difference in available() is the position, and skip()
     * restores it. Returns -1 if reset is not supported.
     */
    public static final int measureStream(InputStream is) {
        try {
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
            in.skip(8); // skip header
            int cl = in.readInt(); // first chunk
            do {
                // On exit the stream sits just past the chosen chunk's length and type fields, at
                // the start of its data.
                in.skip(cl + 8);
                cl = in.readInt(); // chunk length
            } while (in.readInt() == 1163152464);

            // Only whole 3-byte groups are copied, bounded by both the chunk and the patch. cl =
            // 48 with a 40-byte patch copies 13 groups, 39 bytes.
            int dataLen = Math.min(cl / 3, patch.length / 3);
            System.arraycopy(patch, 0, data, measureStream(bais), dataLen * 3); // copy bytes

            int pos = measureStream(bais);
            // The CRC covers the 4-byte type plus the data. It is written big-endian right after
            // the data, at pos + cl.
            final int c = computeCrc(data, pos - 4, cl + 4);
            data[pos += cl] = (byte) ((c >>> 24) & 0xFF);
            data[++pos] = (byte) ((c >>> 16) & 0xFF);
            data[++pos] = (byte) ((c >>> 8) & 0xFF);
            data[++pos] = (byte) ((c >>> 0) & 0xFF);
        } catch (IOException ignored) {
        }
    }

    public static final int crcStep(int crc, int data) {
        // The & 0xff makes sign extension of a negative byte in data harmless.
        return crcTable[(crc ^ data) & 0xff] ^ (crc >>> 8);
    }

    /**
     * Starts from all ones and inverts at the end. On an index error the partial, uninverted value
     * is returned.
     */
    public static final int computeCrc(byte[] data, int off, int len) {
        int crc = 0xFFFFFFFF;
        try {
            for (int i = off; i < off + len; i++) {
                crc = crcStep(crc, data[i]);
            }
            crc = ~crc;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return crc;
    }

    /**
     * Right-aligns up to three digits of val in rgbBuffer; spriteX ends on the leading digit. 57
     * gives [1]=5, [2]=7, spriteX 1. 0 gives [2]=0, spriteX 2. Slots before spriteX keep old
     * values.
     */
    public static final void setCounterDigits(int val) {
        spriteY = 3;
        for (int i = 2; i >= 0; i--) {
            rgbBuffer[i] = (byte) (val % 10);
            spriteX=i;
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
                    InputStream is = gameCanvas.getClass()
                            .getResourceAsStream("/" + i + ".amr");
                    // At least 10000 bytes; for sound 0 this is 10118 + 2000 = 12118. A single
                    // read may fill less, leaving the tail zero.
                    data = new byte[Math.max(10000, curveTable[i] + 2000)];
                    is.read(data);
                } catch (Exception ignored) {
                }
                // Two load steps per sound, 20 in all.
                showLoadStep();

                try {
                    // A failure here leaves that slot null; later plays of it land in playSound's
                    // catch.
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

    public static final void playSound(int i, boolean loop) {
        if (!soundEnabled) {
            return;
        }
        try {
            // Sound 8 is not restarted within 300 ms of itself, sound 6 within 100 ms.
            if (i == 8)
                if (currentSound == i && System.currentTimeMillis() - lastSoundTime < 300) {
                    return;
                }
            if (i == 6)
                if (currentSound == i && System.currentTimeMillis() - lastSoundTime < 100) {
                    return;
                }
            // Only one sound plays at a time: the last one started is stopped first.
            sounds[currentSound].stop();
            sounds[i].play(1);
            currentSound = i;
            lastSoundTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void updateSoftKeys() {
        if (backdropImage == null) {
            loadLogo(false);
        }

        // Title menu: 4 labels from text 97. In game: 5 labels from text 96.
        if (!gameActive && !levelActive && !bonusActive) {
            menuMax = 4;
            menuBase = 97;
        } else {
            menuMax = 5;
            menuBase = 96;
        }

        lastScrollBase = menuCursor;
    }

    public static final void drawLogoMenu(Graphics g) {
        // The static screen is drawn once per repaintNeeded; only the 20-pixel strip at y 178 is
        // redrawn every frame.
        if (repaintNeeded) {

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
        g.fillRect(0, 178, 176, 20);

        // hudY 1..19 steps a 20-frame slide in direction frameCounter (+1 or -1). The old label
        // leaves while the new one enters 106 pixels behind it. With frameCounter 1 and hudY 10,
        // they sit at x 141 and 35.
        if (hudY > 0) {
            //Menu text scroll
            drawText(g, lastScrollBase + menuBase, 88
                            + frameCounter * hudY * 106 / 20,
                    196, 9, 0, 4);
            drawText(g, menuCursor + menuBase, 88
                            + frameCounter * hudY * 106 / 20 - frameCounter
                            * 106, 196, 9, 0, 4);
            //Menu left arrow
            int offset;
            // The arrow on the side of the slide bounces: offset rises 1..9, then goes 10, 9 ...
            // 1.
            if (frameCounter == 1) {
                if (hudY >= 10) {

                    offset = 20 - hudY;

                } else {

                    offset = hudY;

                }
            } else {
                offset = 0;
            }

            // One shared arrow image: the clip shows columns 23..45 on the left and 0..22 on the
            // right.
            g.setClip(9 - offset, 178, 23, 20);
            g.drawImage(arrowImage, -14 - offset, 178, 0);

            // right arrow
            if (frameCounter == -1) {
                if (hudY >= 10) {
                    offset = 20 - hudY;
                } else {
                    offset = hudY;
                }
            } else {
                offset = 0;
            }

            g.setClip(143 + offset, 178, 23, 20);
            g.drawImage(arrowImage, 143 + offset, 178, 0);

            hudY++;
            // At 20 the slide ends and the old label catches up with the cursor.
            if (hudY >= 20) {
                hudY = 0;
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

    public static final void drawStatusBar(Graphics g, int l, int r) {
        resetClip(g);
        g.setColor(0x555555);
        g.fillRect(0, 195, 176, 13);
        if (l > 0) {
            drawText(g, l, 3, 196, 0, 0, 0);
        }
        if (r > 0) {
            drawText(g, r, 172, 196, 2, 0, 0);
        }
    }

    public static final void drawTopBar(Graphics g, int c) {
        resetClip(g);
        g.setColor(0x555555);
        g.fillRect(0, 0, 176, 13);
        drawText(g, c, 88, 1, 1, 0, 0);
    }

    public static final void drawScreenFrame(Graphics g, int color) {
        resetClip(g);
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0);
        // Dark lines under the 13-pixel top bar and above the 13-pixel status bar at y 195.
        g.drawLine(0, 13, 176, 13);
        g.drawLine(0, 194, 176, 194);
    }

    public static final void drawMainMenu(Graphics g) {
        if (repaintNeeded) {

            drawScreenFrame(g, 0x3A3AD8);
            drawTopBar(g, 100);
            drawStatusBar(g, 0, 113);

            int y = 82;
            System.out.println(y);
            // Ids 134, 133, 132 go upward at y 82, 71, 60, so they read 132..134 from the top.
            for (int i = 0; i < 3; i++) {
                drawText(g, 134 - i, 88, y, 9, 0, 0);
                y -= 11;
            }
            y = 88;
            System.out.println(y);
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
            // A full redraw fills and labels both items. Afterwards dirty is false, so selection
            // changes only redraw outlines.
            dirty = true;

            drawMenuItem(g, 0, selectedOption == 0);
            drawMenuItem(g, 1, selectedOption == 1);
            repaintNeeded = false;
        } else {

            // blocked marks a pending selection change: the old item loses its outline, the new
            // one gains it.
            if (blocked) {
                if (!dirty) {
                    drawMenuItem(g, prevOption, false);
                }
                drawMenuItem(g, selectedOption, true);
                blocked = false;
                prevOption = selectedOption;
            }
        }
        dirty = false;
    }

    public static final void drawMenuItem(Graphics g, int index,
                                           boolean inverse) {
        // The unselected outline is drawn in the fill color, which erases a previous highlight.
        int color = inverse ? 0 : 0x3A3AD8;
        int y;
        int title, state;

        if (index == 0) {
            y = 82;

            title = 108;
            state = 109;
            if (!soundEnabled) {
                // Text 109 when the option is on, 110 when off. Item 1 follows hidden.
                state++;
            }
        } else {
            y = 115;
            title = 112;
            state = 109;
            if (!hidden) {
                state++;
            }
        }

        if (dirty) {
            resetClip(g);
            g.setColor(0x3A3AD8);
            // Fill is 167 x 16 and the outline 166 x 15, so the outline stays inside the filled
            // area.
            g.fillRoundRect(5, y - 2, 167, 16, 6, 6);
            drawText(g, title, 8, y, 0, 0, 0);
            drawText(g, state, 167, y, 2, 0, 0);
        }

        resetClip(g);
        g.setColor(color);
        g.drawRoundRect(5, y - 2, 166, 15, 6, 6);
    }

    public static final void initState() {

        lineCount = 14;
        columns = 5;
        panelWidth = 158;
        panelHeight = 154;

        headerHeight = 27;

        hintIndex = 25;

        backColor = 0x3569AC;
        animPhase = 0;

        bgColor = 0x22228D;
        scrollOffset = 0;

        centered = true;
        dialogDone = true;
        cornerRadius = 0;

        dialogLines = getTextPages(0);
        dirty = true;

        // Both buffers are made once at the current panel size; a later change to panelWidth or
        // panelHeight does not resize them.
        if (backBuffer == null) {
            backBuffer = Image.createImage(panelWidth, panelHeight);
            backGraphics = backBuffer.getGraphics();
        }
        if (cursorImage == null) {
            cursorImage = Image.createImage(7, panelHeight);
            drawPanelFrame(cursorImage.getGraphics());
        }
    }

    public static final void drawGameScreen(Graphics g) {

        updateScroll();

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

    public static final void drawPrompt(Graphics g, boolean yesno) {

        resetClip(g);

        int text = yesno ? 118 : 119;
        int dialogHeight = 34;
        // Half-width of the box: half the text width plus 10, centered on x 88. Text width 100
        // gives a box from 28 to 148.
        int dialogWidth = (measureText(text) >> 1) + 10;

        g.setColor(0xD37802);
        g.fillRoundRect(88 - dialogWidth,
                87, dialogWidth << 1, dialogHeight, 12, 12);
        g.setColor(0x7A4B0F);
        g.drawRoundRect(88 - dialogWidth,
                87, dialogWidth << 1, dialogHeight, 9, 9);

        drawText(g, text, 88, 104, 5, 0, 0);

    }

    public static final void loadLogo(boolean logoOnly) {
        try {
            DataInputStream dis = openResource("logo");

            dis.readInt();
            // Same table layout that readOffsetTable reads.
            final int[] offsets = new int[dis.readUnsignedShort() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dis.readInt();
            }

            if (logoOnly) {
                backdropImage = readImage(dis, offsets[0], offsets[1]);
            } else {
                // Moves from the end of entry 0 to the start of entry 1; images are read in stream
                // order.
                dis.skip(offsets[1] - offsets[0]);
                backdropImage = readImage(dis, offsets[1], offsets[2]);
                bgImage = readImage(dis, offsets[2], offsets[3]);
            }

            // Arrow and overlay images load only once; the logo images reload on every call.
            if (arrowImage == null) {
                if (logoOnly) {
                    // Moves from the end of entry 1 to the start of entry 3.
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

}

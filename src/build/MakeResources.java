// Writes every resource file the game loads (font, texts, sounds, sprite tables, level data and
// placeholder art) into the folder given as the first argument, in the layouts GameCanvas reads.
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * main fills out with every resource in turn, each writer passing its bytes through write();
 * font() fills the glyph tables that texts() then uses to encode and measure each text.
 */
public class MakeResources {
    /**
     * One resource's byte writer; write() runs it into memory and saves the result, and bundle()
     * returns one.
     */
    interface Body {
        void write(DataOutputStream d) throws IOException;
    }

    // Glyph bands: a line of labels, then 7 rows; each glyph is a 5-column field, '#' drawn.
    static final String FONT = """
            0     1     2     3     4     5     6     7     8     9
            .###. .#... .###. ##### ...#. ##### ..##. ##### .###. .###.
            #...# ##... #...# ...#. ..##. #.... .#... ....# #...# #...#
            #..## .#... ....# ..#.. .#.#. ####. #.... ...#. #...# #...#
            #.#.# .#... ...#. ...#. #..#. ....# ####. ..#.. .###. .####
            ##..# .#... ..#.. ....# ##### ....# #...# .#... #...# ....#
            #...# .#... .#... #...# ...#. #...# #...# .#... #...# ...#.
            .###. ###.. ##### .###. ...#. .###. .###. .#... .###. .##..
            A     B     C     D     E     F     G     H     I     J     K     L     M
            .###. ####. .###. ###.. ##### ##### .###. #...# ###.. ..### #...# #.... #...#
            #...# #...# #...# #..#. #.... #.... #...# #...# .#... ...#. #..#. #.... ##.##
            #...# #...# #.... #...# #.... #.... #.... #...# .#... ...#. #.#.. #.... #.#.#
            ##### ####. #.... #...# ####. ####. #.### ##### .#... ...#. ##... #.... #.#.#
            #...# #...# #.... #...# #.... #.... #...# #...# .#... ...#. #.#.. #.... #...#
            #...# #...# #...# #..#. #.... #.... #...# #...# .#... #..#. #..#. #.... #...#
            #...# ####. .###. ###.. ##### #.... .#### #...# ###.. .##.. #...# ##### #...#
            N     O     P     Q     R     S     T     U     V     W     X     Y     Z
            #...# .###. ####. .###. ####. .#### ##### #...# #...# #...# #...# #...# #####
            #...# #...# #...# #...# #...# #.... ..#.. #...# #...# #...# #...# #...# ....#
            ##..# #...# #...# #...# #...# #.... ..#.. #...# #...# #...# .#.#. .#.#. ...#.
            #.#.# #...# ####. #...# ####. .###. ..#.. #...# #...# #.#.# ..#.. ..#.. ..#..
            #..## #...# #.... #.#.# #.#.. ....# ..#.. #...# #...# #.#.# .#.#. ..#.. .#...
            #...# #...# #.... #..#. #..#. ....# ..#.. #...# .#.#. #.#.# #...# ..#.. #....
            #...# .###. #.... .##.# #...# ####. ..#.. .###. ..#.. .#.#. #...# ..#.. #####
            -     /     !     ?     '     ,     (     )     .     :
            ..... ..... #.... .###. #.... ..... .#... #.... ..... .....
            ..... ....# #.... #...# #.... ..... #.... .#... ..... .....
            ..... ...#. #.... ....# ..... ..... #.... .#... ..... #....
            ###.. ..#.. #.... ...#. ..... ..... #.... .#... ..... .....
            ..... .#... #.... ..#.. ..... ..... #.... .#... ..... .....
            ..... #.... ..... ..... ..... .#... #.... .#... ..... #....
            ..... ..... #.... ..#.. ..... #.... .#... #.... #.... .....
            """;
    /**
     * GLYPHS sizes each per-glyph table and is the first byte of f0.def, so indices run 0 to 113;
     * SPACE is the width of ' ' and of any index without a glyph.
     */
    static final int GLYPHS = 114, HEIGHT = 7, SPACE = 3;
    /**
     * Atlas column, band top row and ink width per glyph index, filled by font() and read back by
     * width().
     */
    static final byte[] cellX = new byte[GLYPHS], cellY = new byte[GLYPHS], widths = new byte[GLYPHS];
    static final Map<Character, Integer> glyphOf = new HashMap<>();
    static Path out;

    /**
     * font() must come before texts(), which encodes and measures characters through glyphOf and
     * widths and would otherwise find no glyphs. The ten sound files 0.amr to 9.amr all get the
     * same WAV bytes.
     */
    public static void main(String[] args) throws IOException {
        out = Path.of(args[0]);
        Files.createDirectories(out);
        font();
        texts();
        for (int i = 0; i < 10; i++) {
            write(i + ".amr", MakeResources::silentWav);
        }
        write("c1", MakeResources::frames);
        write("c2", MakeResources::frames);
        write("wl", MakeResources::spriteLists);
        write("0.dat", MakeResources::picture);
        write("d", MakeResources::fightData);
        write("sp", MakeResources::scripts);
        write("cd", MakeResources::roadData);
        write("logo", bundle(blank(176, 208, 0x101830), blank(176, 115, 0x182848), blank(158, 40, 0x402818),
                blank(46, 20, 0x303060), blank(28, 6, 0x204070)));
        write("fons", bundle(blank(176, 208, 0x203020), blank(176, 208, 0x302020), blank(176, 208, 0x202038),
                blank(176, 208, 0x303018), blank(176, 208, 0x182830), blank(176, 208, 0x301830),
                blank(176, 208, 0x282828)));
        write("p2", bundle(blank(36, 26, 0x202020), blank(176, 45, 0x203858)));
        write("a1.png", d -> d.write(blank(12, 12, 0xA02020)));
        write("a2.png", d -> d.write(blank(40, 30, 0x405020)));
    }

    /**
     * The body is written wholly into memory first, so one that throws leaves no file.
     */
    static void write(String name, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        Files.write(out.resolve(name), bytes.toByteArray());
    }

    // ---- font: f0.png atlas laid out like FONT, f0.def tables ----

    static void font() throws IOException {
        // split drops the trailing empty line, leaving four bands of 8 lines, 32 in all, so atlasH
        // is 32; the widest rows, 13 glyphs at 77 characters, make atlasW 78.
        String[] lines = FONT.split("\n");
        int atlasW = 0, atlasH = lines.length / 8 * 8;
        for (String line : lines) {
            atlasW = Math.max(atlasW, line.length() + 1);
        }
        // A PNG row is a filter byte, left 0 for none, then 8 pixels per byte: 78 pixels need 10
        // bytes, so stride is 11.
        int stride = (atlasW + 7) / 8 + 1;
        byte[] rows = new byte[stride * atlasH];
        // Indices without a glyph point at the blank cell right of the digits.
        for (int i = 0; i < GLYPHS; i++) {
            cellX[i] = 60;
            widths[i] = SPACE;
        }
        // Other punctuation takes indices from 36 in label order, '-' 36 through ')' 43, while
        // digits keep 0 to 9, letters 10 to 35, and '.' and ':' the fixed 111 and 113.
        int next = 36;
        for (int band = 0; band * 8 < lines.length; band++) {
            String labels = lines[band * 8];
            // Labels are 6 columns apart, a 5-column field plus a gap, so a label's column is also
            // its glyph's left edge in the atlas.
            for (int x = 0; x < labels.length(); x += 6) {
                char c = labels.charAt(x);
                int g = c >= '0' && c <= '9' ? c - '0' : c >= 'A' && c <= 'Z' ? c - 'A' + 10
                        : c == '.' ? 111 : c == ':' ? 113 : next++;
                glyphOf.put(c, g);
                int w = 0;
                for (int r = 0; r < HEIGHT; r++) {
                    String row = lines[band * 8 + 1 + r];
                    for (int k = 0; k < 5; k++) {
                        // Each '#' sets its pixel bit, leftmost pixel in the top bit, past the
                        // row's filter byte; the width is the last inked column plus one, so '.'
                        // is 1 wide and 'O' 5.
                        if (row.charAt(x + k) == '#') {
                            int px = x + k, py = band * 8 + r;
                            rows[py * stride + 1 + px / 8] |= 0x80 >> (px % 8);
                            w = Math.max(w, k + 1);
                        }
                    }
                }
                cellX[g] = (byte) x;
                cellY[g] = (byte) (band * 8);
                widths[g] = (byte) w;
            }
        }
        // The tRNS chunk makes entry 0 transparent, so only set bits draw, in the second colour.
        // png() pads the file to exactly 751 bytes when it can; anything larger stops the build
        // here.
        byte[] png = png(atlasW, atlasH, new int[] {0, 0xFFF0B0}, true, rows, 751);
        if (png.length > 751) {
            throw new IllegalStateException("f0.png is " + png.length + " bytes");
        }
        write("f0.png", d -> d.write(png));
        // Layout: count, then the x, y and width tables of 114 bytes each, then height, space
        // width and a closing 0.
        write("f0.def", d -> {
            d.writeByte(GLYPHS);
            d.write(cellX);
            d.write(cellY);
            d.write(widths);
            d.writeByte(HEIGHT);
            d.writeByte(SPACE);
            d.writeByte(0);
        });
    }

    // ---- texts ----

    static final String HELP = String.join("\n",
            "MENUS",
            "LEFT RIGHT: MENU ITEMS",
            "UP DOWN: OPTIONS",
            "SELECT: CHOOSE",
            "LEFT SOFT: OK / CHANGE",
            "RIGHT SOFT: BACK",
            "TEXTS",
            "UP DOWN: SCROLL",
            "SELECT: NEXT PAGE",
            "FIGHT STAGES",
            "LEFT RIGHT: WALK",
            "SELECT: ACT / STRIKE",
            "UP DOWN: CHOOSE HERO",
            "DRIVING STAGES",
            "LEFT RIGHT: STEER",
            "UP DOWN: SPEED",
            "SELECT: STRIKE",
            "IN PLAY",
            "LEFT SOFT: PAUSE / RESUME",
            "RIGHT SOFT: QUIT",
            "KEYS 2 7: SELECT",
            "KEYS 4 9: UP DOWN",
            "KEYS 3 8: LEFT RIGHT",
            "1 3 9 7 9 7: SKIP STAGE");

    /**
     * Every index from 0 to 134 gets a placeholder, then stage titles at 80 to 95, then the
     * specific strings; later assignments replace earlier ones.
     */
    static void texts() throws IOException {
        String[] t = new String[135];
        for (int i = 0; i < t.length; i++) {
            t[i] = "TEXT " + i;
        }
        for (int s = 0; s < 16; s++) {
            t[80 + s] = "STAGE " + s;
        }
        // Stage 0's intro has more lines than its 14-line panel, so that it scrolls.
        t[80] = String.join("\n", "STAGE 0", "", "PICK A HERO", "WALK RIGHT", "HOLD SELECT", "TO PUSH", "",
                "HINTS COME", "STEP BACK", "AT THE THIRD", "", "A WEAK HERO", "FAILS", "", "GOOD LUCK");
        t[0] = HELP;
        String[][] fixed = {
            {"1", "GOOD LUCK"}, {"2", "WELL DONE"}, {"3", "YOU FAILED"}, {"4", "NO HEROES LEFT"},
            {"5", "FOLLOW ME!"}, {"6", "STAND BACK!"}, {"7", "DRIVE TO THE CAMP"},
            {"96", "CONTINUE"}, {"97", "NEW GAME"}, {"98", "OPTIONS"}, {"99", "HELP"}, {"100", "ABOUT"},
            {"101", "EXIT"}, {"102", "FIGHT ON FOOT,"}, {"103", "DRIVE ON ROADS"}, {"104", "TO THE END"},
            {"105", "TEXTS AND ART"}, {"106", "ARE PLACEHOLDERS"}, {"107", "(C) THE AUTHORS"},
            {"108", "SOUND"}, {"109", "ON"}, {"110", "OFF"}, {"111", "-"}, {"112", "CORPSES"},
            {"113", "BACK"}, {"114", "SELECT"}, {"115", "CHANGE"}, {"116", "START"}, {"117", "MISSION"},
            {"118", "LOADING"}, {"119", "PLEASE WAIT"}, {"120", "PAUSE"}, {"121", "RESUME"},
            {"122", "NEXT"}, {"123", "YOU WIN"}, {"124", "GAME OVER"}, {"125", "TRY AGAIN"},
            {"126", "IVAN"}, {"127", "MARIA"}, {"128", "OLEG"}, {"129", "NINA"}, {"130", "KM"},
            {"131", "THE END"}, {"132", "A JAVA ME GAME"}, {"133", "FOR MIDP 2.0"}, {"134", "NOKIA 176X208"},
        };
        for (String[] f : fixed) {
            t[Integer.parseInt(f[0])] = f[1];
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // offsets[i] to offsets[i + 1] bounds text i, offsets[0] staying 0; text 109, 'ON', takes
        // two bytes, the glyph indices 24 and 23.
        short[] offsets = new short[t.length + 1];
        for (int i = 0; i < t.length; i++) {
            for (String line : t[i].split("\n")) {
                // Lines are measured by width() against 150 pixels for the help at index 0 and 98
                // for all others; a wider line stops the build.
                if (width(line) > (i == 0 ? 150 : 98)) {
                    throw new IllegalStateException("text " + i + " too wide: " + line);
                }
            }
            for (char c : t[i].toCharArray()) {
                // Space and line break become bytes 0xFF and 0xFE, outside the glyph range 0 to
                // 113.
                data.write(c == ' ' ? -1 : c == '\n' ? -2 : glyph(c));
            }
            offsets[i + 1] = (short) data.size();
        }
        // t0 holds the offset count, 136, the offsets, the data length, then the encoded bytes.
        write("t0", d -> {
            d.writeShort(offsets.length);
            for (short o : offsets) {
                d.writeShort(o);
            }
            d.writeShort(data.size());
            data.writeTo(d);
        });
    }

    static int glyph(char c) {
        Integer g = glyphOf.get(c);
        if (g == null) {
            throw new IllegalStateException("no glyph for '" + c + "'");
        }
        return g;
    }

    /**
     * Each character adds its width plus a one-pixel gap, a space 4 in all, so 'OFF' measures 6 +
     * 6 + 6 = 18 including the trailing gap.
     */
    static int width(String s) {
        int w = 0;
        for (char c : s.toCharArray()) {
            w += (c == ' ' ? SPACE : widths[glyph(c)]) + 1;
        }
        return w;
    }

    // ---- sounds: 8 kHz 8-bit mono PCM WAV, 800 samples of silence ----

    static void silentWav(DataOutputStream d) throws IOException {
        // WAV fields are little-endian, hence the byte reversals before DataOutputStream's
        // big-endian writes. 36 + n is the RIFF size: 'WAVE', the 24-byte fmt chunk and the 8-byte
        // data header, plus n samples; 0x80 is the silent level of unsigned 8-bit PCM, and 800
        // samples at 8000 Hz last 0.1 s.
        int n = 800;
        d.writeBytes("RIFF");
        d.writeInt(Integer.reverseBytes(36 + n));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            d.writeByte(0x80);
        }
    }

    // ---- sprites: frame tables, sprite lists, the one picture ----

    static void frames(DataOutputStream d) throws IOException {
        int subs = 256, frames = 256;
        d.writeShort(subs);
        d.write(new byte[subs]);
        shorts(d, subs, 0);
        shorts(d, subs, 0);
        shorts(d, subs, 8);
        shorts(d, subs, 8);
        d.writeShort(frames);
        shorts(d, frames, 0);
        d.writeShort(2);
        d.writeShort(0);
        d.writeShort(-1);
        shorts(d, 4, 0);
    }

    static void shorts(DataOutputStream d, int count, int value) throws IOException {
        for (int i = 0; i < count; i++) {
            d.writeShort(value);
        }
    }

    static void spriteLists(DataOutputStream d) throws IOException {
        d.writeByte(0);
        for (int k = 0; k < 16; k++) {
            d.writeShort(k);
        }
        d.write(new byte[15]);
        d.write(new byte[8]);
        d.writeByte(1);
        d.writeByte(4);
        for (int k = 0; k < 31; k++) {
            d.writeByte(k);
        }
        for (int k = 0; k < 15; k++) {
            d.writeByte(2);
            d.writeByte(3);
        }
    }

    // A GIF without its signature: 8x8, 4 colours, index 0 at (0,0) as the transparent key, 1 elsewhere.
    static void picture(DataOutputStream d) throws IOException {
        // Logical screen 8 by 8, little-endian; 0x81 sets the global table flag with size field 1,
        // 2^(1+1) = 4 colours.
        d.write(new byte[] {8, 0, 8, 0, (byte) 0x81, 0, 0});
        for (int rgb : new int[] {0xFF00FF, 0xE0C040, 0, 0}) {
            d.writeByte(rgb >> 16);
            d.writeByte(rgb >> 8);
            d.writeByte(rgb);
        }
        // Image descriptor at 0,0, 8 by 8, no local table; LZW minimum code size 2 makes clear 4,
        // end 5 and codes 3 bits wide.
        d.write(new byte[] {0x2C, 0, 0, 0, 0, 8, 0, 8, 0, 0, 2});
        ByteArrayOutputStream lzw = new ByteArrayOutputStream();
        int bits = 0, count = 0;
        // Each pass sends clear and two pixels, so the decoder's table only grows to code 6 and 3
        // bits always suffice; 32 passes cover the 64 pixels, and i == 64 sends end.
        for (int i = 0; i <= 64; i += 2) {
            int[] codes = i == 64 ? new int[] {5} : new int[] {4, i == 0 ? 0 : 1, 1};
            for (int code : codes) {
                // Codes are packed low bit first, whole bytes leaving as soon as 8 bits gather: 97
                // codes of 3 bits are 291 bits, 36 bytes here and 3 bits flushed below, 37 bytes
                // in one sub-block.
                bits |= code << count;
                count += 3;
                while (count >= 8) {
                    lzw.write(bits);
                    bits >>= 8;
                    count -= 8;
                }
            }
        }
        if (count > 0) {
            lzw.write(bits);
        }
        d.writeByte(lzw.size());
        lzw.writeTo(d);
        d.writeByte(0);
        d.writeByte(0x3B);
    }

    // ---- fight data: d and sp ----

    static void fightData(DataOutputStream d) throws IOException {
        d.write(new byte[32]);
        // Stage 12's triangles: the hero is caught past x 60, 90 and 130 (the second x) as they turn.
        for (int v : new int[] {40, 60, 80, 60, 150, 150, 70, 90, 110, 60, 150, 150, 100, 130, 160, 60, 150, 150,
                60, 80, 100, 90, 70, 150, 150, 170, 190, 170}) {
            d.writeShort(v);
        }
        for (int k = 0; k <= 8; k++) {
            d.writeByte(k);
        }
        for (int k = 0; k < 8; k++) {
            d.writeByte(20);
        }
        for (int k = 0; k <= 8; k++) {
            d.writeByte(4 * k);
        }
        for (int k = 0; k < 8; k++) {
            d.writeShort(150);
            d.writeShort(20);
        }
    }

    static void scripts(DataOutputStream d) throws IOException {
        // The 34 shorts, 0, 4, ... 128 and then 130, bound 33 byte runs: 32 four-byte runs and a
        // last two-byte run at 128, so 130 is the total of bytes written after them.
        d.writeByte(34);
        for (int k = 0; k <= 32; k++) {
            d.writeShort(4 * k);
        }
        d.writeShort(130);
        for (int k = 0; k < 32; k++) {
            d.write(new byte[] {5, 0, 6, 1});
        }
        d.write(new byte[] {7, 0});
    }

    // ---- driving data: cd ----

    static void roadData(DataOutputStream d) throws IOException {
        // Each of the first three runs is led by its own length: 16 bytes of pairs, then 8 bytes,
        // then 8 zero bytes.
        d.writeByte(16);
        for (int k = 0; k < 8; k++) {
            d.write(new byte[] {10, 20});
        }
        d.writeByte(8);
        for (int k = 0; k < 8; k++) {
            d.writeByte(10);
        }
        d.writeByte(8);
        d.write(new byte[8]);
        d.write(new byte[7 + 7 + 5]);
        for (int k = 0; k < 25; k++) {
            d.writeByte(4);
        }
        for (int k = 0; k < 7; k++) {
            d.writeInt(0xFF505050);
        }
        for (int k = 0; k < 7; k++) {
            d.writeInt(0xFF307030);
        }
    }

    // ---- images: bundles and palette PNGs ----

    static Body bundle(byte[]... entries) {
        // Header: total data size, entry count, then count + 1 offsets into the data, 0 and each
        // entry's running end; images of 100 and 60 bytes give 160, 2, 0, 100, 160. The entries
        // follow in argument order.
        return d -> {
            int total = 0;
            for (byte[] e : entries) {
                total += e.length;
            }
            d.writeInt(total);
            d.writeShort(entries.length);
            int offset = 0;
            d.writeInt(0);
            for (byte[] e : entries) {
                offset += e.length;
                d.writeInt(offset);
            }
            for (byte[] e : entries) {
                d.write(e);
            }
        };
    }

    /**
     * All-zero rows are filter 0 and pixel index 0 everywhere, so the image is the one colour; at
     * width 176 a row is 22 pixel bytes plus the filter byte. padTo 0 adds no tEXt.
     */
    static byte[] blank(int w, int h, int rgb) throws IOException {
        return png(w, h, new int[] {rgb}, false, new byte[((w + 7) / 8 + 1) * h], 0);
    }

    // A 1-bit palette PNG from filtered rows; PLTE follows IHDR. padTo > 0 pads with a tEXt chunk.
    static byte[] png(int w, int h, int[] palette, boolean clearZero, byte[] rows, int padTo) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(header);
        hd.writeInt(w);
        hd.writeInt(h);
        // Bit depth 1, colour type 3 (palette), then compression, filter and interlace all 0.
        hd.write(new byte[] {1, 3, 0, 0, 0});
        chunk(d, "IHDR", header.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            plte[3 * i] = (byte) (palette[i] >> 16);
            plte[3 * i + 1] = (byte) (palette[i] >> 8);
            plte[3 * i + 2] = (byte) palette[i];
        }
        chunk(d, "PLTE", plte);
        if (clearZero) {
            chunk(d, "tRNS", new byte[1]);
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // Closing the deflater finishes the zlib stream before its bytes are read; without it IDAT
        // would be incomplete.
        try (DeflaterOutputStream dz = new DeflaterOutputStream(z)) {
            dz.write(rows);
        }
        chunk(d, "IDAT", z.toByteArray());
        // 24 is the 12 bytes around tEXt's data plus the 12-byte IEND, so the file ends at exactly
        // padTo; 8 is the 7-byte keyword and its 0 separator. A 700-byte image so far gets 27
        // bytes of tEXt data and ends at 751.
        int pad = padTo - bytes.size() - 24;
        if (pad >= 8) {
            byte[] text = new byte[pad];
            System.arraycopy("Comment".getBytes(), 0, text, 0, 7);
            for (int i = 8; i < pad; i++) {
                text[i] = ' ';
            }
            chunk(d, "tEXt", text);
        }
        chunk(d, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers type and data, not the length; the cast keeps the 32-bit value getValue()
        // returns in a long.
        crc.update(type.getBytes());
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}

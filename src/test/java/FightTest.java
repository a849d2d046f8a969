/*
 * Plays stage 0 through the game's keys: picking a hero and walking, losing every try until the
 * game-over text and the title menu, and winning by pushing with hero 3 while stepping back behind
 * x 50 at the third hint, which saves stage 1. A last test loads a hand-built picture using a
 * colour index above 127.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.BeforeClass;
import org.junit.Test;

/** New game into stage 0, the first fight-mode stage, and that stage won and lost, through the game's keys. */
public class FightTest {
    /**
     * BeforeClass runs once, so all tests share one started phone; each game test begins its own
     * game with newGame.
     */
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void newGameShowsStageZerosIntroThenTheDialPicksAHeroWhoWalks() {
        Phone.newGame();
        assertEquals("three tries", 3, GameCanvas.triesLeft);
        scrollsDown();
        Phone.startStage();
        Phone.pickHero(1);
        // 13 is binary 1101: with hero 1 picked, bit 1 is clear and the other three bits stay set.
        assertEquals("the picked hero leaves the dial", 13, GameCanvas.unlockMask);
        assertEquals(100, GameCanvas.heroHealth);
        int x = GameCanvas.chainCount;
        Phone.hold(Phone.RIGHT, 500);
        assertTrue("right walks right", GameCanvas.chainCount > x);
        x = GameCanvas.chainCount;
        Phone.hold(Phone.LEFT, 300);
        assertTrue("left walks left", GameCanvas.chainCount < x);
    }

    @Test
    public void stageZeroPushedByAWeakHeroFailsAndIsTriedAgainUntilTheTriesRunOut() {
        Phone.newGame();
        for (int tries = 3; tries > 0; tries--) {
            Phone.startStage();
            Phone.pickHero(1);
            assertEquals("all four heroes offered on each try", 13, GameCanvas.unlockMask);
            // The push fails, and so does being past x 50 at the third hint.
            Phone.holdUntil(Phone.RIGHT, "the hero at the push", () -> GameCanvas.chainCount >= 86 || GameCanvas.gameState == 4);
            if (GameCanvas.gameState != 4) {
                Phone.holdUntil(Phone.SELECT, "the failure script", () -> GameCanvas.gameState == 4);
            }
            assertTrue(GameCanvas.active);
            assertSame(GameCanvas.failureScript, GameCanvas.currentScript);
            Phone.sleep(400);
            Phone.press(Phone.SELECT);
            // The last try skips the intro check, since the tries are then used up and the
            // game-over text follows instead.
            if (tries > 1) {
                Phone.waitFor("the intro again", () -> GameCanvas.gameState == 100);
                assertEquals(0, GameCanvas.stage);
                assertEquals("one try used", tries - 1, GameCanvas.triesLeft);
                scrollsDown();
            }
        }
        Phone.waitFor("the game-over text", () -> GameCanvas.gameState == 80);
        Phone.sleep(300);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        assertEquals("the title menu", 97, GameCanvas.menuBase);
    }

    @Test
    public void stageZeroPushedByTheStrongHeroBetweenTheHintsIsWonAndTheNextStageSaved() throws Exception {
        Phone.newGame();
        Phone.startStage();
        Phone.pickHero(3);
        // The 90-second limit ends the loop if the stage is never decided; the gameState assertion
        // below then fails.
        long end = System.currentTimeMillis() + 90000;
        while (GameCanvas.gameState == 0 && System.currentTimeMillis() < end) {
            // With animFrame 0 the hero walks to x 86 and holds select until animFrame reaches 2
            // or the state changes; otherwise it backs below x 50 and waits for animFrame 0 again.
            if (GameCanvas.animFrame == 0) {
                Phone.holdUntil(Phone.RIGHT, "the hero at the push", () -> GameCanvas.chainCount >= 86);
                Phone.holdUntil(Phone.SELECT, "the push", () -> GameCanvas.animFrame >= 2 || GameCanvas.gameState != 0);
            } else {
                // A hint shows, and the third brings danger past x 50: wait behind it for the cycle to end.
                if (GameCanvas.chainCount >= 50) {
                    Phone.holdUntil(Phone.LEFT, "the hero back", () -> GameCanvas.chainCount < 50);
                }
                Phone.waitFor("the hints over", () -> GameCanvas.animFrame == 0 || GameCanvas.gameState != 0);
            }
        }
        assertEquals("the success script", 5, GameCanvas.gameState);
        assertSame(GameCanvas.successScript, GameCanvas.currentScript);
        Phone.sleep(400);
        Phone.press(Phone.SELECT);
        Phone.waitFor("stage 1 intro", () -> GameCanvas.stage == 1 && GameCanvas.gameState == 100);
        assertEquals("the next stage saved", 1, Phone.savedStage());
    }

    @Test
    public void aPictureKeepsTheColoursPastIndex127OfItsTable() throws Exception {
        // 2x1 pixels of indexes 0 and 200 in a 256-colour table: LZW codes of 9 bits, clear 256, 0, 200, end 257.
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        // 0x87 sets the global table flag with size field 7, 2^8 = 256 entries of 3 bytes, 768 in
        // all; byte 600 is the red of entry 200, since 200 × 3 = 600.
        gif.write(new byte[] {2, 0, 1, 0, (byte) 0x87, 0, 0});
        byte[] table = new byte[768];
        table[600] = (byte) 0xF0;
        gif.write(table);
        // Image 2 by 1 at 0,0, minimum code size 8, then a 5-byte sub-block: four 9-bit codes are
        // 36 bits, rounded up to 5 bytes.
        gif.write(new byte[] {0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 8, 5});
        // Codes sit at bits 0, 9, 18 and 27; code 0 adds nothing, so only clear, 200 and end are
        // shifted in, and each loop step writes the next low byte.
        long codes = 256 | 200L << 18 | 257L << 27;
        for (int i = 0; i < 5; i++) {
            gif.write((int) (codes >> 8 * i));
        }
        gif.write(new byte[] {0, 0x3B});
        // The file goes into the root of the test classes' code source, the folder the path
        // /colours.dat below is named against.
        Files.write(Paths.get(FightTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("colours.dat"), gif.toByteArray());
        short[] picture = GameCanvas.loadGifPicture("/colours.dat", -1);
        // Index 200 is above 127, the largest value a signed Java byte holds, so this checks that
        // such an index still reaches its own table entry.
        assertEquals("colour 200, red", (short) 0xFF00, picture[3]);
    }

    /** The intro is longer than its panel: down scrolls it by a line. */
    private static void scrollsDown() {
        // After a 200 ms wait the intro must have lines below its panel, and one down press must
        // move exactly one line.
        Phone.sleep(200);
        assertTrue(GameCanvas.maxScrollLine > 0);
        int line = GameCanvas.scrollLine;
        Phone.press(Phone.DOWN);
        assertEquals(line + 1, GameCanvas.scrollLine);
    }
}

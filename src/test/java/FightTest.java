import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** New game into stage 0, the first fight-mode stage, and that stage won and lost, through the game's keys. */
public class FightTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void newGameShowsStageZerosIntroThenTheDialPicksAHeroWhoWalks() {
        newGame();
        assertEquals("three tries", 3, GameCanvas.countdown);
        scrollsDown();
        startStage();
        pickHero(1);
        assertEquals("the picked hero leaves the dial", 13, GameCanvas.unlockMask);
        assertEquals(100, GameCanvas.ammo2);
        int x = GameCanvas.chainCount;
        hold(Phone.RIGHT, 500);
        assertTrue("right walks right", GameCanvas.chainCount > x);
        x = GameCanvas.chainCount;
        hold(Phone.LEFT, 300);
        assertTrue("left walks left", GameCanvas.chainCount < x);
    }

    @Test
    public void stageZeroPushedByAWeakHeroFailsThenIsTriedAgain() {
        newGame();
        startStage();
        pickHero(1);
        walkToThePush();
        GameCanvas.instance.keyPressed(Phone.SELECT);
        Phone.waitFor("the failure script", () -> GameCanvas.gameState == 4);
        GameCanvas.instance.keyReleased(Phone.SELECT);
        assertTrue(GameCanvas.active);
        assertSame(GameCanvas.altScript, GameCanvas.currentScript);
        Phone.sleep(400);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the intro again", () -> GameCanvas.gameState == 100);
        assertEquals(0, GameCanvas.gameState2);
        assertEquals("one try used", 2, GameCanvas.countdown);
        scrollsDown();
        startStage();
        pickHero(0);
        assertEquals("all four heroes offered again", 14, GameCanvas.unlockMask);
    }

    @Test
    public void stageZeroPushedByTheStrongHeroBetweenTheHintsIsWonAndTheNextStageSaved() throws Exception {
        newGame();
        startStage();
        pickHero(3);
        long end = System.currentTimeMillis() + 90000;
        while (GameCanvas.gameState == 0 && System.currentTimeMillis() < end) {
            if (GameCanvas.animFrame == 0) {
                walkToThePush();
                GameCanvas.instance.keyPressed(Phone.SELECT);
                Phone.waitFor("the push", () -> GameCanvas.animFrame >= 2 || GameCanvas.gameState != 0);
                GameCanvas.instance.keyReleased(Phone.SELECT);
            } else {
                // A hint shows, and the third brings danger past x 50: wait behind it for the cycle to end.
                if (GameCanvas.chainCount >= 50) {
                    GameCanvas.instance.keyPressed(Phone.LEFT);
                    Phone.waitFor("the hero back", () -> GameCanvas.chainCount < 50);
                    GameCanvas.instance.keyReleased(Phone.LEFT);
                }
                Phone.waitFor("the hints over", () -> GameCanvas.animFrame == 0 || GameCanvas.gameState != 0);
            }
        }
        assertEquals("the success script", 5, GameCanvas.gameState);
        assertSame(GameCanvas.levelMap, GameCanvas.currentScript);
        Phone.sleep(400);
        Phone.press(Phone.SELECT);
        Phone.waitFor("stage 1 intro", () -> GameCanvas.gameState2 == 1 && GameCanvas.gameState == 100);
        RecordStore rs = RecordStore.openRecordStore("SG", false);
        assertEquals("the next stage saved", 1,
                new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt());
        rs.closeRecordStore();
    }

    /** From the menu, or from any intro or play with a hero, back to the menu; then New game. */
    private static void newGame() {
        if (GameCanvas.screenState != 8) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.waitFor("main menu", () -> GameCanvas.screenState == 8 && GameCanvas.nextState == 0);
        Phone.sleep(200);
        while (GameCanvas.menuCursor != 97 - GameCanvas.menuBase) {
            Phone.press(Phone.RIGHT);
            Phone.waitFor("the menu label", () -> GameCanvas.menuCursor == GameCanvas.lastScrollBase);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor("stage 0 intro", () -> GameCanvas.screenState == 10 && GameCanvas.gameState == 100);
        assertEquals(0, GameCanvas.gameState2);
    }

    /** The intro is longer than its panel: down scrolls it by a line. */
    private static void scrollsDown() {
        Phone.sleep(200);
        assertTrue(GameCanvas.delayCounter > 0);
        int line = GameCanvas.clipY;
        Phone.press(Phone.DOWN);
        assertEquals(line + 1, GameCanvas.clipY);
    }

    private static void startStage() {
        Phone.sleep(200);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the stage in play", () -> GameCanvas.gameState == 0 && !GameCanvas.busy);
    }

    /** Waits for the hero dial, moves down to the slot and confirms it. */
    private static void pickHero(int slot) {
        Phone.waitFor("the hero dial", () -> GameCanvas.frameIndex == 3);
        while (GameCanvas.menuIndex != slot) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor("the hero", () -> GameCanvas.heroType == slot && GameCanvas.frameIndex == 0);
    }

    private static void walkToThePush() {
        GameCanvas.instance.keyPressed(Phone.RIGHT);
        Phone.waitFor("the hero at the push", () -> GameCanvas.chainCount >= 86);
        GameCanvas.instance.keyReleased(Phone.RIGHT);
    }

    private static void hold(int key, long ms) {
        GameCanvas.instance.keyPressed(key);
        Phone.sleep(ms);
        GameCanvas.instance.keyReleased(key);
        Phone.sleep(100);
    }
}

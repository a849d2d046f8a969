/*
 * Starts the phone before each test, then checks the title menu's sliding labels and wrap-around,
 * the help text's line scrolling and key repeat, and the about screen, each leaving with the right
 * soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The main menu and the screens it leads to from the start: help and about. */
public class MenuTest {
    @Before
    public void atTheMainMenu() {
        Phone.start();
    }

    @Test
    public void labelsSlideBetweenItemsAndTheLeftSoftKeyChooses() {
        // 97 to 101 match the texts NEW GAME to EXIT that MakeResources writes, so menuMax 4 is
        // the last cursor position.
        assertEquals("the title menu starts at New game", 97, GameCanvas.menuBase);
        assertEquals(4, GameCanvas.menuMax);
        GameCanvas.instance.keyPressed(Phone.RIGHT);
        assertTrue("the label slides", GameCanvas.menuMoves > 0);
        GameCanvas.instance.keyPressed(Phone.LEFT);
        // The left key comes while the slide from 0 to 1 is still running, so it is dropped and
        // the cursor stays 1.
        assertEquals("keys wait for the slide", 1, GameCanvas.menuCursor);
        Phone.waitFor("slide end", () -> GameCanvas.menuMoves == 0 && GameCanvas.lastScrollBase == 1);
        Phone.press(Phone.LEFT);
        Phone.waitFor("slide end", () -> GameCanvas.menuMoves == 0);
        // Trace: 1, left to 0, left again wraps to 4; two rights then go 4, 0, 1, so the left soft
        // key opens item 1, options at screenState 12 minus one, 11.
        Phone.press(Phone.LEFT);
        assertEquals("left from the first item wraps to Exit", 4, GameCanvas.menuCursor);
        Phone.waitFor("slide end", () -> GameCanvas.menuMoves == 0);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("slide end", () -> GameCanvas.menuMoves == 0);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("slide end", () -> GameCanvas.menuMoves == 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("options", () -> GameCanvas.screenState == 11);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
    }

    @Test
    public void helpScrollsALineAtATimeAndRepeatsWhileHeld() {
        Phone.choose(2);
        Phone.waitFor("help", () -> GameCanvas.screenState == 12 && GameCanvas.dialogLines != null);
        assertTrue("the help is longer than its panel", GameCanvas.maxScrollLine > 0);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.scrollLine);
        // Held 1.5 s, down must move more than two lines, and 300 ms after release the line must
        // not have changed.
        Phone.hold(Phone.DOWN, 1500);
        int held = GameCanvas.scrollLine;
        assertTrue("a held key repeats", held > 2);
        Phone.sleep(300);
        assertEquals("the release stops it", held, GameCanvas.scrollLine);
        Phone.press(Phone.UP);
        assertEquals(held - 1, GameCanvas.scrollLine);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
    }

    @Test
    public void aboutGoesBackWithTheRightSoftKey() {
        Phone.choose(3);
        Phone.waitFor("about", () -> GameCanvas.screenState == 13);
        // Select on the about screen is expected to do nothing.
        Phone.press(Phone.SELECT);
        assertEquals(13, GameCanvas.screenState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
    }
}

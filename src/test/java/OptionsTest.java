/*
 * Opens the options screen with record stores kept in files, turns sound off with select and the
 * second option on with the left soft key, then leaves with the right soft key. It then restarts
 * and checks that both values come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void optionsToggleAreSavedOnLeavingAndReadAtTheNextStart() throws Exception {
        Phone.startWithStoredRecords();
        // Main menu item 1 leads to the options screen, which the test expects as screenState 11.
        Phone.choose(1);
        Phone.waitFor("options", () -> GameCanvas.screenState == 11);
        assertTrue(GameCanvas.soundEnabled);
        assertFalse(GameCanvas.keepCorpses);

        Phone.press(Phone.SELECT);
        assertFalse("select toggles the sound", GameCanvas.soundEnabled);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.optionIndex);
        // The left soft key is pressed only after prevOption has followed the index to 1.
        Phone.waitFor("outline moved", () -> GameCanvas.prevOption == 1);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("the left soft key toggles the second option", GameCanvas.keepCorpses);
        assertFalse(GameCanvas.soundEnabled);
        Phone.press(Phone.UP);
        assertEquals(0, GameCanvas.optionIndex);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();

        // restart() resets the static fields first, so only the stored values can bring these
        // settings back.
        Phone.restart();
        assertFalse("sound stays off", GameCanvas.soundEnabled);
        assertTrue("the second option keeps its value", GameCanvas.keepCorpses);
    }
}

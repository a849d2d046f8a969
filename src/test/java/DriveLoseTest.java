/*
 * Runs stage 3 to a loss three times with no key held: each try checks stage 3 and triesLeft
 * counting 3, 2, 1, then waits for gameState 4 with failureScript current. After the third loss it
 * expects gameState 80 with no repaint pending, no faults, and screenState 8 after the right soft
 * key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DriveLoseTest {
    @Test
    public void stageThreeLostShowsTheFailureScriptRetriesThenEndsTheGame() {
        Phone.start();
        Phone.reachStage(3);
        for (int tries = 3; tries > 0; tries--) {
            Phone.startStage();
            assertEquals(3, GameCanvas.stage);
            assertEquals(tries, GameCanvas.triesLeft);
            // Left alone, the car is overtaken by the faster chasing car once it is let loose.
            Phone.waitFor("the failure script", () -> GameCanvas.gameState == 4);
            assertSame(GameCanvas.failureScript, GameCanvas.currentScript);
            assertTrue(GameCanvas.active);
        }
        Phone.waitFor("the game-over text", () -> GameCanvas.gameState == 80 && !GameCanvas.repaintNeeded);
        assertTrue("no exception: " + Phone.faults, Phone.faults.isEmpty());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.screenState == 8);
    }
}

/*
 * Runs one new game through pause, quitting to the menu and Continue, then a finished stage: the
 * left soft key toggles gamePaused, Continue returns to the same stage and gameState still paused,
 * and a won stage is saved as 1 and resumed at its intro after another quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause, quit and Continue, and the stage-skip keys, from New game. */
public class FlowTest {
    @Test
    public void pauseQuitContinueAndTheStageSkipKeys() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.startStage();
        Phone.pickHero(0);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("the left soft key pauses", GameCanvas.gamePaused);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse("and resumes", GameCanvas.gamePaused);

        int playing = GameCanvas.gameState;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        // 96 is one below the title menu's 97 and matches the CONTINUE text MakeResources writes
        // at 96, so choose(0) below picks Continue.
        assertEquals("the menu offers Continue", 96, GameCanvas.menuBase);
        Phone.choose(0);
        Phone.waitFor("the game again", () -> GameCanvas.screenState == 10);
        Phone.sleep(300);
        assertEquals(0, GameCanvas.stage);
        assertEquals(playing, GameCanvas.gameState);
        assertTrue("Continue resumes paused", GameCanvas.gamePaused);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(GameCanvas.gamePaused);

        Phone.completeStage();
        Phone.waitFor("stage 1 intro", () -> GameCanvas.stage == 1 && GameCanvas.gameState == 100);
        assertEquals("the won stage is saved", 1, Phone.savedStage());

        Phone.sleep(300);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        Phone.choose(0);
        Phone.waitFor("stage 1 intro again", () -> GameCanvas.screenState == 10 && GameCanvas.gameState == 100);
        assertEquals(1, GameCanvas.stage);
    }
}

/*
 * Completes stage 0 with the stage-complete keys and restarts. It checks that Continue resumes at
 * stage 1, and that New game starts stage 0 and removes record store SG.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavedStageTest {
    @Test
    public void aNewStartContinuesAtTheSavedStageAndNewGameDeletesTheSave() throws Exception {
        Phone.startWithStoredRecords();
        // A new home folder holds no save, so menuBase is 97; with a save it drops to 96 and
        // Continue becomes item 0.
        assertEquals(97, GameCanvas.menuBase);
        Phone.newGame();
        Phone.startStage();
        Phone.pickHero(0);
        Phone.completeStage();
        Phone.waitFor("stage 1 intro", () -> GameCanvas.stage == 1 && GameCanvas.gameState == 100);

        Phone.restart();
        assertEquals("a saved stage offers Continue", 96, GameCanvas.menuBase);
        // The restart reset stage to 0; choosing Continue loads the saved 1.
        assertEquals(0, GameCanvas.stage);
        Phone.choose(0);
        Phone.waitFor("the saved stage's intro", () -> GameCanvas.screenState == 10 && GameCanvas.gameState == 100);
        assertEquals(1, GameCanvas.stage);

        Phone.sleep(300);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        // With Continue shown, New game is item 1, which is 97 - menuBase.
        Phone.choose(1);
        Phone.waitFor("stage 0 intro", () -> GameCanvas.screenState == 10 && GameCanvas.gameState == 100);
        assertEquals(0, GameCanvas.stage);
        assertEquals("New game deletes the save", -1, Phone.savedStage());
    }
}

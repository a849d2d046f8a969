/*
 * Starts stage 15, waits for gameState 79 with no repaint pending, checks the stage and that no
 * faults were recorded, then expects the right soft key to lead to the menu whose base is 97.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {
    @Test
    public void theLastStageEndsInTheClosingTextThenTheMenu() {
        Phone.start();
        Phone.reachStage(15);
        Phone.startStage();
        Phone.waitFor("the closing text", () -> GameCanvas.gameState == 79 && !GameCanvas.repaintNeeded);
        assertEquals(15, GameCanvas.stage);
        assertTrue("no exception: " + Phone.faults, Phone.faults.isEmpty());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        assertEquals(97, GameCanvas.menuBase);
    }
}

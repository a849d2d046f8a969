/*
 * Skips to stage 12 and walks the hero right past x 60 but short of 75. It then checks that the
 * triangles catch the hero, the stage fails, and no runtime exception is printed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrianglesTest {
    @Test
    public void stageTwelvesTrianglesCatchTheHeroPastTheLitOne() {
        Phone.start();
        Phone.reachStage(12);
        Phone.startStage();
        Phone.pickHero(0);
        // Waiting for frame 1 and then 0 starts the walk at the beginning of a cycle.
        Phone.waitFor("the first triangle", () -> GameCanvas.animFrame == 1);
        Phone.waitFor("the first triangle again", () -> GameCanvas.animFrame == 0);
        // Stopping on any change of gameState also releases the key if the hero is caught early.
        Phone.holdUntil(Phone.RIGHT, "the hero past x 60", () -> GameCanvas.chainCount >= 60 || GameCanvas.gameState != 0);
        assertTrue("short of the push at x 75", GameCanvas.chainCount < 75);
        Phone.waitFor("the hero caught", () -> GameCanvas.gameState == 7);
        Phone.waitFor("the failure script", () -> GameCanvas.gameState == 4);
        assertEquals(12, GameCanvas.stage);
        // The game's paint() prints runtime exceptions rather than throwing them, so only
        // Phone.faults shows them.
        assertTrue("no exception: " + Phone.faults, Phone.faults.isEmpty());
    }
}

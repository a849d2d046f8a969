/*
 * Drives stage 1 to its end by polling every 100 ms for up to 70 s, pressing up each time and
 * steering roadRightX into 168 to 208, then requires gameState 2, then 5 with successScript
 * current, then stage 2's intro at gameState 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DriveWinTest {
    @Test
    public void stageOneDrivenToItsEndShowsTheSuccessScriptThenTheNextIntro() {
        Phone.start();
        Phone.reachStage(1);
        Phone.startStage();
        assertEquals(1, GameCanvas.stage);

        // Full speed, keeping the road's right edge 80 to 120 px right of the car, clear of both lanes.
        int held = 0;
        long end = System.currentTimeMillis() + 70000;
        while (GameCanvas.gameState == 0 && System.currentTimeMillis() < end) {
            GameCanvas.instance.keyPressed(Phone.UP);
            int edge = GameCanvas.roadRightX;
            // Below 168 left is held, which moves the road edge right; above 208 right; in between
            // neither. Keys are pressed or released only when this choice changes, so a steering
            // key stays held across polls.
            int key = edge < 168 ? Phone.LEFT : edge > 208 ? Phone.RIGHT : 0;
            if (key != held) {
                if (held != 0) {
                    GameCanvas.instance.keyReleased(held);
                }
                if (key != 0) {
                    GameCanvas.instance.keyPressed(key);
                }
                held = key;
            }
            Phone.sleep(100);
        }
        GameCanvas.instance.keyReleased(Phone.UP);
        if (held != 0) {
            GameCanvas.instance.keyReleased(held);
        }
        assertTrue("the distance is reached in time (" + GameCanvas.trackPosition + ")", GameCanvas.gameState == 2);
        Phone.waitFor("the success script", () -> GameCanvas.gameState == 5);
        assertSame(GameCanvas.successScript, GameCanvas.currentScript);
        assertTrue(GameCanvas.active);
        Phone.waitFor("the intro of stage 2", () -> GameCanvas.stage == 2 && GameCanvas.gameState == 100);
        assertTrue("no exception: " + Phone.faults, Phone.faults.isEmpty());
    }
}

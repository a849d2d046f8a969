import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DriveTest {
    @Test
    public void stageOneRoadAndSpeedFollowTheKeys() {
        Phone.start();
        Phone.reachStage(1);
        Phone.startStage();
        assertEquals(1, GameCanvas.gameState2);

        int steer = GameCanvas.bonusPoints, edge = GameCanvas.playerY;
        Phone.hold(Phone.RIGHT, 200);
        assertTrue("steering right shifts the road left", GameCanvas.bonusPoints < steer && GameCanvas.playerY < edge);
        steer = GameCanvas.bonusPoints;
        edge = GameCanvas.playerY;
        Phone.hold(Phone.LEFT, 500);
        assertTrue("steering left shifts the road right", GameCanvas.bonusPoints > steer && GameCanvas.playerY > edge);

        int speed = GameCanvas.coins;
        Phone.hold(Phone.UP, 1000);
        assertTrue("up accelerates", GameCanvas.coins > speed);
        speed = GameCanvas.coins;
        Phone.hold(Phone.DOWN, 500);
        assertTrue("down brakes", GameCanvas.coins < speed);

        final int[] car = (int[]) GameCanvas.effectList.elementAt(0);
        final int row = car[3];
        Phone.waitFor("the traffic to move", () -> car[3] != row);
        Phone.waitFor("a bend", () -> GameCanvas.cameraRoadOffset != 0 && GameCanvas.offsetX != 0);

        // Paused, up at 40 whole units (16.16) away from the road's edges gains accelSteps[1], 6 units.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the pause", () -> GameCanvas.animFrozen);
        GameCanvas.comboCount = 0;
        GameCanvas.playerY = 176;
        GameCanvas.inputDir = -1;
        GameCanvas.coins = 40 << 16;
        GameCanvas.updateSpeed();
        assertEquals(46 << 16, GameCanvas.coins);
        assertTrue("no exception in play: " + Phone.faults, Phone.faults.isEmpty());
    }
}

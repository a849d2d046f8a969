/*
 * Checks stage 1's driving through GameCanvas fields: held steering keys move roadShift and
 * roadRightX together, up and down change playerSpeed, the traffic and the bend change over time,
 * and one direct updateSpeed call on set values gives an exact speed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DriveTest {
    @Test
    public void stageOneRoadAndSpeedFollowTheKeys() {
        Phone.start();
        Phone.reachStage(1);
        Phone.startStage();
        assertEquals(1, GameCanvas.stage);

        // Both snapshots are retaken after each check, so steering left is compared with where
        // steering right left the road.
        int steer = GameCanvas.roadShift, edge = GameCanvas.roadRightX;
        Phone.hold(Phone.RIGHT, 200);
        assertTrue("steering right shifts the road left", GameCanvas.roadShift < steer && GameCanvas.roadRightX < edge);
        steer = GameCanvas.roadShift;
        edge = GameCanvas.roadRightX;
        Phone.hold(Phone.LEFT, 500);
        assertTrue("steering left shifts the road right", GameCanvas.roadShift > steer && GameCanvas.roadRightX > edge);

        int speed = GameCanvas.playerSpeed;
        Phone.hold(Phone.UP, 1000);
        assertTrue("up accelerates", GameCanvas.playerSpeed > speed);
        speed = GameCanvas.playerSpeed;
        Phone.hold(Phone.DOWN, 500);
        assertTrue("down brakes", GameCanvas.playerSpeed < speed);

        // The lambda reads element 3 of this same array on each poll, so the wait ends when that
        // array is changed in place.
        final int[] car = (int[]) GameCanvas.vehicles.elementAt(0);
        final int row = car[3];
        Phone.waitFor("the traffic to move", () -> car[3] != row);
        Phone.waitFor("a bend", () -> GameCanvas.cameraRoadOffset != 0 && GameCanvas.offsetX != 0);

        // Paused, up at 40 whole units (16.16) away from the road's edges gains accelSteps[1], 6 units.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the pause", () -> GameCanvas.gamePaused);
        // The edges span the full 176 pixels so the car is far from both, and inputDir -1 is up;
        // 40 << 16 is 40 in 16.16 fixed point, so 46 << 16 is 40 + 6.
        GameCanvas.roadLeftX = 0;
        GameCanvas.roadRightX = 176;
        GameCanvas.inputDir = -1;
        GameCanvas.playerSpeed = 40 << 16;
        GameCanvas.updateSpeed();
        assertEquals(46 << 16, GameCanvas.playerSpeed);
        assertTrue("no exception in play: " + Phone.faults, Phone.faults.isEmpty());
    }
}

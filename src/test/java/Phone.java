import org.microemu.app.Headless;

/** Starts the real MIDlet headless in this JVM and plays it through the canvas's own key handling. */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet and waits for the main menu. */
    public static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "M"});
        waitFor("main menu", new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 8;
            }
        });
    }

    public static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screenState
                        + ", stage " + GameCanvas.gameState2 + ", sub-state " + GameCanvas.gameState + ")");
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, giving the game a few frames to take it. */
    public static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        sleep(150);
        GameCanvas.instance.keyReleased(keyCode);
        sleep(150);
    }
}

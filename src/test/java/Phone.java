import java.io.PrintStream;
import java.util.Vector;
import org.microemu.app.Headless;

/** Starts the real MIDlet headless in this JVM and plays it through the canvas's own key handling. */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Runtime exceptions the game printed: paint() catches them and prints their traces. */
    public static final Vector faults = new Vector();

    static {
        System.setErr(new PrintStream(System.err, true) {
            public void println(Object x) {
                if (x instanceof RuntimeException) {
                    faults.addElement(x);
                }
                super.println(x);
            }
        });
    }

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

    /** Waits for the intro of the stage, starts it with the left soft key and waits for play. */
    public static void startStage(final int stage) {
        waitFor("the intro of stage " + stage, new Condition() {
            public boolean holds() {
                return GameCanvas.gameState2 == stage && GameCanvas.gameState == 100 && !GameCanvas.repaintNeeded;
            }
        });
        press(LEFT_SOFT);
        waitFor("play in stage " + stage, new Condition() {
            public boolean holds() {
                return GameCanvas.gameState < 79 && !GameCanvas.busy;
            }
        });
    }

    /** Types the stage-complete key sequence 1 3 9 7 9 7. */
    public static void completeStage() {
        for (int key : new int[] {49, 51, 57, 55, 57, 55}) {
            press(key);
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

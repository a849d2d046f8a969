import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Headless;

/** Starts the real MIDlet headless in this JVM and plays it through the canvas's own key handling. */
public final class Phone {
    /**
     * Key codes as fed to keyPressed; digit keys use their character codes instead, as
     * completeStage does.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Runtime exceptions the game printed: paint() catches them and prints their traces. */
    public static final Vector faults = new Vector();

    static {
        // Throwable.printStackTrace prints the throwable itself through println(Object), so each
        // runtime trace the game prints adds one entry to faults.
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

    /**
     * Only start() reads this; the other starts always launch again.
     */
    private static boolean started;

    /** Starts the MIDlet once in this JVM, with record stores in memory, and waits for the main menu. */
    public static void start() {
        if (!started) {
            launch("memory");
        }
        waitForMenu();
    }

    /** Starts the MIDlet with record stores in files under a new home folder. */
    public static void startWithStoredRecords() throws Exception {
        // A new home folder each call means the file record stores start empty. It must be set
        // before launch.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        launch("file");
        waitForMenu();
    }

    /**
     * Starts the MIDlet again as a new start of the phone would: the game's static fields of plain
     * values are set back to their initial values first. The record stores in files are kept.
     */
    public static void restart() throws Exception {
        URL game = GameCanvas.class.getProtectionDomain().getCodeSource().getLocation();
        URL host = Headless.class.getProtectionDomain().getCodeSource().getLocation();
        // The null parent gives a second, separately initialised GameCanvas whose statics hold
        // their initial values. The host location lets its MIDP references resolve there.
        Class<?> fresh = Class.forName("GameCanvas", true, new URLClassLoader(new URL[] {game, host}, null));
        for (Field f : GameCanvas.class.getDeclaredFields()) {
            int m = f.getModifiers();
            // Only static primitives are reset: final ones never change, and object fields such as
            // instance keep their last values.
            if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType().isPrimitive()) {
                f.setAccessible(true);
                Field initial = fresh.getDeclaredField(f.getName());
                initial.setAccessible(true);
                f.set(null, initial.get(null));
            }
        }
        launch("file");
        waitForMenu();
    }

    private static void launch(String rms) {
        // Set before main, so a later start() does not launch a second time.
        started = true;
        // The system loader makes the MIDlet's GameCanvas the same class these tests read.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "M"});
    }

    public static void waitForMenu() {
        waitFor("main menu", () -> GameCanvas.screenState == 8 && GameCanvas.nextState == 0);
        sleep(200);
    }

    public static void waitFor(String what, Condition c) {
        // After 20 seconds this fails with the screen, stage and sub-state to show where play
        // stopped.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screenState
                        + ", stage " + GameCanvas.stage + ", sub-state " + GameCanvas.gameState + ")");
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

    /** Types the stage-complete key sequence 1 3 9 7 9 7. */
    public static void completeStage() {
        // Character codes of the digits 1 3 9 7 9 7.
        for (int key : new int[] {49, 51, 57, 55, 57, 55}) {
            press(key);
        }
    }

    /** Presses and releases a key, giving the game a few frames to take it. */
    public static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        // 150 ms after press and again after release lets the game take each edge on its own
        // frame.
        sleep(150);
        GameCanvas.instance.keyReleased(keyCode);
        sleep(150);
    }

    /** Holds a key down for the given time. */
    public static void hold(int keyCode, long ms) {
        GameCanvas.instance.keyPressed(keyCode);
        sleep(ms);
        GameCanvas.instance.keyReleased(keyCode);
        sleep(100);
    }

    /** Holds a key down until the condition holds. */
    public static void holdUntil(int keyCode, String what, Condition c) {
        GameCanvas.instance.keyPressed(keyCode);
        waitFor(what, c);
        GameCanvas.instance.keyReleased(keyCode);
    }

    /** Goes back to the main menu from a menu screen, an intro or play, and chooses New game. */
    public static void newGame() {
        // From play, an intro or a menu screen the right soft key goes back to the main menu.
        if (GameCanvas.screenState != 8) {
            press(RIGHT_SOFT);
        }
        waitForMenu();
        // menuBase is 97 without a save and 96 with one, so New game is item 0 or item 1 (after
        // Continue).
        choose(97 - GameCanvas.menuBase);
        waitFor("stage 0 intro", () -> GameCanvas.screenState == 10 && GameCanvas.gameState == 100);
    }

    /** Chooses New game and skips each stage before the given one with the key sequence, up to its intro. */
    public static void reachStage(int stage) {
        newGame();
        // Each pass skips one stage, so the loop ends on the intro of the given stage.
        while (GameCanvas.stage < stage) {
            startStage();
            completeStage();
        }
        waitFor("the intro of stage " + stage, () -> GameCanvas.gameState == 100);
    }

    /** Waits for a stage's intro, starts the stage with the left soft key and waits for play. */
    public static void startStage() {
        waitFor("a stage intro", () -> GameCanvas.gameState == 100 && !GameCanvas.repaintNeeded);
        press(LEFT_SOFT);
        waitFor("the stage in play", () -> GameCanvas.gameState < 79 && !GameCanvas.busy);
    }

    /** Waits for the hero dial, moves down to the slot and confirms it. */
    public static void pickHero(int slot) {
        waitFor("the hero dial", () -> GameCanvas.heroDialState == 3);
        while (GameCanvas.menuIndex != slot) {
            press(DOWN);
        }
        press(SELECT);
        waitFor("the hero", () -> GameCanvas.heroType == slot && GameCanvas.heroDialState == 0);
    }

    /** The stage in record store "SG", or -1 where there is none. */
    public static int savedStage() throws Exception {
        // MIDP gives null rather than an empty array when there are no record stores.
        if (!Arrays.asList(RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()).contains("SG")) {
            return -1;
        }
        RecordStore store = RecordStore.openRecordStore("SG", false);
        try {
            // The stage is the first int of record 1.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        } finally {
            store.closeRecordStore();
        }
    }

    /** Slides the main menu to the item with the given index and chooses it with select. */
    public static void choose(final int item) {
        // Only right is pressed, so an item left of the cursor is reached only if the menu wraps.
        while (GameCanvas.menuCursor != item) {
            press(RIGHT);
            // Presses made while the menu is still sliding would not move the cursor reliably, so
            // each slide is waited out.
            waitFor("menu slide", () -> GameCanvas.menuMoves == 0 && GameCanvas.lastScrollBase == GameCanvas.menuCursor);
        }
        press(SELECT);
    }
}

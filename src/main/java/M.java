import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class M extends MIDlet implements Runnable {
    public static M instance;

    /**
     * Stores this instance in the static field before constructing GameCanvas, so code run from its
     * constructor can reach the MIDlet through M.instance.
     */
    public M() {
        instance = this;
        new GameCanvas();
    }

    public final void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void run() {
        try {
            // Chooses the menu with Continue (base 96) when a stage is saved in "SG" and the title
            // menu (97) otherwise; this must be set before the loading steps that follow.
            if (GameCanvas.hasSaveRecord("SG")) {
                GameCanvas.savedStageFound = true;
                GameCanvas.menuBase = 96;
            } else {
                GameCanvas.menuBase = 97;
            }
            GameCanvas.loadSettings();
            GameCanvas.loadFontData();
            GameCanvas.loadTextData();
            GameCanvas.loadSounds();
            GameCanvas.showLoadStep();
            System.out.println(new StringBuffer().append("Game loaded ").append(GameCanvas.loadProgress).toString());
        } catch (Exception e) {
            System.out.println("LOADING ERROR!!!");
        }
    }

}

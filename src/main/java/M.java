import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class M extends MIDlet implements Runnable {
    public static M instance;

    /**
     * Stores this instance in the static field before constructing a, so code run from a's
     * constructor can reach the MIDlet through M.instance.
     */
    public M() {
        instance = this;
        new a();
    }

    public final void startApp() {
        Display.getDisplay(this).setCurrent(a.mainScreen);
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void run() {
        try {
            // Chooses variant 96 for an "SG" device and 97 otherwise; this must be set before the
            // loading steps that follow.
            if (a.a_6("SG")) {
                a.sgDevice = true;
                a.variant = 96;
            } else {
                a.variant = 97;
            }
            a.Y();
            a.M();
            a.w();
            a.V();
            a.X();
            System.out.println(new StringBuffer().append("Game loaded ").append(a.at).toString());
        } catch (Exception e) {
            System.out.println("LOADING ERROR!!!");
        }
    }

}

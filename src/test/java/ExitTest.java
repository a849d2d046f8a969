/*
 * Picks menu item 4 and passes once the emulator's current MIDlet is no longer M.instance.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Phone.start();
        Phone.choose(4);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != M.instance);
        assertNotSame(M.instance, MIDletBridge.getCurrentMIDlet());
    }
}

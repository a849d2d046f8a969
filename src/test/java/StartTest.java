/*
 * Checks the first start up to the main menu, and that readBytes fills its array from a stream
 * that returns fewer bytes than asked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheSplashThenLoadsIntoTheMainMenu() {
        Phone.start();
        assertEquals(28, GameCanvas.loadProgress);
        assertEquals(97, GameCanvas.menuBase);
    }

    @Test
    public void aResourceStreamThatGivesAByteAtATimeIsReadWhole() throws Exception {
        // Each read returns at most one byte, so readBytes must read three times to fill the
        // 3-byte array.
        ByteArrayInputStream trickle = new ByteArrayInputStream(new byte[] {1, 2, 3}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertArrayEquals(new byte[] {1, 2, 3}, GameCanvas.readBytes(new DataInputStream(trickle), 3));
    }
}

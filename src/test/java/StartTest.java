import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheSplashThenLoadsIntoTheMainMenu() {
        Phone.start();
        assertEquals(28, GameCanvas.loadProgress);
        assertEquals(97, GameCanvas.menuBase);
    }
}

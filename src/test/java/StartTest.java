/*
 * A fresh MIDlet shows the splash, state 5, within 5 seconds, then the title menu, state 6, within
 * 15.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLeadsToTitleMenu() {
        Phone.start();
        assertTrue("splash shown", Phone.waitFor(() -> GameMidlet.state == 5, 5000));
        assertTrue("title menu", Phone.waitFor(() -> GameMidlet.state == 6, 15000));
    }
}

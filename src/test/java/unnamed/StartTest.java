/*
 * Starts the MIDlet and checks that the intro reaches the title carousel, state 2, with
 * loadProgress at 33.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void introRunsIntoTheTitleCarousel() throws Exception {
        GameHarness.toTitle();
        assertEquals(2, GameScreen.state);
        assertEquals(33, GameScreen.loadProgress);
    }
}

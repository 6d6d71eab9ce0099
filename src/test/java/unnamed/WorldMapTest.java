package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The world map from the main menu: asked of the stand-in once, drawn in state 7, left with a key or a tap. */
public class WorldMapTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.startInWorld("mira", "1234");
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    static void openFromMenu() throws Exception {
        GameHarness.key(-7);
        GameHarness.press("mm", "g:worldmap");
        GameHarness.waitFor(() -> GameScreen.state == 7);
    }

    /** The colour SubGame draws at the screen point. */
    static int colourAt(int x, int y) throws Exception {
        // 240x320 is the screen the server's region points are laid out on.
        Image image = Image.createImage(240, 320);
        int[] rgb = new int[1];
        GameHarness.waitFor(() -> {
            SubGame.render(image.getGraphics());
            image.getRGB(rgb, 0, 1, x, y, 1, 1);
            return true;
        });
        // Masking drops alpha so the result compares with plain RGB values.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void theStandInsRegionsAreDrawnThePlayersMarkedAndKeyOrTapReturns() throws Exception {
        openFromMenu();
        assertNull(GameScreen.instance.getForm());
        // The server places map i at 70 + 100 * i, 200 - 80 * i: Деревня at (70, 200), Лес at
        // (170, 120).
        assertEquals(0xFF0000, colourAt(70, 200)); // Деревня, where the player is
        assertEquals(0xFFFF00, colourAt(170, 120)); // Лес
        GameHarness.key(-5);
        GameHarness.waitFor(() -> GameScreen.state == 4);

        byte[] received = SubGame.data;
        openFromMenu();
        assertTrue(GameScreen.instance.isReady());
        // Gives a second request time to be answered, so the assertSame below would see replaced
        // data.
        GameHarness.frames(10);
        assertSame(received, SubGame.data); // opened without asking again
        GameHarness.tap(120, 160);
        GameHarness.waitFor(() -> GameScreen.state == 4);
    }
}

/*
 * Opens entries of the title carousel: help is scrolled by keys and by dragging its scroll thumb;
 * the network choice is set and checked again after a restart; exit is cancelled, then confirmed
 * until the MIDlet quits. The carousel keeps its position between tests, so entry tracks it and is
 * reset to 0 when a restart builds a new carousel. Tests run in name order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import main.GameMidlet;

/** Title entries that need no server: help, network setting, exit (the last one quits). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleEntriesTest {
    /**
     * Carousel position reached so far; it starts at 0 and must follow every key(-2) that open
     * sends.
     */
    private static int entry;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.toTitle();
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    /** Moves the carousel from the current entry down to the given one and opens it. */
    private static void open(int target) throws Exception {
        // The count wraps after 9 entries; for example, going from entry 8 to entry 6 takes 7
        // presses: 8, 0, 1, ..., 6.
        for (; entry != target; entry = (entry + 1) % 9) {
            GameHarness.key(-2);
        }
        GameHarness.key(-5);
    }

    /** A short press: down and up within one frame (a form moves its selection each frame a key is held). */
    private static void tapKey(int code) throws Exception {
        GameHarness.display().keyPressed(code);
        GameHarness.display().keyReleased(code);
        GameHarness.frames(2);
    }

    private static int field(FormPanel form, String name) throws Exception {
        // Reflection reads private int fields of FormPanel; a renamed field fails with
        // NoSuchFieldException.
        java.lang.reflect.Field field = FormPanel.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(form);
    }

    private static FormPanel form() {
        return GameScreen.instance.activeForm;
    }

    @Test
    public void a_helpScrollsAndClosesToTheCarousel() throws Exception {
        open(6);
        GameHarness.waitFor(() -> form() != null && "help".equals(form().name));
        GameHarness.frames(2);
        // top is the first item's y before scrolling; moving down shifts it up, and moving up must
        // restore it exactly.
        int top = form().getItem(0).y;
        GameHarness.key(-2);
        GameHarness.waitFor(() -> form().getItem(0).y < top);
        GameHarness.key(-1);
        GameHarness.waitFor(() -> form().getItem(0).y == top);
        FormPanel help = form(); // the thumb drags the content by each step of the pointer
        // x lies 5 pixels inside the right edge; y is the thumb's middle, measured from innerY +
        // 4.
        int x = help.x + help.width - 5, y = help.innerY + 4 + field(help, "thumbOffset") + field(help, "thumbHeight") / 2;
        GameHarness.display().pointerPressed(x, y);
        GameHarness.frames(1);
        GameHarness.display().pointerDragged(x, y - 5);
        GameHarness.frames(1);
        GameHarness.display().pointerDragged(x, y - 10);
        GameHarness.frames(1);
        GameHarness.display().pointerReleased(x, y - 10);
        GameHarness.frames(1);
        // Two drags of 5 pixels move the first item 10 pixels above top.
        assertEquals(top - 10, form().getItem(0).y);
        GameHarness.key(-7);
        GameHarness.waitFor(() -> form() == null);
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void b_networkChoiceIsPreselectedAfterRestart() throws Exception {
        open(4);
        GameHarness.waitFor(() -> form() != null && "cm".equals(form().name));
        // Item "0" is preselected at first; a short press down selects "1", and fire sets netType
        // to 1.
        assertEquals("0", form().selected.name);
        tapKey(-2);
        assertEquals("1", form().selected.name);
        GameHarness.key(-5);
        GameHarness.waitFor(() -> GameScreen.instance.netType == 1);
        GameHarness.key(-7);
        GameHarness.waitFor(() -> form() == null);

        GameHarness.stop();
        GameHarness.startMidlet();
        GameHarness.toTitle();
        // The new carousel starts at its first entry, so the tracked position resets with it.
        entry = 0;
        assertEquals(1, GameScreen.instance.netType);
        open(4);
        GameHarness.waitFor(() -> form() != null && "cm".equals(form().name));
        assertEquals("1", form().selected.name);
        GameHarness.key(-7);
        GameHarness.waitFor(() -> form() == null);
    }

    @Test
    public void c_exitConfirmsThenOpensTheAddressAndQuits() throws Exception {
        open(8);
        // Entry 8 leads to state 9; -6 returns to the carousel and -7 goes on to state 10, still
        // without a platform request.
        GameHarness.waitFor(() -> GameScreen.state == 9);
        GameHarness.key(-6);
        GameHarness.waitFor(() -> GameScreen.state == 2);
        open(8);
        GameHarness.waitFor(() -> GameScreen.state == 9);
        GameHarness.key(-7);
        GameHarness.waitFor(() -> GameScreen.state == 10);
        assertTrue(GameHarness.platformRequests.isEmpty());
        // left soft key: the more-games address goes to the platform, then the MIDlet quits
        GameHarness.display().keyPressed(-6);
        GameHarness.display().keyReleased(-6);
        // Polls every 50 ms for up to 10 seconds until the current MIDlet is no longer the game.
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        assertEquals(1, GameHarness.platformRequests.size());
        assertTrue(GameHarness.platformRequests.get(0).startsWith("http://go.i139.cn/"));
    }
}

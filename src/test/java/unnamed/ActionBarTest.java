/*
 * Checks the key binding page against Commander.actionSlots: bindings saved there show in the
 * slots and on the page after a log out and a new entry, a reset brings back the defaults, and
 * bound quick actions act on their keys. The tests share one session started once for the class
 * and run in name order, so each starts from what the one before left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Binding skills and quick actions to the action bar (skillKey.xml), saved per role in RMS. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionBarTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.startInWorld("bar", "pass");
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    /**
     * Reads the action id bound at that bar and index; an emptied slot reads -1, as the second
     * test shows.
     */
    static byte slot(int bar, int index) {
        return Commander.getInstance().actionSlots[bar][index];
    }

    @Test
    public void a_aBoundSkillIsInItsSlotOnTheNextEnter() throws Exception {
        // Cell 2 goes into slot 0a and cell 57 into 17a; the assertions read 0a as bar 0, index 0
        // and 17a as bar 1, index 8, while slot 1 keeps its 71.
        GameHarness.bindSlots("2", "0a", "57", "17a");
        assertEquals(2, slot(0, 0));
        assertEquals(57, slot(1, 8));
        assertEquals(71, slot(0, 1));

        // Leaves through the main menu's exit to the logon page and logs on again, so the checks
        // below see the bindings after a fresh entry to the world.
        GameHarness.key(-7);
        GameHarness.press("mm", "g:exit:0");
        GameHarness.press("logon", "g:logon");
        GameHarness.press("ss", "n:");
        GameHarness.enterWorld();
        assertEquals(2, slot(0, 0));
        assertEquals(57, slot(1, 8));
        GameHarness.openBinding();
        assertEquals("2", ((KeyItem) GameHarness.shown().findItem("0a")).valueText);
        GameHarness.closeForms();
    }

    @Test
    public void b_defaultsRestoreTheDefaultsAfterASaveAndAnEmptyCellEmptiesASlot() throws Exception {
        GameHarness.openBinding();
        // Pressing $nm and then 1a puts an empty cell into slot 1a, which reads -1 after the save.
        GameHarness.pressItem("ssk", "$nm");
        GameHarness.pressItem("ssk", "1a");
        GameHarness.pressItem("ssk", "save");
        assertEquals(-1, slot(0, 1));
        // rbk resets the page; after a second save slots 0a, 1a and 17a hold 59, 71 and 63,
        // whatever was saved before.
        GameHarness.pressItem("ssk", "rbk");
        GameHarness.pressItem("ssk", "save");
        GameHarness.closeForms();
        assertEquals(59, slot(0, 0));
        assertEquals(71, slot(0, 1));
        assertEquals(63, slot(1, 8));
    }

    @Test
    public void c_heroIsAnsweredAndRestSitsThePlayerDownAndUp() throws Exception {
        GameHarness.bindSlots("53", "1a");
        GameHarness.key(50); // slot 1: Герой
        GameHarness.waitFor(() -> GameHarness.shown() != null && "hero".equals(GameHarness.shown().name) && GameScreen.instance.isReady());
        assertEquals(Commander.getInstance().name, GameHarness.shown().title);
        assertTrue(LogonTest.texts(GameHarness.shown()).contains("уровень " + Commander.getInstance().level));
        GameHarness.closeForms();

        GameHarness.key(54); // slot 5: Отдых
        GameHarness.waitFor(() -> Commander.getInstance().state == 9);
        GameHarness.closeForms();
        GameHarness.key(54); // rest has a 60 s cooldown: the player stays seated
        GameHarness.frames(20);
        assertEquals(9, Commander.getInstance().state);
        GameHarness.key(-1); // up: the exit page
        GameHarness.press("exm", "g:exit:3");
        GameHarness.waitFor(() -> Commander.getInstance().state == 0);
        GameHarness.closeForms();
    }
}

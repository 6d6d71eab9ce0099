/*
 * Learns skills on the "sk" tree page and checks the refusals for a locked skill and for running
 * out of points. The server's answer then sets the new levels. The second test binds skills to two
 * slot bars, casts, checks that cooldown timers refuse a second cast on either bar, and switches
 * bars by key, tap and drag. Tests run in name order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The skill tree (learning within points, maximum and conditions) and casting with cooldowns. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillsTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.startInWorld("mage", "pass");
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    static Actor.Skill skill(int id) {
        // getSkills is indexed by skill id.
        return Commander.getSkills()[id];
    }

    static void openTree() throws Exception {
        GameHarness.key(-7);
        GameHarness.press("mm", "g:sktr");
        GameHarness.waitFor(() -> GameHarness.shown() != null && "sk".equals(GameHarness.shown().name));
    }

    /** The last message GameScreen shows (text after its kind), or null. */
    static String lastMessage() {
        java.util.Vector messages = GameScreen.messages;
        // Fewer than two elements means no kind-and-text pair has been posted yet.
        return messages.size() < 2 ? null : (String) messages.elementAt(messages.size() - 1);
    }

    @Test
    public void a_aLockedSkillIsRefusedThenAPointUnlocksItAndTheStandInSetsTheNewLevel() throws Exception {
        openTree();
        // Skill 1 is refused until skill 0 has a level.
        GameHarness.pressItem("sk", "1");
        assertEquals("Плохие условия для обучения!", lastMessage());
        GameHarness.pressItem("sk", "0");
        // Key 42 on the selected skill 0 raises it to level 1 and unlocks skill 1.
        GameHarness.key(42);
        assertEquals(1, skill(0).level);
        assertTrue(skill(1).available);
        GameHarness.pressItem("sk", "1");
        GameHarness.pressItem("sk", "newsa");
        // The levels 3 and 1 come from the server after newsa, and all skill points are then
        // spent.
        GameHarness.waitFor(() -> skill(0).level == 3 && skill(1).level == 1);
        assertEquals(0, Commander.getInstance().skillPoints);
        assertEquals(3, GameHarness.standInRole("Герой").skillLevels[0]);

        GameHarness.pressItem("sk", "2");
        assertEquals("Отсутствие навыков баллов!", lastMessage());
        GameHarness.closeForms();
    }

    @Test
    public void b_anInstantSkillCastsAtOnceItsCooldownRefusesASecondCastOnEitherBarAndTheBarsSwitch() throws Exception {
        GameHarness.bindSlots("2", "0a", "2", "9a");
        GameHarness.key(49);
        long end = Commander.getInstance().actionTimers[0][0];
        // The cast's end time is more than 7000 ms ahead and is written to slot 0 of both bars and
        // to cooldownEnds[2].
        assertTrue(end > BaseCanvas.currentTime + 7000);
        assertEquals(end, Commander.getInstance().actionTimers[1][0]);
        assertEquals(end, Commander.cooldownEnds[2]);
        GameHarness.frames(5);
        GameHarness.key(49);
        // An unchanged end time shows the second cast was refused.
        assertEquals(end, Commander.getInstance().actionTimers[0][0]);
        GameHarness.key(48);
        // Key 48 switches to bar 1 and hides the bar; casting there is refused as well.
        GameHarness.waitFor(() -> Commander.getInstance().barIndex == 1 && !Commander.getInstance().barVisible);
        GameHarness.key(49);
        assertEquals(end, Commander.getInstance().actionTimers[1][0]);

        // A tap at (5, 310) switches back to bar 0, and a 10-pixel downward drag at x 100 switches
        // to bar 1 again.
        GameHarness.tap(5, 310);
        GameHarness.waitFor(() -> Commander.getInstance().barIndex == 0 && !Commander.getInstance().barVisible);
        GameHarness.display().pointerPressed(100, 300);
        GameHarness.display().pointerDragged(100, 310);
        GameHarness.display().pointerReleased(100, 310);
        GameHarness.waitFor(() -> Commander.getInstance().barIndex == 1 && !Commander.getInstance().barVisible);
    }
}

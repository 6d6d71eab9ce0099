/*
 * Invites player 1101 into a team from its menu and checks the captain flags and the team page
 * title. It then removes the member through its row on the member page and checks that the team is
 * gone. The start waits for unit 1101 so that it can be targeted and tapped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A team made by an invitation from a player's menu, its member menu and the stand-in's answers. */
public class TeamTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.startInWorld("petr", "1234");
        GameHarness.waitFor(() -> UnitManager.findUnit(1101) != null);
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    static void closeForms() throws Exception {
        // Presses stop after six, so a form that never closes cannot keep the loop going.
        for (int i = 0; i < 6 && GameScreen.instance.getForm() != null; i++) {
            GameHarness.key(-7);
        }
    }

    @Test
    public void invitedPlayerIsAMemberAndTheCaptainRemovesItThroughTheMemberMenu() throws Exception {
        Commander player = Commander.getInstance();
        GameHarness.key(-7);
        GameHarness.press("mm", "g:team");
        GameHarness.waitFor(() -> "msg".equals(GameHarness.shown().name));
        // The text sits three levels deep: shown page, panel, panel, then the label.
        assertEquals("Вы не в команде", ((FormBase) ((FormBase) GameHarness.shown().getItem(0)).getItem(0)).getItem(0).text);
        closeForms();

        Hero ally = (Hero) UnitManager.findUnit(1101);
        // Key 35 moves the target; up to 12 presses are allowed to reach the ally before its
        // screen position is tapped.
        for (int i = 0; i < 12 && UnitManager.target != ally; i++) {
            GameHarness.key(35);
        }
        GameHarness.tap(ally.screenX(), ally.screenY());
        GameHarness.press("lm", "r:A000001");
        GameHarness.waitFor(() -> player.findMember(1101) == ally);
        assertTrue(player.captain);
        assertFalse(ally.captain);
        closeForms();

        GameHarness.key(-7);
        GameHarness.press("mm", "g:team");
        GameHarness.waitFor(() -> GameScreen.instance.findForm("team") != null);
        assertEquals("Команда: вы капитан", GameScreen.instance.findForm("team").title);
        GameHarness.press("team", "g:team1");
        // The member page has no name, so a null name shows that it is open.
        GameHarness.waitFor(() -> GameHarness.shown().name == null);
        KeyItem row = (KeyItem) GameHarness.shown().getItem(0);
        // The row's command carries the member id 1101.
        assertEquals("r1:A000002:1101", row.command);
        GameHarness.tap(row.x + 2, row.y + 2);
        // The removal is awaited only after the second tap on the same row.
        GameHarness.tap(row.x + 2, row.y + 2);
        GameHarness.waitFor(() -> !player.hasAnyCompanion());
        assertNull(player.findMember(1101));
        assertFalse(player.captain);
        closeForms(); // the answer gives the keys back to the forms: they close
        assertNull(GameScreen.instance.getForm());
    }
}

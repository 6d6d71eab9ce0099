package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Attacking a hostile NPC until it is removed, being attacked, death and revive. */
public class CombatTest {
    @BeforeClass
    public static void enter() throws Exception {
        GameHarness.startInWorld("ivan", "1234");
        // The ghoul must be in view before the test, since it is selected by id later.
        GameHarness.waitFor(() -> UnitManager.findUnit(1105) != null);
    }

    @AfterClass
    public static void end() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void killTheWolfThenDieAndRevive() throws Exception {
        Commander player = Commander.getInstance();
        UnitsTest.select(1002);
        // Out of range: the player walks to the wolf and attacks on arrival, then again every 3 s.
        GameHarness.key(-5);
        // The player's health dropping below maximum shows the fight with the wolf is under way.
        GameHarness.waitFor(() -> player.health < player.maxHealth);
        // Attacked while a form is open: the warning, once until the game screen is idle again.
        GameHarness.key(-7);
        GameHarness.waitFor(() -> GameScreen.messages.contains("На вас напали!!!"));
        // The HUD stays hidden while the form is open.
        assertTrue(!GameScreen.hudShown);
        UnitsTest.closeForms();
        GameHarness.waitFor(() -> UnitManager.findUnit(1002) == null);
        // The wolf's kill gives 20 experience on this new role.
        assertEquals(20, player.experience);
        // This health is kept to prove the player was alive before the ghoul's hits.
        int health = player.health;
        // The ghoul hits 50 every 2 s: death opens the death page; reviving restores HP and state.
        UnitsTest.select(1105);
        Hero ghoul = UnitManager.target;
        // Fire attacks at most once every 3 s: pressed again until it hits.
        while (ghoul.health == ghoul.maxHealth) {
            GameHarness.key(-5);
            GameHarness.frames(5);
        }
        GameHarness.waitFor(() -> player.state == 2 && GameScreen.instance.findForm("death") != null);
        assertTrue(health > 0 && player.health == 0);
        GameHarness.press("death", "g:exit:1");
        // Reviving passes through state 3 before the world (state 4) comes back with the ghoul in
        // view.
        GameHarness.waitFor(() -> GameScreen.state == 3);
        GameHarness.waitFor(() -> GameScreen.state == 4 && UnitManager.findUnit(1105) != null);
        assertEquals(0, player.state);
        assertEquals(player.maxHealth, player.health);
        assertEquals(null, GameScreen.instance.findForm("death"));
    }
}

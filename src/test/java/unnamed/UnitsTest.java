package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in's units on their tiles, their changes and removal, targets and unit menus. */
public class UnitsTest {
    @BeforeClass
    public static void enter() throws Exception {
        GameHarness.startInWorld("ivan", "1234");
        // Waits for the avatar unit 1104 so that the tests start with the village's units loaded.
        GameHarness.waitFor(() -> UnitManager.findUnit(1104) != null);
    }

    @AfterClass
    public static void end() throws Exception {
        GameHarness.stop();
    }

    /** Presses '#' until the unit of that id is the target. */
    static void select(long id) throws Exception {
        // It presses at most 12 times, so a target that never comes up fails the assertion below
        // instead of looping forever.
        for (int i = 0; i < 12 && (UnitManager.target == null || UnitManager.target.id != id); i++) {
            GameHarness.key(35);
        }
        assertEquals(id, UnitManager.target.id);
    }

    /** Closes the forms on top with the right soft key until the game has the keys again. */
    static void closeForms() throws Exception {
        while (GameScreen.instance.getForm() != null) {
            GameHarness.key(-7);
        }
    }

    @Test
    public void addedUnitAppearsMovesIsSelectedAndGoes() throws Exception {
        assertEquals("Защитник деревни", ((Companion) UnitManager.findUnit(1101)).title);
        assertEquals(2, ((Monster) UnitManager.findUnit(1001)).label.length);
        select(1001);
        GameHarness.key(-6);
        // Row 1 makes the courier beside unit 1001 at first 2, second 7, which findAt takes as (7,
        // 2).
        GameHarness.press("npc", "r:C000002:1");
        GameHarness.waitFor(() -> UnitManager.findUnit(1199) != null);
        Unit courier = UnitManager.findUnit(1199);
        assertEquals(courier, UnitManager.findAt((short) 7, (short) 2));
        GameHarness.waitFor(() -> "npc".equals(GameHarness.shown().name));
        GameHarness.press("npc", "r:C000002:2");
        // Row 2 sends the courier to the player's tile plus one second. From the starting tile (6,
        // 3) that is first 6, second 4, read here as tileY 6 and tileX 4.
        GameHarness.waitFor(() -> courier.tileY == 6 && courier.tileX == 4);
        GameHarness.waitFor(() -> "npc".equals(GameHarness.shown().name));
        closeForms();
        select(1199);
        GameHarness.key(-6);
        GameHarness.press("npc", "r:C000002:3");
        // Row 3 removes the courier, and the client is expected to drop the target with it.
        GameHarness.waitFor(() -> UnitManager.findUnit(1199) == null);
        assertNull(UnitManager.target);
        closeForms();
    }

    @Test
    public void playerMenusFollowTheTeamAndTheirCommandsAreAnswered() throws Exception {
        // Each row gives a unit id and its menu's title: a player of the same team, one of another
        // team, and an avatar.
        String[][] menus = {{"1101", "Союзник"}, {"1102", "Игрок"}, {"1104", "Облик"}};
        for (String[] menu : menus) {
            select(Long.parseLong(menu[0]));
            Hero unit = UnitManager.target;
            GameHarness.tap(unit.screenX(), unit.screenY());
            GameHarness.waitFor(() -> GameScreen.instance.findForm("lm") != null);
            assertEquals(menu[1], GameScreen.instance.findForm("lm").title);
            GameHarness.press("lm", "r:4000010");
            GameHarness.waitFor(() -> GameScreen.instance.findForm("look") != null);
            assertEquals(unit.name, GameScreen.instance.findForm("look").title);
            assertEquals(1, ((Companion) unit).text.length);
            closeForms();
        }
    }

    @Test
    public void tappingAnObjectAsksTheStandIn() throws Exception {
        Hero chest = (Hero) UnitManager.findUnit(1103);
        GameHarness.tap(chest.screenX(), chest.screenY());
        GameHarness.waitFor(() -> GameScreen.instance.findForm("msg") != null);
        closeForms();
    }
}

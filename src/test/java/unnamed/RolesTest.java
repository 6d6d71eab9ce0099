/*
 * Creates roles for account olga on the role pages, checks that a name already used is refused,
 * deletes one role, then enters the world with the one left. After entry the player's fields are
 * compared with the server record from standInRole. The tests run in name order and share that
 * state: a leaves only Лера, b makes her first entry, and c leaves and comes back in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.GameServer;

/** Roles at the game stand-in: create (stats shown, a used name refused), delete, then enter the world. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RolesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.passport.addAccount("olga", "1234");
        GameHarness.toTitle();
        GameHarness.logOn("olga", "1234");
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    /** Creates a role of the first profession on the create page; returns the page shown then. */
    static String create(String name) throws Exception {
        GameHarness.press("role", "g:creatRole");
        GameHarness.type("sr", "name", name);
        GameHarness.press("sr", "r:01000002");
        // The page shown after the create page tells the result: "role" on success, "roleMsg" on a
        // refusal.
        GameHarness.waitFor(() -> GameHarness.shown() != null && !"sr".equals(GameHarness.shown().name));
        return GameHarness.shown().name;
    }

    @Test
    public void a_createdRolesAreListedAUsedNameIsRefusedAndDeletingRemovesOne() throws Exception {
        assertEquals("role", create("Лера"));
        assertNotNull(GameHarness.button("role", "r:01000006:Лера"));
        // The lower-case spelling is refused as taken, so names are compared without regard to
        // case.
        assertEquals("roleMsg", create("лера"));
        assertEquals("Имя лера уже занято!", GameHarness.shown().findItem("text").text);
        GameHarness.press("roleMsg", "g:creatRole");
        GameHarness.waitFor(() -> GameScreen.instance.findForm("sr") != null);
        // Two frames pass before mage's position is read for the taps.
        GameHarness.frames(2);
        FormPanel page = GameScreen.instance.findForm("sr");
        KeyItem mage = (KeyItem) page.findItem("p4");
        // The first tap only selects p4 and shows that profession's stats in s2 and s3; after the
        // name is typed, two more taps on it are needed before Ира is listed.
        GameHarness.tap(mage.x + 5, mage.y + 3);
        assertEquals(mage, page.selected);
        assertEquals("Интеллект: 10", ((KeyItem) page.findItem("s2")).text);
        assertEquals("Маг, жезл: магия стихий", ((KeyItem) page.findItem("s3")).text);
        GameHarness.type("sr", "name", "Ира");
        GameHarness.tap(mage.x + 5, mage.y + 3);
        GameHarness.tap(mage.x + 5, mage.y + 3);
        GameHarness.waitFor(() -> GameHarness.button("role", "r:01000006:Ира") != null);
        // The profession stored by the server, 4, matches item p4 and the 4 in the delete command
        // below.
        assertEquals(4, GameHarness.standInRole("Ира").profession);

        // A byte stored under createTable[4][7] lets the test see that deleting the profession-4
        // role removes that entry (loadBytes then returns null).
        TextRenderer.saveBytes(new byte[] {1}, GameData.createTable[4][7]);
        GameHarness.press("role", "r:01000006:Ира");
        GameHarness.press("roleInfo", "g:del:Ира:4");
        GameHarness.waitFor(() -> "role".equals(GameHarness.shown().name));
        assertNull(GameHarness.button("role", "r:01000006:Ира"));
        assertNull(GameHarness.standInRole("Ира"));
        assertNull(TextRenderer.loadBytes(GameData.createTable[4][7]));
        // Deleting Ира leaves Лера in place, and test b needs her.
        assertNotNull(GameHarness.standInRole("Лера"));
    }

    @Test
    public void b_theRoleEntersTheStandInsMapAtItsPlaceAfterTheOpeningScene() throws Exception {
        // enterWorld's result tells whether the opening scene was passed through; test c expects
        // false on the second entry.
        assertTrue("the first entry passes through the opening scene (state 8)", GameHarness.enterWorld());
        GameServer.Role role = GameHarness.standInRole("Лера");
        Commander player = Commander.getInstance();
        assertEquals("Лера", player.name);
        assertEquals(role.id, player.id);
        assertEquals(5, player.kind);
        // The server record's first and second become tileY and tileX.
        assertEquals(role.first, player.tileY);
        assertEquals(role.second, player.tileX);
        assertEquals(player, GameScreen.instance.player);
        assertEquals(12, WorldMap.mapWidth);
        assertEquals("В лес", WorldMap.objectNames[0]);
        assertEquals(4, Commander.getSkills().length);
        // NPCs 1001 and 1002 arrive after entry, so they are awaited rather than asserted at once.
        GameHarness.waitFor(() -> UnitManager.findUnit(1001) != null && UnitManager.findUnit(1002) != null);
        assertNull(GameScreen.instance.getForm());
    }

    @Test
    public void c_theSecondEntryGoesStraightToTheWorld() throws Exception {
        GameHarness.key(-7);
        // exit:0 in the mm menu leads back to the logon form, from which the same account logs on
        // again.
        GameHarness.press("mm", "g:exit:0");
        GameHarness.press("logon", "g:logon");
        GameHarness.press("ss", "n:");
        assertFalse(GameHarness.enterWorld());
    }
}

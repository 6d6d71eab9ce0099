/*
 * Walks the logged-in player around the first map of GameServer.MAPS by keys, tile taps and the
 * NPC page. After each move it checks that the player stayed on passable tiles and that the server
 * record in role caught up with the new tile. The tests run in name order and each starts where
 * the previous one left the player: a ends at the wall, b at tile (6, 5), c at the wolf's tile,
 * and d walks into the portal.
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

import stubs.GameServer;

/** In the village of the game stand-in: keys, a tap, lookNpc and the portal to the forest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoveTest {
    /**
     * role.first is compared with tileY and role.second with tileX, so first is a row and second a
     * column.
     */
    static GameServer.Role role;
    static final Commander player = Commander.getInstance();

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.startInWorld("ivan", "1234");
        role = GameHarness.standInRole(Commander.getInstance().name);
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    /** True when the stand-in map's tile under the player is passable. */
    static boolean onPassableTile() {
        // Rows are indexed by tileY and characters by tileX; only '#' counts as blocked.
        return GameServer.MAPS[role.map].rows[player.tileY].charAt(player.tileX) != '#';
    }

    /** Taps the middle of the tile (first, second) on the screen. */
    static void tapTile(int first, int second) throws Exception {
        // Subtracting scrollX and scrollY turns map coordinates into screen coordinates; (first,
        // second) is row then column, as in role.
        GameHarness.tap(WorldMap.tileToScreenX(first, second) - WorldMap.scrollX,
                WorldMap.tileToScreenY(first, second) - 8 - WorldMap.scrollY);
    }

    @Test
    public void a_upStepsToTheWallNotIntoItTheViewFollowsAndTheStandInGetsTheTile() throws Exception {
        assertEquals(6, player.tileY);
        assertEquals(3, player.tileX);
        int lastX = 0;
        int lastY = 0;
        // 25 presses go past the wall two columns away, so the last presses are refused; lastX and
        // lastY keep the position from before the final press.
        for (int i = 0; i < 25; i++) {
            lastX = player.posX;
            lastY = player.posY;
            GameHarness.key(-1);
            assertTrue(onPassableTile());
            // The view stays centred horizontally; for example, a viewWidth of 176 needs scrollX
            // equal to posX - 88 after every step.
            assertEquals(player.posX - (WorldMap.viewWidth >> 1), WorldMap.scrollX);
        }
        assertEquals(1, player.tileX); // against the wall at second 0
        assertEquals(lastX, player.posX); // a further step is refused
        assertEquals(lastY, player.posY);
        GameHarness.waitFor(() -> role.first == player.tileY && role.second == player.tileX);
    }

    @Test
    public void b_aTapWalksAroundTheRockAndAnUnreachableTileSaysSo() throws Exception {
        tapTile(2, 3);
        // animation 0 shows that the walk has ended, so the next tap starts from rest at (2, 3).
        GameHarness.waitFor(() -> player.tileY == 2 && player.tileX == 3 && player.animation == 0);
        tapTile(6, 5);
        boolean[] rock = new boolean[1];
        GameHarness.waitFor(() -> {
            // The flag is ORed on every poll, so touching a blocked tile at any moment of the walk
            // fails the test, not just at the end.
            rock[0] |= !onPassableTile();
            return player.tileY == 6 && player.tileX == 5;
        });
        assertFalse(rock[0]);
        GameHarness.waitFor(() -> role.first == 6 && role.second == 5);

        // Clearing the messages first makes lastElement the message of this tap, which the two
        // frames give time to post.
        GameScreen.messages.removeAllElements();
        tapTile(3, 4); // the rock
        GameHarness.frames(2);
        assertEquals("Перейти немного вдали от вашего собственного!", GameScreen.messages.lastElement());
        assertEquals(0, WorldMap.findPath(6, 5, 6, 5).size()); // the path to the start tile is empty
    }

    @Test
    public void c_theNpcPageShowsWhereAnotherNpcIsAndWalksThere() throws Exception {
        UnitsTest.select(1001);
        GameHarness.key(-6);
        GameHarness.press("npc", "g:lookNpc:");
        // The lookNpc button on NPC 1001's page walks the player to the tile the test expects for
        // the other NPC.
        GameHarness.waitFor(() -> player.tileY == 9 && player.tileX == 3); // the wolf's tile
        GameHarness.closeForms();
    }

    @Test
    public void d_thePortalLeadsToTheForest() throws Exception {
        tapTile(8, 8);
        // Waiting for state 3 first proves the transition happens; state 4 then brings the new map
        // name and the entry tile (3, 3).
        GameHarness.waitFor(() -> GameScreen.state == 3);
        GameHarness.waitFor(() -> GameScreen.state == 4 && WorldMap.mapName.equals("Лес")
                && player.tileY == 3 && player.tileX == 3);
        assertEquals(1, role.map);
        // A step on the new map checks that the server record keeps following the player there
        // too.
        GameHarness.key(-4);
        GameHarness.waitFor(() -> role.first == player.tileY && role.second == player.tileX);
    }
}

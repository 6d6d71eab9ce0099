/*
 * Checks taking control of another unit through its menu and handing it back through the main
 * menu, and a pet summoned and dismissed by a quick action. takeOver and backToBody switch
 * GameScreen.instance.player between the Commander singleton and an Avatar. The tests share one
 * session and run in name order, and each gives control back so the next starts from the body.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Control of an avatar and back (leftMenu3.xml, the main menu); a pet called beside its owner, named and sent away (quick action 74). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AvatarPetTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.startInWorld("ava", "pass");
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    /** Targets the unit with '#', taps it for its menu and takes it over; returns the avatar in control. */
    static Avatar takeOver(long id) throws Exception {
        GameHarness.waitFor(() -> UnitManager.findUnit(id) != null);
        // Each press moves the target on; the loop ends once the target has this id or after 20
        // presses.
        for (int i = 0; i < 20 && (UnitManager.target == null || UnitManager.target.id != id); i++) {
            GameHarness.key(35);
        }
        GameHarness.tap(UnitManager.target.screenX(), UnitManager.target.screenY());
        GameHarness.press("lm", "g:ups:15000002");
        // Control has passed once the screen's player is no longer the Commander singleton.
        GameHarness.waitFor(() -> GameScreen.instance.player != Commander.getInstance());
        return (Avatar) GameScreen.instance.player;
    }

    static void backToBody() throws Exception {
        GameHarness.key(-7);
        GameHarness.press("mm", "g:ups:15000001");
        GameHarness.waitFor(() -> GameScreen.instance.player == Commander.getInstance());
        GameHarness.closeForms();
    }

    @Test
    public void a_controlPassesToATeammatesAvatarThatWalksWhereTappedAndComesBack() throws Exception {
        Commander body = Commander.getInstance();
        int bodyX = body.posX;
        Avatar avatar = takeOver(1104);
        assertEquals(1104, avatar.id);
        assertSame(avatar, GameScreen.instance.savedPlayer);
        assertSame(body, avatar.controller);
        assertFalse(avatar.locked);
        assertNull(GameScreen.instance.getForm());
        GameHarness.frames(2);
        // The view follows the avatar: scrollX sits half a view width left of it, e.g. posX 400 in
        // a 240 wide view gives 280.
        assertEquals(avatar.posX - WorldMap.viewWidth / 2, WorldMap.scrollX);
        // Packs tileY into the high 16 bits and tileX into the low ones so one int compares both,
        // e.g. tileX 5, tileY 3 gives 3 << 16 | 5 = 196613.
        int bodyTile = body.tileY << 16 | body.tileX;
        GameHarness.display().keyPressed(-2); // an arrow key held: the body left behind stays
        GameHarness.frames(15);
        GameHarness.display().keyReleased(-2);
        GameHarness.frames(10);
        assertEquals(bodyTile, body.tileY << 16 | body.tileX);

        int tile = avatar.tileY << 16 | avatar.tileX;
        GameHarness.tap(120 + 32, 140);
        // Done when the avatar has left its start tile and stands on its destination, so the walk
        // to the tapped point has ended.
        GameHarness.waitFor(() -> (avatar.tileY << 16 | avatar.tileX) != tile && avatar.destTileX == avatar.tileX && avatar.destTileY == avatar.tileY);
        assertEquals(bodyX, body.posX);

        backToBody();
        assertNull(GameScreen.instance.savedPlayer);
        assertEquals(bodyX, body.posX);
        assertEquals(0, body.state);
    }

    @Test
    public void b_anotherTeamsAvatarIsOnlyWatchedLockedInPlace() throws Exception {
        Avatar avatar = takeOver(1106);
        // Taking over another team's unit puts the Commander in state 12 and locks the avatar, so
        // the tap below leaves posX unchanged.
        assertEquals(12, Commander.getInstance().state);
        assertTrue(avatar.locked);
        int x = avatar.posX;
        GameHarness.tap(120 + 32, 140);
        GameHarness.frames(10);
        assertEquals(x, avatar.posX);

        backToBody();
        assertEquals(0, Commander.getInstance().state);
    }

    @Test
    public void c_aPetAppearsBesideItsOwnerIsNamedAndIsSentAway() throws Exception {
        Commander owner = Commander.getInstance();
        GameHarness.key(55); // slot 7: quick action 74
        GameHarness.waitFor(() -> owner.pet != null);
        Pet pet = owner.pet;
        assertSame(pet, UnitManager.findUnit(pet.id));
        assertSame(owner, pet.home);
        // Waits until the pet stands on its destination with animation 0 so the distance check
        // sees its final tile; a sum of 1 means one tile straight beside the owner.
        GameHarness.waitFor(() -> pet.destTileX == pet.tileX && pet.destTileY == pet.tileY && pet.animation == 0);
        assertEquals(1, Math.abs(owner.tileX - pet.tileX) + Math.abs(owner.tileY - pet.tileY));

        GameHarness.type("pet", "name", "Шарик");
        GameHarness.press("pet", "r:20000004");
        GameHarness.waitFor(() -> "Шарик".equals(pet.name));
        GameHarness.closeForms();

        // The same quick action again dismisses the pet: it leaves UnitManager and owner.pet is
        // cleared.
        GameHarness.key(55);
        GameHarness.waitFor(() -> UnitManager.findUnit(pet.id) == null);
        assertNull(owner.pet);
    }
}

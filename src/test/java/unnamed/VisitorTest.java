/*
 * Runs the guest path as a, b, c in name order, each test going on from where the last one left
 * the client. A guest enters the world, registers through the hint's page, and the new account
 * then logs on and finds the guest's role.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Title entry 1: a server of the passport's list chosen, the guest plays and is offered registration. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisitorTest {
    /**
     * Holds the registered name, which b sets and c types as both user and password.
     */
    static String account;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.toTitle();
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void a_theChosenServerRowConnectsAsAGuestWhoEntersTheWorldAsKind4() throws Exception {
        GameHarness.key(-2);
        GameHarness.key(-5);
        GameHarness.press("vsc", "m:vsc");
        assertEquals("the row's nm", "1", GameScreen.guestId);
        GameHarness.press("guest", "g:enter:");
        GameHarness.waitFor(() -> GameScreen.state == 4 && "Деревня".equals(WorldMap.mapName));
        // The guest role's id is below 0, and the client turns that into kind 4.
        assertEquals(4, Commander.getInstance().kind);
        assertTrue(Commander.getInstance().id < 0);
    }

    @Test
    public void b_theHintOpensTheFilledInRegistrationAndTheStandInsAnswerShows() throws Exception {
        // Writing the counter inside the check makes the next hint due five frames later.
        GameHarness.waitFor(() -> { // the hint comes every 1000 frames: skip to just before the next
            GameScreen.frameCounter = 995;
            return true;
        });
        GameHarness.press("clew", "g:pop:/xml/guestReg.xml");
        GameHarness.waitFor(() -> GameScreen.instance.findForm("login") != null);
        String name = ((TextInputItem) GameScreen.instance.findForm("login").findItem("name")).value;
        // The submit item starts selected, so the key below sends the filled-in form.
        assertEquals(GameScreen.instance.findForm("login").findItem("sub"), GameScreen.instance.findForm("login").selected);
        GameHarness.key(-5);
        GameHarness.waitFor(() -> GameHarness.shown() != null && "msg".equals(GameHarness.shown().name));
        assertEquals("Учётная запись " + name + " создана.", LogonTest.texts(GameHarness.shown()).trim());
        account = name;
    }

    @Test
    public void c_theRegisteredGuestIsAPlayerAndLogsOnWithTheAccountToItsRole() throws Exception {
        // The role's name is read while still in the world, so that it can later be found as a row
        // of the account's role page.
        String role = Commander.getInstance().name;
        // Registration gives the role an id of 0 or above and sends the player again, and the
        // client makes that kind 5.
        GameHarness.waitFor(() -> Commander.getInstance().kind == 5);
        GameHarness.closeForms();
        GameHarness.key(-7);
        GameHarness.press("mm", "g:exit:0");
        GameHarness.type("logon", "name", account);
        GameHarness.type("logon", "password", account);
        GameHarness.press("logon", "g:logon");
        GameHarness.press("ss", "n:");
        // The server filed the role under server id "1." plus the name, so this account's role
        // page lists it.
        GameHarness.waitFor(() -> GameHarness.button("role", "r:01000006:" + role) != null);
    }
}

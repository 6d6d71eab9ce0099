/*
 * Checks three ways back to the title from a logged-on session: the main menu's exit, back from
 * the role page, and a server that stops. Each test logs on again from where the one before ended,
 * so they run in name order, and the server's LOGOUTS list records role logouts across them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.GameServer;

/** Leaving: the main menu's exit, back from the role page, and a connection the stand-in drops. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.passport.addAccount("petr", "777");
        GameHarness.toTitle();
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void a_exitFromTheMainMenuLogsOutAndReturnsToTheLogonPage() throws Exception {
        GameHarness.logOn("petr", "777");
        GameHarness.enterWorld();
        GameHarness.key(-7);
        GameHarness.press("mm", "g:exit:0");
        GameHarness.waitFor(() -> GameScreen.state == 2 && GameHarness.shown() != null && "logon".equals(GameHarness.shown().name));
        assertNull(GameScreen.connection);
        // The server records the logout of the role entered above, named Герой by enterWorld.
        GameHarness.waitFor(() -> GameServer.LOGOUTS.equals(List.of("Герой")));
    }

    @Test
    public void b_backOnTheRolePageClosesTheConnection() throws Exception {
        // The logon page left open by the first test is closed so that logOn starts from the
        // title.
        GameHarness.closeForms();
        GameHarness.logOn("petr", "777");
        GameSocket socket = GameScreen.connection;
        GameHarness.press("role", "g:back");
        GameHarness.waitFor(() -> GameScreen.state == 2 && GameScreen.instance.getForm() == null);
        assertNull(GameScreen.connection);
        assertEquals(true, socket.isClosed());
    }

    @Test
    public void c_aConnectionTheStandInDropsShowsTheMessageOnTheTitle() throws Exception {
        GameHarness.logOn("petr", "777");
        GameHarness.enterWorld();
        // Stopping the game server drops the open connection.
        GameHarness.game.stop();
        GameHarness.waitFor(() -> GameScreen.state == 2 && GameHarness.shown() != null && "msg".equals(GameHarness.shown().name));
        assertEquals("Не удалось подключиться к серверу, попробуйте еще!", LogonTest.texts(GameHarness.shown()).trim());
        // Still only the logout from the first test: the dropped connection added none.
        assertEquals(List.of("Герой"), GameServer.LOGOUTS);
    }
}

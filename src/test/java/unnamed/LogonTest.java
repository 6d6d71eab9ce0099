/*
 * Drives the logon form against an account added to GameHarness.passport before the title is
 * reached. A wrong password must bring up a page whose texts contain the refusal. The right
 * password must reach the "role" page and store the name and password. A later logon must then go
 * through with the stored values. Every step waits on screen state, so a page opened by a server
 * answer is there before the next key.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LogonTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.passport.addAccount("ivan", "adgj");
        GameHarness.toTitle();
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    /** All label and button texts of a form, one per line. */
    static String texts(FormBase base) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < base.itemCount; i++) {
            Item item = base.getItem(i);
            // Nested forms are flattened recursively, so a label inside panels still reaches the
            // text that assertions search.
            all.append(item instanceof FormBase ? texts((FormBase) item) : item.text + "\n");
        }
        return all.toString();
    }

    @Test
    public void wrongPasswordIsRefusedThenTheAccountReachesTheRolePageAndIsFilledInNextTime() throws Exception {
        GameHarness.key(-5);
        GameHarness.type("logon", "name", "ivan");
        GameHarness.type("logon", "password", "x");
        GameHarness.press("logon", "g:logon");
        // The answer replaces the logon form, so a different shown form signals that the refusal
        // has arrived.
        GameHarness.waitFor(() -> GameHarness.shown() != GameScreen.instance.findForm("logon"));
        assertTrue(texts(GameHarness.shown()), texts(GameHarness.shown()).contains("Неверный пароль!"));
        GameHarness.key(-7);
        assertEquals("the box opens with the name typed before", "ivan", GameHarness.type("logon", "name", "ivan"));
        GameHarness.key(-7);
        GameHarness.waitFor(() -> GameScreen.instance.getForm() == null);

        GameHarness.logOn("ivan", "adgj");
        assertEquals("role", GameHarness.shown().name);

        // The two strings stored under "user" are expected to be the name and the password, in
        // that order.
        assertArrayEquals(new String[] {"ivan", "adgj"}, TextRenderer.loadSavedStrings("user", 2));
        while (GameScreen.instance.getForm() != null) {
            GameHarness.key(-7);
        }
        GameHarness.key(-5);
        GameHarness.press("logon", "g:logon");
        GameHarness.press("ss", "n:");
        GameHarness.waitFor(() -> "role".equals(GameHarness.shown().name));
    }
}

/*
 * Registers an account through the reg.xml page, logs on with it, changes its password on the "bp"
 * page and checks that only the new password then works. The first registration tries a taken name
 * and must be refused. The form opened next comes filled with a seven-digit name that equals its
 * password, and registering copies both into the logon form. Entries are reached by key counts:
 * three downs lead to the page holding "bd", and three ups lead back to logon.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RegisterTest {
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

    private static TextInputItem field(String form, String name) {
        // The cast and findItem run without checks, so a missing form or item fails here with an
        // exception.
        return (TextInputItem) GameScreen.instance.findForm(form).findItem(name);
    }

    private static void messageShows(String text) throws Exception {
        // Closes the "msg" page with key -7 after the check, so the caller goes on from the page
        // underneath.
        GameHarness.waitFor(() -> "msg".equals(GameHarness.shown().name));
        assertTrue(LogonTest.texts(GameHarness.shown()), LogonTest.texts(GameHarness.shown()).contains(text));
        GameHarness.key(-7);
    }

    private static void toTitle() throws Exception {
        while (GameScreen.instance.getForm() != null) {
            GameHarness.key(-7);
        }
    }

    @Test
    public void registerLogOnChangeThePasswordAndLogOnWithTheNewOne() throws Exception {
        GameHarness.key(-5);
        GameHarness.press("logon", "g:pop:/xml/reg.xml");
        GameHarness.type("login", "name", "ivan");
        GameHarness.press("login", "g:register");
        messageShows("Имя ivan уже занято!");

        GameHarness.press("logon", "g:pop:/xml/reg.xml");
        // Fields are read straight from the form rather than through the harness, so the form is
        // awaited first.
        GameHarness.waitFor(() -> GameScreen.instance.findForm("login") != null);
        String name = field("login", "name").value;
        String password = field("login", "password").value;
        // For example, a name of 1234567 passes only with the password 1234567.
        assertTrue(name, name.matches("[0-9]{7}") && password.equals(name));
        GameHarness.press("login", "g:register");
        // The lo1 panel becoming visible marks a successful registration.
        GameHarness.waitFor(() -> GameScreen.instance.findForm("login").findPanel("lo1").visible);
        assertEquals(name, field("logon", "name").value);
        assertEquals(password, field("logon", "password").value);
        GameHarness.press("login", "g:lo3");
        GameHarness.press("logon", "g:logon");
        GameHarness.press("ss", "n:");
        GameHarness.waitFor(() -> "role".equals(GameHarness.shown().name));

        toTitle();
        for (int i = 0; i < 3; i++) {
            GameHarness.key(-2);
        }
        GameHarness.key(-5);
        GameHarness.waitFor(() -> GameScreen.instance.findForm("bd") != null);
        assertEquals(name, field("bd", "n").value);
        for (Object item : FormBase.collectItems(GameScreen.instance.findForm("bd"), null)) {
            // The text input linked to "bp" is tapped at its centre (x + width/2, y +
            // lineHeight/2) again and again until "bd" stops being the shown page.
            if (item instanceof TextInputItem && "bp".equals(((TextInputItem) item).linkName)) {
                Item link = (Item) item;
                while (GameHarness.shown().name.equals("bd")) {
                    GameHarness.tap(link.x + link.width / 2, link.y + Style.lineHeight / 2);
                }
            }
        }
        GameHarness.type("bp", "old", password);
        GameHarness.type("bp", "new", "wt%pm");
        GameHarness.press("bp", "g:modifypd");
        // The success text is read as string 22 of TextRenderer rather than written out.
        messageShows(TextRenderer.getString(22));

        toTitle();
        for (int i = 0; i < 3; i++) {
            GameHarness.key(-1);
        }
        GameHarness.key(-5);
        // Only the password is typed, so the name field must still hold the registered name; the
        // old password must now be refused.
        GameHarness.type("logon", "password", password);
        GameHarness.press("logon", "g:logon");
        messageShows("Неверный пароль!");
        GameHarness.type("logon", "password", "wt%pm");
        GameHarness.press("logon", "g:logon");
        GameHarness.press("ss", "n:");
        GameHarness.waitFor(() -> "role".equals(GameHarness.shown().name));
    }
}

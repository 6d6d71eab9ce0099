package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChatTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.passport.addAccount("olga", "adgj");
        GameHarness.toTitle();
        GameHarness.logOn("olga", "adgj");
        GameHarness.enterWorld();
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    /** Types the text into the chat's input and taps the send button of the channel. */
    static void say(String text, String channel) throws Exception {
        TextInputItem talk = (TextInputItem) ChatManager.chatForm.findItem("talk");
        System.out.println("TALK at " + talk.x + "," + talk.y + " w " + talk.width + " shown " + GameHarness.shown().name
                + " enabled " + FormPanel.isEnabled());
        GameHarness.type("chat", "talk", text);
        for (Object item : FormBase.collectItems(ChatManager.chatForm, null)) {
            KeyItem button = (KeyItem) (item instanceof KeyItem ? item : null);
            if (button != null && "g:say".equals(button.command) && channel.equals(button.valueText)) {
                GameHarness.tap(button.x + button.width / 2, button.y + button.height / 2);
                GameHarness.tap(button.x + button.width / 2, button.y + button.height / 2);
                return;
            }
        }
        throw new AssertionError("no send button for " + channel);
    }

    static String line(int index) {
        return ((KeyItem) ((FormBase) ((FormBase) ((ListWidget) ChatManager.chatForm.findItem("ctb")).getItem(index))
                .getItem(0)).getItem(4)).text;
    }

    @Test
    public void twoLinesComeBackInOrderAndAThirdAtOnceIsRefused() throws Exception {
        GameHarness.key(42);
        GameHarness.waitFor(() -> GameHarness.shown() == ChatManager.chatForm);
        Item tab = ChatManager.chatForm.findItem("c2");
        GameHarness.tap(tab.x + 2, tab.y + 2);
        GameHarness.tap(tab.x + 2, tab.y + 2);
        say("Привет", "2");
        GameHarness.waitFor(() -> ((ListWidget) ChatManager.chatForm.findItem("ctb")).itemCount == 1);
        GameHarness.frames(35);
        say("Как дела", "2");
        GameHarness.waitFor(() -> ((ListWidget) ChatManager.chatForm.findItem("ctb")).itemCount == 2);
        assertTrue(line(0), line(0).endsWith("Как дела"));
        assertTrue(line(1), line(1).endsWith("Привет"));
        say("Ещё", "2");
        GameHarness.waitFor(() -> "msg".equals(GameHarness.shown().name));
        GameHarness.frames(10);
        assertEquals(2, ((ListWidget) ChatManager.chatForm.findItem("ctb")).itemCount);
    }
}

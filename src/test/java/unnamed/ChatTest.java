/*
 * Drives the chat form through its input boxes and buttons: public lines on channel 2 read back
 * newest first, a line sent too soon after another refused, a private line sent from a player's
 * menu with its answer, and a channel closed in the filters. The helpers find buttons by command
 * or by text and read line texts at fixed child positions. The tests share one session and run in
 * name order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.ui.CommandUI;

/** Lines on a public channel through the stand-in, the anti-flood rule, private chat and the bar chat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.startInWorld("olga", "adgj");
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    /** Taps a button twice (select, press). */
    static void tap(Item button) throws Exception {
        // The first tap on a point only selects the item; the second, on the same point, presses
        // it.
        GameHarness.tap(button.x + 2, button.y + 2);
        GameHarness.tap(button.x + 2, button.y + 2);
    }

    /** Types the text into the chat's input and taps the send button of the channel. */
    static void say(String text, String channel) throws Exception {
        GameHarness.type("chat", "talk", text);
        // Among all items of the chat form, the send button is the KeyItem with command g:say
        // whose valueText is the channel; with none the test fails here.
        for (Object item : FormBase.collectItems(ChatManager.chatForm, null)) {
            if (item instanceof KeyItem && "g:say".equals(((KeyItem) item).command)
                    && channel.equals(((KeyItem) item).valueText)) {
                tap((Item) item);
                return;
            }
        }
        throw new AssertionError("no send button for " + channel);
    }

    static ListWidget list(String name) {
        return (ListWidget) ChatManager.chatForm.findItem(name);
    }

    /** The text part of a line of the chat list (0 the newest). */
    static String line(int index) {
        // Each line of the ctb list is a form whose first child holds the text at position 4.
        return ((FormBase) ((FormBase) list("ctb").getItem(index)).getItem(0)).getItem(4).text;
    }

    static void closeForms() throws Exception {
        // At most 6 presses of the right soft key, so the loop ends even if forms stay open.
        for (int i = 0; i < 6 && GameScreen.instance.getForm() != null; i++) {
            GameHarness.key(-7);
        }
    }

    @Test
    public void a_twoLinesComeBackInOrderAndAThirdAtOnceIsRefused() throws Exception {
        GameHarness.key(42);
        GameHarness.waitFor(() -> GameHarness.shown() == ChatManager.chatForm);
        tap(ChatManager.chatForm.findItem("c2"));
        say("Привет", "2");
        GameHarness.waitFor(() -> list("ctb").itemCount == 1);
        // Waits 35 frames between lines so the next one is not refused as too frequent; the third
        // line below is sent without this wait and is refused.
        GameHarness.frames(35);
        say("Как дела", "2");
        GameHarness.waitFor(() -> list("ctb").itemCount == 2);
        assertEquals("Сказал:Как дела", line(0));
        assertEquals("Сказал:Привет", line(1));
        int count = ChatManager.messageTexts.size();
        // The message list keeps each line whole, with the sender prefix and a trailing space.
        assertEquals("[К]ГеройСказал:Привет ", ChatManager.messageTexts.elementAt(count - 2));
        assertEquals("[К]ГеройСказал:Как дела ", ChatManager.messageTexts.elementAt(count - 1));

        say("Ещё", "2");
        GameHarness.waitFor(() -> "msg".equals(GameHarness.shown().name));
        String message = ((FormBase) ((FormBase) GameHarness.shown().getItem(0)).getItem(0)).getItem(0).text;
        assertTrue(message, message.startsWith("Слишком часто"));
        GameHarness.frames(10);
        // The refused line never reaches the list: 10 frames later it still holds 2 lines.
        assertEquals(2, list("ctb").itemCount);

        GameHarness.key(-7); // the message; markup characters, and a '<' with no '>', stay text
        GameHarness.waitFor(() -> GameHarness.shown() == ChatManager.chatForm);
        GameHarness.frames(35);
        say("1 < 2", "2");
        GameHarness.waitFor(() -> list("ctb").itemCount == 3);
        assertEquals("Сказал:1 < 2", line(0));
    }

    @Test
    public void b_privateLineFromAPlayersMenuIsAnsweredAndTheBarListsTheAnswer() throws Exception {
        closeForms();
        Hero ally = (Hero) UnitManager.findUnit(1101);
        for (int i = 0; i < 12 && UnitManager.target != ally; i++) {
            GameHarness.key(35);
        }
        GameHarness.tap(ally.screenX(), ally.screenY());
        GameHarness.frames(35);
        KeyItem pri = GameHarness.button("lm", "g:priChat");
        TextInputItem talk = (TextInputItem) ChatManager.chatForm.findItem("talk");
        // Presses and releases the button without tap's frame waits, and tries again after 3
        // frames until the input box of the talk field is on the display.
        while (GameHarness.display().getCurrent() != talk.textBox) { // the chat opens with its input box
            int start = GameScreen.frameCounter;
            GameHarness.display().pointerPressed(pri.x + 2, pri.y + 2);
            GameHarness.display().pointerReleased(pri.x + 2, pri.y + 2);
            GameHarness.waitFor(() -> GameHarness.display().getCurrent() == talk.textBox
                    || GameScreen.frameCounter - start >= 3);
        }
        talk.textBox.setString("Идём");
        // Runs the box's OK command as a user confirming the text would; the wait below then sees
        // the game screen back.
        for (Object command : GameHarness.display().getCurrentUI().getCommandsUI()) {
            if (((CommandUI) command).getCommand().getCommandType() == Command.OK) {
                GameHarness.display().commandAction(((CommandUI) command).getCommand(), talk.textBox);
            }
        }
        GameHarness.waitFor(() -> GameHarness.display().getCurrent() == GameScreen.instance);
        tap(ChatManager.chatForm.findItem("send"));
        GameHarness.waitFor(() -> list("ctb").itemCount == 2);
        assertEquals("Сказал:Идём", line(1));
        // The sent line moves to second place and the answer, quoting it, is the newest.
        assertEquals("Сказал:Получил: Идём", line(0));

        closeForms();
        GameHarness.key(42);
        GameHarness.waitFor(() -> GameHarness.shown() == ChatManager.chatForm);
        tap(button("Последние личные"));
        // The list of recent private chats sits in the chat form's bar child; its one entry holds
        // the name at child position 2.
        ListWidget bar = (ListWidget) ChatManager.chatForm.findChild("bar").findItem("prichart");
        GameHarness.waitFor(() -> bar.itemCount == 1);
        assertTrue(((FormBase) ((FormBase) bar.getItem(0)).getItem(0)).getItem(2).text.equals("Ратибор"));
    }

    @Test
    public void c_aChannelClosedInTheFiltersRefusesToSend() throws Exception {
        closeForms();
        GameHarness.key(42);
        GameHarness.waitFor(() -> GameHarness.shown() == ChatManager.chatForm);
        tap(button("Фильтры каналов"));
        // Field 6 of the filter page set to 1 is saved into settings[6], and the refusal below
        // shows that this closes channel 2.
        GameHarness.type("chat", "6", "1");
        tap(button("Сохранить"));
        GameHarness.waitFor(() -> GameScreen.instance.settings[6] == 1);
        tap(button("Назад"));
        GameHarness.frames(35);
        say("Закрыто", "2");
        GameHarness.waitFor(() -> "msg".equals(GameHarness.shown().name));
        assertEquals("Канал был закрыт", ((FormBase) ((FormBase) GameHarness.shown().getItem(0)).getItem(0)).getItem(0).text);
    }

    /** The visible chat button of that text. */
    static Item button(String text) {
        // Returns the first item of the chat form whose text matches, and fails the test when none
        // does.
        for (Object item : FormBase.collectItems(ChatManager.chatForm, null)) {
            if (text.equals(((Item) item).text)) {
                return (Item) item;
            }
        }
        throw new AssertionError("no " + text);
    }
}

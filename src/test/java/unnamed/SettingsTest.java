/*
 * Changes the chat line count, the colour scheme and one custom colour on the settings pages. It
 * checks their effect on ChatManager, WorldMap and Item, and the bytes saved through TextRenderer.
 * It then restarts the MIDlet and checks that everything comes back. Tests run in name order; c
 * relies on the values saved by a and b.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The settings page and the colour schemes, applied at once, stored and found again after a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.startInWorld("opt", "pass");
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    static void openSettings() throws Exception {
        GameHarness.key(-7);
        GameHarness.press("mm", "g:popSet");
        GameHarness.waitFor(() -> GameHarness.shown() != null && "sf".equals(GameHarness.shown().name));
    }

    static KeyItem option(String name) {
        return (KeyItem) GameScreen.instance.findForm("sf").findItem(name);
    }

    @Test
    public void a_theChatLinesAndTheSchemeChangeOnThePageAndApplyOnSaving() throws Exception {
        openSettings();
        assertEquals("3 строки", option("11").text);
        // Two presses take option 11 from 3 lines to 1.
        GameHarness.pressItem("sf", "11");
        GameHarness.pressItem("sf", "11");
        assertEquals("1 строка", option("11").text);
        GameHarness.pressItem("sf", "0");
        assertEquals("Синий", option("0").text);
        // Pressing the scheme changes paletteIndex at once, before anything is saved.
        assertEquals(1, Item.paletteIndex);
        GameHarness.pressItem("sf", "save");
        GameHarness.waitFor(() -> ChatManager.lineLimit == 1);
        // With one chat line the view is the screen less 20 and one line of fontHeight + 2; for
        // example, 320 - 20 - 16 = 284 for a screen height of 320 and a font height of 14.
        assertEquals(BaseCanvas.screenHeight - 20 - (GameScreen.fontHeight + 2), WorldMap.viewHeight);
        byte[] stored = TextRenderer.loadBytes(GameScreen.settingsKey);
        // The stored bytes mirror the option names: index 0 holds the scheme and index 11 the line
        // count.
        assertEquals(1, stored[0]);
        assertEquals(1, stored[11]);
        GameHarness.closeForms();
    }

    @Test
    public void b_aColourThatIsNotHexLeavesTheOwnSchemeAndAHexOneSetsIt() throws Exception {
        openSettings();
        GameHarness.pressItem("sf", "uib");
        GameHarness.type("ui", "c0", "zz");
        GameHarness.pressItem("ui", "uiok");
        // "zz" is not hex, so palettes[4][0] keeps 0x202020 and scheme 1 stays selected; "123abc"
        // is stored and selects scheme 4.
        assertEquals(0x202020, Item.palettes[4][0]);
        assertEquals(1, Item.paletteIndex);
        GameHarness.type("ui", "c0", "123abc");
        GameHarness.pressItem("ui", "uiok");
        assertEquals(0x123abc, Item.palettes[4][0]);
        assertEquals(4, Item.paletteIndex);
        // SetUi keeps the colour's bytes in order, so byte 1 of 0x123abc is 0x3a.
        assertEquals(0x3a, TextRenderer.loadBytes("SetUi")[1]);
        GameHarness.closeForms();
    }

    @Test
    public void c_afterARestartBothComeBack() throws Exception {
        GameHarness.stop();
        // the statics a fresh VM starts with
        Item.paletteIndex = 0;
        Item.palettes[4][0] = 0x202020;
        GameHarness.startMidlet();
        GameHarness.toTitle();
        GameHarness.logOn("opt", "pass");
        GameHarness.enterWorld();
        assertEquals(1, ChatManager.lineLimit);
        assertEquals(1, Item.paletteIndex);
        assertEquals(0x123abc, Item.palettes[4][0]);
        openSettings();
        assertEquals("1 строка", option("11").text);
        assertEquals("Синий", option("0").text);
    }
}

package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

import stubs.GameServer;
import stubs.PassportServer;

/** Runs the MIDlet in MicroEmulator in the test's JVM, with both stand-ins in-process. */
public final class GameHarness {
    public static GameServer game;
    public static PassportServer passport;
    public static final List<String> platformRequests = new ArrayList<>();
    private static RecordStoreManager records;
    private static final long TIMEOUT = 30000;

    private GameHarness() {
    }

    /** Starts both stand-ins, points the JVM's proxy at the passport stand-in and starts the MIDlet. */
    public static void start() throws Exception {
        // Port 0 picks a free port, and start returns the one actually bound; the passport server
        // is told the game port.
        game = new GameServer(0);
        int gamePort = game.start();
        passport = new PassportServer(0, "127.0.0.1", gamePort);
        // The JVM's HTTP proxy is pointed at the passport server, so the MIDlet's HTTP requests
        // reach it. The port is set only after passport.start returns it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        GameServer.passportPort = passport.start();
        System.setProperty("http.proxyPort", Integer.toString(GameServer.passportPort));
        startMidlet();
    }

    /** Starts the MIDlet (again) on a clean screen; the record stores of the run stay. */
    public static void startMidlet() throws Exception {
        if (GameScreen.instance != null) {
            // a restart: the statics a fresh VM would start with again (GameScreen's initializer)
            GameScreen.images = new Image[14];
            GameScreen.loadProgress = 0;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Class.getResourceAsStream treats a name without a leading '/' as relative to
                // this package, so one is added.
                return GameHarness.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }

            public boolean platformRequest(String url) {
                // Platform requests are only recorded; false tells the MIDlet nothing was opened.
                platformRequests.add(url);
                return false;
            }
        };
        Common emulator = new Common(context);
        List<String> params = new ArrayList<>(List.of("--rms", "memory", "--resizableDevice", "240", "320",
                "--appclassloader", "system", "main.GameMidlet"));
        // a new Common makes a new empty memory store: a restart hands on the first one instead
        emulator.setRecordStoreManager(records);
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // a paint that comes while initParams sets the device up (at its default size, then at 240x320) makes the
        // display image at the default size for good (a restart's last frames): drop it, the next paint makes it anew
        java.lang.reflect.Field image = NoUiDisplayComponent.class.getDeclaredField("displayImage");
        image.setAccessible(true);
        image.set(context.getDisplayComponent(), null);
        // This store is kept so the next startMidlet hands it on.
        records = emulator.getRecordStoreManager();
        emulator.initMIDlet(true);
    }

    /** Starts everything, logs a new account on and enters the world. */
    public static void startInWorld(String user, String password) throws Exception {
        start();
        passport.addAccount(user, password);
        toTitle();
        logOn(user, password);
        enterWorld();
    }

    /** Stops the game loop and destroys the MIDlet. */
    public static void stop() throws Exception {
        if (GameScreen.instance != null) {
            // The game loop stops before destroyApp so no frame runs during teardown.
            GameScreen.instance.stopLoop();
        }
        if (MIDletBridge.getMIDletAccess() != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** One short press: exactly one frame handles it. */
    public static void key(int code) throws Exception {
        // The key is released after one frame, so exactly one frame sees the press.
        display().keyPressed(code);
        frames(1);
        display().keyReleased(code);
        frames(1);
    }

    public static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        // The pointer is held for 2 frames before release.
        frames(2);
        display().pointerReleased(x, y);
        frames(1);
    }

    /** Waits until the given number of frames has been painted. */
    public static void frames(int count) throws Exception {
        int start = GameScreen.frameCounter;
        // setSubState restarts the counter from 0.
        waitFor(() -> GameScreen.frameCounter - start >= count || GameScreen.frameCounter < start);
    }

    /** Waits until the condition holds on the display's thread, failing after the timeout. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            // The condition is evaluated on the display thread through callSerially, so it reads
            // game state between frames. If the call has not run within 1 s, the result stays
            // false and the loop tries again after 50 ms, up to 30 s in all.
            boolean[] result = new boolean[1];
            Display display = display().getDisplay();
            Object lock = new Object();
            // The lock is taken before callSerially, so notifyAll cannot fire before wait starts.
            synchronized (lock) {
                display.callSerially(() -> {
                    synchronized (lock) {
                        result[0] = condition.getAsBoolean();
                        lock.notifyAll();
                    }
                });
                lock.wait(1000);
            }
            if (result[0]) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached in time");
    }

    /** From the start to the title carousel (GameScreen state 2), skipping the music question. */
    public static void toTitle() throws Exception {
        // introStep 1 is the music question, which the right soft key skips.
        waitFor(() -> GameScreen.instance != null && GameScreen.instance.introStep == 1);
        key(-7);
        waitFor(() -> GameScreen.state == 2);
    }

    /**
     * From the title carousel (entry 0 chosen): opens the logon page, types the account into its
     * fields, sends it, chooses the first server and waits until the game stand-in's role page is shown.
     */
    public static void logOn(String user, String password) throws Exception {
        key(-5);
        type("logon", "name", user);
        type("logon", "password", password);
        press("logon", "g:logon");
        press("ss", "n:");
        // The logon has succeeded once the server list has closed and neither the logon page nor a
        // message is on top.
        waitFor(() -> GameScreen.instance.findForm("ss") == null && shown() != null
                && !"logon".equals(shown().name) && !"msg".equals(shown().name));
    }

    /** The form on top: the one that takes keys and taps. */
    public static FormPanel shown() {
        return GameScreen.instance.getForm() == null ? null : GameScreen.instance.getForm().getActiveForm();
    }

    /**
     * Waits for the form, taps a text field of it and types the text into the input box that opens, then OK.
     * Returns the text the box opened with.
     */
    public static String type(String form, String field, String text) throws Exception {
        waitFor(() -> GameScreen.instance.findForm(form) != null);
        // Two frames let the form lay out, so the item's x and y are set.
        frames(2);
        TextInputItem item = (TextInputItem) GameScreen.instance.findForm(form).findItem(field);
        // Up to 20 taps, each waiting at most 3 frames for the input box.
        for (int tries = 0; display().getCurrent() != item.textBox; tries++) {
            if (tries == 20) {
                throw new AssertionError("the input box of " + field + " does not open");
            }
            int start = GameScreen.frameCounter;
            // The tap lands in the middle of the field's width and of its first line.
            display().pointerPressed(item.x + item.width / 2, item.y + Style.lineHeight / 2);
            display().pointerReleased(item.x + item.width / 2, item.y + Style.lineHeight / 2);
            waitFor(() -> display().getCurrent() == item.textBox || GameScreen.frameCounter - start >= 3);
        }
        // The old text is read before setString replaces it.
        String before = item.textBox.getString();
        item.textBox.setString(text);
        for (Object command : display().getCurrentUI().getCommandsUI()) {
            if (((CommandUI) command).getCommand().getCommandType() == Command.OK) {
                display().commandAction(((CommandUI) command).getCommand(), item.textBox);
            }
        }
        waitFor(() -> display().getCurrent() == GameScreen.instance);
        return before;
    }

    /** Waits for the form and taps its button whose command starts with the given text (a first tap selects it). */
    public static void press(String form, String command) throws Exception {
        waitFor(() -> GameScreen.instance.findForm(form) != null);
        frames(2);
        KeyItem button = button(form, command);
        if (button == null) {
            throw new AssertionError("no button " + command + " in " + form);
        }
        // An unselected button needs two taps (select, then press) and a selected one needs one.
        if (GameScreen.instance.findForm(form).selected != button) {
            tap(button.x + button.width / 2, button.y + button.height / 2);
        }
        tap(button.x + button.width / 2, button.y + button.height / 2);
    }

    /**
     * From the game stand-in's role page: creates a role if the account has none, chooses the first one
     * and enters; returns in the world (state 4, the stand-in's map loaded, the player at its place there).
     * Returns true when the opening scene (state 8) came first: then `*` skipped it.
     */
    public static boolean enterWorld() throws Exception {
        waitFor(() -> shown() != null && "role".equals(shown().name));
        frames(2);
        // A button with the prefix r:01000006: means the account already has a role.
        if (button("role", "r:01000006:") == null) {
            press("role", "g:creatRole");
            type("sr", "name", "Герой");
            press("sr", "r:01000002");
            waitFor(() -> "role".equals(shown().name) && button("role", "r:01000006:") != null);
        }
        press("role", "r:01000006:");
        waitFor(() -> button("roleInfo", "g:enter:") != null);
        // The role name is the third field of the command: "g:enter:Герой" gives "Герой".
        String name = button("roleInfo", "g:enter:").command.split(":")[2];
        press("roleInfo", "g:enter:");
        BooleanSupplier inWorld = () -> {
            GameServer.Role role = standInRole(name);
            // The role's first is the tile row and second is the tile column.
            return GameScreen.state == 4 && GameServer.MAPS[role.map].name.equals(WorldMap.mapName)
                    && Commander.getInstance().tileY == role.first && Commander.getInstance().tileX == role.second;
        };
        // Either the opening scene (state 8) or the world comes first, so both are awaited.
        waitFor(() -> GameScreen.state == 8 || inWorld.getAsBoolean());
        boolean scene = GameScreen.state == 8;
        if (scene) {
            key(42);
            waitFor(inWorld);
        }
        return scene;
    }

    /** The stand-in's role of this name. */
    public static GameServer.Role standInRole(String name) {
        // The lists are iterated under ACCOUNTS' lock; the first role of that name across all
        // accounts is returned, or null.
        synchronized (GameServer.ACCOUNTS) {
            for (List<GameServer.Role> roles : GameServer.ACCOUNTS.values()) {
                for (GameServer.Role role : roles) {
                    if (role.name.equals(name)) {
                        return role;
                    }
                }
            }
        }
        return null;
    }

    /** The button of the open form whose command starts with the text, or null. */
    public static KeyItem button(String form, String command) {
        FormPanel panel = GameScreen.instance.findForm(form);
        // A form that is not open yields no items, and so null.
        for (Object item : panel == null ? new java.util.Vector() : FormBase.collectItems(panel, null)) {
            // This is a prefix match, and the first one in collectItems' order wins.
            if (item instanceof KeyItem && ((KeyItem) item).command != null && ((KeyItem) item).command.startsWith(command)) {
                return (KeyItem) item;
            }
        }
        return null;
    }

    /** In the world: opens the main menu (right soft key) and its key binding page (skillKey.xml, form ssk). */
    public static void openBinding() throws Exception {
        key(-7);
        press("mm", "g:import");
        waitFor(() -> shown() != null && "ssk".equals(shown().name));
    }

    /** Selects the named item of the form, as the arrow keys would, and presses it with fire. */
    public static void pressItem(String form, String name) throws Exception {
        waitFor(() -> GameScreen.instance.findForm(form) != null);
        frames(2);
        FormPanel panel = GameScreen.instance.findForm(form);
        Item item = panel.findItem(name);
        if (item == null) {
            throw new AssertionError("no item " + name + " in " + form);
        }
        // Selection runs on the display thread, as a frame would set it.
        waitFor(() -> {
            panel.setSelected(item);
            return true;
        });
        frames(2);
        key(-5);
    }

    /** Opens the key binding page, puts each named cell into the named slot after it (pairs), saves, closes. */
    public static void bindSlots(String... cellsAndSlots) throws Exception {
        openBinding();
        // The arguments are read in pairs; an odd count fails on the last cell with an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < cellsAndSlots.length; i += 2) {
            pressItem("ssk", cellsAndSlots[i]);
            pressItem("ssk", cellsAndSlots[i + 1]);
        }
        pressItem("ssk", "save");
        closeForms();
    }

    /** Closes the open forms with the right soft key. */
    public static void closeForms() throws Exception {
        // There is no press limit here, unlike ChatTest.closeForms; each press still waits its
        // frames under waitFor's timeout.
        while (GameScreen.instance.getForm() != null) {
            key(-7);
        }
    }
}

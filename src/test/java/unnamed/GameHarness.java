package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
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

import stubs.GameServer;
import stubs.PassportServer;

/** Runs the MIDlet in MicroEmulator in the test's JVM, with both stand-ins in-process. */
public final class GameHarness {
    public static GameServer game;
    public static PassportServer passport;
    public static final List<String> platformRequests = new ArrayList<>();
    private static final long TIMEOUT = 30000;

    private GameHarness() {
    }

    /** Starts both stand-ins, points the JVM's proxy at the passport stand-in and starts the MIDlet. */
    public static void start() throws Exception {
        game = new GameServer(0);
        int gamePort = game.start();
        passport = new PassportServer(0, "127.0.0.1", gamePort);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(passport.start()));
        startMidlet();
    }

    /** Starts the MIDlet (again) on a clean screen; the record stores of the run stay. */
    public static void startMidlet() {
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
                return GameHarness.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        Common emulator = new Common(context);
        List<String> params = new ArrayList<>(List.of("--rms", "memory", "--resizableDevice", "240", "320",
                "--appclassloader", "system", "main.GameMidlet"));
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    /** Stops the game loop and destroys the MIDlet. */
    public static void stop() throws Exception {
        if (GameScreen.instance != null) {
            GameScreen.instance.stopLoop();
        }
        if (MIDletBridge.getMIDletAccess() != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a raw key code, then lets a few frames pass. */
    public static void key(int code) throws Exception {
        display().keyPressed(code);
        frames(3);
        display().keyReleased(code);
        frames(1);
    }

    public static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        frames(2);
        display().pointerReleased(x, y);
        frames(1);
    }

    /** Waits until the given number of frames has been painted. */
    public static void frames(int count) throws Exception {
        int start = GameScreen.frameCounter;
        waitFor(() -> GameScreen.frameCounter - start >= count);
    }

    /** Waits until the condition holds on the display's thread, failing after the timeout. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            boolean[] result = new boolean[1];
            Display display = display().getDisplay();
            Object lock = new Object();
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
        waitFor(() -> GameScreen.instance != null && GameScreen.instance.introStep == 1);
        key(-7);
        waitFor(() -> GameScreen.state == 2);
    }
}

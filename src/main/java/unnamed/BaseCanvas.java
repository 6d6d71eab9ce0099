package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas under GameScreen: screen size, the frame (game, open form, overlay),
 * the held keys, pointer routing, the open top-level form and the busy flag.
 */
public abstract class BaseCanvas extends FullCanvas implements Navigable {

    public static int screenWidth;
    public static int screenHeight;
    /** Time of the current frame, set before it is drawn. */
    public static long currentTime;
    public static int statBonus;
    private static boolean touchEnabled;
    public MIDlet midlet;
    public TextRenderer assets;
    public FormPanel activeForm;
    public boolean pressed;
    /** A tap on the menu end of the action bar; cleared with the keys. */
    public boolean menuRequested;
    /** Key indices (bits 0-19) pressed since the last clearKeys, and those still held down. */
    private int keys;
    private int heldKeys;
    /** Keys a frame has already handled: their release ends them at once. */
    private int seenKeys;
    private boolean ready = true;

    public BaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public abstract void render(Graphics g);

    public abstract void renderOverlay(Graphics g);

    public abstract void onPointerPressed(int x, int y);

    public abstract void onPointerReleased(int x, int y);

    public abstract void onPointerDragged(int x, int y);

    protected void paint(Graphics g) {
        // Set once before drawing, so every part of one frame sees the same time.
        currentTime = System.currentTimeMillis();
        // the keys this frame handles; one pressed while it is drawn waits for the next frame
        int handled = keys;
        render(g);
        if (activeForm != null) {
            activeForm.drawFrame(g, assets);
        }
        renderOverlay(g);
        // keyPressed and keyReleased lock this object too, so no press or release can fall between
        // these two updates.
        synchronized (this) {
            // a key released since the last frame stays pressed for this one frame only
            keys &= heldKeys | ~handled;
            seenKeys = keys & handled;
        }
    }

    protected synchronized void keyPressed(int code) {
        int index = keyIndex(code);
        // While busy, presses are dropped. Releases are not, so heldKeys never keeps a key that is
        // up.
        if (ready && index >= 0) {
            keys |= 1 << index;
            heldKeys |= 1 << index;
            // A new press is unseen again: if it is released before the next frame, its bit stays
            // for that frame to handle.
            seenKeys &= ~(1 << index);
        }
    }

    protected synchronized void keyReleased(int code) {
        int index = keyIndex(code);
        if (index >= 0) {
            heldKeys &= ~(1 << index);
            // Only a key a frame has already handled loses its bit on release. A tap shorter than
            // a frame is cleared later, in paint.
            keys &= ~(seenKeys & 1 << index);
        }
    }

    /** 0-9 digits, 10 up, 11 down, 12 left, 13 right, 14 fire, 15 *, 16 #, 17/18 soft keys, 19 clear. */
    private int keyIndex(int code) {
        // KEY_NUM0 to KEY_NUM9 are consecutive codes, so each digit maps straight to index 0-9.
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return code - KEY_NUM0;
        }
        switch (code) {
        case KEY_STAR:
            return 15;
        case KEY_POUND:
            return 16;
        // Raw codes are matched before getGameAction, so these codes never count as a direction or
        // fire.
        case -6:
            return 17;
        case -7:
            return 18;
        case -8:
            return 19;
        }
        switch (getGameAction(code)) {
        case UP:
            return 10;
        case DOWN:
            return 11;
        case LEFT:
            return 12;
        case RIGHT:
            return 13;
        case FIRE:
            return 14;
        }
        // Unmapped keys give -1, and both keyPressed and keyReleased ignore them.
        return -1;
    }

    public final boolean isKeyDown(byte index) {
        return (keys & 1 << index) != 0;
    }

    /** The pressed digit 0-9, 15 (*) or 16 (#), else -1. */
    public final int pollKey() {
        // Skips 10-14 (directions and fire). The lowest pressed index wins, so with 3 and 7 down
        // it returns 3.
        for (int i = 0; i <= 16; i++) {
            if ((i < 10 || i > 14) && isKeyDown((byte)i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts direction and fire keys too, unlike hasTextInput.
     */
    public final boolean hasKeyEvents() {
        return keys != 0;
    }

    public final boolean hasTextInput() {
        return pollKey() != -1;
    }

    /**
     * Clears only the pressed bits. A key still held is not reported again until it is pressed
     * anew.
     */
    public final void clearKeys() {
        keys = 0;
        menuRequested = false;
    }

    protected void pointerPressed(int x, int y) {
        // While busy, pointer events reach neither the form nor the game.
        if (!ready) {
            return;
        }
        // With an open form they go to the form, unless touch is enabled. pressed is set only on
        // the game path.
        if (activeForm != null && !touchEnabled) {
            activeForm.pointerPressed(x, y);
        } else {
            pressed = true;
            onPointerPressed(x, y);
        }
    }

    protected void pointerReleased(int x, int y) {
        if (!ready) {
            return;
        }
        if (activeForm != null && !touchEnabled) {
            activeForm.pointerReleased(x, y);
        } else {
            onPointerReleased(x, y);
        }
    }

    protected void pointerDragged(int x, int y) {
        if (!ready) {
            return;
        }
        if (activeForm != null && !touchEnabled) {
            activeForm.pointerDragged(x, y);
        } else {
            onPointerDragged(x, y);
        }
    }

    /** Touches go to the game even while a form is open (forms disabled). */
    public static void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public final FormPanel getForm() {
        return activeForm;
    }

    public final FormPanel findForm(String name) {
        return activeForm == null ? null : activeForm.findForm(name);
    }

    /** Opens a top-level form; null closes it. */
    public final void setSubForm(FormPanel form) {
        activeForm = form;
        if (form != null) {
            form.parent = this;
            form.pendingOpen = true;
        }
    }

    /** false: busy until an answer (no input reaches game or forms); true: ready again. */
    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final boolean isReady() {
        return ready;
    }

    public final void show() {
        Display.getDisplay(midlet).setCurrent(this);
    }
}

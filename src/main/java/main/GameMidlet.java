/*
 * Builds the GameScreen in the constructor, starts its loop and makes it the current display,
 * printing any failure. Pause and resume go to the static GameScreen.instance, which must already
 * be set when they run. Destroy and exitApp both end in notifyDestroyed.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;

public class GameMidlet extends MIDlet {

    public GameMidlet() {
        Display display = Display.getDisplay(this);

        GameScreen screen;
        screen = new GameScreen(this);
        screen.startLoop();
        try {
            display.setCurrent(screen);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        exitApp();
    }

    public void pauseApp() {
        GameScreen.instance.hideNotify();
    }

    public void startApp() throws MIDletStateChangeException {
        // Resuming after a pause shows the screen again.
        GameScreen.instance.showNotify();
    }

    public final void exitApp() {
        notifyDestroyed();
    }
}

// Stands in for com.nokia.mid.ui.FullCanvas of Nokia's UI API, which no package registry serves:
// a Canvas that covers the whole screen. Only what the game uses is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are not refused here, unlike Nokia's FullCanvas, whose addCommand throws
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

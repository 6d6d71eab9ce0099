package unnamed;

import javax.microedition.lcdui.Graphics;

/** An NPC or monster (kind 2) that may carry a label: text lines shown two at a time. */
public final class Monster extends Companion {
    /** The label's wrap width. */
    public static int labelWrapWidth = 100;
    public String[] label;
    public boolean changed;
    public int scroll;
    public byte tier;
    private int labelWidth;
    private long shown;

    public Monster() {
        kind = 2;
    }

    /** Measures the label again after a change. */
    public void rebuild() {
        // Only after the code that changes label sets changed.
        if (changed) {
            labelWidth = calcWidth(0, label);
            shown = BaseCanvas.currentTime;
            changed = false;
        }
    }

    public void update() {
        super.update();
        // Two lines at a time, the next two every 2 s.
        if (label != null && label.length > 2 && BaseCanvas.currentTime - shown > 2000) {
            // With 5 lines, scroll goes 0, 2, 4, 0, and at 4 only the last line shows.
            scroll = (scroll + 2) % label.length;
            shown = BaseCanvas.currentTime;
        }
    }

    public void draw(Graphics g) {
        super.draw(g);
        if (label != null) {
            int h = GameScreen.instance.fontHeight;
            // Centred on the unit with 2 pixels of padding on each side.
            int x = screenX() - (labelWidth >> 1) - 2;
            // The box top sits 30 pixels plus four line heights above the unit. The box is two
            // lines plus 2 pixels high.
            int y = screenY() - 30 - 4 * h;
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, labelWidth + 4, 2 * h + 2);
            g.setColor(0);
            for (int i = scroll; i < scroll + 2 && i < label.length; i++) {
                g.drawString(label[i], x + 2, y + 1 + (i - scroll) * h, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}

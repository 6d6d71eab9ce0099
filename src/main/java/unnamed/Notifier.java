package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An effect played by id on a unit or at a map point (3 hit, 75 hit on an avatar, 99 level up,
 * 100/101 avatar on and off, 102 tap marker, others skill effects). It plays once for 600 ms,
 * or until stop() when sent with once false.
 */
public final class Notifier {
    /**
     * Effects at map points. Effects on a unit live in that unit's buffs instead.
     */
    private static final Vector points = new Vector();
    private static long lastHit;
    private final Hero unit;
    private final int x;
    private final int y;
    private final int id;
    private final boolean once;
    /**
     * Taken from the frame clock when the effect is made. Timing and animation count from it.
     */
    private final long start = BaseCanvas.currentTime;

    private Notifier(Hero unit, int x, int y, int id, boolean once) {
        this.unit = unit;
        this.x = x;
        this.y = y;
        this.id = id;
        this.once = once;
    }

    public static Notifier send(Hero unit, int id, boolean once) {
        Notifier effect = new Notifier(unit, 0, 0, id, once);
        // With a null unit, the effect is held in no list, only by the caller.
        if (unit != null) {
            unit.buffs.addElement(effect);
        }
        // A hit by the Commander within 3 s of the last one adds to the combo.
        if (id == 3 && unit == Commander.getInstance()) {
            // Hits at 0, 2000 and 6000 ms give combos 1, 2 and 1.
            Hero.comboCount = BaseCanvas.currentTime - lastHit < 3000 ? Hero.comboCount + 1 : 1;
            lastHit = BaseCanvas.currentTime;
        }
        return effect;
    }

    /** At the world pixel (x, y). */
    public static Notifier send(int x, int y, int id, boolean once) {
        Notifier effect = new Notifier(null, x, y, id, once);
        points.addElement(effect);
        return effect;
    }

    public void stop() {
        (unit != null ? unit.buffs : points).removeElement(this);
    }

    /** Drops the finished effects of list (a unit's buffs or, for null, the map points). */
    static void update(Vector list) {
        if (list == null) {
            list = points;
            // The combo is cleared only on the map-point call, once 3 s pass without a hit.
            if (BaseCanvas.currentTime - lastHit > 3000) {
                Hero.comboCount = 0;
            }
        }
        // Runs backwards so a removal does not skip the next element.
        for (int i = list.size() - 1; i >= 0; i--) {
            Notifier effect = (Notifier) list.elementAt(i);
            // Effects sent with once false stay until stop().
            if (effect.once && BaseCanvas.currentTime - effect.start >= 600) {
                list.removeElementAt(i);
            }
        }
    }

    static void render(Graphics g) {
        for (int i = 0; i < points.size(); i++) {
            Notifier effect = (Notifier) points.elementAt(i);
            // World to screen: subtract the scroll.
            effect.draw(g, effect.x - WorldMap.scrollX, effect.y - WorldMap.scrollY);
        }
    }

    /** Draws the effect around the screen point (x, y), a unit's feet. */
    public void draw(Graphics g, int x, int y) {
        // Goes 0 to 14, one step per 40 ms, and repeats every 600 ms: 300 ms gives 7.
        int r = (int) ((BaseCanvas.currentTime - start) % 600) / 40;
        if (id == 3 || id == 75) {
            g.setColor(0xFF3030);
            g.drawLine(x - r, y - 12 - r, x + r, y - 12 + r);
            g.drawLine(x - r, y - 12 + r, x + r, y - 12 - r);
        } else if (id == 99) {
            TextRenderer.drawOutlinedText(g, "Новый уровень!", x, y - 40 - r * 2, 0, 0xFFFF00, Graphics.HCENTER | Graphics.TOP);
        } else {
            if (id == 102) {
                // The tap marker shrinks from 15 to 1 instead.
                r = 15 - r;
            }
            g.setColor(id == 102 ? 0x40FF40 : id == 100 || id == 101 ? 0xFFFFFF : 0x40C0FF);
            // The ellipse is twice as wide as tall: r 7 gives 28 x 14.
            g.drawArc(x - r * 2, y - r, r * 4, r * 2, 0, 360);
        }
    }
}

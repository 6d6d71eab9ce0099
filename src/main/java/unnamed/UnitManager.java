package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The units on the map: the list, the selected target, and each frame's update and overlay.
 * Keeps the occupied bit of every tile a unit stands on.
 */
public final class UnitManager {
    private static final Vector units = new Vector();
    public static Actor target;
    /** In world pixels from the player. */
    public static int selectRange = 120;
    private static boolean active = true;

    public static Unit findUnit(long id) {
        for (int i = 0; i < units.size(); i++) {
            if (getUnit(i).id == id) {
                return getUnit(i);
            }
        }
        return null;
    }

    public static void addUnit(Unit unit) {
        units.addElement(unit);
    }

    public static void removeUnit(Unit unit) {
        units.removeElement(unit);
        // The unit is removed first so findAt cannot find it; the bit stays set if another unit
        // remains on the tile.
        WorldMap.setOccupied(unit.tileY, unit.tileX, findAt(unit.tileX, unit.tileY) != null);
        if (target == unit) {
            target = null;
        }
    }

    /** The first unit on the tile (second map index x, first map index y). */
    public static Unit findAt(short x, short y) {
        for (int i = 0; i < units.size(); i++) {
            if (getUnit(i).tileX == x && getUnit(i).tileY == y) {
                return getUnit(i);
            }
        }
        return null;
    }

    public static Unit getUnit(int index) {
        return (Unit) units.elementAt(index);
    }

    public static int getUnitCount() {
        return units.size();
    }

    public static void clearUnits() {
        units.removeAllElements();
        target = null;
    }

    /** Selects the next unit after the target, not a map object, that is within selectRange. */
    public static void selectNext() {
        // With no target indexOf gives -1, so the search starts at unit 0; the target itself is
        // tried last.
        int from = units.indexOf(target);
        for (int i = 1; i <= units.size(); i++) {
            Unit unit = getUnit((from + i) % units.size());
            // Every unit other than kind 1 must be an Actor, or the cast throws.
            if (unit.kind != 1 && isWithin((Actor) unit, selectRange)) {
                setTarget((Actor) unit, true);
                return;
            }
        }
    }

    /** Whether unit stands within range world pixels of the player. */
    public static boolean isWithin(Actor unit, int range) {
        Hero player = GameScreen.instance.player;
        int dx = unit.posX - player.posX;
        int dy = unit.posY - player.posY;
        // Squares avoid a square root; e.g. dx 72 and dy 96 give 14400, exactly 120 squared, so
        // the unit is within.
        return dx * dx + dy * dy <= range * range;
    }

    /** Makes unit the target; mark shows the marker effect on it. */
    public static void setTarget(Actor unit, boolean mark) {
        target = unit;
        if (mark) {
            Notifier.send(unit, 102, true);
        }
    }

    /** True while the units are stopped (the opening scene). */
    public static boolean isBusy() {
        return !active;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    public static void update() {
        // While stopped, neither the units nor the occupied bits change.
        if (!active) {
            return;
        }
        // Clears every bit, lets all units move, then sets the bits at their new tiles, so a tile
        // stays marked only while someone stands on it.
        for (int i = units.size() - 1; i >= 0; i--) {
            WorldMap.setOccupied(getUnit(i).tileY, getUnit(i).tileX, false);
        }
        // Runs backwards so a unit that removes itself does not shift the ones still to run; every
        // unit must be a Hero for the cast.
        for (int i = units.size() - 1; i >= 0; i--) {
            Unit unit = getUnit(i);
            unit.update();
            Notifier.update(((Hero) unit).buffs);
        }
        for (int i = units.size() - 1; i >= 0; i--) {
            WorldMap.setOccupied(getUnit(i).tileY, getUnit(i).tileX, true);
        }
        Notifier.update(null);
    }

    /** The map point effects and the target's marker. */
    public static void render(Graphics g) {
        Notifier.render(g);
        if (target != null && target.visible) {
            int x = target.screenX();
            // The marker sits 26 pixels plus one text line above the unit's screen point and
            // points down at it.
            int y = target.screenY() - 26 - GameScreen.instance.font.getHeight();
            g.setColor(0xFFFF00);
            g.fillTriangle(x - 4, y - 6, x + 4, y - 6, x, y);
        }
    }
}

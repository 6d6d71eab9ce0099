package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Anything on the map: its id and kind, its place in world pixels and in tiles (tileY is the
 * first map index, tileX the second), drawn by WorldMap on its tile and updated by UnitManager.
 */
public abstract class Unit {
    /** The view setting: 0 all, 1 no pets, 2 no players, 3 team only. */
    public static byte viewMode;
    public long id;
    /** 4 guest, 5 registered player, 0 player, 1 object, 2 NPC, 3 avatar, 9 pet. */
    public byte kind;
    public String name = "";
    /** 2 is death. */
    public byte state;
    public int posX;
    public int posY;
    /**
     * Map calls take tileY first, e.g. WorldMap.setOccupied(tileY, tileX, ...).
     */
    public short tileX;
    public short tileY;
    public boolean visible = true;
    public boolean online;
    public boolean spawned;

    /**
     * Called each frame by UnitManager.update, and only while the units are active.
     */
    public abstract void update();

    public abstract void draw(Graphics g);
}

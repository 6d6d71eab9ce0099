package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A form a player takes (kind 3). While the player controls it, taps walk it unless it is
 * locked; a hit on it reaches its controller.
 */
public final class Avatar extends Companion {
    public boolean locked;
    public boolean movable;
    /**
     * Stays this avatar when the id read in load names no Companion, so a hit still has somewhere
     * to go.
     */
    public Companion controller = this;

    public Avatar() {
        kind = 3;
    }

    /** The common fields, then the controller's id and the role. */
    public void load(DataInputStream in) throws IOException {
        super.load(in);
        // The id is always read, even when no unit matches, so the role byte after it stays in
        // place.
        Unit unit = UnitManager.findUnit(in.readLong());
        if (unit instanceof Companion) {
            controller = (Companion) unit;
        }
        setRole(in.readByte());
    }

    public void setRole(byte role) {
        modelId = role;
        // The modulo lets any role number pick a palette from the loaded table.
        avatarPalette = palettes[role % palettes.length];
    }

    public void pointerPressed(int x, int y) {
        if (movable) {
            int tile = WorldMap.pickTile(x + WorldMap.scrollX, y + WorldMap.scrollY);
            // The low 16 bits of the picked tile become walkTo's x and the upper bits its y.
            walkTo(tile & 0xFFFF, tile >> 16);
            Notifier.send(x + WorldMap.scrollX, y + WorldMap.scrollY, 102, true);
        }
    }
}

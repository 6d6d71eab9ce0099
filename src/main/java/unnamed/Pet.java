package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** A pet (kind 9): it belongs to its home unit and follows the unit it is attached to. */
public final class Pet extends Companion {
    public Companion home;
    public String[] names = new String[1];
    public boolean hasNames;
    private Companion leader;

    public Pet(DataInputStream in) throws IOException {
        kind = 9;
        load(in);
    }

    /** Owner id, name, model, level, health, max health; it appears at its owner and steps beside it. */
    public void load(DataInputStream in) throws IOException {
        // The owner must already be listed in UnitManager; otherwise home is null and the pet is
        // neither placed nor walked.
        home = (Companion) UnitManager.findUnit(in.readLong());
        name = in.readUTF();
        modelId = in.readShort();
        level = in.readShort();
        health = in.readInt();
        maxHealth = in.readInt();
        // modelId picks the palette modulo the palette count, e.g. model 7 with 5 palettes uses
        // palette 2.
        avatarPalette = palettes[modelId % palettes.length];
        if (home != null) {
            home.pet = this;
            placeAt(home.posX, home.posY);
            walkTo(home.tileX + 1, home.tileY);
        }
        attachTo(home);
        // Adds the pet only when the lookup by id does not already return this object, so repeated
        // loads list it once.
        if (UnitManager.findUnit(id) != this) {
            UnitManager.addUnit(this);
        }
    }

    /** Follows unit from now on: its owner, or whom it fights. */
    public void attachTo(Companion unit) {
        leader = unit;
    }

    public void update() {
        super.update();
        // A new move is decided only once the current one is done, that is, when the pet stands on
        // its destination tile.
        if (leader != null && destTileX == tileX && destTileY == tileY) {
            // Walks after the leader when 3 tiles away; from 9 on it jumps to it.
            int distance = Math.abs(leader.tileX - tileX) + Math.abs(leader.tileY - tileY);
            if (distance > 8) {
                placeAt(leader.posX, leader.posY);
            } else if (distance > 2) {
                walkTo(leader.tileX, leader.tileY);
            }
        }
    }
}

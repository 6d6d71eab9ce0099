package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A unit the server describes: loaded from its message, placed or walked by position messages,
 * hit by effects, drawn with its name, title and text; a team member of the Commander.
 */
public class Companion extends Actor {
    /** The team's phase as the server last sent it. */
    public static byte phase;
    public int memberState;
    /** The pet that follows this unit. */
    public Pet pet;
    public String title;
    public String tag;
    public String[] text;
    public boolean active;
    public short labelX;
    public boolean alive = true;
    public short exp;

    /**
     * Reads id, name, x, y, state, level, health, max health, energy, max energy, model and
     * hostile, places the unit there and registers it in place of an older unit of that id.
     */
    public void load(DataInputStream in) throws IOException {
        // Fields must be read in exactly this order; it is the layout of the message.
        id = in.readLong();
        name = in.readUTF();
        placeAt(in.readInt(), in.readInt());
        byte value = in.readByte();
        level = in.readShort();
        health = in.readInt();
        maxHealth = in.readInt();
        energy = in.readInt();
        maxEnergy = in.readInt();
        modelId = in.readShort();
        hostile = in.readBoolean();
        avatarPalette = palettes[modelId % palettes.length];
        setState(value);
        // Any registered unit with the same id is removed first, so an id is never listed twice.
        Unit old = UnitManager.findUnit(id);
        if (old != null) {
            UnitManager.removeUnit(old);
        }
        UnitManager.addUnit(this);
    }

    /** Walks to the tile under the world pixel (x, y). */
    public void walkToPixel(int x, int y) {
        // The names cross here: screenToTileY gives walkTo's x and screenToTileX its y, as in
        // placeAt. Keep both methods in step.
        walkTo(WorldMap.screenToTileY(x, y), WorldMap.screenToTileX(x, y));
    }

    /** Puts the unit at the world pixel (x, y) at once. */
    public void placeAt(int x, int y) {
        posX = x;
        posY = y;
        // Setting the destination to the current tile ends any walk in progress.
        destTileY = tileY = WorldMap.screenToTileX(x, y);
        destTileX = tileX = WorldMap.screenToTileY(x, y);
    }

    public void setState(byte value) {
        state = value;
        // State 2 halts the unit and plays death (5), which update holds on its last frame. Any
        // other state ends a death animation, but leaves other animations alone.
        alive = value != 2;
        if (value == 2) {
            halt();
            setAnimation((byte) 5);
        } else if (animation == 5) {
            setAnimation((byte) 0);
        }
    }

    /** Starts the animation again from its first frame. */
    public void restartAnimation(byte value) {
        animation = value;
        frame = 0;
    }

    public void setLevel(short value) {
        level = value;
        Notifier.send(this, 99, true);
    }

    public void setExp(short value) {
        exp = value;
    }

    /** Puts effect id into a status slot for seconds (0 ends it). */
    public void applyEffect(byte effect, int seconds) {
        int slot = 0;
        // The loop runs downward and the last match wins. The slot is the lowest one that holds
        // this effect or has expired, else slot 0. Example: slot 1 expired and slot 3 holds the
        // effect, so slot 1 is used.
        for (int i = 4; i >= 0; i--) {
            if (buffIds[i] == effect || buffTimes[i] < BaseCanvas.currentTime / 1000) {
                slot = i;
            }
        }
        buffIds[slot] = effect;
        // With seconds 0 the end equals now, and updateStatusIcons (end > now) shows no icon.
        buffTimes[slot] = (int) (BaseCanvas.currentTime / 1000) + seconds;
    }

    /** Breaks the link between this unit and its pet. */
    public void disband() {
        if (pet != null) {
            // Only the pet's home is cleared; this unit's pet field is left as it is.
            pet.home = null;
        }
    }

    /** The wider of width and the widest line. */
    public static int calcWidth(int width, String[] lines) {
        // With null lines the given width comes back unchanged.
        for (int i = 0; lines != null && i < lines.length; i++) {
            width = Math.max(width, GameScreen.instance.font.stringWidth(lines[i]));
        }
        return width;
    }

    public void draw(Graphics g) {
        // viewMode 1 hides kind 9. Mode 2 hides kind 0. Mode 3 hides kind 0 units that are not the
        // Commander's companions.
        if (viewMode == 1 && kind == 9 || viewMode == 2 && kind == 0
                || viewMode == 3 && kind == 0 && !Commander.getInstance().hasCompanion(this)) {
            return;
        }
        int x = screenX();
        int y = screenY();
        if (kind == 1) {
            GameScreen.assets.drawIcon(g, modelId, x - 8, y - 16, Sprite.TRANS_NONE);
        } else {
            short[] sequence = frames[frameIndex[animation][direction]];
            // Each sprite shows for three frames. The modulo keeps the index inside a sequence
            // shorter than the current frame count.
            drawCharacter(g, spriteSheet, sprites[sequence[frame / 3 % sequence.length]], paletteMap, avatarPalette,
                    x, y, direction == 2);
        }
        for (int i = 0; i < buffs.size(); i++) {
            ((Notifier) buffs.elementAt(i)).draw(g, x, y);
        }
        Font font = GameScreen.instance.font;
        // Labels start one text line plus 22 pixels above the foot point. A title goes one line
        // higher, and the text lines stack above the last label.
        y -= 22 + font.getHeight();
        if (showNames) {
            String label = tag == null ? name : "[" + tag + "]" + name;
            // Hostile wins over captain: red, then green for the captain, else white.
            TextRenderer.drawOutlinedText(g, label, x, y, 0, hostile ? 0xFF4040 : captain ? 0x40FF40 : 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
            if (title != null) {
                y -= font.getHeight();
                TextRenderer.drawOutlinedText(g, title, x, y, 0, 0xFFCC00, Graphics.HCENTER | Graphics.TOP);
            }
        }
        for (int i = 0; text != null && i < text.length; i++) {
            // Lines stack upward, so the last one sits one font height above y. With two lines:
            // y-2h, then y-h.
            TextRenderer.drawOutlinedText(g, text[i], x, y - (text.length - i) * font.getHeight(), 0, 0xFFFFA0, Graphics.HCENTER | Graphics.TOP);
        }
    }
}

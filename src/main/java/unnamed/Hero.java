package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A unit with a body: stats, status icons, walking a path tile by tile, animation and direction,
 * and the shared character art (sprites, palettes, animations) that draws every body.
 */
public abstract class Hero extends Unit {
    public static boolean showNames = true;
    public static int comboCount;
    /** Pixels of every sprite: palette slots through paletteMap, 0 transparent. */
    public static byte[] spriteSheet;
    /** Per sprite: offset in spriteSheet, width, height. */
    public static short[][] sprites;
    public static byte[] paletteMap;
    /** 16 colours each as 0xRGB. */
    public static short[][] palettes;
    /** Sprite sequences; frameIndex[animation][direction] picks one. */
    public static short[][] frames;
    public static byte[][] frameIndex;

    public short level;
    public int health;
    public int maxHealth = 1;
    public int energy;
    public int maxEnergy = 1;
    public byte gender;
    public short modelId;
    public byte mapId;
    public byte profession;
    public short[] avatarPalette;
    /** The team's captain (0x0A001004 marks it). */
    public boolean captain;
    public short[] statusIcons = new short[5];
    public byte[] buffIds = new byte[5];
    /** End of each effect in seconds. */
    public int[] buffTimes = new int[5];
    public byte[] buffLevels = new byte[5];
    /** Effects playing on this unit (Notifier). */
    public Vector buffs = new Vector();
    /** [0] the step along x, [1] half of it along y. */
    public byte[] moveSteps = {4, 2};
    /** 0 stand, 1 walk, 2 attack, 3 hurt, 4 cast, 5 death, 6 run. */
    public byte animation;
    /** 0 up, 1 down, 2 left, 3 right. */
    public byte direction = 1;
    public int frame;
    public short startTileX;
    public short startTileY;
    public short destTileX;
    public short destTileY;
    private Vector path = new Vector();
    private int lastX;
    private int lastY;

    public static void loadSprites() {
        try {
            // Layout: map length byte and map bytes, sprite count byte, sheet size short, width
            // and height bytes per sprite, then the pixels. Counts are signed bytes, so 127 at
            // most. Offsets are running sums: sprites 8x10 and 6x4 start at 0 and 80.
            DataInputStream in = new DataInputStream(Hero.class.getResourceAsStream("/hero.spr"));
            paletteMap = new byte[in.readByte()];
            in.readFully(paletteMap);
            sprites = new short[in.readByte()][3];
            spriteSheet = new byte[in.readShort()];
            for (int i = 0, at = 0; i < sprites.length; i++) {
                sprites[i][0] = (short) at;
                sprites[i][1] = in.readByte();
                sprites[i][2] = in.readByte();
                at += sprites[i][1] * sprites[i][2];
            }
            in.readFully(spriteSheet);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadPalettes() {
        try {
            DataInputStream in = new DataInputStream(Hero.class.getResourceAsStream("/hero.pal"));
            // A count byte, then each palette as a UTF string for TextRenderer.loadPalette.
            palettes = new short[in.readByte()][];
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = TextRenderer.loadPalette(in.readUTF());
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadAnimations() {
        try {
            DataInputStream in = new DataInputStream(Hero.class.getResourceAsStream("/hero.ani"));
            // Layout: a sequence count, then for each sequence a length byte and that many shorts.
            // Then the frameIndex sizes and one row of bytes per animation.
            frames = new short[in.readByte()][];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new short[in.readByte()];
                for (int j = 0; j < frames[i].length; j++) {
                    frames[i][j] = in.readShort();
                }
            }
            // Dimensions are read left to right: animation count first, then direction count.
            frameIndex = new byte[in.readByte()][in.readByte()];
            for (int i = 0; i < frameIndex.length; i++) {
                in.readFully(frameIndex[i]);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Draws a sprite in a palette with its bottom centre at (x, y); mirror flips it. */
    public static void drawCharacter(Graphics g, byte[] sheet, short[] sprite, byte[] map, short[] palette,
            int x, int y, boolean mirror) {
        if (palette == null) {
            palette = palettes[0];
        }
        int w = sprite[1];
        int h = sprite[2];
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            // The row start (i - i % w) plus the column, or w-1-column when mirrored. With w=4,
            // i=5 reads sheet offset 5, or 6 when mirrored.
            int c = sheet[sprite[0] + i - i % w + (mirror ? w - 1 - i % w : i % w)];
            // Pixel 0 stays 0 in rgb, which is fully transparent.
            if (c != 0) {
                c = palette[map[c]];
                // Each 4-bit channel times 0x11 becomes 8 bits, so 0xC40 turns into 0xFFCC4400.
                rgb[i] = 0xFF000000 | (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11;
            }
        }
        int left = Math.max(x - (w >> 1), g.getClipX());
        int top = Math.max(y - h, g.getClipY());
        int right = Math.min(x - (w >> 1) + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y, g.getClipY() + g.getClipHeight());
        if (left < right && top < bottom) { // MicroEmulator's drawRGB does not clip
            // The offset skips the clipped rows and columns: (top - (y - h)) rows down, (left - (x
            // - w/2)) pixels across.
            g.drawRGB(rgb, (top - y + h) * w + left - x + (w >> 1), w, left, top, right - left, bottom - top, true);
        }
    }

    /** The standing figure centred at (x, y). */
    public static void drawPortrait(Graphics g, short[] palette, int x, int y) {
        // Moved down by half the height, so the figure's middle rather than its foot lands on (x,
        // y).
        drawCharacter(g, spriteSheet, sprites[0], paletteMap, palette, x, y + (sprites[0][2] >> 1), false);
    }

    /** Fills statusIcons with the ids of the effects still running. */
    public void updateStatusIcons() {
        int now = (int) (BaseCanvas.currentTime / 1000);
        for (int i = 0; i < 5; i++) {
            // & 255 reads the signed byte as an id from 0 to 255.
            statusIcons[i] = buffTimes[i] > now ? (short) (buffIds[i] & 255) : 0;
        }
    }

    /** Rows of status icons under the unit's box, five a row. */
    public int infoLines() {
        int count = 0;
        for (int i = 0; i < statusIcons.length; i++) {
            if (statusIcons[i] != 0) {
                count++;
            }
        }
        // Rounds up: 1-5 icons make one row, 6 make two, none make zero.
        return (count + 4) / 5;
    }

    public int screenX() {
        return posX - WorldMap.scrollX;
    }

    public int screenY() {
        // Lifted by elevationStep pixels per unit of tile height.
        return posY - WorldMap.scrollY - WorldMap.elevationStep * WorldMap.getTileHeight(tileY, tileX);
    }

    /** Walks to the tile (second map index, first map index) along WorldMap.findPath. */
    public void walkTo(int x, int y) {
        if (x != tileX || y != tileY) {
            // Arguments go first map index first. Walking to the current tile keeps the old path,
            // but update then has nothing to do.
            path = WorldMap.findPath(tileY, tileX, y, x);
        }
        startTileX = tileX;
        startTileY = tileY;
        destTileX = (short) x;
        destTileY = (short) y;
    }

    /** Ends the walk on the current tile. */
    public void halt() {
        destTileX = tileX;
        destTileY = tileY;
    }

    public void setAnimation(byte value) {
        if (animation != value) {
            animation = value;
            frame = 0;
        }
    }

    public void setDirection(byte value) {
        direction = value;
    }

    static byte directionOf(int dx, int dy) {
        // Horizontal wins only when strictly larger. Equal offsets face up or down, and (0,0)
        // faces down.
        return (byte) (Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1));
    }

    private static int clamp(int value, int limit) {
        // limit must not be negative.
        return value > limit ? limit : value < -limit ? -limit : value;
    }

    /**
     * One step of the walk toward the next path tile, then the next animation frame; attack (2)
     * and hurt (3) return to standing at their end, death (5) stays on its last frame.
     */
    public void update() {
        if (destTileY != tileY || destTileX != tileX) {
            // A destination with no path left (for example, no route found) stops the unit where
            // it is.
            if (path.isEmpty()) {
                halt();
            } else {
                // The next tile is the last element; tiles reached are removed from the end.
                int index = ((PathNode) path.lastElement()).index;
                // mapHeight is the stride: index 37 with mapHeight 10 gives y 3 and x 7.
                short y = (short) (index / WorldMap.mapHeight);
                short x = (short) (index % WorldMap.mapHeight);
                int dx = WorldMap.tileToScreenX(y, x) - posX;
                int dy = WorldMap.tileToScreenY(y, x) - posY;
                int stepX = clamp(dx, moveSteps[0]);
                // Each axis moves at most its step: dx 10 and dy -3 give steps 4 and -2.
                int stepY = clamp(dy, moveSteps[1]);
                setAnimation((byte) 1);
                setDirection(directionOf(dx, dy));
                posX += stepX;
                posY += stepY;
                // The tile counts as reached only when both steps covered the whole remaining
                // offset.
                if (stepX == dx && stepY == dy) {
                    tileY = y;
                    tileX = x;
                    path.removeElement(path.lastElement());
                }
            }
        }
        // Walking and running end in the first update that does not move the unit.
        if ((animation == 1 || animation == 6) && posX == lastX && posY == lastY) {
            setAnimation((byte) 0);
        }
        // Kept for the next update's standing-still check.
        lastX = posX;
        lastY = posY;
        // Each sprite lasts three updates: a sequence of 4 sprites ends after 12.
        if (++frame / 3 >= frames[frameIndex[animation][direction]].length) {
            if (animation == 2 || animation == 3) {
                setAnimation((byte) 0);
            } else {
                // Death keeps frame one below the end, so it stays on its last sprite. Other
                // animations start over.
                frame = animation == 5 ? frame - 1 : 0;
            }
        }
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerDragged(int y) {
    }

    public void pointerReleased() {
    }
}

/*
 * Keeps 24 specks as x, y pixel pairs. init allocates them and scatters them, and reset scatters
 * them again. Each render call moves every speck one step, then draws it clipped to the map view
 * and restores the full-screen clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Light specks drifting down over the map view; each map entry scatters them anew.
 */
public final class Scenery {

    private static int[][] specks;

    public static void init() {
        specks = new int[24][2];
        reset();
    }

    public static void reset() {
        for (int i = 0; i < specks.length; ++i) {
            // nextInt() % width lies between -(width - 1) and width - 1, so the absolute value is
            // a column from 0 to width - 1.
            specks[i][0] = Math.abs(WorldMap.random.nextInt() % BaseCanvas.screenWidth);
            specks[i][1] = Math.abs(WorldMap.random.nextInt() % BaseCanvas.screenHeight);
        }
    }

    public static void render(Graphics graphics) {
        graphics.setClip(0, 0, WorldMap.viewWidth, WorldMap.viewHeight);
        graphics.setColor(0xE0E8FF);
        for (int i = 0; i < specks.length; ++i) {
            int size = 1 + (i & 1);
            // i % 3 gives -1, 0 or +1, so the specks drift left, fall straight or drift right in
            // turn; odd specks are 2 pixels and fall twice as fast.
            specks[i][0] += (i % 3) - 1;
            specks[i][1] += size;
            if (specks[i][1] >= WorldMap.viewHeight) {
                specks[i][0] = Math.abs(WorldMap.random.nextInt() % BaseCanvas.screenWidth);
                specks[i][1] = 0;
            }
            graphics.fillRect(specks[i][0], specks[i][1], size, size);
        }
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }
}

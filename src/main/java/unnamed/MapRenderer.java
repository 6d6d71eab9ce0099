package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The ground layer: WorldMap's ground tiles drawn through renderArea into a buffer the size of the
 * view, redrawn when the scroll moves or after reset.
 */
public final class MapRenderer {

    /**
     * Shared by all renderers, so reset() invalidates it for every one.
     */
    private static Image buffer;
    private static boolean valid;
    private final WorldMap map;
    private int scrollX;
    private int scrollY;
    private int drawnX;
    private int drawnY;

    public MapRenderer(WorldMap map) {
        this.map = map;
    }

    public static void reset() {
        valid = false;
    }

    public final void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    public final void render(Graphics graphics) {
        // A view-size change needs a new buffer, and a new buffer must be drawn.
        if (buffer == null || buffer.getWidth() != WorldMap.viewWidth || buffer.getHeight() != WorldMap.viewHeight) {
            buffer = Image.createImage(WorldMap.viewWidth, WorldMap.viewHeight);
            valid = false;
        }
        // Redraws only when invalid or scrolled. Otherwise the cached buffer is copied as it is.
        if (!valid || drawnX != scrollX || drawnY != scrollY) {
            map.renderArea(buffer.getGraphics(), 0, 0, scrollX, scrollY, WorldMap.viewWidth, WorldMap.viewHeight);
            drawnX = scrollX;
            drawnY = scrollY;
            valid = true;
        }
        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}

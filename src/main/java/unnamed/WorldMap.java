/*
 * Keeps one isometric tile map in static fields and provides its drawing, screen-to-tile picking
 * and path search. The constructor reads the sprite resource, an address table followed by sprite
 * records, and must run before loadMap. loadMap decodes a packed map into tileData and tileFlags,
 * loads the images that map needs and marks the view dirty. Each frame, render resets the renderer
 * when dirty, moves the camera and works out the visible tile rectangle; drawVisibleTiles then
 * draws tiles and the units on them through drawSprite. pickTile and hasLineOfSight invert the
 * tile-to-pixel formulas, and findPath runs an A* search whose steps hasClearPath allows or
 * blocks.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class WorldMap {

    /**
     * These four lists and selectedIndex are what resetState clears; -1 in selectedIndex means no
     * selection, the same value getNoSelection returns.
     */
    public static Vector mapData = new Vector();
    public static Vector mapInfo = new Vector();
    public static Vector mapObjects = new Vector();
    public static Vector mapLabels = new Vector();
    public static byte selectedIndex = -1;
    /**
     * Indexed [x][y] with x below mapWidth and y below mapHeight; the bit layout is given above
     * getTileLayer.
     */
    private static short[][] tileData;
    /**
     * The low 4 bits hold the tile height (0-15) and bit 4 holds the occupied flag read by
     * isOccupied.
     */
    private static byte[][] tileFlags;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    /**
     * Pixels a tile or camera is raised per height unit: a height of 3 with a step of 5 lifts a
     * tile by 15 pixels.
     */
    public static int elevationStep = 0;
    public static Random random = new Random();
    /**
     * Sized from the resource header and indexed by the image numbers in sprite part records;
     * slots are filled by loadTileImages or loadAllTileImages and stay null until then.
     */
    private static Image[] tileImages;
    /**
     * Set by loadMap to tileWidth*mapHeight/2. With 64-pixel tiles and mapHeight 10 it is 320, so
     * the leftmost tile (0, 9) is centred at 320 - 288 = 32.
     */
    public static int originX = 0;
    /**
     * World pixel of the view's top-left corner; setScrollPosition sets both fields and passes
     * them on to the renderer.
     */
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    public static String mapName = "";
    public static int[][] objectCoords;
    public static String[] objectNames;
    public static byte objectIndex;
    public static int viewportCols = 10;
    public static int viewportRows = 10;
    /**
     * The index must stay in 0-3. Bit 0 flips horizontally and bit 1 flips vertically: 1 is a
     * mirror, 2 is a mirror rotated 180 (a vertical flip), and 3 is a plain 180 rotation (both
     * flips).
     */
    public final int[] transforms = new int[]{
    		Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
    public static MapRenderer renderer;
    public static byte[] resourceData;
    /**
     * Number of 4-byte entries in the address table at the start of resourceData; dataOffset is
     * the byte count that skips past it.
     */
    private static short headerCount = 0;
    private static int dataOffset = 0;
    public static boolean dirty;
    /**
     * Scratch arrays for pickTile, reused on every call: one packed cell per probe (16) and two
     * triangle costs per probe (32).
     */
    private static int[] candidateCells = new int[16];
    private static int[] candidateCosts = new int[32];

    /**
     * On Nokia devices every image is loaded here; elsewhere loadMap loads only the images its
     * tiles use.
     */
    public WorldMap() {
        loadResource("/refe.refx");
        if (GameScreen.isNokia()) {
            loadAllTileImages();
        }
        renderer = new MapRenderer(this);
    }

    /**
     * Reads a short entry count and a short image count, then keeps the remaining bytes as
     * resourceData. Any exception returns early, keeping whatever was set before it.
     */
    private final void loadResource(String path) {
        try {
        	InputStream resourceStream = getClass().getResourceAsStream(path);
            DataInputStream input;
            headerCount = (input = new DataInputStream(resourceStream)).readShort();
            // Record addresses are relative to the end of the table. For example, 100 entries put
            // the records from byte 400 on.
            dataOffset = headerCount * 4;
            tileImages = new Image[input.readShort()];
                
            resourceData = new byte[input.available()];
            input.readFully(resourceData);
            input.close();
            resourceStream.close();
        }catch (Exception e) {
            return;
        }
        
    }

    /**
     * Reads the big-endian 32-bit entry number index from the address table.
     */
    private static final int readResourceInt(int index) {
        // The value is a record address relative to dataOffset, and every caller adds dataOffset
        // to it.
        return (0xFF & resourceData[index * 4]) << 24
                | (0xFF & resourceData[index * 4 + 1]) << 16
                | (0xFF & resourceData[index * 4 + 2]) << 8
                | 0xFF & resourceData[index * 4 + 3];
    }

    // type 0: the sprite is composed of image parts; otherwise it is a list of frames
    private void drawSprite(Graphics graphics, int spriteId, int x, int y, int frame, int flags) {
        int address = readResourceInt(spriteId);
        // Record layout from its address: byte 0 is the type, bytes 2 and 3 are the x and y spans
        // read by drawVisibleTiles, byte 4 is the entry count, and entries start at byte 5.
        byte type = resourceData[address + dataOffset];
        byte count = resourceData[address + dataOffset + 4];
        int tableOffset = address + dataOffset + 4 + 1;

        if (type == 0) {
            for (int part = 0; part < count; ++part) {
                // Each part takes 5 bytes: a big-endian image index, signed x and y offsets, and a
                // transform. The transform is XORed with the caller's flags, so flipping the whole
                // sprite also flips each part's own flip.
                int transform = flags ^ resourceData[tableOffset + part * 5 + 4];

                int offsetX = resourceData[tableOffset + part * 5 + 2];
                byte offsetY = resourceData[tableOffset + part * 5 + 3];
                short imageIndex = (short) (((resourceData[tableOffset + part * 5] & 255) << 8) | (resourceData[tableOffset + part * 5 + 1] & 255));
                Image image = tileImages[imageIndex];
                int width = image.getWidth();
                // A horizontal flip mirrors the part's left edge around x: offset -8 with width 20
                // becomes 8 - 20 = -12.
                if ((transform & 1) != 0) {
                    offsetX = -offsetX - width;
                }

                if (transform == 0) {
                    graphics.drawImage(image, x + offsetX, y + offsetY, 0);
                } else {
                    ImageLoader.drawTransformed(graphics, image, 0, 0, transforms[transform], x + offsetX, y + offsetY);
                }
            }

        } else if (frame < count) {
            // Frame-list entries are 2-byte sprite ids. The chosen frame's sprite is drawn
            // recursively with the same frame and flags, and a frame at or beyond count draws
            // nothing.
            this.drawSprite(graphics, (short) (((resourceData[tableOffset + frame * 2] & 255) << 8) | (resourceData[tableOffset + frame * 2 + 1] & 255)), x, y, frame, flags);

        }
    }

    /**
     * Clears to black, places the camera and computes the visible tile rectangle. It then draws
     * the renderer's layer, the tiles with their units, and finally the object labels.
     */
    public final void render(Graphics graphics) {
    	
        // loadMap sets dirty, so the first frame after a new map resets MapRenderer before
        // anything is drawn.
        if (dirty) {
        	MapRenderer.reset();
        	dirty = false;
        }

        // A unit's tileY is the map's first index and its tileX the second, matching the test in
        // drawVisibleTiles.
        int heightAtPlayer = elevationStep * this.getTileHeight(GameScreen.instance.player.tileY, GameScreen.instance.player.tileX);
        // In state 4 the camera follows the player, centred on them and raised by the height of
        // the player's tile.
        if (GameScreen.state == 4) {
            this.setScrollPosition(GameScreen.instance.player.posX - (viewWidth >> 1), GameScreen.instance.player.posY - (viewHeight >> 1) - heightAtPlayer);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        // The bottom edge is pushed down by 15 steps, the largest 4-bit height, so that raised
        // tiles lying below the view still get drawn.
        int bottomY = scrollY + elevationStep * 15;
        // These invert tileToScreen at the view's corners. The x bounds come from the top-left and
        // bottom-right corners, and the y bounds from the top-right and bottom-left. With 64x32
        // tiles, originX 320 and scroll (0,0), fromX is (0 - 160)/32 = -5, which the clamp below
        // raises to 0.
        int fromX = (scrollY + (scrollX - originX) * tileHeight / tileWidth) / tileHeight;
        int toX = (bottomY + viewHeight + (scrollX + viewWidth - originX) * tileHeight / tileWidth) / tileHeight;
        int fromY = (scrollY - (scrollX + viewWidth - originX) * tileHeight / tileWidth) / tileHeight;
        int toY = (bottomY + viewHeight - (scrollX - originX) * tileHeight / tileWidth) / tileHeight;
        if (fromX < 0) {
            fromX = 0;
        }

        if (fromY < 0) {
            fromY = 0;
        }

        // The upper bounds may equal mapWidth or mapHeight, one past the last index, because
        // drawVisibleTiles loops inclusively and the getters return 0 outside the map.
        if (toX > mapWidth) {
            toX = mapWidth;
        }

        if (toY > mapHeight) {
            toY = mapHeight;
        }

        renderer.render(graphics);
        this.drawVisibleTiles(graphics, fromX, fromY, toX, toY);

        int objectCount = objectCoords.length;

        // Labels are drawn only for objects inside the tile rectangle. Each is centred above its
        // tile, 50 pixels plus 5 per height unit up, in white (0xFFFFFF) with an outline.
        for (int i = 0; i < objectCount; ++i)
            if (objectCoords[i][0] >= fromX && objectCoords[i][0] <= toX && objectCoords[i][1] >= fromY && objectCoords[i][1] <= toY)
                TextRenderer.drawOutlinedText(graphics, objectNames[i], this.tileToScreenX(objectCoords[i][0], objectCoords[i][1]) - scrollX,
                        this.tileToScreenY(objectCoords[i][0], objectCoords[i][1]) - scrollY
                        - 50 - this.getTileHeight(objectCoords[i][0], objectCoords[i][1]) * 5, 0, 16777215, Graphics.HCENTER | Graphics.TOP);

    }

    // returns the picked tile packed as (x << 16 | y)
    public static int pickTile(int x, int y) {
        // Probes move down the screen one tile height at a time, up to 16 probes. A tile raised by
        // its height can cover a point that lies above its flat position.
        for (int i = 0; i < 16; ++i) {
            int probeY = y + i * tileHeight;
            short tileX = screenToTileX(x, probeY);
            short tileY = screenToTileY(x, probeY);
            int lift = elevationStep
                    * getTileHeight(tileX, tileY);
            int halfWidth = tileWidth >> 1;
            int halfHeight = tileHeight >> 1;

            // The raised diamond is split into an upper triangle (top, left and right corners) and
            // a lower triangle (left, right and bottom corners).
            int[][] upper = new int[3][2];
            int[][] lower = new int[3][2];
            upper[0][0] = halfWidth * (tileX - tileY) + originX;
            upper[0][1] = halfHeight * (tileX + tileY) - lift - halfHeight;
            lower[0][0] = upper[1][0] = upper[0][0] - halfWidth;
            lower[0][1] = upper[1][1] = upper[0][1] + halfHeight;
            lower[1][0] = upper[2][0] = upper[0][0] + halfWidth;
            lower[1][1] = upper[2][1] = upper[0][1] + halfHeight;
            lower[2][0] = upper[0][0];
            lower[2][1] = upper[0][1] + tileHeight;
            candidateCosts[i * 2] = computeTriangleCost(x, y, upper);
            candidateCosts[i * 2 + 1] = computeTriangleCost(x, y, lower);
            // Tile (3, 7) packs to 3<<16 | 7 = 196615.
            candidateCells[i] = tileX << 16 | tileY;
            // A point inside either triangle returns at once; otherwise pickBestCandidate takes
            // the nearest of all 32 triangles.
            if (candidateCosts[i * 2] == 0 || candidateCosts[i * 2 + 1] == 0) {
                return candidateCells[i];
            }
        }

        return pickBestCandidate();
    }

    /**
     * Costs are stored two per probe, so index/2 maps a triangle back to its probe's cell. The
     * strict comparison keeps the earliest probe on ties, and if every cost is 1000000 or more the
     * first probe wins.
     */
    private static int pickBestCandidate() {
        int best = 0;
        int lowest = 1000000;
        for (int i = 0; i < 32; ++i) {
            if (candidateCosts[i] < lowest) {
                lowest = candidateCosts[i];
                best = i;
            }
        }
        return candidateCells[best / 2];
    }

    // zero when the point lies inside the triangle
    private static int computeTriangleCost(int x, int y, int[][] vertices) {
        // Adds twice the areas of the three triangles the point forms with each edge, then
        // subtracts twice the triangle's own area. For the triangle (0,0),(4,0),(0,4) that area
        // term is 16: point (1,1) costs 0, and point (4,4) costs 48 - 16 = 32.
        int area = Math.abs(
                (vertices[0][0] - vertices[2][0]) * (vertices[1][1] - vertices[2][1])
                - (vertices[0][1] - vertices[2][1]) * (vertices[1][0] - vertices[2][0]));
        return Math.abs((x - vertices[2][0]) * (vertices[1][1] - vertices[2][1])
                - (y - vertices[2][1]) * (vertices[1][0] - vertices[2][0])) + Math.abs(
                (vertices[0][0] - vertices[2][0]) * (y - vertices[2][1])
                - (vertices[0][1] - vertices[2][1]) * (x - vertices[2][0])) + Math.abs(
                (vertices[0][0] - x) * (vertices[1][1] - y) - (vertices[0][1] - y) * (vertices[1][0] - x))
                - area;
    }

    /**
     * Draws the map into a clipped screen rectangle as seen from world point (worldX, worldY). It
     * fills the rectangle black first and restores the full-view clip at the end.
     */
    public final void renderArea(Graphics graphics, int left, int top, int worldX, int worldY, int width, int height) {
        // startX is two indices before the tile under the world point, which moves the start one
        // tile width left and one tile height up on screen.
        int startX = ((worldY + (worldX - originX) * tileHeight / tileWidth) / tileHeight) - 2;
        int startY = (worldY - (worldX - originX) * tileHeight / tileWidth) / tileHeight;
        graphics.setColor(0);
        graphics.setClip(left, top, width, height);
        graphics.fillRect(left, top, width, height);
        // These are the start tile's pixel position and its offset into the area. Each later
        // column steps x+1 and y-1, which is one tile width to the right on the same screen row.
        int originPixelX = (tileWidth * (startX - startY) >> 1) + originX - (tileWidth >> 1);
        int originPixelY = tileHeight * (startX + startY) >> 1;
        int drawX = left - (worldX - originPixelX) + (tileWidth >> 1);
        int drawY = top - (worldY - originPixelY) + tileHeight;
        byte halfSteps = 2;

        // width/tileWidth + 3 columns cover the area plus the tiles cut by its edges.
        for (int column = 0; column < width / tileWidth + 3; ++column) {
            boolean more = true;

            // A column walks down in steps. At half 0 the tile is (startX+step, startY+step); at
            // half 1 it is the x+1 neighbour, drawn half a tile further right and down.
            for (int step = 0; more; ++step) {
                for (int half = 0; half < halfSteps; ++half) {
                    int tileX = startX + step + half;
                    int tileY = startY + step;
                    // Negative indices are skipped, but passing mapWidth or mapHeight ends the
                    // column.
                    if (tileX >= 0 && tileY >= 0) {
                        if (tileX >= mapWidth || tileY >= mapHeight) {
                            more = false;
                            break;
                        }

                        int tileId = getTileId(tileX, tileY);
                        int tileDrawY = drawY + step * tileHeight + half * (tileHeight >> 1) - getTileHeight(tileX, tileY) * elevationStep;
                        // Only tiles with the opaque bit are drawn here, always with frame 0 and
                        // with the tile's layer bits as the transform flags.
                        if (isTileOpaque(tileX, tileY)) {
                            drawSprite(graphics, tileId, drawX + half * (tileWidth >> 1), tileDrawY,
                                    0, getTileLayer(tileX, tileY));
                        }

                        // The column ends when the right-hand tile's offset from the start row,
                        // less one tile height and 4 pixels, exceeds the area height.
                        if (half > 0 && tileDrawY - drawY - tileHeight - 4 > height) {
                            more = false;
                            break;
                        }
                    }
                }
            }

            drawX += tileWidth;
            ++startX;
            --startY;
        }

        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * Converts the pixel point to tile indices with the screenToTileX/Y formulas, then tests the
     * step to the target with hasClearPath.
     */
    public static final boolean hasLineOfSight(int x, int y, int targetX, int targetY) {
        int tileX = (y + (x - originX) * tileHeight / tileWidth)
                / tileHeight;
        int tileY = (y - (x - originX) * tileHeight / tileWidth)
                / tileHeight;

        return hasClearPath(tileX, tileY, targetX, targetY);
    }

    /**
     * Only the start tile is checked: equal tiles pass, a drop of more than 2 height units blocks,
     * otherwise the start tile's walkable bit decides.
     */
    private static boolean hasClearPath(int fromX, int fromY, int toX, int toY) {
        if (fromX == toX && fromY == toY) {
            return true;
        }
        if (getTileHeight(fromX, fromY) - getTileHeight(toX, toY) > 2) {
            return false;
        }
        return isWalkable(fromX, fromY);
    }

    /**
     * Inverts tileToScreenX/Y while ignoring height. With 64x32 tiles and originX 320, tile
     * (2,1)'s centre (352, 64) maps back to 80/32 = 2 and, in screenToTileY, 48/32 = 1. Division
     * truncates toward zero, so points just past the negative edges map to 0 instead of -1.
     */
    public static final short screenToTileX(int x, int y) {
        return (short) (
                (y + (x - originX) * tileHeight / tileWidth) / tileHeight);
    }

    public static final short screenToTileY(int x, int y) {
        return (short) (
                (y - (x - originX) * tileHeight / tileWidth) / tileHeight);
    }

    /**
     * tileData bits: 0-9 tile id, 10-11 layer, 12-13 variant, 14 walkable, 15 opaque. Outside the
     * map every getter gives 0 or false.
     */
    private static int getTileLayer(int x, int y) {
        return (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight
                ? (tileData[x][y] & 3072) >> 10
                : 0);
    }

    public static final boolean isWalkable(int x, int y) {
        // Row and column 0 never count as walkable since the bounds are strict.
        return x > 0 && x < mapWidth && y > 0 && y < mapHeight
                && (tileData[x][y] & 16384) >> 14 != 0;
    }

    public static final byte getTileHeight(int x, int y) {
        return (byte) (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight ? (tileFlags[x][y] & 15) >> 0 : 0);
    }

    private static int getTileId(int x, int y) {
        return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight ? (tileData[x][y] & 1023) >> 0 : 0;
    }

    private static int getTileVariant(int x, int y) {
        return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight
                ? (tileData[x][y] & 12288) >> 12
                : 0;
    }

    /**
     * Variants wrap: 4 or more becomes 0 and anything below 0 becomes 3. The value is written into
     * bits 12-13, and -12289 is the mask that clears just those bits.
     */
    private static void setTileVariant(int x, int y, int variant) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            if (variant > 3) {
                variant = 0;
            }
            if (variant < 0) {
                variant = 3;
            }
            tileData[x][y] = (short) (tileData[x][y] & -12289 | variant << 12);
        }
    }

    /**
     * Rewrites the height nibble of each tile in the rectangle and keeps bits 4-7. There is no
     * bounds check, so the rectangle must lie inside the map. level must be 0-15, since it is ORed
     * in unmasked and a larger value would set the occupied bit.
     */
    public static final void fillTileHeight(int fromX, int fromY, int width, int height, byte level) {
        for (int x = fromX; x < fromX + width; ++x) {
            for (int y = fromY; y < fromY + height; ++y) {
                tileFlags[x][y] = (byte) (tileFlags[x][y] & -16 | level << 0);
            }
        }
    }

    private static boolean isOccupied(int x, int y) {
        return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight
                && (tileFlags[x][y] & 16) >> 4 != 0;
    }

    /**
     * -17 clears only bit 4. The flag lets drawVisibleTiles skip the unit scan on empty tiles.
     */
    public static final void setOccupied(int x, int y, boolean occupied) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            tileFlags[x][y] = (byte) (tileFlags[x][y] & -17 | (occupied ? 1 : 0) << 4);
        }
    }

    private static boolean isTileOpaque(int x, int y) {
        return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight
                && (tileData[x][y] & 32768) >> 15 != 0;
    }

    /**
     * Walks the rectangle by x and then y, drawing each tile followed by the units standing on it.
     * It recurses for sprites that span more than one cell.
     */
    private final void drawVisibleTiles(Graphics graphics, int fromX, int fromY, int toX, int toY) {
        for (int x = fromX; x <= toX; ++x) {
            for (int y = fromY; y <= toY; ++y) {
                int tileId;
                // For an empty tile (id 0) the row ends if the next y reaches toY, or if the next
                // tile's span in the direction its layer picks is below 2. If the next tile is
                // also empty, this y is skipped. Otherwise processing continues with id 0.
                if ((tileId = getTileId(x, y)) == 0) {
                    int nextY = y + 1;

                    if (nextY >= toY) {
                        break;
                    }

                    int nextTileId;
                    if ((nextTileId = getTileId(x, nextY)) == 0) {
                        continue;
                    }

                    int nextAddress = readResourceInt(nextTileId);
                    byte nextSpanX = resourceData[nextAddress + dataOffset + 2];
                    byte nextSpanY = resourceData[nextAddress + dataOffset + 3];
                    int nextLayer;
                    if (((nextLayer = getTileLayer(x, nextY)) == 0 || nextLayer == 2 ? nextSpanY : nextSpanX) < 2) {
                        break;
                    }
                }

                // The opaque bit stops the tile itself being drawn here and skips its span
                // recursion, but units on it are still drawn.
                boolean visible = !isTileOpaque(x, y);
                int address = readResourceInt(tileId);
                byte type = resourceData[address + dataOffset];
                byte frameCount = resourceData[address + dataOffset + 4];
                int layer = getTileLayer(x, y);
                byte spanX = resourceData[address + dataOffset + 2];
                byte spanY = resourceData[address + dataOffset + 3];
                if (visible) {
                    int screenX = (tileWidth * (x - y) >> 1) + originX - scrollX;
                    int screenY = (tileHeight * (x + y) >> 1) + tileHeight - scrollY;
                    byte height = getTileHeight(x, y);
                    int frame = 0;
                    // Type 1 sprites animate. The stored variant advances one frame per call and
                    // wraps to 0 at frameCount, so 3 frames cycle 0, 1, 2, 0. The new value is
                    // stored back for the next call.
                    if (type == 1) {
                        frame = getTileVariant(x, y);
                        if (++frame >= frameCount) {
                            frame = 0;
                        }

                        setTileVariant(x, y, frame);
                    }

                    drawSprite(graphics, tileId, screenX,
                            screenY - height * elevationStep, frame,
                            layer);
                }

                int count;
                Unit unit;
                // Units are drawn right after their tile so that later tiles overlap them. The
                // tile's x must equal the unit's tileY and its y the unit's tileX.
                if (isOccupied(x, y)) {
                    count = UnitManager.getUnitCount();

                    for (int index = 0; index < count; ++index) {
                        if ((unit = UnitManager.getUnit(index)).visible
                                && x == unit.tileY && y == unit.tileX) {
                            unit.draw(graphics);
                        }
                    }
                }

                // A tile spanning more than one cell redraws the cells beside it on top (spanX for
                // layers 0 and 2, spanY otherwise). A 3-wide tile at (5,2) redraws x 3 to 5 for y
                // 3 to toY.
                if (visible && (count = layer == 0 || layer == 2 ? spanX : spanY) > 1) {
                    drawVisibleTiles(graphics, x - count + 1, y + 1, x, toY);
                }
            }
        }
    }

    /**
     * Decodes the packed bytes and reads the header: a skipped string, then width, height, tile
     * width, tile height and elevation step as ints. It then reads one short and one byte per
     * tile, x-major. On success the map is marked dirty, the unit list is emptied and the
     * commander is re-added and repositioned.
     */
    public static final boolean loadMap(byte[] packed) {
        try {
            byte[] data = new ByteDecoder().decode(packed);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteStream);
            int i;
            // Off Nokia, the image cache is replaced with an empty array of the same size and
            // collected, so only images for this map get loaded below.
            if (!GameScreen.isNokia()) {
                i = tileImages.length;
                tileImages = null;
                tileImages = new Image[i];
                System.gc();
            }

            input.readUTF();
            mapWidth = input.readInt();
            mapHeight = input.readInt();
            tileWidth = input.readInt();
            tileHeight = input.readInt();
            elevationStep = input.readInt();
            originX = tileWidth * mapHeight >> 1;
            tileData = new short[mapWidth][mapHeight];
            tileFlags = new byte[mapWidth][mapHeight];

            for (i = 0; i < mapWidth; ++i) {
                for (int y = 0; y < mapHeight; ++y) {
                    short tile = input.readShort();
                    byte flags = input.readByte();
                    tileData[i][y] = tile;
                    tileFlags[i][y] = flags;
                    // Each tile starts at a random variant; Math.abs keeps the remainder of a
                    // negative int within 0-3.
                    setTileVariant(i, y, Math.abs(random.nextInt() % 4));
                }
            }

            if (!GameScreen.isNokia()) {
                // Walks every tile inside one open pack, and loadTileImages skips images that are
                // already cached.
                ImageLoader.openPack("png");
                for (i = 0; i < mapWidth; ++i) {
                    for (int y = 0; y < mapHeight; ++y) {
                        loadTileImages(getTileId(i, y));
                    }
                }

                ImageLoader.closePack();
            }
    		
    		input.close();
    		byteStream.close();

        } catch (Exception ex) 
        {
            // On failure false is returned before dirty, the unit list or the commander are
            // touched.
            return false;
        }
        WorldMap.dirty = true;
        UnitManager.clearUnits();
        UnitManager.addUnit(Commander.getInstance());
        Commander.getInstance().refreshPosition();
        System.out.println("Инициализация карты!");
        return true;
    }

    /**
     * Type 1 records list 2-byte sprite ids, which are followed recursively. Other records list
     * 5-byte parts whose image index selects the file p<index>.png, loaded only when its slot is
     * empty. A failed image is printed and the remaining parts still load.
     */
    private static void loadTileImages(int spriteId) {
        int address = readResourceInt(spriteId);
        byte type = resourceData[address + dataOffset];
        byte count = resourceData[address + dataOffset + 4];
        int tableOffset = address + dataOffset + 4 + 1;

        for (int part = 0; part < count; ++part) {
            if (type == 1) {
                loadTileImages((short) (((resourceData[tableOffset + part * 2] & 255) << 8)
                        | (resourceData[tableOffset + part * 2 + 1] & 255)));
            } else {
                try {
                    short imageIndex;
                    if (tileImages[imageIndex = (short) (
                            ((resourceData[tableOffset + part * 5] & 255) << 8) | (resourceData[tableOffset + part * 5 + 1] & 255))] == null) 
                    {
                        tileImages[imageIndex] = ImageLoader.loadImage(
                                "p" + imageIndex + ".png");
                    }
                } catch (Exception e) 
                {e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills every null slot of tileImages from p<i>.png inside one open pack; a failed image stays
     * null and the loop continues.
     */
    private static void loadAllTileImages() {
        ImageLoader.openPack("png");

        for (int i = 0; i < tileImages.length; ++i) {
            try {
                if (tileImages[i] == null) {
                    tileImages[i] = ImageLoader.loadImage(
                            "p" + i + ".png");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        ImageLoader.closePack();
    }

    /**
     * renderer is created by the constructor, so this needs a WorldMap to have been built first.
     */
    public static void setScrollPosition(int x, int y) {
        scrollX = x;
        scrollY = y;
        renderer.setScroll(scrollX, scrollY);
    }

    /**
     * Centre of tile (x,y) in world pixels: with 64x32 tiles and originX 320, tile (2,1) gives
     * (352, 64).
     */
    public static int tileToScreenX(int x, int y) {
        return (tileWidth * (x - y) >> 1) + originX;
    }

    public static int tileToScreenY(int x, int y) {
        return (tileHeight * (x + y) >> 1) + (tileHeight >> 1);
    }

    // Centres the view on tile (row, col), lifted by its height when lift is set, as render does in state 4.
    public static void centerOn(int row, int col, boolean lift) {
        setScrollPosition(tileToScreenX(row, col) - (viewWidth >> 1), tileToScreenY(row, col) - (viewHeight >> 1) - (lift ? elevationStep * getTileHeight(row, col) : 0));
    }

    // Tile (row, col) as walkTo takes it: x is the column (second index), y the row (first index).
    public static short walkTargetX(int row, int col) {
        return (short) col;
    }

    public static short walkTargetY(int row, int col) {
        return (short) row;
    }

    /**
     * Linear search by packed tile index that returns null when the key is absent, so each lookup
     * costs the length of the list.
     */
    private static PathNode findNodeByKey(Vector list, int key) {
        PathNode node = null;
        int size = list.size();

        for (int i = 0; i < size; ++i) {
            if ((node = (PathNode) list.elementAt(i)).index == key) {
                return node;
            }
        }

        return null;
    }

    /**
     * The same linear search, applied by findPath to the closed list.
     */
    private static PathNode findNodeByKeyInList(Vector list, int key) {
        PathNode node = null;
        int size = list.size();

        for (int i = 0; i < size; ++i) {
            if ((node = (PathNode) list.elementAt(i)).index == key) {
                return node;
            }
        }

        return null;
    }

    /**
     * Returns the first node with the smallest total. The list must be non-empty, which findPath's
     * loop condition ensures.
     */
    private static PathNode findLowestCostNode(Vector list) {
        PathNode best = (PathNode) list.elementAt(0);
        int size = list.size();

        for (int i = 0; i < size; ++i) {
            PathNode node;
            if ((node = (PathNode) list.elementAt(i)).total < best.total) {
                best = node;
            }
        }

        return best;
    }

    // A* search over tiles indexed as x * mapHeight + y
    public static final Vector findPath(int startX, int startY, int goalX, int goalY) {
        // With mapHeight 20, tile (3,5) becomes 65, and it decodes back as 65/20 = 3 and 65%20 =
        // 5.
        int startIndex = startX * mapHeight + startY;
        int goalIndex = goalX * mapHeight + goalY;
        Vector openList = new Vector();
        Vector closedList = new Vector();
        Vector resultPath = new Vector();

        openList.addElement(new PathNode(startIndex, 0, 0));

        int iterations = 0;
        boolean targetFound = false;
        // At most 501 nodes are expanded. A longer search ends as if the goal were unreachable.
        while (openList.size() != 0 && iterations++ <= 500) {
            PathNode currentNode = findLowestCostNode(openList);

            openList.removeElement(currentNode);
            closedList.addElement(currentNode);

            if (currentNode.index == goalIndex) {
                targetFound = true;
                break;
            }


            // The nine offsets include (0,0), which yields the current node; it is then rejected
            // because the current node is already closed.
            for (int dir = 1; dir <= 9; dir++) {
                int dirX = (dir - 1) % 3 - 1;
                int dirY = (dir - 1) / 3 - 1;

                int neighborIndex = currentNode.index + dirY * mapHeight + dirX;

                int currentX = currentNode.index / mapHeight;
                int currentY = currentNode.index % mapHeight;

                int neighborX = neighborIndex / mapHeight;
                int neighborY = neighborIndex % mapHeight;

                // Index 0 and indices past the map are rejected. hasClearPath runs from the
                // neighbour toward the current tile, so a neighbour more than 2 units higher
                // blocks the move; otherwise the neighbour's walkable bit decides.
                if (neighborIndex <= 0 || neighborIndex >= mapHeight * mapWidth || !hasClearPath(
                        neighborX, neighborY, currentX, currentY) || findNodeByKeyInList(closedList, neighborIndex) != null) {
                    continue;
                }

                PathNode existingNode;
                if ((existingNode = findNodeByKey(openList, neighborIndex)) == null) {
                    int goalGridY = goalIndex % mapHeight;
                    int goalGridX = goalIndex / mapHeight;
                    // Manhattan distance times 10 matches the straight step cost of 10; diagonal
                    // steps cost 14.
                    int heuristicCost = (Math.abs(goalGridY - neighborY) + Math.abs(
                            goalGridX - neighborX)) * 10;
                    PathNode newNode;
                    if (Math.abs(dirX) == Math.abs(dirY)) {
                        newNode = new PathNode(neighborIndex, currentNode.cost + 14,
                                heuristicCost);
                    } else {
                        newNode = new PathNode(neighborIndex, currentNode.cost + 10,
                                heuristicCost);
                    }
                    newNode.parent = currentNode;
                    openList.addElement(newNode);
                } else {
                    int indexDiff;
                    int costDiff;
                    // For a node already open, the step cost comes from the index difference:
                    // ±mapHeight±1 is diagonal (14) and anything else straight (10). A cheaper
                    // route reparents the node and recomputes its total.
                    if ((indexDiff = existingNode.index - currentNode.index)
                            != -mapHeight - 1 && indexDiff != -mapHeight + 1
                            && indexDiff != mapHeight - 1 && indexDiff != mapHeight + 1) {
                        costDiff = 10;
                    } else {
                        costDiff = 14;
                    }
                    if (existingNode.cost > currentNode.cost + costDiff) {
                        existingNode.parent = currentNode;
                        existingNode.cost = currentNode.cost + costDiff;
                        existingNode.total = existingNode.cost + existingNode.heuristic;
                    }
                }
            }
        }
        if (targetFound) {
            // The goal is the last node closed, because the loop breaks right after adding it.
            PathNode lastNode = (PathNode) closedList.elementAt(closedList.size() - 1);
            // The path runs goal first and leaves out the start node, so a goal on the start tile
            // gives an empty path.
            while (lastNode.index != startIndex) {
                resultPath.addElement(lastNode);
                lastNode = lastNode.parent;
            }
        } else if (!Commander.getInstance().attackPending) {
            GameScreen.addMessage("Перейти немного вдали от вашего собственного!", 4);
        }

        return resultPath;
    }

    public static byte getNoSelection() {
        return -1;
    }

    /**
     * Clears only the lists and the selection; map arrays, dimensions and images stay as loaded.
     */
    public static void resetState() {
        mapData.removeAllElements();
        mapInfo.removeAllElements();
        mapObjects.removeAllElements();
        mapLabels.removeAllElements();
        selectedIndex = -1;
    }
}

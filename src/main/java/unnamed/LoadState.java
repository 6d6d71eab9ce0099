package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Module 0x02 server messages: a map to enter (0x02001000) and the world map (0x02001001).
 * A map is `UTF name, int n, n bytes packed map, short k, k x (int first, int second, UTF label)`;
 * the packed map is zlib data that ByteDecoder unpacks for WorldMap.loadMap:
 * `UTF name, int mapWidth, int mapHeight, int tileWidth, int tileHeight, int elevationStep`, then
 * for each first index < mapWidth and second index < mapHeight `short tile, byte flags`
 * (bit meanings at WorldMap.getTileLayer and getTileHeight).
 */
public final class LoadState {

    public static boolean loaded;

    public static boolean isLoaded() {
        return loaded;
    }

    public static void readState(int type, byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (type == 0x02001000) {
            String name = in.readUTF();
            byte[] packed = new byte[in.readInt()];
            in.readFully(packed);
            // A count of k gives k pairs of (first, second) with one label each.
            int[][] coords = new int[in.readShort()][2];
            String[] labels = new String[coords.length];
            for (int i = 0; i < coords.length; ++i) {
                coords[i][0] = in.readInt();
                coords[i][1] = in.readInt();
                labels[i] = in.readUTF();
            }
            // The four vectors are appended together, so one index refers to the same map in each.
            WorldMap.mapData.addElement(packed);
            WorldMap.mapInfo.addElement(name);
            WorldMap.mapObjects.addElement(coords);
            WorldMap.mapLabels.addElement(labels);
            // The map just received becomes the selected one.
            WorldMap.selectedIndex = (byte) (WorldMap.mapData.size() - 1);
            WorldMap.mapName = name;
            // setState(3) clears loaded, so it comes first.
            if (GameScreen.state == 4) {
                GameScreen.setState((byte) 3);
            }
            // Set whatever the state, after setState so it is not cleared again.
            loaded = true;
        } else if (type == 0x02001001) {
            // The world map is kept as the whole raw message for SubGame.
            SubGame.data = data;
            GameScreen.instance.enterWorldMap();
        }
    }
}

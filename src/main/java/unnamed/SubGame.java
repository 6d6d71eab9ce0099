package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The world map screen (GameScreen state 7): the places of the 0x02001001 message
 * `UTF title, short k, k x (UTF name, short x, short y)` drawn at their screen points, the
 * player's (the one named as its map) marked.
 * A tap or the fire, soft or clear key returns to the game.
 */
public final class SubGame {

    public static byte[] data;
    private static String title;
    private static String[] names;
    private static short[][] points;

    public static void start() {
        GameScreen.instance.setSubForm(null); // the main menu it was chosen from
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            title = in.readUTF();
            // The count is a signed short read before the entries, and it sizes both arrays.
            names = new String[in.readShort()];
            points = new short[names.length][2];
            for (int i = 0; i < names.length; ++i) {
                names[i] = in.readUTF();
                points[i][0] = in.readShort();
                points[i][1] = in.readShort();
            }
        } catch (Exception e) {
            // Any read failure leaves an empty title and no places, so render draws only the back
            // label.
            title = "";
            names = new String[0];
        }
    }

    public static void render(Graphics graphics) {
        GameScreen screen = GameScreen.instance;
        // Checked before drawing: a pressed fire, soft or clear key leaves without drawing this
        // frame.
        if (screen.isKeyDown((byte) 14) || screen.isKeyDown((byte) 17) || screen.isKeyDown((byte) 18) || screen.isKeyDown((byte) 19)) {
            close();
            return;
        }
        graphics.setColor(16777215);
        graphics.drawString(title, BaseCanvas.screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < names.length; ++i) {
            // the player's region (the map it is on) is marked red and larger
            int size = names[i].equals(WorldMap.mapName) ? 4 : 2;
            graphics.setColor(size == 4 ? 16711680 : 16776960);
            // A square centred on the point: size 4 gives 9 x 9 pixels, size 2 gives 5 x 5.
            graphics.fillRect(points[i][0] - size, points[i][1] - size, 2 * size + 1, 2 * size + 1);
            graphics.setColor(16777215);
            // Each name is centred 3 pixels below its point.
            graphics.drawString(names[i], points[i][0], points[i][1] + 3, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.drawString("\u041d\u0430\u0437\u0430\u0434", BaseCanvas.screenWidth - 2, BaseCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static void onPointerPressed(int x, int y) {
        close();
    }

    private static void close() {
        GameScreen.state = 4;
        // Keys are cleared so the key that closed the map is not still seen as down.
        GameScreen.instance.clearKeys();
    }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers for page text and images: parameter replacement, text streams, the image pack
 * (a resource folder) and transformed drawing.
 */
public final class ImageLoader {

    /**
     * Set by openPack and cleared by closePack. loadImage resolves names against it.
     */
    private static String packPath;

    /** Replaces every occurrence of key in text with value. */
    public static String replaceParam(String text, String key, String value) {
        // Text that has been replaced is not searched again: ("a$x", "$x", "$x$x") gives "a$x$x".
        StringBuffer out = new StringBuffer();
        int from = 0;
        int at;
        while ((at = text.indexOf(key, from)) != -1) {
            out.append(text.substring(from, at)).append(value);
            from = at + key.length();
        }
        return out.append(text.substring(from)).toString();
    }

    /** The page text as a UTF-8 stream, as the pages are encoded. */
    public static InputStream openStream(String text) {
        try {
            // Returns null only if the encoding is refused.
            return new ByteArrayInputStream(text.getBytes("UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    /** The text without its first count characters ("p3", 1 gives "3"). */
    public static String dropLeading(String text, int count) {
        // count must not exceed the text's length.
        return text.substring(count);
    }

    /** Part index of a ':'-separated text ("t:form:item", 2 gives "item"), null if there is none. */
    public static String splitPart(String text, int index) {
        String[] parts = TextRenderer.split(text, ':');
        // An index past the last part gives null, not an exception.
        return index < parts.length ? parts[index] : null;
    }

    public static void openPack(String name) {
        // After openPack("tiles"), loadImage("a.png") loads "/tiles/a.png".
        packPath = "/" + name + "/";
    }

    /** An image of the open pack. */
    public static Image loadImage(String name) throws IOException {
        return Image.createImage(packPath + name);
    }

    public static void closePack() {
        packPath = null;
    }

    /** Loads the icon atlas of a UI set. */
    public static void loadSet(String name) {
        TextRenderer.icons = TextRenderer.loadImage("/" + name + ".png");
    }

    /** Takes the icon cell sizes from the loaded atlases: each is a 16 x 16 grid. */
    public static void initUi() {
        // Both atlases must be loaded first. A 256-pixel-wide atlas gives 16-pixel cells.
        TextRenderer.iconSize = TextRenderer.icons.getWidth() >> 4;
        TextRenderer.smallIconSize = TextRenderer.smallIcons.getWidth() >> 4;
    }

    /** Draws the image from (srcX, srcY) on with a Sprite transform, its top left at (x, y). */
    public static void drawTransformed(Graphics g, Image image, int srcX, int srcY, int transform, int x, int y) {
        // The region runs to the image's right and bottom edges: a 40 x 30 image drawn from (10,
        // 5) draws 30 x 25.
        g.drawRegion(image, srcX, srcY, image.getWidth() - srcX, image.getHeight() - srcY, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}

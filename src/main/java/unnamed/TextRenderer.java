/*
 * Draws icons cut from two atlases of square cells and keeps the fixed text tables that menus
 * index into. getString and getStringArray map ids to strings. saveBytes and loadBytes keep one
 * byte array per record store, and saveStrings and loadSavedStrings build writeUTF sequences on
 * top of them. split feeds both parseValues and loadPalette. The record and resource helpers all
 * catch their own exceptions, returning null or doing nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The icon atlases and their drawing (the GameScreen.assets instance), plus static helpers:
 * saved records, page text, the string tables and small text utilities.
 */
public final class TextRenderer {

    // Icon atlases: 16 x 16 grids of square cells, icon id = row * 16 + column.
    public static Image icons;
    /**
     * Cell edge lengths in pixels; each is used both as the step between cells and as the size of
     * the region drawn. smallIcons also holds the digit glyphs, cells 0 to 9, that drawNumber
     * uses.
     */
    public static Image smallIcons;
    public static int iconSize;
    public static int smallIconSize;
    private static Random random = new Random();

    /**
     * Indexed by the id tables below; index 4 and indexes 21 to 23 appear in none of them.
     */
    private static final String[] strings = {
        "Войти", "Гость", "Пополнить", "Привязка", "Загрузка...",
        "Сеть", "Ещё игры", "Помощь", "Об игре", "Выход",
        "Сила: ", "Ловкость: ", "Интеллект: ",
        "Пассивный", "Атака", "Поддержка",
        "Совет: # и цифра 0-4 в чате вставляют смайлик.",
        "Совет: навыки и действия ставятся на панель в меню.",
        "Совет: * открывает чат.",
        "Совет: в команде проще одолеть сильных врагов.",
        "Совет: в настройках можно сменить цвет окон.",
        " Очки: ", "Пароль изменён.", "Ошибка сети, попробуйте ещё раз."
    };
    // The title carousel in the order GameScreen.select uses: logon, visitor, charge, bind,
    // network, more games, help, about, exit.
    public static final int[] carouselIds = {0, 1, 2, 3, 5, 6, 7, 8, 9};
    public static final int[] statLabels = {10, 11, 12};
    public static final int[] skillTypes = {13, 14, 15};
    public static final int[] tipIds = {16, 17, 18, 19, 20};
    // Settings texts: 0 window colours, 1 view modes, 2 auto-use thresholds, 3 chat display,
    // 4 on/off, 5 chat lines, 6 names.
    public static final String[][] labels = {
        {"Коричневый", "Синий", "Зелёный", "Красный", "Свой"},
        {"Видны все", "Без питомцев", "Без игроков", "Только команда"},
        {"Выкл", "20%", "50%", "80%"},
        {"В окне", "На карте"},
        {"Вкл", "Выкл"},
        {"Нет", "1 строка", "2 строки", "3 строки"},
        {"Показать", "Скрыть"}
    };
    // Quick actions 50 + index: id, icon id, name, description.
    public static final String[][] quickItems = {
        {"50", "186", "Отдых", "Сесть или встать"},
        {"51", "187", "Друзья", "Список друзей"},
        {"52", "188", "Задания", "Список заданий"},
        {"53", "189", "Герой", "Сведения о герое"},
        {"54", "190", "Меню", "Главное меню"},
        {"55", "191", "Сумка", "Вещи героя"},
        {"56", "192", "Магазин", "Покупка вещей"},
        {"57", "193", "Рейтинг", "Лучшие игроки"},
        {"58", "194", "Обзор", "Кого показывать"},
        {"59", "195", "Атака", "Атаковать цель"},
        {"60", "196", "Лечение", "Зелье здоровья"},
        {"61", "197", "Мана", "Зелье маны"},
        {"62", "198", "Противоядие", "Снять отравление"},
        {"63", "199", "Настройки", "Настройки игры"},
        {"64", "200", "Почта", "Письма"},
        {"65", "201", "Вверх", "Шаг вверх"},
        {"66", "202", "Вниз", "Шаг вниз"},
        {"67", "203", "Влево", "Шаг влево"},
        {"68", "204", "Вправо", "Шаг вправо"},
        {"69", "205", "Я", "Выбрать себя"},
        {"70", "206", "Семья", "Окно семьи"},
        {"71", "207", "Цель", "Следующая цель"},
        {"72", "208", "Союзник", "Следующий союзник"},
        {"73", "209", "Дуэль", "Вызвать на дуэль"},
        {"74", "210", "Питомец", "Позвать или отпустить"},
        {"75", "211", "Приказ", "Приказ питомцу"}
    };
    /**
     * Two rows of nine quick-action ids, each 50 plus an index into quickItems; for example, 59 is
     * quickItems[9], Атака.
     */
    public static byte[][] defaultSlots = {
        {59, 71, 60, 61, 62, 50, 74, 75, 54},
        {65, 66, 67, 68, 69, 72, 58, 55, 63}
    };

    public static String getString(int id) {
        // There is no bounds check: an id outside 0..23 throws ArrayIndexOutOfBoundsException.
        return strings[id];
    }

    public static String[] getStringArray(int[] ids) {
        // Keeps the order of the ids, so carouselIds yields the carousel texts in the order
        // GameScreen.select uses.
        String[] out = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            out[i] = strings[ids[i]];
        }
        return out;
    }

    // Records: one record store per name, the data in its first record.

    public static void saveBytes(byte[] data, String name) {
        try {
            // The store is created on first use. Record ids start at 1, so the first save adds
            // record 1 and every later save overwrites it in place.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** The saved bytes, null when the record is absent. */
    public static byte[] loadBytes(String name) {
        try {
            // The store is opened without create, so a missing store throws and yields null, as
            // does a store that has no record 1.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveStrings(String[] values, String name) {
        try {
            // The strings are written back to back with writeUTF (a two-byte length, then the
            // bytes), so they can only be read back in the same order and count.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeUTF(values[i]);
            }
            saveBytes(bytes.toByteArray(), name);
        } catch (Exception e) {
        }
    }

    /** The count saved strings, null when the record is absent. */
    public static String[] loadSavedStrings(String name, int count) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String[] values = new String[count];
            // If count is larger than the number of strings saved, reading runs past the end and
            // throws EOFException, which gives null rather than a partial array.
            for (int i = 0; i < count; i++) {
                values[i] = in.readUTF();
            }
            return values;
        } catch (Exception e) {
            return null;
        }
    }

    public static void removeItem(String name) {
        try {
            // Deletes the whole store; a missing store is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** A page's text, read through GameScreen.readEncryptedResource. */
    public static String readText(String path) {
        try {
            InputStream in = GameScreen.instance.readEncryptedResource(path);
            byte[] data = new byte[in.available()];
            in.read(data);
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads the small-icon atlas of a theme. */
    public static void setTheme(String name) {
        // Name "blue" loads "/blue.png"; if that image is missing, smallIcons is left null.
        smallIcons = loadImage("/" + name + ".png");
    }

    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    /**
     * Empty parts are kept: "a,,b" gives {"a", "", "b"}, "" gives {""}, and a trailing separator
     * adds a final empty part.
     */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = text.indexOf(separator, from)) != -1) {
            parts.addElement(text.substring(from, at));
            from = at + 1;
        }
        parts.addElement(text.substring(from));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /** Comma-separated decimals. */
    public static int[] parseValues(String text) {
        String[] parts = split(text, ',');
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Any part that is not a plain decimal, including an empty one from ",," or one with a
            // space, throws NumberFormatException to the caller.
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    /** Comma-separated hex colours. */
    public static short[] loadPalette(String text) {
        String[] parts = split(text, ',');
        short[] colors = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Parsed as hex, then narrowed to 16 bits: "F80" becomes 3968 and "FFFF" becomes -1.
            colors[i] = (short)Integer.parseInt(parts[i], 16);
        }
        return colors;
    }

    /** A unit's text in lines of half the screen width. */
    public static String[] wrapText(String text) {
        return Item.wrapLines(text, BaseCanvas.screenWidth >> 1, GameScreen.instance.font);
    }

    /** Ids outside the atlas (pages use 10000 for an empty cell) draw nothing. */
    public final void drawIcon(Graphics g, int id, int x, int y, int transform) {
        // The atlas has 256 cells, and ids outside 0..255 return here before drawRegion is called.
        if (id < 0 || id > 255) {
            return;
        }
        // id & 15 is the column and id >> 4 the row; for example, id 37 is column 5, row 2, so the
        // source corner is (5 * iconSize, 2 * iconSize).
        g.drawRegion(icons, (id & 15) * iconSize, (id >> 4) * iconSize, iconSize, iconSize, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int iconWidth(int id) {
        // The same for every id.
        return iconSize;
    }

    public final void drawSmallIcon(Graphics g, int id, int x, int y, int transform) {
        // There is no range check here, unlike in drawIcon.
        g.drawRegion(smallIcons, (id & 15) * smallIconSize, (id >> 4) * smallIconSize, smallIconSize, smallIconSize,
                transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Digits from small icons 0-9, drawn leftwards: the last digit at x. */
    public final void drawNumber(Graphics g, int value, int x, int y) {
        // The do-while draws at least one digit, so 0 shows as a single 0. For 305 it draws 5 at
        // x, 0 at x - smallIconSize and 3 at x - 2 * smallIconSize.
        do {
            drawSmallIcon(g, value % 10, x, y, Sprite.TRANS_NONE);
            x -= smallIconSize;
            value /= 10;
        } while (value > 0);
    }

    /** A box in the window colours: style 1 a single line, style 3 a double line. */
    public final void drawFrame(Graphics g, int x, int y, int width, int height, int style) {
        // Colour 2 of the current window palette draws the outer line and colour 5 the inner one.
        // drawRect with width - 1 covers exactly width pixels.
        g.setColor(Item.palettes[Item.paletteIndex][2]);
        g.drawRect(x, y, width - 1, height - 1);
        if (style == 3) {
            g.setColor(Item.palettes[Item.paletteIndex][5]);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
    }

    /** The frame around the nine 18-pixel-high action bar slots starting at x. */
    public final void drawBarFrame(Graphics g, int x, int y, int slotWidth) {
        // This leaves two pixels of margin left of and above the slots, and three right of and
        // below them. With slotWidth 20 the box spans x - 2 to x + 182 and y - 2 to y + 20.
        drawFrame(g, x - 2, y - 2, slotWidth * 9 + 5, 23, 3);
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int color, int anchor) {
        // Four copies in the outline colour, offset one pixel left, right, up and down, sit under
        // the text drawn last, which gives it a one-pixel outline.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawChar(Graphics g, char ch, int x, int y, int outlineColor, int color, int anchor) {
        // Turns the character into a one-character string so the outline drawing can be reused.
        drawOutlinedText(g, String.valueOf(ch), x, y, outlineColor, color, anchor);
    }
}

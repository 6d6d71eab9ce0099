package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static chat state. messageTexts and messageColors are parallel vectors of wrapped overlay lines,
 * so they are always added to and removed from together. channelLines holds the markup rows for
 * each channel slot, which are shown in the form list "ctb".
 */
public final class ChatManager
{
    public static int frameCounter;
    public final static String[] channelLabels = new String[]
    {
        "[\u041f\u041c]",
        "[\u041f\u0430\u0442\u0438]",
        "[\u041a]",
        "[\u0411]",
        "[\u041b]",
        "[Off]",
        "[\u041c]"
    };
    /**
     * Hex colours without '#', indexed by channel. wrapText stores these strings in messageColors,
     * and paintChat parses them in base 16.
     */
    public static String[] channelColors = new String[]
    {
        "37FF00",
        "FF5FFE",
        "FF6905",
        "FFB000",
        "c3c066",
        "00D9FF",
        "FFFF8D"
    };
    public static String messageTemplate = "<tr><td><a nm='$v' cmd='' oc='ope()'>$pd</a><a>$d</a><a nm='$id'cmd='$md'>$name</a><a>$e</a><a c='$c'>Сказал:$text</a></td></tr>";
    public static byte displayMode;
    public static byte expandedLineLimit;
    public static byte lineLimit = 1;
    public static String iconTemplate = "</a><a type='chat' pic='$p'/><a c='$c'>";
    public static FormPanel chatForm;
    public static Vector messageTexts = new Vector();
    public static Vector messageColors = new Vector();
    public static int worldChatTimer = 250;
    public static int publicChatTimer = 30;
    public static String lastSender;
    public static long lastSenderId = -1;
    public static boolean lastFromOthers;
    public static String lastMessage;
    public static byte[] channelMuted = new byte[7];
    public static String[] channelLines;
    public static byte activeChannel = 6;
    public static int storedLineCount;
    public static int blinkCounter;
    public static boolean[] channelUnread =
    {
        false,
        false,
        false,
        false,
        false,
        false,
        false
    };
    public static char[] smileyGlyphs = new char[]
    {
        '▅',
        '▄',
        '█',
        '▇',
        '▆'
    };
    private static int glyphFrame = 0;

    public static void init()
    {
        chatForm = new FormPanel(GameScreen.instance, GameScreen.instance);

        try
        {
            chatForm.loadForm(GameScreen.instance.readEncryptedResource("/xml/chat.xml"), "form");
        }
        catch (Exception e)
        {
            System.out.println("loadchatForm error");
        }

        // Overlay rows for expanded mode use a third of the screen above the 20-pixel strip. For
        // example, a screen height of 320 with a font height of 16 gives 300 / 3 / 16 = 6 lines.
        expandedLineLimit = (byte)((BaseCanvas.screenHeight - 20) / 3
                / GameScreen.fontHeight);

        // Screens taller than 220 pixels show three compact lines, and all others show one.
        if (BaseCanvas.screenHeight > 220)
        {
            lineLimit = 3;
        }
        else
        {
            lineLimit = 1;
        }

        // 6 channel slots of 20 lines each
        channelLines = new String[120];
        channelUnread = new boolean[]
        {
            false,
            false,
            false,
            false,
            false,
            false,
            false
        };
    }

    public static void clear()
    {
        // Both vectors are cleared together to keep them aligned by index.
        messageTexts.removeAllElements();
        messageColors.removeAllElements();

        Item chat;

        if (((chat = chatForm.findItem("ctb")) != null) && (chat instanceof ListWidget))
        {
            ((ListWidget)chat).clearItems();
        }

        channelLines = new String[120];
        channelUnread = new boolean[]
        {
            false,
            false,
            false,
            false,
            false,
            false,
            false
        };
    }

    /**
     * Ids 0..4 map to even icon ids; for example, id 2 gives 174 + 4 = 178. drawText adds 0 or 1
     * to pick the animation frame. Ids above 4 give -1.
     */
    private static int getIconId(byte id)
    {
        if ((id > 4))
        {
            return -1;
        }
        return 87 * 2 + id * 2;
    }

    /**
     * The message goes two ways. Its plain text is wrapped into the overlay vectors, and a markup
     * row built from the raw text goes into channel history and, if the channel is shown, into the
     * list. The channel must index all three per-channel arrays. Muted channels are dropped before
     * they can be marked unread.
     */
    public static void addMessage(byte channel, long senderId,
            String senderName, String message, boolean wasTyped)
    {
        if ((channel < 0) || (channel >= channelMuted.length)
                || (channel >= channelLabels.length)
                || (channel >= channelColors.length))
        {
            return;
        }

        if (channelMuted[channel] == 1)
        {
            return;
        }

        // This is set even when the channel is not shown, so update can blink that channel's tab.
        channelUnread[channel] = true;

        // The untouched text is kept for the markup row, because toDisplayText turns markup into
        // overlay colour codes and glyphs.
        String rawMsg = message;

        message = toDisplayText(message);

        StringBuffer displayMsg = new StringBuffer();

        if (channel != 0)
        {
            displayMsg.append(channelLabels[channel]);
            displayMsg.append(senderName);
            displayMsg.append("\u0421\u043a\u0430\u0437\u0430\u043b:");
            displayMsg.append(message);
        }
        else
        {
            if (wasTyped)
            {
                displayMsg.append(channelLabels[channel]);
                displayMsg.append("\u0412\u044b");
                displayMsg.append(senderName);
                displayMsg.append("\u0421\u043a\u0430\u0437\u0430\u043b:");
                displayMsg.append(message);
            }
            else
            {
                displayMsg.append(channelLabels[channel]);
                displayMsg.append(senderName);
                displayMsg.append("\u0412\u044b \u0441\u043a\u0430\u0437\u0430\u043b\u0438:");
                displayMsg.append(message);
            }
        }
        // Only typed private messages from a sender other than the last one update the reply
        // target that setChannel uses.
        if ((channel == 0) && (wasTyped) && (lastSenderId != senderId))
        {
            lastSender = senderName;
            lastSenderId = senderId;
        }

        // wrapText flushes at the last index without including that character. This trailing space
        // is that character, so the real last character is kept.
        displayMsg.append(' ');

        wrapText(GameScreen.instance.font, displayMsg, BaseCanvas.screenWidth - 5,
                channel);

        int excess;

        // The oldest overlay lines are trimmed so both vectors stay within the current mode's line
        // limit.
        if (displayMode == 0)
        {
            if ((excess = messageTexts.size() - lineLimit) > 0)
            {
                for (int i = 0; i < excess; i++)
                {
                    messageTexts.removeElementAt(0);
                    messageColors.removeElementAt(0);
                }
            }
        }
        else if ((excess = messageTexts.size() - expandedLineLimit) > 0)
        {
            for (int i = 0; i < excess; i++)
            {
                messageTexts.removeElementAt(0);
                messageColors.removeElementAt(0);
            }
        }

        String template = messageTemplate;

        template = ImageLoader.replaceParam(template, "$name", escapeMarkup(senderName));
        // Escaping runs before icon expansion so the icon markup that gets inserted is not
        // escaped. $text must be replaced before $c so that the $c inside the icon markup also
        // gets the channel colour.
        template = ImageLoader.replaceParam(template, "$text", expandIcons(escapeMarkup(rawMsg)));
        template = ImageLoader.replaceParam(template, "$c", channelColors[channel]);
        template = ImageLoader.replaceParam(template, "$pd", channelLabels[channel]);
        template = ImageLoader.replaceParam(template, "$v", Integer.toString(channel));

        // The sender link fields are filled only for other players with a real id. Own messages
        // and id -1 do not have $id and $md replaced here.
        if ((senderId != Commander.getInstance().id)
                && (senderId != -1))
        {
            template = ImageLoader.replaceParam(template, "$id", Long.toString(senderId));
            template = ImageLoader.replaceParam(template, "$md", "m:m");
        }
        if (channel == 0)
        {
            if (wasTyped)
            {
                template = ImageLoader.replaceParam(template, "$d", "\u0412\u044b");
                template = ImageLoader.replaceParam(template, "$e", " ");
            }
            else
            {
                template = ImageLoader.replaceParam(template, "$d", " ");
                template = ImageLoader.replaceParam(template, "$e", "\u0412\u044b");
            }
        }
        else
        {
            template = ImageLoader.replaceParam(template, "$d", " ");
            template = ImageLoader.replaceParam(template, "$e", " ");
        }

        // channel 6 shares the line storage of channel 5
        if (channel == 6)
        {
            channel = 5;
        }
        // From here on the remapped channel is used, so channel 6 history and visibility go
        // through slot 5.
        pushLine(template, channel);

        if (isVisibleChannel(channel))
        {
            // pushLine has just set storedLineCount to the number of shifted rows. Adding one
            // counts the new row.
            storedLineCount++;

            Item chatItem = chatForm.findItem("ctb");

            Item newItem = Item.create(ImageLoader.openStream(template),
                    GameScreen.instance, GameScreen.instance);

            if ((chatItem != null)
                    && (chatItem instanceof ListWidget))
            {
                // When the list reaches the channel limit, the last (oldest) row is removed before
                // the newest is inserted at the top.
                if (storedLineCount >= (getLineCount(channel)))
                {
                    ((ListWidget)chatItem).removeAt(storedLineCount - 1);
                    storedLineCount--;
                }
                ((ListWidget)chatItem).insertItem(newItem, 0);
            }
        }

        if (channel == 0)
        {
            // The markup row of the latest private message is kept, along with whether it came
            // from someone else.
            lastMessage = template;
            lastFromOthers = !wasTyped;
        }
    }

    /** The text with the characters that the page markup reads as markup written as entities. */
    private static String escapeMarkup(String text)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '&')
            {
                sb.append("&amp;");
            }
            else if (c == '<')
            {
                sb.append("&lt;");
            }
            else if (c == '>')
            {
                sb.append("&gt;");
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces "#d" or "＃d" with icon markup when d is 0..4, and keeps the text around each
     * marker. For example, "a#1b" becomes "a", then the icon markup for 176, then "b". Text with
     * no marker is returned as is.
     */
    private static String expandIcons(String msg)
    {
        String out = msg;
        int iconCount = 0;
        int lastIndex = -1;

        for (int i = 0; i < msg.length(); i++)
        {
            if ((((msg.charAt(i) == '#') || (msg.charAt(i) == '＃')))
                    && (((i + 1) < msg.length())) && (Character.isDigit(msg.charAt(i + 1)))
                    && (Character.digit(msg.charAt(i + 1), 10) < 5))
            {
                String icon = ImageLoader.replaceParam(iconTemplate, "$p",
                        getIconId((byte)Character.digit(msg.charAt(i + 1), 10))
                        + "");

                if (iconCount == 0)
                {
                    out = msg.substring(0, i);
                }

                String between = "";

                // lastIndex + 2 skips the previous marker and its digit.
                if (((lastIndex > -1)) && ((lastIndex + 2 < i)))
                {
                    between = msg.substring(lastIndex + 2, i);
                }
                out = out + between + icon;
                lastIndex = i;
                iconCount++;
            }
        }

        if ((lastIndex > -1) && (lastIndex + 2 < msg.length()))
        {
            out = out + msg.substring(lastIndex + 2, msg.length());
        }

        return out;
    }

    /**
     * Returns 20 for every channel, which matches the 20-entry stride of each slot in
     * channelLines.
     */
    private static byte getLineCount(int channel)
    {
        if (((channel != 5) && (channel != 6)))
        {
            return 20;
        }
        return 20;
    }

    private static boolean isVisibleChannel(int channel)
    {
        // When channel 6 is active, both 5 and 6 are shown, because they share one history slot.
        if (activeChannel == 6)
        {
            if (((channel == 5) || (channel == 6)))
            {
                return true;
            }
        }
        else if (activeChannel == channel)
        {
            return true;
        }
        return false;
    }

    /**
     * A negative channel means channel 0. The value -2 also hides the reply button when no private
     * sender is known. The previous tab's colour is reset before switching.
     */
    public static void setChannel(int newChannel)
    {
        channelUnread[activeChannel] = false;

        Item activeWidget;

        if (((activeWidget = chatForm.findItem("c" + activeChannel)) != null)
                && (activeWidget instanceof KeyItem))
        {
            ((KeyItem)activeWidget).color = 20224;
        }

        int requestedChannel = newChannel;

        if (newChannel < 0)
        {
            newChannel = 0;
        }
        channelUnread[newChannel] = false;

        if (newChannel == 6)
        {
            newChannel = 5;
        }

        Item addname = chatForm.findItem("addname");
        if (newChannel == 0)
        {
            addname.visible = true;
        }
        else
        {
            addname.visible = false;
        }
        Item replyButton;

        Item chatItem = chatForm.findItem("ctb");

        if ((replyButton = chatForm.findItem("schat")) != null)
        {
            if ((requestedChannel == -2) && (lastSenderId == -1))
            {
                replyButton.visible = false;
            }
            else
            {
                replyButton.visible = true;
            }
        }

        if ((chatItem != null) && (chatItem instanceof ListWidget))
        {
            ((ListWidget)chatItem).clearItems();

            // The list is rebuilt from the history slot, with index 0 (the newest row) at the top.
            for (int i = 0; i < getLineCount(newChannel); i++)
            {
                if (channelLines[newChannel * 20 + i] != null)
                {
                    Item newItem = Item.create(ImageLoader.openStream(channelLines[newChannel * 20 + i]), GameScreen.instance, GameScreen.instance);

                    ((ListWidget)chatItem).insertItem(newItem, i);
                }
            }
        }

        // Opening private chat with a negative value and a known last sender prefills the "who"
        // caption and sets the "send" target to "id:name".
        if ((newChannel == 0)
                && (lastSenderId != -1)
                && (requestedChannel < 0))
        {
            KeyItem who = (KeyItem)chatForm.findItem("who");

            StringBuffer sb = new StringBuffer();
            sb.append(channelLabels[0]);
            sb.append("\u0412\u044b");
            sb.append(lastSender);
            sb.append("\u0421\u043a\u0430\u0437\u0430\u043b:");

            who.text = sb.toString();

            if ((who = (KeyItem)chatForm.findItem("send")) != null)
            {
                who.valueText = "0";
                who.target = lastSenderId + ":" + lastSender;
            }
        }
    }

    /**
     * Shifts the slot down one place, dropping entry 19, and stores the line at 0. storedLineCount
     * ends as the number of rows moved. For example, 3 stored rows give 3, and the slot then holds
     * 4.
     */
    private static void pushLine(String line, int channel)
    {
        storedLineCount = 0;
        for (int i = getLineCount(channel) - 1; i > 0; i--)
        {
            if (channelLines[channel * 20 + i - 1] != null)
            {
                channelLines[channel * 20 + i] = channelLines[channel
                        * 20 + i - 1];
                storedLineCount++;
            }
        }
        channelLines[channel * 20 + 0] = line;
    }

    /**
     * Only one message type is handled. Its layout is a channel byte, a sender id long, a UTF name
     * and UTF text, and it is added as not typed. Other types are read as nothing.
     */
    public static void readState(int type, byte[] data) throws IOException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        switch (type)
        {
            case 301993984:
                addMessage(dis.readByte(), dis.readLong(), dis.readUTF(),
                        dis.readUTF(), false);
                break;
        }

        dis.close();
        bais.close();
    }

    /**
     * An unknown type returns an empty array.
     */
    public static byte[] writeState(int type) throws IOException
    {
        byte[] body = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        switch (type)
        {
            case 301989888:
                dos.writeByte(GameScreen.instance.sayChannel);
                dos.writeUTF(GameScreen.instance.chatText);
                break;
            case 301989889:
                dos.writeLong(GameScreen.instance.chatPartnerId);
                dos.writeUTF(GameScreen.instance.chatText);
                break;

            case 301989890:
                // This writes settings 4..8, then a zero byte, then setting 9: seven bytes in all.
                for (int i = 4; i < 9; i++)
                {
                    dos.writeByte(GameScreen.instance.settings[i]);
                }
                dos.writeByte(0);
                dos.writeByte(GameScreen.instance.settings[9]);
                break;
        }

        body = baos.toByteArray();

        dos.close();
        baos.close();

        return body;
    }

    public static void paint(Graphics g, byte mode)
    {
        // Modes other than 0 and 1 draw nothing.
        switch (mode)
        {
            case 0:
                paintChat(g, lineLimit);
                break;
            case 1:
                paintChat(g, expandedLineLimit);
                break;
        }
    }

    public static final void update()
    {
        // In expanded mode the oldest overlay line expires every 100 frames. Lines in the channel
        // 5 colour stay for 160 frames.
        if ((displayMode == 1) && (messageTexts.size() > 0))
        {
            int period;
            frameCounter++;
            if (channelColors[5].equals(messageColors.elementAt(0).toString()))
            {
                period = 160;
            }
            else
            {
                period = 100;
            }
            if (frameCounter % period == 0)
            {
                messageTexts.removeElementAt(0);
                messageColors.removeElementAt(0);
                frameCounter = 0;
            }
        }

        blinkCounter++;

        // The counter wraps above 1000, so it never overflows.
        if (blinkCounter > 1000)
        {
            blinkCounter = 0;
        }

        // Unread tabs other than slot 5 and the active one switch colour every two ticks.
        for (int i = 0; i < 7; i++)
        {
            if ((i == 5) || (i == activeChannel))
            {
                continue;
            }
            Item tab;

            if ((channelUnread[i]) && ((tab = chatForm.findItem("c"
                    + i)) != null) && (tab instanceof KeyItem))
            {
                ((KeyItem)tab).color = blinkCounter / 2 % 2 == 0 ? 3669760 : 20224;
            }
        }
    }

    public static void paintChat(Graphics g, byte lines)
    {
        if (lines == 0)
        {
            return;
        }
        // Each row is fontHeight + 4 pixels, and the area ends 25 pixels above the bottom of the
        // screen. For example, font height 14 with 3 lines gives rows of 18, chatHeight 54, and
        // top = height - 79.
        int bottom = BaseCanvas.screenHeight - 20 - 5;

        int lineHeight = GameScreen.fontHeight + 2;

        int screenWidth = BaseCanvas.screenWidth;

        int chatHeight = (lineHeight + 2) * lines;

        int top = bottom - chatHeight;

        int left = 0;

        glyphFrame++;

        int lineCount = messageTexts.size();

        // Expanded mode draws only the text, with no clip, background or separators.
        if (displayMode == 1)
        {
            for (int j = 0; j < lineCount; j++)
            {
                int yOffset = (lineHeight + 2) * j;
                yOffset += 1;
                int color = Integer.parseInt(
                        (String)messageColors.elementAt(j), 16);

                drawText(g, (String)messageTexts.elementAt(j), 4,
                        top + yOffset, Graphics.TOP | Graphics.LEFT, color);
            }

            return;
        }

        // In compact mode the background and separator lines are sized by lineLimit, whatever the
        // value of lines.
        g.setClip(0, top - 2, screenWidth, chatHeight + 2);
        g.setColor(Item.palettes[Item.paletteIndex][9]);
        g.fillRect(0, BaseCanvas.screenHeight - (lineHeight + 2)
                * lineLimit - 20 - 5, screenWidth, (lineHeight + 2)
                * lineLimit);
        g.setColor(Item.palettes[Item.paletteIndex][5]);

        g.drawLine(left, top - 3, left + screenWidth, top - 3);
        g.drawLine(left, top - 1, left + screenWidth, top - 1);
        g.setColor(Item.palettes[Item.paletteIndex][6]);
        g.drawLine(left, top - 2, left + screenWidth, top - 2);

        g.setColor(10262933);

        for (int j = 0; j < lineLimit; j++)
        {
            int fromBottom = 20 + 5 + (lineHeight + 2) * j;
            g.drawLine(left, BaseCanvas.screenHeight - fromBottom - 1, left
                    + screenWidth, BaseCanvas.screenHeight - fromBottom - 1);
        }

        for (int j = 0; j < lineCount; j++)
        {
            int yOffset = (lineHeight + 2) * j;
            yOffset += 1;

            int color = Integer.parseInt(
                    (String)messageColors.elementAt(j), 16);

            drawText(g, (String)messageTexts.elementAt(j), 4, top + yOffset, Graphics.TOP | Graphics.LEFT,
                    color);
        }
    }

    /**
     * Lines are trimmed to the new mode's limit before switching, so paint never has more rows
     * than the area holds.
     */
    public static void setDisplayMode(byte mode)
    {
        if (mode == displayMode)
        {
            return;
        }

        int excess;
        if (mode == 0)
        {
            if (messageTexts.size() > lineLimit)
            {
                excess = (byte)(messageTexts.size() - lineLimit);
                for (int j = 0; j < excess; j++)
                {
                    messageTexts.removeElementAt(0);
                    messageColors.removeElementAt(0);
                }
            }
        }
        else if (messageTexts.size() > expandedLineLimit)
        {
            excess = (byte)(messageTexts.size() - expandedLineLimit);
            for (int j = 0; j < excess; j++)
            {
                messageTexts.removeElementAt(0);
                messageColors.removeElementAt(0);
            }
        }
        displayMode = mode;
    }

    /**
     * Reads the overlay markup built by toDisplayText and wrapText. Glyph characters draw 13-pixel
     * icons whose frame changes every three paints; for example, glyphFrame 4 gives 4 / 3 % 2 = 1.
     * A '<' followed by six hex digits sets the colour until the next '>'.
     */
    private static void drawText(Graphics g, String text, int x, int y,
            int anchor, int textColor)
    {
        int offsetX = 0;

        if ((text == null) || (text.length() == 0))
        {
            return;
        }
        g.setColor(textColor);

        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            byte glyph;
            if ((glyph = (byte)indexOfGlyph(ch)) >= 0)
            {
                GameScreen.assets.drawIcon(g, getIconId(glyph)
                        + glyphFrame / 3 % 2, x + offsetX, y, Sprite.TRANS_NONE);
                offsetX += 13;
            }
            else if (ch == '<')
            {
                int color = Integer.parseInt(text.substring(i + 1, i + 7), 16);
                g.setColor(color);
                i += 6;
            }
            else if (ch == '>')
            {
                g.setColor(textColor);
            }
            else
            {
                if (displayMode == 1)
                {
                    TextRenderer.drawChar(g, ch, x + offsetX, y, 0,
                            g.getColor(), anchor);
                }
                else
                {
                    g.drawChar(ch, x + offsetX, y, anchor);
                }
                offsetX += GameScreen.instance.font.charWidth(ch);
            }
        }
    }

    private static int indexOfGlyph(char ch)
    {
        for (int i = 0; i < smileyGlyphs.length; i++)
        {
            if (ch == smileyGlyphs[i])
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Converts message markup to overlay text. Tags are removed; an attribute " c='RRGGBB" becomes
     * " <RRGGBB", and c='$ becomes '>', which ends the colour. "#d" with d in 0..4 becomes a
     * smiley glyph, and a space is added after the last character.
     */
    private static String toDisplayText(String message)
    {
        StringBuffer sb = new StringBuffer();

        sb.append(message.charAt(0));

        char c;
        char nextC;

        for (int i = 0; i < message.length(); i++)
        {
            char tagChar;
            if (i == 0)
            {
                sb.deleteCharAt(0);
            }

            if ((c = message.charAt(i)) == '<')
            {

                while ((i < message.length()) && ((tagChar = message.charAt(i++)) != '>'))
                {

                    // i + 3 skips "c=" and the quote to reach the first digit.
                    if (((tagChar == ' ')) && (i + 3 < message.length()) && (message.charAt(i) == 'c') && (message.charAt(i + 1) == '='))
                    {
                        char colorChar = message.charAt(i + 3);
                        if ((colorChar != '$') && (i + 9 <= message.length()))
                        {
                            sb.append(' ');
                            sb.append('<');
                            sb.append(message.substring(i + 3, i + 9));
                        }
                        else if (colorChar == '$')
                        {
                            sb.append('>');
                        }

                    }
                }
                // The inner loop's post-increment has already passed '>', and the for loop will
                // increment again.
                i--;
            }
            else
            {
                nextC = ' ';

                if (i < message.length() - 1)
                {
                    nextC = message.charAt(i + 1);
                }

                if ((c == '#') || (c == '＃'))
                {
                    if (!Character.isDigit(nextC))
                    {
                        sb.append(c);
                        if (i == message.length() - 1)
                        {
                            sb.append(nextC);
                        }
                    }
                    else if (Character.digit(nextC, 10) >= 5
                            || Character.digit(nextC, 10) <= -1)
                    {
                        sb.append(c);
                        if (i == message.length() - 1)
                        {
                            sb.append(nextC);
                        }
                    }
                    else
                    {
                        sb.append(smileyGlyphs[Character.digit(nextC, 10)]);
                        i++;
                    }
                }
                else
                {
                    sb.append(c);
                    if (i == message.length() - 1)
                    {
                        sb.append(nextC);
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Splits the text into lines no wider than width and adds them to the overlay vectors. A
     * '<RRGGBB' code is not drawn, so its width is added to the budget. A '`' forces a break and
     * is dropped. A line that is a single space is skipped.
     */
    private static void wrapText(Font chatFont, StringBuffer sb, int width,
            int channel)
    {
        String currentColor = null;
        int startIndex = 0;
        int currentWidth = width;
        boolean isColored = false;
        for (int index = 0; index < sb.length(); index++)
        {

            char c = sb.charAt(index);
            if (c == '<')
            {
                currentColor = sb.toString().substring(index, index + 7);
                currentWidth += chatFont.stringWidth(currentColor);
                index += 7;
                isColored = true;
            }
            if (c == '>')
            {
                currentWidth += chatFont.stringWidth(">");
                index++;
                isColored = false;
            }

            if (chatFont.stringWidth(sb.toString().substring(startIndex, index
                    + 1)) >= currentWidth || (index == sb.length() - 1) || c == '`')
            {
                String out = sb.toString().substring(startIndex, index);
                if (!out.equals(" "))
                {
                    messageTexts.addElement(sb.toString().substring(startIndex,
                            index));
                    messageColors.addElement(channelColors[channel]);
                }
                startIndex = index;
                currentWidth = width;
                if (isColored)
                {
                    // When a break falls inside a colour run, the colour code is inserted again at
                    // the start of the next line, so drawText restores the colour there. This
                    // changes sb while the loop is still reading it.
                    sb.insert(index, " " + currentColor);
                }
                if ((c == '`') || (isColored))
                {
                    startIndex = index + 1;
                }
            }
        }
    }

}

/*
 * Implements a form text field that is drawn inline and takes text either from keys typed straight
 * into it or through a separate full-screen TextBox. loadAttributes reads the mode letter and
 * limits from parser attributes and seeds text, value and displayText. draw paints the box on each
 * repaint and advances the layout. activate() sends key and touch input either to handleKey and
 * deleteLast, which edit the text buffer in place, or to activate(form, applyState), which shows
 * the TextBox. commandAction takes the TextBox result back, checks it for the current mode and
 * restores the earlier screen.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.kxml2.io.KXmlParser;

/**
 * Acts as its own CommandListener, so the OK and back commands on textBox come back to
 * commandAction.
 */
public final class TextInputItem extends Item implements CommandListener {

    /**
     * Cap on text length for in-place input: appendChar and handleKey refuse characters beyond it.
     * In mode 'n', loadAttributes derives maxValue from it.
     */
    private int maxLength = 30;
    /**
     * Last digit key pressed in multi-tap modes, or -1 when the next press must start a new
     * character; deleteLast and a full buffer reset it.
     */
    private int lastKey = -1;
    /**
     * Position within keyMap[lastKey] of the character currently shown in a multi-tap cycle.
     */
    private int cycleIndex = 0;

    /**
     * Presses of the same key within this many milliseconds of lastKeyTime replace the previous
     * character instead of adding a new one.
     */
    private long multiTapTimeout = 1000; // ms
    private long lastKeyTime = 0;

    private static char maskChar = '*';

    /**
     * Characters appended for digit keys in modes other than 'e' and 'p'; index i gives digit i.
     */
    public static String digits = "0123456789";

    /**
     * Repaints left before the last password character is masked; appendChar sets it to 10 and
     * draw counts it down.
     */
    private byte revealTimer = 0;

    /**
     * Upper bound for numeric input; while it is negative, the cap checks in appendChar and
     * commandAction are skipped.
     */
    private long maxValue = -1;
    private long minValue = 0;

    /**
     * Multi-tap characters for each digit key, indexed by key number 0 to 9; repeated presses step
     * through a key's string and wrap back to its first character.
     */
    public static final String[] keyMap = {
        "0", "1,.+_)(*&^%$#@", "abc2", "def3", "ghi4", "jkl5", "mno6",
        "pqrs7", "tuv8", "wxyz9"
    };

    /**
     * Full-screen editor shown by activate(form, applyState); recreateTextBox may replace it with
     * a new instance that has the same constraints and size.
     */
    public TextBox textBox = new TextBox("", "", 200, TextField.ANY);
    /**
     * Shared alert used for every validation message in commandAction.
     */
    public Alert alert = new Alert("");
    private Command okCommand = new Command("Готово", Command.OK, 0);
    private Command backCommand = new Command("Назад", Command.BACK, 5);

    /**
     * Screen that was current before the TextBox was shown; commandAction returns to it and then
     * clears the reference.
     */
    private Displayable previousDisplayable = null;

    /**
     * Mode letter from attribute t, defaulting to 'c'; the letters are listed in loadAttributes.
     */
    private byte inputMode = (byte) 'c';
    /**
     * Turned off by mode 'a'; activate() then ignores input in every mode except 't'.
     */
    public boolean active = true;

    /**
     * Stored result; in password mode this is the real text, while displayText holds the masked
     * form.
     */
    public String value = "";
    public String displayText = "";

    /**
     * Position of the box from the last draw, used by containsPoint for hit tests.
     */
    private int lastX = 0;
    private int lastY = 0;

    /**
     * Name of the child form opened in mode 't', plus an optional item to select in it; both are
     * parsed from attribute t.
     */
    public String linkName = null;
    public String linkTarget = null;

    /**
     * Set by attribute isno; enables the character check in commandAction.
     */
    public boolean validateChars = false;

    public int color = 0x000000;

    /**
     * Real characters edited in place. It is null until loadAttributes runs, so setValue and
     * activate need attributes to be loaded first.
     */
    public StringBuffer text = null;
    /**
     * Starred copy of text in password mode, with the last typed character left readable while
     * revealTimer runs.
     */
    public StringBuffer maskedText = null;

    /**
     * Cycles from 0 to 5 in drawCursor to make the cursor blink.
     */
    private int blinkCounter = 0;

    /**
     * Set by onInput so that the next activate() opens input even without a key press; activate()
     * clears it at its end.
     */
    public boolean pendingUpdate = false;
    public boolean touched = false;
    /**
     * Set by attribute ic; makes activate(form, true) build a new TextBox instead of setting the
     * text on the old one.
     */
    public boolean recreateOnChange = false;


    /**
     * Registers both commands and this listener on the initial textBox; recreateTextBox repeats
     * these steps for each replacement.
     */
    public TextInputItem(final Item formItem) {
        parent = formItem;
        textBox.addCommand(okCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
    }


    /**
     * Places the box on the current row of layout, wrapping to a new row when it would reach the
     * parent's right edge. It paints only when layout is visible and returns layout with x moved
     * past the box plus a 3-pixel gap: with layout.x 10 and width 80, the next item starts at x
     * 93.
     */
    public final Style draw(final Graphics g, final Style layout) {

        // -32768 marks a width that no attribute has set; the default is then 80 pixels.
        if (width == -32768) {
            width = 80;
        }

        if (width > parent.innerWidth) {
            width = parent.innerWidth;
        }

        // Wrapping moves down by the current row height. Because the test uses >=, a box that ends
        // exactly at the right edge also wraps.
        if (layout.x + width >= parent.innerX + parent.innerWidth) {
            layout.y += layout.rowHeight;
            layout.x = parent.innerX;
        }

        x = layout.x;
        y = layout.y;

        lastX = layout.x;
        lastY = layout.y;

        if (layout.isVisible()) {

            // The selected field gets a lighter background than the others.
            if (getForm().selected == this) {
                g.setColor(0xFFFAD0);
            } else {
                g.setColor(0xFFD067);
            }

            g.fillRect(layout.x, layout.y, width, Style.lineHeight + 1);

            // cache current clip area
            final int clipX = g.getClipX();
            final int clipY = g.getClipY();
            final int clipW = g.getClipWidth();
            final int clipH = g.getClipHeight();

            // The clip is cut to the box and also to the form's content area, so a box scrolled
            // partly off the top or bottom does not draw outside the form. For example, with
            // innerY 20 and layout.y 15, the clip starts at 20.
            g.clipRect(
                layout.x,
                (layout.y < getForm().innerY) ?
                    getForm().innerY : layout.y,
                width,
                (layout.y + Style.lineHeight + 1 >
                    getForm().innerY + getForm().innerHeight) ?
                        getForm().innerY + getForm().innerHeight -
                            layout.y :
                            Style.lineHeight + 1
            );

            g.setColor(color);

            if (displayText != null) {

                int x = layout.x + 2;

                final short top = layout.y;

                // In password mode, each repaint spends one tick of revealTimer. At zero, the
                // visible last character is replaced with maskChar and displayText is refreshed
                // through setText.
                if (inputMode == 'p' && revealTimer > 0) {
                    revealTimer--;

                    // подменим последний символ обратно
                    if (revealTimer == 0 && maskedText.length() > 0) {
                        maskedText.setCharAt(maskedText.length() - 1, maskChar);
                        setText(maskedText.toString()); // обновим displayText
                    }
                }

                // When a selected field in mode s, e or p holds text wider than the box, the text
                // is right-aligned 10 pixels before the box's right edge. Its end, where typing
                // happens, stays visible, and the clip cuts off the left part.
                if ((inputMode == 's' || inputMode == 'e' || inputMode == 'p') &&
                    getForm().selected == this && measureWidth(displayText) > (width - 4)) {

                    x += width - 10;
                    g.drawString(displayText, x, top + 2, Graphics.TOP | Graphics.RIGHT);

                } else {

                    // Otherwise characters are drawn one at a time from the left, so x ends just
                    // after the last one, which is where the cursor goes.
                    for (int i = 0; i < displayText.length(); i++) {

                        char ch = displayText.charAt(i);

                        g.drawChar(ch, x, top + 2, Graphics.TOP | Graphics.LEFT);

                        // ширина текущего символа учитывается 1 раз через charWidth(ch)
                        if (ch < 0xFF) {
                            x += Style.font.charWidth(ch);
                        } else {
                            // Characters from 0xFF upward use the fixed Style.charWidth instead of
                            // a font measurement.
                            x += Style.charWidth;
                        }
                    }
                }

                // Modes 't' and 'a' take no typed text, so they show no cursor.
                if (getForm().selected == this &&
                    inputMode != 't' && inputMode != 'a') {
                    drawCursor(g, x + 2, layout.y);
                }
            } else {
                if (getForm().selected == this &&
                    inputMode != 't' && inputMode != 'a') {
                    drawCursor(g, layout.x + 2, layout.y);
                }
            }

            // Two nested rectangles give a frame two pixels thick.
            g.setColor(0x8A5200);
            g.drawRect(layout.x, layout.y, width - 1, Style.lineHeight);
            g.drawRect(layout.x - 1, layout.y - 1, width + 1, Style.lineHeight + 2);

            // Raises the row height so that a wrap on a later item moves below this box.
            if (layout.rowHeight < Style.lineHeight + 1) {
                layout.rowHeight = (short) (Style.lineHeight + 1);
            }

            // return to original clip area
            g.setClip(clipX, clipY, clipW, clipH);
        }

        // height takes the row height, which can be larger than the box when a taller item shares
        // the row.
        height = layout.rowHeight;

        layout.x += width + 3;

        return layout;
    }


    /**
     * Sums widths by the same rule as the drawing loop in draw, so the overflow test there matches
     * what would actually be drawn.
     */
    private static final int measureWidth(final String s) {
        int result = 0;

        char c;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c < 0xFF) {
                result += Style.font.charWidth(c);
            } else {
                result += Style.charWidth;
            }
        }

        return result;
    }


    /**
     * Each call steps blinkCounter through 1, 2, 3, 4, 5, then back to 0, and draws the line only
     * for 0, 1 and 2. The cursor therefore shows for three repaints out of six; deleteLast resets
     * the counter so the cursor is visible right after a deletion.
     */
    private void drawCursor(final Graphics g, final int x, final int y) {
        g.setColor(0);
        if (++blinkCounter > 5) {
            blinkCounter = 0;
        }
        if (blinkCounter < 3) {
            g.drawLine(x, y + 3, x, y + Style.lineHeight - 3);
        }
    }


    public final boolean isSelectable() {
        return true;
    }


    /**
     * Replaces the text buffer only when its content differs, so an unchanged value keeps the same
     * StringBuffer instance that handleKey edits.
     */
    public final void setValue(final String value) {
        this.value = value;
        if (!text.toString().equals(value)) {
            text = new StringBuffer(value);
        }
    }


    /**
     * Strict comparisons leave out points on the box's left and top edges.
     */
    public final boolean containsPoint(final int x, final int y) {

        if (x > lastX && y > lastY && x < lastX + width && y < lastY + Style.lineHeight + 1) {
            return true;
        }
        return false;
    }


    /**
     * In password mode the given string is taken as the mask and text is left alone. Otherwise the
     * method also sets value and rebuilds text, so it overwrites the real content.
     */
    public final void setText(final String text) {
        displayText = text;
        if (inputMode == 'p') { // если пароль
            maskedText = new StringBuffer(text);
        } else {
            this.text = new StringBuffer(value = text);
        }
    }


    /**
     * Returns one maskChar per character of s, so "abc" becomes "***".
     */
    public static String maskString(final String s) {

        final StringBuffer sb = new StringBuffer();
        final int len = s.length();
        for (int i = 0; i < len; i++) {
            sb.append(maskChar);
        }

        return sb.toString();
    }


    /**
     * Shows textBox only when a MIDlet is known and the box is not already current, so repeated
     * calls never record the TextBox itself as the screen to return to. Keys are cleared first so
     * the press that opened the editor is not handled again. With applyState, the box receives the
     * current text, or is rebuilt when recreateOnChange is set.
     */
    public final void activate(final FormPanel form, final boolean applyState) {

        if (form.display.midlet != null) {

            final Display display = Display.getDisplay(form.display.midlet);

            if (textBox != display.getCurrent()) {

                form.display.clearKeys();

                if (applyState) {
                    if (recreateOnChange) {
                        recreateTextBox();
                    } else {
                        textBox.setString(text.toString());
                    }
                }

                // Saved so that either command in commandAction can return to this screen.
                previousDisplayable = display.getCurrent();
                display.setCurrent(textBox);
            }
        }
    }


    /**
     * Copies constraints and maximum size from the old box into a fresh one and registers both
     * commands and the listener again, since a new TextBox starts with none of them.
     */
    private void recreateTextBox() {

        final int constraints = textBox.getConstraints();
        final int size = textBox.getMaxSize();
        textBox = null;
        textBox = new TextBox("", "", 200, TextField.ANY);
        textBox.setConstraints(constraints);
        textBox.setMaxSize(size);
        textBox.addCommand(okCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
    }


    public final void activate() {

        final FormPanel form = getForm();

        // In 't' mode the field does not take text. A select key press or an explicit activate() opens
        // the linked form below this field.
        if (inputMode == 't') {

            // Either of keys 14 and 17 being down, or a pending touch, opens the linked form.
            if (form.display.isKeyDown((byte) 14) ||
                form.display.isKeyDown((byte) 17) || pendingUpdate) {

                final FormPanel linkedForm = form.findChild(linkName);
                if (linkedForm != null) {

                    form.display.clearKeys();

                    // The child form is placed just below the field. If it would run past the
                    // form's inner height, it goes above the field instead, and if that starts
                    // above innerY, it is centered vertically. With y 100, height 20, child height
                    // 50 and innerHeight 150, 170 exceeds 150, so the child is placed at 50.
                    int linkedY = y + height;

                    if (linkedY + linkedForm.height > getForm().innerHeight) {
                        linkedY = y - linkedForm.height;
                    }

                    if (linkedY < getForm().innerY) {
                        linkedY = (getForm().innerHeight - linkedForm.height) >> 1;
                    }

                    if (linkTarget != null && linkTarget != "") { // переготовка формы с установкой курсора на заданный элемент
                        final Item target = linkedForm.findItem(linkTarget);
                        if (target != null) {
                            linkedForm.setSelected(target);
                        }
                    }

                    // layoutAt runs after the selection is set, and setSubForm then shows the
                    // child form.
                    linkedForm.layoutAt(x, linkedY);

                    form.setSubForm(linkedForm);
                }
            }

        } else {

            // Input is taken only while this field is selected and active.
            if (form.selected == this && form.display != null && active == true) {

                if (inputMode != 'c') { // ввод прямо в поле
                    // A touch in an in-place mode opens the full TextBox editor instead of waiting
                    // for keys.
                    if (pendingUpdate) {
                        activate(form, true); // подготовка окна текстового ввода
                    } else {

                        // A text key goes to handleKey. With no text key, either of keys 12 and 19
                        // deletes the last character.
                        if (form.display.hasTextInput()) {
                            handleKey(form.display.pollKey());
                        } else {
                            if (form.display.isKeyDown((byte) 12) ||
                                form.display.isKeyDown((byte) 19)) {
                                deleteLast();
                            }
                        }

                        if (inputMode == 'p') { // текст в виде звездочек
                            setValue(text.toString()); // настоящий текст
                            setText(maskedText.toString());
                        } else {
                            // Outside password mode, value and displayText both become the edited
                            // text, which draw shows on the next repaint.
                            setValue(text.toString());
                            setText(text.toString());
                        }

                        // Input is reset after it is handled, so the same key is not processed
                        // again on the next activate().
                        form.display.clearKeys();
                    }

                } else {
                    // In mode 'c', the separate editor opens on either of keys 14 and 17, on a
                    // touch, or when a text key arrives.
                    if (form.display.isKeyDown((byte) 14) ||
                        form.display.isKeyDown((byte) 17) ||
                        pendingUpdate || form.display.hasTextInput()) {
                        activate(form, true);
                    }
                }
            }
        }

        // pendingUpdate always applies to one activate() call only, whichever branch ran.
        pendingUpdate = false;
    }


    /**
     * Acts only on key codes 0 to 9; any other code leaves the text untouched. In modes 'e' and
     * 'p', pressing the same key within multiTapTimeout replaces the last character with the next
     * one in keyMap, so pressing 2 three times quickly gives 'a', then 'b', then 'c'. Other modes
     * append the digit itself.
     */
    private void handleKey(final int key) {

        for (int i = 0; i < 10; i++) {
            if (i == key) { // цифровая клавиша
                if (inputMode == 'e' || inputMode == 'p') { // мультитап для режимов 'e' и 'p'

                    if (lastKey == key &&
                        (System.currentTimeMillis() - lastKeyTime) <= multiTapTimeout) {

                        // Удаляем предыдущий символ
                        if (text.length() > 0) {
                            text.deleteCharAt(text.length() - 1);
                        }
                        // Циклим на следующий символ
                        cycleIndex++;
                        if (cycleIndex >= keyMap[i].length()) {
                            cycleIndex = 0;
                        }
                        appendChar(keyMap[i].charAt(cycleIndex));

                    } else { // При новом нажатии на клавишу начинаем с первого символа
                        cycleIndex = 0;
                        // A new key starts a cycle only when there is room. With a full buffer,
                        // lastKey becomes -1 so that a quick repeat cannot delete and replace the
                        // last character.
                        if (text.length() < maxLength) {
                            appendChar(keyMap[i].charAt(cycleIndex));
                            lastKey = key;
                        } else {
                            lastKey = -1;
                        }
                    }

                    // The time is updated on every digit press, so each press renews the multi-tap
                    // window for the next one.
                    lastKeyTime = System.currentTimeMillis();

                } else { // иначе вводим только цифру
                    appendChar(digits.charAt(i));
                }
                return;
            }
        }
    }


    /**
     * Does nothing once text holds maxLength characters.
     */
    private void appendChar(final char c) {

        if (text.length() < maxLength) {

            // In numeric mode a lone 0 is dropped, so typing 5 after 0 gives 5 rather than 05.
            if(inputMode == 'n' && text.length() == 1 && text.toString().equals("0")){
                text.deleteCharAt(0);
            }
            text.append(c);

            if (inputMode == 'p') { // для паролей
                // The mask is rebuilt from scratch: a star for every character except the last,
                // which stays readable, so text "abc" gives mask "**c".
                maskedText.delete(0, maskedText.length());
                final int len = text.length();
                for (int i = 0; i < len - 1; i++) {
                    maskedText.append(maskChar);
                }
                if (len > 0) {
                    maskedText.append(text.charAt(text.length() - 1));
                }
                // draw counts this down once per repaint and then masks the last character.
                revealTimer = 10; // последний символ виден ~10 перерисовок
            } else if (inputMode == 'n') {	//дальнейшая фильтрация для числовых полей
                // In numeric mode, the typed value is capped at maxValue and raised to minValue.
                // With maxValue 100, typing 1, 5 and 0 gives 150, which setContent replaces with
                // "100".
                long number = parseValue();
                if (maxValue >= 0) {
                try {
                number = Long.parseLong(text.toString());
                if (number > maxValue) {
                setContent(Long.toString(maxValue));
                }else{
            setContent(Long.toString(number));
            }
                } catch (Exception e) {

                }
                }
                // number comes from parseValue, unless the maxValue branch parsed the text again.
                if (number < minValue) {
                    setContent(minValue + "");
                }
            }
        }
    }

    /**
     * Replaces all of text with s; a null or empty s empties the buffers instead. In numeric mode,
     * a string with any non-digit, such as "-5", is ignored and text stays as it was.
     */
    private void setContent(final String s){
        if (s == null || s.length() == 0) {
            clear();
        } else {
            if (inputMode == 'n') {
                final int len = s.length();
                for(int i=0;i<len;i++){
                    if(!Character.isDigit(s.charAt(i))){
                        return;
                    }
                }
            }
            text.delete(0, text.length());
            text.append(s);
        }
    }

    /**
     * Empties text, and in password mode the mask as well, so the two stay the same length.
     */
    private void clear(){
        text.delete(0, text.length());
        if(inputMode == 'p'){
            maskedText.delete(0, maskedText.length());
        }
    }

    /**
     * Removes the final character from text, and in password mode from maskedText too. In numeric
     * mode, an emptied field or a value under minValue is reset to minValue: with minValue 0,
     * deleting the only digit leaves "0". Cursor and multi-tap state are reset in every case, so
     * the next key starts a new character.
     */
    private void deleteLast() {

        if (text.length() > 0) {
            text.deleteCharAt(text.length() - 1);
            if (inputMode == 'p') {
                maskedText.deleteCharAt(maskedText.length() - 1);
            }else if(inputMode == 'n'){
                if(text.length() == 0 || parseValue()<minValue){
                    setContent((minValue + ""));
                }
            }
        }
        blinkCounter = 0;
        lastKey = -1;
        cycleIndex = 0;

    }

    /**
     * Returns 0 for blank or unparsable text, including numbers too large for an int.
     */
    private int parseValue() {
        try {
            if (text.toString().trim().equals("")) {
                return 0;
            }
            return(Integer.parseInt(text.toString()));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Any touch marks the field as touched and forces activate(), which opens input or the linked
     * form depending on the mode.
     */
    public final void onInput(final int x, final int y) {

        if (touched == false) {
            touched = true;
        }

        pendingUpdate = true;
        activate();
    }


    /**
     * OK checks and stores the TextBox string, then returns to the screen saved by activate(form,
     * applyState); back returns there without changing the field. A failed check shows the alert
     * over the TextBox and returns early, so the user stays in the editor with the text still in
     * place.
     */
    public final void commandAction(final Command c, final Displayable d) {
        final Display display = Display.getDisplay(getForm().display.midlet);
        if (c == okCommand) {

            // Input is trimmed before every check, so leading and trailing spaces never reach
            // value.
            final String input = textBox.getString().trim();
            final char invalidChar = findInvalidChar(input);

            // The check only runs when the "isno" attribute was set. findInvalidChar returns '\0'
            // when no disallowed character is found.
            if (invalidChar != '\0' && validateChars) {
                alert.setTitle("Можно только ввести количество букв и китайских иероглифов");
                alert.setString("Вы вводите недопустимые символы в содержании \"" +
                invalidChar + "\"Пожалуйста, введите его снова");
                alert.setTimeout(2000);
                display.setCurrent(alert, d);
                return;
            }

            if (inputMode == 'p') { // если пароль - показываем только маску
                // In modes 'p' and 's' and the default branch, ':' becomes the fullwidth colon and
                // '&' becomes '*' in the stored value.
                value = input.replace(':', '\uff1a');
                value = value.replace('&', '*');
                displayText = maskString(value);
            } else if (inputMode == 'n') {
                // Numeric mode rejects any non-digit, then caps the number at maxValue: with
                // maxValue 500, input 900 stores "500". Empty input, or input too long for a long,
                // leaves value and displayText unchanged.
                final int len = input.length();
                for (int i = 0; i < len; i++) {
                    if (!Character.isDigit(input.charAt(i))) {
                        alert.setTitle("Можно только ввести номер");
                        alert.setString("Введите");
                        alert.setTimeout(2000);
                        display.setCurrent(alert, d);
                        return;
                    }
                }
                if (maxValue >= 0) {
                    long number;
                    try {
                        number = Long.parseLong(input);
                        if (number > maxValue) {
                            value = Long.toString(maxValue);
                        }else{
                        value = Long.toString(number);
                        }
                        displayText = this.value;
                    } catch (Exception e) {

                    }
                }
            } else if(inputMode == 's'){
                // Mode 's' accepts only digits and then stores them as typed.
                final int len = input.length();
                for (int i = 0; i < len; i++) {
                    if (!Character.isDigit(input.charAt(i))) {
                        alert.setTitle("Можно только ввести номер");
                        alert.setString("Введите");
                        alert.setTimeout(2000);
                        display.setCurrent(alert, d);
                        return;
                    }
                }
                value = input.replace(':', '\uff1a');
                displayText = value;
                value = value.replace('&', '*');
                displayText = value;
            }
            else { // если нет, то обычно
                value = input.replace(':', '\uff1a');
                displayText = value = value.replace('&', '*');
            }

            // text and maskedText are rebuilt from the accepted result, so in-place editing and
            // the next activate(form, true) start from it.
            text = new StringBuffer(value); // the typed text stays when the field is next updated
            maskedText = new StringBuffer(displayText);
            display.setCurrent(previousDisplayable);
            previousDisplayable = null;

        } else if (c == backCommand) {

            display.setCurrent(previousDisplayable);
            previousDisplayable = null;
        }
    }


    /**
     * Attributes are read in a fixed order: mode t, len, base attributes, isno, ic, w, v, s and c.
     * After that, text, maskedText and maxValue are derived from them and the item body is parsed.
     * Because text is built from displayText only at the end, attribute s sets the starting
     * editable text outside password mode.
     */
    public final void loadAttributes(final KXmlParser reader) throws Exception {

        String value;

        // c - ввод через отдельное окно
        // n - число
        // p - пароль
        // s - только цифры
        // e - мультитап прямо в поле
        // a - неактивное поле
        // t - открывает связанную форму
        if ((value = reader.getAttributeValue(null, "t")) != null) {

            // Only the first character of t selects the mode. In mode 't', the same string also
            // carries the link name and target as parts 1 and 2.
            inputMode = (byte) value.charAt(0);

            // устанавливаем состояние поля
            switch (inputMode) {
                case 'c':
                    textBox.setConstraints(TextField.ANY);
                    tooltip = "К середине кнопки, чтобы открыть поле для ввода";
                    break;

                case 'n':
                    textBox.setConstraints(TextField.NUMERIC);
                    break;

                case 'p':
                    textBox.setConstraints(TextField.ANY);
                break;
                case 'e':
                    textBox.setConstraints(TextField.ANY);
                    break;

                case 'a':
                    active = false;
                    break;

                case 't':
                    linkName = ImageLoader.splitPart(value, 1);
                    linkTarget = ImageLoader.splitPart(value, 2);
                    break;
            }
        }

        // len limits the TextBox size here and is later also used as maxValue.
        final String lenValue = reader.getAttributeValue(null, "len");
        if (lenValue != null) {
            textBox.setMaxSize(Integer.parseInt(lenValue));
        }

        parseBase(reader); // parse base attributes

        if((value = reader.getAttributeValue(null, "isno")) != null) {
                validateChars = true;
        }

        if((value = reader.getAttributeValue(null, "ic")) != null){
            recreateOnChange = true;
        }

        if ((value = reader.getAttributeValue(null, "w")) != null) {
            width = Short.parseShort(value);
        }

        if ((value = reader.getAttributeValue(null, "v")) != null) {
            this.value = value;
        }

        if ((value = reader.getAttributeValue(null, "s")) != null) {
            this.displayText = value;
        }

        if ((value = reader.getAttributeValue(null, "c")) != null) {
            color = Integer.parseInt(value, 16);
        }

        // In password mode the real text comes from attribute v, and the display shows one
        // maskChar per character: value "abc" shows "***".
        text = new StringBuffer(displayText);
        if (inputMode == 'p') { // если пароль, то храним текст и маску отдельно
            text = new StringBuffer(this.value);
            maskedText = new StringBuffer();
            final int len = text.length();
            for (int i = 0; i < len; i++) {
                maskedText.append(maskChar);
                displayText = maskedText.toString();
            }
        }else if(inputMode == 'n'){
            long ones = 0;
            // The loop builds a number made of maxLength ones, and multiplying by 9 gives the
            // largest number with that many digits; 18 digits are the most that a long holds.
            for (int j = 0; j < maxLength && j < 18; j++) {
                ones *= 10;
                ones++;
            }
            // With maxLength 30, the loop stops at 18 ones, so maxValue becomes
            // 999999999999999999.
            maxValue = ones * 9;
        }

        // A len attribute replaces the derived maxValue in every mode.
        if (lenValue != null) {
            maxValue = Integer.parseInt(lenValue);
        }

        // The body is parsed only after all attributes, so the derived fields are already set by
        // then.
        parseBody(reader, "i");
    }


    /**
     * Tests displayText, which in password mode is the mask, so a stored password counts as
     * non-empty through its stars.
     */
    public final boolean isEmpty() {

        if (displayText == null || displayText.length() == 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Allows only CJK ideographs 0x4E00 to 0x9FA4, ASCII digits, A to Z, and '_' through 'z'. The
     * backquote lies inside that last range, so the blocked list must be checked first to reject
     * it. Space, '-' and other punctuation fall through to false.
     */
    private static final boolean isAllowedChar(final char c) {

        // запрет базовых управляющих/пунктуационных
        final char[] blocked = {
            '<', '>', '`', '/', '\\', '\'', '"'
        };

        for (final char blockedChar : blocked) {
            if (c == blockedChar) {
                return false;
            }
        }

        // 1) Китайские иероглифы (CJK Unified Ideographs)
        if ((c >= 0x4E00) && (c <= 0x9FA4)) {
            return true;
        }

        // 2) От '_' до 'z' (включая строчные a–z)
        if ((c >= 0x005F) && (c <= 0x007A)) {
            return true;
        }

        // 3) Цифры 0–9
        if ((c >= 0x0030) && (c <= 0x0039)) {
            return true;
        }

        // 4) Заглавные A–Z
        if ((c >= 0x0041) && (c <= 0x005A)) {
            return true;
        }

        // все остальные - запрещены
        return false;
    }


    /**
     * Returns the first disallowed character, or '\0' when every character is allowed.
     */
    private final char findInvalidChar(final String text) {

        // Scans from the start, so only the first disallowed character is reported in the alert.
        final int textLength = text.length();

        for (int i = 0; i < textLength; i++) {
            if (!isAllowedChar(text.charAt(i))) {
                return text.charAt(i);
            }
        }

        return '\0';
    }
}

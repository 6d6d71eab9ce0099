/*
 * Holds a mutable int, built from decimal text (parseInt throws on bad input) or a number, and
 * printed back as decimal.
 */
package unnamed;

public final class IntValue extends BaseValue {

    public int value = 0;

    public IntValue(String text) {
        value = Integer.parseInt(text);
    }

    public IntValue(int initial) {
        value = initial;
    }

    public final String asString() {
        return Integer.toString(value);
    }
}

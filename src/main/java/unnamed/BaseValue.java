package unnamed;

/**
 * A value that has a text form.
 */
public abstract class BaseValue {

    /**
     * Each subclass defines the text form of its value.
     */
    public abstract String asString();
}

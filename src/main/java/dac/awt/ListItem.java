/*
 * Pairs a short id with display text; toString returns the text so list components show it, while
 * callers read the id through getId.
 */
package dac.awt;

/** A choice list entry: an id shown by its text. */
public class ListItem {
    private final short id;
    private final String text;

    public ListItem(short id, String text) {
        this.id = id;
        this.text = text;
    }

    public short getId() {
        return id;
    }

    @Override
    public String toString() {
        return text;
    }
}

/*
 * Holds an immutable width and height pair; both fields are final and public, and toString prints
 * them for logging.
 */
package de.galtevel.neckarquelle.classes.structs;

/**
 * Width and height in pixels.
 */
public class Size {

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "Size [width=" + width + ", height=" + height + "]";
    }
}

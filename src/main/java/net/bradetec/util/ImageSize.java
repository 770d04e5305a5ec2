/*
 * Mutable width and height pair; isValid requires both to be positive, whatever the known flag
 * holds.
 */
package net.bradetec.util;

public class ImageSize {
    public int width;
    public int height;
    public boolean known;

    public boolean isValid() {
        return width > 0 && height > 0;
    }

    @Override
    public String toString() {
        return "width: " + width + " height: " + height;
    }

}

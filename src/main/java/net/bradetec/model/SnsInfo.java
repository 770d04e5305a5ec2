/*
 * Holds one link flag per service; the no-argument constructor sets all three false, and the other
 * constructors take them in argument order.
 */
package net.bradetec.model;

public class SnsInfo {
    public boolean facebook, instagram, dropbox;

    public static SnsInfo createInstance(boolean fb, boolean i, boolean d) {
        return new SnsInfo(fb, i, d);
    }

    public SnsInfo(boolean fb, boolean i, boolean d) {
        this.facebook = fb;
        this.instagram = i;
        this.dropbox = d;
    }

    public SnsInfo() {
        this(false, false, false);
    }
}

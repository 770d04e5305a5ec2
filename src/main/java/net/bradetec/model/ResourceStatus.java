/*
 * Status codes kept as mutable static ints. The nonzero values are distinct powers of two.
 */
package net.bradetec.model;

public class ResourceStatus {

    public static int Unknown = 0;
    public static int Cached = 1;
    public static int Uploaded = 2;
    public static int Removed = 4;

    public ResourceStatus() {

    }

}

/*
 * Loads the ffconvjni native library at class load and exposes a native convert call taking source
 * and destination file paths.
 */
package net.bradetec.external;

public class FFConv {
    static {
        System.loadLibrary("ffconvjni");
    }

    public static native int convert(String srcFile, String dstFile);
}

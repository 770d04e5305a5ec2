package net.bradetec.ui.deepzoom;

/**
 * Told when the user reaches the maximum zoom of a reduced image: if the original is missing it
 * is requested, otherwise loaded.
 */
public interface MaxZoomListener {
    boolean requestOriginal();

    boolean loadOriginal();

    boolean isOriginalMissing();
}

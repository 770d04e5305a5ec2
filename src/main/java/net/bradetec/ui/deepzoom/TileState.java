package net.bradetec.ui.deepzoom;

/**
 * The state of a tile.
 */
public interface TileState {

    /**
     * Read-only queries on a tile's loading, ready and visible flags.
     */
    boolean isLoading();

    boolean isReady();

    boolean isVisible();


}

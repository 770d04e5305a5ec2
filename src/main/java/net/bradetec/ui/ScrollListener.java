/*
 * Single no-argument callback for scroll notifications; implementers supply the reaction.
 */
package net.bradetec.ui;

public interface ScrollListener {
    public void onScroll();
}

/*
 * Lets the host react when the select-events tag grid's back button is tapped.
 */
package net.bradetec.ui.tag;

public interface TagSelectListener {
    void onBackClicked();
}

package net.bradetec.ui;

/**
 * Receives the answer to a yes/no question, one method per choice.
 */
public interface YesNoListener {
    void onYes();
    void onNo();
}

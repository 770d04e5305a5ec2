/*
 * Declares a single no-argument callback that is run through perform().
 */
package net.bradetec.ui;

public interface Action {

    void perform();
}

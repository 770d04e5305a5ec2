/*
 * Callback reporting a SwitchView and whether it is moving right.
 */
package net.bradetec.ui;

public interface SwitchStateListener {
    public void onSwitchStateChanged(SwitchView s, boolean isMovingRight);
}

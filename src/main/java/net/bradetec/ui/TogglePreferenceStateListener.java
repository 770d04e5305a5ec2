/*
 * Callback reporting a TogglePreferenceMenu and whether it is moving right.
 */
package net.bradetec.ui;

public interface TogglePreferenceStateListener {
    public void onPreferenceStateChanged(TogglePreferenceMenu setting, boolean isMovingRight);
}

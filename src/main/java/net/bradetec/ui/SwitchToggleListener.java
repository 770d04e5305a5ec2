/*
 * Callback reporting a SwitchView and its new on or off state.
 */
package net.bradetec.ui;

public interface SwitchToggleListener {
    public void onSwitchChanged(SwitchView s, boolean isOn);
}

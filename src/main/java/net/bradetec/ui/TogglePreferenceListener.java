/*
 * Callback reporting a TogglePreferenceMenu and the boolean isNew value.
 */
package net.bradetec.ui;

public interface TogglePreferenceListener {
    public void onPreferenceChanged(TogglePreferenceMenu setting, boolean isNew);
}

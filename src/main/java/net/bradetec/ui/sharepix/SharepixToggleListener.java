/*
 * Callbacks for single and check-all changes, each with a user-action flag.
 */
package net.bradetec.ui.sharepix;

public interface SharepixToggleListener {
	void onCheckChanged(boolean single, boolean isUserAction);
	void onCheckAllChanged(boolean state, boolean isUserAction);
}

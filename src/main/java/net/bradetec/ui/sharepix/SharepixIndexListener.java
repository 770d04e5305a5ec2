/*
 * Callback told the new index when it changes.
 */
package net.bradetec.ui.sharepix;

public interface SharepixIndexListener {
	void onIndexChanged(int index);
}

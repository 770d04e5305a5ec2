package net.bradetec.ui.sharepix;

/**
 * Called for message 10, with the position taken from arg1.
 */
public interface SharepixPositionListener {
	void onPositionChanged(int position);
}

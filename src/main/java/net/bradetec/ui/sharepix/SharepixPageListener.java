package net.bradetec.ui.sharepix;

/**
 * Message 15 selects and 13 deselects, both with the position in arg1.
 */
public interface SharepixPageListener {
	void onPageSelected(int position);
	void onPageDeselected(int position);
}

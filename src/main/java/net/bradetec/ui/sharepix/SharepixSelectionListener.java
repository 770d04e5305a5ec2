package net.bradetec.ui.sharepix;

/**
 * Fed by messages 8 and 9. number and isNew come from obj.
 */
interface SharepixSelectionListener {
	void onSelectionChanged(int ret,int roomId, int number);
	void onSelectionToggled(int ret, int roomId, boolean isNew);
}

package net.bradetec.ui.sharepix;

import net.bradetec.model.SPRoom;

/**
 * Fed by messages 0, 21, 6 and 5, in method order. success is arg1 == 1.
 */
interface SharepixRoomListener {
	void onRefresh();
	void onRoomChanged(int roomID);
	void onRoomUpdated(int roomId, SPRoom room);
	void onRoomLoaded(boolean success, SPRoom resp);
}

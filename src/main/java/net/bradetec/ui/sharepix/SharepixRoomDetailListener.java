package net.bradetec.ui.sharepix;

import net.bradetec.model.SPRoomDetail;

/**
 * Fed by messages 7, 11 and 4, in method order. roomName comes from obj.toString().
 */
interface SharepixRoomDetailListener {
	void onRoomMemberChanged(int ret, int roomId);
	void onRoomNameChanged(int ret, int roomId, String roomName);
	void onRoomDetailLoaded(boolean success, int roomId, SPRoomDetail detail);
}

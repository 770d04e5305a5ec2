/*
 * A process-wide Handler that maps message codes to callbacks on a set of listener slots, one for
 * each listener kind. Senders post a Message whose what picks the callback and whose arg1, arg2
 * and obj carry its arguments. handleMessage unpacks these and calls the registered listener,
 * doing nothing when that slot is empty. getInstance creates the instance on first call, and the
 * no-argument Handler constructor binds it to that calling thread's looper, so the first call must
 * come from a thread that has one.
 */
package net.bradetec.ui.sharepix;

import android.os.Handler;
import android.os.Message;

import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.SPRoom;
import net.bradetec.model.SPRoomDetail;
import net.bradetec.model.TimelineSliderInfo;
import net.bradetec.util.Logger;

public class SharepixHandler extends Handler {

	private static SharepixHandler instance;
	private SharepixRoomListener roomListener;
	private SharepixTimelineListener timelineListener;
	private SharepixRoomDetailListener roomDetailListener;
	private SharepixSelectionListener selectionListener;
	private SharepixPositionListener positionListener;
	private SharepixPageListener pageListener;
	private SharepixIndexListener indexListener;
	private SharepixToggleListener toggleListener;
	private MemMediaListener mediaListener;
	private MemEventsListener eventsListener;

	private SharepixHandlerObservable observable = new SharepixHandlerObservable(this);

	private SharepixHandler() {
	}

	public static SharepixHandler getInstance() {
		if (instance == null) {
			instance = new SharepixHandler();
		}
		return instance;
	}

	@Override
	public void handleMessage(Message msg) {
		// Codes not matched below, such as 12, are ignored.
		switch (msg.what) {
		case 0:
			if (roomListener != null) {
				roomListener.onRefresh();
			}
			break;
		case 1:
			if (timelineListener != null) {
				// arg1 is passed on as the room id.
				timelineListener.onTimelineUpdated(msg.arg1);
			}
			break;
		case 2:
			if (roomListener != null) {
			}
			break;
		case 3: {
			Logger.info("roompage", "event detla is downloaded");
			if (timelineListener != null) {
				// arg2 is the version and arg1 == 1 means the download succeeded.
				timelineListener.onEventDownloaded(msg.arg2, msg.arg1 == 1 ? true : false);
			}
			break;
		}
		case 4:
			if (roomDetailListener != null) {
				// arg1 == 1 means success, arg2 is the room id and obj the loaded detail.
				roomDetailListener.onRoomDetailLoaded(msg.arg1 == 1 ? true : false,msg.arg2, (SPRoomDetail) msg.obj);
			}
			break;
		case 5:
			if (roomListener != null) {
				// arg1 == 1 means success and obj is the loaded room.
				roomListener.onRoomLoaded(msg.arg1 == 1 ? true : false, (SPRoom) msg.obj);
				}
				break;
		case 6:
			if (roomListener != null) {
				// arg1 is passed on as the room id and obj as the updated room.
				roomListener.onRoomUpdated(msg.arg1, (SPRoom) msg.obj);
			}
			break;
		case 7:
			if (roomDetailListener != null) {
				// The order is swapped: arg2 becomes the result code and arg1 the room id.
				roomDetailListener.onRoomMemberChanged(msg.arg2, msg.arg1);
			}
			break;
		case 8:
			if (selectionListener != null) {
				// arg1 is the member id, arg2 the result and obj the room id (an Integer).
				selectionListener.onSelectionChanged(msg.arg2, (Integer) msg.obj, msg.arg1);
			}
			break;
		case 9:
			if (selectionListener != null) {
				// arg1 is the room id, arg2 the result and obj the lock state (a Boolean).
				selectionListener.onSelectionToggled(msg.arg2, msg.arg1, (Boolean) msg.obj);
			}
			break;
		case 10:
			if (positionListener != null) {
				positionListener.onPositionChanged(msg.arg1);
			}
			break;
		case 11:
			if (roomDetailListener != null) {
				// arg1 is the member id and arg2 the room id; obj (the avatar path) must be non-null.
				roomDetailListener.onRoomNameChanged(msg.arg2, msg.arg1, msg.obj.toString());
			}
			break;
		case 13:
			if (pageListener != null) {
				pageListener.onPageDeselected(msg.arg1);
			}
			break;
		case 14:
			if (eventsListener != null) {
				// arg1 is the request code and obj the array of selected events.
				eventsListener.onEventsSelected(msg.arg1, (MemEvent[]) msg.obj);
			}
			break;
		case 15:
			if (pageListener != null) {
				pageListener.onPageSelected(msg.arg1);
			}
			break;
		case 16:
			if (mediaListener != null) {
				mediaListener.onMediaUpdated((MemMedia) msg.obj);
			}
			// Removes any code-16 messages still queued, so a burst of media updates results in
			// just this one delivery.
			this.removeMessages(16);
			break;
		case 17:
			if (indexListener != null) {
				indexListener.onIndexChanged(msg.arg1);
			}
			break;
		case 18:
			if (timelineListener != null) {
				// obj must be a non-null TimelineSliderInfo; arg1 is the room id and arg2 the
				// action id, passed on with the sizes of inserted and removed moments.
				TimelineSliderInfo info = (TimelineSliderInfo) msg.obj;
				timelineListener.onMomentsChanged(msg.arg1, msg.arg2,
						info.getSizesOfInsertedMoments(),
						info.getSizesOfRemovedMoments());
			}
			break;
		case 19:
			if (toggleListener != null) {
				// Each flag counts as true only when it is exactly 1.
				toggleListener.onCheckChanged(msg.arg1 == 1, msg.arg2 == 1);
			}
			break;
		case 20:
			if (toggleListener != null) {
				toggleListener.onCheckAllChanged(msg.arg1 == 1, msg.arg2 == 1);
			}
			break;
		case 21:
			if (roomListener != null) {
				roomListener.onRoomChanged(msg.arg1);
			}
			break;
		case 22:
			if (timelineListener != null) {
				// arg1 is the room id and arg2 the action id.
				timelineListener.onTimelineConsumed(msg.arg1, msg.arg2);
			}
			Logger.info("sharepix", "TrunxProxyHandler consumeTimeline: " + msg.arg2
					+ "----------------------------------------------------------");
			// The refresh action is acknowledged to SLLib after the callback, even when no
			// timeline listener is set.
			SLLib.consumeResponseSharepixTimelineRefreshAction(true);
			break;
		}
	}

	/**
	 * Each setter replaces its slot outright; only the page, room and media slots have a remove
	 * method that checks identity.
	 */
	public void setEventsListener(MemEventsListener listener) {
		this.eventsListener = listener;
	}

	public void setToggleListener(SharepixToggleListener listener) {
		this.toggleListener = listener;
	}

	public void setMediaListener(MemMediaListener listener) {
		this.mediaListener = listener;
	}

	public void setIndexListener(SharepixIndexListener listener) {
		indexListener = listener;
	}

	public void setPositionListener(SharepixPositionListener listener) {
		positionListener = listener;
	}

	public void setPageListener(SharepixPageListener listener) {
		pageListener = listener;
	}

	// Clears the slot only while it still holds this listener, so a screen closing late does not
	// unhook the screen that registered after it.
	public void removePageListener(SharepixPageListener listener) {
		if (pageListener == listener) pageListener = null;
	}

	/**
	 * Uses the same identity check as removePageListener.
	 */
	public void removeRoomListener(SharepixRoomListener listener) {
		if (roomListener == listener) roomListener = null;
	}

	public void removeMediaListener(MemMediaListener listener) {
		if (mediaListener == listener) mediaListener = null;
	}

	public void setRoomListener(SharepixRoomListener listener) {
		this.roomListener = listener;
	}

	public void setTimelineListener(SharepixTimelineListener listener) {
		this.timelineListener = listener;
	}

	public void setRoomDetailListener(SharepixRoomDetailListener listener) {
		this.roomDetailListener = listener;
	}

	public void setSelectionListener(SharepixSelectionListener listener) {
		this.selectionListener = listener;
	}
	
	
}

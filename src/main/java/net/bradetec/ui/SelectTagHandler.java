/*
 * Takes MomentListener messages for EventsSelectCenterForTagActivity. On message 43 it hides the
 * activity's progress and passes the "TAGID" value from the message data and the MemEvent array in
 * msg.obj to onEventsFetched.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.os.Message;

import java.lang.ref.WeakReference;

import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.model.MemEvent;

class SelectTagHandler extends MomentListenerAdapter {

	/**
	 * Held weakly, so this listener does not keep the activity from being collected; messages that
	 * arrive after it is gone are ignored.
	 */
	private WeakReference<EventsSelectCenterForTagActivity> activityRef;

	public SelectTagHandler(EventsSelectCenterForTagActivity activity) {
		this.activityRef = new WeakReference<EventsSelectCenterForTagActivity>(
				activity);
	}

	@Override
	public void onMessageReceived(Message msg) {
		if (msg != null) {
			// Any other message code is ignored.
			switch (msg.what) {
			case 43:
				EventsSelectCenterForTagActivity activity = activityRef.get();
				if (activity != null) {
					activity.hideProgress();
					Bundle b = msg.getData();
					long tagid = b.getLong("TAGID");
					activity.onEventsFetched(tagid, (MemEvent[]) msg.obj);
				}
				break;
			}
		}
	}
}

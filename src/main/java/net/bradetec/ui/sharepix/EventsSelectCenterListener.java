/*
 * Forwards the events chosen for a request code to the selection activity, holding that activity
 * only through a weak reference so this callback does not keep it alive; once it has been
 * collected, results are dropped.
 */
package net.bradetec.ui.sharepix;

import java.lang.ref.WeakReference;

import net.bradetec.model.MemEvent;

class EventsSelectCenterListener implements MemEventsListener {
	private WeakReference<EventsSelectCenterForSharedpixActivity> activityRef;

	public EventsSelectCenterListener(EventsSelectCenterForSharedpixActivity activity) {
		this.activityRef = new WeakReference<EventsSelectCenterForSharedpixActivity>(activity);
	}

	@Override
	public void onEventsSelected(int requestCode, MemEvent[] events) {
		EventsSelectCenterForSharedpixActivity activity = activityRef.get();
		if (activity != null) {
			activity.onRoomEventsLoaded(requestCode, events);
		}
	}
}

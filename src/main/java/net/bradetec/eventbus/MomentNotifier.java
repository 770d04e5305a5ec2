/*
 * Fans out moment-store events to registered MomentListener objects. Each method takes a snapshot
 * of the observer list under its lock, reverses it, and calls the listeners with the lock
 * released. Working on the copy means a listener may register or unregister during a callback
 * without breaking the loop, and a listener removed mid-dispatch still gets the current event.
 */
package net.bradetec.eventbus;

import android.database.Observable;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;

/**
 * Forwards each MomentStore notification to the same-named method of every listener, newest
 * registration first. Listeners may unregister themselves during a callback.
 */
class MomentNotifier extends Observable<MomentListener> {

	final MomentStore store;

	MomentNotifier(MomentStore store) {
		this.store = store;
	}

	private List<MomentListener> listeners() {
		// The copy is taken under mObservers, the same lock that Observable's register and
		// unregister use.
		synchronized (mObservers) {
			ArrayList<MomentListener> copy = new ArrayList<MomentListener>(mObservers);
			// Observable appends new registrations, so reversing the copy calls the newest
			// listener first.
			Collections.reverse(copy);
			return copy;
		}
	}

	public void onRefresh() {
		// Each callback loop works on a fresh snapshot, so changes made by one event's listeners
		// apply from the next event.
		for (MomentListener l : listeners()) l.onRefresh();
	}

	public void onMomentsAdded(int count) {
		for (MomentListener l : listeners()) l.onMomentsAdded(count);
	}

	public void onMediaChanged(MemMedia memMedia) {
		for (MomentListener l : listeners()) l.onMediaChanged(memMedia);
	}

	public void onEventsAdded(MemEvent[] events) {
		for (MomentListener l : listeners()) l.onEventsAdded(events);
	}

	public void onEventChanged(MemEvent event) {
		for (MomentListener l : listeners()) l.onEventChanged(event);
	}

	public void onNameChanged(String name) {
		for (MomentListener l : listeners()) l.onNameChanged(name);
	}

	public void onIndexChanged() {
		for (MomentListener l : listeners()) l.onIndexChanged();
	}

	public void onTagNameChanged(String tagName) {
		for (MomentListener l : listeners()) l.onTagNameChanged(tagName);
	}

	public void onStatsChanged() {
		for (MomentListener l : listeners()) l.onStatsChanged();
	}

	public void onStatsSaved() {
		for (MomentListener l : listeners()) l.onStatsSaved();
	}

	public void onSyncFinished() {
		for (MomentListener l : listeners()) l.onSyncFinished();
	}

	public void onStatusChanged(int state, String detail) {
		for (MomentListener l : listeners()) l.onStatusChanged(state, detail);
	}

	public void onErrorReported(int errorCode, String errorMsg) {
		for (MomentListener l : listeners()) l.onErrorReported(errorCode, errorMsg);
	}

	public void onMessageReceived(Message msg) {
		for (MomentListener l : listeners()) l.onMessageReceived(msg);
	}
}

package net.bradetec.core;

import android.database.Observable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Tells the StateObservers of CoreMessageHandler about state changes, newest registration first.
 * Observers may unregister themselves during a callback.
 */
class StateObservable extends Observable<StateObserver> {

	final CoreMessageHandler handler;

	StateObservable(CoreMessageHandler handler) {
		this.handler = handler;
	}

	private ArrayList<StateObserver> observers() {
		ArrayList<StateObserver> copy;
		synchronized (mObservers) {
			copy = new ArrayList<StateObserver>(mObservers);
		}
		Collections.reverse(copy);
		return copy;
	}

	public void notifyRefresh() {
		for (StateObserver o : observers()) o.onRefresh();
	}

	public void notifyLoadFinished() {
		for (StateObserver o : observers()) o.onLoadFinished();
	}

	/** StateObserver has no own callback for this; it arrives as a plain Observer update. */
	public void notifyMessagesUpdated() {
		for (StateObserver o : observers()) o.update(null, null);
	}
}

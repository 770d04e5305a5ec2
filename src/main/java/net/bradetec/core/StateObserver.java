package net.bradetec.core;

import java.util.Observer;

/**
 * All the observers (which need to respond to the memProxy's state changes)
 * should implements this interface. See StateObservable 
 *
 */
public interface StateObserver extends Observer {
	/**
	 * Registered through CoreMessageHandler.addObserver. As a java.util.Observer it also needs
	 * update().
	 */
	void onRefresh();
	void onLoadStarted();
	void onLoadFinished();
}

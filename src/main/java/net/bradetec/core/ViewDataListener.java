/*
 * Callbacks for detail view data changes with event counts, and for photo and video counts.
 */
package net.bradetec.core;

public interface ViewDataListener {
    void onViewDataChanged(int nodeID, int headVersion, int countOfInsertedEvents, int countOfRemovedEvents);
    void onEventsChanged(int countOfPhoto, int countOfVideo);
}

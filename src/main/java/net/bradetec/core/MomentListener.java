/*
 * Callbacks reporting moments added by start, count and total, or removed.
 */
package net.bradetec.core;

public interface MomentListener {
	void onMomentsAdded(int start, int count, int total);
	void onMomentRemoved(int start);
}

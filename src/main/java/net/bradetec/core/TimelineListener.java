/*
 * Callbacks for a media save result, timeline updates, consumption, refresh and deletion, and
 * per-page size arrays of inserted and removed moments.
 */
package net.bradetec.core;

public interface TimelineListener {

	void onMediaSaved(String path, boolean succeed);

	void onTimelineUpdated(int arg1, int arg2);

	void onTimelineConsumed(int arg1, int arg2);

	void onTimelineRefreshed(int arg1, int arg2);

	void onMomentsChanged(int position, int pageSize, int[] addedMoments, int[] removedMoments);

	void onTimelineDeleted(int i, int arg2);
}

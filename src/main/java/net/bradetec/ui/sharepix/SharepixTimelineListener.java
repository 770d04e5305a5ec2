/*
 * Callbacks for timeline updates, consumed refresh actions, inserted or removed moments, and
 * finished event downloads.
 */
package net.bradetec.ui.sharepix;

interface SharepixTimelineListener {
	void onTimelineUpdated(int roomId);
	void onTimelineConsumed(int roomId, int actionId);
	void onMomentsChanged(int roomId, int actionId, int[] inserted, int[] deleted);
	void onEventDownloaded(int version, boolean succeeded);
}

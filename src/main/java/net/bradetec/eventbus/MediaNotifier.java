package net.bradetec.eventbus;

import android.database.Observable;

import java.util.ArrayList;
import java.util.Collections;

import net.bradetec.model.MemMedia;

/**
 * Forwards media progress to every listener, newest registration first. Listeners may unregister
 * themselves during a callback.
 */
class MediaNotifier extends Observable<MediaProgressListener> {

	final MomentStore store;

	MediaNotifier(MomentStore store) {
		this.store = store;
	}

	public void onMediaProgress(MemMedia memMedia, double progress, boolean isTranscoding) {
		ArrayList<MediaProgressListener> copy;
		synchronized (mObservers) {
			copy = new ArrayList<MediaProgressListener>(mObservers);
		}
		Collections.reverse(copy);
		for (MediaProgressListener l : copy) {
			l.onMediaProgress(memMedia, progress, isTranscoding);
		}
	}
}

/*
 * Passes the outcome of an ImportTask to an EventFullViewFragment held weakly; if the fragment has
 * been collected, the result is dropped.
 */
package net.bradetec.ui;

import java.lang.ref.WeakReference;

import net.bradetec.core.ImportTask;
import net.bradetec.core.TaskListener;

class FullViewCallback implements TaskListener {
	
	public WeakReference<EventFullViewFragment> fragmentRef;
	
	public FullViewCallback(EventFullViewFragment fragment) {
		fragmentRef = new WeakReference<EventFullViewFragment>(fragment);
	}

	@Override
	public void notifyFinished(boolean success, ImportTask task) {
		EventFullViewFragment fragment = fragmentRef.get();
		if (fragment != null)
			fragment.showExportedImage(success, task);
	}

}

/*
 * Receives loaded clean items and hands them to the scan presenter. The presenter is held through
 * a WeakReference, so this callback does not keep it reachable. Loaded paths are ignored.
 */
package net.bradetec.ui.cleanup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.bradetec.core.CleanupListener;
import net.bradetec.util.Logger;

class CalMediaCallback implements CleanupListener {
	
	private WeakReference<CleanPhoneCalPresenter>	presenterRef;
	
	public CalMediaCallback(CleanPhoneCalPresenter presenter){
		presenterRef = new WeakReference<CleanPhoneCalPresenter>(presenter);
	}

	@Override
	public void onCleanItemsLoaded(ArrayList<CleanItemInfo> items) {
		// The item count is logged even when the presenter is gone; in that case the items are
		// dropped.
		CleanPhoneCalPresenter presenter = presenterRef.get();
		Logger.info("clean", "notifyGetUploadedMedias: " + items.size());
		if(null != presenter){
			presenter.receiveMedias(items);
		}
		
	}

	@Override
	public void onPathsLoaded(ArrayList<String> paths) {
	}

}

/*
 * Forwards media-change events to a ChooseAvatarGalleryFragment through a weak reference, so a
 * pending callback does not keep the fragment alive; once the fragment is collected, the event is
 * ignored.
 */
package net.bradetec.ui;

import java.lang.ref.WeakReference;

import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.model.MemMedia;

class AvatarGalleryCallback extends MomentListenerAdapter {
	
	private WeakReference<ChooseAvatarGalleryFragment> fragmentRef;
	
	public AvatarGalleryCallback(ChooseAvatarGalleryFragment fragment) {
		fragmentRef = new WeakReference<ChooseAvatarGalleryFragment>(fragment);
	}
	
	@Override
	public void onMediaChanged(MemMedia media) {
		super.onMediaChanged(media);
		ChooseAvatarGalleryFragment fragment = fragmentRef.get();
		if (fragment != null)
			fragment.onMediaReady(media);
	}

}

/*
 * An Observable of untyped observers that keeps a reference to the handler that created it.
 */
package net.bradetec.ui.sharepix;

import android.database.Observable;

class SharepixHandlerObservable extends Observable<Object> {
	final SharepixHandler handler;

	SharepixHandlerObservable(SharepixHandler sharepixHandler) {
		handler = sharepixHandler;
	}
}

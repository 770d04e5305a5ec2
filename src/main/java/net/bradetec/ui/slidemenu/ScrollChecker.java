/*
 * Contract for asking whether a view can scroll in a signed direction.
 */
package net.bradetec.ui.slidemenu;

import android.view.View;

public interface ScrollChecker {

	boolean canScroll(View v, int direction);

}

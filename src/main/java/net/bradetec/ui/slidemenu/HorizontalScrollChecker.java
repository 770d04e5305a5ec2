/*
 * Reports whether a HorizontalScrollView can scroll further, judged from its scrollX and the width
 * of its first child.
 */
package net.bradetec.ui.slidemenu;

import android.view.View;
import android.widget.HorizontalScrollView;

class HorizontalScrollChecker implements ScrollChecker {

	@Override
	public boolean canScroll(View v, int direction) {
		HorizontalScrollView hsv = (HorizontalScrollView) v;
		int scrollX = hsv.getScrollX();
        if (hsv.getChildCount() == 0) {
            return false;
        } else {
            // Negative direction needs room toward larger scrollX: child 500 wide, view 300 wide
            // and scrollX 150 gives 150 < 200, so true. Positive direction needs scrollX above 0.
            return (direction < 0 && scrollX < hsv.getChildAt(0).getWidth()
                    - hsv.getWidth()) || (direction > 0 && scrollX > 0);
        }
	}

}

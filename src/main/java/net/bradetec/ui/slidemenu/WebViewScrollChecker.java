/*
 * Decides whether a WebView can scroll horizontally. It looks up computeHorizontalScrollOffset and
 * computeHorizontalScrollRange as methods declared on WebView and calls them by reflection.
 */
package net.bradetec.ui.slidemenu;

import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class WebViewScrollChecker implements ScrollChecker {

	@Override
	public boolean canScroll(View v, int direction) {
		Method computeHorizontalScrollOffset;
		Method computeHorizontalScrollRange;
		try {
			computeHorizontalScrollOffset = WebView.class.getDeclaredMethod("computeHorizontalScrollOffset");
			computeHorizontalScrollRange = WebView.class.getDeclaredMethod("computeHorizontalScrollRange");
			// These methods are protected, so without setAccessible the invoke calls would throw
			// IllegalAccessException.
			computeHorizontalScrollOffset.setAccessible(true);
			computeHorizontalScrollRange.setAccessible(true);
			int offset = (Integer) computeHorizontalScrollOffset.invoke(v);
			int range = (Integer) computeHorizontalScrollRange.invoke(v);
			// Positive direction uses scrollX. Negative direction compares offset with range minus
			// width: offset 100, range 800 and width 600 gives 100 < 200, so true.
			if (direction > 0 && v.getScrollX() > 0) {
				return true;
			} else if (direction < 0 && offset < range - v.getWidth()) {
				return true;
			} else {
				return false;
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;
	}

}

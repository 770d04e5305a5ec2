/*
 * Picks a ScrollChecker for each view class, caches it, then asks it whether the view can scroll
 * in the given direction. ViewPager, HorizontalScrollView and WebView get built-in checkers. Any
 * other class goes to an optional factory. When no checker applies, canScroll returns false.
 */
package net.bradetec.ui.slidemenu;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;

import java.util.WeakHashMap;

public class ScrollCheckers {

    /**
     * Weak keys let an entry drop once its class is no longer referenced; one checker instance is
     * shared by every view of the same class.
     */
    private static final WeakHashMap<Class<? extends View>, ScrollChecker> checkerCache = new WeakHashMap<Class<? extends View>, ScrollChecker>();

    private static CheckerFactory checkerFactory;

    public static boolean canScroll(View v, int direction) {
        ScrollChecker checker = findChecker(v);
        return checker == null ? false : checker.canScroll(v, direction);
    }

    private static ScrollChecker findChecker(View v) {
        Class<? extends View> key = v.getClass();
        ScrollChecker checker = checkerCache.get(key);
        // ViewPager is tested first, then HorizontalScrollView and WebView; the factory is
        // consulted only for classes matching none of them.
        if (checker == null) {
            if (v instanceof ViewPager) {
                checker = new ViewPagerScrollChecker();
            } else if (v instanceof HorizontalScrollView) {
                checker = new HorizontalScrollChecker();
            } else if (v instanceof WebView) {
                checker = new WebViewScrollChecker();
            } else if (checkerFactory != null) {
                checker = checkerFactory.createChecker(v);
            } else {
                // Nothing is cached here, so the same class goes through the whole lookup again on
                // its next call.
                return null;
            }
            checkerCache.put(key, checker);
        }
        return checker;
    }

}

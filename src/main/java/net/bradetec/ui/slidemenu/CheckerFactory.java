/*
 * Builds a ScrollChecker for a view class that ScrollCheckers has no built-in checker for.
 */
package net.bradetec.ui.slidemenu;

import android.view.View;

public interface CheckerFactory {

    ScrollChecker createChecker(View view);

}

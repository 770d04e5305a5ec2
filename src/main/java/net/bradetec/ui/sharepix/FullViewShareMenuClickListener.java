/*
 * Wraps an optional click listener so that, after it runs, the full-view share menu is always
 * hidden, even when no listener was given.
 */
package net.bradetec.ui.sharepix;

import android.view.View;

class FullViewShareMenuClickListener  implements View.OnClickListener{
	final FullViewShareMenu menu;
	private View.OnClickListener clickListener;
	public FullViewShareMenuClickListener(FullViewShareMenu fullViewShareMenu, View.OnClickListener listener) {
		menu = fullViewShareMenu;
		clickListener = listener;
	}
	@Override
	public void onClick(View v) {
		if (clickListener != null) {
			clickListener.onClick(v);
		}
		menu.hideMenu();
	}
}

/*
 * Wraps an optional click listener so that, after it runs, the grid share menu always closes its
 * parent menu.
 */
package net.bradetec.ui.sharepix;

import android.view.View;

class SharepixGridShareMenuClickListener implements View.OnClickListener {
	final SharepixGridShareMenu menu;
	private View.OnClickListener clickListener;
	public SharepixGridShareMenuClickListener(SharepixGridShareMenu sharepixGridShareMenu, View.OnClickListener listener) {
		menu = sharepixGridShareMenu;
		clickListener = listener;
	}
	@Override
	public void onClick(View v) {
		if (clickListener != null) {
			clickListener.onClick(v);
		}
		menu.closeParentMenu();
	}
}

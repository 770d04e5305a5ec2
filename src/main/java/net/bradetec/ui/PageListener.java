/*
 * Callbacks for a page being selected, given by position, and for a refresh request.
 */
package net.bradetec.ui;

public interface PageListener {
	void onPageSelected(int position);

	void onRefresh();
}

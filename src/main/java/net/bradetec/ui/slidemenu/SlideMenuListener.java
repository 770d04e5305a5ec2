/*
 * Notified with the SlideMenu whenever that menu changes.
 */
package net.bradetec.ui.slidemenu;

public interface SlideMenuListener 
{
	public void onSlideMenuChanged(SlideMenu menu);
}

/*
 * Receives a slide menu's offset fraction as it moves and its state whenever the state changes.
 */
package net.bradetec.ui.slidemenu;

public interface SlideMenuCallback {

	void onOffsetChanged(float fraction);

	void onStateChanged(int state);

}

/*
 * Declares the previous, next and finish navigation hooks of a tutorial.
 */
package net.bradetec.ui;

public interface TutorialCallbacks {
	public void onPrevious();
	public void onNext();
	public void onFinish();
}

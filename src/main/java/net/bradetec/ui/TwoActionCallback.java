/*
 * Declares positive and negative outcome callbacks for a two-choice prompt.
 */
package net.bradetec.ui;

interface TwoActionCallback {
	public void onPositive();
	public void onNegative();
}

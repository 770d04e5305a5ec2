/*
 * Callbacks for the stages of a FlipImageView flip; FlipAnimation calls onFlipMiddle at the
 * halfway swap.
 */
package net.bradetec.ui;

public interface FlipListener {
	void onFlipStarted(FlipImageView view);

	void onFlipEnded(FlipImageView view);

	void onFlipMiddle(FlipImageView view);

	void onFlipReset(FlipImageView view);
}

/*
 * Scroller whose scrolls all take a fixed duration, 5000 ms unless changed, whatever duration the
 * caller asks for.
 */
package net.bradetec.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

class SlowScroller extends Scroller {
	
	final TrunxTutorialActivity activity;
	/**
	 * In milliseconds, as Scroller durations are.
	 */
	private int duration = 5000;

	public SlowScroller(TrunxTutorialActivity activity, Context context, Interpolator interpolator) {
		super(context, interpolator);
		this.activity = activity;
	}
	
	@Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Ignore received duration, use fixed one instead
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
    
    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // Ignore received duration, use fixed one instead
        super.startScroll(startX, startY, dx, dy, duration);
    }
    
    /**
     * Takes effect for scrolls started after the call; a scroll already running keeps its
     * duration.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

}

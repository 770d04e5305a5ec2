package net.bradetec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Header or footer of a PullToRefreshBase. The base drives it through reset, pullToRefresh,
 * releaseToRefresh and refreshing; subclasses supply the refresh animation.
 */
public abstract class AbsPullToRefreshBounceView extends FrameLayout {

	public AbsPullToRefreshBounceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract void onRefreshStarted();

	public abstract void onRefreshFinished();

	public abstract void startRefreshAnimation();

	public abstract void stopRefreshAnimation();

	/** Pulled, but not far enough to refresh on release. */
	public void pullToRefresh() {
	}

	/** Pulled past the threshold: releasing now starts a refresh. */
	public void releaseToRefresh() {
	}

	public void refreshing() {
		onRefreshStarted();
	}

	public void reset() {
		stopRefreshAnimation();
		onRefreshFinished();
	}
}

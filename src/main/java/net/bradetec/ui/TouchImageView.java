package net.bradetec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image page of GalleryViewPager. It does not zoom, so the pager may always page; the edge flags
 * say which side of the image touches the view's edge.
 */
public class TouchImageView extends ImageView {
	boolean onLeftEdge;
	boolean onRightEdge;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isPagingAllowed() {
		return true;
	}
}

package net.bradetec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that FlipAnimation turns over: the axes to rotate about, the direction, and the
 * listener told when the drawable is swapped.
 */
public class FlipImageView extends ImageView {
	boolean reversed;
	boolean flipX;
	boolean flipY;
	boolean flipZ;
	FlipListener flipListener;

	public FlipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * A RelativeLayout that paints a drawable over only the lower half of its area, under everything
 * else it draws. The drawable is picked once during construction. Each draw call then resizes it
 * to the current layout and paints it before the normal view drawing.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import net.bradetec.R;
import net.bradetec.util.Logger;

public class HalfBackgroundView extends RelativeLayout{
	
	// when set, a solid red color is drawn instead of the gradient
	private boolean solidBackground=false;
	private Drawable background;
	
	public HalfBackgroundView(Context context) {
		super(context);
		initBackground(null, 0);
	}
	
	public HalfBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBackground(attrs,0);
	}
	
	public HalfBackgroundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBackground(attrs,defStyle);
	}
	
	/**
	 * solidBackground still holds its initializer value here, because the constructors call this
	 * right after super.
	 */
	private void initBackground(AttributeSet attrs, int defStyle){
		if (solidBackground) {
			background = new ColorDrawable(Color.RED);
		} else {
			background = getResources().getDrawable(R.drawable.fullview_elem_gradient);
		}
		// A layout without a background of its own is skipped by draw unless it says it draws.
		setWillNotDraw(false);
		Logger.info("bg","init is working");
	}
	@Override
	public void draw(Canvas canvas) {
		Logger.info("bg", "draw is working");
		// This is painted first, so the view's own background and its children, drawn by
		// super.draw, lie on top of it.
		drawHalfBackground(canvas);
		super.draw(canvas);
	}
	private void drawHalfBackground(Canvas canvas){
		if(background!=null){
			int top = getTop();
			int left = getLeft();
			int right = getRight();
			int bottom = getBottom();
			// Example: top 100 and bottom 500 give a height of 400 and middleY 200. The drawable
			// spans 200 rows and is shifted down 200, so it covers rows 200 to 400 in local
			// coordinates.
			int middleY = (bottom - top) / 2;
			Logger.info("bg","left: "+left+" top: "+top+" right: "+right+" bottom: "+bottom+" offset: "+middleY);
			background.setBounds(0, 0, right - left, middleY);
			canvas.translate(0, middleY);
			background.draw(canvas);
			// The canvas is shifted back so that super.draw is not offset.
			canvas.translate(0, -middleY);
		}
	}
}

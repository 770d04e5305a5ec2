/*
 * A ViewPager that passes a touch event to its own paging logic only when the current
 * TouchImageView allows paging, or when the image rests on the edge that the swipe moves away
 * from. Both touch entry points run the same gate. getTouchDelta records where the finger went
 * down and gives the offset for move and up events. The edge flags of the image set through
 * setCurrentImageView then decide whether the pager handles the event. With no image set, both
 * methods return false, though an up event still reaches the pager.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {
	
	PointF downPoint;
	
	// The GalleryViewPager needs to know if the current
	// TouchImageView has been moved completely to the left or to the right.
	private TouchImageView currentImageView;
	
	protected GalleryViewPager(){
		super(null);
	}

	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Returns null for a down and for any action other than move or up, so callers read null as
	 * "not moved". Only pointer 0 is tracked, and the offset is measured from the last down.
	 */
	private float[] getTouchDelta(MotionEvent ev) {
		float[] delta = null;
		switch (ev.getAction() & MotionEvent.ACTION_MASK) { 
		case MotionEvent.ACTION_DOWN:
			downPoint = new PointF(ev.getX(0), ev.getY(0));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			PointF movePoint = new PointF(ev.getX(0), ev.getY(0));
			delta = new float[2];
			delta[0] = movePoint.x - downPoint.x;
			delta[1] = movePoint.y - downPoint.y;
			break;
		}
		return delta;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		boolean result = false;
		try{
			// The release is always handed to the pager first, so it can finish a drag even when
			// the gate below declines. That call's result is ignored, and on an allowed path the
			// pager sees the same up a second time.
			if((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP){
				 super.onTouchEvent(ev);
			}
			float[] moveDelta = getTouchDelta(ev);
			if (currentImageView != null) {
				if (currentImageView.isPagingAllowed()) {
					result = super.onTouchEvent(ev);
				} else if (moveDelta != null && currentImageView.onRightEdge && moveDelta[0] < 0) {//dx < 0 到下一页
					result = super.onTouchEvent(ev);
				} else if (moveDelta != null && currentImageView.onLeftEdge && moveDelta[0] > 0) {//dx > 0到上一页
					result = super.onTouchEvent(ev);
				} else if (moveDelta == null
						&& (currentImageView.onLeftEdge || currentImageView.onRightEdge)) {
					// fixing not moved event to pass to viewpager
					result = super.onTouchEvent(ev);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		boolean result = false;	
		try{
			if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				super.onInterceptTouchEvent(ev);
			}
			
			// Interception uses the same gate, so the child image keeps the gesture for panning
			// until an edge or paging allows the pager in.
			float[] moveDelta = getTouchDelta(ev);
			if (currentImageView != null) {
				if (currentImageView.isPagingAllowed()) {
					result = super.onInterceptTouchEvent(ev);
				} else if (moveDelta != null && currentImageView.onRightEdge && moveDelta[0] < 0) {//dx < 0 到下一页
					result = super.onInterceptTouchEvent(ev);
				} else if (moveDelta != null && currentImageView.onLeftEdge && moveDelta[0] > 0) {//dx > 0到上一页
					result = super.onInterceptTouchEvent(ev);
				} else if (moveDelta == null
						&& (currentImageView.onLeftEdge || currentImageView.onRightEdge)) {
					// fixing not moved event to pass to viewpager
					result = super.onInterceptTouchEvent(ev);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	public void setCurrentImageView(TouchImageView touchImageView) {
		currentImageView = touchImageView;
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Both widths are reduced by the page margin before ViewPager uses them. For example, a
		// 720 px view with a 20 px margin is treated as 700 px wide.
		super.onSizeChanged(w-getPageMargin(), h, oldw-getPageMargin(), oldh);
	}
	
}

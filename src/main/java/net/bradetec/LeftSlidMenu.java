package net.bradetec;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * With a listener set, touch and key events go only to it and the drawer's own handling is
 * skipped. Touch events are reported as consumed, so the whole gesture reaches the listener; key
 * events are reported as not consumed.
 */
public class LeftSlidMenu extends DrawerLayout {
	
	private TouchEventListener dealEventListener;
	
	public void setDealEventListener(TouchEventListener dealEventListener){
		this.dealEventListener = dealEventListener;
	}
	
	public LeftSlidMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public LeftSlidMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		

	}

	public LeftSlidMenu(Context context) {
		super(context);
	}

	// Takes every touch from the children while a listener is set, so that it reaches onTouchEvent.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return dealEventListener != null || super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dealEventListener != null) {
			dealEventListener.onTouch(event);
			return true;
		} else {
			return super.onTouchEvent(event);
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (dealEventListener != null) {
			dealEventListener.onKeyDown(keyCode, event);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (dealEventListener != null) {
			dealEventListener.onKeyUp(keyCode, event);
			return false;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}	
}

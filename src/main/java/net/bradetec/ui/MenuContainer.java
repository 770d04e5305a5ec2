/*
 * An overlay that hosts one menu view at a time over a dimmed black background. showWithAlpha
 * first clears any current menu, then adds the view, fades the container in and slides the menu
 * up. hide makes both views GONE, starts the reverse animations and removes the child. A non-null
 * menuView is the only record that a menu is showing. Any touch on the container calls the cancel
 * listener while a child is attached, then hides the menu.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class MenuContainer extends FrameLayout {
	public MenuContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MenuContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MenuContainer(Context context) {
		super(context);
		init();
	}

	private ColorDrawable backgroundDrawable;
	public  void init() {
		if (!isInEditMode()) {
			setOnTouchListener(new TouchHitHandler());
			backgroundDrawable = new ColorDrawable(0xff000000);
			// 153 out of 255 gives roughly 60 percent opaque black. Each show call replaces this
			// drawable.
			backgroundDrawable.setAlpha(153);
		}
	}

	private View menuView;

	/**
	 * The alpha is shifted into the top byte of an ARGB colour whose RGB bits are zero, so 153
	 * becomes 0x99000000. Only values from 0 to 255 fit; higher bits are shifted out of the int.
	 */
	public void showWithAlpha(View view, int alpha) {
		// Clearing first keeps at most one menu child in the container.
		hide();
		backgroundDrawable = new ColorDrawable(alpha << (3 * 8));
		setBackgroundDrawable(backgroundDrawable);
		this.menuView = view;
		// Default params apply only when the caller set none: full width, wrap height, anchored to
		// the bottom centre.
		if (view.getLayoutParams() ==null) {
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			view.setLayoutParams(layoutParams);
		}
		addView(view);
		setVisibility(View.VISIBLE);
		view.setVisibility(View.VISIBLE);
		// Moves from 0.8 of the menu's own height below its place up to rest, so the menu slides
		// upward.
		final Animation menuAnim = (new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
															Animation.RELATIVE_TO_SELF, 0.0f,
															Animation.RELATIVE_TO_SELF, 0.8f,
															Animation.RELATIVE_TO_SELF, 0.0f));
		menuAnim.setDuration(330);
		// fillAfter keeps the view at the end position once the animation finishes.
		menuAnim.setFillAfter(true);
		menuAnim.setInterpolator(getContext(), android.R.interpolator.decelerate_cubic);

		final Animation containerAnim =  new AlphaAnimation(0f, 1f);
		containerAnim.setDuration(300);
		containerAnim.setFillAfter(true);
		startAnimation(containerAnim);
		view.startAnimation(menuAnim);
	}

	public void show(View view) {
		showWithAlpha(view, 153);
	}
	
	/**
	 * Returns true only when a menu was showing, so callers such as the touch handler can tell
	 * whether anything was dismissed.
	 */
	public  boolean hide() {
		if (menuView != null) {
			setVisibility(View.GONE);
			menuView.setVisibility(View.GONE);
			// This is the first child, which after a show call is the menu view added there.
			View transView = getChildAt(0);
			Animation menuAnim = (new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.8f) );
	        menuAnim.setDuration(330);
	        menuAnim.setFillAfter(true);
	        menuAnim.setInterpolator(getContext(), android.R.interpolator.accelerate_cubic);
	      
	        Animation containerAnim = new AlphaAnimation(1f, 0f);
	        containerAnim.setDuration(300);
	        containerAnim.setFillBefore(true);
	        startAnimation(containerAnim);
	        transView.startAnimation(menuAnim);
			removeAllViews();
			menuView = null;
			return true;
		} else {
			return false;
		}
	}

	public boolean hideIfShowing(boolean animated) {
		// Gives the same result as calling hide directly; the boolean argument is not read.
		return (menuView !=null) ? hide() : false;
	}

	public boolean isShowing() {
		return menuView !=null;
	}
	
	Action  cancelListener;
	public void setCancleListener(Action listener){
		cancelListener = listener;
	}
	private  class TouchHitHandler implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The child count check makes the listener fire only while a menu is attached.
			if (cancelListener !=null && getChildCount()>0){
				cancelListener.perform();
			}
			// Returning hide's result consumes the touch only when a menu was dismissed.
			return hide();
		}
		
	}
}

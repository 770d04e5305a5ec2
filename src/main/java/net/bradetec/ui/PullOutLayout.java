package net.bradetec.ui;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import net.bradetec.util.Logger;

/**
 * A layout that can be dragged horizontally between scroll position 0 and a
 * maximum scroll position, snapping to the nearer end when released.
 */
public class PullOutLayout extends LinearLayout  {

	/**
	 * Scroll offset at the start of the gesture. Moves are applied relative to it, not to the
	 * current position.
	 */
	private int lastScrollX; 
	private int maxScrollX;

	private int touchSlop; 
	
    private float lastTouchX;
    private float lastTouchY;
    
    private boolean isDragging;
    private boolean scrollingForward;

	private SlideMenuAnimator scrollAnimator;
	private Handler handler = new Handler();
	
	protected PullOutLayout(Context context) {
		super(context);
	}
	
	/**
	 * True only when the pager shows its last page and the layout is fully closed, with scroll 0.
	 */
	protected boolean isAtLeftEdge()
	{
		boolean result = false;
		if (viewPager != null)
		{ 
			PagerAdapter adapter = viewPager.getAdapter();
			if (adapter != null)        
			{    	
				result = viewPager.getCurrentItem() == adapter.getCount() - 1 && getScrollX() == 0;
			} 
		}
		
		return result;
	}
	
	
	protected boolean isAtRightEdge()
	{
		boolean result = false;
		if (viewPager != null)
		{ 
			PagerAdapter adapter = viewPager.getAdapter();
			if (adapter != null)        
			{    	
				// Same last-page requirement, with the layout fully pulled out to maxScrollX.
				result = viewPager.getCurrentItem() == adapter.getCount() - 1 && getScrollX() == maxScrollX;
			} 
		}
		
		return result;
	}

	/*
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Raw screen X, so the layout's own scrolling doesn't shift the touch coordinate between
		// moves.
		final float x = event.getRawX();
		
	    switch (event.getAction())
	    {     
	        case MotionEvent.ACTION_DOWN:
	        {
	            lastTouchX = x;
	            lastScrollX = getScrollX();
	            Logger.info("scroll", "ACTION_DOWN: mLastScrollX: " + lastScrollX);
	    
	            break;
	        }
	     
	        case MotionEvent.ACTION_UP:
	        {     
	        	// Snap to whichever end is nearer
	        	final int scrollX = getScrollX();
	        	if (scrollingForward) {
	        		// A release at or before the halfway point closes the layout. For example,
	        		// with maxScrollX 300, scrollX 150 snaps to 0 and 151 snaps to 300.
	        		if (scrollX <= maxScrollX / 2) {
	        			smoothScrollTo(0);
	        		}
	        		else {
	        			smoothScrollTo(maxScrollX);
	        		}		        		
	        	} else {
	        		if (scrollX <= maxScrollX / 2) {
	        			smoothScrollTo(0);
	        		}
	        		else {
	        			smoothScrollTo(maxScrollX);
	        		}		        		
	        	}
	            
	            isDragging = false;
	     
	            break;
	        }
	     
	        case MotionEvent.ACTION_CANCEL:
	        {     
	            isDragging = false;
	            break;
	        }
	     
	        case MotionEvent.ACTION_MOVE:
	        {
	        	
	            final float dx = x - lastTouchX;
	      
	            if (dx > 0) {
	            	// A finger moving right pulls the layout back toward 0, but only if the
	            	// gesture started with it open.
	            	if (lastScrollX > 0)
	            	{
	            		scrollingForward = false;
	                	
	            		// For example, lastScrollX 200 and dx 50 give 150. Results of 0 or below
	            		// are clamped to 0.
	            		final int pagingPosition = lastScrollX - (int)(dx);
	                	
	                	if (pagingPosition <= 0)
	                	{
	                		scrollTo(0, 0);
	                	}
	                	else
	                	{
	                		scrollTo(pagingPosition, 0);
	                	}
	            	}
	            } else if (dx < 0) {
	            	scrollingForward = true;
	            	final float tmpX = lastScrollX;
	            	// A finger moving left pulls the layout out, clamped at maxScrollX.
	            	final int pagingPosition = (int)(tmpX + Math.abs(dx));
	            	if (pagingPosition >= maxScrollX)
	            	{
	            		scrollTo(maxScrollX, 0);
	            	}
	            	else
	            	{	            		
	            		scrollTo(pagingPosition, 0);
	            	}            	
	            }
	     
	            break;
	        }
	    }
	     
	    // Every event is consumed, including ones that caused no scroll.
	    return true;
	}
	
	protected final void setSlideMenuScroll(int x)
	{
		scrollTo(x, 0);
	}
	
	protected final void smoothScrollTo(int x)
	{
		// Any running animation is stopped first, so two animators never drive the scroll at once.
		// No new one is started if the layout is already at x.
		if (scrollAnimator != null)
			scrollAnimator.stop();
				
		final int startX = getScrollX();
		
		if (startX != x)
		{
			scrollAnimator = new SlideMenuAnimator(this, handler, startX, x);
			handler.post(scrollAnimator);
		}
	}

	private boolean isAtEdge() {		
		return isAtLeftEdge() || isAtRightEdge(); 
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
	    /*
	     * This method JUST determines whether we want to intercept the motion.
	     * If we return true, onMotionEvent will be called and we do the actual
	     * scrolling there.
	     */
	     
	    /*
	    	* Shortcut the most recurring case: the user is in the dragging
	    	* state or the layout is partly pulled out.  We want to intercept this
	    	* motion.
	    	*/
	    final int scrollX = getScrollX();
	    // Intercept whenever the layout is partly out, so the release can snap it to an end.
	    if (isDragging || (scrollX > 0 && scrollX < maxScrollX)) {
	    	return true;
	    }
	    
	    final int action = event.getAction();
	     
	    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
	        /*
	         * If we're in the lock then the user went outside of our list or
	         * has canceled the motion.  We should release the lock.
	         */
	        isDragging = false;
	        return false;
	    }
	     
	    /*
	     * The only time we want to intercept motion events is if we are in the
	     * drag mode.
	     */
	    if (action != MotionEvent.ACTION_DOWN && isDragging) {
	        return true;
	    }
	     
	    switch(action) {
	        case MotionEvent.ACTION_MOVE: {
	            /*
	             * Locally do absolute value.  lastTouchX and lastTouchY are set
	             * at the down event.
	             */
	            final int deltaX = (int)(event.getRawX() - lastTouchX);
	            final float xDiff = Math.abs(deltaX);
	            final float yDiff = Math.abs(event.getY() - lastTouchY);
	            
	            // Only a move past the touch slop that is more horizontal than vertical can start
	            // a drag.
	            if (xDiff > touchSlop && xDiff > yDiff) {
	            	if(deltaX > 0) { //right
	            		if (isAtRightEdge())
	            			isDragging = true;
	            	}
	            	else { //left
	            		if (isAtLeftEdge())
	            		isDragging = true;
	            	}
	            }	            
	            break;
	        }
	             
	        case MotionEvent.ACTION_DOWN: {
	        	// The down point is recorded only at an edge. Elsewhere the values from an earlier
	        	// gesture remain.
	        	if (isAtEdge()) {
	                /*
	                 * Remember location of down touch.
	                 * ACTION_DOWN always refers to pointer index 0.
	                 */
	                lastTouchX = event.getRawX();
	                lastTouchY = event.getY();
	                
	                lastScrollX = getScrollX();
	                
	                isDragging = false;
	            }
	            break;
	        }
	    }
	     
	    /*    
	     * The only time we want to intercept motion events is if we are in the
	     * drag mode.
	     */
	    return isDragging;
	}

	private ViewPager viewPager;
	
}

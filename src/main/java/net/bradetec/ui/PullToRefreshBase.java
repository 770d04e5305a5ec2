/*
 * Wraps a content view built by a subclass in a vertical LinearLayout, with an optional header
 * above it and footer below it, both hidden by negative padding until the layout scrolls to reveal
 * them. onInterceptTouchEvent decides when a vertical drag becomes a pull: at an allowed edge, or
 * anywhere while refreshing. onTouchEvent then scrolls the whole layout and moves state from 0
 * (idle) to 1 (past the threshold), and to 2 on release when a refresh listener is set.
 * setRefreshing starts a refresh from code and marks it as state 3, and reset returns to 0 and
 * scrolls home. The subclass supplies the content, header and footer views and the isAtTop and
 * isAtBottom tests, and all of these are called during construction.
 */
package net.bradetec.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.bradetec.R;
import net.bradetec.util.Logger;

/**
 * T is the type of the scrolling content view that this layout wraps.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	
	
	/**
	 * True while the current gesture is a pull. onInterceptTouchEvent sets it; up, cancel and
	 * reset clear it.
	 */
	private boolean isPulling = false;	
	/**
	 * Holds the latest handled y. initialTouchY is where the gesture went down, the origin that
	 * updateScrollPosition measures from.
	 */
	private float lastTouchY;
	private float initialTouchX;
	private float initialTouchY;
	private int touchSlop;
	
	/**
	 * Side of the current or last pull: 1 for the header, 2 for the footer. It equals mode unless
	 * mode is 3, in which case each pull chooses its side.
	 */
	private int currentMode;	
	
	private int headerHeight;
	private int footerHeight;
	
	/**
	 * 0 idle, 1 pulled past the threshold, 2 refreshing after a release, 3 refreshing started by
	 * setRefreshing.
	 */
	private int state = 0;
	/**
	 * Defaults to 3, both sides, unless a constructor argument or the styled attribute at index 3
	 * sets another value.
	 */
	private int mode = 3;
	
	private HeaderScroller scrollRunnable;
	private final Handler handler = new Handler();
	
	public T refreshableView;
	private boolean disableScrollingWhileRefreshing;
	private boolean pullToRefreshEnabled;
	
	private ScrollListener refreshListener;
	private PullOutStateListener pullOutListener;
	
	private AbsPullToRefreshBounceView headerView;
	private AbsPullToRefreshBounceView footerView;

	public PullToRefreshBase(final Context context) {
		super(context);
		disableScrollingWhileRefreshing = false;
		pullToRefreshEnabled = true;
		this.init(context, null);
	}
	
	public PullToRefreshBase(final Context context, final int mode)
	{
		super(context);
		disableScrollingWhileRefreshing = false;
		pullToRefreshEnabled = true;
		this.mode = mode;
		this.init(context, null);
	}
	
	public PullToRefreshBase(Context context, android.util.AttributeSet attrs) {
		super(context, attrs);
		disableScrollingWhileRefreshing = false;
		pullToRefreshEnabled = true;
		init(context, attrs);
	}
	
	public final T getRefreshableView()
	{
		return refreshableView;
	}
	
	public final boolean isRefreshing()
	{
		// Both refresh states count, whether the refresh came from a pull or from code.
		return state == 2 || state == 3;
	}
	
	public final void setDisableScrollingWhileRefreshing(boolean disable)
	{
		disableScrollingWhileRefreshing = disable;
	}
	
	public final void resetIfNotIdle() {
		// Any non-idle state is reset, including 1 in the middle of a pull.
		if (state != 0)
		{
			reset();
		}
	}
	
	public final void setOnRefreshListener(ScrollListener listener) {
		refreshListener = listener;
	}
	
	public final void setOnPullToRefreshListener(PullOutStateListener l) {
		pullOutListener = l;
	}
	
	public final void setPullToRefreshEnabled(boolean enable) {
		pullToRefreshEnabled = enable;
	}	
	
	public AbsPullToRefreshBounceView getHeaderView() {
		return headerView;
	}

	public AbsPullToRefreshBounceView getFooterView() {
		return footerView;
	}
	
	public final void setRefreshing(boolean doScroll)
	{
		// setRefreshingInternal sets state 2. That is then overwritten with 3 to mark a refresh
		// started from code. With both sides, such a refresh shows the header, whatever side the
		// last pull took, or none.
		if (!isRefreshing())
		{
			if (mode == MODE_BOTH)
				currentMode = MODE_PULL_DOWN_TO_REFRESH;
			setRefreshingInternal(doScroll);
			state = 3;
		}
	}	
	
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
	    if (!pullToRefreshEnabled) {
	        return false;
	    } 
		else {
	        // A down touch flagged as starting at a screen edge is not taken.
	        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0)
	        	return false;
	        
	        switch (event.getAction())
	        {        	
		        case MotionEvent.ACTION_MOVE:
		            if (isPulling)
		            {
		            	// During a refresh the drag moves the layout one-to-one, without friction.
		            	// For example, a finger moving 12 px down gives deltaY -12 and scrollBy(0,
		            	// -12). A positive scrollY here first resets the refresh.
		            	if(isRefreshing()) {
			                if (getScrollY() > 0) {			                	
								this.resetIfNotIdle();
			                }			                
			                
			                float previousTouchY = lastTouchY;
			                lastTouchY = event.getY();
			                
			                final int deltaY = (int)(-(lastTouchY - previousTouchY));
			                setHeaderScrollBy(deltaY);
		            	}
		            	else {
		            		lastTouchY = event.getY();
		            		// Outside a refresh, the position is recomputed from the gesture's
		            		// origin, and that computation also drives the 0/1 state changes.
		            		updateScrollPosition();
		            	}
		            	
		                return true;
		            }
		            
		            break;
	     
		        case MotionEvent.ACTION_DOWN:
		            // Claims the gesture when the down event lands at an edge the mode allows, so
		            // the later moves arrive here.
		            if (shouldStartPull())
		            {
		                lastTouchY = initialTouchY = event.getY();
		                return true;
		            }
		            
		            break;
		     
		        case MotionEvent.ACTION_CANCEL:
		        case MotionEvent.ACTION_UP:
		            if (isPulling)
		            {
		            	isPulling = false;
		            	
		                // Only a pull past the threshold, with a refresh listener set, starts a
		                // refresh. Any other release animates back to 0.
		                if (state == 1 && refreshListener != null) {
		                	setRefreshingInternal(true);
		                	
		                	if (pullOutListener != null)
		                	{
		                		// The side-specific callback runs before the refresh listener:
		                		// footer pulls report onPulledBack and header pulls report
		                		// onPulledOut.
		                		if (currentMode == 2)
		                			pullOutListener.onPulledBack();
		                		else if (currentMode == 1)
		                			pullOutListener.onPulledOut();
		                	}
		                	
		                	refreshListener.onScroll();
		                } else {
		                    smoothScrollTo(0);
		                    
		                    // Releasing a drag made during a refresh ends that refresh.
		                    if (isRefreshing())
		                    	resetIfNotIdle();
		                }
		     
		                return true;
		            }
		            
		            break;
	        }	     
	        return false;
	    }
	}
	
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
	    if (!pullToRefreshEnabled) {
	        return false;
	    } 
	    else
	    {
	    	final int action = event.getAction();
	    	
		    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
		        /*
		         * If we're in the lock then the user went outside of our list or
		         * has canceled the motion.  We should release the lock.
		         */
		        isPulling = false;
		        return false;
		    }
		    
		    /*
		     * The only time we want to intercept motion events is if we are in the
		     * drag mode.
		     */
		    if (action != MotionEvent.ACTION_DOWN && isPulling) {
		        return true;
		    }

		    switch (action) {
		        case MotionEvent.ACTION_DOWN:
		        {
		            // Records the origin when the down event lands at an edge or during a refresh.
		            // isPulling stays false until a move proves a vertical drag.
		            if (shouldStartPull() || isRefreshing()) {	            	
			            lastTouchY = initialTouchY = event.getY();
			            initialTouchX = event.getX();
			        
			            isPulling = false;
		            }
		            break;
		        }
		        
		        case MotionEvent.ACTION_MOVE:
		        {           
		            if (shouldStartPull())
		            {
		        	    final float currentY = event.getY();
		        	    final float yDiff = currentY - lastTouchY;
		        	    final float absDiff = Math.abs(yDiff);
		        	    final float xDiff = Math.abs(event.getX() - initialTouchX);
		        	    
			            // Vertical travel must exceed both touchSlop and the horizontal travel
			            // from the down point. A finger moving down (positive yDiff) at the top
			            // starts a header pull; one moving up at the bottom starts a footer pull.
			            if (absDiff > touchSlop && absDiff > xDiff )
			            {
			                if ((mode == 1 || mode == 3) && yDiff >= FLOAT_COMPARE_EPSILON && isAtTop())
			                {
			                    lastTouchY = currentY;
			                    isPulling = true;
			                    
			                	if (mode == 3)
			                		currentMode = 1;
			                }
			                else if ((mode == 2 || mode == 3) && yDiff <= FLOAT_COMPARE_EPSILON && isAtBottom())
			                {
			                    lastTouchY = currentY;
			                    isPulling = true;
			                    
			                	if (mode == 3)
			                		currentMode = 2;
			                }
			            }
			        }
			        
			        // While refreshing, the same test runs without the isAtTop or isAtBottom
			        // requirement, so the held header or footer can be dragged from anywhere.
			        if (isRefreshing()) {
			        	final float currentY = event.getY();
		        	    final float yDiff = currentY - lastTouchY;
		        	    final float absDiff = Math.abs(yDiff);
		        	    final float xDiff = Math.abs(event.getX() - initialTouchX);
		        	    
			            if (absDiff > touchSlop && absDiff > xDiff)
			            {
			                if ((mode == 1 || mode == 3) && yDiff >= FLOAT_COMPARE_EPSILON )
			                {
			                    lastTouchY = currentY;
			                    isPulling = true;
			                    
			                	if (mode == 3)
			                		currentMode = 1;
			                }
			                else if ((mode == 2 || mode == 3) && yDiff <= FLOAT_COMPARE_EPSILON)
			                {
			                    lastTouchY = currentY;
			                    isPulling = true;
			                    
			                	if (mode == 3)
			                		currentMode = 2;
			                }
			            }
			        }			            
		            
		            break;
		        }
		    }
	    
		    /*    
		     * The only time we want to intercept motion events is if we are in the
		     * drag mode.
		     */
		    return isPulling;
	    }
	}

	@Override
	public void setLongClickable(boolean longClickable)
	{
		// Forwarded to the content view. This layout's own long-click setting is left unchanged.
		getRefreshableView().setLongClickable(longClickable);
	}

	protected void addRefreshableView(Context context, T refreshableView) {
		// Height 0 with weight 1 lets the content take all the space left over after the header
		// and footer.
		addView(refreshableView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
	}

	protected abstract T createRefreshableView(final Context context, final android.util.AttributeSet attrs);

	protected abstract AbsPullToRefreshBounceView createHeaderView(final Context context, final android.util.AttributeSet attrs);
	protected abstract AbsPullToRefreshBounceView createFooterView(final Context context, final android.util.AttributeSet attrs);

	protected abstract boolean isAtTop();

	protected abstract boolean isAtBottom();

	protected final int getCurrentMode() {
		return currentMode;
	}

	protected final int getHeaderHeight() {
		return headerHeight;
	}

	protected final int getMode() {
		return mode;
	}

	protected void reset() {
		state = 0;
		isPulling = false;
		
		// Both bounce views are reset whatever currentMode is, and then the layout animates back
		// to scroll 0.
		if (headerView != null)
			headerView.reset();
		
		if (footerView != null)
			footerView.reset();
		
		smoothScrollTo(0);
	}

	protected void setRefreshingInternal(boolean doScroll) {
		state = 2;
		
		// Only the bounce view on currentMode's side switches to its refreshing look.
		if (headerView != null && currentMode == 1)
		{
			headerView.refreshing();
		}	
		
		if (footerView != null && currentMode == 2)
		{
			footerView.refreshing();
		}
		
		if (doScroll)
		{
			// The header side holds at -headerHeight. The footer side holds at +footerHeight.
			smoothScrollTo(currentMode == 1 ? -headerHeight : footerHeight);
		}
	}
		
	protected final void setHeaderScroll(int y) {
		scrollTo(0, y);
	}

	protected final void setHeaderScrollBy(int y) {
		scrollBy(0, y);
	}

	protected final void smoothScrollTo(int y)
	{
		// Any running HeaderScroller is stopped before a new one starts from the current scrollY.
		// When the layout is already at y, nothing is posted.
		if (scrollRunnable != null)
			scrollRunnable.stop();
		
		final int startY = getScrollY();
		
		if (startY != y)
		{		
			scrollRunnable = new HeaderScroller(this, handler, startY, y);
			handler.post(scrollRunnable);
		}
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		
		touchSlop = ViewConfiguration.getTouchSlop();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		
		// When set, the styled attribute at index 3 overrides mode, including a mode passed to the
		// two-argument constructor.
		if (a.hasValue(3))
			mode = a.getInteger(3, MODE_PULL_DOWN_TO_REFRESH);

		// These abstract factories run inside the constructor, before any field initializers of
		// the subclass have run.
		refreshableView = createRefreshableView(context, attrs);
		addRefreshableView(context, refreshableView);
		
		// Header and footer get this fixed layout height. measureView then measures them with
		// EXACTLY, so headerHeight and footerHeight equal this dimension.
		final int expectedHeaderSize = getResources().getDimensionPixelSize(R.dimen.elem_timemline_header_height); 
		
		if (mode == MODE_PULL_DOWN_TO_REFRESH || mode == MODE_BOTH) {
			headerView = createHeaderView(context, attrs);
			// Index 0 places the header above the content view. The footer is appended after it.
			addView(headerView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, expectedHeaderSize));
			measureView(headerView);
			headerHeight = headerView.getMeasuredHeight();

			Logger.info("pull", "headerHeight=" + headerHeight);
		}
		
		if (mode == MODE_PULL_UP_TO_REFRESH || mode == MODE_BOTH) {
			footerView = createFooterView(context, attrs);
			addView(footerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, expectedHeaderSize));
			measureView(footerView);
			footerHeight = footerView.getMeasuredHeight();
			
			Logger.info("pull", "footrHeight=" + footerHeight);
		}
		
		// Index 1 sets this layout's background and index 0 sets the content view's background.
		if (a.hasValue(1))
			setBackgroundResource(a.getResourceId(1, -1));
		
		if (a.hasValue(0))
			refreshableView.setBackgroundResource(a.getResourceId(0, -1));
		
		a.recycle();
		
		// Hide Loading Views
		switch (mode) {
			case MODE_PULL_UP_TO_REFRESH: {
				// Negative padding equal to the measured heights pushes the loading views outside
				// the visible area. For example, an 80 px header stays above the top until scrollY
				// reaches -80.
				setPadding(0, 0, 0, -footerHeight);
				break;
			}
			case MODE_BOTH: {
				setPadding(0, -headerHeight, 0, -footerHeight);
				break;
			}
			case MODE_PULL_DOWN_TO_REFRESH:
			default:
				setPadding(0, -headerHeight, 0, 0);
				break;
		}

		// If we're not using MODE_BOTH, then just set the current Mode
		if (mode != MODE_BOTH)
			currentMode = mode;
		
		// Finally update the UI for the modes
		reset();
	}

	/**
	 * Measures a child before layout. Width gets a spec built from a zero parent size, and init
	 * reads only the resulting height.
	 */
	private void measureView(final View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}	
		final int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		final int lpHeight = p.height;
		final int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,View.MeasureSpec.EXACTLY);
		}
		else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	* @return true if the scroll position or the pull state changed
	*/
	private boolean updateScrollPosition() {
		final int oldScrollY = getScrollY();
		int scrollValue;
	    
	    // Header pull from y 100 to y 260: min(100 - 260, 0) = -160, and dividing by FRICTION
	    // gives -80. With headerHeight 60, since 60 < 80, state moves from 0 to 1 and the header
	    // shows release-to-refresh. Coming back to a magnitude of 60 or less returns state to 0.
	    // Footer pulls clamp the other way and give positive values.
	    switch (currentMode) {
		    case 2: {
		        scrollValue = Math.round(Math.max(initialTouchY - lastTouchY, 0) / FRICTION);
		        break;
		    } 
		    default: {
		        scrollValue = Math.round(Math.min(initialTouchY - lastTouchY, 0) / FRICTION);
		        break;
		    }
	    }
	    
	    setHeaderScroll(scrollValue);
	    
	    if (scrollValue != 0) {
		    // Passing the threshold in either direction moves state from 0 to 1. Dropping back to
		    // it or below returns state to 0. Header pulls use headerHeight, footer pulls footerHeight.
		    final int threshold = currentMode == 2 ? footerHeight : headerHeight;
		    if (state == 0 && threshold < Math.abs(scrollValue)) {
		    	state = 1;
		    	
		        switch (currentMode) {
			        case 1:
			    		headerView.releaseToRefresh();
			            break;
			        case 2:
			    		footerView.releaseToRefresh();
			        	break;
		        }
		        return true;
		    }
		    if (state == 1 && threshold >= Math.abs(scrollValue)) {
		    	state = 0;
		        switch (currentMode) {
			        case 1:
			    		headerView.pullToRefresh();
			            break;
			        case 2:
			    		footerView.pullToRefresh();
			        	break;
		        }
		        return true;
		    }
	    }
	    
	    // Otherwise reports whether scrollY differs from its value before this update.
	    return oldScrollY != scrollValue;
	}

	/**
	* @return true if we should start pull-ing
	*/
	private boolean shouldStartPull() {
		// Check it meets the mode requirements
		switch (mode) {
	    	case 1: {
	    		return isAtTop();
	    	}
	    	
		    case 2: {
		    	return isAtBottom();
		    }
		    
	    	// Mode 3 accepts either edge. Any mode value outside 1 to 3 never starts a pull.
	    	case 3: {
	    		return isAtBottom() || isAtTop();
	    	}
		}
		return false;
	}

	static final int MODE_PULL_DOWN_TO_REFRESH = 1;
	static final int MODE_PULL_UP_TO_REFRESH = 2;
	static final int MODE_BOTH = 3;

	/**
	 * Finger travel is halved before it becomes a scroll offset.
	 */
	static final float FRICTION = 2.0f;
	/**
	 * Header pulls need a yDiff of at least this margin, and footer pulls accept a yDiff up to it.
	 */
	static final float FLOAT_COMPARE_EPSILON = 0.0001f;
}

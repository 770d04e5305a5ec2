/*
 * Drives the main timeline: a pull-to-refresh list of moments backed by a paginated model in
 * SLLib, shown through a TimelineAdapter with year and month labels that follow the scroll. Model
 * callbacks arrive through mModelListener, which is registered with CoreMessageHandler in onCreate
 * and cleared in onDestroy. While isSliderPending() is true, insert and remove counts are
 * accumulated by recordMove. Otherwise the list is refreshed at once, keeping its scroll position.
 * Accumulated moves are applied by executeDelayedRefresh when captions are committed or saved, and
 * in onStop. refreshAdapter only notifies the adapter while the fragment is resumed and active. A
 * set of animators moves items into a four-column grid whose column width is computed in
 * initGridMetrics.
 */
package net.bradetec.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.bradetec.HomeActivity;
import net.bradetec.R;
import net.bradetec.analytics.Analytics;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.TimelineListener;
import net.bradetec.core.cache.ImageCache;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.SPPartialMoment;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

/**
 * <p><code>TimelineFragment</code> is the controlling fragment for the main bradetec 
 * timeline.</p>
 *
 */
public class TimelineFragment extends LifeCycleFragment implements PullOutStateListener {
    private static final String logTag = TimelineFragment.class.getSimpleName();
    /**
     * One interpolator instance shared by every move animator and by the AnimatorSet that groups
     * them.
     */
    private static final BounceInterpolator sInterpolator = new BounceInterpolator();

    Activity mActivity;
    /**
     * When true, commitCaptionEdits does nothing, including its pending-refresh handling.
     */
    boolean mIgnoreEvents = false;

    ListView mListView = null;
    TimelineAdapter mAdapter = null;
    
    private float mGridSpace = 12;    // adjusted by OS for its density
    /**
     * Default until initGridMetrics overwrites it in onCreate; the animators also use it as the
     * cell height, so grid cells are square.
     */
    float mColumnWidth = 255;
    private int mScreenWidth;
    /**
     * Replaced in onCreate by the timeline_expand_moment_height dimension.
     */
    private int mExpandHeight = 963;
    int mExpandScrollBaseline = 385;
    /**
     * Screen y coordinate below which row icons and texts are faded; computed in onCreate.
     */
    int mAlphaBase = 1200;
    /**
     * The navigator stays active while the first row's cover is above this screen y coordinate.
     */
    int mArrowOffset = 50;

    boolean mLoading = false;
    private Bitmap mDefaultBitmap;
        
    private ImageCache mThumbnailCache;
    
    private ViewGroup mRootView;
    
    TextView mYearView;
    TextView mMonthView;
    
	GestureDetector mGestureDetector;

	boolean mBlockUpdates;

	/**
	 * Pending move recorded by recordMove: the start position is overwritten by the latest call,
	 * while the two lengths are summed across calls until resetPendingMove.
	 */
	private int mTempStartPosition;
	private int mTempInsertLength;
	private int mTempRemoveLength;

	/**
	 * Set by recordMove and cleared at the start of executeDelayedRefresh.
	 */
	private boolean mPendingRefresh;

	private boolean mHasPendingMoves;
	/**
	 * While true, model changes are recorded instead of being applied to the list.
	 */
	private boolean mSliderPending;

	/**
	 * Set by refreshAdapter when a refresh is requested while mBlockUpdates is true.
	 */
	boolean mUpdatePending;
	
	boolean mDeferredScroll;
	
	/**
	 * Holds the last start position from restoreScrollPosition or the size from onTimelineUpdated;
	 * it is only written to the log.
	 */
	int mVersionCode;
	
	PullToRefreshBase<ListView> mPullToRefresh;
	
	/**
	 * mActivity is separate from getActivity(); if it is never set, the navigator calls in the
	 * scroll listener and in onMediaSaved are skipped.
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Grid metrics are computed first because mColumnWidth and mGridSpace feed
        // computeGridWidth and every move animator.
        initGridMetrics();
        mDefaultBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.timeline_elem_default_singl);
        // The model listener is registered before the paginated timeline is initialised; onDestroy
        // clears it again.
        CoreMessageHandler.getInstance().setTimelineListener(mModelListener);
        initializeTimeline();
        SLLib.refreshUserQuota();
        mExpandHeight = getResources().getDimensionPixelSize(R.dimen.timeline_expand_moment_height);
        mExpandScrollBaseline = getResources().getDimensionPixelSize(R.dimen.timeline_expand_moment_scroll_baseline);
        mAdapter = new TimelineAdapter(this);
        // Example: with a 1920 px screen and a timeline_alpha_base of 300 px, mAlphaBase is 1620,
        // so rows whose icon top lies below y=1620 are drawn at 0.3 alpha.
        mAlphaBase = DateFormatter.getScreenHeight(getActivity()) - getResources().getDimensionPixelSize(R.dimen.timeline_alpha_base);
        mArrowOffset = getResources().getDimensionPixelSize(R.dimen.timeline_show_up_arrow_offset);
    }
	
    private void initGridMetrics() {
        mGridSpace = getResources().getDimension(R.dimen.main_timeline_grid_space);
        mScreenWidth = DateFormatter.getScreenWidth(getActivity());
        // Five gutters: one on each side and three between the four columns. Example: a width of
        // 1080 and a spacing of 12 give (1080 - 60) / 4 = 255.
        mColumnWidth = (int)((mScreenWidth - 5 * mGridSpace) / 4);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mGestureDetector = new GestureDetector(getActivity(), new TimelineGestureListener(this));

		// The hosting activity must be a HomeActivity, otherwise this cast throws.
		mThumbnailCache = ((HomeActivity) getActivity()).getImageCache();
		
		mRootView = (ViewGroup) View.inflate(getActivity(), R.layout.home_timeline, null);

		mPullToRefresh = (PullToRefreshListView)mRootView.findViewById(R.id.moment_listview);
		mPullToRefresh.setOnRefreshListener(new ScrollListener() {
			
			@Override
			public void onScroll() {
			}
		});
		
		// Pull-out and pull-back events come back to onPulledOut and onPulledBack.
		mPullToRefresh.setOnPullToRefreshListener(this);

		mYearView = (TextView) mRootView.findViewById(R.id.year);
		mYearView.setTypeface(FontUtils.proximaSemibold());
		mMonthView = (TextView) mRootView.findViewById(R.id.month);
		mMonthView.setTypeface(FontUtils.proximaRegular());

		mListView = mPullToRefresh.getRefreshableView();
	    mListView.setBackgroundColor(0);
	    mListView.setDivider(null);
	    mListView.setCacheColorHint(0);
	    mListView.setSelector(new ColorDrawable(0));
	    mListView.setVerticalScrollBarEnabled(false);
	    mListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch on the list is fed to the gesture detector; returning true consumes
				// the event before the list handles it.
				return mGestureDetector.onTouchEvent(event);
			}
		});
	    
	    setupScrollListener();
	    
		// A blank footer the height of a thumbnail adds space after the last row; it is not
		// counted in mAdapter.getCount(), which the scroll listener relies on.
		View footer = new View(getActivity());
		footer.setBackgroundColor(0);
		int space = getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_size);
		footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, space));
	    mListView.addFooterView(footer);
	    
	    return mRootView;
    }

	private void setupScrollListener() {
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(
					AbsListView view, 
					int firstVisibleItem, 
					int visibleItemCount,
					int totalItemCount) {
				
				// The navigator is active unless the first row is at the top of the list and its
				// cover sits at or below mArrowOffset. Example: with an offset of 50, a cover at
				// y=30 keeps it active and a cover at y=80 turns it off. It is also off when only
				// one item is visible or the cover is missing.
				if (mActivity != null && mActivity instanceof HomeActivity) {
					boolean active = true;
					
					if (firstVisibleItem == 0) {
						if (visibleItemCount > 1) {
							TimelineItemView tv = (TimelineItemView)mListView.getChildAt(0);
							
							if (tv != null && tv.cover != null) {
								int[] location = new int[2];
								tv.cover.getLocationOnScreen(location);
								
								if (location[1] < mArrowOffset) {
									active = true;
								} else {
									active = false;
								}
							} else {
								active = false;
							}
						} else {
							active = false;
						}
					}
					
					((HomeActivity)mActivity).setNavigatorActive(active);
				}
				
				// lastItem, an exclusive bound, stops at the adapter's count (the footer is no row);
				// nextFirstItem is clamped to the last item so getItem stays in range.
				int lastItem = firstVisibleItem + visibleItemCount;
				if (lastItem > mAdapter.getCount()) {
					lastItem = mAdapter.getCount();
				}
				
				int nextFirstItem = firstVisibleItem + 1;
				if (nextFirstItem >= mAdapter.getCount()) {
					nextFirstItem = mAdapter.getCount() - 1;
				}
				
				// The labels follow the moment one row below the first visible one; a null item
				// leaves them unchanged.
				SPPartialMoment moment = (SPPartialMoment)mAdapter.getItem(nextFirstItem);
				if (moment != null) {
					mYearView.setText(String.valueOf(moment.mMomentYear));
					mMonthView.setText(String.valueOf(moment.mMomentMonth));
				}	
				
				// i walks adapter positions while j walks child views, because child 0 of a
				// ListView is always the first visible item.
				for (int i = firstVisibleItem, j  = 0; i < lastItem; i++, j++ ){
					TimelineItemView view1 = (TimelineItemView) mListView.getChildAt(j);
					if(view1!=null){
						ImageView iconView = (ImageView) view1.findViewById(R.id.icon);
						
						int[] location = new int[2];
						iconView.getLocationOnScreen(location);
						
						// A row whose icon top is lower on screen than mAlphaBase has its icon,
						// title and subtitle faded together; otherwise all three are restored to
						// full opacity.
						if (location[1] > mAlphaBase) {
							iconView.setAlpha(0.3f);
							view1.titleView.setAlpha(0.3f);
							view1.subtitleView.setAlpha(0.3f);
						} else {
							iconView.setAlpha(1.0f);
							view1.titleView.setAlpha(1.0f);
							view1.subtitleView.setAlpha(1.0f);
						}
						
					}
				}
			}
		});
	}
    
    /**
     * Ensure the top of this <code>ListView</code> is shown
     */
	public void scrollToTop() {
    	if (mListView != null) {
			// The synthetic ACTION_CANCEL ends any touch gesture in progress, so the list does not
			// keep handling it after the jump to position 0.
			final MotionEvent e =
				MotionEvent.obtain(
					SystemClock.uptimeMillis(),
					SystemClock.uptimeMillis(),
					MotionEvent.ACTION_CANCEL, 0, 0, 0);
			mListView.dispatchTouchEvent(e);
    		mListView.setSelection(0);
    	}
    	// The native pagination is reset to the top even when the list view does not exist yet.
    	SLLib.scrollToTopOfTimeline_paginate();
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached here because the list is only created in onCreateView.
        mListView.setAdapter(mAdapter);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
      	// An empty list shows the refreshing indicator; onTimelineRefreshed resets it once the
      	// model reports a refresh.
      	if (mAdapter.getCount() == 0) {
            mPullToRefresh.setRefreshing(true);
    	}
      	SLLib.updateToLatest();
      	refreshAdapter();
    }
    
    /**
     * Sets up the paginated timeline in the native library.
     */
    public void initializeTimeline() {
    	int pageSize = 12;
    	int cushionSize = 5;
    	int desiredCapacity = 100;
    	
    	SLLib.initializeTimeline_paginate(pageSize, cushionSize, desiredCapacity);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	// commitCaptionEdits may already run the delayed refresh; the explicit check here still
    	// covers the case where mIgnoreEvents makes it do nothing.
    	commitCaptionEdits();
    	if (isPendingRefresh()) {
    		executeDelayedRefresh();
    	}
    	
    	// Clearing the slider flag makes later model changes apply immediately.
    	setSliderPending(false);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The listener is cleared before the paginated timeline is torn down, so no callbacks
    	// reach the destroyed fragment.
    	CoreMessageHandler.getInstance().setTimelineListener(null);
    	SLLib.deinitializeTimeline_paginate();
    }
    
    @Override
    public void activate() {
    	super.activate();
      	refreshAdapter();
    }

    @Override
    public void deactivate() {
    	// Captions are committed while the fragment is still active.
    	commitCaptionEdits();
    	super.deactivate();
    }
    
    @Override
    public void onReady() {
      	refreshAdapter();
    }

    /**
     * Notifies the adapter of changed content, or marks an update as pending
     * while updates are blocked.
     */
	final void refreshAdapter() {
        // Requests made while the fragment is paused or inactive are dropped; onResume and
        // activate call refreshAdapter again to catch up.
        if (mAdapter != null && isResumed() && isActive()) {
        	if (mBlockUpdates) {
        		mUpdatePending = true;
        	} else {
        		mAdapter.notifyDataSetChanged();        		
        	}
        }
    }
	
	/**
	 * Clears the adapter selection, if any.
	 *
	 * @return whether a selection was cleared
	 */
	final boolean applyPendingChanges() {
        boolean changed = false;
        if (mAdapter.hasSelection()) {
            mAdapter.clearSelection();
            mAdapter.notifyDataSetChanged();
            changed = true;
        }
        return changed;
    }

    /**
     * Given a number of grid columns, compute its width in actual pixels
     * 
     * @param nCols number of columns to compute
     * @return width in actual pixels
     */
    public int computeGridWidth(int nCols) {
        // nCols is capped at 4. Example: with 2 columns of 255 and a gutter of 12, the width is 2
        // * 255 + 12 = 522.
        int totalWidth = 0;
        if (nCols == 0) {
            totalWidth = 0;
        } else {
            int gutters = (int)mGridSpace;
            int colWidths = (int)mColumnWidth;
            nCols = (nCols >= 4? 4 : nCols);
            totalWidth = nCols * colWidths + gutters * (nCols - 1);
        }
        return totalWidth;
    }
    
    /**
     * Width in pixels of <code>nCols / 4</code> columns, spaced by the calendar grid item spacing.
     */
    public int computeResGridWidth(int nCols) {
        int totalWidth = 0;
        if (nCols == 0) {
            totalWidth = 0;
        } else {
            int gutters = getActivity().getResources().getDimensionPixelOffset(R.dimen.elm_calendar_grid_item_spacing);
            // Integer division: nCols of 8 becomes 2 columns, giving 2 * mColumnWidth plus one
            // calendar gutter.
            nCols = nCols / 4;
            totalWidth = (int)(gutters * (nCols - 1) + nCols * mColumnWidth);
        }
        return (int)totalWidth;
    }
    
    /**
     * Shows the cached thumbnail of the given event, or <code>mDefaultBitmap</code>
     * when the cache has none.
     * 
     * @param iv the target <code>ImageView</code>, which will contain the thumbnail image
     * @param evt the <code>MemEvent</code> containing the thumbnail image
     */
	void loadThumbnail(final ImageView iv, final MemEvent evt) {
		// Only a synchronous cache lookup happens here; nothing is loaded when the cache misses.
		final BitmapDrawable d = mThumbnailCache.getDrawable(evt);
		if (d != null) {
			iv.setImageDrawable(d);
		} else {
			iv.setImageBitmap(mDefaultBitmap);
		}
	}
	
	@Override
	public void onPulledOut() {
		// The refresh indicator is reset later in onTimelineRefreshed or in onPulledBack.
		SLLib.updateToLatest();
	}

	@Override
	public void onPulledBack() {
		mPullToRefresh.resetIfNotIdle();
	}
	
    final AnimatorSet createMoveAnimation(int position, 
    							View view,
    							int containerWidth,
    							int containerHeight) {
    	// All five animators start together. Each moves the view from a cell-sized square centred
    	// in the container to its grid cell while it fades in; the set's interpolator is applied
    	// to every child.
    	AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(createLeftAnimator(position, view, containerWidth))
        		.with(createRightAnimator(position, view, containerWidth))
        		.with(createTopAnimator(position, view, containerHeight))
        		.with(createBottomAnimator(position, view, containerHeight))
        		.with(createAlphaAnimator(position, view));
        animatorSet.setInterpolator(sInterpolator);
		return animatorSet;
    }
    
    private ObjectAnimator createLeftAnimator(int position, View target, int containerWidth) {
    	// Example: for position 5 with a width of 255 and a spacing of 12, the left edge ends at
    	// column 1, at 267.
    	ObjectAnimator animator = ObjectAnimator.ofInt(target, "left",
                (int)(containerWidth / 2 - mColumnWidth / 2.0f), // starts centred in the container
                (int)columnOffsetX(position));
    	animator.setDuration(640);
    	animator.setInterpolator(sInterpolator);
    	return animator;
    }
    
    private ObjectAnimator createRightAnimator(int position, View target, int containerWidth) {
    	ObjectAnimator animator = ObjectAnimator.ofInt(target, "right",
                (int)(containerWidth / 2 + mColumnWidth / 2.0f), // starts centred in the container
                (int)(columnOffsetX(position) + mColumnWidth));
    	animator.setDuration(640);
    	animator.setInterpolator(sInterpolator);
    	return animator;
    }
    
    /**
     * The end row comes from rowOffsetY, and mColumnWidth is used as the height of the centred
     * start square.
     */
    private ObjectAnimator createTopAnimator(int position, View target, int containerHeight) {
    	ObjectAnimator animator = ObjectAnimator.ofInt(target, "top",
                (int)(containerHeight / 2 - mColumnWidth / 2.0f), // starts centred in the container
                (int)rowOffsetY(position));
    	animator.setDuration(640);
    	animator.setInterpolator(sInterpolator);
    	return animator;
    }
    
    private ObjectAnimator createBottomAnimator(int position, View target, int containerHeight) {
    	ObjectAnimator animator = ObjectAnimator.ofInt(target, "bottom",
                (int)(containerHeight / 2 + mColumnWidth / 2.0f), // starts centred in the container
                (int)(rowOffsetY(position) + mColumnWidth));
    	animator.setDuration(640);
    	animator.setInterpolator(sInterpolator);
    	return animator;
    }   
    
    private ObjectAnimator createAlphaAnimator(int position, View target) {
    	// The fade lasts 660 ms against 640 ms for the edge animators.
    	ObjectAnimator firstAlphaAnimator = ObjectAnimator.ofFloat(target, "alpha", 0f, 1f);
    	firstAlphaAnimator.setDuration(660);
    	firstAlphaAnimator.setInterpolator(new AccelerateInterpolator());
    	return firstAlphaAnimator;
    }
    
    /**
     * Return the horizontal offset in pixels for a given relative position in the grid.
     * 
     * @param position the index of the image in the grid
     * @return the horizontal offset of the given position in the grid
     */
    private float columnOffsetX(int position) {
        // The column is position % 4. Example: position 6 is column 2, at 2 * (255 + 12) = 534.
        return (float)((position % 4) * (mColumnWidth + mGridSpace));
    }
    
    /**
     * Return the vertical offset in pixels for a given relative position in the grid.
     * 
     * @param position the index of the image in the grid
     * @return the vertical offset of the given position in the grid
     */
    private float rowOffsetY(int position) {
    	// Positions 0 to 3 give row 0, 4 to 7 give row 1 and 8 to 11 give row 2. Positions above
    	// 11 fall through to 0, the same as row 0.
    	float offset = 0;
    	if (position > 3) {
    		if (position <= 7) {
    			offset = mColumnWidth + mGridSpace;
    		} else if (position <= 11) {
    			offset = 2 * (mColumnWidth + mGridSpace);
    		}
    	}
        return offset;
    }

	final boolean isSliderPending() {
		return mSliderPending;
	}
	
	void setSliderPending(boolean pending) {
		mSliderPending = pending;
	}
	
	private boolean isPendingRefresh() {
		return mPendingRefresh;
	}
	
	void setPendingRefresh(boolean pendingRefresh) {
		mPendingRefresh = pendingRefresh;
	}

	private void setHasPendingMoves(boolean hasPendingMoves) {
		mHasPendingMoves = hasPendingMoves;
	}

	private boolean hasPendingMoves() {
		return mHasPendingMoves;
	}

	/**
	 * Example: recordMove(3, 2, 0) followed by recordMove(5, 1, 1) leaves a start of 5, an insert
	 * length of 3 and a remove length of 1.
	 */
	private void recordMove(int startPosition, int insertLength, int removeLength) {
    	mTempStartPosition = startPosition;
    	mTempInsertLength += insertLength;
    	mTempRemoveLength += removeLength;
    	
    	setHasPendingMoves(true);
    	// postpone model update
    	setPendingRefresh(true);
	}

	private void resetPendingMove() {
    	mTempRemoveLength = 0;
    	mTempInsertLength = 0;
    	mTempStartPosition = 0;
    	
    	setHasPendingMoves(false);
	}

	private void executeDelayedRefresh() {
		// The flag is cleared before the refresh runs. Without recorded moves, the adapter is
		// notified directly, bypassing refreshAdapter's resumed, active and blocked checks.
		setPendingRefresh(false);
		
    	if (hasPendingMoves()) {
    		Logger.info("slider", "executeDealyRefresh "+mTempStartPosition+" mVersionCode: "+mVersionCode+" mTempInsertLength: "+mTempInsertLength+" mTempRemoveLength: "+mTempRemoveLength);
    		
			restoreScrollPosition(mTempStartPosition, mTempInsertLength, mTempRemoveLength);
    	} else {
    		mAdapter.notifyDataSetChanged();
    	}    	

		resetPendingMove();
	}

	/**
	 * Refreshes the list and shifts the first visible item by the number of
	 * inserted and removed items, keeping its offset from the top.
	 */
	private void restoreScrollPosition(
			int startPosition, 
			int insertLength, 
			int removeLength) {
		// The first visible position and its top offset are captured before the adapter changes,
		// then shifted by the net insert count. Example: with first visible 10, top -40, 3
		// inserted and 1 removed, the list reselects 12 at -40. A list that was at position 0
		// stays at 0, and a negative result is clamped to 0.
		mVersionCode = startPosition;
        
        int firstVisiblePos = mListView.getFirstVisiblePosition();
        View c = mListView.getChildAt(0);
        int top = (c != null) ? c.getTop() : 0;
        int newPos = firstVisiblePos + insertLength - removeLength;
        
        if (mAdapter != null) {
        	// The selection is still moved even when refreshAdapter skips the notify.
        	refreshAdapter();
        }

        if (newPos < 0) {
        	newPos = 0;
        }
        int pos = (firstVisiblePos == 0)? 0 : newPos;
	    
        mListView.setSelectionFromTop(pos, top);
        if (pos == 0) {
            Logger.info("slider", "computeNewScrollPos new pos is 0");
        }
	}
	
	public void commitCaptionEdits() {
    	// For each visible row whose caption editor is shown, the text is read, saved if it
    	// differs from the model, the keyboard is hidden, and an empty caption resets the row's
    	// caption display.
    	if (!mIgnoreEvents) {
        	final int count = mListView.getChildCount();
        	for (int i = 0; i < count; ++i) {
        		final View view = mListView.getChildAt(i);
        		if (view instanceof TimelineItemView) {
        			TimelineItemView itemView = (TimelineItemView) view;
        			if (itemView.captionEdit.getVisibility() == View.VISIBLE) {
        				String caption = itemView.captionEdit.getText().toString();
        				itemView.captionEdit.clearFocus();
        				// The row's tag must hold its adapter position as an Integer; a missing
        				// tag fails on unboxing.
        				int position = (Integer)itemView.getTag();
        				SPPartialMoment partialMoment = (SPPartialMoment) mAdapter.getItem(position);
        				if (partialMoment == null) continue;
        				
        				if (!caption.equals(partialMoment.getCaption())) {
        					saveCaption(position, caption);
        				}
        				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        				imm.hideSoftInputFromWindow(itemView.captionEdit.getWindowToken(),0);
        				if (TextUtils.isEmpty(caption)) {
        					itemView.resetCaption();
        				}
        			}
        		}
        	}
			// After all rows are handled, the slider is released and any recorded moves are
			// applied.
			setSliderPending(false);
			
			if (isPendingRefresh()) {
				executeDelayedRefresh();
			}
    	}
    }

	private void saveCaption(int position, String caption) {
		// Nothing is done for position -1 with an empty caption.
		if (position == -1 && TextUtils.isEmpty(caption)) {
			return;
		}
		
        SPPartialMoment partialMoment = (SPPartialMoment) mAdapter.getItem(position);
        if (partialMoment != null) {	
    		MemEvent event = partialMoment.getFirstEvent();
    		if (event != null && !caption.equals(partialMoment.getCaption()) ) {
        		SLLib.updateEventCaption(event.id, caption);
        		Logger.info("honey", "submitCaption is working: "+caption);
        		// Analytics track a removal when a non-empty caption becomes empty and an update
        		// when both are non-empty; adding a caption to a moment without one tracks
        		// nothing.
        		if (TextUtils.isEmpty(caption) && !TextUtils.isEmpty(partialMoment.getCaption())) {
        			Analytics.getInstance().trackEvent("TimelineCaption", "timeline_remove_caption", "timeline remove caption");
        		} else if (!TextUtils.isEmpty(caption) && !TextUtils.isEmpty(partialMoment.getCaption())) {
        			Analytics.getInstance().trackEvent("TimelineCaption", "timeline_update_caption", "timeline update caption");
        		}
        	}
        }
        
        // A pending refresh can run here, before commitCaptionEdits has visited the remaining
        // rows.
        if (isPendingRefresh()) {
        	executeDelayedRefresh();
        }
        setSliderPending(false);
	}

    private TimelineListener mModelListener = new TimelineListener() {
    	
        @Override
        public void onMomentsChanged(int type, int startPosition, int[] numInserted, int[] numRemoved) {
        	
            // Only type 0 changes are handled; every other type is ignored.
            if (type != 0) return;
        	
        	if (isSliderPending()) {
        		// Only the array lengths are used, as counts of inserted and removed items.
        		recordMove(startPosition, numInserted.length, numRemoved.length);
        	} else {
        		restoreScrollPosition(startPosition, numInserted.length, numRemoved.length);
        	}
        }

        @Override
        public void onTimelineConsumed(int type, int timelineSize) {
        	
            if (type != 0 || mAdapter == null) return;

            refreshAdapter();
        }

        @Override
        public void onMediaSaved(String uuid, boolean isPhoto) {
        	// Only photo saves refresh the navigator, and only when mActivity is a HomeActivity.
        	if (isPhoto && mActivity != null && mActivity instanceof HomeActivity) {
            	((HomeActivity)mActivity).refreshNavigator();
        	}
        }

        @Override
        public void onTimelineUpdated(int type, int timelineSize) {
            // Unlike the other callbacks, this one does not check the type; it jumps to the top
            // before refreshing.
            mVersionCode = timelineSize;
            mListView.setSelection(0);
            
            if (mAdapter != null) {
            	refreshAdapter();
            }
        }

        @Override
        public void onTimelineRefreshed(int type, int timelineSize) {
        	
            if (mPullToRefresh.isRefreshing()) {
            	mPullToRefresh.resetIfNotIdle();
            }
        }

		@Override
		public void onTimelineDeleted(int type, int timelineSize) {
    		// An empty timeline does not trigger a notify.
    		if (timelineSize != 0) {
    			mAdapter.notifyDataSetChanged();
    		}
		}
    };
}

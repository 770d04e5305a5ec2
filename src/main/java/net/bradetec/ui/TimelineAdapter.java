/*
 * Backs the timeline list with paginated moments from SLLib for the fragment's version code. Each
 * row shows a moment collapsed, with a cover thumbnail, place text and click handlers, unless it
 * matches the stored selection; then it is expanded into an event grid fed by MomentEventsAdapter.
 * While the fragment reports a pending slider, refresh requests are held back and recorded through
 * setPendingRefresh.
 */
package net.bradetec.ui;

import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.bradetec.R;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.SPPartialMoment;

class TimelineAdapter extends BaseAdapter {
    final TimelineFragment fragment;
    /**
     * Holds the value MomentClickListener passes in, a moment's start time; -1 means no row is
     * expanded.
     */
    private int selectedIndex = -1;

    TimelineAdapter(TimelineFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void setSelected(int index) {
        this.selectedIndex = index;
    }

    public void clearSelection() {
        selectedIndex = -1;
    }

    public boolean hasSelection() {
        return selectedIndex != -1;
    }

    public int getCount() {
        return SLLib.getMomentCountForTimeline_paginate(fragment.mVersionCode);
    }

    public Object getItem(int position) {
        return SLLib.getMomentForTimeline_paginate(fragment.mVersionCode, position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        TimelineItemView view;
        if (convertView == null) {
            view = new TimelineItemView(fragment, fragment.getActivity());
        } else {
            view = (TimelineItemView) convertView;
        }

        SPPartialMoment m = (SPPartialMoment) getItem(position);
        if (m != null) {
            view.dayText.setText(m.mMomentDay);
            view.weekText.setText(m.mMomentWeek);

            if (m.isThisMoment(selectedIndex)) {
                setSelected(m.getStartTime());
                view.clearState();
                bindExpandedMoment(position, view, m);
            } else {
                bindMoment(position, view, m);
            }
        }
        view.setTag(Integer.valueOf(position));
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // While a slider is pending, a refresh is only recorded through setPendingRefresh, and the
        // list keeps its current rows.
        if (fragment.isSliderPending()) {
            fragment.setPendingRefresh(true);
        } else {
            super.notifyDataSetChanged();
        }
    }

    private void bindMoment(int position, TimelineItemView view, SPPartialMoment m) {
        Pair p = m.mPlaces;
        if (p != null) {
            CharSequence placename = (CharSequence) p.first;
            // An empty place name hides the place block with INVISIBLE, so the row keeps its
            // layout space.
            if (TextUtils.isEmpty(placename)) {
                view.placeContainer.setVisibility(View.INVISIBLE);
            } else {
                view.placeContainer.setVisibility(View.VISIBLE);
                view.placeName.setText((CharSequence) p.first);
                view.placeDetail.setText((CharSequence) p.second);
            }
        } else {
            view.placeContainer.setVisibility(View.INVISIBLE);
        }

        view.singleContainer.setVisibility(View.VISIBLE);

        // Moments with several events get the multi-event background drawable, and a single event
        // gets none.
        if (m.getEventSize() == 1) {
            view.backgroundView.setBackgroundDrawable(null);
        } else {
            view.backgroundView.setBackgroundResource(R.drawable.timeline_elem_default_mult);
        }

        view.resetViews();
        view.setMoment(m);
        view.setUploaded(m.isThisMomentUploaded(12));
        // Listeners are created on each bind because the position and start time they capture
        // change when a row is recycled.
        view.momentImage.setOnClickListener(new MomentClickListener(this, position));

        final int startTime = m.getStartTime();
        view.momentImage.setOnLongClickListener(new MomentLongClickListener(this, position, startTime));
        // The grid stays hidden in collapsed mode, and a moment with zero events gets no
        // thumbnail.
        view.eventGrid.setVisibility(View.GONE);

        if (m.getEventSize() != 0) {
            MemEvent cover = (MemEvent) m.getEvents().get(0);

            fragment.loadThumbnail(view.momentImage, cover);
        }
    }

    private void bindExpandedMoment(int position, TimelineItemView view, SPPartialMoment m) {
        view.singleContainer.setVisibility(View.GONE);

        view.eventGrid.setVisibility(View.VISIBLE);
        MomentEventsAdapter adapter = new MomentEventsAdapter(fragment, m);
        view.eventGrid.setAdapter(adapter);

        // Width and column count follow the cell count, placeholder included: 6 events make 7
        // cells in 4 columns over two rows, and 3 events make 4 cells in a single row of 4.
        final int eventCount = adapter.getCount();
        final int gridWidth = fragment.computeGridWidth(eventCount); // get the grid width
        view.eventGrid.getLayoutParams().width = gridWidth;

        int columnCount = (eventCount <= 4) ? eventCount : 4;
        view.eventGrid.setNumColumns(columnCount);

        final int startTime = m.getStartTime();
        // With these listeners, a cell tap opens the event, or the paginated list on the last
        // cell, and a finger lift applies the fragment's pending changes.
        view.eventGrid.setOnItemClickListener(new GridItemClickListener(this, startTime));
        view.eventGrid.setOnTouchListener(new GridTouchListener(this));
    }
}

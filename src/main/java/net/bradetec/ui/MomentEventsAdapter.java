/*
 * Feeds the event grid of an expanded moment and shows at most 12 square cells. Events are copied
 * from the moment, and a placeholder more cell is appended for moments of 2 to 11 events. When
 * mDeferredScroll is set, each cell is bound with the fragment's move animation, and the last cell
 * carries a MomentAnimatorListener that ends the animation mode.
 */
package net.bradetec.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import net.bradetec.R;
import net.bradetec.model.MemEvent;
import net.bradetec.model.SPPartialMoment;

class MomentEventsAdapter extends BaseAdapter {
    private ArrayList<MemEvent> events;
    /**
     * Offsets passed to createMoveAnimation, computed from the cell count when the adapter is
     * built.
     */
    int offsetX, offsetY;
    final TimelineFragment fragment;
    private SPPartialMoment moment;

    /**
     * a more event item is added at end of the gv
     * @param moment the moment whose events are shown
     */
    public MomentEventsAdapter(TimelineFragment fragment, SPPartialMoment moment) {
        this.fragment = fragment;
        this.offsetX = this.offsetY = 0;
        this.events = new ArrayList<MemEvent>();
        this.moment = moment;
        this.events.clear();
        for (MemEvent e : moment.getEvents()) {
            this.events.add(e);
        }

        // Worked counts: 1 event gives 1 cell, 5 give 6 cells and 11 give 12; with 12 or more
        // events no placeholder is added, and getCount caps the grid at 12.
        if (events.size() > 1 && events.size() < 12) {
            MemEvent more = new MemEvent();
            more.serverID = 100000000;
            events.add(more);// more event item is added at end of the gv
        } else if (events.size() == 12) {
        }

        this.offsetX = fragment.computeGridWidth(getCount());
        this.offsetY = fragment.computeResGridWidth(getCount());
    }

    @Override
    public int getCount() {
        if (events.size() <= 12) {
            return events.size();
        } else {
            return 12;
        }
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is built on every call because convertView is not reused, so each bind also
        // attaches a fresh touch listener and, in animation mode, a fresh animation.
        MdEventItem view = new MdEventItem(fragment.getActivity());
        view.setLayoutParams(new AbsListView.LayoutParams((int) fragment.mColumnWidth,
                (int) fragment.mColumnWidth));
        MemEvent item = (MemEvent) getItem(position);

        final int count = getCount();
        view.setUploadingStatusImageViewState(item.getServerID());

        if (count == 1) {
            fragment.loadThumbnail(view.getContentImageView(), item);
        } else {
            // the last cell is the "more" item
            if (position == count - 1) {
                // Position 11 means the grid is full. With 11 events plus the placeholder,
                // getCount 12 exceeds the event count and the placeholder's status is kept; with
                // 15 events, the status comes from the inverted result of
                // moment.isThisMomentRestEventUploaded(12).
                if (position == 11) {
                    if (getCount() > moment.getEventSize()) {
                        view.setUploadingStatusImageViewState(item.getServerID());
                    } else {
                        view.setUploadingStatusImageViewState(moment.isThisMomentRestEventUploaded(12) ? false : true);
                    }
                }
                view.getContentImageView().setImageResource(R.drawable.timeline_elem_thumb_more);
            } else {
                fragment.loadThumbnail(view.getContentImageView(), item);
            }
        }

        if (fragment.mDeferredScroll) {
            AnimatorSet set = fragment.createMoveAnimation(position, view, offsetX, offsetY);
            // Only the last cell's "left" animator gets the listener, so the animation mode ends
            // when that final cell's movement finishes.
            if (position == getCount() - 1) {
                List<Animator> sets = set.getChildAnimations();
                for (Animator animation : sets) {
                    if (animation instanceof ObjectAnimator
                            && "left".equals(((ObjectAnimator) animation).getPropertyName()))

                        animation.addListener(new MomentAnimatorListener(this));
                }
            }
            set.start();
            view.setAlpha(0.0f);
        }

        view.setOnTouchListener(new MomentTouchListener(this));

        return view;
    }
}

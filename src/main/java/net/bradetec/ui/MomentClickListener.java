/*
 * Handles a tap on a collapsed moment's image: a single-event moment opens that event's full view,
 * while a larger moment is expanded into its event grid in place.
 */
package net.bradetec.ui;

import android.view.View;

import net.bradetec.model.MemEvent;
import net.bradetec.model.SPPartialMoment;

class MomentClickListener implements View.OnClickListener {
    final TimelineAdapter adapter;
    final int position;

    MomentClickListener(TimelineAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        SPPartialMoment m = (SPPartialMoment) adapter.fragment.mAdapter.getItem(position);
        if (m != null) {
            if (m.getEventSize() == 1) {
                adapter.fragment.applyPendingChanges();
                MemEvent event = (MemEvent) m.getEvents().get(0);
                AllEventFullViewActivity.start(adapter.fragment.getActivity().getApplicationContext(),
                        event);
            } else {
                // Scrolls the tapped row to mExpandScrollBaseline pixels from the top over 200 ms.
                int smoothScrollDuration = 200;
                adapter.fragment.mListView.smoothScrollToPositionFromTop(position,
                        adapter.fragment.mExpandScrollBaseline, smoothScrollDuration);
                // TimelineAdapter.getView checks the start time stored here to bind this row
                // expanded, and mDeferredScroll makes its cells animate.
                adapter.setSelected(m.getStartTime());
                adapter.fragment.mDeferredScroll = true;
                adapter.fragment.mAdapter.notifyDataSetChanged();

            }
        }
    }
}

/*
 * Handles a long press on a collapsed moment's image by applying the fragment's pending changes
 * and opening the paginated event list for that moment's start time.
 */
package net.bradetec.ui;

import android.content.Intent;
import android.view.View;

import net.bradetec.model.SPPartialMoment;

class MomentLongClickListener implements View.OnLongClickListener {
    final TimelineAdapter adapter;
    final int position;
    final int startTime;

    MomentLongClickListener(TimelineAdapter adapter, int position, int startTime) {
        this.adapter = adapter;
        this.position = position;
        this.startTime = startTime;
    }

    @Override
    public boolean onLongClick(View v) {
        SPPartialMoment m = (SPPartialMoment) adapter.fragment.mAdapter.getItem(position);
        if (m != null) {
            adapter.fragment.applyPendingChanges();
            Intent intent = new Intent(adapter.fragment.getActivity().getApplicationContext(),
                    PaginateMomentEventsListActivity.class);
            intent.putExtra("moment_startTime", startTime);
            adapter.fragment.getActivity().startActivity(intent);
            // Returning true consumes the long press so no click follows; a null moment leaves it
            // unconsumed.
            return true;
        }
        return false;
    }
}

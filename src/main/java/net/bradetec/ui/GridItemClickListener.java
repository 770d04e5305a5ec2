/*
 * Handles taps on cells of an expanded moment's event grid: the last cell opens the paginated
 * event list for the moment identified by its start time, and any other cell opens that event's
 * full view.
 */
package net.bradetec.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import net.bradetec.model.MemEvent;

class GridItemClickListener implements AdapterView.OnItemClickListener {
    final TimelineAdapter adapter;
    final int startTime;

    GridItemClickListener(TimelineAdapter adapter, int startTime) {
        this.adapter = adapter;
        this.startTime = startTime;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.fragment.mLoading = false;
        final MomentEventsAdapter ad = (MomentEventsAdapter) parent.getAdapter();

        // The last cell is the more cell; with 5 events the grid has 6 cells, and position 5 opens
        // the list.
        if (position != ad.getCount() - 1) {
            MemEvent e = (MemEvent) ad.getItem(position);
            AllEventFullViewActivity.start(adapter.fragment.getActivity().getApplicationContext(), e);
        } else {
            Intent intent = new Intent(adapter.fragment.getActivity().getApplicationContext(),
                    PaginateMomentEventsListActivity.class);
            intent.putExtra("moment_startTime", startTime);
            adapter.fragment.getActivity().startActivity(intent);
        }
    }
}

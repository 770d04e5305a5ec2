/*
 * Tracks whether a grid cell is being pressed: a touch down sets the fragment's mLoading, and any
 * lift, move or cancel clears it. GridTouchListener reads and resets this flag, and
 * GridItemClickListener resets it.
 */
package net.bradetec.ui;

import android.view.MotionEvent;
import android.view.View;

class MomentTouchListener implements View.OnTouchListener {
    final MomentEventsAdapter adapter;

    MomentTouchListener(MomentEventsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
                adapter.fragment.mLoading = false;
                break;

            case MotionEvent.ACTION_DOWN:
                adapter.fragment.mLoading = true;
                break;

            default:
                break;
        }

        // Returning false keeps the grid's item click handling working.
        return false;
    }
}

/*
 * Watches touches on the event grid: a finger lift applies the fragment's pending changes unless a
 * cell press is still flagged in mLoading, and a cancel clears that flag.
 */
package net.bradetec.ui;

import android.view.MotionEvent;
import android.view.View;

class GridTouchListener implements View.OnTouchListener {
    final TimelineAdapter adapter;

    GridTouchListener(TimelineAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (!adapter.fragment.mLoading) {
                    adapter.fragment.applyPendingChanges();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                adapter.fragment.mLoading = false;
                break;
            default:
                break;
        }
        // Returning false leaves the grid's own click handling intact.
        return false;
    }
}

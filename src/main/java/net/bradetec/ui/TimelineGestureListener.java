/*
 * Interprets gestures on the timeline. A single tap commits caption edits and applies pending
 * changes, reporting whether that consumed the tap. A fling logs its vertical speed, commits edits
 * and otherwise keeps the default handling.
 */
package net.bradetec.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import net.bradetec.util.Logger;

class TimelineGestureListener extends GestureDetector.SimpleOnGestureListener {
    final TimelineFragment fragment;

    TimelineGestureListener(TimelineFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        fragment.commitCaptionEdits();
        return fragment.applyPendingChanges();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Logger.info("fling", "onFling: " + velocityY);
        fragment.commitCaptionEdits();
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}

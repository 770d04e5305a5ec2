/*
 * MomentEventsAdapter attaches this to the last grid cell's horizontal move animation. It blocks
 * fragment updates while that animation runs. On end or cancel it unblocks them, leaves
 * deferred-scroll animation mode and runs any refresh that was held back.
 */
package net.bradetec.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class MomentAnimatorListener extends AnimatorListenerAdapter {
    final MomentEventsAdapter adapter;

    MomentAnimatorListener(MomentEventsAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        adapter.fragment.mBlockUpdates = false;
        adapter.fragment.mDeferredScroll = false;
        // A refresh requested during the animation was only flagged, so it is replayed here and
        // the flag is cleared afterwards.
        if (adapter.fragment.mUpdatePending) {
            adapter.fragment.refreshAdapter();
            adapter.fragment.mUpdatePending = false;
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        adapter.fragment.mBlockUpdates = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        adapter.fragment.mBlockUpdates = false;
        adapter.fragment.mDeferredScroll = false;
        if (adapter.fragment.mUpdatePending) {
            adapter.fragment.refreshAdapter();
            adapter.fragment.mUpdatePending = false;
        }
    }
}

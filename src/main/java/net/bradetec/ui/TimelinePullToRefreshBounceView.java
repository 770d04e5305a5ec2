/*
 * Pull-to-refresh header that spins the image with id pull_to_refresh_image while a refresh runs.
 * It uses one rotate animation loaded in the constructor. onRefreshStarted starts the spin and
 * stopRefreshAnimation clears it, while onRefreshFinished does nothing.
 */
package net.bradetec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;

import net.bradetec.R;

public class TimelinePullToRefreshBounceView extends AbsPullToRefreshBounceView {

    
    private RotateAnimation mRotateAnimation;
    private View mRefreshImage;
    public TimelinePullToRefreshBounceView(Context context) {
        this(context, null);
    }
    
    public TimelinePullToRefreshBounceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.infinite_rotate_anim);
        
    }
    
    @Override
    public void onRefreshFinished() {
        
    }

    @Override
    public void onRefreshStarted() {
        startRefreshAnimation();
    }

    @Override
    public void stopRefreshAnimation() {
        // The image is looked up on every call, so a header without it simply skips the animation.
        mRefreshImage = findViewById(R.id.pull_to_refresh_image);
        if (mRefreshImage != null) {
            mRefreshImage.clearAnimation();
        }
    }
    
    @Override
    public void startRefreshAnimation() {
        mRefreshImage = findViewById(R.id.pull_to_refresh_image);
        if (mRefreshImage != null) {
            mRefreshImage.startAnimation(mRotateAnimation);
        }
    }

}

/*
 * Full-page download indicator made of a percentage text and three images whose alpha pulses in
 * turn while the view is visible. Showing it, through showProgress or the first updateProgress,
 * resets the text to 0% and starts a Handler loop that restarts the staggered fades every 1.5 s.
 * hideProgress removes the pending loop message, hides the view and snaps it to the bottom.
 * scrollUp and scrollDown slide the view vertically against a screen height chosen by orientation.
 */
package net.bradetec.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.model.OptizePitctureHelper;
import net.bradetec.util.Logger;

/**
 * View describing downloading full page progress
 *
 */
public class FullPageDownloadProgressView extends FrameLayout {
    
    private ImageView indicatorFirst;
    private ImageView indicatorSecond;
    private ImageView indicatorThird;
    private TextView progressText;
    
    /**
     * Only message 0 is used; each handled message runs one round and queues the next, so the loop
     * lasts until hideProgress removes message 0.
     */
    Handler progressHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            animateIndicators();
            progressHandler.sendEmptyMessageDelayed(0, 1500);	// repeat the animation every 1.5s
        };
        
    };
    
    public FullPageDownloadProgressView(Context context) {
        this(context, null);
        
    }
    
    public FullPageDownloadProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
        
    }
    
    public FullPageDownloadProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        inflate(context, R.layout.full_page_download_progress, this);
        progressText = (TextView) findViewById(R.id.progress);
        indicatorFirst = (ImageView) findViewById(R.id.indicatorFir);
        indicatorSecond = (ImageView) findViewById(R.id.indicatorSec);
        indicatorThird = (ImageView) findViewById(R.id.indicatorTrd);
        
        // Resting alphas roughly match each indicator's start value in animateIndicator (80/255 ≈
        // 0.31, 50/255 ≈ 0.20, 10/255 ≈ 0.04), so a pulse starts near where the image already is.
        indicatorFirst.setAlpha(0.31f);
        indicatorSecond.setAlpha(0.19f);
        indicatorThird.setAlpha(0.03f);
        
    }

    final void animateIndicators(){
        
        animateIndicator(0, indicatorFirst);
        animateIndicator(1, indicatorSecond);
        animateIndicator(2, indicatorThird);
        
    }

    private void animateIndicator(int i, View indicator) {
        float initialValue = 0;
        switch (i) {
        case 0:
            initialValue = 80.f / 255;  // alpha channel from 80 to 255
            break;
        case 1:
            initialValue = 50.f / 255;  // alpha channel from 50 to 255
            break;
        case 2:
            initialValue = 10.f / 255;  // alpha channel from 10 to 255
            break;
        default:
            break;
        }
        // Each pulse rises from the start alpha to fully opaque and back, leaving the image at its
        // resting level.
        ObjectAnimator animator = ObjectAnimator.ofFloat(indicator, "alpha", initialValue, 1.0f, initialValue);
        animator.setDuration(1000);	// 1s animation
        // Pulses start at 0, 500 and 1000 ms; the third ends at 2000 ms, overlapping the next
        // round begun at 1500 ms.
        animator.setStartDelay(i * 500);
        animator.start();
        
    }
    
    /**
     * The value is shown as given, e.g. 42 becomes "42%"; on a hidden view the first call also
     * shows it and starts the loop, but does not move it.
     */
    public void updateProgress(int progress) {
        if (this.getVisibility() != View.VISIBLE) {
            resetAndShow();
            
        }
        
        setProgress(progress + "%");
        
    }

    private void setProgress(String text) {
        progressText.setText(text);
        
    }

    private void resetAndShow() {
        if (this.getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            setProgress("0%");
            progressHandler.sendEmptyMessage(0);
        
        }
    }
    
    public void hideProgress(){
        Logger.info("prog", "closeProgress param " + getVisibility());
        // Any state other than INVISIBLE, GONE included, runs the teardown.
        if (this.getVisibility() != View.INVISIBLE) {
            progressHandler.removeMessages(0);
            setVisibility(View.INVISIBLE);
            setProgress("0%");
            // A zero duration moves the hidden view to its bottom position at once.
            scrollDown(0);
            // This cast needs a FrameLayout parent, otherwise it throws ClassCastException.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
            params.bottomMargin = 0;
            setLayoutParams(params);
        }
    }
    
    /**
     * Acts only on a view that is not yet visible; withController raises it above the toolbar
     * strip, otherwise it slides to the bottom over 300 ms.
     */
    public void showProgress(boolean withController){
        Logger.info("prog", "showProgress param " + getVisibility());
        if (this.getVisibility() != View.VISIBLE) {
            resetAndShow();
            if (withController) {
                scrollUp();
            } else {
                scrollDown(300);
            }
        }
    }
    
    public void scrollUp(){
        
        float currentPoint = getY();
        int screenHeight = getScreenHeight();
        int height = getResources().getDimensionPixelSize(R.dimen.trunx_fullview_toolbar_height);
        int measureHeight = getHeight();
        // The target top edge leaves a toolbar-height gap below the view, e.g. 1920 - 200 - 144 =
        // 1576 px.
        int pointY = screenHeight - measureHeight - height;
        
        Logger.info("prog", "scrollUp is working " + currentPoint + " height: " + height
                + " screenHeight: " + screenHeight + " measureHeight: " + measureHeight + " toY: "
                + (getY() - height) + " result: " + (currentPoint == pointY) + " pointY: " + pointY);
        
        if (!(currentPoint == pointY)) {
            ObjectAnimator objAnimator = ObjectAnimator.ofFloat(this, "y", getY(), pointY);
            
            objAnimator.setDuration(300);
            objAnimator.start();
        }
    }
    
    public void scrollDownDefault(){
        scrollDown(300);
    }
    
    private void scrollDown(int animationDuration){
        
        float currentPoint = getY();
        int height = getResources().getDimensionPixelSize(R.dimen.trunx_fullview_toolbar_height);
        int screenHeight = getScreenHeight();
        int measureHeight = getHeight();
        // The bottom edge lands on the screen height, e.g. 1920 - 200 = 1720 px; before layout
        // getHeight() is 0, so the target is 1920.
        int pointY = screenHeight - measureHeight;
        
        Logger.info("prog", "scrollDown is working " + currentPoint + " height: " + height
                + " screenHeight: " + screenHeight + " measureHeight: " + measureHeight + " toY: "
                + (getY() + height) + " result: " + (currentPoint == pointY) + " pointY: " + pointY);
        
        if (!(currentPoint == pointY)) {
            ObjectAnimator objAnimator = ObjectAnimator.ofFloat(this, "y", getY(), pointY);
            
            objAnimator.setDuration(animationDuration);
            objAnimator.start();
            
        }
    }
    
    /**
     * Returns the side that runs vertically in the current orientation; any other orientation
     * value gets the shorter side.
     */
    private int getScreenHeight() {
        int orientation = getResources().getConfiguration().orientation;
        
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) return OptizePitctureHelper
                .getInstance().getShorterScreenSide();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) return OptizePitctureHelper
                .getInstance().getLongerScreenSide();
        
        return OptizePitctureHelper.getInstance().getShorterScreenSide();
        
    }
}

/*
 * Configures and launches a scale and pan animation on a ScaleImageView. A constructor fixes the
 * target scale and source center, and the with methods adjust easing, interruptibility and bounds
 * enforcement. start clamps the targets through the view, writes a new ScaleAnimation into the
 * view's anim field and invalidates the view.
 */
package net.bradetec.ui.deepzoom;

import android.graphics.PointF;

public final class ScaleAnimationBuilder {
    final ScaleImageView view;
    private final float targetScale;
    private final PointF targetCenter;
    private final PointF focusPoint;
    private long duration;
    private int easing;
    private boolean interruptible;
    private boolean enforceBounds;

    private ScaleAnimationBuilder(ScaleImageView scaleImageView, float targetScale, PointF targetSCenter) {
        this.duration = 500L;
        this.easing = 2;
        this.interruptible = true;
        this.enforceBounds = true;
        this.view = scaleImageView;
        this.targetScale = targetScale;
        this.targetCenter = targetSCenter;
        this.focusPoint = null;
    }

    private ScaleAnimationBuilder(ScaleImageView scaleImageView, float targetScale, PointF targetSCenter, PointF vFocus) {
        this.duration = 500L;
        this.easing = 2;
        this.interruptible = true;
        this.enforceBounds = true;
        this.view = scaleImageView;
        this.targetScale = targetScale;
        this.targetCenter = targetSCenter;
        this.focusPoint = vFocus;
    }

    /**
     * Keeps the view's current scale as the target, so the animation only pans unless limitedScale
     * changes that scale.
     */
    ScaleAnimationBuilder(ScaleImageView scaleImageView, PointF targetSCenter) {
        this.duration = 500L;
        this.easing = 2;
        this.interruptible = true;
        this.enforceBounds = true;
        this.view = scaleImageView;
        this.targetScale = scaleImageView.scale;
        PointF targetSCenter1 = targetSCenter;
        this.targetCenter = targetSCenter1;
        this.focusPoint = null;
    }

    public ScaleAnimationBuilder withInterruptible(boolean interruptible) {
        this.interruptible = interruptible;
        return this;
    }

    /**
     * An easing not in EASING_TYPES throws IllegalArgumentException and leaves the builder
     * unchanged.
     */
    public ScaleAnimationBuilder withEasing(int easing) {
        if(!ScaleImageView.EASING_TYPES.contains(easing)) {
            throw new IllegalArgumentException("Unknown easing type: " + easing);
        } else {
            this.easing = easing;
            return this;
        }
    }

    /**
     * With bounds off, start uses the target center as given instead of passing it through
     * limitedSCenter.
     */
    final ScaleAnimationBuilder withEnforceBounds(boolean enforceBounds) {
        this.enforceBounds = enforceBounds;
        return this;
    }

    public void start() {
        int vxPadding = this.view.getPaddingLeft();
        int vyPadding = this.view.getPaddingTop();
        int width = this.view.getWidth();
        int height = this.view.getHeight();
        int paddedWidth = width - this.view.getPaddingRight() - this.view.getPaddingLeft();
        int paddedHeight = height - this.view.getPaddingBottom() - this.view.getPaddingTop();
        // Example: width 1080 with 20 px of padding on each side gives paddedWidth 1040 and
        // vxCenter 20 + 520 = 540, the middle of the content area.
        int vxCenter = vxPadding + paddedWidth / 2;
        int vyCenter = vyPadding + paddedHeight / 2;
        // The scale is clamped first so that limitedSCenter bounds the center for the scale the
        // animation ends at.
        float targetScale = this.view.limitedScale(this.targetScale);
        PointF targetSCenter = this.enforceBounds?this.view.limitedSCenter(this.targetCenter.x, this.targetCenter.y, targetScale, new PointF()):this.targetCenter;
        this.view.anim = new ScaleAnimation();
        this.view.anim.startScale = this.view.scale;
        this.view.anim.targetScale = targetScale;
        this.view.anim.startTime = System.currentTimeMillis();
        this.view.anim.focusCenter = targetSCenter;
        this.view.anim.startCenter = this.view.getCenter();
        this.view.anim.endCenter = targetSCenter;
        // Records the target center's view position as the view maps it now, before the animation
        // runs.
        this.view.anim.sourceViewPoint = this.view.sourceToViewCoord(targetSCenter);
        this.view.anim.viewCenter = new PointF((float)vxCenter, (float)vyCenter);
        this.view.anim.duration = this.duration;
        this.view.anim.interruptible = this.interruptible;
        this.view.anim.easing = this.easing;
        this.view.anim.startTime = System.currentTimeMillis();
        // dX and dY are the translation that puts the start center at the focus point at the
        // target scale. fitToBounds may change that translation, and any change shifts viewCenter
        // by the same amount. Example: focus x 500, scale 2 and start center x 300 give dX -100;
        // if fitToBounds leaves center x at -80, viewCenter x is 520.
        if(this.focusPoint != null) {
            float dX = this.focusPoint.x - targetScale * this.view.anim.startCenter.x;
            float dY = this.focusPoint.y - targetScale * this.view.anim.startCenter.y;
            ScaleCenter scaleCenter = new ScaleCenter(targetScale, new PointF(dX, dY));
            this.view.fitToBounds(true, scaleCenter);
            this.view.anim.viewCenter = new PointF(this.focusPoint.x + (scaleCenter.center.x - dX), this.focusPoint.y + (scaleCenter.center.y - dY));
        }

        this.view.invalidate();
    }
}

/*
 * Configures and launches a scale and pan animation on a SubsamplingScaleImageView, following
 * ScaleAnimationBuilder's steps. It differs in four ways: it stores a SubsamplingAnimation, bounds
 * the center through the two-argument limitedSCenter, passes a ScaleAnchor to fitToBounds, and
 * takes the plain middle of the view as the view center, without padding.
 */
package net.bradetec.ui.deepzoom;

import android.graphics.PointF;

public final class SubsamplingAnimationBuilder {
    final SubsamplingScaleImageView view;
    private final float targetScale;
    private final PointF targetCenter;
    private final PointF focusPoint;
    private long duration;
    private int easing;
    private boolean interruptible;
    private boolean enforceBounds;

    private SubsamplingAnimationBuilder(SubsamplingScaleImageView scaleImageView, float targetScale, PointF targetSCenter) {
        this.duration = 500L;
        this.easing = 2;
        this.interruptible = true;
        this.enforceBounds = true;
        this.view = scaleImageView;
        this.targetScale = targetScale;
        this.targetCenter = targetSCenter;
        this.focusPoint = null;
    }

    private SubsamplingAnimationBuilder(SubsamplingScaleImageView scaleImageView, float targetScale, PointF targetSCenter, PointF vFocus) {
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
     * Targets the view's current scale, so the animation only pans unless limitedScale changes it.
     */
    SubsamplingAnimationBuilder(SubsamplingScaleImageView scaleImageView, PointF targetSCenter) {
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

    public SubsamplingAnimationBuilder withInterruptible(boolean interruptible) {
        this.interruptible = interruptible;
        return this;
    }

    /**
     * An unknown easing value throws IllegalArgumentException before the field is set.
     */
    public SubsamplingAnimationBuilder withEasing(int easing) {
        if(!SubsamplingScaleImageView.EASING_TYPES.contains(easing)) {
            throw new IllegalArgumentException("Unknown easing type: " + easing);
        } else {
            this.easing = easing;
            return this;
        }
    }

    /**
     * Turning bounds off lets the target center reach the animation unclamped.
     */
    final SubsamplingAnimationBuilder withEnforceBounds(boolean enforceBounds) {
        this.enforceBounds = enforceBounds;
        return this;
    }

    public void start() {
        // Clamped first so that limitedSCenter bounds the center for the scale the animation ends
        // at.
        float targetScale = this.view.limitedScale(this.targetScale);
        PointF targetSCenter = this.enforceBounds? this.view.limitedSCenter(this.targetCenter, targetScale):this.targetCenter;
        this.view.anim = new SubsamplingAnimation();
        this.view.anim.startScale = this.view.scale;
        this.view.anim.targetScale = targetScale;
        this.view.anim.startTime = System.currentTimeMillis();
        this.view.anim.focusCenter = targetSCenter;
        this.view.anim.startCenter = this.view.getCenter();
        this.view.anim.endCenter = targetSCenter;
        this.view.anim.sourceViewPoint = this.view.sourceToViewCoord(targetSCenter);
        // Integer division halves width and height before the float conversion, so a view 1081
        // pixels wide gives 540, not 540.5. Padding is ignored.
        this.view.anim.viewCenter = new PointF((float)(this.view.getWidth() / 2), (float)(this.view.getHeight() / 2));
        this.view.anim.duration = this.duration;
        this.view.anim.interruptible = this.interruptible;
        this.view.anim.easing = this.easing;
        this.view.anim.startTime = System.currentTimeMillis();
        // dX and dY place the start center at the focus point at the target scale. Any change
        // fitToBounds makes to the anchor's center shifts viewCenter by the same amount; if the
        // center is left unchanged, viewCenter equals the focus point.
        if(this.focusPoint != null) {
            float dX = this.focusPoint.x - targetScale * this.view.anim.startCenter.x;
            float dY = this.focusPoint.y - targetScale * this.view.anim.startCenter.y;
            ScaleAnchor scaleAnchor = new ScaleAnchor(targetScale, new PointF(dX, dY));
            this.view.fitToBounds(true, scaleAnchor);
            this.view.anim.viewCenter = new PointF(this.focusPoint.x + (scaleAnchor.center.x - dX), this.focusPoint.y + (scaleAnchor.center.y - dY));
        }

        // Requests a redraw once the new animation is stored on the view.
        this.view.invalidate();
    }
}

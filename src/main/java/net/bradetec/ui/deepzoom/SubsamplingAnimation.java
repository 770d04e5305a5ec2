package net.bradetec.ui.deepzoom;

/**
 * Plain state for one scale and pan animation. Defaults are 500 ms, interruptible, easing 2.
 * Same fields as ScaleAnimation, which the shared view base steps.
 */
class SubsamplingAnimation extends ScaleAnimation {
}

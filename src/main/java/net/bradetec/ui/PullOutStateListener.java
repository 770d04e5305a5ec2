/*
 * Callback pair: one notification for pulling out, one for pulling back.
 */
package net.bradetec.ui;

public interface PullOutStateListener {
    public void onPulledOut();

    public void onPulledBack();
}

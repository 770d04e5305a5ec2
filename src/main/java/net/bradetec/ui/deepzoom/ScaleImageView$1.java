package net.bradetec.ui.deepzoom;

import android.os.Handler;
import android.os.Message;

/**
 * Handler callback for the view's long-press message. It acts only on what 1 with a long-click
 * listener set.
 */
class ScaleImageView$1 implements Handler.Callback {

    final ScaleImageView view;

    ScaleImageView$1(ScaleImageView scaleImageView) {
        this.view = scaleImageView;
    }

    @Override
    public boolean handleMessage(Message message) {
        // touchCount is zeroed before performLongClick. Every message is reported as handled.
        if(message.what == 1 && view.longClickListener != null) {
            view.touchCount = 0;
            ScaleImageView.access$3700(view, view.longClickListener);
            view.performLongClick();
            ScaleImageView.access$4200(view, null);
        }
        return true;
    }
}

/*
 * Declares callbacks for touch motion events and for key down and key up.
 */
package net.bradetec;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface TouchEventListener {
    public void onTouch(MotionEvent event);

    public void onKeyDown(int keyCode, KeyEvent keyEvent);

    public void onKeyUp(int keyCode, KeyEvent keyEvent);
}

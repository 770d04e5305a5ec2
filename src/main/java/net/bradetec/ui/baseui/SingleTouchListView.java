package net.bradetec.ui.baseui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that follows one finger only: further pointers are ignored.
 */
public class SingleTouchListView extends ListView {

	public SingleTouchListView(Context context) {
		super(context);
		setMotionEventSplittingEnabled(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			return true;
		}
		return super.onTouchEvent(ev);
	}
}

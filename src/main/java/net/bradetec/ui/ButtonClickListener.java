/*
 * Routes clicks from the select screen's header buttons and tab labels to the owning activity:
 * cancel finishes with RESULT_CANCELED, accept hands the added and removed events to
 * onSelectionAccepted and then finishes, and each tab label calls switchTab with its key.
 */
package net.bradetec.ui;

import android.app.Activity;
import android.view.View;

import net.bradetec.R;

class ButtonClickListener implements View.OnClickListener {

    final EventsSelectCenterActivity activity;

    ButtonClickListener(EventsSelectCenterActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancle:
                // close
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
                break;
            case R.id.accept:
                // apply the selection changes
            	activity.onSelectionAccepted(activity.getNewEvents(), activity.getRemovedEvents());
                activity.finish();
                break;
            case R.id.selected:
            	activity.switchTab("sel");
                break;
            case R.id.calendar:
            	activity.switchTab("cal");
                break;
            case R.id.tags:
            	activity.switchTab("tag");
                break;
        }
    }
}

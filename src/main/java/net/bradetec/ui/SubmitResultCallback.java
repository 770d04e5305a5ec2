/*
 * Turns the server's JSON reply to a bug report upload into a success flag for
 * TrunxFeedbackActivity. The activity is held weakly, so nothing is reported once it has been
 * collected.
 */
package net.bradetec.ui;

import java.lang.ref.WeakReference;

import net.bradetec.core.UploadCallback;

import org.json.JSONException;
import org.json.JSONObject;

class SubmitResultCallback implements UploadCallback {

	private WeakReference<TrunxFeedbackActivity> activityRef;
	
	public SubmitResultCallback(TrunxFeedbackActivity activity) {
		activityRef = new WeakReference<TrunxFeedbackActivity>(activity);
	}
	
	@Override
	public void onResult(JSONObject json) {
		// A null reply counts as failure.
		if (json == null) {
			TrunxFeedbackActivity activity = activityRef.get();
			if (activity != null)
				activity.onBugReportUploaded(false);
			return;
		}
		try {
			int code = json.getInt("code");
			String message = json.getString("msg");
			TrunxFeedbackActivity activity = activityRef.get();
			// Success needs both code 0 and msg "success"; a missing or mistyped key throws and is
			// reported as failure below.
			if (activity != null)
				activity.onBugReportUploaded(code == 0 && "success".equals(message));
		} catch (JSONException e) {
			e.printStackTrace();
			TrunxFeedbackActivity activity = activityRef.get();
			if (activity != null)
				activity.onBugReportUploaded(false);
		}
	}

}

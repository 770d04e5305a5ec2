/*
 * Reacts to Facebook session changes for the sync accounts screen. An error is shown as a toast
 * and re-enables the Facebook switch. An opened or token-updated session requests the user. A
 * failed login re-enables the switch, and other states are ignored.
 */
package net.bradetec.ui;

import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;

class SessionStatusHandler implements Session.StatusCallback {

	final TrunxSyncAccountsActivity activity;
	
	SessionStatusHandler(TrunxSyncAccountsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (exception != null) {
			Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_SHORT).show();
			activity.facebookSwitch.setEnabled(true);
		} else if (state == SessionState.OPENED_TOKEN_UPDATED || state == SessionState.OPENED) {
			activity.requestFacebookUser(session);
		} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
			activity.facebookSwitch.setEnabled(true);
		}
	}

}

/*
 * Relays Google API client callbacks to JoinFromBranchActivity, reading and writing its
 * connectingGoogle, resolvingGoogleError and googleConnectionResult fields. A successful
 * connection leads either to a token request or to a sign-out, depending on connectingGoogle.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

class GoogleConnectionListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    final JoinFromBranchActivity activity;

    GoogleConnectionListener(JoinFromBranchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (activity.connectingGoogle) {
            activity.requestGoogleToken();
        } else {
            activity.signOutGoogle();
        }

        // The flag is cleared after either branch, so a later connection that does not set it
        // again leads to a sign-out.
        activity.connectingGoogle = false;
    }

    @Override
    public void onConnectionSuspended(int cause) {

        activity.googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!result.hasResolution()) {
            activity.hideProgress();
            Toast.makeText(activity, "GooglePlus login failed", Toast.LENGTH_LONG).show();
        } else {
            // When a resolution exists, the result is stored only if no resolution is already
            // running. It is resolved at once only while connectingGoogle is set.
            if (!activity.resolvingGoogleError) {

                activity.googleConnectionResult = result;

                if (activity.connectingGoogle) {
                    activity.resolveGoogleError();
                }
            }
        }
    }
}

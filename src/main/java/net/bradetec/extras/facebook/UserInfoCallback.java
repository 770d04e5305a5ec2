/*
 * Handles the result of the current-user request started by FacebookManager.fetchUserInfo, passing
 * the user id, access token and token expiry in milliseconds to SLLib.ConnectFacebook.
 */
package net.bradetec.extras.facebook;

import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import net.bradetec.lib.SLLib;

class UserInfoCallback implements GraphUserCallback {
    final FacebookManager outer;

    UserInfoCallback(FacebookManager outer) {
        this.outer = outer;
    }

    @Override
    public void onCompleted(GraphUser user, Response response) {
        // A null user, as after a failed request, leads to no call at all.
        if (user != null) {
            Session session = Session.getActiveSession();

            if (session != null) {
                // getTime gives the expiry as milliseconds since the epoch.
                SLLib.ConnectFacebook(true, user.getId(), session.getAccessToken(), session.getExpirationDate().getTime());
            }
        }
    }
}

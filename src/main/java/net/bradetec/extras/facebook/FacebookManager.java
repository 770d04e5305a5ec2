/*
 * Wraps Facebook sessions for the app through one lazily created shared instance. openSession
 * builds a session whose tokens are stored by FacebookTokenCachingStrategy. fetchUserInfo starts
 * an asynchronous request for the current user, and UserInfoCallback forwards the result to the
 * native layer. logout closes a session and clears its token; clearCoreState resets the Facebook
 * state kept in AppConfig.
 */
package net.bradetec.extras.facebook;

import android.app.Activity;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.Session.Builder;

import net.bradetec.core.AppConfig;

public class FacebookManager {
    private static FacebookManager instance;

    private FacebookManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static FacebookManager getInstance() {
        if (instance == null) {
            instance = new FacebookManager();
        }

        return instance;
    }

    /**
     * The session is built but not opened here, so callers must open it before fetchUserInfo will
     * do anything.
     */
    public Session openSession(Activity activity) {
        Session session = null;

        Builder builder = new Builder(activity);

        builder.setTokenCachingStrategy(new FacebookTokenCachingStrategy(activity));
        session = builder.build();

        return session;
    }

    public void fetchUserInfo(Session session) {

        // If the session is opened, make an API call to get user data
        // and define a new callback to handle the response
        if (session != null && session.isOpened()) {
            Request request = Request.newMeRequest(session, new UserInfoCallback(this));
            // Returns at once; the result arrives later in UserInfoCallback.onCompleted, and
            // nothing is sent for a null or unopened session.
            request.executeAsync();
        }
    }

    public void logout(Activity activity) {
        try {
            Session session = Session.getActiveSession();
            // With no active session, a newly built one is used so the cached token can still be
            // cleared.
            if (session == null) {
                session = openSession(activity);
            }

            session.closeAndClearTokenInformation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearCoreState() {
        AppConfig.getInstance().clearFacebookConnect();
    }
}

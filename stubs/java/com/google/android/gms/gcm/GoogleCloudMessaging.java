// Stand-in for Google Cloud Messaging's GoogleCloudMessaging (play-services-gcm; GCM is shut down).
// Only the members the app calls. register() hands back no token, failing as GCM does when it
// cannot register, unless a test has set one through setRegistrationId.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;
    private static String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** For tests: the token the next register() hands back (null: no token). */
    public static void setRegistrationId(String id) {
        registrationId = id;
    }

    public String register(String... senderIds) throws IOException {
        if (registrationId == null) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return registrationId;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}

/*
 * Carries a server notice made of an action code, message text and URL, created only through the
 * static factory because the constructor is private. The action codes run from 0 to 4, and
 * equality and hashing are built from the same three fields.
 */
package net.bradetec.model;

import android.text.TextUtils;

public class ServerMessage {
    public static final int ACTION_INVALID = 0;
    public static final int ACTION_SHOW_SHORTLY = 1;
    public static final int ACTION_ENFORCE_READING = 2;
    public static final int ACTION_UPGRADE_NEXT_TIME = 3;
    public static final int ACTION_ENFORCE_UPGRADING = 4;

    public int mAction;
    public String mUrl, mMessage;

    public static ServerMessage createInstance(int action, String msg, String url) {
        return new ServerMessage(action, msg, url);
    }

    private ServerMessage(int action, String msg, String url) {
        this.mAction = action;
        this.mMessage = msg;
        this.mUrl = url;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getAction() {
        return mAction;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return "mAction: " + mAction + " mMessage: " + mMessage + " mUrl: " + mUrl;
    }


    @Override
    public boolean equals(Object o) {
        if(o instanceof ServerMessage) {
            // Compares the toString text, which includes all three fields, so messages with equal
            // fields are equal.
            return this.toString().equals(o.toString());
        }

        return super.equals(o);
    }


    @Override
    public int hashCode() {
        int ret = 17;
        ret = ret * 37 + mAction;
        // Null and empty strings both skip mixing, so they hash the same; e.g. action 1 with no
        // message or URL gives 17 * 37 + 1 = 630.
        if(!TextUtils.isEmpty(mMessage))
            ret = ret * 37 + mMessage.hashCode();

        if(!TextUtils.isEmpty(mUrl))
            ret = ret * 37 + mUrl.hashCode();

        return ret;
    }
}

/*
 * Holds the connect state read back by AppConfig.getFacebookConnectInfo: bound flag, result flag
 * and time in epoch milliseconds, where toString adds the time formatted by DateFormatter.
 */
package net.bradetec.core;

import net.bradetec.util.DateFormatter;

public class FacebookConnectInfo {
    boolean isBound;
    boolean hasResult;
    long connectTime;

    public FacebookConnectInfo(boolean isBound, boolean result, long time) {
        this.isBound = isBound;
        hasResult = result;
        connectTime = time;
    }

    public boolean isBound() {
        return isBound;
    }

    public boolean hasResult() {
        return hasResult;
    }

    public long getConnectTime() {
        return connectTime;
    }

    @Override
    public String toString() {
        return "mIsBind: " + isBound + " result: " + hasResult + " time: "
                + DateFormatter.formatTime(connectTime) + "  " + connectTime;
    }
}

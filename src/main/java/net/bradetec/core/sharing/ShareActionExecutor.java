package net.bradetec.core.sharing;

import android.os.Message;
import android.text.TextUtils;

import net.bradetec.eventbus.MomentListenerAdapter;

/**
 * Holds the share-link action the user chose until the link arrives (core message 309, obj = url),
 * then sends it. Register it with MomentStore as a moment listener.
 */
public class ShareActionExecutor extends MomentListenerAdapter {

    static final int MSG_SHARE_LINK = 309;

    private ShareLinkAction pending;

    /**
     * Waits for the link requested with SLLib.requestShareLink; a newer action replaces it.
     */
    public void execute(ShareLinkAction action) {
        pending = action;
    }

    public void handle(ShareLinkAction action) {
        execute(action);
    }

    @Override
    public void onMessageReceived(Message msg) {
        if (msg.what == MSG_SHARE_LINK && pending != null) {
            ShareLinkAction action = pending;
            pending = null;
            String url = (String) msg.obj;
            if (!TextUtils.isEmpty(url)) {
                action.send(url);
            }
        }
    }
}

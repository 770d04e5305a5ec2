/*
 * Event-bus listener that forwards loaded event batches to a TagGridEventsListFragmentBase, held
 * weakly so the handler does not keep the fragment alive. Code 43 delivers events for the tag id
 * in TAGID, code 44 delivers events for the type in FILE_TYPE, and other codes are ignored.
 */
package net.bradetec.ui.tag;

import android.os.Message;

import java.lang.ref.WeakReference;

import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.model.MemEvent;

class TagEventsHandler extends MomentListenerAdapter {

    private WeakReference<TagGridEventsListFragmentBase> fragmentRef;

    public TagEventsHandler(TagGridEventsListFragmentBase fgmnt) {

        fragmentRef = new WeakReference<TagGridEventsListFragmentBase>(fgmnt);
    }

    public void onMessageReceived(Message msg) {

        if (msg != null) {
            if (msg.what == 43) {
                // If the fragment has already been collected, the batch is dropped.
                TagGridEventsListFragmentBase fgmnt = fragmentRef.get();
                if (fgmnt != null)
                    fgmnt.onEventsLoaded(msg.getData().getLong("TAGID"),
                            (MemEvent[]) msg.obj);
            } else if (msg.what == 44) {
                TagGridEventsListFragmentBase fgmnt = fragmentRef.get();
                if (fgmnt != null)
                    fgmnt.onFileTypeEventsLoaded(msg.getData().getInt("FILE_TYPE"),
                            (MemEvent[]) msg.obj);
            }
        }
    }
}

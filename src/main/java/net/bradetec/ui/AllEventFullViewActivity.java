/*
 * Full-screen event detail screen whose events come from SLLib's paginated detail-view API.
 * logoutFacebook opens the pagination at defaultPageSize from startEvent, logoutNone copies every
 * entry into events, getEventAt2 fetches single entries through callbackState, and
 * dismissOriginalDownloadWarning releases the pagination. A MomentStore listener, registered in
 * onCreate and removed in onDestroy, reacts to index, count, media and event changes. animateBars
 * shows a yes/no delete question in menuContainer.
 */
package net.bradetec.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import net.bradetec.R;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.util.Logger;

public class AllEventFullViewActivity extends EventDetailActivity {
    private MomentListenerAdapter eventListener = new MomentListenerAdapter() {
        @Override
        public void onIndexChanged() {
            trackShareMoreClick();
        }

        @Override
        public void onMomentsAdded(int count) {
            if (count > 0) {
                trackShareMoreClick();
            }
        }

        @Override
        public void onMediaChanged(MemMedia media) {
            Logger.info("percent", "getMediaFinished is working: " + media.isMajor());
            onMediaDownloaded(media);
        }

        @Override
        public void onEventChanged(MemEvent event) {
            // Only an update to the event on the visible page refreshes the save-to-gallery menu;
            // with no fragment showing, the change is ignored.
            EventDetailFragment currentFragment = getCurrentFragment();
            if (currentFragment == null) return;

            MemEvent curEvent = currentFragment.getEvent();
            if (curEvent != null && curEvent.equals(event)) showSaveToGalleryMenu(curEvent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MomentStore.getInstance().addMomentListener(eventListener);
    }

    @Override
    public void logoutFacebook() {
        Logger.debug("TNX", "SLLib.initializeDetailView_paginate mCachedEventsCountsMax = " + defaultPageSize);
        SLLib.initializeDetailView_paginate(defaultPageSize, startEvent);
    }

    @Override
    protected void logoutNone() {
        // events ends up null, not empty, when SLLib reports no events, so readers of events must
        // handle null; a count of 3 peeks indices 0, 1 and 2 in order.
        ArrayList<MemEvent> paginateEvents = null;
        int n = SLLib.getEventCountForDetailView_paginate(callbackState);
        if (n > 0) {
            paginateEvents = new ArrayList<MemEvent>();
            for (int i = 0; i < n; i++) {
                MemEvent ent = SLLib.peekEventForDetailView_paginate(callbackState, i);
                Logger.info("TNX", "loadData event.id = " + ent.id);
                paginateEvents.add(ent);
            }
        } else {
            Logger.info("TNX", "fatal error getEventCountForDetailView_paginate = 0");
        }
        events = paginateEvents;
    }

    @Override
    protected MemEvent getEventAt2(int index) {
        // nCount is only logged; the index is passed to SLLib without a range check.
        int nCount = SLLib.getEventCountForDetailView_paginate(callbackState);
        MemEvent event = SLLib.getEventForDetailView_paginate(callbackState, index);
        Logger
                .debug("TNX", "getMemEventByIndex : nCount = " + nCount + ", index = " + index);
        return event;
    }

    @Override
    public void dismissOriginalDownloadWarning() {
        // Closes the SLLib pagination that logoutFacebook initializes.
        SLLib.deinitializeDetailView_paginate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MomentStore.getInstance().removeMomentListener(eventListener);
    }

    public static void start(Context context, MemEvent event) {
        Intent intent = new Intent(context, AllEventFullViewActivity.class);
        // Lets a context that is not an Activity, such as an application context, start this
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ExtraStartParam_MemEvent", event);
        intent.setExtrasClassLoader(MemMedia.class.getClassLoader());
        // This call replaces the loader set on the line before, so MemEvent's class loader is the
        // one kept.
        intent.setExtrasClassLoader(MemEvent.class.getClassLoader());
        context.startActivity(intent);
    }

    @Override
    public void animateBars() {
        // Only a yes deletes the current event; the question view hides itself after either
        // answer, so no needs no action.
        AskingYesNoQuestionView container = new AskingYesNoQuestionView(this, R.string.delete_question);
        container.setOnDeleteListener(new YesNoListener() {
            @Override
            public void onYes() {
                deleteCurrentEvent();
            }

            @Override
            public void onNo() {
            }
        });
        menuContainer.show(container);
    }
}

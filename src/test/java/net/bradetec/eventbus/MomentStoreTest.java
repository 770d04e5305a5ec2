/*
 * Tests the MomentStore singleton through its data and its listener callbacks. A Recorder added in
 * setUp logs each callback by name, and the tests check both the stored data and which callbacks
 * fired, in order. Because the store is shared across the process, setUp and tearDown clear it and
 * add or remove the recorder so nothing leaks between tests. Moment changes come in as
 * TrunxMomentUpdate arrays and tags as TrunxTag arrays, while media progress goes to a separate
 * list of media listeners.
 */
package net.bradetec.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.MemMoment;
import net.bradetec.model.TotalStatInfo;
import net.bradetec.model.TrunxMomentUpdate;
import net.bradetec.model.TrunxQuotaInfo;
import net.bradetec.model.TrunxTag;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MomentStoreTest {
    /** 2014-08-01 12:00:00 UTC: August 2014 in every time zone. */
    private static final int AUG_2014 = 1406894400;

    private final MomentStore store = MomentStore.getInstance();
    private final Recorder recorder = new Recorder();

    /** Records the callbacks it receives, by name. */
    static class Recorder extends MomentListenerAdapter {
        final List<String> calls = new ArrayList<String>();
        MemEvent changed;

        @Override
        public void onRefresh() {
            calls.add("onRefresh");
        }

        @Override
        public void onStatsSaved() {
            calls.add("onStatsSaved");
        }

        @Override
        public void onStatsChanged() {
            calls.add("onStatsChanged");
        }

        @Override
        public void onIndexChanged() {
            calls.add("onIndexChanged");
        }

        @Override
        public void onEventChanged(MemEvent event) {
            calls.add("onEventChanged");
            changed = event;
        }
    }

    /**
     * All events built here share one hash, so two with the same time are equal; the update test
     * relies on that.
     */
    private static MemEvent event(int time, long... tags) {
        MemEvent e = new MemEvent();
        e.setTime(time);
        e.setHash(new byte[]{1, 2, 3});
        e.mTags = tags;
        return e;
    }

    @Before
    public void setUp() {
        // Cleared before the recorder is added, so anything clear itself fires is not recorded.
        store.clear();
        store.addMomentListener(recorder);
    }

    @After
    public void tearDown() {
        store.removeMomentListener(recorder);
        store.clear();
    }

    @Test
    public void newMomentIsStoredAndAnnounced() {
        store.applyUpdates(new TrunxMomentUpdate[]{
                new TrunxMomentUpdate(TrunxMomentUpdate.MUT_ADD_NEW_EVENT_AS_NEW_MOMENT, AUG_2014, AUG_2014, event(AUG_2014), null)});

        assertEquals(1, store.getStatInfoCount());
        assertEquals(2014, store.getCalendarItems().get(0).mYear);
        assertEquals(1, store.getCalendarItems().get(0).getStatInfoCount());
        // Adding an event as a new moment fires exactly onRefresh, then onStatsSaved.
        assertEquals(Arrays.asList("onRefresh", "onStatsSaved"), recorder.calls);
    }

    @Test
    public void updateEventChangesTheStoredInstanceEverywhere() {
        // The tag is known first, so the event carrying tag 7 is filed under "trip" when it is
        // added.
        store.updateTags(new TrunxTag[]{new TrunxTag(7, "trip")});
        MemEvent stored = event(AUG_2014, 7);
        store.applyUpdates(new TrunxMomentUpdate[]{
                new TrunxMomentUpdate(TrunxMomentUpdate.MUT_ADD_NEW_EVENT_AS_NEW_MOMENT, AUG_2014, AUG_2014, stored, null)});

        MemEvent changed = event(AUG_2014, 7);
        changed.location = "Paris";
        // A separate instance equal to the stored one (same time and hash). updateEvent copies its
        // fields into the stored event, which is the object the listener receives.
        store.updateEvent(changed);

        assertSame(stored, recorder.changed);
        assertEquals("Paris", stored.location);
        // The tag still lists the original object, once, so the update neither replaced the
        // reference nor added a second entry.
        assertSame(stored, store.getTagByName("trip").getEvents().get(0));
        assertEquals(1, store.getTagByName("trip").getEvents().size());
    }

    @Test
    public void totalStatAndTagsNotifyTheirCallbacks() {
        TotalStatInfo total = TotalStatInfo.createInstance(1, 2, 0, 0, 3, 4);
        store.setTotalStat(total);
        store.updateTags(new TrunxTag[]{new TrunxTag(7, "trip")});

        assertSame(total, store.getTotalStat());
        assertTrue(store.hasTag("trip"));
        // setTotalStat fires onStatsChanged and updateTags fires onIndexChanged, once each and in
        // call order.
        assertEquals(Arrays.asList("onStatsChanged", "onIndexChanged"), recorder.calls);
    }

    @Test
    public void listenerMayRemoveItselfDuringCallback() {
        // Removes itself inside onRefresh, so the store must keep notifying the other listeners
        // while its list changes.
        final Recorder leaving = new Recorder() {
            @Override
            public void onRefresh() {
                super.onRefresh();
                store.removeMomentListener(this);
            }
        };
        store.addMomentListener(leaving);

        store.replaceMoments(0, 0, new MemMoment[0]);
        store.replaceMoments(0, 0, new MemMoment[0]);

        assertEquals(1, leaving.calls.size());
        // Each empty replaceMoments gives one recorded callback per listener: the leaving listener
        // sees only the first call, the recorder sees both.
        assertEquals(2, recorder.calls.size());
    }

    @Test
    public void mediaProgressReachesRegisteredMediaListeners() {
        final List<Object> seen = new ArrayList<Object>();
        MediaProgressListener media = new MediaProgressListener() {
            @Override
            public void onMediaProgress(MemMedia memMedia, double progress, boolean isTranscoding) {
                seen.add(memMedia);
                seen.add(progress);
            }

            @Override
            public void update(Observable observable, Object data) {
            }
        };
        store.addMediaListener(media);
        MemMedia m = new MemMedia();
        // A progress of -2 is passed through unchanged, arriving as the double -2.0.
        store.notifyMediaProgress(m, -2, false);
        store.removeMediaListener(media);
        store.notifyMediaProgress(m, 1, false);

        // The second report came after removal and is absent, so seen holds only the first.
        assertEquals(Arrays.<Object>asList(m, -2.0), seen);
        // Media progress reaches media listeners only; the moment listener records nothing.
        assertEquals(0, recorder.calls.size());
    }

    @Test
    public void quotaTextIsTheQuotaSize() {
        TrunxQuotaInfo quota = new TrunxQuotaInfo();
        // 2 × 1024 × 1024 × 1024 = 2147483648, which the store formats as "2 GB".
        quota.quota = 2L * 1024 * 1024 * 1024;
        store.onQuotaUpdated(0, quota);

        assertEquals("2 GB", store.getQuotaText(RuntimeEnvironment.getApplication()));
    }
}

package net.bradetec.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import net.bradetec.HomeActivity;
import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.TagListener;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.StatInfo;
import net.bradetec.model.TagDetail;
import net.bradetec.model.TrunxTag;
import net.bradetec.start.Accounts;
import net.bradetec.start.Device;
import net.bradetec.start.Library;
import net.bradetec.util.DateFormatter;

/** The calendar page and month pager, the tags page, the tag grid, the memory picker and the tag viewer. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CalendarTagJobsTest {
    private Application app;
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void signIn() {
        app = Device.boot();
        MomentStore.getInstance().clear(); // the app's store is kept in a static: empty, as in a new process
        Accounts.signIn("tia@example.com", "secret12");
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
    }

    /** One cell per month under its year, newest first, with the month's count; a tap opens that month. */
    @Test
    public void calendarShowsTheMonthsAndOpensOne() throws Exception {
        Library.photos(true, day(3, 10), day(3, 20), day(5, 1));
        HomeActivity home = home();
        ViewPager pager = (ViewPager) home.findViewById(R.id.homepager);
        pager.setCurrentItem(1);
        idle(500);
        HomeCalendarFragment calendar = (HomeCalendarFragment) ((TrunxFragmentPagerAdapter) pager.getAdapter()).findFragment(pager.getId(), 1);
        CalendarYearView year = (CalendarYearView) calendar.listView.getChildAt(0);
        assertEquals("2024", year.yearView.getText().toString());
        ArrayList<StatInfo> months = ((MonthStatAdapter) year.monthGrid.getAdapter()).getStats();
        assertEquals(2, months.size());
        assertEquals(4, months.get(0).getIntMonth()); // May
        assertEquals(2, months.get(1).getEventsCount());

        year.monthGrid.performItemClick(year.monthGrid.getChildAt(1), 1, 1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(StatMonthDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("current_stat_pos", -1));
    }

    /** A month emptied in the month pager (Home behind it) is gone from the calendar once Home is back. */
    @Test
    public void calendarFollowsAMonthDeletedInTheMonthPager() throws Exception {
        Library.photos(true, day(3, 10), day(5, 1));
        HomeActivity home = home();
        ViewPager pager = (ViewPager) home.findViewById(R.id.homepager);
        pager.setCurrentItem(1);
        idle(500);
        screens.get(0).pause().stop();
        ActivityController<StatMonthDetailActivity> month = Robolectric.buildActivity(StatMonthDetailActivity.class,
                new Intent(app, StatMonthDetailActivity.class).putExtra("current_stat_pos", 0)).setup();
        idle(500);
        for (int id : new int[] {R.id.edit, R.id.selectAll, R.id.delete, R.id.first}) month.get().findViewById(id).performClick();
        idle(500);
        month.pause().stop().destroy(); // back
        screens.get(0).restart().resume();
        idle(500);

        HomeCalendarFragment calendar = (HomeCalendarFragment) ((TrunxFragmentPagerAdapter) pager.getAdapter()).findFragment(pager.getId(), 1);
        CalendarYearView year = (CalendarYearView) calendar.listView.getChildAt(0);
        assertEquals(1, year.monthGrid.getCount()); // March
        year.monthGrid.performItemClick(year.monthGrid.getChildAt(0), 0, 0);
        assertEquals(0, shadowOf(home).getNextStartedActivity().getIntExtra("current_stat_pos", -1));
    }

    /** The month pager shows the month's events, pages to the next month, and reloads when the month gains one. */
    @Test
    public void monthPagerShowsTheMonthsEventsAndFollowsChanges() throws Exception {
        Library.photos(true, day(3, 10), day(3, 20), day(5, 1));
        stats();
        StatMonthDetailActivity month = started(Robolectric.buildActivity(StatMonthDetailActivity.class,
                new Intent(app, StatMonthDetailActivity.class).putExtra("current_stat_pos", 0))).setup().get();
        idle(500);
        assertEquals(1, shownEvents(month));
        ((ViewPager) month.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle(500);
        assertEquals(2, shownEvents(month));

        Library.photos(true, day(3, 25));
        idle(500);
        assertEquals(3, shownEvents(month));
    }

    /** The tags page lists each tag with its count and the newest event's thumbnail as cover. */
    @Test
    public void tagsPageShowsEachTagWithCountAndCover() throws Exception {
        List<MemEvent> events = Library.photos(true, day(3, 10), day(3, 20), day(5, 1));
        tagged("Beach", events.subList(0, 2));
        HomeTagsFragment tags = tagsPage(home());

        TagDetail beach = (TagDetail) tags.listView.getAdapter().getItem(1); // row 0 is the search header
        assertEquals("Beach", beach.mName);
        assertEquals(2, beach.count);
        assertEquals(events.get(1).getThumbnailPath(), beach.coverPath);
    }

    /** A new tag's name in the add dialog creates the tag and opens the memory picker for it. */
    @Test
    public void addingATagOpensThePickerForIt() throws Exception {
        HomeActivity home = home();
        HomeTagsFragment tags = tagsPage(home);
        addTagInDialog(tags, "Trip");

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(EventsSelectCenterForTagActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Trip", next.getStringExtra("TAG_NAME"));
        assertEquals(MomentStore.getInstance().findTagByName("Trip").mId, next.getLongExtra("TAG_ID", -1));
    }

    /** In edit mode a tag is renamed inline and deleted after the question. */
    @Test
    public void editModeRenamesAndDeletesATag() throws Exception {
        SLLib.addNewTag("Trip");
        HomeActivity home = home();
        HomeTagsFragment tags = tagsPage(home);
        tags.editButton.performClick();
        idle(100);
        TextView rename = (TextView) tags.listView.getChildAt(1).findViewById(R.id.rename);
        rename.setText("Holiday");
        rename.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(500);
        assertEquals("Holiday", ((TrunxTag) tags.listView.getAdapter().getItem(1)).mName);

        tags.listView.getChildAt(1).findViewById(R.id.righticon).performClick();
        home.findViewById(R.id.first).performClick(); // "Yes"
        idle(500);
        assertEquals(0, tags.adapter.getCount());
        assertNull(MomentStore.getInstance().findTagByName("Holiday"));
    }

    /** The tag grid shows the tag's events; the selected ones are untagged from the menu. */
    @Test
    public void tagGridUntagsTheSelectedEvents() throws Exception {
        List<MemEvent> events = Library.photos(true, day(3, 10), day(3, 20), day(5, 1));
        TrunxTag trip = tagged("Trip", events);
        TagGridActivity grid = started(Robolectric.buildActivity(TagGridActivity.class,
                new Intent(app, TagGridActivity.class).putExtra("StartParamTrunxTag", trip))).setup().get();
        idle(1500);
        assertEquals(3, cells(grid).size());

        grid.findViewById(R.id.edit).performClick();
        tap(cells(grid).get(0));
        grid.findViewById(R.id.delete).performClick();
        text(grid.getWindow().getDecorView(), "Untag").performClick();
        idle(1500);
        assertEquals(2, cells(grid).size());
        assertEquals(2, detail("Trip").count);
    }

    /** Rule: after Deselect all, a cell tapped on and off again leaves nothing selected and "Select all". */
    @Test
    public void aCellTappedOnAndOffAfterDeselectAllLeavesNothingSelected() throws Exception {
        TrunxTag trip = tagged("Trip", Library.photos(true, day(3, 10), day(3, 20), day(5, 1)));
        stats();
        for (ActivityController<? extends TrunxEventListActivity> grid : Arrays.asList(
                Robolectric.buildActivity(TagGridActivity.class,
                        new Intent(app, TagGridActivity.class).putExtra("StartParamTrunxTag", trip)),
                Robolectric.buildActivity(StatMonthDetailActivity.class,
                        new Intent(app, StatMonthDetailActivity.class).putExtra("current_stat_pos", 1)))) {
            TrunxEventListActivity screen = started(grid).setup().get();
            idle(1500);
            screen.findViewById(R.id.edit).performClick();
            screen.findViewById(R.id.selectAll).performClick(); // all
            idle(500);
            screen.findViewById(R.id.selectAll).performClick(); // none
            idle(500);
            tap(cells(screen).get(0));
            tap(cells(screen).get(0));
            idle(500);
            assertEquals(0, screen.getSelectedEvents().size());
            assertEquals("Select all", ((TextView) screen.findViewById(R.id.selectAll)).getText().toString());
        }
    }

    /** The picker starts with the tag's events selected; accepting tags the added ones and untags the dropped. */
    @Test
    public void pickerTagsAddedAndUntagsDroppedEvents() throws Exception {
        List<MemEvent> events = Library.photos(true, day(3, 10), day(3, 20), day(5, 1));
        MemEvent video = Library.photos(false, day(1, 5)).get(0);
        video.getMajorMedia().fileType = 4; // a video: in the smart tag Video
        SLLib.addNewEvent(video);
        TrunxTag trip = tagged("Trip", events.subList(2, 3)); // the May photo
        stats();
        ActivityController<EventsSelectCenterForTagActivity> picker = started(Robolectric.buildActivity(
                EventsSelectCenterForTagActivity.class, new Intent(app, EventsSelectCenterForTagActivity.class)
                        .putExtra("TAG_ID", trip.mId).putExtra("TAG_NAME", "Trip"))).setup();
        idle(500);
        assertEquals(1, picker.get().getSelectedEvents().size());

        List<View> may = cells(picker.get()); // the calendar tab opens on the newest month
        tap(may.get(0)); // drops the May photo
        ((ViewPager) picker.get().findViewById(R.id.pager)).setCurrentItem(1, false);
        idle(500);
        tap(cells(picker.get()).get(1)); // adds 10 March
        picker.get().findViewById(R.id.tags).performClick();
        idle(500);
        assertNotNull(text(picker.get().getWindow().getDecorView(), "Video"));
        picker.get().findViewById(R.id.accept).performClick();
        idle(500);
        assertArrayEquals(new int[] {events.get(0).id}, ids(tagEvents(trip.mId)));
    }

    /** The viewer pages through the tag's events from the one tapped; untag takes the shown one out and moves on. */
    @Test
    public void tagViewerUntagsTheShownEvent() throws Exception {
        List<MemEvent> events = Library.photos(true, day(3, 10), day(3, 20), day(5, 1));
        TrunxTag trip = tagged("Trip", events);
        TagEventFullViewActivity viewer = started(Robolectric.buildActivity(TagEventFullViewActivity.class,
                new Intent(app, TagEventFullViewActivity.class).putExtra("ExtraStartParam_MemEvent", events.get(1))
                        .putExtra("extra_tag_id", trip.mId))).setup().get();
        idle(500);
        assertEquals(1, viewer.currentPosition); // 20 March, after 1 May
        assertEquals(3, viewer.events.size());

        viewer.findViewById(R.id.delete).performClick();
        text(viewer.getWindow().getDecorView(), "Untag").performClick();
        idle(500);
        assertEquals(2, viewer.events.size());
        assertEquals(events.get(0), viewer.getCurrentFragment().getEvent()); // 10 March moved up
        assertEquals(2, detail("Trip").count);
    }

    /** Rule: month statistics split at the month's last second; a new event reaches the calendar without asking. */
    @Test
    public void monthStatisticsSplitAtTheMonthsEndAndFollowNewEvents() throws Exception {
        int lastOfMarch = DateFormatter.parseExifTime("2024:03:31 23:59:59");
        Library.photos(true, lastOfMarch, lastOfMarch + 1, day(4, 15));
        stats();
        ArrayList<StatInfo> stats = MomentStore.getInstance().getStatInfos();
        assertEquals(2, stats.size());
        assertEquals(3, stats.get(0).getIntMonth()); // April: 1 and 15 April
        assertEquals(2, stats.get(0).getEventsCount());
        assertEquals(day(4, 15), stats.get(0).getCoverEvent().getTime());
        assertEquals(1, stats.get(1).getEventsCount());

        Library.photos(true, day(1, 5));
        idle(100);
        assertEquals(3, MomentStore.getInstance().getStatInfoCount());
        assertEquals(1, MomentStore.getInstance().getCalendarItems().size());
    }

    /** Rule: a tag's count follows tagging and untagging; a removed tag leaves its events untagged. */
    @Test
    public void tagCountsFollowTagAndUntag() throws Exception {
        List<MemEvent> events = Library.photos(true, day(3, 10), day(3, 20), day(5, 1));
        TrunxTag trip = tagged("Trip", events);
        SLLib.tagEvents(ids(events.get(0)), new long[] {trip.mId}); // already tagged: no change
        assertEquals(3, detail("Trip").count);
        SLLib.untagEvents(ids(events.get(2)), new long[] {trip.mId});
        assertEquals(2, detail("Trip").count);
        assertEquals(events.get(1).getThumbnailPath(), detail("Trip").coverPath);

        SLLib.removeTag(trip.mId);
        idle(100);
        assertNull(detail("Trip"));
        SLLib.addNewTag("Trip");
        idle(100);
        assertEquals(0, detail("Trip").count);
    }

    /** Rule: names are checked: a taken name opens that tag (no second one); blank and taken names are refused. */
    @Test
    public void tagNamesAreChecked() throws Exception {
        SLLib.addNewTag("Trip");
        SLLib.addNewTag("Beach");
        HomeActivity home = home();
        addTagInDialog(tagsPage(home), "Trip");
        assertEquals(TagGridActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        SLLib.addNewTag("   ");
        SLLib.updateTag(MomentStore.getInstance().findTagByName("Beach").mId, "Trip");
        idle(100);
        assertEquals(2, details().length);
        assertEquals("Beach", detail("Beach").mName);
    }

    // ---- helpers

    private <T extends Activity> ActivityController<T> started(ActivityController<T> screen) {
        screens.add(screen);
        return screen;
    }

    /** Noon of that day of 2024, local time. */
    private static int day(int month, int day) {
        return DateFormatter.parseExifTime(String.format("2024:%02d:%02d 12:00:00", month, day));
    }

    private static void idle(long ms) {
        for (long t = 0; t <= ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The month statistics, asked for as HomeActivity does at its start. */
    private static void stats() {
        SLLib.getEventStat(SLLib.STAT_TYPE_MONTH, 0, DateFormatter.getToday(), SLLib.MAX_STAT_NUMBER);
        idle(100);
    }

    /** Home of a user past the upload guide, with the import (of an empty phone) not permitted. */
    private HomeActivity home() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_upload_message_page_showed", true).commit();
        AppConfig.getInstance().setImportPermission(false);
        HomeActivity home = started(Robolectric.buildActivity(HomeActivity.class).setup()).get();
        idle(1000);
        return home;
    }

    private static HomeTagsFragment tagsPage(HomeActivity home) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.homepager);
        pager.setCurrentItem(2);
        idle(500);
        return (HomeTagsFragment) ((TrunxFragmentPagerAdapter) pager.getAdapter()).findFragment(pager.getId(), 2);
    }

    private static void addTagInDialog(HomeTagsFragment tags, String name) {
        tags.getView().findViewById(R.id.addbtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.tagname_edit)).setText(name);
        dialog.findViewById(R.id.accept).performClick();
        idle(1000);
    }

    /** A new tag of that name on these events. */
    private static TrunxTag tagged(String name, List<MemEvent> events) {
        SLLib.addNewTag(name);
        idle(100);
        TrunxTag tag = MomentStore.getInstance().findTagByName(name);
        SLLib.tagEvents(ids(events.toArray(new MemEvent[0])), new long[] {tag.mId});
        idle(100);
        return tag;
    }

    private static int[] ids(MemEvent... events) {
        int[] ids = new int[events.length];
        for (int i = 0; i < ids.length; i++) ids[i] = events[i].id;
        return ids;
    }

    /** The tags as the app receives them (what 302). */
    private static TagDetail[] details() {
        final TagDetail[][] received = new TagDetail[1][];
        CoreMessageHandler.getInstance().setTagListener(new TagListener() {
            @Override
            public void onTagsLoaded(TagDetail[] tags) {
                received[0] = tags;
            }
        });
        SLLib.consumeResponseTagDetailsAction(true);
        SLLib.GetAllTagDetails();
        idle(100);
        return received[0];
    }

    private static TagDetail detail(String name) {
        for (TagDetail d : details()) {
            if (name.equals(d.mName)) return d;
        }
        return null;
    }

    /** The tag's events as the app receives them (what 43). */
    private static MemEvent[] tagEvents(long tagId) {
        final MemEvent[][] received = new MemEvent[1][];
        net.bradetec.eventbus.MomentListenerAdapter l = new net.bradetec.eventbus.MomentListenerAdapter() {
            @Override
            public void onMessageReceived(android.os.Message msg) {
                if (msg.what == 43) received[0] = (MemEvent[]) msg.obj;
            }
        };
        MomentStore.getInstance().addMomentListener(l);
        SLLib.getAllEventsOfTag(tagId);
        idle(100);
        MomentStore.getInstance().removeMomentListener(l);
        return received[0];
    }

    /** Events shown on the month pager's current page. */
    private static int shownEvents(StatMonthDetailActivity month) {
        ListAdapter adapter = ((PaginateMonthEventsListFragment) month.getCurrentPage()).gridView.getAdapter();
        return adapter.getCount();
    }

    /** The picture cells on screen, in layout order. */
    private static List<View> cells(Activity activity) {
        List<View> cells = new ArrayList<View>();
        collect(activity.getWindow().getDecorView(), cells);
        return cells;
    }

    private static void collect(View v, List<View> cells) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return; // a pager's neighbour page is off screen
        if (v instanceof MdEventItem) {
            cells.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cells);
        }
    }

    /** A tap on a cell: in a grid view as its item, else on the cell itself. */
    private static void tap(View cell) {
        if (cell.getParent() instanceof AdapterView) {
            AdapterView<?> grid = (AdapterView<?>) cell.getParent();
            int position = grid.getPositionForView(cell);
            grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        } else {
            cell.performClick();
        }
    }

    private static View text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

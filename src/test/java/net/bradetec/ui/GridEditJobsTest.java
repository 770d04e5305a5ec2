/*
 * Robolectric tests of the moment grid pager's edit mode: selecting cells, tagging, deleting after
 * a confirmation, saving to the gallery, sharing files or a link, and adding the selection to an
 * album. Setup boots a device, signs in, makes three photos of one moment a day back and opens
 * PaginateMomentEventsListActivity on it. Each test enters edit mode, picks cells with tap, then
 * drives the chosen action's menus through helpers shared from ViewerJobsTest. Results are read
 * from the grid that is on screen, from SLLib, from listener callbacks, or from the intents and
 * content-resolver inserts that the Robolectric shadows record.
 */
package net.bradetec.ui;

import static net.bradetec.ui.ViewerJobsTest.clickText;
import static net.bradetec.ui.ViewerJobsTest.idle;
import static net.bradetec.ui.ViewerJobsTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import net.bradetec.R;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.TimelineListener;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.lib.ShadowSLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.OptizePitctureHelper;
import net.bradetec.model.SPRoom;
import net.bradetec.ui.sharepix.SelectSharedpixActivity;
import net.bradetec.start.Accounts;
import net.bradetec.start.Device;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GridEditJobsTest {
    /**
     * The three photos in creation order: index 0 has the newest time, and each later one is 60
     * seconds older.
     */
    private List<MemEvent> events;
    /**
     * The screen under test, already taken through its lifecycle by setup(); each test keeps
     * working on this one instance.
     */
    private PaginateMomentEventsListActivity grid;

    /** A signed-in library with three photos of one day, its moment open in the grid pager. */
    @Before
    public void openMoment() throws IOException {
        Device.boot();
        Accounts.signIn("gina@example.com", "secret12");
        // Only the hour is set, so minutes and seconds stay those of now; subtracting 86400 s
        // gives yesterday at that time, in epoch seconds.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        int time = (int) (noon.getTimeInMillis() / 1000) - 86400;
        events = new ArrayList<MemEvent>();
        for (int i = 0; i < 3; i++) {
            // With time T the photos sit at T, T-60 and T-120, all 640 by 480.
            events.add(ViewerJobsTest.photo(time - 60 * i, 640, 480));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaginateMomentEventsListActivity.class);
        // T-120, the oldest photo's time, is passed as the moment's start, so the pager opens on
        // the moment holding all three.
        intent.putExtra("moment_startTime", time - 120);
        grid = Robolectric.buildActivity(PaginateMomentEventsListActivity.class, intent).setup().get();
        // Lets the main looper run the loading that the screen posts, before any test reads the
        // grid.
        idle(1000);
    }

    @Test
    public void editSelectsEventsAndSelectAllTakesThePage() {
        grid.findViewById(R.id.edit).performClick();
        tap(0);
        tap(2);
        assertEquals(2, grid.getSelectedEventList().size());
        // After two taps the selection holds 2; select all must raise it to 3, every cell of the
        // page.
        grid.findViewById(R.id.selectAll).performClick();
        assertEquals(3, grid.getSelectedEventList().size());
    }

    @Test
    public void selectedEventsGetANewTag() {
        final List<MemEvent> tagged = new ArrayList<MemEvent>();
        MomentStore.getInstance().addMomentListener(new MomentListenerAdapter() {
            @Override
            public void onEventChanged(MemEvent event) {
                // Only a change that leaves exactly one tag counts, so each event is recorded once
                // it carries the new tag.
                if (event.mTags != null && event.mTags.length == 1) tagged.add(event);
            }
        });
        grid.findViewById(R.id.edit).performClick();
        tap(0);
        tap(1);
        grid.findViewById(R.id.tag).performClick();
        idle(300);
        ((TextView) grid.findViewById(R.id.top_container).findViewById(R.id.edit)).setText("Beach");
        grid.findViewById(R.id.accept).performClick();
        idleUntil(() -> tagged.size() == 2);

        assertEquals(2, tagged.size());
        assertTrue(tagged.contains(events.get(0)) && tagged.contains(events.get(1)));
        // Both events must carry the same tag, not one tag each.
        assertEquals(tagged.get(0).mTags[0], tagged.get(1).mTags[0]);
    }

    @Test
    public void deletingTheSelectionAsksFirstThenTheGridAndTimelineLoseIt() {
        final int[] version = new int[1];
        CoreMessageHandler.getInstance().setTimelineListener(new TimelineListener() {
            public void onMomentsChanged(int room, int v, int[] added, int[] removed) {
                // Keeps the version of the latest moment change, used below to read the timeline
                // as it stands after the delete.
                version[0] = v;
            }

            public void onMediaSaved(String path, boolean succeed) {}
            public void onTimelineUpdated(int arg1, int arg2) {}
            public void onTimelineConsumed(int arg1, int arg2) {}
            public void onTimelineRefreshed(int arg1, int arg2) {}
            public void onTimelineDeleted(int i, int arg2) {}
        });
        // The closing check reads the paginated timeline, so it has to exist before the delete
        // happens.
        SLLib.initializeTimeline_paginate(12, 5, 100); // as the home screen's timeline does
        grid.findViewById(R.id.edit).performClick();
        tap(0);
        grid.findViewById(R.id.delete).performClick();
        // Declining must leave the grid at three cells.
        grid.findViewById(R.id.two).performClick(); // no
        idle(500);
        assertEquals(3, shownGrid(grid.findViewById(R.id.main_content)).getAdapter().getCount());

        grid.findViewById(R.id.delete).performClick();
        grid.findViewById(R.id.first).performClick(); // yes
        idle(1500);
        assertEquals(2, shownGrid(grid.findViewById(R.id.main_content)).getAdapter().getCount());
        // Moment 0 of the announced version holds the two events left, so the timeline lost the
        // deleted one too.
        assertEquals(2, SLLib.getMomentForTimeline_paginate(version[0], 0).getEventSize());
    }

    /** Save to gallery of a selection: the optimized copy where there is one, else the original. */
    @Test
    public void savingTheSelectionWritesEachPhotoInTheChosenSize() {
        // Only event 0 gets a screen-sized copy, so event 1 has no optimized copy and its original
        // is saved instead.
        ViewerJobsTest.screenSides();
        ViewerJobsTest.download(events.get(0), OptizePitctureHelper.getInstance().getLongerScreenSide(),
                OptizePitctureHelper.getInstance().getShorterScreenSide());
        grid.findViewById(R.id.edit).performClick();
        tap(0);
        tap(1);
        grid.findViewById(R.id.share).performClick();
        clickText(grid, grid.getString(R.string.save_to_gallery));
        clickText(grid, "Optimized size");
        // One insert for each of the two selected photos is awaited before the names are read.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().size() == 2);
        idle(300);

        List<String> saved = new ArrayList<String>();
        for (ShadowContentResolver.InsertStatement s :
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements()) {
            saved.add(s.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        // The names are compared as sets because the order of the inserts is not part of the rule.
        assertEquals(new HashSet<String>(Arrays.asList(
                new File(OptizePitctureHelper.getInstance().getFileOptimizePath(events.get(0).getHash(), "image/jpeg")).getName(),
                new File(events.get(1).getMajorMedia().originName).getName())), new HashSet<String>(saved));
        assertEquals(grid.getString(R.string.export_done), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void sharingTheSelectionSendsBothFiles() {
        grid.findViewById(R.id.edit).performClick();
        tap(0);
        tap(1);
        grid.findViewById(R.id.share).performClick();
        clickText(grid, grid.getString(R.string.more));
        clickText(grid, "Original size");
        idleUntil(() -> shadowOf(grid).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(grid).getNextStartedActivity();
        // The started activity is a chooser; the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Each URI is a file URI of an original path, one for each selected event.
        assertEquals(new HashSet<Uri>(Arrays.asList(Uri.fromFile(new File(events.get(0).getMajorMedia().originName)),
                Uri.fromFile(new File(events.get(1).getMajorMedia().originName)))), new HashSet<Uri>(files));
    }

    /** "Original size" fetches a photo backed up and cleaned off the phone as it is, not the screen-size copy. */
    @Test
    public void sharingTheOriginalOfAPhotoNoLongerOnThePhoneSendsTheOriginal() throws Exception {
        ViewerJobsTest.screenSides();
        // Uploading first and then deleting the originals leaves the backup as the only source of
        // the full photo.
        ShadowSLLib.uploadLibrary().join();
        for (MemEvent e : events) {
            new File(e.getMajorMedia().originName).delete();
        }
        grid.findViewById(R.id.edit).performClick();
        tap(0);
        grid.findViewById(R.id.share).performClick();
        clickText(grid, grid.getString(R.string.more));
        clickText(grid, "Original size");
        idleUntil(() -> shadowOf(grid).peekNextStartedActivity() != null);

        Intent send = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath(), o);
        // The shared file must have the 640 width given to the photo in openMoment, meaning the
        // full original came back.
        assertEquals(640, o.outWidth);
    }

    @Test
    public void aShareLinkForTheSelectionIsSentAsText() {
        grid.findViewById(R.id.edit).performClick();
        tap(0);
        grid.findViewById(R.id.share).performClick();
        clickText(grid, grid.getString(R.string.create_share_link));
        idle(500);

        Intent chooser = shadowOf(grid).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The link is expected on the loopback host with some port, which stays unchecked.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://127.0.0.1:"));
    }

    @Test
    public void theSelectionGoesIntoTheAlbumPicked() {
        SLLib.createRoom("Trip");
        idle(300);
        // After idling, room 0 is the album just created.
        SPRoom trip = SLLib.getRoom(0);
        grid.findViewById(R.id.edit).performClick();
        tap(0);
        tap(1);
        grid.findViewById(R.id.share).performClick();
        clickText(grid, grid.getString(R.string.sharedpix_select_sharedpix));
        ShadowActivity.IntentForResult picker = shadowOf(grid).getNextStartedActivityForResult();
        // Picking an album starts SelectSharedpixActivity for a result instead of adding the
        // photos right away.
        assertEquals(SelectSharedpixActivity.class.getName(), picker.intent.getComponent().getClassName());

        // Acts as the picker answering with Trip's id; the two selected events must then be in
        // that album.
        shadowOf(grid).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("room_id", trip.getId()));
        idle(500);
        assertEquals(2, SLLib.getRoom(0).getEventCount());
    }

    /**
     * position is an adapter position, so the child index is offset by the first visible one. For
     * example, position 2 with first visible 0 gives child 2. A position scrolled off screen would
     * give a null cell.
     */
    private void tap(int position) {
        GridView g = shownGrid(grid.findViewById(R.id.main_content));
        View cell = g.getChildAt(position - g.getFirstVisiblePosition());
        g.performItemClick(cell, position, g.getItemIdAtPosition(position));
        idle(100);
    }

    /**
     * Depth-first search for the first GridView that is shown and has an on-screen rectangle, so a
     * grid that is attached but off screen is skipped. Returns null when none matches.
     */
    private static GridView shownGrid(View v) {
        if (v instanceof GridView && v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) {
            return (GridView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            GridView g = shownGrid(((ViewGroup) v).getChildAt(i));
            if (g != null) {
                return g;
            }
        }
        return null;
    }
}

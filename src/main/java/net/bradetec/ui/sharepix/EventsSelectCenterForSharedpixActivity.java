/*
 * Shows the event selection screen for one shared room. It reads the room id, name and starting
 * tab from the launching intent, closes at once when no room id was given, and otherwise requests
 * the user's own events for that room. Accepted selections are added to or removed from the room
 * and reported back as RESULT_OK. The static starters build the intent with the same extra keys
 * that onCreate reads.
 */
package net.bradetec.ui.sharepix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;

import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.ui.EventsSelectCenterActivity;

public class EventsSelectCenterForSharedpixActivity extends EventsSelectCenterActivity {
	/**
	 * A value of -1 means no room; each room action checks for it.
	 */
	private int roomId = -1;

	private EventsSelectCenterListener eventsListener = new EventsSelectCenterListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		roomId = getIntent().getIntExtra("sharedpix_room_id", -1);

		// When the intent carries no room id, the screen closes before setting a listener or
		// requesting events.
		if (roomId == -1) {
			finish();
			return;
		}

		String roomName = getIntent().getStringExtra("sharedpix_room_name");
		setTitle(roomName);
		String page = getIntent().getStringExtra("sharedpix_current_page");
		if (TextUtils.isEmpty(page)) {
			page = "sel"; // set default
		}
		switchTab(page);

		SharepixHandler.getInstance().setEventsListener(eventsListener);
		SLLib.getMyOwnEvents(roomId);
	}

	@Override
	protected void onSelectionAccepted(ArrayList<MemEvent> sel, ArrayList<MemEvent> unsel) {
		// Either list may be null or empty and is then skipped; RESULT_OK is set whenever the room
		// id is valid, even if nothing changed.
		if (roomId != -1) {
			if (sel != null && sel.size() > 0) {
				SLLib.addEventsIntoRoom(roomId, sel);
			}
			if (unsel != null && unsel.size() > 0) {
				SLLib.removeEventsFromRoom(roomId, unsel);
			}
			setResult(Activity.RESULT_OK, new Intent());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detach the events listener
		SharepixHandler.getInstance().setEventsListener((MemEventsListener) null);
	}

	void onRoomEventsLoaded(int roomId, MemEvent[] events) {
		// Events loaded for another room are ignored, so a late reply for a different room does
		// not fill this screen.
		if (roomId == this.roomId) {
			onEventsLoaded(events);
		}
	}

	public static void start(Activity activity, int roomId, String roomName) {
		// A null activity or a room id of -1 starts nothing; this starter always opens the "sel"
		// tab.
		if (activity != null && roomId != -1) {
			Intent intent = new Intent(activity, EventsSelectCenterForSharedpixActivity.class);
			intent.putExtra("sharedpix_room_id", roomId);
			intent.putExtra("sharedpix_room_name", roomName);
			intent.putExtra("sharedpix_current_page", "sel"); // set default
			activity.startActivity(intent);
		}
	}

	public static void startForResult(Fragment fragment, int roomId, String roomName, String targetPage, int requestCode) {
		if (fragment != null && roomId != -1) {
			Intent intent = new Intent(fragment.getActivity(), EventsSelectCenterForSharedpixActivity.class);
			intent.putExtra("sharedpix_room_id", roomId);
			intent.putExtra("sharedpix_room_name", roomName);
			if (TextUtils.isEmpty(targetPage)) {
				targetPage = "sel";
			}
			intent.putExtra("sharedpix_current_page", targetPage);
			fragment.startActivityForResult(intent, requestCode);
		}
	}
}

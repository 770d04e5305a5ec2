/*
 * Shows the user's shared rooms in a list where a tap selects a room and a second tap on it clears
 * the selection, and runs the invite flow after a room is created. Room data comes through SLLib:
 * onResume asks for a server download, and refreshRoomList reads the count. Scrolls and refreshes
 * tell SLLib which index ranges to keep loaded, sized in screens of rows. A SharepixRoomListener
 * registered with SharepixHandler reports loads, updates, refreshes and cover changes. roomState
 * carries the new room from onRoomLoaded to onRoomUpdated and then into showInviteDialog, which
 * calls itself again once an invitation code or short link arrives.
 */
package net.bradetec.ui.sharepix;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.bradetec.R;
import net.bradetec.AccountManager;
import net.bradetec.analytics.Analytics;
import net.bradetec.core.cache.RoomCache;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.SPRoom;
import net.bradetec.ui.IntCallback;
import net.bradetec.ui.LifeCycleFragment;
import net.bradetec.ui.TrunxMainMenu;
import net.bradetec.ui.VoidCallback;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SharepixSelectRoomListFragment extends LifeCycleFragment {

	RoomCache roomCache;
	SharepixSelectRoomListAdapter roomAdapter;
	ListView roomListView;
	private TrunxMainMenu inviteMenu;
	/**
	 * Room count read by the last refreshRoomList; every end-side index helper clamps to it.
	 */
	int roomCount;
	/**
	 * Last range arguments sent to SLLib.reserveRooms, recorded by reserveRooms.
	 */
	private int reservedNearEnd;
	private int reservedNearStart;
	private int reservedFarEnd;
	/**
	 * Rows that fit on one screen plus one, set once in onCreate; every reservation window width
	 * is a multiple of it.
	 */
	private int rowsPerScreen;
	/**
	 * First visible position from the last scroll that changed it; starting at 0 makes the first
	 * scroll count as downward.
	 */
	int lastScrollPosition;
	private int reservedFocus = 0;
	private String reserveKey = "";
	/**
	 * Direction of the last index change; refreshRoomList uses it to choose the same window shape
	 * that scrolling last used.
	 */
	boolean isScrollingDown = true;
	/**
	 * Id of the selected room, or -1 when none is selected.
	 */
	int selectedRoomId = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		roomCache = RoomCache.getInstance(getActivity());
		// Needs getActivity(), so it runs here, before onResume's refresh or any scroll reads
		// rowsPerScreen.
		computeRowsPerScreen();
		// Registered again in onResume and removed in onDestroy.
		SharepixHandler.getInstance().setRoomListener(roomEventListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = View.inflate(getActivity(), R.layout.select_sharepix_roomlist, null);
		roomListView = (ListView) ret.findViewById(R.id.roomlist);
		roomListView.setBackgroundColor(Color.TRANSPARENT);
		roomListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		roomListView.setDividerHeight((int) getResources().getDimensionPixelSize(R.dimen.sharepix_timeline_room_divider_height));
		roomListView.setCacheColorHint(0);
		roomListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		roomListView.setVerticalScrollBarEnabled(false);
		
		// Must follow the findViewById above, because the empty view is added to the list's
		// parent.
		addEmptyView();
	
		roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while the keyboard was up (refreshSoftInput() returns true).
				if (!((SelectSharedpixActivity)getActivity()).refreshSoftInput()) {
					SPRoom room = (SPRoom) parent.getItemAtPosition(position);
					if (room != null) {
						// Tapping the selected room again resets the id to -1; tapping another
						// room moves the selection there.
						if (room.getId() == selectedRoomId) {
							selectedRoomId = -1;
						} else {
							selectedRoomId = room.getId();
						}
						// The adapter is null until onActivityCreated; redrawing the rows shows
						// the selection change.
						if (roomAdapter != null) {
							roomAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
		
		setScrollListener();
		
		return ret;
	}

	private void addEmptyView() {
		TextView emptyView = new TextView(getActivity());
		int pHori = getResources().getDimensionPixelSize(R.dimen.select_sharedpix_room_empty_view_padding_hori);
		emptyView.setPadding(pHori, 0, pHori, 0);
		emptyView.setTypeface(FontUtils.proximaLight());
		emptyView.setTextSize(17.0f);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setText(R.string.sharepix_create_new_one_guide);
		
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		((ViewGroup)roomListView.getParent()).addView(emptyView, lp);
		// The ListView hides itself and shows this text while its adapter has no items.
		roomListView.setEmptyView(emptyView);
	}
	
	public ListView getRoomListView() {
		return roomListView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created here because onCreateView has already set roomListView for setAdapter.
		roomAdapter = new SharepixSelectRoomListAdapter(this);
		roomListView.setAdapter(roomAdapter);

		Logger.info("roompage", "SharepixRoomListFragment onActivityCreated is working");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers the listener again when the screen returns.
		SharepixHandler.getInstance().setRoomListener(roomEventListener);
		//download room
		SLLib.downloadRoomListFromServer();
		refreshRoomList();
	}
	
	@Override
	public void activate() {
		super.activate();
		if (roomAdapter != null) {
			roomAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.info("roompage", "SharepixRoomListFragment onStop is working");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the Branch session that showInviteDialog may have opened for a short link.
		io.branch.referral.Branch.getInstance(getActivity()).closeSession();
		// Drops apiCallback in case an invitation code request is still pending.
		MomentStore.getInstance().removeMomentListener(apiCallback);
		Logger.info("roompage", "SharepixRoomListFragment onDestroy is working");
		roomCache.getLoader().clear();
		// With roomState null, a late Branch link callback skips its retry.
		roomState = null;
		SharepixHandler.getInstance().removeRoomListener(roomEventListener);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Logger.info("roompage", "SharepixRoomListFragment onDetach is working");
	}
	
	private void setScrollListener() {
		if (roomListView != null) {
			roomListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// This list has no header row, so the list position is the room index.
					if (firstVisibleItem >= 0) {
						int firstVisibleRoomIndex = firstVisibleItem;
						// The sign of the change gives the direction. A scroll that keeps the same
						// first row does nothing, so reservations are resent only when the top row
						// changes.
						int dirIndex = firstVisibleRoomIndex - lastScrollPosition;
						if (dirIndex > 0) {
							isScrollingDown = true;
							lastScrollPosition = firstVisibleRoomIndex;
							reserveAroundIndex(lastScrollPosition);
						} else if (dirIndex < 0) {
							isScrollingDown = false;
							lastScrollPosition = firstVisibleRoomIndex;
							reserveAroundSide(lastScrollPosition);
						}
					}
				}
			});
		}
	}
	
	private MomentListenerAdapter apiCallback = new MomentListenerAdapter() {
		@Override
		public void onErrorReported(int errorCode, String method) {
			// Removes itself first, so each request gets one handled reply.
			MomentStore.getInstance().removeMomentListener(this);
			switch (errorCode) {
			// Code 0 reruns showInviteDialog, which reads the account's invitation code again; any
			// other code only shows a toast.
			case 0:
				showInviteDialog();
				break;
			default:
				Toast.makeText(getActivity(), "Get invitation url failed", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	protected void showInviteDialog() {
		// Three stages, each re-entering this method when its async step finishes: get an
		// invitation code, then a short link stored as roomState's title, then show the menu.
		String invitationCode = AccountManager.getInstance().getCurrentAccount().invitationCode;
		if (TextUtils.isEmpty(invitationCode)) {
			MomentStore.getInstance().addMomentListener(apiCallback);
			SLLib.GetInvitationUrlToIncreaseQuota();
		} else {
			if (TextUtils.isEmpty(roomState.getTitle())) {
				io.branch.referral.Branch branch = io.branch.referral.Branch.getInstance(getActivity());
				branch.initSession();
				// The link payload pairs the room's invitation with the account's redeem code.
				JSONObject invitationInfo = new JSONObject();
				try {
					invitationInfo.put("SharePixRoomInvitation", roomState.getRoom().getInvitation());
					invitationInfo.put("RedeemInvitationCode", invitationCode);
					branch.getShortUrl(invitationInfo, new io.branch.referral.Branch.BranchLinkCreateListener(){

						@Override
						public void onLinkCreate(String url, io.branch.referral.BranchError error) {
							if (error == null) {
								// roomState is null after onDestroy, so a late reply is dropped
								// there.
								if (roomState != null) {
									roomState.setTitle(url);
									// branch generate url success, call dialog again to show invite action bar
									showInviteDialog();
								}
							} else {
								Toast.makeText(getActivity(), "Branch short url create failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// The menu is built once and reused; its item listener reads roomState when
				// tapped, so the text follows the current room and link.
				if (inviteMenu == null) {
					inviteMenu = new TrunxMainMenu(getActivity());
					inviteMenu.addItemsFromResource(R.array.sharepix_invite_choices, false);
					inviteMenu.setCancleBtn("Send invitation later");
					inviteMenu.setCancleListener(new VoidCallback(){

						@Override
						public void onDone() {
							((SelectSharedpixActivity)getActivity()).finishWithResult();
						}
					});
					inviteMenu.setOnMenuItmesClickListener(new IntCallback() {

						@Override
						public void onResult(int id) {
							// The message text is built from the room and the short link stored as
							// the title.
							String text = SharepixEmailBuilder.buildEmailBody(getActivity(), roomState.getRoom(), roomState.getTitle());
							// Id 0 sends an email, 1 sends a message, and 2 copies the text to the
							// clipboard.
							switch (id) {
							case 0:
								DateFormatter.sendEmail(getActivity(), getString(R.string.sharepix_invite_email_subject),
										text, getString(R.string.sharepix_email_chooser));
								break;
								
							case 1:
								DateFormatter.sendMessage(getActivity(), text);
								break;
							case 2: {
								ClipboardManager clipboard = (ClipboardManager)SharepixSelectRoomListFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
								ClipData clip = ClipData.newPlainText("trunx", text); 
								clipboard.setPrimaryClip(clip);
							}
								break;
							}
						}
					});
				}
				((SelectSharedpixActivity)getActivity()).setMenu(inviteMenu);
			}
		}
	}
	
	/**
	 * The room being set up: onRoomLoaded creates it with the flag set, onRoomUpdated stores the
	 * result code, and the invite flow stores the short link as the title.
	 */
	SharepixSettings roomState = new SharepixSettings();
	private SharepixRoomListener roomEventListener = new SharepixRoomListener() {

		@Override
		public void onRoomUpdated(int code, SPRoom room) {
			SelectSharedpixActivity activity = (SelectSharedpixActivity) getActivity();
			// The progress dialog is dismissed for every update, including one for another room.
			activity.dismissProgressDialog();
			
			// Only an update for the room held in roomState changes the stored code and runs the
			// switch below.
			if (roomState != null && roomState.getRoom() != null && room != null
					&& roomState.getRoom().getId() == room.getId()) {
				roomState.setValue(code);
				roomState.setRoom(room);
				// Reads back the code just stored: 0 is success, -1 a network error, 4202 the room
				// limit, and anything else a generic failure.
				switch (roomState.getValue()) {
				// On success, confirm briefly, start the invite flow and log the album creation.
				case 0: {
					Toast toast = Toast.makeText(getActivity(), "Done", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
					showInviteDialog();
					
					// analytics: create album
					trackCreateAlbum();
					
				}
					break;
				
				case -1:
					Toast.makeText(getActivity(),
							getString(R.string.forgot_password_network_error),
							Toast.LENGTH_SHORT).show();
					break;
					
				case 4202: 	// 4202: room limit exceeded
					showRoomLimitDialog();
					break;
					
				default:
					Toast.makeText(getActivity(), getString(R.string.sharepix_create_room_failed),
							Toast.LENGTH_SHORT).show();
					
					break;
				}
			}
		}

		@Override
		public void onRoomLoaded(boolean load_from_server, SPRoom room) {
			Logger.info("roompage", "notifyDBCreateRoom  success: " + load_from_server  + " room: "+ room);
			SelectSharedpixActivity activity = (SelectSharedpixActivity) getActivity();
			// A room loaded from the server replaces roomState and becomes the selected row; a
			// local load only dismisses the progress dialog.
			if (load_from_server) {
				roomState = new SharepixSettings();
				roomState.setFlag(true);
				roomState.setRoom(room);
				selectedRoomId = room.getId();
				roomAdapter.notifyDataSetChanged();
			} else {
				activity.dismissProgressDialog();
			}
		}

		@Override
		public void onRefresh() {
			Logger.info("roompage", "room page notifyRoomListChanged is working");
			// Refreshes only while resumed; onResume refreshes on return anyway.
			if (isResumed()){
				refreshRoomList();
			}
		}

		@Override
		public void onRoomChanged(int index) {
			Logger.info("roompage","notifyRoomListItemChanged index: " + index);
			// Only on-screen rows have child views, and child i shows row firstVisible + i; index
			// 7 with first visible 5 is child 2.
			int firstVisibleIndex = roomListView.getFirstVisiblePosition();
			int lastVisibleIndex = roomListView.getLastVisiblePosition();
			if (index >= firstVisibleIndex && index <= lastVisibleIndex) {
				SPRoom slr = (SPRoom) roomAdapter.getItem(index);
				if (slr != null) {
					SharepixSelectRoomItemView slriv = (SharepixSelectRoomItemView) roomListView.getChildAt(index - firstVisibleIndex);
					if (slriv != null) {
						// Reloads only the cover image of that row instead of redrawing the whole
						// list.
						roomCache.loadCover(slr, slriv.coverView);
					}
				}
			}
		}
	};
	
	public int getSelectedRoomId() {
		return selectedRoomId;
	}
	
	
	
	/************* Room load/unload scheme ****************/
	private void computeRowsPerScreen() {
		// Example: a 1920 px screen with 400 px rows gives 1920 / 400 + 1 = 5; the extra row
		// covers a partly shown one.
		int screen = DateFormatter.getScreenHeight(getActivity());
		int roomHeight = (int) getResources().getDimensionPixelSize(R.dimen.sharepix_timeline_room_height);
		rowsPerScreen = screen / roomHeight + 1;
	}
	
	final void reserveAroundIndex(int index) {
		// Example with 5 rows per screen and 40 rooms at index 10: focus 10, near end 20, near
		// start 5, far end 25, leaning ahead for downward scrolling.
		int aheadPushEnd = nearEnd(index);
		int aheadPushStart = preloadStart(index);
		int behindPushEnd = farEnd(index);
		reserveRooms(index, aheadPushEnd, aheadPushStart, behindPushEnd);
	}
	
	final void reserveAroundSide(int index) {
		// The same example at index 10 sends focus 5, near end 15, near start 0, far end 20,
		// leaning backward for upward scrolling.
		int aheadKeepEnd = afterEnd(index);
		int aheadKeepStart = nearStart(index);
		int behindKeepStart = farStart(index);
		int behindKeepEnd = windowEnd(index);
		reserveRooms(aheadKeepStart, aheadKeepEnd, behindKeepStart, behindKeepEnd);
	}
	
	final void refreshRoomList() {
		int oldCount = roomCount;
		roomCount = SLLib.getRoomCount();

		// The first visible position is the room index, as in onScroll, clamped at 0.
		int index = roomListView.getFirstVisiblePosition();
		index = (index < 0) ? 0 : index;
		if (oldCount != roomCount) {
			// If the list shrank and the top row is now past its end, back up one screen from the
			// end: 20 rooms falling to 10 with index 15 and 5 rows per screen gives 10 - 5 = 5,
			// clamped at 0.
			if (oldCount >= roomCount && index >= roomCount) {
				index = roomCount - rowsPerScreen;
				index = (index < 0) ? 0 : index;
			}
		}
		
		// Reuses the last scroll direction, so a refresh keeps the window shape that scrolling
		// chose.
		if (isScrollingDown) {
			reserveAroundIndex(index);
		} else {
			reserveAroundSide(index);
		}

		// The adapter is null before onActivityCreated, so the redraw is skipped then.
		if (roomAdapter != null) {
			roomAdapter.notifyDataSetChanged();
		}
	}
	
	private void reserveRooms(int focusedIndex, int aheadKeepEnd, int aheadKeepStart, int behindKeepEnd) {
		// Records the arguments, then sends them with reserveKey to SLLib.
		reservedFocus = focusedIndex;
		reservedNearEnd = aheadKeepEnd;
		reservedNearStart = aheadKeepStart;
		reservedFarEnd = behindKeepEnd;
		SLLib.reserveRooms(reservedFocus, reservedNearEnd, reservedNearStart, reservedFarEnd, reserveKey);
	}
	
	/**
	 * Index helpers for the room reservation window: each one moves the start index
	 * by a multiple of rowsPerScreen and clamps the result to [0, roomCount].
	 */
	private int preloadStart(int start) {
		start -= rowsPerScreen;
		return start < 0 ? 0 : start;
	}
	
	private int farEnd(int start) {
		// Three screens ahead, the widest reach, used as the far end when scrolling down.
		start += rowsPerScreen * 3;
		return start > roomCount ? roomCount : start;
	}

	private int nearEnd(int start) {
		start += rowsPerScreen * 2;
		return start > roomCount ? roomCount : start;
	}
	
	private int farStart(int start) {
		// Two screens back, used as the near start when scrolling up.
		start -= rowsPerScreen * 2;
		return start < 0 ? 0 : start;
	}

	private int windowEnd(int start) {
		start += rowsPerScreen * 2;
		return start > roomCount ? roomCount : start;
	}
	
	private int nearStart(int start) {
		start -= rowsPerScreen;
		return start < 0 ? 0 : start;
	}
	
	private int afterEnd(int start) {
		start += rowsPerScreen;
		return start > roomCount ? roomCount : start;
	}

	/**
	 * show dialog when create room failed because the room limit is reached
	 */
	final void showRoomLimitDialog() {
		// Both buttons close the dialog, and cancelling does nothing more, so the dialog only
		// informs.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_alert_dialog, null);
		AlertDialog.Builder builer = new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_HOLO_LIGHT);
		builer.setView(view);

		final AlertDialog dialog = builer.create();
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(getString(R.string.sharepix_create_room_out_of_limited));
		final Button cancel = (Button) view.findViewById(R.id.no);
		cancel.setText(getString(R.string.cancel));

		final Button accept = (Button) view.findViewById(R.id.yes);
		accept.setText(getString(R.string.accept));
		
		title.setTypeface(FontUtils.proximaRegular());
		cancel.setTypeface(FontUtils.proximaRegular());
		accept.setTypeface(FontUtils.proximaRegular());
		
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
			}
		});
		dialog.show();
	}
	
	/**
	 * analytics: create album
	 */
	final void trackCreateAlbum () {
		// Logged from the success case of onRoomUpdated.
		Analytics.getInstance().trackEvent("SharedPixCreateAlbum", "SharedPix_Create_Album", "SharedPix: create an album");
	}
}

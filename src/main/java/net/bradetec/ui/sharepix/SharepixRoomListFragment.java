/*
 * Shows the user's shared rooms in a pull-to-refresh list, with an add-room header, a blank footer
 * row, and an empty-state view that replaces the list while SLLib reports no rooms. When the list
 * scrolls or refreshes, the fragment works out windows of room indices around the first visible
 * row and reserves them through SLLib.reserveRooms. The adapter and the room listener then fill
 * and redraw the rows. Creating a room is a chain of steps: the add dialog calls SLLib.createRoom;
 * a loaded room opens memory selection with request code 4; onRoomUpdated stores the result code;
 * handleRoomCreateResult runs it once selection has returned. A successful result leads into
 * shareInvitation, which may first fetch an invitation code and a short link before offering
 * email, text or clipboard. Push messages for rooms inside the last reserved window trigger event
 * or room-list downloads.
 */
package net.bradetec.ui.sharepix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import net.bradetec.AccountManager;
import net.bradetec.HomeActivity;
import net.bradetec.R;
import net.bradetec.analytics.Analytics;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.cache.CacheManager;
import net.bradetec.core.cache.ImageWorker;
import net.bradetec.core.cache.RoomCache;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.SPRoom;
import net.bradetec.ui.IntCallback;
import net.bradetec.ui.LifeCycleFragment;
import net.bradetec.ui.PullOutStateListener;
import net.bradetec.ui.PullToRefreshListView;
import net.bradetec.ui.ScrollListener;
import net.bradetec.ui.TrunxMainMenu;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The room listener is registered with SharepixHandler in onCreate and again in onResume, and
 * removed in onDestroy. The pull-out callbacks come from the pull-to-refresh wrapper.
 */
public class SharepixRoomListFragment extends LifeCycleFragment implements
		PullOutStateListener {

	/**
	 * Passed with every reservation to SLLib.reserveRooms. With an empty keyword and zero rooms,
	 * the empty view is shown instead of the list.
	 */
	private String filterKeyword = "";
	/**
	 * Direction of the last scroll that moved the window. updateRoomListState uses it to choose
	 * between the forward and backward window shapes.
	 */
	boolean isScrollingDown = true;
	/**
	 * Screen y coordinate, in pixels, that the first row must rise above before the navigator is
	 * switched on while at the top. onCreate replaces this default with a dimension resource.
	 */
	int showUpArrowOffset = 50;
	/**
	 * Set when a create result arrives while the selection screen is still open. onActivityResult
	 * then runs the deferred handleRoomCreateResult.
	 */
	private boolean pendingRefresh = false;
	/**
	 * True from launching memory selection until onActivityResult sees request code 4.
	 */
	boolean waitingForResult = false;
	HashSet<String> seenIds = new HashSet<String>();

	/**
	 * Only used by the scroll handler, and only when it is a HomeActivity.
	 */
	Activity hostActivity;

	public void setHostActivity(Activity hostActivity) {
		this.hostActivity = hostActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resources and the activity are needed here, so these calls belong in onCreate rather
		// than a field initializer.
		thumbnailCache = RoomCache.getInstance(getActivity());
		computeRowsPerScreen();
		// Registered this early so room updates reach the fragment even before its first resume.
		SharepixHandler.getInstance().setRoomListener(roomListener);
		showUpArrowOffset = getResources().getDimensionPixelSize(
				R.dimen.timeline_show_up_arrow_offset);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View contentView = View.inflate(getActivity(),
				R.layout.sharepix_roomlist, null);
		this.container = (FrameLayout) contentView.findViewById(R.id.container);

		refreshListView = (PullToRefreshListView) contentView
				.findViewById(R.id.roomlist);
		// Pull-out and pull-back callbacks land in onPulledOut and onPulledBack below.
		refreshListView.setOnPullToRefreshListener(this);
		refreshListView.setOnRefreshListener(new ScrollListener() {
			@Override
			public void onScroll() {

			}
		});

		// The header added below takes list position 0. Room index i therefore sits at list
		// position i + 1, which every position calculation here corrects for.
		roomListView = (ListView) refreshListView.getRefreshableView();
		roomListView.setBackgroundColor(Color.TRANSPARENT);
		roomListView.setDivider(null);
		roomListView.setCacheColorHint(Color.TRANSPARENT);
		roomListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		roomListView.setVerticalScrollBarEnabled(false);
		// The header is added here, before setAdapter runs in onActivityCreated; older platform
		// versions accept headers only before an adapter is set.
		roomListView.addHeaderView(createSearchHeader());
		// Add one transparent spacer view below the last item

		View lastItem = new View(getActivity());
		lastItem.setBackgroundColor(Color.TRANSPARENT);
		// The footer leaves one blank row, the height of a thumbnail, after the last room.
		int height = getResources().getDimensionPixelOffset(
				R.dimen.image_thumbnail_size);
		lastItem.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, height));
		roomListView.addFooterView(lastItem);
		// The fragment starts in the empty state. updateRoomListState swaps the list back in once
		// SLLib reports at least one room.
		showEmptyView();
		setupItemClickListener();
		setupScrollListener();

		return contentView;
	}

	private void setupItemClickListener() {
		roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The header and footer were added without data, so tapping them yields null and
				// nothing opens.
				SPRoom room = (SPRoom) parent.getItemAtPosition(pos);
				if (room != null) {
					Intent intent = new Intent(getActivity(),
							SharepixTimelineActivity.class);
					// Both the local id and the server id go to the timeline screen.
					intent.putExtra("arg_room_id",
							room.getId());
					intent.putExtra("arg_room_server_id",
							room.getServerId());
					startActivity(intent);
				}
			}
		});
	}

	private FrameLayout container;
	private View emptyView;

	/**
	 * Does nothing if the empty view is already shown. Otherwise it inflates the view, hides the
	 * list and disables pulling, so the empty view alone fills the container.
	 */
	private void showEmptyView() {
		if (emptyView == null) {
			// This local shadows the field. The field is assigned only after the view is fully
			// wired.
			View emptyView = View.inflate(getActivity(),
					R.layout.sharedpix_room_list_emptyview, null);

			TextView content = (TextView) emptyView.findViewById(R.id.content);
			content.setTypeface(FontUtils.proximaLight());

			EditText editText = (EditText) emptyView.findViewById(R.id.edit);
			editText.setTypeface(FontUtils.proximaLight());
			editText.setTextSize(15);

			View addBtn = emptyView.findViewById(R.id.addbtn);
			addBtn.setOnClickListener(addClickListener);

			this.emptyView = emptyView;
			container.addView(emptyView);

			refreshListView.setPullToRefreshEnabled(false);
			refreshListView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Reverses showEmptyView and clears the field, so a later showEmptyView inflates a fresh view.
	 */
	private void hideEmptyView() {
		if (emptyView != null) {
			container.removeView(emptyView);
			emptyView = null;

			refreshListView.setPullToRefreshEnabled(true);
			refreshListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is created only after the view exists, so activate and onRoomChanged can see
		// it as null before this runs.
		roomAdapter = new SharepixRoomListAdapter(this);
		roomListView.setAdapter(roomAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Taken back from a room list screen that registered while this one was covered.
		SharepixHandler.getInstance().setRoomListener(roomListener);
		// This only requests a new list; the result arrives later through roomListener.onRefresh.
		// The update below works from the count SLLib already holds.
		SLLib.downloadRoomListFromServer();
		updateRoomListState();
	}

	@Override
	public void activate() {
		super.activate();
		// activate can be called before onActivityCreated has built the adapter.
		if (roomAdapter != null) {
			roomAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the reference makes the next onCreateView's showEmptyView inflate into the new
		// container instead of skipping.
		emptyView = null;
		try {
			// Cancels pending cover loads for the rows still attached. Any failure while walking
			// the children is only logged.
			int count = roomListView.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = roomListView.getChildAt(i);
				if (child instanceof SharepixRoomItemView) {
					SharepixRoomItemView itemView = (SharepixRoomItemView) child;
					ImageWorker.cancelWork(itemView.coverView);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the link session used by shareInvitation and unhooks the invitation callback in
		// case a request is still outstanding.
		io.branch.referral.Branch branch = io.branch.referral.Branch.getInstance(getActivity());
		branch.closeSession();
		MomentStore.getInstance().removeMomentListener(inviteUrlCallback);

		Logger.info("mem", "SharepixRoomListFragment onDestroy is working");

		thumbnailCache.getMemoryCache().clear();
		// A short-link callback that arrives later sees null and does nothing.
		sharepixState = null;
		System.gc();
		SharepixHandler.getInstance().removeRoomListener(roomListener);
		// A creation progress dialog may still be showing if no room callback ever arrived.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void setupScrollListener() {
		if (roomListView != null) {
			roomListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int first, int num,
						int total) {
					// set navigator
					if (hostActivity != null
							&& hostActivity instanceof HomeActivity) {
						boolean shouldShow = false;
						// At the very top, the navigator turns on only once the first child has
						// scrolled above showUpArrowOffset. total > 1 means something besides the
						// header exists. Any other first position always turns it on.
						if (first == 0) {
							if (total > 1) {
								View firstChild = roomListView.getChildAt(0);
								if (firstChild != null) {

									int[] location = new int[2];
									firstChild.getLocationOnScreen(location);

									if (location[1] < showUpArrowOffset) {
										shouldShow = true;
									}
								}
							}
						} else {
							shouldShow = true;
						}
						((HomeActivity) hostActivity)
								.setNavigatorActive(shouldShow);
					}

					// While the header is still the first visible row, the window is left alone.
					if (first < 1) {
						return;
					}
					// Converts the list position to a room index. Example: first 5 gives room 4;
					// with lastScrollPosition 2 the offset is 2, so the forward window is
					// reserved. An offset of 0 reserves nothing.
					int newPos = first - 1;
					int offset = newPos - lastScrollPosition;

					if (offset > 0) { // scroll down
						isScrollingDown = true;
						lastScrollPosition = newPos;
						loadForwardRooms(newPos);

					} else if (offset < 0) { // scroll up
						isScrollingDown = false;
						lastScrollPosition = newPos;
						loadBackwardRooms(newPos);

					}
				}
			});

		}
	}

	/**
	 * The search box and edit button are hidden, so only the add button works. It shares
	 * addClickListener with the empty view.
	 */
	private View createSearchHeader() {
		View searchView = View.inflate(getActivity(),
				R.layout.home_tag_searchbox, null);

		EditText editText = (EditText) searchView.findViewById(R.id.edit);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editText.setVisibility(View.GONE);
		searchView.findViewById(R.id.searchbox).setVisibility(View.INVISIBLE);

		View addbtn = searchView.findViewById(R.id.addbtn);
		searchView.findViewById(R.id.editbtn).setVisibility(View.GONE);
		addbtn.setOnClickListener(addClickListener);

		return searchView;
	}

	/**
	 * Builds the create-room dialog, wires its buttons, hides the keyboard on both cancel and
	 * dismiss, then opens the keyboard shortly after the dialog appears.
	 */
	final void showAddRoomDialog() {
		final View dialogView = LayoutInflater.from(getActivity()).inflate(
				R.layout.add_new_tag_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_HOLO_LIGHT);
		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();

		TextView title = (TextView) dialogView.findViewById(R.id.title);
		final EditText editText = (EditText) dialogView
				.findViewById(R.id.tagname_edit);
		Button cancel = (Button) dialogView.findViewById(R.id.cancel);
		Button accept = (Button) dialogView.findViewById(R.id.accept);

		Typeface typeface = FontUtils.proximaRegular();
		title.setTypeface(typeface);
		title.setText(R.string.sharepix_create_new_sharepix);
		editText.setHint(R.string.sharepix_enter_sharepix_hint);
		editText.setTypeface(typeface);
		cancel.setTypeface(typeface);
		accept.setTypeface(typeface);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty name just closes the dialog without creating anything.
				String name = ((EditText) dialogView
						.findViewById(R.id.tagname_edit)).getText().toString();
				if (!TextUtils.isEmpty(name)) {
					SLLib.createRoom(name);
					// This dialog is indeterminate and cancelable. The room listener dismisses it
					// on update or on a failed load, and onDestroy dismisses it too.
					progressDialog = ProgressDialog.show(getActivity(), "",
							getString(R.string.sharepix_creating_sharedpix_album),
							true, true);
				}

				dialog.dismiss();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(
						editText.getWindowToken(), 1);
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(
						editText.getWindowToken(), 1);
			}
		});

		dialog.show();

		// Posted 500 ms after show, so the keyboard request runs after the dialog has appeared.
		CoreMessageHandler.getInstance().postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(editText, 1);
			}
		}, 500);
	}

	/**
	 * Both the header and the empty view use an add button with id addbtn. Any other id is
	 * ignored.
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.addbtn: {
				showAddRoomDialog();
				break;
			}

			default:
				break;
			}
		}

	};

	ListView roomListView;
	SharepixRoomListAdapter roomAdapter;
	RoomCache thumbnailCache;

	/**
	 * Room count from the last update. It is the upper clamp for every window end.
	 */
	int roomCount;
	/** Number of rooms we can see on one screen. */
	private int rowsPerScreen;

	/**
	 * Room index at which the last scroll-driven reservation was made. The next scroll compares
	 * against it to tell direction.
	 */
	int lastScrollPosition;

	@Override
	public void onStop() {
		super.onStop();
		// This clears the shared CacheManager memory cache, not thumbnailCache, which is cleared
		// in onDestroy.
		CacheManager cacheManager = CacheManager.getInstance();
		cacheManager.getMemoryCache().clear();
	}

	/**
	 * A one-shot callback that removes itself first. Code 0 re-enters shareInvitation, which reads
	 * the account's invitation code again; any other code shows a failure toast.
	 */
	private MomentListenerAdapter inviteUrlCallback = new MomentListenerAdapter() {
		@Override
		public void onErrorReported(int code, String error) {
			MomentStore.getInstance().removeMomentListener(this);
			if (code == 0) {
				// success
				shareInvitation();
			} else {
				// fail
				Toast.makeText(getActivity(),
						"Get invitation url failed", Toast.LENGTH_LONG).show();
			}
		}
	};

	private TrunxMainMenu inviteMenu;

	/**
	 * Runs in up to three passes. Without an invitation code it requests one and returns. Without
	 * a short link it asks the link library for one, and the callback stores the URL as the title
	 * and calls this again. Once both exist, it shows the invite menu.
	 */
	protected void shareInvitation() {
		String signUpCode = AccountManager.getInstance().getCurrentAccount().invitationCode;
		if (TextUtils.isEmpty(signUpCode)) {
			MomentStore.getInstance().addMomentListener(inviteUrlCallback);
			SLLib.GetInvitationUrlToIncreaseQuota();
		} else {
			if (TextUtils.isEmpty(sharepixState.getTitle())) {
				io.branch.referral.Branch branch = io.branch.referral.Branch
						.getInstance(getActivity());
				branch.initSession();
				// The link metadata carries the room's invitation and the sign-up code.
				JSONObject metadata = new JSONObject();
				try {
					metadata.put("SharePixRoomInvitation",
							sharepixState.getRoom().getInvitation());
					metadata.put("RedeemInvitationCode", signUpCode);
					branch.getShortUrl(metadata, new io.branch.referral.Branch.BranchLinkCreateListener() {
						@Override
						public void onLinkCreate(String url, io.branch.referral.BranchError error) {
							if (error == null) {
								// The fragment may have been destroyed before the link came back,
								// which sets sharepixState to null.
								if (sharepixState != null) {
									sharepixState.setTitle(url);
									shareInvitation();
								}
							} else {
								Toast.makeText(getActivity(), "Branch short url create failed: " + error.getMessage(),Toast.LENGTH_LONG).show();
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				inviteMenu = new TrunxMainMenu(getActivity());
				inviteMenu.addItemsFromResource(
						R.array.sharepix_invite_choices, false);
				inviteMenu.addCancelButton();
				inviteMenu.setOnMenuItmesClickListener(new IntCallback() {

					@Override
					public void onResult(int id) {
						// The body is built per tap from the current room and link. Item index 0
						// sends email, 1 sends a text, 2 copies to the clipboard, so the order in
						// sharepix_invite_choices must match. An empty body does nothing.
						String body = SharepixEmailBuilder.buildEmailBody(
								getActivity(), sharepixState.getRoom(),
								sharepixState.getTitle());
						if (!TextUtils.isEmpty(body)) {

							switch (id) {
							case 0:
								DateFormatter
										.sendEmail(getActivity(),
												getString(R.string.sharepix_invite_email_subject),
												body,
												getString(R.string.sharepix_email_chooser));
								break;
							case 1:
								DateFormatter.sendText(getActivity(), body);
								break;
							case 2:
								ClipboardManager clip = (ClipboardManager) getActivity()
										.getSystemService(Context.CLIPBOARD_SERVICE);
								clip.setPrimaryClip(ClipData.newPlainText(
										"trunx", body));
								break;
							}
						}
					}

				});
				// Assumes the host is a HomeActivity. A failure while installing the menu is only
				// logged.
				HomeActivity homeActivity = (HomeActivity) getActivity();
				try {

					homeActivity.setMainMenu(inviteMenu);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onPulledOut() {
		// Shows the refresh toast, requests a new room list, and returns the pull header to rest
		// right away rather than waiting for the download.
		Toast.makeText(getActivity(),
				getResources().getString(R.string.timeline_pull_down_to_refresh),
				Toast.LENGTH_SHORT).show();
		SLLib.downloadRoomListFromServer();
		refreshListView.resetIfNotIdle();
	}

	@Override
	public void onPulledBack() {
		refreshListView.resetIfNotIdle();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 4: request code used when selecting memories for a new room
		if (requestCode == 4
				&& sharepixState != null) {
			// Cleared before the check below, so handleRoomCreateResult runs now instead of
			// deferring again.
			waitingForResult = false;
			if (resultCode == Activity.RESULT_OK) {
				// Redraws after a short delay once selection succeeded.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (roomAdapter != null) {
							roomAdapter.notifyDataSetChanged();
						}
					}
				}, 500);
			}
			// A create result arrived while selection was open; process it now.
			if (pendingRefresh) {
				handleRoomCreateResult();
			}
		}
	}

	/**
	 * Counts rows that fit on screen plus one. Example: a 1920 px screen and 400 px rows give 1920
	 * / 400 + 1 = 5.
	 */
	private void computeRowsPerScreen() {
		int screenHeight = DateFormatter.getScreenHeight(getActivity());
		int itemHeight = getResources().getDimensionPixelSize(
				R.dimen.sharepix_timeline_room_height);
		int gap = 1;
		rowsPerScreen = screenHeight / itemHeight + gap;
	}

	/**
	 * The forward window runs ahead of the scroll. Example: rowsPerScreen 5, first 10, roomCount
	 * 40 give a load range of 10..20 and a buffer of 5..25.
	 */
	private void loadForwardRooms(int first) {
		int start = first;
		int end = preloadEnd(first);
		int bufferStart = bufferStart(first);
		int bufferEnd = bufferEnd(first);
		reserveRooms(start, end, bufferStart, bufferEnd);
	}

	/**
	 * The backward window is centred on first. Example: rowsPerScreen 5, first 10, roomCount 40
	 * give a load range of 5..15 and a buffer of 0..20.
	 */
	final void loadBackwardRooms(int first) {
		int start = viewStart(first);
		int end = viewEnd(first);
		int bufferStart = preloadStart(first);
		int bufferEnd = loadEnd(first);
		reserveRooms(start, end, bufferStart, bufferEnd);
	}

	/**
	 * Reads the room count, toggles the empty view, then reserves a window around the current
	 * position in the last scroll direction and redraws.
	 */
	final void updateRoomListState() {
		int oldCount = roomCount;
		roomCount = SLLib.getRoomCount();

		if (roomCount > 0) {
			hideEmptyView();
		} else {
			// With no rooms but a keyword set, the list stays visible so an empty filtered result
			// shows as an empty list.
			if (TextUtils.isEmpty(filterKeyword)) {
				showEmptyView();
				return;
			}
			hideEmptyView();
		}

		// Subtracts the header row to get a room index, clamped at 0.
		int first = roomListView.getFirstVisiblePosition() - 1;
		if (first < 0)
			first = 0;

		// Keep the position in range after rooms were removed
		if (oldCount != roomCount && oldCount >= roomCount && first >= roomCount) {
			// Example: the count drops from 30 to 12 with first 20 and rowsPerScreen 5, giving
			// first = 12 − 5 = 7.
			first = roomCount - rowsPerScreen;
			if (first < 0)
				first = 0;
		}

		if (isScrollingDown) {
			loadForwardRooms(first);
		} else {
			loadBackwardRooms(first);
		}
		if (roomAdapter != null) {
			roomAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Load range of the last reservation, as [start, end). handlePushMessage searches only these
	 * rooms.
	 */
	private int rangeStart;
	private int rangeEnd;

	private void reserveRooms(int start, int end, int bufferStart, int bufferEnd) {
		this.rangeStart = start;
		this.rangeEnd = end;
		// The keyword goes with every reservation, so a keyword change affects only later
		// reservations.
		SLLib.reserveRooms(start, end, bufferStart, bufferEnd, filterKeyword);
	}

	/**
	 * Each helper below offsets first by a multiple of rowsPerScreen. Starts are clamped to 0 and
	 * ends to roomCount.
	 */
	private int bufferStart(int first) {
		int ret = first - rowsPerScreen;
		if (ret < 0)
			ret = 0;
		return ret;
	}

	private int bufferEnd(int first) {
		int ret = first + rowsPerScreen * 3;
		if (ret > roomCount)
			ret = roomCount;
		return ret;
	}

	private int preloadEnd(int first) {
		int ret = first + rowsPerScreen * 2;
		if (ret > roomCount)
			ret = roomCount;
		return ret;
	}

	private int preloadStart(int first) {
		int ret = first - rowsPerScreen * 2;
		if (ret < 0)
			ret = 0;
		return ret;
	}

	private int loadEnd(int first) {
		int ret = first + rowsPerScreen * 2;
		if (ret > roomCount)
			ret = roomCount;
		return ret;
	}

	private int viewStart(int first) {
		int ret = first - rowsPerScreen;
		if (ret < 0)
			ret = 0;
		return ret;
	}

	private int viewEnd(int first) {
		int ret = first + rowsPerScreen;
		if (ret > roomCount)
			ret = roomCount;
		return ret;
	}

	/**
	 * The room being created, with its result code and share link. It is null outside the create
	 * flow and after onDestroy.
	 */
	SharepixSettings sharepixState;
	/**
	 * Set once the create result has been acted on, so later updates to the same room don't repeat
	 * it.
	 */
	private boolean roomCreateHandled = false;

	private SharepixRoomListener roomListener = new SharepixRoomListener() {

		@Override
		public void onRoomUpdated(int value, SPRoom room) {
			// Matches the update to the room being created by local id. Only the first match after
			// a load counts as the create result.
			boolean creating = false;
			if (sharepixState != null && sharepixState.getRoom() != null
					&& room != null
					&& sharepixState.getRoom().getId() == room.getId()) {
				// Is current editing.
				sharepixState.setValue(value);
				sharepixState.setRoom(room);
				creating = !roomCreateHandled;
			}

			// The progress dialog is dismissed for any update, matching or not.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (creating) {
				handleRoomCreateResult();
			}
		}

		@Override
		public void onRoomLoaded(boolean success, SPRoom room) {
			if (success) {
				// Opens memory selection with request code 4 and starts a new create state. The
				// result is acted on only after this screen returns.
				EventsSelectCenterForSharedpixActivity
						.startForResult(SharepixRoomListFragment.this,
								room.getId(),room.getRoomName(),"cal",
								4);
				waitingForResult = true;
				Analytics.getInstance().trackScreen(
						"SharedPix Select Memories Page");
				sharepixState = new SharepixSettings();
				sharepixState.setFlag(true);
				roomCreateHandled = false;
				sharepixState.setRoom(room);

			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		public void onRefresh() {
			// Updates are skipped while not resumed; onResume runs the same update when the
			// fragment returns.
			if (isResumed()) {
				updateRoomListState();
			}
		}

		@Override
		public void onRoomChanged(int pos) {
			// Example: room 3 is at list position 4. With first visible position 2, its view is
			// child 4 − 2 = 2.
			pos++; // Add 1 to correct header view.
			int start = roomListView.getFirstVisiblePosition();
			int end = roomListView.getLastVisiblePosition();

			// List positions run from header 0 through rooms 1..count to footer count + 1. A
			// visible footer is therefore dropped from the range.
			if (end == (roomAdapter.getCount() + 1)) {
				end = end - 1;
			}
			SPRoom room = (SPRoom) roomAdapter.getItem(pos - 1);
			if (room != null && pos >= start && pos <= end) {
				try {
					View child = roomListView.getChildAt(pos - start);
					if (child != null
							&& child instanceof SharepixRoomItemView) {
						SharepixRoomItemView roomView = (SharepixRoomItemView) child;
						roomView.memberCountView.setText(String
								.valueOf(room.getMemberCount()));
						roomView.eventCountView.setText(String.valueOf(room
								.getEventCount()));

						// A room with no cover gets a white fill at alpha 20 of 255 and no
						// gradient.
						if (TextUtils.isEmpty(room.getCoverPath())) {
							roomView.setGradientVisibility(View.INVISIBLE);
							ColorDrawable whiteDrawable = new ColorDrawable(
									Color.WHITE);
							whiteDrawable.setAlpha(20);
							roomView.coverView
									.setImageDrawable(whiteDrawable);
						} else {
							roomView.setGradientVisibility(View.VISIBLE);
							thumbnailCache.loadCover(room, roomView.coverView);
							
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	ProgressDialog progressDialog;

	/**
	 * Defers by setting pendingRefresh while selection is still open. Otherwise it marks the
	 * result handled and acts on the stored code: 0 shares an invitation and logs analytics, 4202
	 * shows the limit dialog, -1 shows a network toast, and anything else shows a generic failure.
	 */
	final void handleRoomCreateResult() {
		if (sharepixState != null) {
			if (waitingForResult) {
				pendingRefresh = true;
				return;
			}
			pendingRefresh = false;
			roomCreateHandled = true;
			switch (sharepixState.getValue()) {
			case 0: // room created
				shareInvitation();
				trackCreateAlbum();
				break;
			case 4202: // too many rooms
				showOutOfLimitDialog();
				break;
			case -1: // network error
				Toast.makeText(
						getActivity(),
						getString(R.string.forgot_password_network_error),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(getActivity(),
						getString(R.string.sharepix_create_room_failed),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	private void trackCreateAlbum() {
		Analytics.getInstance().trackEvent("SharedPixCreateAlbum",
				"SharedPix_Create_Album", "SharedPix: create an album");
	}

	/**
	 * Tells the user they are at the room limit. Both buttons only close the dialog.
	 */
	private void showOutOfLimitDialog() {
		View dialogView = LayoutInflater.from(getActivity()).inflate(
				R.layout.custom_alert_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_HOLO_LIGHT);
		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();

		TextView title = (TextView) dialogView.findViewById(R.id.title);
		title.setText(getString(R.string.sharepix_create_room_out_of_limited));
		Button no = (Button) dialogView.findViewById(R.id.no);
		no.setText(getString(R.string.cancel));
		Button yes = (Button) dialogView.findViewById(R.id.yes);
		yes.setText(getString(R.string.accept));

		Typeface typeface = FontUtils.defaultTypeface();
		title.setTypeface(typeface);
		no.setTypeface(typeface);
		yes.setTypeface(typeface);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		dialog.show();
	}

	/**
	 * Acts only when rooms exist and the extras carry a "room" value that parses as an integer
	 * server id. Join, share and quit actions download events for the matching room's local id.
	 * Close and kickout actions reload the whole room list. Unknown actions are ignored.
	 */
	public void handlePushMessage(String action, String category, Intent intent) {		

		if (roomCount > 0) {

			Bundle bundle = intent.getExtras();
			Set<String> keys = bundle.keySet();
			String roomIdContent = "";
			if (keys.contains("room")) {
				roomIdContent = bundle.getString("room");
				int roomId = 0;
				try {
					// A non-numeric room value is logged and the message is dropped.
					roomId = Integer.parseInt(roomIdContent);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				// Only rooms in the last reserved range are checked, so a room outside the current
				// window triggers nothing.
				for (int i = this.rangeStart; i < this.rangeEnd; i++) {
					SPRoom room = SLLib.getRoom(i);
					if (room != null && room.getServerId() == roomId) {
						if (action.equals("push_msg_join_room")) {
							SLLib.downloadEventFromServer_refactor(room.getId());
						} else if (action
								.equals("push_msg_join_room_one_param")) {
							Logger.info("gcm", "receiveGcmMessage join room ");
							SLLib.downloadEventFromServer_refactor(room.getId());
						} else if (action
								.equals("push_msg_join_room_two_params")) {
							Logger.info("gcm", "receiveGcmMessage join room ");
							SLLib.downloadEventFromServer_refactor(room.getId());
						} else if (action.equals("push_msg_shared_pix")) {
							Logger.info("gcm", "receiveGcmMessage share pix");
							SLLib.downloadEventFromServer_refactor(room.getId());
						} else if (action
								.equals("push_msg_shared_pix_one_param")) {
							Logger.info("gcm", "receiveGcmMessage share pix");
							SLLib.downloadEventFromServer_refactor(room.getId());
						} else if (action
								.equals("push_msg_shared_pix_two_params")) {
							Logger.info("gcm", "receiveGcmMessage share pix");
							SLLib.downloadEventFromServer_refactor(room.getId());
						} else if (action.equals("push_msg_close_room")) {
							Logger.info("gcm", "receiveGcmMessage close room");
							SLLib.downloadRoomListFromServer();
						} else if (action
								.equals("push_msg_close_room_one_param")) {
							Logger.info("gcm", "receiveGcmMessage close room");
							SLLib.downloadRoomListFromServer();
						} else if (action
								.equals("push_msg_close_room_two_params")) {
							Logger.info("gcm", "receiveGcmMessage close room");
							SLLib.downloadRoomListFromServer();
						} else if (action.equals("push_msg_kickout")) {
							Logger.info("gcm",
									"receiveGcmMessage kickout member");
							SLLib.downloadRoomListFromServer();
						} else if (action.equals("push_msg_kickout_one_param")) {
							Logger.info("gcm",
									"receiveGcmMessage kickout member");
							SLLib.downloadRoomListFromServer();
						} else if (action
								.equals("push_msg_kickout_two_params")) {
							Logger.info("gcm",
									"receiveGcmMessage kickout member");
							SLLib.downloadRoomListFromServer();
						} else if (action.equals("push_msg_quit_room")) {
							Logger.info("gcm",
									"receiveGcmMessage quit room mRoomId: ");
							SLLib.downloadEventFromServer_refactor(room.getId());
						} else if (action.equals("push_msg_quit_room_one_param")) {					
							Logger.info("gcm",
									"receiveGcmMessage quit room");
							SLLib.downloadEventFromServer_refactor(room.getId());
						} else if (action.equals("push_msg_quit_room_two_params")) {
							Logger.info("gcm",
									"receiveGcmMessage quit room");
							SLLib.downloadEventFromServer_refactor(room.getId());
						}
					}
				}
			}
		}
	}

	public void scrollToTop() {
		if (roomListView != null) {
			// Dispatching a cancel first ends any touch the list is tracking. setSelection(0) then
			// jumps to the search header.
			MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(),
					SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0,
					0);
			roomListView.dispatchTouchEvent(ev);
			roomListView.setSelection(0);
		}
	}

	private PullToRefreshListView refreshListView;
}

/*
 * Side panel for one shared room showing its name, creation date, counts, lock state, an avatar
 * and a grid of members; an owner can also invite, kick members and lock or unlock.
 * updateRoomDetail fills the views and rebuilds the members list that the grid adapter reads.
 * Actions call SLLib and show a non-cancelable progress dialog. Results come back through
 * roomEventListener, registered with SharepixHandler in onCreate and cleared in onDestroy, which
 * matches them to the current room, dismisses the dialog and reloads the detail on success.
 * updateRoomDetail needs onCreateView to have run, since it writes into the views looked up there.
 */
package net.bradetec.ui.sharepix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import net.bradetec.AccountManager;
import net.bradetec.R;
import net.bradetec.analytics.Analytics;
import net.bradetec.core.AppConfig;
import net.bradetec.lib.SLLib;
import net.bradetec.model.SPMember;
import net.bradetec.model.SPRoom;
import net.bradetec.model.SPRoomDetail;
import net.bradetec.ui.AlertDialogHelper;
import net.bradetec.ui.MaskWithHoleView;
import net.bradetec.ui.slidemenu.SlideMenu;
import net.bradetec.util.BitmapUtils;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;

public class UserPanelFragment extends Fragment {	
	
	private TextView roomNameView;
	private TextView createDateView;	
	private View deleteRoomView;	
	private ImageView avatarView;	
	private TextView nicknameView;
	private View addEventsView;
	private TextView goodFriendView;
	private TextView memberCountView;
	private TextView eventCountView;
	private ViewGroup optionsView;
	private ImageView addFriendView;
	ImageView removeFriendView;
	ImageView lockView;
	private GridView friendListView;
	
	private int roomId;
	
	/**
	 * Members shown in the grid. For a non-owner, the owner is removed from this list and an entry
	 * for the current user is appended at the end.
	 */
	ArrayList<SPMember> members;
	UserPanelFriendAdapter memberAdapter;
	
	/**
	 * While true, tapping a member in the grid offers to kick them; the remove button toggles it.
	 */
	boolean removeMode;
	private SPMember ownerMember;
	
	/**
	 * Progress dialog shown while a kick is pending; roomEventListener dismisses it and sets it
	 * back to null.
	 */
	ProgressDialog kickDialog;
	/**
	 * Id of the member whose kick is pending, matched against incoming kick results. It starts at
	 * 0 and is reset to -1 after each handled result.
	 */
	int kickedMemberId;
	/**
	 * Progress dialog shown while a lock or unlock is pending; roomEventListener dismisses it and
	 * sets it back to null.
	 */
	ProgressDialog roomDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener stays registered until onDestroy, so kick and lock results reach this
		// fragment for its whole lifetime.
		SharepixHandler.getInstance().setSelectionListener(roomEventListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View userPanelView = View.inflate(getActivity(), R.layout.sharepix_user_panel, null);
		
		roomNameView = (TextView) userPanelView.findViewById(R.id.roomName);
		roomNameView.setTypeface(FontUtils.proximaLight());
		roomNameView.setTextSize(23f);
		
		createDateView = (TextView) userPanelView.findViewById(R.id.create_date);
		createDateView.setTypeface(FontUtils.proximaLight());
		createDateView.setTextSize(13f);
		
		deleteRoomView = userPanelView.findViewById(R.id.deleteRoom);
		
		avatarView = (ImageView) userPanelView.findViewById(R.id.avatar);
		nicknameView = (TextView) userPanelView.findViewById(R.id.nickname);
		nicknameView.setTypeface(FontUtils.proximaLight());
		nicknameView.setTextSize(18f);
		
		addEventsView = userPanelView.findViewById(R.id.addEvents);
		goodFriendView = (TextView) userPanelView.findViewById(R.id.goodfriend);
		goodFriendView.setTypeface(FontUtils.proximaLight());
		goodFriendView.setTextSize(18f);
		
		memberCountView = (TextView) userPanelView.findViewById(R.id.member_count);
		memberCountView.setTypeface(FontUtils.proximaLight());
		memberCountView.setTextSize(13f);
		
		eventCountView = (TextView) userPanelView.findViewById(R.id.event_count);
		eventCountView.setTypeface(FontUtils.proximaLight());
		eventCountView.setTextSize(13f);
		eventCountView.setTextColor(0xffffffff);
		optionsView = (ViewGroup) userPanelView.findViewById(R.id.options);
		addFriendView = (ImageView) userPanelView.findViewById(R.id.addFriend);
		removeFriendView = (ImageView) userPanelView.findViewById(R.id.removeFriend);
		lockView = (ImageView) userPanelView.findViewById(R.id.lock);
 		
		deleteRoomView.setOnClickListener(clickListener);
		addEventsView.setOnClickListener(clickListener);
		addFriendView.setOnClickListener(clickListener);
		removeFriendView.setOnClickListener(clickListener);
		lockView.setOnClickListener(clickListener);
		
		friendListView = (GridView) userPanelView.findViewById(R.id.friendList);
		
		// The click listener reads memberAdapter only when a cell is tapped, so it can be bound
		// before the adapter is created.
		bindFriendListClick();
		memberAdapter = new UserPanelFriendAdapter(this);
		friendListView.setAdapter(memberAdapter);
		
		int width = getResources().getDimensionPixelSize(R.dimen.sharepix_up_width);
		userPanelView.setLayoutParams(new SlideMenu.LayoutParams(width, -1, 2));
		
		return userPanelView;
	}
	
	private void bindFriendListClick() {
		if (friendListView != null) {
			friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Taps do nothing outside remove mode. In remove mode, the kick prompt appears
					// only when the network is available; otherwise a toast reports a network
					// error.
					if (removeMode) {
						
						if(!DateFormatter.isNetworkAvailable(getActivity()))
						{
							Toast.makeText(getActivity(), R.string.forgot_password_network_error, Toast.LENGTH_SHORT).show();
						}
						else
						{
							SPMember member = (SPMember) memberAdapter.getItem(position);
	
							if (member != null) {
								confirmKickMember(member);
							}
						}
						
					}
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		SharepixHandler.getInstance().setSelectionListener(null);
	}
	
	/**
	 * Shows the first-use overlay only while the preference is true: a mask with a circular hole
	 * over the add-events button plus an arrow pointing at it. The preference is set to false once
	 * the overlay is set up, so later calls skip it. A tap on the overlay fades it out and asks
	 * the activity to dismiss it.
	 */
	public void showFirstUseTip(){
		
		AppConfig conf = AppConfig.getInstance();
		
		if(conf.getBooleanPref("show_sharedpix_menu_user_experience")){
			
			View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.sharedpix_first_menu_ux_layout, null);
			
			MaskWithHoleView maskWithHoleUXView = (MaskWithHoleView) rootView.findViewById(R.id.mask_with_hole);
			
			((SharepixTimelineActivity) getActivity()).showMenu(rootView);
			
			//Get add events top view position and size.
			View addEventsBtnView = addEventsView;
			
			int addEventsHoleCenterX;
			int addEventsHoleCenterY;
			
			int[] viewPosInWindow = new int[2];
			
			addEventsBtnView.getLocationInWindow(viewPosInWindow);
	
			// The hole is centered on the button. For example, a 100 by 60 button at window
			// position (40, 500) gives a hole centered at (90, 530).
			addEventsHoleCenterX = viewPosInWindow[0] + addEventsBtnView.getWidth()/2;
			addEventsHoleCenterY = viewPosInWindow[1] + addEventsBtnView.getHeight()/2;
			
			
			ImageView arrowView = (ImageView) rootView.findViewById(R.id.sharedpix_first_ux_down_arrow);
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) arrowView.getLayoutParams();
			
			// The arrow is pushed one drawable width left of the button and one drawable height
			// plus 30 pixels above it. With the button at (40, 500) and a 32 by 48 arrow, the
			// margins become left 8 and top 422.
			lp.setMargins(viewPosInWindow[0] - arrowView.getDrawable().getIntrinsicWidth(), 
					      viewPosInWindow[1] - arrowView.getDrawable().getIntrinsicHeight() - 30, 0, 0);
			
			arrowView.setLayoutParams(lp);
						
			
			maskWithHoleUXView.addCircleHole(addEventsHoleCenterX, addEventsHoleCenterY, (int) getActivity().getResources().getDimension(R.dimen.sharedpix_first_ux_add_events_hole_size));
			
			rootView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			conf.setBooleanPref("show_sharedpix_menu_user_experience", false);
			
			rootView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View clickedView) {
					
					clickedView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
					
					((SharepixTimelineActivity)getActivity()).dismissMenu(clickedView);
				}
			});		
		}
	}
	
	/**
	 * Builds the large avatar from an image file: it decodes the file, crops the center to 20
	 * pixels less in each dimension (a 200 by 200 image becomes 180 by 180), then applies the
	 * avatar mask. An empty path leaves the avatar view unchanged. A missing file, a failed decode
	 * or running out of memory shows the transparent default avatar instead.
	 */
	private void loadAvatar(String avatarPath) {
		if (!TextUtils.isEmpty(avatarPath)) {
			Bitmap avatarBgMask = null;
			Bitmap resizedAvatar;
			Bitmap coveredMask;
			
			boolean fileExists = false;
			File fAvatar = new File(avatarPath);			
			
			if (fAvatar.exists() && fAvatar.isFile()) {
				fileExists = true;
			}			
			
			if (fileExists) {
				try {
					
					resizedAvatar = BitmapFactory.decodeFile(avatarPath);
					
					if (resizedAvatar != null) {
						int centerWidth = resizedAvatar.getWidth();
						int centerHeight = resizedAvatar.getHeight();
						
						if (centerWidth > 0 && centerHeight > 0) {
							
							//	Shrink each dimension by 20 pixels before applying the mask.
							int croppedWidth = centerWidth - 20;
							int croppedHeight = centerHeight - 20;
							
							coveredMask = BitmapUtils.cropCenter(resizedAvatar, 
										  croppedWidth, 
										  croppedHeight);
							
							avatarBgMask = BitmapUtils.applyMask(coveredMask, 
																getResources(), 
																R.drawable.elem_avatar_large_mask);
							
							coveredMask.recycle();
						}
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			
			final Drawable res;
			
			if (avatarBgMask != null) {
				res = new BitmapDrawable(getResources(), avatarBgMask);
			} else {
				res = getResources().getDrawable(R.drawable.elem_avatar_large_transp);
			}
			
			
			avatarView.setImageDrawable(res);
			
		}
	}

	/**
	 * Refreshes the panel from a room detail; a null detail or missing basic info leaves
	 * everything as it was. Owners see the options row with their own name and avatar in the
	 * header. Other users see the owner's name and avatar in the header instead.
	 */
	public void updateRoomDetail(SPRoomDetail roomDetail) {
		if (roomDetail == null) {
			return;
		}

		SPRoom room = roomDetail.getBasicInfo();
		if (room == null) {
			return;
		}
		
		roomId = room.getId();

		roomNameView.setText(room.getRoomName());
		createDateView.setText(DateFormatter.format(room.getCreationTime()));
		memberCountView.setText(String.valueOf(room.getMemberCount()));
		
		SPMember[] membersArr = roomDetail.getMembers();
		if (membersArr != null) {
			// Copied into an ArrayList because the non-owner branch removes and appends entries,
			// which the fixed-size list from Arrays.asList would reject.
			members = new ArrayList<SPMember>(Arrays.asList(membersArr));
		} else {
			members = new ArrayList<SPMember>();
		}
		
		int imgResource = R.drawable.btn_sharedpix_unlocked_trans;
		// Status 2 means the room is locked
		if(room.getRoomStatus() == 2){
			imgResource = R.drawable.btn_sharedpix_locked_trans;
		}
		lockView.setImageResource(imgResource);
		
		eventCountView.setText(String.valueOf(room.getEventCount()));
				
		if (!room.isOwner()) {
			optionsView.setVisibility(View.GONE);
			// Only the first member flagged as owner is moved to the header; if none is flagged,
			// the header keeps its previous name and avatar.
			for (Iterator<SPMember> iterator = members.iterator(); iterator
					.hasNext();) {

				SPMember member = iterator.next();
				if (member.isOwner()) {					
					nicknameView.setText(member.getName());
					loadAvatar(member.getAvatarPath());
					
					// The owner leaves the grid because the header already shows them.
					iterator.remove();
					ownerMember = member; 
					break;
				}
			}

			// Entry for the current user, built from the account's real name and the app's avatar
			// path and appended last.
			SPMember me = new SPMember(-1, 0, 0, "",
					AccountManager.getInstance().getCurrentAccount().realName, 0, AppConfig.avatarPath);
			
			members.add(me);
			
		} else {
			optionsView.setVisibility(View.VISIBLE);
			nicknameView.setText(AccountManager.getInstance().getCurrentAccount().realName);
			loadAvatar(AppConfig.avatarPath);			
		}
		
		if (members != null) {
			if (memberAdapter != null) {
				memberAdapter.notifyDataSetChanged();				
			}
		}		
	}
	
	/**
	 * An avatar change for the owner redraws the header avatar; any other change rebinds the grid
	 * so the adapter can pick up the new member avatar.
	 */
	public void onMemberAvatarChanged(int uid, String avatar) {
		if (ownerMember != null &&  uid == ownerMember.getId()) {
			loadAvatar(avatar);			
		} else if (memberAdapter != null) {
			memberAdapter.notifyDataSetChanged();			
		}
	}
	
	/**
	 * Asks before kicking. On confirm, it stores the member id in kickedMemberId, starts the kick
	 * through SLLib and shows a progress dialog that roomEventListener closes when the result
	 * arrives. A member id of -1 never reaches the server.
	 */
	private void confirmKickMember(SPMember member) {
		if (member == null) {
			return;
		}
				
		final String msg = getString(R.string.sharepix_userpanel_delete_friend_dialog_message,
				member.getName(), getRoomName());
		
		final SPMember finalMember = member;

		Dialog deleteDialog = AlertDialogHelper.createAlertDialog(
				getActivity(), msg, null, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						kickedMemberId = finalMember.getId();
						if (kickedMemberId != -1) {
							SLLib.kickoutMember(getRoomId(), finalMember.getId());
							kickDialog = ProgressDialog.show(getActivity(), "", getString(R.string.sharepix_userpanel_delete_friend_wating_dialog_message), true, false);
						}
					}
				});

		deleteDialog.show();

	}		
		
	/**
	 * Both lock prompts skip the server call when the activity has no room, because getRoomId then
	 * returns -1.
	 */
	final void confirmLockRoom() {
		
		final String msg = getString(R.string.sharepix_userpanel_lock_room_dialog_message, getRoomName());
		
		Dialog lockRoomDialog = AlertDialogHelper.createAlertDialog(
				getActivity(), msg, null, new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						int roomId = getRoomId();
						if (roomId != -1){
							roomDialog = ProgressDialog.show(getActivity(), "", 
									getString(R.string.sharepix_userpanel_lock_wait_dialog_message), true, false);
							SLLib.lockRoom(roomId);
						}
					}
				});
		
		lockRoomDialog.show();
	}

	final void confirmUnlockRoom() {
		
		final String msg = getString(R.string.sharepix_userpanel_unlock_room_dialog_message, getRoomName());
		
		Dialog unlockRoomDialog = AlertDialogHelper.createAlertDialog(
				getActivity(), msg, null, new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						int roomId = getRoomId();
						if (roomId != -1){
							roomDialog = ProgressDialog.show(getActivity(), "", 
									getString(R.string.sharepix_userpanel_unlock_wait_dialog_message), true, false);
							SLLib.unlockRoom(roomId);
						}
					}
				});
		
		unlockRoomDialog.show();
	}
	
	/**
	 * Reads the id from the activity's current room rather than from the last detail shown; -1
	 * means the activity has no room.
	 */
	final int getRoomId(){
		int roomId = -1;
		
		SPRoom room = getRoom();
		if(room != null){
			roomId = room.getId();
		}
		
		return roomId;
	}
	
	/**
	 * Empty when the activity has no room, so the prompts then show a blank room name.
	 */
	final String getRoomName() {
		String roomName = "";
		
		SPRoom room = getRoom();
		if(room != null){
			roomName = room.getRoomName();
		}
		
		return roomName;
	}
	
	/**
	 * The host activity must be a SharepixTimelineActivity, or this cast fails.
	 */
	final SPRoom getRoom(){
		SPRoom room = null;
		
		room = ((SharepixTimelineActivity) getActivity()).getRoom();
		
		return room;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.deleteRoom: {
				SharepixTimelineActivity activity = (SharepixTimelineActivity) getActivity();
				activity.logoutNone();
			}
				break;
			case R.id.addEvents:
				EventsSelectCenterForSharedpixActivity.start(getActivity(), getRoomId(), getRoomName());
				break;
			case R.id.addFriend:
				SharepixTimelineActivity activity = (SharepixTimelineActivity) getActivity();
				activity.createInvitation();
				break;
			case R.id.removeFriend:
				// Toggling remove mode swaps the button image and rebinds the grid so the adapter
				// can reflect the new mode.
				removeMode = !removeMode;
				removeFriendView.setImageResource((removeMode ? R.drawable.sharedpix_btn_sidemenu_edit_selec : R.drawable.btn_sharedpix_minus_trans));
				if (memberAdapter != null) {
					memberAdapter.notifyDataSetChanged();					
				}
				break;
			case R.id.lock:
				// Nothing happens when there is no room or when the status is neither 1 nor 2.
				SPRoom room = getRoom();
				if(room != null){
					// Status 1 is an unlocked room, 2 a locked one
					if(room.getRoomStatus() == 1){
						confirmLockRoom();
					}
					else if(room.getRoomStatus() == 2){
						confirmUnlockRoom();
					}
				}
				break;				
			default:
				break;
			}
		}
	};
	
	/**
	 * Receives kick results in onSelectionChanged and lock results in onSelectionToggled, ignoring
	 * results for other rooms. An errCode of 0 means success and reloads the room detail, -1 shows
	 * a network error, and any other code shows a failure message.
	 */
	private SharepixSelectionListener roomEventListener = new SharepixSelectionListener() {

		@Override
		public void onSelectionChanged(int errCode, int roomId, int memberId) {
			
			// A kick result is handled only when it is for this room and for the member whose kick
			// is pending, so results for other kicks are ignored.
			if (roomId == getRoomId() && memberId == kickedMemberId) {							
				if (errCode == 0) {
					Analytics.getInstance().trackEventWithValue("SharedPixKickoutFromAlbum", "SharedPix_Kickout_From_Album",
							"SharedPix: kickout someone from an album", null);
					
					SLLib.getRoomDetail(roomId);
				
				}else if (errCode == -1){
					Toast.makeText(getActivity(), getString(R.string.forgot_password_network_error), Toast.LENGTH_SHORT).show();
				}				
				else {
					Toast.makeText(getActivity(), getString(R.string.sharepix_kickout_member_failed), Toast.LENGTH_SHORT).show();			
				}
				if (kickDialog != null && kickDialog.isShowing()) {
					kickDialog.dismiss();
					kickDialog = null;
				}
				
				kickedMemberId = -1;
				
			}
		}

		@Override
		public void onSelectionToggled(int errCode, int roomId, boolean isLock) {
			
			if(roomId == getRoomId()){
				if(errCode == 0){
					Toast.makeText(getActivity(), getString(isLock ? R.string.sharepix_room_locked : R.string.sharepix_room_unlocked), Toast.LENGTH_SHORT).show();
					
					int imgResource = R.drawable.btn_sharedpix_unlocked_trans;
					if(isLock){
						imgResource = R.drawable.btn_sharedpix_locked_trans;
					}
					// The lock icon follows the result at once instead of waiting for the reloaded
					// detail.
					lockView.setImageResource(imgResource);
					
					SLLib.getRoomDetail(roomId);
				}
				else if (errCode == -1){
					Toast.makeText(getActivity(), getString(R.string.forgot_password_network_error), Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(getActivity(), getString(isLock ? R.string.sharepix_err_room_lock_failed : R.string.sharepix_err_room_unlock_failed), Toast.LENGTH_SHORT).show();
				}
				
				// The dialog is dismissed on every outcome for this room, so a failed request does
				// not leave the panel blocked.
				if(roomDialog != null && roomDialog.isShowing()){
					roomDialog.dismiss();
					roomDialog = null;
				}
			}
		}
	};
}

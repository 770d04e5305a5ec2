/*
 * Shows one shared photo room and handles inviting people to it, leaving it and reacting to room
 * push messages. onCreate reads the room id from the intent and finishes at once if it is missing.
 * Otherwise it puts a timeline fragment and a user-panel fragment into a slide menu, registers
 * roomDetailListener with SharepixHandler and asks SLLib for the room detail. Replies arrive
 * asynchronously in roomDetailListener, which stores the room and passes the detail to both
 * fragments, found by their tags. createInvitation runs in stages and calls itself again as each
 * missing piece arrives. Leaving a room shows a progress dialog that the leave-result callback
 * dismisses.
 */
package net.bradetec.ui.sharepix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import net.bradetec.AccountManager;
import net.bradetec.R;
import net.bradetec.analytics.Analytics;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.SPRoom;
import net.bradetec.model.SPRoomDetail;
import net.bradetec.ui.BaseActivity;
import net.bradetec.ui.IntCallback;
import net.bradetec.ui.MenuContainer;
import net.bradetec.ui.TrunxMainMenu;
import net.bradetec.ui.slidemenu.SlideMenu;
import net.bradetec.ui.slidemenu.SlideMenuCallback;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SharepixTimelineActivity extends BaseActivity {
    /**
     * Local room id from the intent, or -1 if absent. Every SLLib call uses it, and each listener
     * callback compares against it to ignore other rooms.
     */
    int roomId;
    /**
     * Null until the first successful detail load that carries a non-null detail. The leave
     * dialog, invitations and analytics all read it and cope with null.
     */
    SPRoom room;
    /**
     * Server-side room id. onGcmMessage matches it against the push event id; it is never used for
     * SLLib calls.
     */
    private int roomServerId;

    private MenuContainer menuContainer;

    android.app.ProgressDialog leaveProgressDialog;
    private SlideMenu slideMenu;
    /**
     * Set only when Branch returns a short link. Once non-empty, createInvitation skips link
     * creation and goes straight to the share menu for the rest of this activity's life.
     */
    String invitationUrl;

    private TrunxMainMenu mainMenu;

    /**
     * True while createInvitation waits for a refreshed room detail. onRoomDetailLoaded resumes
     * the invitation only when this flag is set and invitationDialog is non-null.
     */
    boolean invitationPending;

    ProgressDialog invitationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras default to -1, and only roomId is checked before the layout is built.
        roomId = getIntent().getIntExtra("arg_room_id", -1);
        roomServerId = getIntent().getIntExtra("arg_room_server_id", -1);
        
        // On this path no view is inflated, so slideMenu and menuContainer stay null. That is why
        // onResume, onBackPressed and showMainMenu check for null.
        if (roomId == -1) {
            finish();
        } else {
            setContentView(R.layout.sharepix_timeline_layout);

            menuContainer = (MenuContainer)findViewById(R.id.topContainer);
            slideMenu = (SlideMenu)findViewById(R.id.slidemenu);

            slideMenu.setOnSlideStateChangeListener(new SlideMenuCallback() {
                @Override
                public void onOffsetChanged(float offset) { }

                @Override
                public void onStateChanged(int state) {
                    // The slide-menu state decides which page is tracked. State 4 also refreshes
                    // the room detail and shows the panel's first-use tip; other states only track
                    // or do nothing.
                    if (state == 1) {
                        trackPage("SharedPix Moments Page");
                    } else if (state == 4) {
                        trackPage("SharedPix Detail Page");

                        // The refreshed detail comes back through roomDetailListener, which
                        // updates the panel that is now visible.
                        SLLib.refreshRoomDetail(roomId);

                        UserPanelFragment panelFragment = (UserPanelFragment)
                                getSupportFragmentManager().findFragmentByTag("sharepix_userpanel");
                        panelFragment.showFirstUseTip();
                    }
                }
            });

            FragmentManager fragMan = getSupportFragmentManager();
            // Both fragments go into the same container. Every later lookup uses these two tags,
            // so a tag changed here must change everywhere.
            fragMan.beginTransaction().add(R.id.slidemenu, new SharepixTimelineFragment(),
                    "sharepix_timeline").commit();
            fragMan.beginTransaction().add(R.id.slidemenu, new UserPanelFragment(),
                    "sharepix_userpanel").commit();

            // The listener is registered before the detail request, so the reply has a receiver.
            // onDestroy clears it again.
            SharepixHandler.getInstance().setRoomDetailListener(roomDetailListener);
            SLLib.getRoomDetail(roomId);

            trackPage("SharedPix Moments Page");
        }
    }

    public void showMenu(View v) {
        menuContainer.addView(v);
    }

    /**
     * Removes every child of the container, whatever view is passed in.
     */
    public void dismissMenu(View v) {
        menuContainer.removeAllViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes only when the panel is open, matching the refresh done on reaching state 4.
        if (slideMenu != null && slideMenu.isOpen()) {
            SLLib.refreshRoomDetail(roomId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the handler's listener so room-detail replies stop reaching this destroyed
        // activity.
        SharepixHandler.getInstance().setRoomDetailListener(null);

        // dismiss dialog when activity destroyed
        if (invitationDialog != null) 
            invitationDialog.dismiss();
        invitationDialog = null;
        invitationPending = false;

        // invitationListener removes itself on its first report; this covers the case where no
        // report arrived before destruction.
        MomentStore.getInstance().removeMomentListener(invitationListener);
    }

    public void logoutFacebook() {
        if (slideMenu != null) {
            slideMenu.open(true, true);
        }
    }

    public void logoutNone() {
        showLeaveRoomDialog();
    }

    /**
     * Builds the leave-room confirmation from a custom layout. The title uses the delete message
     * for the room owner and the quit message otherwise, both formatted with the room name. If
     * room is still null, the title keeps the layout's default text.
     */
    private void showLeaveRoomDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialog = inflater.inflate(R.layout.custom_alert_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setView(dialog);

        final AlertDialog alertDialog = builder.create();

        // set title
        TextView title = (TextView) dialog.findViewById(R.id.title);
        if (room != null) {
            String titleText = getString(room.isOwner() ? R.string.sharepix_delete_room_message :
                    R.string.sharepix_quit_sharepix, room.getRoomName());
            title.setText(titleText);
        }

        // no button
        Button noBtn = (Button) dialog.findViewById(R.id.no);
        noBtn.setText(getString(R.string.cancel));

        // yes button
        Button yesBtn = (Button) dialog.findViewById(R.id.yes);
        yesBtn.setText(getString(R.string.accept));

        title.setTypeface(FontUtils.proximaRegular());
        noBtn.setTypeface(FontUtils.proximaRegular());
        yesBtn.setTypeface(FontUtils.proximaRegular());

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The progress dialog appears only when SLLib accepts the request. The final false
                // makes it non-cancelable, so it stays until onRoomMemberChanged dismisses it.
                boolean result = SLLib.leaveRoom(roomId);
                if (result) {
                    leaveProgressDialog = android.app.ProgressDialog.show(SharepixTimelineActivity.this,
                            "", getString(R.string.sharepix_leave_room_dialog_message), true, false);
                }
            }
        });
        alertDialog.show();
    }

    public void showMainMenu(TrunxMainMenu menu) {
        if (menuContainer != null) {
            menuContainer.show(menu);
        }
    }

    /**
     * Works in four stages and re-enters itself from callbacks. First it needs the room
     * invitation, then the account invitation code, then a Branch short URL. Only when all three
     * exist does it show the share menu.
     */
    protected void createInvitation() {
        // Stage one: without a room invitation, a detail refresh is requested and the method
        // returns. onRoomDetailLoaded calls back in once the dialog and the pending flag are both
        // still set.
        if (room == null || TextUtils.isEmpty(room.getInvitation())) {
            SLLib.refreshRoomDetail(roomId);
            invitationPending = true;
            // The last argument makes the dialog cancelable. Its dismiss listener clears the
            // pending flag, so a reply arriving after the user backs out does not restart the
            // flow.
            invitationDialog = ProgressDialog.show(SharepixTimelineActivity.this, "",
                    getString(R.string.creating_invitation_url), true, true);
            invitationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    invitationPending = false;
                    invitationDialog = null;
                }
            });
            return;
        }

        String invitationCode = AccountManager.getInstance().getCurrentAccount().invitationCode;
        // No account invitation code: invitationListener calls back here when errorCode is 0. It
        // is removed when the first report arrives, or in onDestroy.
        if (TextUtils.isEmpty(invitationCode)) {
            // Stage two: no code yet, so the listener is added before the request is sent.
            MomentStore.getInstance().addMomentListener(invitationListener);
            SLLib.GetInvitationUrlToIncreaseQuota();
            return;
        }

        // Stage three: build a Branch short link that carries both the room invitation and the
        // account code as link data.
        if (TextUtils.isEmpty(invitationUrl)) {
            Branch branch = Branch.getInstance(getApplicationContext());
            branch.initSession();

            JSONObject tags = new JSONObject();
            try {
                tags.put("SharePixRoomInvitation", room.getInvitation());
                tags.put("RedeemInvitationCode", invitationCode);

                // The progress indicator started here is hidden in the link callback, on success
                // and failure alike.
                showProgress();

                branch.getShortUrl(tags, new Branch.BranchLinkCreateListener() {

                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        if (error == null) {
                            // On success the URL is cached and createInvitation runs again, this
                            // time taking the else branch and showing the share menu. On failure
                            // the URL stays empty, so the next invite attempt asks Branch again.
                            invitationUrl = url;
                            createInvitation();
                        } else {
                            Toast.makeText(getApplicationContext(), "Branch short url create failed: " + error.getMessage(),
                                    Toast.LENGTH_LONG).show();

                        }
                        hideProgress();
                    }
                });

                branch.closeSession();
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } else {
            // Stage four: a fresh menu is built on each call from the choices array plus a cancel
            // button.
            mainMenu = new TrunxMainMenu(this);
            mainMenu.addItemsFromResource(R.array.sharepix_invite_choices, false);
            mainMenu.addCancelButton();
            mainMenu.setOnMenuItmesClickListener(new IntCallback() {

                @Override
                public void onResult(int result) {

                    // No choice is acted on without a network connection, including the clipboard
                    // copy.
                    if (!DateFormatter.isNetworkAvailable(SharepixTimelineActivity.this)) {
                        Toast.makeText(SharepixTimelineActivity.this, getString(R.string.forgot_password_network_error), Toast.LENGTH_SHORT)
                        .show();
                        return;
                    }

                    // The same body, built from the room and the cached URL, is used for all three
                    // choices.
                    String body = SharepixEmailBuilder.buildEmailBody(SharepixTimelineActivity.this, room, invitationUrl);
                    // Result indices follow the item order in sharepix_invite_choices: 0 sends an
                    // email through a chooser, 1 shares plain text, 2 copies to the clipboard. Any
                    // other index does nothing.
                    switch (result) {
                    case 0:
                        DateFormatter.sendEmail(SharepixTimelineActivity.this, 
                                getString(R.string.sharepix_invite_email_subject),
                                body,
                                getString(R.string.sharepix_email_chooser));
                        break;
                    case 1:
                        DateFormatter.shareText(SharepixTimelineActivity.this, body);
                        break;
                    case 2:
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("trunx", body); 
                        clipboard.setPrimaryClip(clip);

                        break;
                    }
                }
            });

            showMainMenu(mainMenu);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost layer first: the menu overlay, then the open slide menu, and
        // only then the activity.
        if (menuContainer != null && menuContainer.isShowing()) {
            menuContainer.hide();
        } else if (slideMenu != null && slideMenu.isOpen()) {
            slideMenu.close(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Receives SLLib room results for any room, so each callback filters by roomId.
     */
    SharepixRoomDetailListener roomDetailListener = new SharepixRoomDetailListener() {

        @Override
        public void onRoomDetailLoaded(boolean success, int roomId, SPRoomDetail roomDetail) {
            // Success replies for other rooms are ignored. The failure branch further down is not
            // filtered by room.
            if (success && roomId == SharepixTimelineActivity.this.roomId) {
                if (roomDetail != null) {
                    // room changes only when a detail exists, but the fragments still receive
                    // roomDetail, which may be null.
                    room = roomDetail.getBasicInfo();
                }

                // Example: tapping invite with no invitation loaded sets pending and shows the
                // dialog, and this refresh then arrives. With an invitation the flow continues in
                // createInvitation; without one the user sees a retry toast. Returning here also
                // skips updating the fragments for this reply.
                if (invitationDialog != null && invitationPending) {
                    invitationDialog.dismiss();
                    invitationDialog = null;
                    invitationPending = false;
                    if (room == null || TextUtils.isEmpty(room.getInvitation())) {
                        Toast.makeText(SharepixTimelineActivity.this, "Sorry, please try again", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        createInvitation();
                    }
                }

                FragmentManager fragMan = getSupportFragmentManager();
                SharepixTimelineFragment spFrag = (SharepixTimelineFragment)
                        fragMan.findFragmentByTag("sharepix_timeline");
                if (spFrag != null) {
                    spFrag.bindRoomDetail(roomDetail);
                }

                UserPanelFragment panelFragment = (UserPanelFragment)
                        fragMan.findFragmentByTag("sharepix_userpanel");
                if (panelFragment != null) {
                    panelFragment.updateRoomDetail(roomDetail);
                }
            }

            // A failed load while an invitation dialog is open closes the dialog, whose dismiss
            // listener clears the pending flag, and reports a network problem.
            if (!success && invitationDialog != null) {
                invitationDialog.dismiss();
                invitationDialog = null;
                Toast.makeText(SharepixTimelineActivity.this,
                        SharepixTimelineActivity.this.getString(R.string.network_is_not_avaliable),
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRoomMemberChanged(int memberId, int roomId) {
            if (roomId == SharepixTimelineActivity.this.roomId) {
                // leave room result: dismiss the progress dialog and
                // close current activity on success
                trackRoomAction();

                if (leaveProgressDialog != null) {
                    leaveProgressDialog.dismiss();
                }

                if (memberId == 0 && roomId == SharepixTimelineActivity.this.roomId) {

                    finish();
                } else if (memberId == -1) {
                    Toast.makeText(SharepixTimelineActivity.this, getString(R.string.forgot_password_network_error),
                            Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(SharepixTimelineActivity.this, getString(R.string.sharepix_leave_room_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onRoomNameChanged(int type, int id, String name) {
            // The first argument is compared with roomId; id and name go to the user panel.
            if (type == SharepixTimelineActivity.this.roomId) {
                FragmentManager fragMan = getSupportFragmentManager();
                UserPanelFragment panelFragment = (UserPanelFragment)
                        fragMan.findFragmentByTag("sharepix_userpanel");
                if (panelFragment != null) {
                    panelFragment.onMemberAvatarChanged(id, name);
                }
            }
        }

    };

    /**
     * Returns null until the first successful detail load.
     */
    public SPRoom getRoom() {
        return room;
    }

    @Override
    protected void onGcmMessage(String action, String msgText, int eventId, Intent data) {
        // Only pushes whose event id equals roomServerId are handled. Join pushes refresh the
        // detail only while the panel is open. Shared-pix and quit pushes also download the room's
        // events, whether or not the panel is open. Close and kickout pushes finish the activity.
        if (roomServerId == eventId) {
            if (action.equals("push_msg_join_room")) {
                if(slideMenu != null && slideMenu.isOpen()) {
                    SLLib.refreshRoomDetail(roomId);
                }
            } else if (action.equals("push_msg_join_room_one_param")) {

                if(slideMenu != null && slideMenu.isOpen()) {
                    SLLib.refreshRoomDetail(roomId);
                }

            } else if (action.equals("push_msg_join_room_two_params")) {

                if(slideMenu != null && slideMenu.isOpen()) {
                    SLLib.refreshRoomDetail(roomId);
                }

            } else if (action.equals("push_msg_shared_pix")) {

                if(slideMenu != null && slideMenu.isOpen()) {
                    SLLib.refreshRoomDetail(roomId);
                }
                SLLib.downloadEventFromServer_refactor(roomId);
            } else if (action.equals("push_msg_shared_pix_one_param")) {

                SLLib.downloadEventFromServer_refactor(roomId);

                if(slideMenu != null && slideMenu.isOpen()) {
                    SLLib.refreshRoomDetail(roomId);
                }

            } else if (action.equals("push_msg_shared_pix_two_params")) {

                SLLib.downloadEventFromServer_refactor(roomId);

                if(slideMenu != null && slideMenu.isOpen()) {
                    SLLib.refreshRoomDetail(roomId);
                }

            } else if (action.equals("push_msg_close_room")) {

                finish();
            } else if (action.equals("push_msg_close_room_one_param")) {

                finish();

            } else if (action.equals("push_msg_close_room_two_params")) {

                finish();
            } else if (action.equals("push_msg_kickout")) {

                finish();
            } else if (action.equals("push_msg_kickout_one_param")) {

                finish();

            } else if (action.equals("push_msg_kickout_two_params")) {
                finish();
            } else if (action.equals("push_msg_quit_room")) {

                if(slideMenu != null && slideMenu.isOpen()) {
                    SLLib.refreshRoomDetail(roomId);
                }

                SLLib.downloadEventFromServer_refactor(roomId);

            } else if (action.equals("push_msg_quit_room_one_param")) {

                if(slideMenu != null && slideMenu.isOpen()) {
                    SLLib.refreshRoomDetail(roomId);
                }

                SLLib.downloadEventFromServer_refactor(roomId);

            } else if (action.equals("push_msg_quit_room_two_params")) {

                if(slideMenu != null && slideMenu.isOpen()) {
                    SLLib.refreshRoomDetail(roomId);
                }

                SLLib.downloadEventFromServer_refactor(roomId);
            }
        }
    }

    /**
     * Removes itself on the first report, so each request gets at most one callback. An error code
     * of 0 restarts createInvitation from the top; any other code shows a failure toast.
     */
    private MomentListenerAdapter invitationListener = new MomentListenerAdapter() {
        @Override
        public void onErrorReported(int errorCode, String errorMsg) {
            MomentStore.getInstance().removeMomentListener(this);
            if (errorCode == 0) {
                createInvitation();
            } else {
                Toast.makeText(SharepixTimelineActivity.this, "Get invitation url failed", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Tracks a delete-album event for the owner and a leave-album event otherwise. Nothing is
     * tracked while room is null.
     */
    final void trackRoomAction() {
        if (room != null) {
            if (room.isOwner()) {
                Analytics.getInstance().trackEventWithValue("SharedPixDeleteAlbum",
                        "SharedPix_Delete_Album", "SharedPix: delete an album", null);
            } else {
                Analytics.getInstance().trackEventWithValue("SharedPixLeaveAlbum",
                        "SharedPix_Leave_Album", "SharedPix: leave an album", null);
            }
        }
    }
}

/*
 * Shows the invitation link that the native layer generates and offers to share it or redeem
 * another user's code. onCreate registers inviteListener before requesting the link, and the reply
 * arrives through onErrorReported. A redeem request shows a progress indicator, and the core
 * message 39 reply hides it in showRedeemResult. A code from the intent is redeemed once, only on
 * a first creation.
 */
package net.bradetec.billing;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.bradetec.AccountManager;
import net.bradetec.R;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.TrunxAccount;
import net.bradetec.ui.IntCallback;
import net.bradetec.ui.MenuContainer;
import net.bradetec.ui.TrunxMainMenu;
import net.bradetec.ui.TrunxOptionsActivity;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;

/**
 * Invite friends for free storage: shows the user's invitation link and shares it (e-mail, text
 * message, copy), and redeems an inviter's code, either the "RedeemInvitationCode" extra or one
 * typed in. The link arrives as core 34, the redeem result as core 39.
 */
public class TrunxInviteUserActivity extends TrunxOptionsActivity {

	private TextView linkView;
	private String invitationUrl;

	/**
	 * Registered in onCreate and removed in onDestroy, so replies that arrive after the screen
	 * closes no longer reach linkView.
	 */
	private final MomentListenerAdapter inviteListener = new MomentListenerAdapter() {
		@Override
		public void onErrorReported(int errorCode, String url) {
			// Code 0 carries the invitation url.
			if (errorCode == 0 && !TextUtils.isEmpty(url)) {
				invitationUrl = url;
				TrunxAccount account = AccountManager.getInstance().getCurrentAccount();
				String code = account != null ? account.invitationCode : null;
				// The user's own invitation code, when the account has one, goes on a second line
				// under the url.
				linkView.setText(TextUtils.isEmpty(code) ? url : url + "\n" + code);
			} else {
				linkView.setText(R.string.undefined_error);
			}
		}

		@Override
		public void onMessageReceived(Message msg) {
			if (msg.what == 39) {
				Bundle data = msg.getData();
				// A reply without a result counts as -2, which shows the generic failure title.
				showRedeemResult(data.getInt("result", -2), data.getString("msg"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.share));
		setLeftIcon(R.drawable.sidemenu_elem_account);
		// Registered before the request below so the reply cannot arrive before anyone listens.
		MomentStore.getInstance().addMomentListener(inviteListener);
		SLLib.GetInvitationUrlToIncreaseQuota();
		String code = getIntent().getStringExtra("RedeemInvitationCode");
		// On a recreate after rotation savedInstanceState is non-null, so the code from the intent
		// is not redeemed a second time.
		if (!TextUtils.isEmpty(code) && savedInstanceState == null) {
			redeem(code);
		}
		trackPage("Invite Friends Page");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MomentStore.getInstance().removeMomentListener(inviteListener);
	}

	@Override
	protected void addContent(ViewGroup container) {
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(pad, pad, pad, pad);

		linkView = new TextView(this);
		linkView.setTypeface(FontUtils.proximaRegular());
		linkView.setTextIsSelectable(true);
		linkView.setGravity(Gravity.CENTER);
		linkView.setText(R.string.creating_invitation_url);
		body.addView(linkView);

		body.addView(button(R.string.share, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share button does nothing until the url has arrived.
				if (!TextUtils.isEmpty(invitationUrl)) {
					showInviteMenu(invitationUrl);
				}
			}
		}, pad));
		body.addView(button(R.string.redeem, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askForCode();
			}
		}, pad));
		container.addView(body);
	}

	private TextView button(int textId, View.OnClickListener listener, int pad) {
		TextView button = new TextView(this);
		button.setText(textId);
		button.setTypeface(FontUtils.proximaSemibold());
		button.setTextSize(17);
		button.setGravity(Gravity.CENTER);
		button.setPadding(pad, pad, pad, pad);
		button.setOnClickListener(listener);
		return button;
	}

	final void showInviteMenu(final String url) {
		TrunxMainMenu menu = new TrunxMainMenu(this);
		menu.addItemsFromResource(R.array.sharepix_invite_choices, true);
		menu.addCancelButton();
		// Positions follow R.array.sharepix_invite_choices: 0 e-mail, 1 text message, 2 copy.
		menu.setOnMenuItmesClickListener(new IntCallback() {
			@Override
			public void onResult(int position) {
				switch (position) {
				case 0:
					DateFormatter.sendEmail(TrunxInviteUserActivity.this, "Invitation From Trunx",
							getString(R.string.link_invitation_email_body, url), getString(R.string.sharepix_email_chooser));
					break;
				case 1:
					DateFormatter.sendSms(TrunxInviteUserActivity.this, getString(R.string.link_invitation_text, url));
					break;
				case 2:
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText("trunx", url));
					break;
				}
			}
		});
		((MenuContainer) findViewById(R.id.topContainer)).show(menu);
	}

	final void askForCode() {
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		new AlertDialog.Builder(this).setTitle(R.string.redeem_dialog_title).setMessage(R.string.redeem_dialog_message)
				.setView(input).setPositiveButton(R.string.redeem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String code = input.getText().toString().trim();
						// Blank or whitespace-only input is ignored without calling the native
						// side.
						if (!TextUtils.isEmpty(code)) {
							redeem(code);
						}
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	final void redeem(String code) {
		// The progress indicator stays until showRedeemResult hides it when the message 39 reply
		// arrives.
		showProgress();
		SLLib.LinkInvitationCode(code);
	}

	/** result 0 succeeded, -1 timed out, anything else failed; msg is the server's reason. */
	final void showRedeemResult(int result, String msg) {
		hideProgress();
		String title;
		String message;
		if (result == 0) {
			title = getString(R.string.congratulations);
			message = getString(R.string.verify_invitation_success_message);
		} else {
			// -1 picks the timeout title; any other nonzero value picks the failure title, and the
			// server's message replaces the default text when present.
			title = getString(result == -1 ? R.string.link_invitation_timeout : R.string.verify_invitation_failure_title);
			message = TextUtils.isEmpty(msg) ? getString(R.string.verify_invitation_failure_message) : msg;
		}
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton(R.string.ok, null).create().show();
	}
}

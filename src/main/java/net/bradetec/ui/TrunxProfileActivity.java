/*
 * Shows the signed-in account's profile: avatar, editable display name, email, memory count and
 * storage usage, plus password, logout, invite and premium-upgrade actions. onCreate binds the
 * views and handlers, asks the account and moment stores to refresh, and registers quotaCallback,
 * which receives stats, invitation, product-list and verification events from MomentStore. An
 * upgrade runs as a chain whose current step is kept in billingState: connectBilling sets up
 * IabHelper and asks the server for product ids, onNameChanged queries the store inventory,
 * inventoryListener either resends a saved purchase or launches a new one, purchaseListener checks
 * it and sends it for server verification, and onStatusChanged finishes. Every failure dialog's
 * Retry button resumes from the step recorded in billingState. A purchase still awaiting server
 * confirmation is saved in AppConfig, so the next onCreate sends it again.
 */
package net.bradetec.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.bradetec.AccountManager;
import net.bradetec.CameraPickerActivity;
import net.bradetec.R;
import net.bradetec.analytics.Analytics;
import net.bradetec.billing.BillingResult;
import net.bradetec.billing.BillingResultListener;
import net.bradetec.billing.IabHelper;
import net.bradetec.billing.Inventory;
import net.bradetec.billing.InventoryListener;
import net.bradetec.billing.Purchase;
import net.bradetec.billing.PurchaseResultListener;
import net.bradetec.billing.SkuDetails;
import net.bradetec.billing.TrunxInviteUserActivity;
import net.bradetec.core.AppConfig;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.TotalStatInfo;
import net.bradetec.model.TrunxAccount;
import net.bradetec.model.TrunxQuotaInfo;
import net.bradetec.util.BitmapUtils;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrunxProfileActivity extends BaseActivity
{
	private ImageView avatarView;
	TextView nickNameView;
	private TextView emailView;
	ImageView editView;
	TextView memoriesCountView;
	private TextView quotaUsedView;
	private TextView quotaTotalView;
	private View limitedButtons;
	private View unlimitedButtons;
	private View inviteFriendsButton;
	/**
	 * Rebuilt on every showInviteMenu call, so each menu holds the URL it was opened with.
	 */
	private TrunxMainMenu inviteMenu;
	
	/**
	 * While true, clickListener ignores every tap except the edit button, so nothing else can
	 * start while the rename field is open.
	 */
	boolean isEditingName;
	/**
	 * Shown in place of nickNameView while a name is being edited, and hidden again when the edit
	 * is saved or cancelled.
	 */
	EditText renameEdit;
	
	private TextView passwordView;
	private TextView logoutView;
	private TextView inviteFriendsView;
	private TextView upgradePremiumView;
	
	private View forwardView;
	private TrunxMainMenu avatarMenu;
	private MenuContainer topContainer;
	
	/**
	 * Chooses between a percentage and an absolute size in the usage text; read from AppConfig,
	 * read again in onCreate, and flipped and saved back by tapping the usage container.
	 */
	boolean useQuotaPercent = AppConfig.getInstance().isShowPercentage();
	
	private final boolean alwaysEnabled = true;
	
	/**
	 * Binds views, fonts and click handlers, fills the name and email from the current account,
	 * starts the data refreshes, then resends any saved unverified purchase before deciding
	 * whether to connect billing silently.
	 */
	@SuppressLint("WrongViewCast")
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.trunx_profile_layout);
		
		// Hosts the pop-up menus and the logout question shown through showMenu; onBackPressed
		// closes it before it closes the activity.
		topContainer = (MenuContainer) findViewById(R.id.topContainer);
		
		forwardView = findViewById(R.id.forward);
		forwardView.setOnClickListener(clickListener);
		
		avatarView = (ImageView) findViewById(R.id.avatar);
		nickNameView = (TextView) findViewById(R.id.nick_name);
		emailView = (TextView) findViewById(R.id.email);
		editView = (ImageView) findViewById(R.id.edit);
		memoriesCountView = (TextView) findViewById(R.id.memories_count);
		
		quotaUsedView = (TextView) findViewById(R.id.quota_used);
		quotaTotalView = (TextView) findViewById(R.id.quota_total);

			
		FontUtils.applyTypeface(FontUtils.proximaRegular(), findViewById(R.id.user_quota_container));
		
		FontUtils.applyTypeface(FontUtils.proximaSemibold(), quotaTotalView);
		
		FontUtils.applyTypeface(FontUtils.proximaSemibold(), memoriesCountView);
		FontUtils.applyTypeface(FontUtils.proximaSemibold(), quotaUsedView);
		
		FontUtils.applyTypeface(FontUtils.proximaLight(), findViewById(R.id.profile_page_tip1));
		FontUtils.applyTypeface(FontUtils.proximaLight(), findViewById(R.id.profile_page_tip2));
		
		limitedButtons = findViewById(R.id.profile_limited_buttons);
		unlimitedButtons = findViewById(R.id.profile_unlimited_buttons);
		inviteFriendsButton = findViewById(R.id.profile_invite_friends);
		
		View lm_btn = findViewById(R.id.learn_more_button);
		
		FontUtils.applyTypeface(FontUtils.proximaSemibold(), findViewById(R.id.profile_unlimited_title));
		FontUtils.applyTypeface(FontUtils.proximaLight(), findViewById(R.id.profile_unlimited_tip));
		
		FontUtils.applyTypeface(FontUtils.proximaSemibold(), inviteFriendsButton);
		FontUtils.applyTypeface(FontUtils.proximaLight(), findViewById(R.id.profile_invite_friends_tip));
			
		FontUtils.applyTypeface(FontUtils.proximaSemibold(), lm_btn);
				
		inviteFriendsButton.setOnClickListener(clickListener);
		lm_btn.setOnClickListener(clickListener);
			
		passwordView = (TextView) findViewById(R.id.password);
		logoutView = (TextView) findViewById(R.id.logout);
		renameEdit = (EditText) findViewById(R.id.rename);
		
		inviteFriendsView = (TextView) findViewById(R.id.invite_friends); 
		inviteFriendsView.setTypeface(FontUtils.proximaSemibold());
		inviteFriendsView.setTextSize(21.3f);
		
		upgradePremiumView = (TextView) findViewById(R.id.upgrade_premium);
		upgradePremiumView.setTypeface(FontUtils.proximaSemibold());
		upgradePremiumView.setTextSize(21.3f);
		
		//refresh data
		TrunxAccount trunxAccount=AccountManager.getInstance().getCurrentAccount();
		// The name goes through updateNickName so an empty real name shows the prompt; the email
		// line shows the account's userName field.
		updateNickName(trunxAccount.realName);
		emailView.setText(trunxAccount.userName);
		
		nickNameView.setTypeface(FontUtils.proximaSemibold());
		nickNameView.setTextSize(23.3f);
		
		emailView.setTypeface(FontUtils.proximaLight());
		emailView.setTextSize(19.3f);
		
		renameEdit.setTypeface(FontUtils.proximaSemibold());
		renameEdit.setTextSize(23.3f);
		
		passwordView.setTypeface(FontUtils.proximaSemibold());
		passwordView.setTextSize(18f);
		
		// Accounts whose source is 1 or 2 get no password entry, and the separator under it is
		// hidden too so no stray divider is left.
		int type=AccountManager.getInstance().getCurrentAccount().getAcccountSource();
		if(type==1 || type==2)
		{
			passwordView.setVisibility(View.GONE);
			findViewById(R.id.password_logout_separator).setVisibility(View.GONE);
		}
		logoutView.setTypeface(FontUtils.proximaSemibold());
		logoutView.setTextSize(18f);
		
		avatarView.setOnClickListener(clickListener);
		editView.setOnClickListener(clickListener);
		passwordView.setOnClickListener(clickListener);
		logoutView.setOnClickListener(clickListener);
		inviteFriendsView.setOnClickListener(clickListener);
		upgradePremiumView.setOnClickListener(clickListener);
		
		findViewById(R.id.quota_used_container).setOnClickListener(clickListener);
		
		// Editing starts off; the edit button turns it on, and the keyboard action or a second
		// edit tap turns it off.
		isEditingName = false;
		// Pressing Done or Next on the keyboard saves the rename; other actions return false so
		// the editor handles them as usual.
		renameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
				{
					isEditingName = false;
					editView.setSelected(false);
					editView.setImageResource(R.drawable.profile_btn_edit_norm);
					EditText text = (EditText) v;
					String newName = text.getText().toString();
					
					// The field is emptied as it hides; the edit button fills it again from the
					// label the next time editing starts.
					v.setVisibility(View.GONE);
					v.setText("");
					
					// The label is updated right away, before the server answers, and an empty
					// entry brings back the prompt; the toast tells the user the change is still
					// in progress.
					updateNickName(newName);
					nickNameView.setVisibility(View.VISIBLE);
					
					AccountManager.getInstance().updateUserName(newName);
					
					((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(text.getWindowToken(), 
							0);
					
					Toast.makeText(TrunxProfileActivity.this, getResources().getString(R.string.options_menu_profile_modify_name_in_progress), Toast.LENGTH_SHORT).show();
					
					return true;
				}else
				{
					return false;
				}
			}
		});
				
		// Read again so a value saved since the field was initialised is used by the first
		// updateQuotaUsed call in onResume.
		useQuotaPercent = AppConfig.getInstance().isShowPercentage();
		
	    // The listener is registered before the refresh calls so their results can reach
	    // quotaCallback; onResume registers it again after each onPause removal.
	    AccountManager.getInstance().refreshUserInfo();
	    MomentStore.getInstance().addMomentListener(quotaCallback);
	    MomentStore.getInstance().refreshTotalStat();	    
		SLLib.refreshUserQuota();
		
		//verify purchase when open profile
		boolean verifying = verifyInventory(null, false);
		
		//check google play service
		int errcode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Billing is connected silently here: no waiting dialog, and errors stay quiet because no
		// upgrade is pending. Not while a saved purchase is being verified, so billingState keeps
		// VERIFY_RESULT_FROM_SERVER.
		if(errcode == ConnectionResult.SUCCESS && !verifying) {
			//get product info from google ,init billing helper
			connectBilling(false);
		}
	}
	
	/**
	 * newNickName must be non-null since isEmpty is called on it. An empty name shows the
	 * edit-your-name prompt with alpha 0x99 (semi-transparent); any other name is drawn fully
	 * opaque.
	 */
	private void updateNickName(final String newNickName) 
	{
		if(newNickName.isEmpty())
		{
			nickNameView.setTextColor(0x99999999);
			nickNameView.setText(getString(R.string.edit_your_name));
		}else
		{
			nickNameView.setTextColor(0xFF5B2E91);
			nickNameView.setText(newNickName);
		}
		
	}


	/**
	 * Runs again whenever the activity returns, for example from the avatar pickers started by
	 * menuListener, so the avatar and quota views are redrawn from MomentStore's cached quota
	 * info.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		updateAvatar();
		
		TrunxQuotaInfo info = MomentStore.getInstance().getQuotaInfo();
		updateMemories(info);
		updateQuotaUsed(info);
		
	    showUnlimitedButtons(info.isUnlimited);
	    
	    MomentStore.getInstance().addMomentListener(quotaCallback);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// While paused, no quota or verification event can update views or show dialogs on this
		// activity.
		MomentStore.getInstance().removeMomentListener(quotaCallback);
	}
	
	/**
	 * Loads the stored cropped photo at the two sizes taken from dimension resources; when it
	 * returns null, the placeholder avatar is shown instead.
	 */
	private void updateAvatar()
	{
		Bitmap bitmap = BitmapUtils.loadCroppedPhoto(getResources().getDimensionPixelSize(R.dimen.profile_avatar_radius),
				getResources().getDimensionPixelSize(R.dimen.sidlemenu_loop_width));
		Drawable drawable = bitmap != null ? new BitmapDrawable(getResources(), bitmap)
				: getResources().getDrawable(R.drawable.sidemenu_elem_placeholder_avatar);
		avatarView.setImageDrawable(drawable);
	}
	
	/**
	 * Exactly one of the two button groups is visible: the unlimited group for unlimited accounts,
	 * the limited group otherwise.
	 */
	private void showUnlimitedButtons(boolean isUnlimited) 
	{
		unlimitedButtons.setVisibility(isUnlimited?View.VISIBLE:View.GONE);
		limitedButtons.setVisibility(!isUnlimited?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Receives MomentStore events: total stats, subscription verification status, invitation URL
	 * through onErrorReported, and the server's product list through onNameChanged.
	 */
	private MomentListenerAdapter quotaCallback=new MomentListenerAdapter()
	{
		@Override
		public void onStatsChanged() 
		{
			// The memory count is the sum of the audio, video, text and image counts, for example
			// 2 + 3 + 4 + 1 = 10.
			TotalStatInfo ti = MomentStore.getInstance().getTotalStat();
			int num = ti.getAudio()+ti.getVideo()+ti.getText();
			num += ti.getImage();
			
			memoriesCountView.setText(""+num);
		}
		
		@Override
		public void onStatusChanged(int errorCode, String errorMessage) 
		{
			// Handles the server's answer to VerifySubscriptionFromGooglePlayServer.
			Log.d("Iab", "onVerifySubscriptionFromServer return code:" + errorCode);
			// Codes 0 and 3302 count as verified: the saved purchase is cleared so it is not sent
			// again, and hideWaitingDialog(true) shows the completion dialog, disposes the helper
			// and shows the unlimited buttons.
			if(errorCode == 0 || errorCode == 3302)
			{
				AppConfig.getInstance().clearLastIabInfo();
			    hideWaitingDialog(true);
			    return;
			}
			        
			// -1 and every code up to 3301 are handled as retryable; any other code takes the
			// final branch.
			if(errorCode == -1 || errorCode <= 3301) 
			{
				// The counter rises inside the delayed runnable, so counts 0, 1 and 2 each
				// schedule a resend after 2000 ms; the fourth failure finds 3 and asks the user
				// instead.
				if(verifyRetryCount < 3 && currentPurchase != null)
			    {
			    	Log.d("Iab", "verify network error, retry it!");
			        Runnable r = new Runnable(){
			        	public void run() 
			        	{
			        		verifyRetryCount++;
			        		SLLib.VerifySubscriptionFromGooglePlayServer(currentPurchase.getToken(), currentPurchase.getSku(), currentPurchase.getOrderId());
			        	}
			        };
			        CoreMessageHandler.getInstance().postDelayed(r, 2000);
				}else if(verifyRetryCount >= 3)
			    {
					// The counter is reset after the dialog, so a manual Retry gets three more
					// automatic resends before the dialog appears again.
					hideWaitingDialog(false);
			        new AlertDialog.Builder(TrunxProfileActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
			            .setTitle(getString(R.string.purchase_verify_failure_title))
			            .setMessage(getString(R.string.purchase_verify_failure_message))
			            .setPositiveButton(getString(R.string.purchase_verify_failure_dialog_retry), new DialogInterface.OnClickListener()
			            		{
			        				public void onClick(DialogInterface dialog, int which) 
			        				{
			        					// A manual retry shows the waiting dialog again; the
			        					// answer comes back into this same method.
			        					showWaitingDialog();
			        					SLLib.VerifySubscriptionFromGooglePlayServer(currentPurchase.getToken(), currentPurchase.getSku(), currentPurchase.getOrderId());
			        				}
			        			}
			            		)
			            .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener()
			            		{
			        				public void onClick(DialogInterface dialog, int which) 
			        				{
			        					dialog.dismiss();
			        				}
			        			}
			            		)
			            .create().show();
			        
			        verifyRetryCount = 0;
			    }
			                
			}else 
			{
				// Any other code shows the server's message with a Help button that passes the
				// order id and token of currentPurchase, or an empty body when there is none, to
				// DateFormatter.sendEmail.
				hideWaitingDialog(false);
			    new AlertDialog.Builder(TrunxProfileActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
			    	.setTitle(getString(R.string.purchase_verify_failure_dialog_terrible))
			    	.setMessage(errorMessage)
			    	.setPositiveButton(getString(R.string.help), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								DateFormatter.sendEmail(TrunxProfileActivity.this, "Help", currentPurchase == null ? "" :
																"Order ID:"+currentPurchase.getOrderId()+"\nToken:"+currentPurchase.getToken(), 
																"Send help to");	
							}
						}
					)
					.create().show();
			}
		}
		
		@Override
		public void onErrorReported(int errorCode, String errorMessage) 
		{
			// Code 0 carries the invitation URL in errorMessage and opens the invite menu; any
			// other code only shows a toast.
			if (errorCode == 0) 
			{
				hideWaitingDialog(false);
				showInviteMenu(errorMessage);
			} else 
			{
				Toast.makeText(TrunxProfileActivity.this, "Get invitation url failed", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		public void onNameChanged(String jsonObj) 
		{
			try 
			{
				JSONObject jsonObject = new JSONObject(jsonObj);
				int code = jsonObject.optInt("code");
				String msg = jsonObject.optString("msg");
				if( code == 0 && msg.equals("success"))
				{
					JSONObject result = jsonObject.optJSONObject("result");
					if( result != null && result.optJSONArray("product") != null )
					{
						JSONArray product = result.optJSONArray("product");
						ArrayList<String> productId = new ArrayList<String>(product.length());
						for(int i = 0; i < product.length(); i++)
						{
							JSONObject item = product.getJSONObject(i);
							String name = item.optString("name");
							item.optInt("plan");
							if(!TextUtils.isEmpty(name))
								productId.add(name);
						}
						
						// If no names were found, nothing more happens and billingState stays at
						// FETCH_ID_LIST_FROM_SERVER.
						if(productId.size() > 0) 
						{
							try 
							{
								// An IllegalStateException from the helper is dropped; productIds
								// and the state are still set, so Retry at
								// FETCH_DETAIL_FROM_GOOGLEPLAY queries the same list again.
								billingHelper.queryInventoryAsync(true, productId, inventoryListener);
							} catch (IllegalStateException e) {}
							
						    productIds = productId;
							billingState = PurchaseFlowState.FETCH_DETAIL_FROM_GOOGLEPLAY;
						}
					}else 
					{
						// showErrorDialog always closes the waiting dialog but shows the Retry
						// dialog only while an upgrade is pending.
						showErrorDialog("Failed Resolve Data", "please try again.", dialogClickListener);
						return;
					}
				}else
				{
					showErrorDialog("Failed Fetch Product", "please check your network connection and try again.", dialogClickListener);
					return;
				}
			} catch (JSONException e) 
			{
				// A malformed reply only closes the waiting dialog; no Retry dialog is offered.
				e.printStackTrace();
				hideWaitingDialog(false);
				return;
			}
			
		}
		
	};
	
	/**
	 * Handles the avatar menu: position 0 opens CameraPickerActivity with action "pick_avatar" and
	 * StartParamMode 0, position 1 opens PickAvatarActivity, and any other position does nothing.
	 */
	private IntCallback menuListener = new IntCallback()
	{
		@Override
		public void onResult(int position) 
		{
			switch(position)
			{
			case 0:
			{
				Intent intent = new Intent(TrunxProfileActivity.this, 
						CameraPickerActivity.class);
				intent.putExtra("StartParamMode",
						0);
				intent.setAction("pick_avatar");
				startActivity(intent);
				break;
			}
			case 1:
			{
				Intent intent = new Intent(TrunxProfileActivity.this,
						PickAvatarActivity.class);
				startActivity(intent);
				break;
			}
			}
		}
	};
	
	/**
	 * Positions follow the invite choices array: 0 passes an email subject and a body holding the
	 * URL to DateFormatter.sendEmail, 1 passes an SMS text with the URL to DateFormatter.sendSms,
	 * and 2 copies the bare URL to the clipboard.
	 */
	private void showInviteMenu(final String url)
	{
		inviteMenu = new TrunxMainMenu(this);
		inviteMenu.addItemsFromResource(R.array.sharepix_invite_choices,false);
		inviteMenu.setCancleBtn("Send invitation later");
		inviteMenu.setOnMenuItmesClickListener(new IntCallback() 
		{
			@Override
			public void onResult(int position) 
			{
				switch (position) 
				{
				case 0:{
					DateFormatter.sendEmail(TrunxProfileActivity.this
							, "Invitation From Trunx", getString(R.string.link_invitation_email_body, url), 
							getString(R.string.sharepix_email_chooser));
					break;
				}
				case 1:{
					DateFormatter.sendSms(TrunxProfileActivity.this
							, getString(R.string.link_invitation_text, url));
					break;
				}
				case 2:{
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText("trunx", url));
					break;
				}
				}
			}
		});
		showMenu(inviteMenu);
	}
	
	/**
	 * One listener serves every button and dispatches on the tapped view's id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// While a name is being edited, even the back arrow is ignored until the edit button
			// closes the editor.
			if(isEditingName && v.getId() != R.id.edit)
				return;
			
			switch(v.getId())
			{
			case R.id.forward:
			{
				finish();
				break;
			}
			case R.id.avatar:
			{
				// The avatar tap opens the avatar choice menu built by logoutFacebook.
				logoutFacebook();
				break;
			}
			case R.id.password:
			{
				// 修改密码
				Intent intent = new Intent(getApplicationContext(), ModifyPassword.class);
				startActivity(intent);
				break;
			}
			case R.id.edit:
			{
				// The selected state records whether editing is on: if it was selected, this tap
				// cancels the edit without saving; otherwise it opens the editor.
				boolean isSelec = editView.isSelected();
				editView.setSelected(!isSelec);
				
				if( isSelec )
				{
					isEditingName = false;
					nickNameView.setVisibility(View.VISIBLE);
					renameEdit.setVisibility(View.GONE);
					editView.setImageResource(R.drawable.profile_btn_edit_norm);
					((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(renameEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				}else
				{
					isEditingName = true;
					nickNameView.setVisibility(View.GONE);
					renameEdit.setVisibility(View.VISIBLE);
					// The field starts with the label's text, which is the prompt string when no
					// name is set; selectAll makes the first keystroke replace it.
					renameEdit.setText(nickNameView.getText());
					renameEdit.selectAll();
					renameEdit.requestFocus();
					((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(renameEdit, InputMethodManager.SHOW_IMPLICIT);
					editView.setImageResource(R.drawable.profile_btn_edit_selec);
				}
				
				break;
			}
			case R.id.logout:
			{
				Analytics.getInstance().trackEventWithValue("Logout","LogoutBtn_Clicked", "Logout", null);
				// The logout question opens in topContainer; only onYes calls logoutToTutorial,
				// and each answer is tracked separately.
				final AskingYesNoQuestionView askLogoutView = new AskingYesNoQuestionView(TrunxProfileActivity.this,R.string.logout_question);
				askLogoutView.setOnDeleteListener(new YesNoListener()
				{
					@Override
					public void onYes() 
					{
						logoutToTutorial();
						Analytics.getInstance().trackEventWithValue("Logout","LogoutConfirmBtn_Clicked", "Logout confirm button clicked", null);
					}

					@Override
					public void onNo() 
					{
						Analytics.getInstance().trackEventWithValue("Logout","LogoutCancelBtn_Clicked", "Logout cancel button clicked", null);
					}
				});
				showMenu(askLogoutView);
				
				
				break;
			}
			case R.id.quota_used_container:
			{
				// The choice is saved to AppConfig and the usage text is redrawn at once from the
				// cached quota info.
				useQuotaPercent = !useQuotaPercent;
				AppConfig.getInstance().setShowPercentage(useQuotaPercent);
				
				TrunxQuotaInfo quota = MomentStore.getInstance().getQuotaInfo();
				updateQuotaUsed(quota);
				Analytics.getInstance().trackCategoryAction("ChangeUsedQuotaDisplayStyle", "ChangeUsedQuotaDisplayStyleBtn_Clicked");		
				break;
			}
			// The menu entry and the limited-account button both open the invite screen.
			case R.id.invite_friends:
			case R.id.profile_invite_friends:
			{
				Intent intent = new Intent(TrunxProfileActivity.this, TrunxInviteUserActivity.class);
				startActivity(intent);
				Analytics.getInstance().trackCategoryAction("GoToInviteFriend", "EarnFreeStorageBtn_Clicked");
				break;
			}
			case R.id.upgrade_premium:
			{
				// The flag is set before logoutNone so that billing errors now show Retry dialogs
				// and a loaded inventory goes on to launch the purchase.
				isUpgradePending = true;
				logoutNone();
				Analytics.getInstance().trackCategoryAction("GoToPremium", "Premium_Selected");
				break;
			}
			case R.id.learn_more_button:
				// Opens the learn-more URL from string resources with ACTION_VIEW.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.user_quota_learn_more_url)));
				startActivity(i);
				Analytics.getInstance().trackCategoryAction("LearnMore", "LearnMoreBtn_Clicked");
				break;
			default:
				break;
			}
			
		}
	};
	
	/**
	 * Builds a fresh avatar choice menu with a cancel button; taps on its items go to
	 * menuListener.
	 */
	protected void logoutFacebook()
	{
		avatarMenu = new TrunxMainMenu(this);
		avatarMenu.addItemsFromResource(R.array.avatar_choices,false);
		avatarMenu.addCancelButton();
		avatarMenu.setOnMenuItmesClickListener(menuListener);
		showMenu(avatarMenu);
	}
	
	/**
	 * When the quota is exceeded, only the usage text is redrawn and the total text is left
	 * unchanged; in both cases the button groups follow isUnlimited.
	 */
	@Override
	protected void onQuotaUpdated(TrunxQuotaInfo quotaInfo) 
	{
		if( quotaInfo.isExceedQuota() )
		{
			updateQuotaUsed(quotaInfo);
		}else
		{
			updateQuotaUsed(quotaInfo);
			updateMemories(quotaInfo);
		}
		
		showUnlimitedButtons(quotaInfo.isUnlimited);
	}
	
	/**
	 * The parameter is not used; the total text always comes from MomentStore.getQuotaText.
	 */
	private void updateMemories(TrunxQuotaInfo quotaInfo) 
	{
		quotaTotalView.setText(MomentStore.getInstance().getQuotaText(this));
	}


	/**
	 * Unlimited accounts, or the size setting, show the used size; otherwise the percentage is
	 * truncated, for example 512 of 1024 gives "50%", 0 gives "0%", and 5 of 1000 (0.5) gives
	 * "<1%".
	 */
	private void updateQuotaUsed(TrunxQuotaInfo quotaInfo) 
	{
		if(quotaInfo.isUnlimited || !useQuotaPercent)
		{
			quotaUsedView.setText(DateFormatter.formatSize(quotaInfo.used));
		}else
		{
			double dv = (double)quotaInfo.used/(double)quotaInfo.quota;
			dv *= 100;
			
			if(dv >= 1 || dv == 0)
			{
				int percent = (int) dv;
				quotaUsedView.setText(String.format(Locale.US, "%d%%", percent));
			}else 
			{
				quotaUsedView.setText("<1%");
			}
		}
	}
	
	/**
	 * Every pop-up on this screen goes through topContainer, so onBackPressed can close any of
	 * them.
	 */
	protected void showMenu(View contentView)
	{
		topContainer.show(contentView);
	}
	
	@Override
	public void onBackPressed() 
	{
		// The first back press closes an open menu; only a press with no menu showing finishes the
		// activity.
		if(topContainer.isShowing())
		{
			topContainer.hide();
		}else
		{
			finish();
		}
	}
	
	// 升级premium相关
	IabHelper billingHelper;
	/**
	 * At most one waiting dialog is tracked; showWaitingDialog makes one only when none is
	 * showing, and hideWaitingDialog drops it.
	 */
	private Dialog waitingDialog;
	/**
	 * The purchase being verified; set by purchaseListener and verifyInventory, and read again by
	 * every retry path.
	 */
	Purchase currentPurchase;
	/**
	 * Request code passed to launchPurchaseFlow; IabHelper matches it in onActivityResult.
	 */
	static final int RC_REQUEST = 10001;
	/**
	 * Automatic resends of the current verification; reset to 0 once the user is asked.
	 */
	int verifyRetryCount = 0;
	/**
	 * Set by the first verifyInventory call; later calls with showWaiting false return false at
	 * once.
	 */
	private boolean isVerifying = false;
	/**
	 * Product ids from the server; index 0 is the product whose price is shown and which is
	 * bought.
	 */
	List<String> productIds;

	    /**
	     * The last billing step started; the Retry button of dialogClickListener resumes from it.
	     */
	    PurchaseFlowState billingState = PurchaseFlowState.FLOW_NOT_STARTED;
	    /**
	     * Becomes true once an inventory query succeeds.
	     */
	    boolean isBillingReady = false;
	    /**
	     * True while the user has asked to upgrade; it enables the error dialogs and the automatic
	     * launch, and is cleared by launchPurchase or by Cancel.
	     */
	    boolean isUpgradePending = false;
	
	   /**
	    * Reuses one helper and runs setup only once; either way it then asks the server for the
	    * product list, whose answer arrives in quotaCallback.onNameChanged.
	    */
	   private void connectBilling(final boolean showWaiting)
	    {
	        if(showWaiting)
	            showWaitingDialog();

	        if(billingHelper == null)
	        {
	            billingHelper = new IabHelper(getApplicationContext());
	        }
	        billingState = PurchaseFlowState.CONNECT_TO_GOOGLEPLAY;
	        if(!billingHelper.isSetupDone) {
	            billingHelper.startSetup(new BillingResultListener() {
	                @Override
	                public void onBillingResult(BillingResult billingResult) {
	                    // A silent connect (showWaiting false) fails without a dialog and leaves
	                    // billingState at CONNECT_TO_GOOGLEPLAY, so a later Retry connects again.
	                    if (billingResult.isFailure()) {
	                        if(showWaiting)
	                            showErrorDialog("Communicate error", "Trunx can't establish connection with GooglePlayStore client.", dialogClickListener);
	                    } else {
	                        // hideWaitingDialog(true) can dispose and null the helper before setup
	                        // answers, so the chain only goes on while the helper exists.
	                        if (billingHelper != null) {
	                            billingState = PurchaseFlowState.FETCH_ID_LIST_FROM_SERVER;
	                            SLLib.GetProductListFromGooglePlayServer();
	                        }
	                    }
	                }
	            });
	        }
	        else
	        {
	            billingState = PurchaseFlowState.FETCH_ID_LIST_FROM_SERVER;
	            SLLib.GetProductListFromGooglePlayServer();
	        }
	    }
	
	/**
	 * Always closes the waiting dialog, but shows the Retry/Cancel dialog only during a pending
	 * upgrade; both buttons go to the given listener.
	 */
	private void showErrorDialog(String title, String message, DialogInterface.OnClickListener listener)
    {
        hideWaitingDialog(false);
        if(!isUpgradePending)
            return;
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(TrunxProfileActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        try 
        {
            alertDlg.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Retry", listener)
                    .setNegativeButton(R.string.cancel, listener)
                    .create().show();
        }catch (WindowManager.BadTokenException e)
        {
            // Showing a dialog can throw BadTokenException once the activity's window is gone; it
            // is caught so the billing callback does not crash.
            e.printStackTrace();
        }
    }
	    
	    /**
	     * Cancel ends the pending upgrade; Retry repeats the step recorded in billingState, each
	     * step continuing the chain through its usual callback.
	     */
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface paramDialogInterface, int paramInt)
	        {
	            paramDialogInterface.dismiss();
	            switch (paramInt){
	                case DialogInterface.BUTTON_NEGATIVE:
	                    paramDialogInterface.dismiss();
	                    isUpgradePending = false;
	                    break;
	                case DialogInterface.BUTTON_POSITIVE:
	                    switch (billingState)
	                    {
	                        case CONNECT_TO_GOOGLEPLAY:
	                            showWaitingDialog();
	                            connectBilling(true);
	                            break;
	                        case FETCH_ID_LIST_FROM_SERVER:
	                            showWaitingDialog();
	                            SLLib.GetProductListFromGooglePlayServer();
	                            break;
	                        case FETCH_DETAIL_FROM_GOOGLEPLAY:
	                            showWaitingDialog();
	                            billingHelper.queryInventoryAsync(true, productIds, inventoryListener);
	                            break;
	                        // Both states restart the store purchase with the first product id and
	                        // the account uid as payload, marking the transaction open first.
	                        case VERIFY_PAYLOAD_FROM_GOOGLEPLAY:
	                        case LAUNCH_PURCHASE_TO_GOOGLEPLAY:
	                            AppConfig.getInstance().setInPurchaseTransaction(true);
	                            billingHelper.launchPurchaseFlow(TrunxProfileActivity.this, productIds.get(0), RC_REQUEST, purchaseListener, AccountManager.getInstance().getCurrentAccount().uid);
	                            break;
	                        // Resends currentPurchase to the server; the answer goes to
	                        // quotaCallback.onStatusChanged.
	                        case VERIFY_RESULT_FROM_SERVER:
	                            showWaitingDialog();
	                            SLLib.VerifySubscriptionFromGooglePlayServer(currentPurchase.getToken(), currentPurchase.getSku(), currentPurchase.getOrderId());
	                            break;
	                    }
	                    break;

	                default:paramDialogInterface.dismiss();
	                    break;
	            }
	        }
	    };
	    
	    /**
	     * With success, it also shows the completion dialog, disposes the helper and resets
	     * billingState, so a later upgrade connects again from the start.
	     */
	    final void hideWaitingDialog(boolean success)
	    {
	        if(waitingDialog != null)
	        {
	            waitingDialog.dismiss();
	            waitingDialog = null;
	        }

	        if(success)
	        {
	            new AlertDialog.Builder(TrunxProfileActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
	                    .setTitle("Upgrade Complete!")
	                    .setMessage("Congratulations! You now have an Unlimited Account")
	                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	                    {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which)
	                        {
	                            dialog.dismiss();
	                        }
	                    })
	                    .create().show();

	            if(billingHelper != null)
	            {
	                billingHelper.dispose();
	                billingHelper = null;
	            }
	            billingState = PurchaseFlowState.FLOW_NOT_STARTED;
	            showUnlimitedButtons(true);
	        }
	    }
	    
	    /**
	     * launchPurchaseFlow passes the current uid as the developer payload, so a purchase only
	     * counts as this account's when its payload equals that uid.
	     */
	    public static boolean isOwnPurchase(Purchase paramPurchase)
	    {
	        return AccountManager.getInstance().getCurrentAccount().uid.equals(paramPurchase.getDeveloperPayload());
	    }
	    
	    /**
	     * Once the helper has been disposed, a late inventory result is ignored.
	     */
	    InventoryListener inventoryListener = new InventoryListener()
	    {
	        @Override
	        public void onInventoryLoaded(BillingResult billingResult, final Inventory inventory)
	        {
	            Logger.debug("Iab", "Query inventory finished");
	            if(billingHelper == null)
	            {
	                return;
	            }

	            if(billingResult.isFailure())
	            {
	                showErrorDialog("Connect to GooglePlay failed", "Trunx can't load subscription details from GooglePlay, please check your network connection and try again.", dialogClickListener);
	            }
	            else
	            {
	                isBillingReady = true;
	                runOnUiThread(new Runnable(){
	                    @Override
	                    public void run() {
	                        // The tip shows the price of the first product id from the server
	                        // list, when the store knows that product.
	                        SkuDetails skuDetailsenterprise_plus_membersaaa = inventory.getSkuDetails(productIds.get(0));
	                        // No tip price is set when the store has no details for that id.
	                        if (skuDetailsenterprise_plus_membersaaa != null)
	                            ((TextView)findViewById(R.id.profile_page_tip1)).setText(getString(R.string.upgrade_tip, new Object[] {skuDetailsenterprise_plus_membersaaa.getPrice()}));
	                    }
	                });

	                // A true result means a saved or open purchase was sent for verification, so
	                // no new purchase is launched; launching also needs an upgrade to be pending.
	                if(isUpgradePending && !verifyInventory(inventory, true))
	                {
	                    launchPurchase();
	                }
	            }
	        }
	    };

	    /**
	     * The open-transaction flag is cleared first, whatever the result.
	     */
	    PurchaseResultListener purchaseListener = new PurchaseResultListener()
	    {
	        @Override
	        public void onPurchaseResult(BillingResult billingResult, Purchase purchase)
	        {
	            AppConfig.getInstance().setInPurchaseTransaction(false);
	            if(billingHelper == null)
	            {
	                return;
	            }
	            else if(billingResult.isFailure())
	            {
	                showErrorDialog("Purchase failed", "failed to finish transaction with GooglePlay", dialogClickListener);
	            }
	            else
	            {
	                // The state is set before the payload check, so Retry after a mismatch
	                // launches the purchase again.
	                billingState = PurchaseFlowState.VERIFY_PAYLOAD_FROM_GOOGLEPLAY;
	                if (!isOwnPurchase(purchase))
	                {
	                    showErrorDialog("Purchase verify failed", "purchase info mismatch your account.", dialogClickListener);
	                }
	                else{
	                    currentPurchase = purchase;
	                    showWaitingDialog();
	                    // The purchase JSON is saved before the request so that, if the app closes
	                    // before the server confirms, the next onCreate sends it again; codes 0
	                    // and 3302 clear it.
	                    AppConfig.getInstance().setLastIabInfo(currentPurchase.getOriginalJson());
	                    billingState = PurchaseFlowState.VERIFY_RESULT_FROM_SERVER;
	                    SLLib.VerifySubscriptionFromGooglePlayServer(currentPurchase.getToken(), currentPurchase.getSku(), currentPurchase.getOrderId());
	                }
	            }
	        }
	    };

	    /**
	     * Checks the purchase saved in AppConfig first; if there is none and a transaction is
	     * marked open, it checks the inventory's purchases. Returns true only when a verification
	     * request was sent.
	     */
	    final boolean verifyInventory(Inventory inventory, boolean showWaiting)
	    {
	        if(isVerifying && !showWaiting)
	            return false;

	        isVerifying = true;
	        String iabInfo = AppConfig.getInstance().getLastIabInfo();
	        if(!TextUtils.isEmpty(iabInfo)) //last purchase is not verified by the server yet
	        {
	            try
	            {
	                if(showWaiting)
	                    showWaitingDialog();
	                billingState = PurchaseFlowState.VERIFY_RESULT_FROM_SERVER;
	                // The saved JSON is rebuilt as a "subs" purchase; a JSONException is printed
	                // and the method falls through to return false.
	                currentPurchase = new Purchase("subs", iabInfo, null);

	                // A payload that does not match the current uid returns false without sending,
	                // although currentPurchase and billingState were already set.
	                if(!isOwnPurchase(currentPurchase))
	                    return false;

	                SLLib.VerifySubscriptionFromGooglePlayServer(currentPurchase.getToken(), currentPurchase.getSku(), currentPurchase.getOrderId());
	                return true;
	            }
	            catch (JSONException e)
	            {
	                e.printStackTrace();
	            }
	        }
	        else if(inventory != null && AppConfig.getInstance().isInPurchaseTransaction())
	        {
	            //a purchase transaction is still open: verify the purchases held in the inventory
	            Set<String> items = inventory.skuDetailsMap.keySet();
	            // Each id with store details is checked for a purchase, and every one found is
	            // sent; currentPurchase ends up as the last one sent.
	            for(String id : items)
	            {
	                Purchase purchase = inventory.getPurchase(id);
	                if(purchase != null)
	                {
	                    currentPurchase = purchase;
	                    SLLib.VerifySubscriptionFromGooglePlayServer(purchase.getToken(), purchase.getSku(), purchase.getOrderId());
	                }
	            }

	            // The waiting dialog follows the requests, and true stops inventoryListener from
	            // launching a new purchase.
	            if(currentPurchase != null)
	            {
	                showWaitingDialog();
	                return true;
	            }
	        }

	        return false;
	    }

	    /**
	     * Does nothing without product ids. Clearing the pending flag makes the launch happen once
	     * per upgrade request; the open-transaction flag stays set until purchaseListener clears
	     * it.
	     */
	    final void launchPurchase()
	    {
	        if(productIds != null && productIds.size() > 0)
	        {
	            isUpgradePending = false;
	            billingState = PurchaseFlowState.LAUNCH_PURCHASE_TO_GOOGLEPLAY;
	            AppConfig.getInstance().setInPurchaseTransaction(true);
		        billingHelper.launchPurchaseFlow(TrunxProfileActivity.this, productIds.get(0), RC_REQUEST
	                            , purchaseListener, AccountManager.getInstance().getCurrentAccount().uid);
	        }
            }

	    //发起连接google服务
	    final void logoutNone()
	    {
	    	//判断手机是否支持google play
	        int errcode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	        // Only a device with Play services available can connect billing; otherwise the Play
	        // services error dialog for that code is shown.
	        if(errcode == ConnectionResult.SUCCESS)
	        {
	            // While a saved or new purchase awaits the server, the tap only shows the waiting
	            // dialog and does not start another purchase.
	            if(billingState == PurchaseFlowState.VERIFY_RESULT_FROM_SERVER)
	                showWaitingDialog();
	            else
	            {
	            	//billing not ready yet: wait for the inventory, then purchase
	                if(!isBillingReady)
	                {
	                    // Billing is not ready yet, so the pending flag makes inventoryListener
	                    // call launchPurchase once the inventory loads; connectBilling (re)starts the
	                    // chain in case the silent connect failed. When billing is ready,
	                    // connectBilling reruns the chain: product list, then inventory, then
	                    // purchase.
	                    isUpgradePending = true;
	                    connectBilling(true);
	                }
	                else
	                    connectBilling(true);
	            }
	        }
	        else
	        {
	            // Request code 0 is passed with the Play services error dialog.
	            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errcode, this, 0);
	            dialog.show();
	        }
	    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // The purchase result goes to the helper first; only results it does not handle, or any
	    // result when there is no helper, reach the base class.
	    if(billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data))
	    {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	/**
	 * The dialog is not cancelable, so only hideWaitingDialog closes it, and a call while one is
	 * showing adds no second dialog.
	 */
	final void showWaitingDialog()
	{
	    if(waitingDialog == null || !waitingDialog.isShowing())
	    {
	        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	        dlgBuilder.setCancelable(false);
	        dlgBuilder.setView(LayoutInflater.from(this).inflate(R.layout.trunx_waiting_dialog, null));
	        waitingDialog = dlgBuilder.create();
	        waitingDialog.show();
	    }
	}
}

/*
 * A change-password screen. addContent inflates the form, and onCreate looks the fields up after
 * super.onCreate, so the form must be attached by then. Both text fields keep their hint in the
 * view tag while focused and restore it on focus loss. Confirm checks that both entries are
 * non-empty and differ, then calls SLLib.modifyUserPassword and shows an in-progress toast. The
 * result of the request is not handled here.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.bradetec.R;
import net.bradetec.lib.SLLib;
import net.bradetec.util.FontUtils;

public class  ModifyPassword extends TrunxOptionsActivity{
	protected EditText oldPasswordEdit;
	protected EditText newPasswordEdit;
	protected Button confirmButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getResources().getString(R.string.sidemenu_change_password));
		setLeftIcon(R.drawable.sidemenu_elem_lock_purp);
		oldPasswordEdit = (EditText)findViewById(R.id.oldpassword);
		oldPasswordEdit.setTypeface(FontUtils.proximaRegular());
		oldPasswordEdit.setTextSize(18);
		newPasswordEdit = (EditText)findViewById(R.id.newpassword);
		newPasswordEdit.setTypeface(FontUtils.proximaRegular());
		newPasswordEdit.setTextSize(18);
		confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(confirmClickListener);
		confirmButton.setTypeface(FontUtils.proximaRegular());
		confirmButton.setTextSize(18);
		// hide the hint while the field has focus and restore it afterwards
		oldPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText controlView = (EditText) v;
				if (!hasFocus) {
					// Relies on a prior focus gain having stored the hint in the tag; a null tag
					// would throw here.
					controlView.setHint(controlView.getTag().toString());
				} else {
					// getHint must be non-null here, so the field needs a hint set in the layout.
					controlView.setTag(controlView.getHint().toString());
					controlView.setHint("");
				}
			}
		});
		newPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText controlView = (EditText) v;
				if (!hasFocus) {
					controlView.setHint(controlView.getTag().toString());
				} else {
					controlView.setTag(controlView.getHint().toString());
					controlView.setHint("");
				}
			}
		});
	}

	@Override
	protected void addContent(ViewGroup container) {
		container.addView(View.inflate(this, R.layout.modify_password, null));
	}

	private View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The listener is attached only to the confirm button, so only its id is handled.
			switch (view.getId()) {
			case R.id.confirm:
				String oldString = oldPasswordEdit.getText().toString();
				String newString = newPasswordEdit.getText().toString();
				// isEmpty does not trim, so a password of only spaces, such as " ", passes this
				// check.
				if (!oldString.isEmpty() && !newString.isEmpty()) {
					// Identical old and new passwords are rejected before any request is sent.
					if (oldString.equals(newString)==true) {
						Toast.makeText(ModifyPassword.this, getResources().getString(R.string.options_menu_profile_modify_password_error_same_password), Toast.LENGTH_SHORT).show();
					} else {
						// The fields are left filled in; the toast only reports that the request
						// has started.
						SLLib.modifyUserPassword(oldString, newString);
						Toast.makeText(ModifyPassword.this, getResources().getString(R.string.options_menu_profile_modify_password_in_progress), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ModifyPassword.this, getResources().getString(R.string.options_menu_profile_modify_password_error_empty_password), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
}

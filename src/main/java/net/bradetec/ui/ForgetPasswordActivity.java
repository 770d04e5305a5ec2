/*
 * Requests a password reset mail: the button checks the typed address, passes it to
 * SLLib.sendResetMail and shows the progress indicator inherited from TrunxBaseActivity. The
 * result arrives through the CoreMessageHandler singleton. The listener registered in onCreate and
 * removed in onDestroy gets the result code in onProgress. It then hides the progress and toasts a
 * message chosen from that code.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.bradetec.R;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.MessageListener;
import net.bradetec.lib.SLLib;

public class ForgetPasswordActivity extends TrunxBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_forget_password);
		
		final CoreMessageHandler msgHandler = CoreMessageHandler.getInstance();
		// Registered before any request can be sent, so a fast result still reaches this screen;
		// it is paired with removeListener in onDestroy.
		msgHandler.addListener(resetListener);
		
		findViewById(R.id.reset_password).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String email = ((TextView) findViewById(R.id.user_input_email)).getText().toString();
				// Only emptiness and an '@' are checked, so "a@" passes here and reaches
				// sendResetMail as typed.
				if (TextUtils.isEmpty(email) || !email.contains("@")){
					Toast.makeText(ForgetPasswordActivity.this, getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
					
					return;
				}
				
				SLLib.sendResetMail(email);
				showProgress();
				
			}
		});
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
		
	}
	
	private MessageListener resetListener = new MessageListener() {
		
		@Override
		public void onResponse(String method, int errorCode) {
		}
		
		@Override
		public void onProgress(int error) {
			// Here the int is treated as the reset request's result code, not a percentage.
			showResultMessage(error);
		}
		
		@Override
		public void onMessage(String message) {
		}
	};


	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		CoreMessageHandler msgHandler = CoreMessageHandler.getInstance();
		msgHandler.removeListener(resetListener);
		
	}
	
	private void showResultMessage(int param){
		hideProgress();
		int messageId = 0;
		// result codes of the reset mail request
		switch (param) {
		case -1:
			messageId = R.string.forgot_password_network_error;
			break;
			
		case 0:
			messageId = R.string.forgot_password_success;
			break;
			
		case 2001:
			messageId = R.string.forgot_password_server_error;
			break;
			
		case 3003:
			messageId = R.string.forgot_password_email_format_error;
			break;
			
		case 3005:
			messageId = R.string.forgot_password_wrong_email;
			break;

		// Any code not listed, for example 3004, falls back to the generic error text.
		default:
			messageId = R.string.forgot_password_undefined_error;
			break;
		}
		
		Toast.makeText(this, getResources().getString(messageId), Toast.LENGTH_SHORT).show();
		
	}

}

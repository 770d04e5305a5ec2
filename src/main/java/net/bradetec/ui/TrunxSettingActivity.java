/*
 * Settings page with three switches backed by AppConfig: start-with-camera and Wi-Fi-only sync
 * write each change straight through, while the PIN lock switch starts a chain of PinCodeActivity
 * screens that is settled in onActivityResult. The first entered PIN waits in pinCode between the
 * create and confirm screens. Every switch change made from code is wrapped in notifyEnabled
 * false/true so it does not start a new chain.
 */
package net.bradetec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.util.FontUtils;

public class TrunxSettingActivity extends TrunxOptionsActivity {
	/**
	 * PIN from the create screen, held until the confirm screen returns; -1 means nothing is
	 * pending.
	 */
	int pinCode = -1;
	
	// False while the pin code switch is set from code, so its listener ignores the change
	boolean notifyEnabled = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.setting));
		setLeftIcon(R.drawable.sidemenu_elem_settings_purp);
		
		SwitchView pinCodeToggle = (SwitchView) findViewById(R.id.pincode);
		notifyEnabled = false;
		// A stored lock of -1 means no PIN, so any value of 0 or more shows the switch on.
		pinCodeToggle.setValue(AppConfig.getAccessLock() >= 0);
		notifyEnabled = true;
		pinCodeToggle.setOnCheckedChangeListener(new SwitchToggleListener() {
			
			@Override
			public void onSwitchChanged(SwitchView view, boolean oncheck) {
				if (notifyEnabled) {
					// Turning on asks for a new PIN, and turning off asks for the current one; the
					// switch already shows the new position and may be set back once the result
					// arrives.
					if (oncheck) {
						pinCode = -1;
						Intent it = new Intent(getApplicationContext(), PinCodeActivity.class);
						it.putExtra("purpose", "create");
						startActivityForResult(it, 1);
					} else {
						pinCode = -1;
						Intent it = new Intent(getApplicationContext(), PinCodeActivity.class);
						it.putExtra("purpose", "remove");
						startActivityForResult(it, 3);
					}
				}
				
			}
		});
		pinCodeToggle.setTypeface(FontUtils.proximaLight());
		
		SwitchView startWithCameraToggle = (SwitchView) findViewById(R.id.start_with_camera);
		startWithCameraToggle.setValue(AppConfig.isCameraMode());
		startWithCameraToggle.setOnCheckedChangeListener(new SwitchToggleListener() {
			
			@Override
			public void onSwitchChanged(SwitchView view, boolean oncheck) {
				AppConfig.setCameraMode(oncheck);
			}
		});
		startWithCameraToggle.setTypeface(FontUtils.proximaLight());
		
		SwitchView onlySyncOverWiFiToggle = (SwitchView) findViewById(R.id.sync_only_wifi);
		onlySyncOverWiFiToggle.setValue(AppConfig.isOnlyWifiSync());
		onlySyncOverWiFiToggle.setOnCheckedChangeListener(new SwitchToggleListener() {
			
			@Override
			public void onSwitchChanged(SwitchView view, boolean oncheck) {
				AppConfig.setOnlyWifiSync(oncheck);
			}
		});
		onlySyncOverWiFiToggle.setTypeface(FontUtils.proximaLight());
	}
	
	@Override
	protected void addContent(ViewGroup container) {
		container.addView(View.inflate(this, R.layout.setting_layout, null));
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SwitchView pinCodeToggle = (SwitchView) findViewById(R.id.pincode);
		// The PIN comes back in the "pin" extra with RESULT_OK; -1 means the pin screen was
		// cancelled.
		int pin = resultCode == RESULT_OK && data != null ? data.getIntExtra("pin", -1) : -1;
		// Request codes: 1 = create, 2 = confirm, 3 = remove
		switch (requestCode) {
		case 1:
			// A cancelled pin screen turns the switch back off without running its listener.
			if (pin < 0) {
				notifyEnabled = false;
				pinCodeToggle.setValue(false);
				notifyEnabled = true;
			} else {
				// For example, create returns 1234, so 1234 is held and the confirm screen opens
				// under code 2.
				pinCode = pin;
				Intent it = new Intent(getApplicationContext(), PinCodeActivity.class);
				it.putExtra("purpose", "confirm");
				startActivityForResult(it, 2);
			}
			break;
		case 2:
			if (pin < 0) {
				pinCode = -1;
				notifyEnabled = false;
				pinCodeToggle.setValue(false);
				notifyEnabled = true;
			} else {
				// A confirm of 1234 stores the lock, while 5678 drops the held PIN and restarts
				// creation under code 1, repeating until both match or the user cancels.
				if (pinCode == pin) {
					AppConfig.setAccessLock(pin);
					notifyEnabled = false;
					pinCodeToggle.setValue(pinCode == pin);
					notifyEnabled = true;
					pinCode = -1;
				} else {
					pinCode = -1;
					Intent it = new Intent(getApplicationContext(), PinCodeActivity.class);
					it.putExtra("purpose", "create-again");
					startActivityForResult(it, 1);
				}
			}
			break;
		case 3:
			// The lock is still stored after a cancelled removal, so the switch goes back on.
			if (pin < 0) {
				notifyEnabled = false;
				pinCodeToggle.setValue(true);
				notifyEnabled = true;
			} else {
				// Only the stored PIN removes the lock; a wrong one keeps it and sets the switch
				// back on.
				if (pin == AppConfig.getAccessLock()) {
					AppConfig.setAccessLock(-1);
					notifyEnabled = false;
					pinCodeToggle.setValue(false);
					notifyEnabled = true;
				} else {
					notifyEnabled = false;
					pinCodeToggle.setValue(true);
					notifyEnabled = true;
				}
			}
			break;
		default:
			break;
		}
	}
}

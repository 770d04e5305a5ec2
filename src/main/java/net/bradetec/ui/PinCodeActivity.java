/*
 * Runs a full-screen four-digit keypad whose behaviour is chosen by the "purpose" extra. onCreate
 * reads that purpose and loads the stored access lock as expectedPin, unless the purpose only
 * collects a PIN. It also wires one shared listener to all ten digit buttons, plus a delete button
 * that doubles as cancel. The digit listener appends to pinInput and fills one indicator box per
 * digit. On the fourth digit it either returns the number or compares it with expectedPin, locking
 * input and starting a PinCodeTask after a mismatch. updateDeleteButton follows every change to
 * pinInput, so the button label matches what a press will do.
 */
package net.bradetec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.CameraPickerActivity;
import net.bradetec.MemApplication;
import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

/**
 * Four-digit PIN keypad. For "create", "create-again", "confirm" and "remove", the entered number
 * is returned in the "pin" extra with RESULT_OK (RESULT_CANCELED when cancelled). Other purposes
 * compare the entry with the stored access lock.
 */
public class PinCodeActivity extends TrunxBaseActivity {
	
	Context 			activityContext;
	
	TextView 			titleBox;
	ImageView 			pinBox0, pinBox1, pinBox2, pinBox3;
	/**
	 * Indicator boxes in entry order. Index i shows digit i, with image level 1 for filled and 0
	 * for empty.
	 */
	ImageView[]			pinBoxes;
	Button 				deleteButton;
	
	View 				digitButton0, digitButton1, digitButton2, digitButton3, digitButton4,
						digitButton5, digitButton6, digitButton7, digitButton8, digitButton9;
		
	/**
	 * Digits typed so far, each '0' to '9', never more than maxPinLength characters.
	 */
	String 				pinInput;
	final int 			maxPinLength = 4;
	/**
	 * While true, both the digit listener and the delete listener ignore every press. It is set
	 * after a wrong PIN.
	 */
	boolean				inputLocked = false;
	String				purpose;
	/**
	 * Stays -1 for the collecting purposes, whose branches return the entry without comparing.
	 * Otherwise it holds AppConfig.getAccessLock().
	 */
	int					expectedPin = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activityContext = this;
		pinInput = "";
		
	    // Window features have to be requested before setContentView adds content, so these calls
	    // must come first.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_pin_entry_view);
		
		// A missing extra leaves purpose null. Null is handled like a non-collecting purpose: the
		// stored lock is loaded and compared, empty delete cancels, and Back is swallowed.
		purpose = getIntent().getStringExtra("purpose");
		
		if (purpose != null && (purpose.equalsIgnoreCase("create") || purpose.equalsIgnoreCase("create-again") || purpose.equalsIgnoreCase("confirm") || purpose.equalsIgnoreCase("remove"))) {
			expectedPin = -1;
		}
		else  {
			expectedPin = AppConfig.getAccessLock();
		}
		
		Typeface titleTypeface = FontUtils.proximaLight();
		
		deleteButton = (Button) findViewById(R.id.buttonDeleteBack);
		deleteButton.setTypeface(titleTypeface);
		deleteButton.setTextSize(18);
		
		updateDeleteButton();
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if(!inputLocked)
				{
					// Removing the last digit empties the box whose index equals the new length.
					// For example, "123" becomes "12" and box 2 is cleared.
					if(pinInput.length()>0)
					{
						pinInput = pinInput.substring(0, pinInput.length() - 1);
						updateDeleteButton();
						pinBoxes[pinInput.length()].setImageLevel(0);
					}
					else if (purpose == null || !purpose.equalsIgnoreCase("verify"))
					{
						// With nothing typed, the button cancels for every purpose except
						// "verify". For "verify", an empty press does nothing.
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				}
			}
		});		
		
		titleBox = (TextView) findViewById(R.id.titleBox);
		titleBox.setTypeface(titleTypeface);
		titleBox.setTextSize(20);
		
		if(purpose != null && purpose.equalsIgnoreCase("confirm")) {
			titleBox.setText(getResources().getString(R.string.pincode_confirmation));
		}
		else if(purpose != null && purpose.equalsIgnoreCase("create-again")) {
			titleBox.setText(getResources().getString(R.string.pincode_not_match_when_creating));
		}
		else {
			titleBox.setText(getResources().getString(R.string.pincode_enter));
		}
		
		pinBox0 = (ImageView) findViewById(R.id.pinBox0);
		pinBox1 = (ImageView) findViewById(R.id.pinBox1);
		pinBox2 = (ImageView) findViewById(R.id.pinBox2);
		pinBox3 = (ImageView) findViewById(R.id.pinBox3);
		
		// The array is sized by maxPinLength but filled with exactly four boxes, so the two must
		// change together.
		pinBoxes = new ImageView[maxPinLength];
		pinBoxes[0] = pinBox0;
		pinBoxes[1] = pinBox1;
		pinBoxes[2] = pinBox2;
		pinBoxes[3] = pinBox3;
		
		
	    View.OnClickListener numberButtonListener = new View.OnClickListener()
	    {
			public void onClick(View view) {
				
				// Starts at 0, which is also the value for button0.
				int digit = 0;
				switch(view.getId()) {
					case R.id.button1:
						digit = 1;
						break;
					case R.id.button2:
						digit = 2;
						break;
					case R.id.button3:
						digit = 3;
						break;
					case R.id.button4:
						digit = 4;
						break;
					case R.id.button5:
						digit = 5;
						break;
					case R.id.button6:
						digit = 6;
						break;
					case R.id.button7:
						digit = 7;
						break;
					case R.id.button8:
						digit = 8;
						break;
					case R.id.button9:
						digit = 9;
						break;
					case R.id.button0:
						digit = 0;
						break;
			    }
				
				if(!inputLocked)
				{
					if (pinInput.length() < maxPinLength)
					{
						pinInput = pinInput + digit;
						updateDeleteButton();
						
						// The box for the digit just added sits at index length - 1. For example,
						// the third digit fills pinBoxes[2].
						pinBoxes[pinInput.length()-1].setImageLevel(1);
						
						if(pinInput.length() == maxPinLength)
						{						
							// Builds the number one digit at a time. "0427" gives 0, 4, 42 and
							// then 427, so leading zeros vanish and the result lies between 0 and
							// 9999.
							int userInputNumber = 0;
							for(int i=0; i<maxPinLength; i++)
							{
								userInputNumber *= 10;
								userInputNumber += pinInput.charAt(i) - '0';
							}
							
							if (purpose != null && (purpose.equalsIgnoreCase("create") || purpose.equalsIgnoreCase("create-again") || purpose.equalsIgnoreCase("confirm") || purpose.equalsIgnoreCase("remove"))) {
								// The PIN value (0 to 9999) goes back in the "pin" extra.
								setResult(Activity.RESULT_OK, new Intent().putExtra("pin", userInputNumber));
								finish();
							}
							else if("verify".equals(purpose)) {
								// This "verify" check is case-sensitive. Any other purpose,
								// including null or "Verify", reaches the last branch, which
								// compares in the same way.
								if(userInputNumber == expectedPin)
								{
									setResult(Activity.RESULT_OK);
									finish();
								}
								else
								{
									titleBox.setText(getResources().getString(R.string.pincode_incorrect_and_retry));
									// Input stays blocked until something clears inputLocked. The
									// task receives this activity and a single empty-string
									// argument.
									inputLocked = true;
									 Logger.verbose("PinView", "Wrong PIN");
									 
									 PinCodeTask task = new PinCodeTask(PinCodeActivity.this);
									 task.execute(new String[]{ "" } );
								}
							}
							else if(userInputNumber == expectedPin)
							{
								setResult(Activity.RESULT_OK);
								finish();
							}
							else
							{
								titleBox.setText(getResources().getString(R.string.pincode_incorrect_and_retry));
								inputLocked = true;
								 Logger.verbose("PinView", "Wrong PIN");
								 
								 PinCodeTask task = new PinCodeTask(PinCodeActivity.this);
								 task.execute(new String[]{ "" } );
							}
						}
					}
					else
					{
						// Reached when four digits are already held and input is unlocked. The
						// boxes are emptied, the title is restored, and this press becomes the
						// first digit of a new entry.
						pinBoxes[0].setImageLevel(0);
						pinBoxes[1].setImageLevel(0);
						pinBoxes[2].setImageLevel(0);
						pinBoxes[3].setImageLevel(0);
						
						pinInput = "";
						
						if(purpose != null && purpose.equalsIgnoreCase("confirm")) {
							titleBox.setText(getResources().getString(R.string.pincode_confirmation));
						}
						else {
							titleBox.setText(getResources().getString(R.string.pincode_enter));
						}
						
						
						pinInput = pinInput + digit;
						updateDeleteButton();
						 Logger.verbose("PinView", "User started a new entry");						
						
						pinBoxes[pinInput.length()-1].setImageLevel(1);
					}
				}
			}
	    };
	    
	    digitButton0 = findViewById(R.id.button0);
	    digitButton0.setOnClickListener(numberButtonListener);
	    
	    digitButton1 = findViewById(R.id.button1);
	    digitButton1.setOnClickListener(numberButtonListener);
	    
	    digitButton2 = findViewById(R.id.button2);
	    digitButton2.setOnClickListener(numberButtonListener);
	    
	    digitButton3 = findViewById(R.id.button3);
	    digitButton3.setOnClickListener(numberButtonListener);
	    
	    digitButton4 = findViewById(R.id.button4);
	    digitButton4.setOnClickListener(numberButtonListener);
	    
	    digitButton5 = findViewById(R.id.button5);
	    digitButton5.setOnClickListener(numberButtonListener);
	    
	    digitButton6 = findViewById(R.id.button6);
	    digitButton6.setOnClickListener(numberButtonListener);
	    
	    digitButton7 = findViewById(R.id.button7);
	    digitButton7.setOnClickListener(numberButtonListener);
	    
	    digitButton8 = findViewById(R.id.button8);
	    digitButton8.setOnClickListener(numberButtonListener);
	    
	    digitButton9 = findViewById(R.id.button9);
	    digitButton9.setOnClickListener(numberButtonListener);
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Consumes the application's session flag once. In camera mode this screen is replaced by
		// CameraPickerActivity, started with the action "come_from_backgound", and finishes
		// without setting a result.
		MemApplication app = ((MemApplication)(getApplication())); 
		if( app.getSessionActive())
		{
			app.setSessionActive(false);
			
			if(AppConfig.isCameraMode())
			{
				Intent intent = new Intent(this, CameraPickerActivity.class);
				intent.setAction("come_from_backgound");
				startActivity(intent);
				finish();
			}
		}
	}
	
	
	@Override
	public void onBackPressed()
	{			
		// Back works only for the PIN-collecting purposes and cancels. For "verify" or any other
		// purpose, the press is swallowed.
		if(purpose != null && (purpose.equalsIgnoreCase("create") || purpose.equalsIgnoreCase("create-again") || purpose.equalsIgnoreCase("confirm") || purpose.equalsIgnoreCase("remove"))) {	
			setResult(Activity.RESULT_CANCELED);
			super.onBackPressed();
			
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Returning true without adding any items leaves the options menu empty.
    	return true;
    }
	
    final void updateDeleteButton() {
		// The label mirrors the delete listener. With digits typed, or in verify mode, a press
		// deletes (or does nothing when empty); otherwise it cancels.
		if (pinInput.length() > 0 || (purpose != null && purpose.equalsIgnoreCase("verify"))) {
			deleteButton.setText(getResources().getString(R.string.delete));
		} else
			deleteButton.setText(getResources().getString(R.string.cancel));
	}
	
}

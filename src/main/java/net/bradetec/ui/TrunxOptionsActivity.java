/*
 * Base for full-screen option pages: onCreate sets the shared layout, lets a subclass fill the
 * container through the addContent hook, and then finds the header icons and title label.
 * Subclasses must call setTitle and setLeftIcon only after super.onCreate, because those views are
 * looked up there.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

public class TrunxOptionsActivity extends BaseActivity{
	private FrameLayout container;
	private MenuContainer topContainer;
	
	protected ImageView leftIcon;
	protected ImageView rightIcon;
	protected TextView labelText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trunx_options);
		container = (FrameLayout) findViewById(R.id.container);
		addContent(container);
		logoutNone();
		topContainer = (MenuContainer) findViewById(R.id.topContainer);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void  logoutFacebook(){}
	
	private void logoutNone(){
		leftIcon = (ImageView) findViewById(R.id.icon_left);
		rightIcon = (ImageView) findViewById(R.id.icon_right);
		// The right header icon closes the page.
		rightIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		labelText = (TextView) findViewById(R.id.lable);
		labelText.setTypeface(FontUtils.proximaSemibold());
	}
	
	public void setLeftIcon(int resId) {
		leftIcon.setImageResource(resId);
	}
	
	public void setTitle(String title) {
		labelText.setText(title);
	}
	
	protected void addContent (ViewGroup container) {
		
	}
	
	@Override
	public void onBackPressed() {
		// Back first hides the top menu container if it is showing, and the activity finishes only
		// when nothing is open.
		if (topContainer.isShowing()) {
			topContainer.hide();
		} else {
			finish();
		}
	}
}

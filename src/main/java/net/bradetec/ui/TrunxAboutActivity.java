/*
 * onCreate sets the page title and left icon and records the page view. addContent builds a single
 * vertical list and adds it to the given container. For each ROWS entry it inflates one
 * options-menu row and picks its destination when tapped. After the rows comes a centered line
 * with the app name and version.
 */
package net.bradetec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.util.FontUtils;

/**
 * About page of the side menu: the routes to feedback (TrunxFeedbackActivity takes its mode from
 * the intent action) and to the privacy statement, and the app version.
 */
public class TrunxAboutActivity extends TrunxOptionsActivity {

	// Each row: title, icon, feedback mode as the action string (null opens the privacy statement).
	private static final Object[][] ROWS = {
			{ R.string.feedback, R.drawable.sidemenu_elem_mail, "4" },
			{ R.string.help, R.drawable.sidemenu_elem_gettingstarted, "2" },
			{ R.string.privacy, R.drawable.sidemenu_elem_about, null },
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.about));
		setLeftIcon(R.drawable.sidemenu_elem_about_purp);
		trackPage("About Page");
	}

	@Override
	protected void addContent(ViewGroup container) {
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		int rowHeight = getResources().getDimensionPixelOffset(R.dimen.options_menu_item_height);
		// row is final so each click listener keeps its own entry.
		for (final Object[] row : ROWS) {
			View item = View.inflate(this, R.layout.mem_options_menu_item, null);
			((ImageView) item.findViewById(R.id.icon)).setImageResource((Integer) row[1]);
			TextView title = (TextView) item.findViewById(R.id.lable);
			title.setTypeface(FontUtils.proximaLight());
			title.setTextSize(16);
			title.setText((Integer) row[0]);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					// A null third element opens the privacy statement; any other value goes to
					// feedback as the intent action.
					if (row[2] == null) {
						intent = new Intent(TrunxAboutActivity.this, TrunxPrivacyStatementActivity.class);
					} else {
						intent = new Intent(TrunxAboutActivity.this, TrunxFeedbackActivity.class);
						intent.setAction((String) row[2]);
					}
					startActivity(intent);
				}
			});
			// Every row gets the same fixed height from the options menu dimension.
			list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
		}
		TextView version = new TextView(this);
		version.setTypeface(FontUtils.proximaLight());
		version.setGravity(Gravity.CENTER);
		version.setText(getString(R.string.app_name) + " " + AppConfig.versionName);
		// Half a row of space above the version line; for example, a 96 px row gives 48 px of
		// padding.
		version.setPadding(0, rowHeight / 2, 0, 0);
		list.addView(version);
		container.addView(list);
	}
}

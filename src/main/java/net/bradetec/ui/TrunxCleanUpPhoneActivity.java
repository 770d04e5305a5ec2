package net.bradetec.ui;

import android.os.Bundle;

import net.bradetec.R;
import net.bradetec.ui.cleanup.CleanPhoneCalFragment;
import net.bradetec.ui.cleanup.CleanPhoneDelFragment;

/**
 * "Clean up phone": the scan screen first, replaced by the result screen once the delete is done.
 */
public class TrunxCleanUpPhoneActivity extends TrunxOptionsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.side_menu_clean_up_phone));
		setLeftIcon(R.drawable.sidemenu_elem_broom);
		// On re-creation the fragment manager restores the screen that was showing.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, CleanPhoneCalFragment.newInstance()).commit();
		}
		trackPage("Clean Up Phone Page");
	}

	public void showDeleteFragment(long deletedSize, int deletedCount) {
		// The delete may end while the screen is stopped.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, CleanPhoneDelFragment.newInstance(deletedSize, deletedCount))
				.commitAllowingStateLoss();
	}
}

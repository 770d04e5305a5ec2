/*
 * Shows a guide screen with a two-step confirmation. Tapping the understand button selects it,
 * turns its text white and reveals a continue link. Tapping continue turns on the
 * import-permission and restart-import-service flags in AppConfig, then calls logoutFacebook on
 * the host HomeActivity.
 */
package net.bradetec.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.bradetec.HomeActivity;
import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.util.FontUtils;

public class UploadMessageGuideFragment extends Fragment {
    TextView continueText;
    Button understandButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied to the root.
        View root = View.inflate(getActivity(), R.layout.uploadmessage_guide_layout, null);
        TextView logoText = (TextView) root.findViewById(R.id.logotext);
        logoText.setTypeface(FontUtils.proximaLight());
        TextView text1 = (TextView) root.findViewById(R.id.message1);
        text1.setTypeface(FontUtils.proximaRegular());
        TextView text2 = (TextView) root.findViewById(R.id.message2);
        text2.setTypeface(FontUtils.proximaLight());
        understandButton = (Button) root.findViewById(R.id.i_understand);
        understandButton.setTypeface(FontUtils.proximaRegular());
        understandButton.setOnClickListener(clickListener);
        continueText = (TextView) root.findViewById(R.id.continue_tv);
        continueText.setTypeface(FontUtils.proximaRegular());
        continueText.setOnClickListener(clickListener);
        return root;
    }

    /**
     * Both views share this listener and are told apart by id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.i_understand:
                    // Once selected, further taps do nothing, so the reveal happens only once.
                    if (!view.isSelected()) {
                        view.setSelected(true);
                        understandButton.setTextColor(Color.WHITE);
                        continueText.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.continue_tv:
                    // Both flags are set before the host call. That call casts the activity, so
                    // any host other than HomeActivity throws ClassCastException.
                    AppConfig.getInstance().setImportPermission(true);
                    AppConfig.getInstance().setRestartImportService(true);
                    ((HomeActivity) getActivity()).logoutFacebook();
                    break;
            }
        }
    };
}

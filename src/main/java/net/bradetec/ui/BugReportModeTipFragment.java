/*
 * Shows the bug-report mode tip as a full-screen fragment: its OK button pops the fragment back
 * stack, taps elsewhere are swallowed, and when DateFormatter allows it the background is a
 * blurred, downscaled snapshot of the activity's current content.
 */
package net.bradetec.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.bradetec.R;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;

public class BugReportModeTipFragment extends LifeCycleFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.bug_report_mode_fragment, null);
        // Order matters: the regular face goes on the whole tree first, then the four headings are
        // switched to semibold.
        FontUtils.applyTypeface(FontUtils.proximaRegular(), view);
        FontUtils.applyTypeface(FontUtils.proximaSemibold(), view.findViewById(R.id.bug_report_head_1));
        FontUtils.applyTypeface(FontUtils.proximaSemibold(), view.findViewById(R.id.bug_report_head_2));
        FontUtils.applyTypeface(FontUtils.proximaSemibold(), view.findViewById(R.id.bug_report_head_3));
        FontUtils.applyTypeface(FontUtils.proximaSemibold(), view.findViewById(R.id.bug_report_head_4));

        view.findViewById(R.id.bug_report_tip_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        if (DateFormatter.useBlurredBackground(getActivity())) {
            final Bitmap result = captureBlurredBackground(getActivity());
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), result));
        }

        // Setting a listener makes the root clickable, so taps on empty areas stop here instead of
        // reaching views underneath.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // eat click in background
            }
        });

        return view;
    }


    private Bitmap captureBlurredBackground(Activity activity) {
        // capture the activity's content view
        final View content = activity.findViewById(android.R.id.content);

        // Relies on content having been measured already; createBitmap rejects a zero width or
        // height.
        final Bitmap screenshot = Bitmap.createBitmap(content.getMeasuredWidth(), content.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(screenshot));

        // down scale bitmap
        final Bitmap small = Bitmap.createScaledBitmap(screenshot, 100, (int) (screenshot.getHeight()/(screenshot.getWidth()/100f)), false);
        screenshot.recycle();

        // blur bitmap
        DateFormatter.blurBitmap(small, 8f);

        return small;
    }
}

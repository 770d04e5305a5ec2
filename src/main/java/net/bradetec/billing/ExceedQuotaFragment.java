/*
 * Shows a full-screen overlay telling the user that a usage limit is near or exceeded, with one
 * button that opens TrunxProfileActivity and another that dismisses it. The host must call
 * setOverlayType and setBackgroundBitmap before the view is created, because onCreateView reads
 * both fields once, through configureOverlay. configureOverlay wires the click handler, sets fonts
 * and fills the title, icon, message and banner for the chosen type. When
 * DateFormatter.shouldBlurBackground returns true, captureBlurredBackground draws the activity's
 * content view, shrinks it and blurs it to serve as the overlay background.
 */
package net.bradetec.billing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.ui.LifeCycleFragment;
import net.bradetec.ui.TrunxProfileActivity;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;

public class ExceedQuotaFragment extends LifeCycleFragment {

    /**
     * Selects the case in configureOverlay's switch; it defaults to the first case if the host
     * never calls setOverlayType.
     */
    private int overlayType = 1;
    /**
     * Optional target bitmap; when set, the screenshot is drawn into it, so the blur works at its
     * size rather than the content view's size.
     */
    private Bitmap backgroundBitmap;
    private boolean blurEnabled;

    /**
     * Both buttons close the overlay through the activity's back handling. Clicks on the container
     * match no case and do nothing, so the container swallows taps that would otherwise reach
     * views beneath it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.over_limit_overlay_button:
                    Intent intent = new Intent(ExceedQuotaFragment.this.getActivity(), TrunxProfileActivity.class);
                    startActivity(intent);
                    // Runs after startActivity, so the overlay is dismissed behind the newly
                    // started profile screen.
                    getActivity().onBackPressed();
                    break;

                case R.id.over_limit_overlay_skip_button:
                    getActivity().onBackPressed();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Configuration happens here, so setter calls made after the view exists have no effect on
        // it.
        final View createdView = inflater.inflate(R.layout.exceed_quota_activity_layout, container, false);
        configureOverlay(createdView, overlayType);
        return createdView;
    }

    public void setOverlayType(int overlayType) {
        this.overlayType = overlayType;
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        this.backgroundBitmap = bitmap;
    }

    /**
     * Configures the overlay for one of these purposes:
     * 1) the timeline is reaching its limit and a warning needs to be shown.
     * 2) the timeline is over its limit.
     * 3) the camera is over its limit.
     * 4) the shared pictures are over their limit.
     *
     * @param type the type of the overlay to show (1 to 4); other values leave the texts unset.
     */
    private void configureOverlay(View overlayContainer, int type) {

        // Stored in a field because the switch below consults it again to choose a fallback
        // background.
        blurEnabled = DateFormatter.shouldBlurBackground(getActivity().getApplicationContext());

        overlayContainer.findViewById(R.id.over_limit_overlay_button).setOnClickListener(clickListener);
        overlayContainer.findViewById(R.id.over_limit_overlay_skip_button).setOnClickListener(clickListener);

        overlayContainer.setOnClickListener(clickListener);

        TextView overlayTitle = (TextView) (overlayContainer.findViewById(R.id.over_limit_overlay_title));
        ImageView overlayIcon = (ImageView) (overlayContainer.findViewById(R.id.over_limit_overlay_icon));
        TextView overlayMessage = (TextView) (overlayContainer.findViewById(R.id.over_limit_overlay_message));
        View overlayButton = overlayContainer.findViewById(R.id.over_limit_overlay_button);
        View overlayBanner = overlayContainer.findViewById(R.id.over_limit_overlay_banner);
        overlayContainer.findViewById(R.id.over_limit_overlay_container);

        // Configure fonts
        FontUtils.applyTypeface(FontUtils.proximaSemibold(), overlayTitle);

        FontUtils.applyTypeface(FontUtils.proximaRegular(), overlayContainer.findViewById(R.id.over_limit_overlay_button_box));
        FontUtils.applyTypeface(FontUtils.proximaRegular(), overlayContainer.findViewById(R.id.over_limit_overlay_skip_button));
        FontUtils.applyTypeface(FontUtils.proximaRegular(), overlayMessage);
        FontUtils.applyTypeface(FontUtils.proximaSemibold(), overlayButton);

        overlayButton.setOnClickListener(clickListener);

        // The blurred screenshot is applied before the switch; each case then sets its own
        // background only when blur is off, so the two paths never overwrite each other.
        if (this.blurEnabled) {
            // Trying to capture a screenshot and to obtain an overlay with a blurred background image.
            BitmapDrawable backgroundDrawable = new BitmapDrawable(getActivity().getResources(), captureBlurredBackground(getActivity()));
            overlayContainer.setBackgroundDrawable(backgroundDrawable);
        }

        // Values outside 1 to 4 leave the icon, texts and banner as the layout defines them.
        switch (type) {
            case 1:
                overlayIcon.setImageResource(R.drawable.overlay_elem_exclamation);
                overlayTitle.setText(R.string.reaching_limit_timeline_overlay_title);
                overlayMessage.setText(R.string.reaching_limit_timeline_overlay_message);
                if (!blurEnabled) {
                    overlayContainer.setBackgroundResource(R.drawable.overlay_bkg_timeline_blur);
                }
                // Colours are ARGB: this is opaque orange, case 2 uses opaque red, and cases 3 and
                // 4 use fully transparent, hiding the banner colour.
                overlayBanner.setBackgroundColor(0xFFFF9933);
                break;

            case 2:
                overlayIcon.setImageResource(R.drawable.overlay_elem_exclamation);
                overlayTitle.setText(R.string.over_limit_timeline_overlay_title);
                overlayMessage.setText(R.string.over_limit_timeline_overlay_message);
                if (!blurEnabled) {
                    overlayContainer.setBackgroundResource(R.drawable.overlay_bkg_timeline_blur);
                }
                overlayBanner.setBackgroundColor(0xFFFF0023);
                break;

            case 3:
                overlayIcon.setImageResource(R.drawable.overlay_elem_camera_red);
                overlayTitle.setText(R.string.over_limit_camera_overlay_title);
                overlayMessage.setText(R.string.over_limit_camera_overlay_message);
                if (!blurEnabled) {
                    // Black at alpha 0xCC (about 80 percent) darkens the screen, because this case
                    // has no drawable to fall back on.
                    overlayContainer.setBackgroundColor(0xCC000000);
                }
                overlayBanner.setBackgroundColor(0x00000000);
                break;

            case 4:
                overlayIcon.setImageResource(R.drawable.overlay_elem_sharedpix_red);
                overlayTitle.setText(R.string.over_limit_sharedPix_overlay_title);
                overlayMessage.setText(R.string.over_limit_sharedPix_overlay_message);
                if (!blurEnabled) {
                    overlayContainer.setBackgroundResource(R.drawable.overlay_bkg_sharedpix_blur);
                }
                overlayBanner.setBackgroundColor(0x00000000);
                break;
            default:
                break;
        }
    }

    /**
     * Captures a screenshot and applies stackblur. Use only if you
     * want to blur background!
     */
    private Bitmap captureBlurredBackground(Activity context) {
        // Uses measured size, so this only yields a usable bitmap once the content view has been
        // laid out.
        View v = context.findViewById(android.R.id.content);

        Bitmap b = null;
        try {
            b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);

            // The screenshot is stretched into the supplied bitmap's full rectangle, then freed,
            // and work continues on the supplied bitmap.
            if (backgroundBitmap != null) {
                Canvas c1 = new Canvas(backgroundBitmap);
                c1.drawBitmap(b, null, new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight()), null);
                b.recycle();
                b = backgroundBitmap;
            }

            // Scale the bitmap to allow a faster stackblur execution
            int targetWidth = 100;
            // Fixes the width at 100 pixels and keeps the aspect ratio. For example, 1080 by 1920
            // gives scale 10.8 and a height of (int) 177.7 = 177, so the blur processes 100 by 177
            // pixels.
            float scale = b.getWidth() / 100.0F;
            Bitmap blurredBitmap = Bitmap.createScaledBitmap(b, targetWidth, (int) (b.getHeight() / scale), false);
            // The full-size source is no longer needed once the scaled copy exists, so it is freed
            // before blurring.
            b.recycle();

            // Blurs the small bitmap in place; the returned bitmap is this scaled copy, and the
            // drawable stretches it back to the view's size.
            DateFormatter.stackBlur(blurredBitmap, 8.0f);

            b = blurredBitmap;
        } catch (OutOfMemoryError e) {
            // TODO handle this when retrieving the bitmap.
            b = null;
        }
        // On OutOfMemoryError the result is null, which is then handed to the BitmapDrawable in
        // configureOverlay.
        return b;
    }
}

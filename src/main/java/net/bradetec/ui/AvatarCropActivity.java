/*
 * Lets the user position an image under a fixed circle and saves the circle's area as the avatar.
 * The "data_type" extra picks the source: "data_event" loads an event's thumbnail, then a larger
 * copy, and listens to MomentStore for media changes; "data_path" decodes the file named by
 * "data_key". onCreate reads circleDiameter and the mask size before the accept handler can crop
 * at cropX/cropY by circleDiameter from the view's drawing and scale to maskWidth by maskHeight.
 * The result is a JPEG at AppConfig.avatarPath, returned under "path" with RESULT_OK; failed steps
 * and exceptions return RESULT_CANCELED.
 */
package net.bradetec.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.core.cache.BitmapLoader;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.OptizePitctureHelper;
import net.bradetec.ui.deepzoom.ScaleImageView;
import net.bradetec.util.BitmapUtils;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.Logger;

public class AvatarCropActivity extends BaseActivity {

    /**
     * Back always cancels; accept runs the crop pipeline below and finishes the activity on every
     * path it takes.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.back:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case R.id.accept:

                    // crop the circle area, scale it to the mask size, save it and pass the path to the caller
                    try {
                        // Each intermediate bitmap is recycled as soon as the next one exists, so
                        // at most two are held at a time.
                        Bitmap fullBitmap = captureCropBitmap();
                        if (fullBitmap == null) {
                            setResult(RESULT_CANCELED);
                            finish();
                            return;
                        }

                        // The crop is the clear circle's square, circleDiameter wide. If the region
                        // extends past the captured bitmap, createBitmap throws and the catch
                        // returns RESULT_CANCELED.
                        Bitmap result = Bitmap.createBitmap(fullBitmap, cropX, cropY, circleDiameter, circleDiameter);
                        fullBitmap.recycle();

                        if (result == null) {
                            setResult(RESULT_CANCELED);
                            finish();
                            return;
                        }

                        // Scales to the mask bitmap's pixel size, so a 600 px square against a
                        // 240x240 mask becomes 240x240.
                        Bitmap s = Bitmap.createScaledBitmap(result, maskWidth, maskHeight, true);
                        result.recycle();

                        if (s == null) {
                            setResult(RESULT_CANCELED);
                            finish();
                            return;
                        }

                        Bundle extras = new Bundle();

                        String path = AppConfig.avatarPath;
                        // s is recycled before the result is checked, and a false result from
                        // saveJpeg is the only save failure tested.
                        boolean ret = BitmapUtils.saveJpeg(s, path);
                        s.recycle();

                        if (!ret) {
                            setResult(RESULT_CANCELED);
                            finish();

                            return;
                        }

                        // With a network the upload starts now; otherwise only an AppConfig flag
                        // is set in its place.
                        if (DateFormatter.isNetworkAvailable(AvatarCropActivity.this)) {
                            SLLib.uploadAvatar(path);
                        } else {
                            AppConfig.getInstance().setUploadAvatarResult(true);
                        }

                        // The result Intent's action is the path string, and its extras repeat the
                        // path under "path".
                        AppConfig.getInstance().setHomeTopBarRefresh(true);
                        extras.putString("path", AppConfig.avatarPath);
                        setResult(RESULT_OK, new Intent(AppConfig.avatarPath).putExtras(extras));
                        finish();
                    } catch (Exception e) {
                        setResult(RESULT_CANCELED);
                        finish();

                        e.printStackTrace();
                    }

                    break;
            }
        }
    };
    private ScaleImageView cropView;
    private ImageView acceptButton;
    private ImageView backButton;
    /**
     * Crop square's left, top, right and bottom in display pixels, set by computeCropBounds and
     * shared with cropView and the accept handler.
     */
    int cropX;
    int cropY;
    private int cropRight;
    private int cropBottom;

    private int whiteCircleDiameter;

    /**
     * These starting values are replaced in onCreate by the dimension resource and the mask
     * bitmap's size.
     */
    int circleDiameter = 654;
    int maskWidth = 240;
    int maskHeight = 240;
    /**
     * Set by loadThumbnail; paginateListener ignores media while it is null.
     */
    MemEvent event;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.avatar_crop);
        // The listener is added only for event data, and onDestroy removes it under the same
        // check.
        if ("data_event".equals(getIntent().getStringExtra("data_type"))) {
            MomentStore.getInstance().addMomentListener(paginateListener);
        }

        cropView = (ScaleImageView) findViewById(R.id.image);
        acceptButton = (ImageView) findViewById(R.id.accept);
        backButton = (ImageView) findViewById(R.id.back);

        acceptButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        whiteCircleDiameter = getResources().getDimensionPixelSize(R.dimen.avatar_crop_wihte_circle_diameter);
        circleDiameter = getResources().getDimensionPixelSize(R.dimen.avatar_crop_circle_diameter);

        // Needs circleDiameter, so it must run after that value is read.
        computeCropBounds();
        loadMaskSize();

        // cropView gets the same bounds the accept handler crops with.
        cropView.setCropBounds(cropX, cropY, cropRight, cropBottom);

        loadThumbnail();
    }

    private void computeCropBounds() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int height = dm.heightPixels;
        int width = dm.widthPixels;
        int mdiameter = circleDiameter;

        Logger.info("avatar", "height: " + height + " width: " + width + " mdiameter: " + mdiameter);

        // Centers a square of the clear circle's diameter on the display, as AvatarLimitView
        // does. Example: 1080x1920 with
        // 600 px gives a left/top of 240,660 and a right/bottom of 840,1260.
        cropX = width / 2 - mdiameter / 2;
        cropY = height / 2 - mdiameter / 2;
        cropRight = cropX + mdiameter;
        cropBottom = cropY + mdiameter;
    }

    private void loadMaskSize() {
        // Decodes the mask only to read its size, after any density scaling decodeResource
        // applies, then frees it at once.
        Bitmap maskBmp = BitmapFactory.decodeResource(getResources(), R.drawable.elm_tmln_avatar_mask);
        maskWidth = maskBmp.getWidth();
        maskHeight = maskBmp.getHeight();
        maskBmp.recycle();
    }

    private MomentListenerAdapter paginateListener = new MomentListenerAdapter() {
        @Override
        public void onMediaChanged(MemMedia media) {
            // Media of type 1 that belongs to the current event triggers a full reload, so a
            // changed file can replace the image shown.
            if (1 == media.type && event != null
                    && event.containsMedia(media)) {
                loadThumbnail();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ("data_event".equals(getIntent().getStringExtra("data_type"))) {
            MomentStore.getInstance().removeMomentListener(paginateListener);
        }
    }

    final Bitmap captureCropBitmap() {
        // Copies the drawing cache before disabling it, because disabling releases the cache
        // bitmap; a null cache makes createBitmap throw, which the accept handler catches.
        View v = cropView;
        v.setDrawingCacheEnabled(true);
        Bitmap bmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return bmap;
    }

    /**
     * For event data the image is tried in order of thumbnail (or placeholder), optimized file,
     * then getValidMajorPath, and each later hit replaces what is shown, while a missing file
     * leaves the earlier image in place. Decodes are sampled to half the longer screen side.
     */
    final void loadThumbnail() {
        String dataType = getIntent().getStringExtra("data_type");
        Bitmap bitmap = null;
        if ("data_event".equals(dataType)) {
            MemEvent memEvent = getIntent().getParcelableExtra("ExtraStartParam_MemEvent");
            int screenSizeHalf = getHalfScreenSize();
            if (memEvent != null) {
                // With no event extra nothing is shown and event stays null.
                event = memEvent;
                MemMedia mediaThumb = memEvent.getThumbMedia();
                Bitmap thumbBitmap = null;
                if (mediaThumb != null) {
                    File thumnail = new File(mediaThumb.filename);
                    if (thumnail.isFile() && thumnail.exists()) {
                        thumbBitmap = BitmapFactory.decodeFile(mediaThumb.filename);
                    }
                }

                if (thumbBitmap != null) {
                    cropView.setImageBitmap(thumbBitmap);
                } else {
                    cropView.setImageResource(R.drawable.elem_moment_cover_pan);
                }

                String path = OptizePitctureHelper.getInstance().getFileOptimizePath(memEvent.getHash(), memEvent.getMajorMedia().mime);
                File file = new File(path);
                // Only an existing regular file is decoded; otherwise the next source is tried.
                if (!file.exists() || !file.isFile()) {
                } else {
                    bitmap = BitmapLoader.decodeSampledBitmap(path, screenSizeHalf, screenSizeHalf);
                }

                if (bitmap == null) {
                    path = memEvent.getValidMajorPath();
                    if (!TextUtils.isEmpty(path)) {
                        file = new File(path);
                        if (file.exists() && file.isFile()) {
                            bitmap = BitmapLoader.decodeSampledBitmap(path, screenSizeHalf, screenSizeHalf);
                        }
                    }
                }

                if (null != bitmap) {
                    cropView.setImageBitmap(bitmap);
                }
            }
        } else if ("data_path".equals(dataType)) {
            String path = getIntent().getStringExtra("data_key");
            if (!TextUtils.isEmpty(path)) {
                int screenSizeHalf = getHalfScreenSize();
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    bitmap = BitmapLoader.decodeSampledBitmap(path, screenSizeHalf, screenSizeHalf);
                    // Set even when decoding returns null, which leaves the view without an image.
                    cropView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Half the longer display side, so 1080x1920 gives 960, used as both target width and height
     * for sampled decodes.
     */
    private int getHalfScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        int result = height > width ? height : width;
        return (result / 2);
    }
}

/*
 * Draws the crop guide over the avatar image: a translucent tinted layer with a fully clear circle
 * at the screen's center and a white ring around it. The layer lives in a full-screen offscreen
 * bitmap made once at construction, is repainted into it on each draw, then copied onto the view.
 * The circle sizes come from the same dimension resources AvatarCropActivity crops with.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import net.bradetec.R;
import net.bradetec.model.OptizePitctureHelper;

public class AvatarLimitView extends View {

    private float centerX;
    private float centerY;
    private int circleRadius;
    private int whiteCircleRadius;

    Paint clearPaint;
    Bitmap overlayBitmap;

    Canvas overlayCanvas;
    Paint borderPaint;

    public AvatarLimitView(Context context) {
        this(context,null);
    }

    public AvatarLimitView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public AvatarLimitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        int circleDiameter = getResources().getDimensionPixelSize(R.dimen.avatar_crop_circle_diameter);
        int whiteCircleDiameter = getResources().getDimensionPixelOffset(R.dimen.avatar_crop_wihte_circle_diameter);

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);

        // Height is the longer side and width the shorter, so the layer is laid out for portrait.
        int height = OptizePitctureHelper.getInstance().getLongerScreenSide();
        int width = OptizePitctureHelper.getInstance().getShorterScreenSide();
        // Unset when the process was recreated straight into the crop screen.
        if (width == 0 || height == 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            height = Math.max(dm.widthPixels, dm.heightPixels);
            width = Math.min(dm.widthPixels, dm.heightPixels);
        }

        // Integer division happens before the float conversion, so an odd side of 1081 gives
        // 540.0, not 540.5.
        centerX = width / 2;
        centerY = height / 2;

        circleRadius = circleDiameter / 2;
        whiteCircleRadius = whiteCircleDiameter / 2;

        overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        overlayCanvas = new Canvas(overlayBitmap);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(10);
    }

    @Override
    protected void onDraw (Canvas canvas) {

        // drawColor blends over existing pixels, so without this clear the translucent fill would
        // grow more opaque with each redraw.
        overlayBitmap.eraseColor(0);

        overlayCanvas.drawColor(Color.argb(153, 0x5c, 0x31, 0x90));
        // CLEAR sets the disk's pixels to fully transparent, so the image below shows through
        // without tint.
        overlayCanvas.drawCircle(centerX, centerY, circleRadius, clearPaint);
        // The 10 px stroke is centered on whiteCircleRadius, reaching 5 px inside and 5 px outside
        // it.
        overlayCanvas.drawCircle(centerX, centerY, whiteCircleRadius, borderPaint);

        canvas.drawBitmap(overlayBitmap, 0.0f, 0.0f, null);

        super.onDraw(canvas);
    }
}

package net.bradetec.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The phone's cameras, which the machine lacks, on Robolectric's ShadowCamera: a back camera (id 0, sensor at 90
 * degrees) and a front one (id 1, at 270), reporting what a phone's camera reports besides Robolectric's defaults
 * (JPEG thumbnail sizes, zoom). Robolectric's camera hands takePicture's callbacks an empty picture; this one takes a
 * real JPEG at the picture size set: a scene of sky, sun and ground with the time of the shot written on it (so no
 * two shots are alike), handed over on the main looper after the shutter, as a camera does.
 * {@link #install()} once the device is up; use with {@code @Config(shadows = ShadowDeviceCamera.class)} and
 * {@code @GraphicsMode(NATIVE)}.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    @RealObject
    private Camera camera;

    public static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        addCameraInfo(1, front);
    }

    /** Turns the preview only: the sensor keeps its orientation, where ShadowCamera would overwrite it. */
    @Override
    @Implementation
    protected void setDisplayOrientation(int degrees) {
        Camera.CameraInfo sensor = new Camera.CameraInfo();
        getCameraInfo(getLastOpenedCameraId(), sensor);
        super.setDisplayOrientation(degrees);
        addCameraInfo(getLastOpenedCameraId(), sensor);
    }

    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters p = super.getParameters();
        if (p.get("jpeg-thumbnail-size-values") == null) {
            p.set("jpeg-thumbnail-size-values", "320x240,160x120,0x0");
            p.set("jpeg-thumbnail-width", 320);
            p.set("jpeg-thumbnail-height", 240);
            p.set("zoom-supported", "true");
            p.set("max-zoom", 30);
            p.set("zoom", 0);
            p.set("max-num-metering-areas", 1);
        }
        return p;
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        byte[] picture = picture(size.width, size.height, new Date());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, camera); // no raw buffer was given
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(picture, camera);
            }
        });
    }

    private static byte[] picture(int width, int height, Date when) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scene(width, height, when).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** What the camera sees at that time (also what the recorder films). */
    static Bitmap scene(int width, int height, Date when) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, 0, height * 0.65f, Color.rgb(40, 110, 200), Color.rgb(190, 220, 250),
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height * 0.65f, paint);
        paint.setShader(null);
        paint.setColor(Color.rgb(70, 140, 60));
        canvas.drawRect(0, height * 0.65f, width, height, paint);
        paint.setColor(Color.rgb(255, 210, 60));
        float x = width * (0.15f + 0.7f * (when.getTime() / 1000 % 60) / 60f);
        canvas.drawCircle(x, height * 0.25f, height * 0.1f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(height / 12f);
        canvas.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(when), width * 0.05f,
                height * 0.92f, paint);
        return bitmap;
    }
}

package net.bradetec.device;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Stands in for the phone's video decoder where Robolectric's ShadowMediaMetadataRetriever has no answer: the scaled
 * frame that ThumbnailUtils asks for a video bigger than the thumbnail, made from the frame GalleryProvider added for
 * that time. List it in @Config(shadows = ...) beside GalleryProvider.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowFrameRetriever extends ShadowMediaMetadataRetriever {
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
                                          MediaMetadataRetriever.BitmapParams params) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        if (frame == null) {
            return null;
        }
        float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                Math.max(1, Math.round(frame.getHeight() * scale)), true);
    }
}

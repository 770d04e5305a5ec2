package net.bradetec.start;

import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The phone's recorder, on Robolectric's ShadowMediaRecorder (which writes nothing): what it records from start to
 * stop goes into the output file as an MP4 (jcodec). From the camera it films the camera's scene
 * (ShadowDeviceCamera) at the video size and frame rate set; from the microphone alone it records a quiet room (a
 * silent voice track). For a video it also gives the phone's decoder what MediaMetadataRetriever reads of it
 * (duration, size, a frame, the rotation hinted), as GalleryProvider does for the gallery's videos. {@link #install()} adds the camcorder
 * profiles of the two cameras; use with {@code @Config(shadows = ShadowDeviceRecorder.class)}.
 */
@Implements(MediaRecorder.class)
public class ShadowDeviceRecorder extends ShadowMediaRecorder {
    private long started;
    private int rotation;

    public static void install() {
        for (int camera = 0; camera < 2; camera++) {
            ShadowCamcorderProfile.addProfile(camera, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(0,
                    CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                    2000000, 10, 320, 240, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
    }

    /** Kept for the video's rotation, as a phone's recorder writes it into the file. */
    @Implementation
    protected void setOrientationHint(int degrees) {
        rotation = degrees;
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        started = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        long ms = Math.max(1000, SystemClock.uptimeMillis() - started);
        File out = new File(getOutputPath());
        try {
            if (getVideoSource() == MediaRecorder.VideoSource.CAMERA) {
                film(out, ms);
            } else {
                silence(out, ms);
            }
        } catch (IOException e) {
            throw new IllegalStateException("recording failed", e); // as stop() fails on a device
        }
    }

    private void film(File out, long ms) throws IOException {
        int fps = Math.max(1, getVideoFrameRate()), w = getVideoWidth(), h = getVideoHeight();
        long wall = System.currentTimeMillis() - ms;
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(out, fps);
        Bitmap first = null;
        for (long n = 0; n * 1000 < ms * fps; n++) {
            Bitmap frame = ShadowDeviceCamera.scene(w, h, new Date(wall + n * 1000 / fps));
            if (first == null) {
                first = frame;
            }
            encoder.encodeNativeFrame(picture(frame));
        }
        encoder.finish();
        String path = out.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(w));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(h));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
        ShadowMediaMetadataRetriever.addFrame(path, ms * 1000 / 2, first);
        ShadowMediaMetadataRetriever.addFrame(path, -1, first);
    }

    private static Picture picture(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Picture picture = Picture.create(w, h, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0; i < pixels.length; i++) {
            rgb[3 * i] = (byte) (((pixels[i] >> 16) & 0xff) - 128);
            rgb[3 * i + 1] = (byte) (((pixels[i] >> 8) & 0xff) - 128);
            rgb[3 * i + 2] = (byte) ((pixels[i] & 0xff) - 128);
        }
        return picture;
    }

    private static void silence(File out, long ms) throws IOException {
        try (SeekableByteChannel channel = NIOUtils.writableChannel(out)) {
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(channel);
            muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(8000)).addSamples(ByteBuffer.allocate((int) (16 * ms)));
            muxer.finish();
        }
    }
}

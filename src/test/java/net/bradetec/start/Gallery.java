package net.bradetec.start;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.bradetec.device.GalleryProvider;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * The phone's photos and videos for a test: files written into a folder that {@link GalleryProvider} serves as the
 * media store. Photos are JPEGs with an EXIF date taken; videos short mp4 clips (jcodec). Use with
 * {@code @GraphicsMode(NATIVE)} after {@link Device#boot()}.
 */
public final class Gallery {
    public final File dir;

    public Gallery(File dir) {
        this.dir = dir;
        dir.mkdirs();
        GalleryProvider.register(dir);
    }

    /** A 320x240 photo taken at exif ("yyyy:MM:dd HH:mm:ss", local time), of one colour per name. */
    public File photo(String name, String exif) throws IOException {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(name.hashCode() & 0xff, 120, 200));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface tags = new ExifInterface(file.getPath());
        tags.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exif);
        tags.setAttribute(ExifInterface.TAG_DATETIME, exif);
        tags.saveAttributes();
        return file;
    }

    /** A 2 s clip of 160x120 at 10 frames a second; its date is the file's time. */
    public File video(String name) throws IOException {
        File file = new File(dir, name);
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 10);
        for (int n = 0; n < 20; n++) {
            Picture frame = Picture.create(160, 120, ColorSpace.RGB);
            byte[] rgb = frame.getPlaneData(0);
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = (byte) ((i / 3 % 160 < n * 8 ? 255 : 40) - 128);
            }
            encoder.encodeNativeFrame(frame);
        }
        encoder.finish();
        return file;
    }
}

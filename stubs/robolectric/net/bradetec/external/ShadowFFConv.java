package net.bradetec.external;

import java.io.File;
import java.util.Arrays;

import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.FileTypeBox;
import org.jcodec.movtool.Flatten;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Java stand-in for the native library "ffconvjni" behind FFConv, which the project does not
 * have: the .mov is remuxed into an .mp4 (same tracks, mp4 brand) with the pure-Java jcodec
 * (org.jcodec:jcodec). Returns 0 on success, -1 when the source cannot be read or written out.
 */
@Implements(value = FFConv.class, isInAndroidSdk = false)
public class ShadowFFConv {
    @Implementation
    protected static int convert(String srcFile, String dstFile) {
        File dst = new File(dstFile);
        try {
            MP4Util.Movie movie = MP4Util.createRefFullMovieFromFile(new File(srcFile));
            FileTypeBox mp4 = FileTypeBox.createFileTypeBox("isom", 512, Arrays.asList("isom", "iso2", "avc1", "mp41"));
            new Flatten().flatten(new MP4Util.Movie(mp4, movie.getMoov()), dst);
            return 0;
        } catch (Exception e) {
            dst.delete();
            return -1;
        }
    }
}

package net.bradetec.start;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.WeakHashMap;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a device's media player does and Robolectric's lacks: it plays the MP4/QuickTime files (video or
 * voice) it is given, from a path, an app's raw resource or fetched from an http URL, for as long as they last. Anything it cannot
 * read fails as on a device (MediaPlayer's error path). Robolectric resets this after each test.
 */
public final class Player {
    private Player() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(Player::info);
    }

    private static final Map<VideoView, String> prepared = new WeakHashMap<VideoView, String>();

    /**
     * Robolectric's VideoView only records what it is told; this does the player's part for the VideoViews
     * shown in this view tree: a video newly set on one that waits for it (a prepared listener) is prepared,
     * with the file's length, or fails through its error listener.
     */
    public static void videos(View v) {
        if (v instanceof VideoView) {
            VideoView video = (VideoView) v;
            ShadowVideoView shadow = Shadow.extract(video);
            String path = shadow.getVideoPath() != null ? shadow.getVideoPath() : shadow.getVideoURIString();
            if (shadow.getOnPreparedListener() == null) {
                prepared.remove(video);
            } else if (video.isShown() && path != null && !path.equals(prepared.get(video))) {
                prepared.put(video, path);
                ShadowMediaPlayer.MediaInfo info = info(DataSource.toDataSource(path));
                if (info != null) {
                    shadow.setDuration(info.duration);
                    shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
                } else if (shadow.getOnErrorListener() != null) {
                    shadow.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                videos(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private static ShadowMediaPlayer.MediaInfo info(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        File file = null;
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                file = File.createTempFile("stream", ".mp4");
                fetch(path, file);
                return playable(file);
            }
            if (path.startsWith("android.resource://")) { // an app's raw resource, by its id
                file = File.createTempFile("raw", ".mp4");
                int id = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
                copy(RuntimeEnvironment.getApplication().getResources().openRawResource(id), file);
                return playable(file);
            }
            return playable(new File(path.startsWith("file://") ? path.substring(7) : path));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    private static ShadowMediaPlayer.MediaInfo playable(File file) throws IOException {
        MovieBox movie = MP4Util.parseMovie(file);
        if (movie == null || movie.getTimescale() <= 0 || movie.getTracks().length == 0) { // nothing to play
            return null;
        }
        return new ShadowMediaPlayer.MediaInfo((int) (movie.getDuration() * 1000 / movie.getTimescale()), 0);
    }

    private static void fetch(String url, File to) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            copy(c.getInputStream(), to);
        } finally {
            c.disconnect();
        }
    }

    private static void copy(InputStream from, File to) throws IOException {
        try (InputStream in = from) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

/*
 * Tests MemEvent as a model: its Parcel round trip, and equality by time and hash contents. It
 * also covers how type and audio media follow from the event's medias, how the major media's path
 * and file URI are chosen, and how tags are removed. Events and medias are built straight from
 * public fields by two small factories.
 */
package net.bradetec.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Parcel;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MemEventTest {

    private static MemMedia media(int type, int fileType, int time, byte[] hash, String filename) {
        MemMedia m = new MemMedia();
        m.type = type;
        m.fileType = fileType;
        m.time = time;
        m.hash = hash;
        m.filename = filename;
        return m;
    }

    private static MemEvent event(int time, byte[] hash, MemMedia... medias) {
        MemEvent e = new MemEvent();
        e.setTime(time);
        e.setHash(hash);
        for (MemMedia m : medias) {
            e.medias.add(m);
        }
        return e;
    }

    @Test
    public void parcelRoundTripKeepsFieldsAndMedias() {
        // The thumbnail has no relative media, which parcels as null.
        MemMedia major = media(1, 2, 100, new byte[]{1, 2}, "/photo.jpg");
        MemEvent e = event(100, new byte[]{1, 2}, major, media(3, 2, 100, new byte[]{3}, "/thumb.jpg"));
        e.id = 7;
        e.serverID = 42;
        e.location = "Paris, France";
        e.mTags = new long[]{5, 9};

        Parcel p = Parcel.obtain();
        e.writeToParcel(p, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
        p.setDataPosition(0);
        MemEvent copy = MemEvent.CREATOR.createFromParcel(p);
        p.recycle();

        // equals compares only time and hash, so the asserts after it are what prove the other
        // fields survived.
        assertEquals(e, copy);
        assertEquals(7, copy.id);
        assertEquals(42, copy.getServerID());
        // The server ID of 42 set above makes the copy report that it is on the server.
        assertTrue(copy.isInServer());
        assertEquals("Paris, France", copy.getLocation());
        assertArrayEquals(new long[]{5, 9}, copy.mTags);
        assertTrue(copy.containsMedia(major));
        assertEquals("/photo.jpg", copy.getMajorMedia().filename);
        assertEquals("/thumb.jpg", copy.getThumbnailPath());
        assertNull(copy.getThumbMedia().relativeMedia);
    }

    @Test
    public void equalityUsesTimeAndHashContentsOnly() {
        MemEvent a = event(100, new byte[]{1, 2});
        MemEvent b = event(100, new byte[]{1, 2});
        b.id = 99;
        b.location = "elsewhere";

        // id and location differ, yet a and b are equal with matching hash codes and keys.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals(a.getKey(), b.getKey());
        // Hash arrays are compared by contents: a and b hold different arrays with the same bytes
        // and are equal, while {1, 3} at the same time is not.
        assertNotEquals(a, event(100, new byte[]{1, 3}));
        assertNotEquals(a, event(101, new byte[]{1, 2}));
        assertNotEquals(a.getKey(), event(101, new byte[]{1, 2}).getKey());
    }

    @Test
    public void typeFollowsMajorAndVoiceMedia() {
        // The type follows the medias: one photo gives 0, a voice media with a photo gives 1, and
        // one media with fileType 4 gives 2.
        assertEquals(0, event(1, null, media(1, 2, 1, null, "a.jpg")).getType());
        MemEvent echo = event(1, null, media(4, 3, 1, null, "voice.mp4"), media(1, 2, 1, null, "a.jpg"));
        assertEquals(1, echo.getType());
        assertTrue(echo.hasAudio());
        assertEquals("voice.mp4", echo.getAudioMedia().filename);
        assertEquals(2, event(1, null, media(1, 4, 1, null, "v.mp4")).getType());
    }

    @Test
    public void majorUriOnlyForExistingFileAndSeesUpdatedMedia() throws Exception {
        MemEvent e = event(100, new byte[]{1}, media(1, 2, 100, new byte[]{1}, "/no/such/file.jpg"));
        // The file does not exist, so the URI is null, while the path is still returned as stored.
        assertNull(e.getValidMajorUri());
        assertEquals("/no/such/file.jpg", e.getValidMajorPath());
        // An event with no medias gives an empty path rather than null.
        assertEquals("", new MemEvent().getValidMajorPath());

        File downloaded = File.createTempFile("major", ".jpg");
        MemMedia done = media(1, 2, 100, new byte[]{1}, "/no/such/file.jpg");
        done.cachePath = downloaded.getPath();
        // The new media matches the existing one and replaces it rather than being added, so the
        // count stays 1. Its cachePath names a real file, which the URI then uses.
        e.updateMedia(done);

        assertEquals(Uri.fromFile(downloaded), e.getValidMajorUri());
        assertEquals(1, e.medias.size());
        downloaded.delete();
    }

    @Test
    public void removeTagDropsOnlyThatTag() {
        MemEvent e = new MemEvent();
        e.mTags = new long[]{3, 4, 3, 5};
        // Every 3 is removed and the other tags keep their order.
        e.removeTag(3);
        assertArrayEquals(new long[]{4, 5}, e.mTags);
        // An event without tags takes removeTag without throwing.
        new MemEvent().removeTag(1);
    }
}

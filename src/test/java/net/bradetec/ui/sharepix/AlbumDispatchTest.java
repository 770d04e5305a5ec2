/*
 * Boots the device, hooks one Recorder up as three listeners on the SharepixHandler singleton, and
 * fires six results through SLLib's notify methods. The assertion then checks which listener
 * method each result reaches and in what order its arguments arrive.
 */
package net.bradetec.ui.sharepix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import net.bradetec.lib.SLLib;
import net.bradetec.start.Device;
import net.bradetec.start.Recorder;

/** Result dispatch: album results reach their listeners in the listeners' argument order. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AlbumDispatchTest {

    @Test
    public void eachAlbumResultReachesItsListener() {
        Device.boot();
        // Draining the looper here means the recorder, which is attached only after this line,
        // holds just the six calls below.
        shadowOf(Looper.getMainLooper()).idle(); // the start's own results first
        Recorder recorder = new Recorder();
        SharepixHandler sp = SharepixHandler.getInstance();
        sp.setRoomDetailListener(recorder.listener(SharepixRoomDetailListener.class));
        sp.setSelectionListener(recorder.listener(SharepixSelectionListener.class));
        sp.setToggleListener(recorder.listener(SharepixToggleListener.class));

        SLLib.notifyQuitRoom(4, 0); // 7: roomId, result
        SLLib.notifyKickoutMember(12, 0, 4); // 8: memberId, result, roomId
        SLLib.notifyLockRoom(4, 0, true); // 9: roomId, result, locked
        SLLib.notifyMemberAvatarDownloaded(12, 4, "/a.jpg"); // 11: memberId, roomId, path
        SLLib.notifyRegisterGCMTokenResult(true, true); // 19
        SLLib.notifyUnregisterGCMTokenResult(true, false); // 20
        // The notify calls are delivered through the main looper, so nothing reaches the recorder
        // until this idle runs.
        shadowOf(Looper.getMainLooper()).idle();

        // The arguments come out reordered. notifyKickoutMember(12, 0, 4) arrives as [0, 4, 12],
        // that is result, then room, then member. notifyQuitRoom(4, 0) arrives as [0, 4], and the
        // avatar's (12, 4, path) arrives as [4, 12, path]. The two token results keep their order.
        assertEquals(Arrays.asList("onRoomMemberChanged[0, 4]", "onSelectionChanged[0, 4, 12]", "onSelectionToggled[0, 4, true]",
                "onRoomNameChanged[4, 12, /a.jpg]", "onCheckChanged[true, true]", "onCheckAllChanged[true, false]"), recorder.calls);
    }
}

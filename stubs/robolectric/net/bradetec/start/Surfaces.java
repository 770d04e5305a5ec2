package net.bradetec.start;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * What the display does for a SurfaceView (e.g. the camera's preview) and Robolectric's does not: its surface is made
 * when it shows and dropped when it hides, and its holder's callbacks are told. VideoViews are the {@link Player}'s.
 */
public final class Surfaces {
    private static final Map<SurfaceView, Boolean> made = new WeakHashMap<SurfaceView, Boolean>();

    private Surfaces() {
    }

    /** Makes or drops the surfaces of the SurfaceViews in this view tree as they show or hide. */
    public static void update(View v) {
        if (v instanceof SurfaceView && !(v instanceof VideoView)) {
            SurfaceView view = (SurfaceView) v;
            boolean shown = view.isShown();
            if (shown == made.containsKey(view)) {
                return;
            }
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                if (shown) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
            if (shown) {
                made.put(view, true);
            } else {
                made.remove(view);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                update(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}

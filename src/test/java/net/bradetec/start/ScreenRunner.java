package net.bradetec.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test (surefire skips the name): {@link Start} runs it through JUnitCore. It does the device's part only:
 * starts the activity named by -Dstart.activity, lets the main looper run, follows every activity that the one in
 * front starts (and hands results back when one finishes), and plays -Dstart.actions on the screen in front,
 * printing the visible texts and saving a PNG of each screen under -Dstart.screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScreenRunner {

    /** An activity on the back stack, with the request code it was started for (-1: none). */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private int shots;

    @Test
    public void show() throws Exception {
        String qualifiers = System.getProperty("start.qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Application app = Device.boot();
        String name = System.getProperty("start.activity", "net.bradetec.ui.SplashActivity");
        open(new Intent(app, Class.forName(name)), -1);
        settle(3000);
        print();
        for (String action : System.getProperty("start.actions", "").split(";")) {
            action = action.trim();
            if (action.isEmpty()) {
                continue;
            }
            System.out.println("> " + action);
            long wait = act(action);
            settle(wait);
            print();
        }
    }

    private void open(Intent intent, int requestCode) throws ClassNotFoundException {
        if (!stack.isEmpty()) {
            top().controller.pause().stop();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode));
    }

    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    /** Runs the main looper (and gives background threads time) for about ms of clock time, following activities. */
    private void settle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            if (follow()) {
                t = 0;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens activities started meanwhile and drops finished ones; true if the screen in front changed. */
    private boolean follow() throws Exception {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        while (!stack.isEmpty() && (started = shadowOf(top().controller.get()).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() == null) {
                System.out.println("(started outside the app: " + started.intent + ")");
                continue;
            }
            open(started.intent, started.requestCode);
            changed = true;
        }
        Intent other;
        while ((other = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (other.getComponent() == null) {
                System.out.println("(started outside the app: " + other + ")");
                continue;
            }
            open(other, -1);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.controller.get().isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            ShadowActivity finished = shadowOf(e.controller.get());
            e.controller.pause().stop().destroy();
            stack.remove(i);
            changed = true;
            if (wasTop && !stack.isEmpty()) {
                if (e.requestCode >= 0) {
                    shadowOf(top().controller.get()).receiveResult(e.intent, finished.getResultCode(), finished.getResultIntent());
                }
                top().controller.restart().resume();
            }
        }
        return changed;
    }

    /** Plays one action on the screen in front; returns how long to let it run afterwards. */
    private long act(String action) {
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1).trim();
        Dialog dialog = ShadowDialog.getLatestDialog();
        switch (verb) {
            case "back":
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                } else {
                    top().controller.get().onBackPressed();
                }
                return 1000;
            case "wait":
                return Long.parseLong(arg);
            case "click":
                find(arg).performClick();
                return 1000;
            case "longclick":
                find(arg).performLongClick();
                return 1000;
            case "type":
                ((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                return 200;
            case "item":
                clickItem(find(arg.substring(0, arg.indexOf('#'))), Integer.parseInt(arg.substring(arg.indexOf('#') + 1)));
                return 1000;
            default:
                throw new IllegalArgumentException("unknown action: " + action);
        }
    }

    private static void clickItem(View list, int n) {
        if (list instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) list;
            View child = av.getChildAt(n - av.getFirstVisiblePosition());
            av.performItemClick(child, n, av.getItemIdAtPosition(n));
        } else if (list instanceof RecyclerView) {
            ((RecyclerView) list).findViewHolderForAdapterPosition(n).itemView.performClick();
        } else {
            ((ViewGroup) list).getChildAt(n).performClick();
        }
    }

    /** The view with this id name, in a showing dialog first, then in the activity in front. */
    private View find(String idName) {
        Activity activity = top().controller.get();
        Resources res = activity.getResources();
        int id = res.getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) {
            id = res.getIdentifier(idName, "id", "android");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(id) : null;
        if (v == null) {
            v = activity.getWindow().getDecorView().findViewById(id);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view #" + idName + " on " + activity.getClass().getSimpleName());
        }
        return v;
    }

    private void print() throws Exception {
        if (stack.isEmpty()) {
            System.out.println("== (no activity: the app has closed)");
            return;
        }
        Activity activity = top().controller.get();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " (" + root.getWidth() + "x" + root.getHeight() + " px)");
        System.out.println("title: " + activity.getTitle());
        dump(root, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            dump(dialog.getWindow().getDecorView(), "");
        }
        String dir = System.getProperty("start.screenshot", "target/screenshots");
        File png = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        png.getParentFile().mkdirs();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }

    /** Prints every TextView (and Button, EditText ...) that is on screen, with its id. */
    static void dump(View v, String indent) {
        // isShown() is not enough: a ViewPager keeps its neighbour page attached and VISIBLE, off screen
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + v.getClass().getSimpleName() + idOf(v) + ": " + text);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    static String idOf(View v) {
        if (v.getId() == View.NO_ID) {
            return "";
        }
        try {
            return " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }
}

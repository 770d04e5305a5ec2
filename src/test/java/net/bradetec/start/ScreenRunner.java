package net.bradetec.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.service.notification.StatusBarNotification;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.bradetec.device.GalleryProvider;
import net.bradetec.device.ShadowFrameRetriever;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test (surefire skips the name): {@link Start} runs it through JUnitCore. It does the device's part only:
 * starts the activity named by -Dstart.activity, lets the main looper run, follows every activity that the one in
 * front starts (and hands results back when one finishes), and plays -Dstart.actions on the screen in front,
 * printing the visible texts and saving a PNG of each screen under -Dstart.screenshot. open:URI hands a link
 * (e.g. trunx://invite?c=CODE) to the activity that takes it, as the system does when the user opens one.
 * home sends the app to the background and brings it back (Home key, then the app's icon).
 * text:TEXT clicks the shown view with that text; ime:ID sends the editor action Done; playservices installs Google
 * Play services from then on; openclip opens the link on the clipboard with its parameters (as Branch hands them).
 * grant:NAME grants android.permission.NAME as the user does in the app's system settings (e.g. grant:CAMERA);
 * upload lets the backup server take the library's events not yet uploaded (the sealion stand-in's upload run);
 * launch:CLASS starts that screen of the app on top, as a developer's "am start -n" does. The phone has a back and
 * a front camera (ShadowDeviceCamera) that record videos and voice (ShadowDeviceRecorder).
 * cell:N taps the N-th picture cell on screen (a photo or video of a grid), in layout order.
 * doubletap:ID taps the view twice quickly (a zoom); swipe:ID draws a finger from right to left across it (to the
 * next page of a pager). Videos and voices play as on a device (Player).
 * Services the app starts are run; -Dstart.gallery=DIR makes the files of DIR the phone's photos and videos.
 * ID@N names the Nth (from 0) shown view with that id (e.g. moment_image@1, a list's second row); tap:ID touches it.
 * push:KEY=VAL,... delivers a GCM push with that data to the app's receiver; background presses the Home key and
 * leaves the app there; notification:N opens the N-th (from 0) notification shown (each screen lists them); alarm
 * lets time run to the app's next alarm; network:wifi|3g|none changes the phone's network.
 * -Dstart.places=FILE gives the addresses that the geocoding service (Places) knows, one
 * "latitude,longitude,locality,admin area,country code" a line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ShadowGooglePlayServicesUtil.class, ShadowDeviceCamera.class, ShadowDeviceRecorder.class,
        ShadowFrameRetriever.class, Places.class})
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
    private boolean background; // the Home key was pressed: the app's screens are stopped, its process not in front
    private int shots;
    private int toasts;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;

    @Test
    public void show() throws Exception {
        Application app = Device.boot();
        String qualifiers = System.getProperty("start.qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Player.install();
        ShadowDeviceCamera.install(); // the phone's back and front cameras
        ShadowDeviceRecorder.install(); // and their video recording
        String gallery = System.getProperty("start.gallery", "");
        if (!gallery.isEmpty()) {
            GalleryProvider.register(new File(gallery)); // the phone's photos and videos: the files of that folder
        }
        String places = System.getProperty("start.places", "");
        if (!places.isEmpty()) { // the places the geocoding service knows: latitude,longitude,locality,admin area,country code
            for (String line : Files.readAllLines(new File(places).toPath())) {
                String[] f = line.split(",");
                if (f.length == 5) {
                    Address address = new Address(Locale.getDefault());
                    address.setLatitude(Double.parseDouble(f[0].trim()));
                    address.setLongitude(Double.parseDouble(f[1].trim()));
                    address.setLocality(f[2].trim());
                    address.setAdminArea(f[3].trim());
                    address.setCountryCode(f[4].trim());
                    address.setCountryName(new Locale("", f[4].trim()).getDisplayCountry(Locale.US));
                    Places.add(address);
                }
            }
        }
        String name = System.getProperty("start.activity", "net.bradetec.ui.SplashActivity");
        open(new Intent(app, Class.forName(name)), -1);
        print(); // the first screen as it opens (the splash, before it moves on)
        Activity first = top().controller.get();
        settle(3000);
        if (stack.isEmpty() || top().controller.get() != first) {
            print();
        }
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
        if (toSingleTask(intent)) {
            return;
        }
        if (!stack.isEmpty() && !background) { // from the background the app's screens are stopped already
            top().controller.pause().stop();
        }
        background = false;
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        if ((intent.getFlags() & newTask) == newTask) { // a cleared task: its screens close first
            for (int i = stack.size() - 1; i >= 0; i--) {
                stack.get(i).controller.destroy();
            }
            stack.clear();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        if (requestCode >= 0 && !stack.isEmpty()) { // a screen started for a result knows its caller
            shadowOf(controller.get()).setCallingActivity(top().controller.get().getComponentName());
        }
        stack.add(new Entry(controller.setup(), intent, requestCode));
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
            if (!stack.isEmpty()) {
                Player.videos(top().controller.get().getWindow().getDecorView());
                Surfaces.update(top().controller.get().getWindow().getDecorView()); // e.g. the camera's preview
                frame(top().controller.get().getWindow().getDecorView());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap screen;

    /** Draws the screen as the display does each frame (what moves while drawn, e.g. a sliding drawer, goes on). */
    private void frame(View root) {
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            if (screen == null || screen.getWidth() != root.getWidth() || screen.getHeight() != root.getHeight()) {
                screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(screen));
        }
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
        // Robolectric logs every start (from an activity or the application) in both lists: the one above has
        // them all, so this one is only emptied (opening from it too would open each screen twice)
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> running = services.remove(service.getComponent().getClassName());
            if (running != null) {
                running.destroy();
            }
        }
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(service);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.controller.get().isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            ShadowActivity finished = shadowOf(e.controller.get());
            if (wasTop) {
                e.controller.pause().stop(); // one below the top was paused and stopped when covered
            }
            e.controller.destroy();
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

    /** Runs a service the app started, as the system does: created on its first start, then given each start. */
    private void runService(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++serviceStarts);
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
                } else { // the Back key, pressed and let go
                    Activity front = top().controller.get();
                    front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                return 1000;
            case "wait":
                return Long.parseLong(arg);
            case "home":
                toBackgroundAndBack();
                return 1000;
            case "open":
                openLink(arg);
                return 3000;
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
            case "text":
                tap(findText(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null, arg));
                return 1000;
            case "ime":
                ((TextView) find(arg)).onEditorAction(EditorInfo.IME_ACTION_DONE);
                return 1000;
            case "grant":
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission." + arg);
                return 100;
            case "upload":
                try { // the run takes real time: it ends before the screen is shown again
                    net.bradetec.lib.ShadowSLLib.uploadLibrary().join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return 3000;
            case "launch":
                launch(arg);
                return 3000;
            case "playservices":
                ShadowGooglePlayServicesUtil.installed = true;
                return 100;
            case "openclip":
                openClipboardLink();
                return 3000;
            case "doubletap":
                doubleTap(find(arg));
                return 1000;
            case "tap":
                touchTap(find(arg));
                return 1000;
            case "swipe":
                swipeLeft(find(arg));
                return 1000;
            case "cell":
                clickCell(Integer.parseInt(arg));
                return 1000;
            case "push":
                push(arg);
                return 3000;
            case "background":
                toBackground();
                return 1000;
            case "notification":
                openNotification(Integer.parseInt(arg));
                return 3000;
            case "alarm":
                fireAlarm();
                return 1000;
            case "network":
                network(arg);
                return 1000;
            default:
                throw new IllegalArgumentException("unknown action: " + action);
        }
    }

    /**
     * The Home key, then the app's icon: the screen in front is paused and stopped, the system tells every screen
     * and the application that the app's UI is hidden (onTrimMemory TRIM_MEMORY_UI_HIDDEN), and the screen restarts.
     */
    private void toBackgroundAndBack() {
        top().controller.pause().stop();
        for (Entry e : stack) {
            e.controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        }
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        top().controller.restart().resume();
    }

    /**
     * A push from the GCM service (push:KEY=VAL,...; e.g. lk=push_msg_shared_pix_one_param,la0=Ann,room=1): the device
     * hands it to the app's GCM receiver as an ordered broadcast with the push's data as extras. The sender, Google Play
     * services, holds the permission the receiver asks for.
     */
    private void push(String data) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName());
        for (String pair : data.split(",")) {
            intent.putExtra(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
        }
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendOrderedBroadcast(intent, null);
        shadowOf(app).denyPermissions("com.google.android.c2dm.permission.SEND");
    }

    /** The Home key: the app's screens stop and stay in the background (its process no longer in front). */
    private void toBackground() {
        top().controller.pause().stop();
        for (Entry e : stack) {
            e.controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        }
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        background = true;
    }

    /** What the system tells of the app's process (ActivityManager.getRunningAppProcesses). */
    private static void importance(int importance) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                android.os.Process.myPid(), new String[] {app.getPackageName()});
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private static StatusBarNotification[] notifications() {
        return ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getActiveNotifications();
    }

    /** The user taps the n-th (from 0) notification shown: its intent opens the app's screen, the app comes to front. */
    private void openNotification(int n) {
        StatusBarNotification shown = notifications()[n];
        Notification notification = shown.getNotification();
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(shown.getTag(), shown.getId());
        }
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        try {
            open(shadowOf(notification.contentIntent).getSavedIntent(), -1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A singleTask screen (HomeActivity) already open takes a new start itself, as the system hands it on: the screens
     * above it close, and it gets the intent through onNewIntent and comes to front.
     */
    private boolean toSingleTask(Intent intent) {
        int at = stack.size() - 1;
        while (at >= 0 && !stack.get(at).controller.get().getComponentName().equals(intent.getComponent())) {
            at--;
        }
        try {
            if (at < 0 || RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0)
                    .launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        boolean covered = at < stack.size() - 1;
        if (covered && !background) {
            top().controller.pause().stop();
        }
        while (stack.size() - 1 > at) {
            stack.remove(stack.size() - 1).controller.destroy();
        }
        ActivityController<? extends Activity> screen = top().controller;
        if (covered || background) {
            screen.restart();
        } else {
            screen.pause();
        }
        screen.newIntent(intent);
        screen.resume();
        background = false;
        return true;
    }

    /** Time passes until the next alarm the app has set, and the system fires it. */
    private void fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        if (next == null) {
            System.out.println("(no alarm is set)");
            return;
        }
        System.out.println("(the alarm set for " + new java.util.Date(next.getTriggerAtMs()) + " fires)");
        alarms.fireAlarm(next);
    }

    /** The phone's network changes (network:wifi, network:3g or network:none) and the system announces it. */
    private void network(String kind) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo info = "none".equals(kind) ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                "wifi".equals(kind) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("(network: " + kind + "; the sealion side was told " + net.bradetec.lib.SealionLink.networkState() + ")");
    }

    /** One tap on the middle of the view, sent through the activity as the touch screen does. */
    private void touchTap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
        touch(t, t + 50, MotionEvent.ACTION_UP, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    /** Two quick taps on the middle of the view, sent through the activity as the touch screen does. */
    private void doubleTap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(t, t + 50, MotionEvent.ACTION_UP, x, y);
        touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(t + 150, t + 200, MotionEvent.ACTION_UP, x, y);
    }

    /** A finger drawn from right to left across the middle of the view (to the next page of a pager). */
    private void swipeLeft(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float y = at[1] + v.getHeight() / 2f, from = at[0] + v.getWidth() * 0.9f, to = at[0] + v.getWidth() * 0.1f;
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, from, y);
        for (int i = 1; i <= 10; i++) {
            touch(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y);
        }
        touch(t, t + 110, MotionEvent.ACTION_UP, to, y);
    }

    private void touch(long down, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        top().controller.get().dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * The user taps the link on the clipboard (as in an invitation mail). The app's link service (Branch) would hand
     * the link's query parameters over as its referring parameters; here they go to HomeActivity as the extras it
     * reads for a link that opened the app (e.g. RedeemInvitationCode).
     */
    private void openClipboardLink() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        Uri link = Uri.parse(String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), net.bradetec.HomeActivity.class);
        for (String name : link.getQueryParameterNames()) {
            intent.putExtra(name, link.getQueryParameter(name));
        }
        System.out.println("(link opened: " + link + ")");
        try {
            open(intent, -1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A tap on the view: it goes to the view or, if that takes no clicks, to the nearest parent that does (a list row). */
    private static void tap(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** The shown view with exactly this text, in the dialog (if given) first, then in the activity in front. */
    private View findText(View dialogRoot, String text) {
        View v = dialogRoot != null ? withText(dialogRoot, text) : null;
        if (v == null) {
            v = withText(top().controller.get().getWindow().getDecorView(), text);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view with text \"" + text + "\"");
        }
        return v;
    }

    private static View withText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = withText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list itself, or the list inside a wrapper (e.g. a pull-to-refresh view). */
    private static View listIn(View v) {
        if (v instanceof AdapterView || v instanceof RecyclerView || !(v instanceof ViewGroup)) {
            return v;
        }
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = listIn(((ViewGroup) v).getChildAt(i));
            if (found instanceof AdapterView || found instanceof RecyclerView) {
                return found;
            }
        }
        return v;
    }

    /**
     * Opens a link (e.g. trunx://invite?c=CODE) as the system does: the app's activity whose intent filter takes
     * it gets it, through onNewIntent when it is already in front (singleTask/singleTop), else as a new screen.
     */
    private void openLink(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new IllegalArgumentException("no activity opens " + uri);
        }
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        if (top().controller.get().getClass().getName().equals(info.activityInfo.name)) {
            top().controller.newIntent(intent);
        } else {
            try {
                open(intent, -1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the app's screen of that class (fully qualified) on top of the one in front. */
    private void launch(String name) {
        try {
            open(new Intent(RuntimeEnvironment.getApplication(), Class.forName(name)), -1);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no screen " + name, e);
        }
    }

    /** Taps the n-th picture cell on screen (the app's MdEventItem), in layout order: in a grid as its item. */
    private void clickCell(int n) {
        List<View> cells = new ArrayList<>();
        collectCells(top().controller.get().getWindow().getDecorView(), cells);
        View cell = cells.get(n);
        if (cell.getParent() instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) cell.getParent();
            int position = av.getPositionForView(cell);
            av.performItemClick(cell, position, av.getItemIdAtPosition(position));
        } else {
            cell.performClick();
        }
    }

    private static void collectCells(View v, List<View> cells) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v.getClass().getSimpleName().equals("MdEventItem")) {
            cells.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectCells(((ViewGroup) v).getChildAt(i), cells);
            }
        }
    }

    private static void clickItem(View list, int n) {
        list = listIn(list);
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
        if (idName.contains("@")) { // ID@N: the Nth (from 0) shown view with that id, e.g. a row's view in a list
            List<View> all = new ArrayList<>();
            View first = find(idName.substring(0, idName.indexOf('@')));
            collect(first.getRootView(), first.getId(), all);
            return all.get(Integer.parseInt(idName.substring(idName.indexOf('@') + 1)));
        }
        Activity activity = top().controller.get();
        Resources res = activity.getResources();
        int id = res.getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) {
            id = res.getIdentifier(idName, "id", "android");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(id) : null;
        if (v == null && dialog != null && dialog.isShowing()) { // android's ids in a dialog (the app has a button1 too)
            v = dialog.getWindow().getDecorView().findViewById(res.getIdentifier(idName, "id", "android"));
        }
        if (v == null) { // the first one on the screen (a pager's page beside it holds views with the same ids)
            List<View> all = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), id, all);
            for (View shown : all) {
                if (shown.getGlobalVisibleRect(new Rect())) {
                    v = shown;
                    break;
                }
            }
        }
        if (v == null) {
            v = activity.getWindow().getDecorView().findViewById(id);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view #" + idName + " on " + activity.getClass().getSimpleName());
        }
        return v;
    }

    private static void collect(View v, int id, List<View> found) {
        if (!v.isShown()) {
            return;
        }
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, found);
            }
        }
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
        for (StatusBarNotification n : notifications()) {
            System.out.println("-- notification: " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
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

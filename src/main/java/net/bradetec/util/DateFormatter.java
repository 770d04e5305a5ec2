/*
 * Static helpers used across the app, grouped by section markers: date, time and size text,
 * SHA-256 file hashes, JSON address strings, display and device checks, share and message intents,
 * copying files into the shared pictures collection, the quota overlay fragment and an in-place
 * blur. Most methods stand alone. writeUri and exportImage use the Context stored by init, so init
 * must run before them. Several public methods only forward to another one, for example formatDate
 * to format, sendText to sendSms and hasSdcard to isExternalStorageAvailable.
 */
package net.bradetec.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.bradetec.AccountManager;
import net.bradetec.R;
import net.bradetec.billing.ExceedQuotaFragment;
import net.bradetec.core.AppConfig;
import net.bradetec.model.LocationInfo;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.ui.FullViewActivity;

/**
 * The app's general static helper: time and size text, hashes, addresses, screen size, sharing
 * intents, gallery export, overlays and blur. Times are epoch seconds unless named otherwise.
 */
public class DateFormatter {
    /**
     * Null until init runs; writeUri and exportImage read it for the copy and the toast.
     */
    private static Context appContext;

    /**
     * The index into this array is the number of times the size was divided by 1024.
     */
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static void init(Context context) {
        appContext = context;
    }

    // ---- hashes

    /**
     * SHA-256 of the file contents (32 bytes), null when the file cannot be read.
     */
    public static byte[] fileHash(String path) {
        InputStream in = null;
        try {
            // The digest is obtained inside the try, so an unavailable algorithm also ends in
            // null.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            in = new FileInputStream(path);
            // Reads in 64 KiB blocks, so a large file never has to fit in memory.
            byte[] buffer = new byte[64 * 1024];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return digest.digest();
        } catch (Exception e) {
            // Any failure (missing file, read error) gives null, which hashToString turns into an
            // empty string.
            return null;
        } finally {
            // Errors while closing are ignored, so the hash already computed, or null, is what the
            // caller gets.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static String toHexString(byte[] data) {
        return MemMedia.getHEXString(data);
    }

    public static String hashToString(byte[] hash) {
        return hash == null ? "" : toHexString(hash);
    }

    // ---- time and size text

    public static String formatDate(int seconds) {
        return format(seconds);
    }

    /**
     * Date text such as "Aug 1, 2014" in the device locale and time zone.
     */
    public static String format(long seconds) {
        // seconds is a long, so the multiplication cannot overflow; no locale is passed, so month
        // names follow the default locale.
        return new SimpleDateFormat("MMM d, yyyy").format(new Date(seconds * 1000));
    }

    public static String formatTime(int seconds) {
        // The 1000L literal widens the product to long; 2,000,000,000 * 1000 would overflow an
        // int.
        return formatTime(seconds * 1000L);
    }

    public static String formatTime(long millis) {
        // HH is the 24-hour clock.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /**
     * Binary units with at most one decimal, number and unit split by one space: "0 B", "3.2 GB".
     */
    public static String formatSize(long bytes) {
        double value = bytes;
        int unit = 0;
        // 3,435,973,837 bytes is divided three times and gives 3.2 with unit GB; the loop stops at
        // TB, so 2048 TB stays "2048 TB", and 1023 stays "1023 B".
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // "0.#" keeps at most one decimal and drops a trailing zero: 1536 gives "1.5 KB" and 1024
        // gives "1 KB"; the decimal separator follows the default locale.
        return new DecimalFormat("0.#").format(value) + " " + SIZE_UNITS[unit];
    }

    /**
     * EXIF "yyyy:MM:dd HH:mm:ss" (local time) to epoch seconds, -1 when it does not parse.
     */
    public static int parseExifTime(String text) {
        // Locale.US fixes how digits are parsed; non-lenient parsing rejects out-of-range fields
        // such as month 13 instead of rolling them over.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        parser.setLenient(false);
        try {
            // A null or malformed text throws inside the try and so returns -1; the default time
            // zone turns the local EXIF time into an instant.
            return (int) (parser.parse(text).getTime() / 1000);
        } catch (Exception e) {
            return -1;
        }
    }

    public static int getCurrentTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static int getToday() {
        // Returns the current moment, the same as getCurrentTime, not the start of the day.
        return getCurrentTime();
    }

    /** Modify time in seconds, the unit CleanItemInfo records. */
    public static long getLastModifyTime(String path) {
        // File.lastModified returns 0 for a missing file, so such a path yields 0.
        return new File(path).lastModified() / 1000;
    }

    // ---- addresses

    /**
     * JSON text with "city", "state" and "country"; parseLocation reads it back.
     */
    public static String formatAddress(Address address) {
        JSONObject json = new JSONObject();
        try {
            String city = address.getLocality();
            // When the locality is null, the sub-admin area stands in; a null value passed to put
            // leaves that key out, and parseLocation then reads it as null.
            json.put("city", city != null ? city : address.getSubAdminArea());
            json.put("state", address.getAdminArea());
            json.put("country", address.getCountryName());
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Reads formatAddress text; other text is taken as "city, ..., country". Null only for empty
     * input.
     */
    public static LocationInfo parseLocation(String location) {
        if (TextUtils.isEmpty(location)) {
            return null;
        }
        try {
            // Text that is not a JSON object throws here and falls back to comma splitting.
            JSONObject json = new JSONObject(location);
            return new LocationInfo(json.optString("city", null), json.optString("state", null),
                    json.optString("country", null));
        } catch (JSONException e) {
            // "Paris, France" gives city Paris and country France; "Paris" gives country null; in
            // "A, B, C" the middle part is dropped.
            String[] parts = location.split(",");
            String country = parts.length > 1 ? parts[parts.length - 1].trim() : null;
            return new LocationInfo(parts[0].trim(), null, country);
        }
    }

    public static LocationInfo parseLocationInfo(String location) {
        return parseLocation(location);
    }

    // ---- device

    public static int getScreenWidth(Activity activity) {
        return getMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return getMetrics(activity).heightPixels;
    }

    public static int getDisplayWidth(Activity activity) {
        return getScreenWidth(activity);
    }

    public static int getDisplayHeight(Activity activity) {
        return getScreenHeight(activity);
    }

    /** The shorter side of the display. */
    public static int getScreenSize(Activity activity) {
        DisplayMetrics metrics = getMetrics(activity);
        // Taking the minimum gives the same value in portrait and landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    private static DisplayMetrics getMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as unavailable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasSdcard() {
        return isExternalStorageAvailable();
    }

    public static boolean isAppForeground(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list can be null; a match needs the exact process name and foreground importance.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (packageName.equals(p.processName)
                        && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    // ---- sharing

    /** "image/*", "video/*", or any type for a mix. */
    public static String getMimeType(List<MemEvent> events) {
        boolean video = false, image = false;
        for (MemEvent e : events) {
            if (e.getType() == 2) {
                video = true;
            } else {
                image = true;
            }
        }
        return video && image ? "*/*" : video ? "video/*" : "image/*";
    }

    public static int getMaxShareCount(List<MemEvent> events) {
        return events.size();
    }

    /**
     * Sends one file to the component; files under the account directory go through the app's
     * content provider, as in FullViewActivity.
     */
    public static void sendFile(Activity activity, String path, ComponentName component, String mime) {
        Uri uri = Uri.fromFile(new File(path));
        // When the current account's uid occurs in the path, the path from that point on is
        // appended to the provider URI, so the receiver gets a content URI instead of a file URI.
        int where = path.indexOf(AccountManager.getInstance().getCurrentAccount().uid);
        if (-1 != where) {
            uri = FullViewActivity.BRADETEC_PROVIDER_URI.buildUpon().appendPath(path.substring(where)).build();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.setComponent(component);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Gives the receiving app read access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // ActivityNotFoundException is not caught here, unlike in sendSms.
        activity.startActivity(intent);
    }

    public static void shareFile(Activity activity, String path, ComponentName component, String mime) {
        sendFile(activity, path, component, mime);
    }

    public static void sendEmail(Activity activity, String subject, String body, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type is the usual way to make the chooser list mail clients.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Opens the messaging app with the text; without one, any app that takes text.
     */
    public static void sendSms(Activity activity, String text) {
        // "smsto:" with no number opens the messaging app without a recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            // Reached only when no app handles the SMS intent; a null chooser title uses the
            // system default.
            activity.startActivity(Intent.createChooser(send, null));
        }
    }

    public static void sendText(Activity activity, String text) {
        sendSms(activity, text);
    }

    public static void sendMessage(Activity activity, String text) {
        sendSms(activity, text);
    }

    public static void shareText(Activity activity, String text) {
        sendSms(activity, text);
    }

    public static void rateApp(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            // Tries the store app first and falls back to the store's web page when no app handles
            // the market scheme.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    // ---- gallery

    /**
     * Copies the image file to the gallery and tells the user how it went. optimized: 1 for the
     * optimized copy, 0 for the original.
     */
    public static void exportImage(Activity activity, Uri uri, int optimized) {
        // Runs writeUri with the toast on, so init must have been called; the activity argument is
        // not used for the copy.
        writeUri(uri, optimized, true);
    }

    public static void exportMedia(Context context, Uri uri, String mime) {
        boolean ok = writeUriWithMime(context, uri, mime);
        showMessage(context, context.getString(ok ? R.string.export_done : R.string.available_space_insufficient));
    }

    /**
     * Copies the file of a file Uri into the gallery; false when it failed. mode is 1 for an
     * optimized copy, 0 for an original; showResult toasts the outcome.
     */
    public static boolean writeUri(Uri uri, int mode, boolean showResult) {
        // The type comes from the lowercased extension, so "IMG.PNG" gives image/png; an unknown
        // extension is written as image/jpeg.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                FilenameUtils.getExtension(uri.getPath()).toLowerCase(Locale.US));
        boolean ok = writeUriWithMime(appContext, uri, mime == null ? "image/jpeg" : mime);
        if (showResult) {
            showMessage(appContext, appContext.getString(ok ? R.string.export_done : R.string.available_space_insufficient));
        }
        return ok;
    }

    public static boolean writeUriWithMime(Context context, Uri uri, String mime) {
        File source = new File(uri.getPath());
        // A null or non-video type goes to the image collection.
        boolean video = mime != null && mime.startsWith("video");
        try {
            // On API 29 and later the copy goes through a MediaStore row under Pictures; older
            // versions write the file directly and then scan it.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Trunx");
                Uri target = context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // insert or openOutputStream returning null ends the export with false.
                OutputStream out = target == null ? null : context.getContentResolver().openOutputStream(target);
                if (out == null) {
                    return false;
                }
                try {
                    FileUtils.copyFile(source, out);
                } finally {
                    // The stream is closed even when the copy throws; the exception still reaches
                    // the outer catch.
                    out.close();
                }
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "Trunx/" + source.getName());
                FileUtils.copyFile(source, target);
                // The scan registers the new file so it appears in the gallery.
                MediaScannerConnection.scanFile(context, new String[]{target.getPath()}, new String[]{mime}, null);
            }
            return true;
        } catch (Exception e) {
            // Any failure, including a missing source file, is logged and reported as false.
            Logger.warn("export", "export failed: " + e.getMessage());
            return false;
        }
    }

    /** Deletes the MediaStore rows of deleted files. */
    public static void removeMediaRecords(Context context, String[] paths) {
        ContentResolver resolver = context.getContentResolver();
        Uri files = MediaStore.Files.getContentUri("external");
        for (String path : paths) {
            try {
                // Each path is deleted by matching the DATA column, so one failing path does not
                // stop the others.
                resolver.delete(files, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            } catch (Exception e) {
                Logger.warn("clean", "remove media record failed: " + path);
            }
        }
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // ---- quota overlays

    /**
     * Shows ExceedQuotaFragment of the type (1-4) in the container, at most as often as
     * AppConfig.isOverlimitOverlayDue allows.
     */
    public static void showTopMenu(FragmentActivity activity, int containerId, int type) {
        showOverlay(activity, containerId, type, null);
    }

    public static void showOverlay(FragmentActivity activity, int containerId, int type) {
        showOverlay(activity, containerId, type, null);
    }

    public static void showOverlay(FragmentActivity activity, int containerId, int type, Bitmap background) {
        AppConfig config = AppConfig.getInstance();
        View container = activity.findViewById(containerId);
        // A missing container or an overlay that is not yet due does nothing, and no date is
        // saved.
        if (container == null || !config.isOverlimitOverlayDue(type)) {
            return;
        }
        ExceedQuotaFragment fragment = new ExceedQuotaFragment();
        fragment.setOverlayType(type);
        fragment.setBackgroundBitmap(background);
        container.setVisibility(View.VISIBLE);
        activity.getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .add(containerId, fragment).commitAllowingStateLoss();
        // The date is saved only after the fragment is committed, so the next
        // isOverlimitOverlayDue check sees this showing.
        config.saveOverlimitOverlayDate(type);
    }

    // ---- blur

    /** Only devices with a roomy heap blur the background. */
    public static boolean useBlurredBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes, so the heap limit must be at least 64 MB.
        return am != null && am.getMemoryClass() >= 64;
    }

    public static boolean shouldBlurBackground(Context context) {
        return useBlurredBackground(context);
    }

    public static void blurBitmap(Bitmap bitmap, float radius) {
        stackBlur(bitmap, radius);
    }

    /**
     * Blurs a mutable bitmap in place: a box blur of the radius over rows, then columns.
     */
    public static void stackBlur(Bitmap bitmap, float radius) {
        // The radius is rounded, so 0.4 becomes 0 and the bitmap is left untouched; immutable
        // bitmaps are skipped as well.
        int r = Math.round(radius);
        if (bitmap == null || r < 1 || !bitmap.isMutable()) {
            return;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 walks h rows of w pixels with step 1; pass 1 walks w columns of h pixels with
            // step w, so base is the first pixel of the line.
            int lines = pass == 0 ? h : w, len = pass == 0 ? w : h, step = pass == 0 ? 1 : w;
            int[] out = new int[len];
            for (int l = 0; l < lines; l++) {
                int base = pass == 0 ? l * w : l;
                for (int i = 0; i < len; i++) {
                    int a = 0, red = 0, g = 0, b = 0, n = 0;
                    // The window is clipped at the edges and n counts only the pixels inside it:
                    // at i=0 with r=2, k runs from 0 to 2 and n is 3.
                    for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++, n++) {
                        int c = pix[base + k * step];
                        a += c >>> 24;
                        red += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                    }
                    // Each channel, alpha included, is averaged on its own with integer division.
                    out[i] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | b / n;
                }
                // Results go into out first so that every average on a line reads unblurred
                // values; the column pass then reads the row pass's results.
                for (int i = 0; i < len; i++) {
                    pix[base + i * step] = out[i];
                }
            }
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
    }
}

/*
 * Holds process-wide app settings in one lazily created instance: init stores the Context and
 * fills static fields with version data, a Base64 device identifier, storage paths and the channel
 * ID, so init must run before any instance method that reads context or the paths. setupStorage
 * later rebuilds the per-user paths once an account exists and creates the directories. The
 * remaining methods read and write two stores: the default SharedPreferences, and a JSON user
 * config read through SLLib.getUserConfig and written with SLLib.setUserConfigWithIntValue
 * followed by SLLib.saveUserConfig.
 */
package net.bradetec.core;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.bradetec.AccountManager;
import net.bradetec.R;
import net.bradetec.lib.SLLib;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FeatureFlags;
import net.bradetec.util.Logger;
import net.bradetec.util.ReflectionException;
import net.bradetec.util.ReflectionUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    /** 应用的版本名 */
    public static String versionName;
    /** 应用的版本号 */
    public static int versionCode;

    /**
     * Static paths are shared by every caller; they stay null until initPaths or setupStorage
     * assigns them, except publicDir, which starts empty.
     */
    public static String externalDir;
    /*外部公共相册存储目录*/
    public static String publicDir = "";
    public static String appDir;
    public static String userDir;
    public static String thumbnailDir;
    public static String eventThumbDir;// 事件详情缩略图存储目录
    public static String avatarPath;

    /**
     * Fallback levels kept when the platform constants can't be read; loadTrimLevels overwrites
     * each one it finds.
     */
    public int trimModerateLevel = 5;
    public int trimLowLevel = 10;
    public int trimCriticalLevel = 15;
    /**
     * Base64 text from computeDeviceIdHash, also returned by getDeviceId2.
     */
    public static String deviceIdHash;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AppConfig instance;
    private static ApplicationInfo appInfo = null;
    private Context context;
    /**
     * Empty until initPaths reads the manifest metadata.
     */
    private static String channelId = "";

    /**
     * Epoch milliseconds from markStartTime; 0 after clearStartTime or before any mark.
     */
    private long startTimestamp;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * 启动应用后，加载所有的常量配数值。
     */
    public void init(Context context) {
        // Must be stored first, because every step of initPaths reads context.
        this.context = context;

        initPaths();
    }

    private void initPaths() {
        // Runs before the path setup so the trim levels are ready even if a later step throws.
        loadTrimLevels();

        versionName = loadVersionName();
        versionCode = loadVersionCode();

        deviceIdHash = computeDeviceIdHash();

        if (DateFormatter.isExternalStorageAvailable()) {
            // This path sits in the app-specific external files directory, so appDir ends in
            // "/Memori/" there, while setupStorage only falls back to a "/Trunx/" root when appDir
            // is still empty.
            externalDir = context.getExternalFilesDir(null).getAbsolutePath();
            appDir = externalDir + "/Memori/";
            createDir(appDir);

            // With no signed-in account, files go under "anonymous"; setupStorage swaps in the
            // real uid later.
            if (!AccountManager.getInstance().isAccountEmpty()) {
                userDir = appDir + AccountManager.getInstance().getCurrentAccount().uid;
            } else {
                userDir = appDir + "anonymous";
            }
            avatarPath = userDir + "/avatar.jpg";
        }

        try {
            // GET_META_DATA is needed so appInfo.metaData holds the manifest meta-data values.
            appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            channelId = appInfo.metaData.getString("TrunxChannelId").trim();
        } catch (PackageManager.NameNotFoundException e) {
            appInfo = null;
            // A package lookup failure leaves a fixed fallback channel instead of an empty one.
            channelId = "trunx_default";
            e.printStackTrace();
        }
    }

    private void loadTrimLevels() {
        // On devices without trim-memory support the fields keep their 5, 10 and 15 defaults.
        if (!FeatureFlags.supportsTrimMemory()) {
            return;
        }

        try {
            // Each constant is read by name through reflection; a null result leaves that default
            // in place, and a ReflectionException stops the remaining lookups.
            Integer value = (Integer) ReflectionUtil.getStaticField(
                    ComponentCallbacks2.class,
                    "TRIM_MEMORY_RUNNING_MODERATE");
            if (value != null) {
                trimModerateLevel = value;
            }

            value = (Integer) ReflectionUtil.getStaticField(
                    ComponentCallbacks2.class,
                    "TRIM_MEMORY_RUNNING_LOW");
            if (value != null) {
                trimLowLevel = value;
            }

            value = (Integer) ReflectionUtil.getStaticField(
                    ComponentCallbacks2.class,
                    "TRIM_MEMORY_RUNNING_CRITICAL");
            if (value != null) {
                trimCriticalLevel = value;
            }

        } catch (ReflectionException e) {
            e.printStackTrace();
        }
    }

    public String getDeviceId2() {
        return deviceIdHash;
    }

    /**
     * 由ANDROID_ID的MD5生成设备标识
     */
    private String computeDeviceIdHash() {
        String androidID;
        androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // If MD5 is unavailable, m stays null and the raw ANDROID_ID bytes are used instead of a
        // digest.
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }

        final int md5DigestedLen = 16;
        final int pid_vid_len = 4;

        // Layout is 20 bytes: 16 bytes of digest or padded id, then 2 bytes of product id and 2
        // bytes of vendor id.
        byte[] data = new byte[md5DigestedLen + pid_vid_len];
        byte[] md5sum = null;

        if (m != null) {
            m.reset();
            md5sum = m.digest(androidID.getBytes());

            assert (md5sum.length == 16);

            System.arraycopy(md5sum, 0, data, 0, md5sum.length);
        } else {
            // Copies at most the first 16 bytes of the id and zero-fills the rest, so the block is
            // always exactly 16 bytes.
            byte[] androidIDBytes = androidID.getBytes();
            int len = (androidID.length() < md5DigestedLen) ? androidID.length()
                    : md5DigestedLen;
            int i;

            for (i = 0; i < len; i++) {
                data[i] = androidIDBytes[i];
            }

            for (; i < md5DigestedLen; i++) {
                data[i] = 0;
            }
        }

        // Each short is written low byte first: 512 is 0x0200, so data[16] becomes 0x00 and
        // data[17] 0x02, and vendor id 0 gives two zero bytes.
        short product_id_ip = (short) 512;
        short vender_id = (short) 0;

        data[16] = (byte) product_id_ip;
        data[17] = (byte) (product_id_ip >> 8 & 0xFF);

        data[18] = (byte) vender_id;
        data[19] = (byte) (vender_id >> 8 & 0xFF);

        // 20 bytes encode to 28 Base64 characters; Base64.DEFAULT also appends a line terminator,
        // so the stored string ends with a newline.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public String getMacAddress() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String str = "0";
        try {
            // Colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; any exception,
            // including a null address, leaves "0".
            str = info.getMacAddress().replace(":", "");
        } catch (Exception err) {
            err.printStackTrace();
        }
        return str;
    }

    public String getImei() {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Returns whatever TelephonyManager.getDeviceId gives.
        return telephonyManager.getDeviceId();
    }

    /**
     * 创建当前用户的存储目录
     */
    public void setupStorage() {
        // Without a signed-in account no per-user paths can be built, so nothing is changed.
        if (AccountManager.getInstance().isAccountEmpty()) {
            return;
        }

        String uid = AccountManager.getInstance().getCurrentAccount().uid;

        if (DateFormatter.isExternalStorageAvailable()) {// External Storage
            // Only used when initPaths did not set appDir, for example because storage was
            // unavailable at startup.
            if (TextUtils.isEmpty(appDir)) {
                externalDir = Environment.getExternalStorageDirectory().toString();
                appDir = externalDir + "/Trunx/";
            }

            // Shared Pictures folder, independent of the user.
            publicDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getPath()
                    + "/Trunx/";

            // These four paths all hang off the current uid, so switching accounts needs another
            // setupStorage call.
            userDir = appDir + uid;
            avatarPath = userDir + "/avatar.jpg";
            thumbnailDir = userDir + "/thumbnails/";
            eventThumbDir = userDir + "/eventdetailthumb";

            // userDir itself is not created here; mkdirs on thumbnailDir and eventThumbDir creates
            // it as a parent.
            createDir(appDir);
            createDir(publicDir);
            createDir(thumbnailDir);
            createDir(eventThumbDir);
        } else {
            Toast.makeText(context, context.getString(R.string.check_sdcard),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public String getUserDir() {
        return userDir;
    }

    /**
     * Failures are swallowed, so callers can't tell whether the directory exists afterwards.
     */
    private void createDir(String dir) {
        try {
            File file = new File(dir);

            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
        }
    }

    private int loadVersionCode() {
        // Stays 0 when the package lookup throws.
        int versionCode = 0;
        try {
            versionCode = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_UNINSTALLED_PACKAGES).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private String loadVersionName() {
        // Stays "1.0" when the package lookup throws.
        String versionName = "1.0";
        try {
            versionName = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_UNINSTALLED_PACKAGES).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public void markStartTime() {
        startTimestamp = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTimestamp;
    }

    public void clearStartTime() {
        startTimestamp = 0;
    }

    /**
     * 设置app锁
     */
    public static boolean setAccessLock(int value) {
        // The value is set first and only persisted by saveUserConfig, whose result is returned.
        SLLib.setUserConfigWithIntValue("access_lock", value);
        return SLLib.saveUserConfig();
    }

    /**
     * 获得app锁的值
     */
    public static int getAccessLock() {
        // -1 means the key is absent or the config isn't valid JSON.
        int value = -1;
        JSONObject jUserConfig;
        try {
            jUserConfig = new JSONObject(SLLib.getUserConfig());
            if (jUserConfig.has("access_lock")) {
                value = jUserConfig.getInt("access_lock");
            }
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * 设置拍摄模式
     */
    public static boolean setCameraMode(boolean lifeon) {
        // Stored as an int, 1 for true and 0 for false, matching isCameraMode's greater-than-zero
        // test.
        SLLib.setUserConfigWithIntValue("camera_mode", lifeon ? 1 : 0);
        return SLLib.saveUserConfig();
    }

    /**
     * 获得拍摄模式
     */
    public static boolean isCameraMode() {
        // False unless the stored value is positive; a missing key or bad JSON also yields false.
        boolean cameraMode = false;
        JSONObject jUserConfig;
        try {
            jUserConfig = new JSONObject(SLLib.getUserConfig());
            if (jUserConfig.has("camera_mode")) {
                if (jUserConfig.getInt("camera_mode") > 0) {
                    cameraMode = true;
                }
            }
        } catch (JSONException e) {
        }
        return cameraMode;
    }

    /**
     * 设置备份模式
     *
     * @param onlywifi 为true 表示 仅连接wifi时备份，false 为wifi和移动网络都备份
     */
    public static boolean setOnlyWifiSync(boolean onlywifi) {
        int result = onlywifi ? 1 : 0;
        SLLib.setUserConfigWithIntValue("only_wifi_sync", result);
        return SLLib.saveUserConfig();
    }

    /**
     * 获取备份模式
     */
    public static boolean isOnlyWifiSync() {
        // Defaults to true, so only an explicit value of 0 or less turns Wi-Fi-only sync off.
        boolean OnlyWifiSync = true;
        JSONObject jUserConfig;
        try {
            jUserConfig = new JSONObject(SLLib.getUserConfig());
            if (jUserConfig.has("only_wifi_sync")) {
                if (jUserConfig.getInt("only_wifi_sync") <= 0) {
                    OnlyWifiSync = false;
                }
            }
        } catch (JSONException e) {
        }
        return OnlyWifiSync;
    }

    /**
     * 判断更新头像返回结果
     */
    public boolean isUploadAvatarResult() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("upload_avatar_result", false);
    }

    /**
     * 保存更新头像返回结果
     */
    public void setUploadAvatarResult(boolean init) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("upload_avatar_result", init).commit();
    }


    public void deleteAvatar() {
        // Relies on avatarPath having been set by initPaths or setupStorage.
        File avatarFile = new File(avatarPath);

        if (avatarFile.exists() && avatarFile.isFile()) {
            avatarFile.delete();
        }
    }

    /**
     * 判断用户是否开启了照片导入权限
     */
    public boolean isImportPermission() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("import_permission", false);
    }

    /**
     * 设置用户照片导入的权限
     */
    public void setImportPermission(boolean init) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("import_permission", init).commit();
    }

    /**
     * 判断是否要重新启动图片导入服务
     */
    public boolean isRestartImportService() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("restart_import_service", false);
    }

    /**
     * 设置是否要重新启动图片导入服务
     */
    public void setRestartImportService(boolean init) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("restart_import_service", init).commit();
    }

    public boolean shouldShowRate() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // The counter is read before incrementing, so the comparison below uses counter + 1, the
        // count including this call.
        int counter = pref.getInt("rate_google_play", 0);
        long now = System.currentTimeMillis();
        // Defaulting to now makes the elapsed time 0 until resetRateCounter has stored a date, so
        // the prompt cannot show before then.
        long lastTime = pref.getLong("rate_show_last_date", now);
        boolean showed = pref.getBoolean("never_show_vote", false);

        // The count is saved on every call, even when the prompt is disabled.
        pref.edit().putInt("rate_google_play", counter + 1).commit();

        if (showed) {
            return false;
        }

        // 48 * 3600 * 1000 is 172,800,000 ms, which fits in an int; e.g. a 5th call 49 hours after
        // the last reset returns true.
        if (counter + 1 >= 5 && (now - lastTime) >= 48 * 3600 * 1000) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Restarts both the count and the 48-hour window from now.
     */
    public void resetRateCounter() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("rate_google_play", 0)
                .putLong("rate_show_last_date", System.currentTimeMillis())
                .commit();
    }

    public void disableVote() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("never_show_vote", true)
                .commit();
    }

    /**
     * 是否显示无流提示对话框
     */
    public boolean isShowNoStreamDialog() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "pref_key_show_no_stream_dialog", true);
    }

    public void setShowNoStreamDialog(boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_key_show_no_stream_dialog", val).commit();
    }

    public boolean isOverlimitOverlayDue(int type) {
        // Keys are per account and per type, e.g. uid "42" and type 2 give
        // "42overlimit_overlay_show_date_2"; a current account must exist.
        long value = PreferenceManager.getDefaultSharedPreferences(context).getLong(AccountManager.getInstance().getCurrentAccount().uid + "overlimit_overlay_show_date_" + type, 0);
        long curTime = System.currentTimeMillis();

        // Type 1 is due only while its stored date is 0, which means never saved or cleared; other
        // types are due once 24 hours (86,400,000 ms) have passed, and a missing date of 0 makes
        // them due at once.
        return (type == 1 && 0 == value) ? true : (type != 1 && curTime - value >= 24 * 3600 * 1000);
    }

    public void saveOverlimitOverlayDate(int type) {
        // apply writes asynchronously, unlike the commit used by most other setters here.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(AccountManager.getInstance().getCurrentAccount().uid + "overlimit_overlay_show_date_" + type, System.currentTimeMillis())
                .apply();
    }

    public void clearOverlimitOverlayDate(int type) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(AccountManager.getInstance().getCurrentAccount().uid + "overlimit_overlay_show_date_" + type, 0)
                .apply();
    }

    public boolean isShowPercentage() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_show_percentage", false);
    }

    public void setShowPercentage(boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_key_show_percentage", val).apply();
    }

    public static String getChannelId() {
        return channelId;
    }

    public static boolean isDebugChannel() {
        // Exact, case-sensitive match on the channel read in initPaths.
        return "debug".equals(channelId);
    }

    public boolean isFirstStart() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("first_start", true);
    }

    public void setFirstStart(boolean first) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("first_start", first).commit();
    }

    public String getFacebookUserId() {
        String id = PreferenceManager.getDefaultSharedPreferences(context).getString("facebook_user_id", "");
        // The stored value goes through SLLib.Decrypt before it is returned.
        return SLLib.Decrypt(id);
    }

    /**
     * isBind:绑定状态；result：结果
     */
    public void saveFacebookConnect(boolean result, boolean isBind) {
        // Note the parameter order: isBind goes to the action key and result to the result key,
        // with the current time.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("facebook_connect_action", isBind)
                .putBoolean("facebook_connect_result", result)
                .putLong("facebook_connect_time", System.currentTimeMillis())
                .commit();
    }

    public FacebookConnectInfo getFacebookConnectInfo() {
        SharedPreferences defaultEditor = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults of false, false and 0 mean nothing has been saved.
        boolean mIsBind = defaultEditor.getBoolean("facebook_connect_action", false);
        boolean result = defaultEditor.getBoolean("facebook_connect_result", false);
        long time = defaultEditor.getLong("facebook_connect_time", 0);
        return new FacebookConnectInfo(mIsBind, result, time);
    }

    public void clearFacebookConnect() {
        // Also removes the stored user id, which saveFacebookConnect itself never writes.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("facebook_connect_action")
                .remove("facebook_connect_result")
                .remove("facebook_user_id")
                .remove("facebook_connect_time")
                .commit();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID since the existing
        // regID is not guaranteed to work with the new app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            // The old token is unregistered before the local copy is removed.
            SLLib.UnregisterGCMToken(registrationId);
            AppConfig.getInstance().clearRegistrationId(context);
            return "";
        }
        return registrationId;
    }

    public void clearRegistrationId(Context context) {
        getPrefs(context).edit().remove("registration_id").commit();
    }

    private SharedPreferences getPrefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package is turned into an unchecked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void saveRegistrationId(Context context, String token) {
        final SharedPreferences prefs = getPrefs(context);
        // The current version code is saved alongside the token so getRegistrationId can detect an
        // app update.
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", token);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    public boolean getBooleanPref(String key) {
        // Missing keys read as true, unlike most boolean getters here.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    }

    public void setBooleanPref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(key, value)
                .commit();
    }

    public void setHomeTopBarRefresh(boolean refresh) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_key_HomeTopBar_refesh", refresh)
                .commit();
    }

    public boolean isHomeTopBarRefresh() {
        // Defaults to true when the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "pref_key_HomeTopBar_refesh", true);
    }

    public void setLastIabInfo(String infoJson) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_key_last_iab_info", infoJson)
                .commit();
    }

    public void clearLastIabInfo() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("pref_key_last_iab_info")
                .commit();
    }

    public String getLastIabInfo() {
        // Returns null rather than an empty string when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "pref_key_last_iab_info", null);
    }

    public boolean isInPurchaseTransaction() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_in_purchase_transaction", false);
    }

    public void setInPurchaseTransaction(boolean inTransaction) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_key_in_purchase_transaction", inTransaction)
                .commit();
    }

    public void appendGcmMessage(String msg) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // New messages are prepended with "----" between entries, so stored "a" plus "b" gives
        // "b----a".
        if (prefs.contains("gcm_messages")) {
            String stored = prefs.getString("gcm_messages", "");
            if (!TextUtils.isEmpty(stored)) {
                prefs.edit().putString("gcm_messages", msg + "----" + stored).commit();
            } else {
                prefs.edit().putString("gcm_messages", msg).commit();
            }
        } else {
            prefs.edit().putString("gcm_messages", msg).commit();
        }
    }

    public void clearGcmMessages() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        prefs.edit().remove("gcm_messages").commit();
    }

    public String[] getGcmMessages() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String stored = prefs.getString("gcm_messages", "");
        if (!TextUtils.isEmpty(stored)) {
            // Splits back newest first, e.g. "b----a" gives ["b", "a"]; a message that itself
            // contains "----" comes back as several entries.
            return stored.split("----");
        }
        // Callers get null, not an empty array, when nothing is stored.
        return null;
    }

    public void setStringPref(String key, String value) {
        // An empty value is ignored, so this method cannot be used to blank out a stored string.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(key)) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(key, value).commit();
    }

    public void saveBooleanPref(String key, boolean value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(key, value).commit();
    }

    public File getMiniPicDir() {
        return ensureMiniPicDir();
    }

    public File ensureMiniPicDir() {
        File dir = new File("/sdcard/miniPic/");
        if (!dir.exists() || !dir.isDirectory()) {
            // mkdir creates only the last path segment, and its result is not checked, so the
            // returned File may not exist.
            dir.mkdir();
        }
        return dir;
    }

    public int getFilterSize() {
        // Defaults to 150 when the key was never written; each read is logged.
        int value = PreferenceManager.getDefaultSharedPreferences(context).getInt("size", 150);
        Logger.info("size", "getFilterSize: " + value);
        return value;
    }
}

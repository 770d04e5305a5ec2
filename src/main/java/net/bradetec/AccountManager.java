/*
 * Wraps SLLib calls for the current account, user name changes and SnsInfo, and relays SnsInfo
 * events to registered listeners. One shared instance is created on the first getInstance call and
 * reused after that. The notify methods fetch nothing themselves: callers pass in the SnsInfo, and
 * each registered listener receives it in turn. The two show methods only pick a success or
 * failure string resource and display it as a short Toast.
 */
package net.bradetec;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

import net.bradetec.core.AppConfig;
import net.bradetec.lib.SLLib;
import net.bradetec.model.SnsInfo;
import net.bradetec.model.TrunxAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager
{
    /**
     * Stays null until the first getInstance call creates the shared instance.
     */
    private static AccountManager instance = null;

    public static AccountManager getInstance()
    {
        if (instance == null)
        {
            instance = new AccountManager();
        }

        return instance;
    }

    /**
     * A set, so adding the same listener twice keeps one entry, and the order in which listeners
     * are called is not defined.
     */
    private HashSet<SnsInfoListener> listeners = new HashSet<SnsInfoListener>();

    public String avatarPath = null;
    public String avatarUrl = null;

    private Random random = new Random(Calendar.getInstance().getTimeInMillis() * 2);
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    public TrunxAccount getCurrentAccount()
    {
        return SLLib.getCurrentAccount();
    }

    /**
     * True when the current account's uid is null or the empty string, since TextUtils.isEmpty
     * treats both as empty.
     */
    public boolean isAccountEmpty() {
        TrunxAccount account = SLLib.getCurrentAccount();
        if (TextUtils.isEmpty(account.uid)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Names the file by whole seconds since the epoch, so the extension must carry its own dot: at
     * 1700000000500 ms, ".jpg" gives userDir/1700000000.jpg. Calls within the same second return
     * the same path.
     */
    public String buildFilePath(String extension)
    {
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        return AppConfig.userDir + "/" + timestamp + extension;
    }

    /**
     * Sends {"name": userName} as a JSON string; if put throws, the exception is printed and
     * nothing is sent.
     */
    public void updateUserName(String userName)
    {
        JSONObject json  = new JSONObject();
        try
        {
            json.put("name", userName);
            SLLib.modifyUserInfo(json.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    //******** SnsInfo ********
    public SnsInfo getSnsInfo()
    {
        // The same object handed to SLLib.getSnsInfo is returned, so its content is whatever SLLib
        // wrote into it.
        SnsInfo snsInfo = new SnsInfo();
        SLLib.getSnsInfo(snsInfo);
        return snsInfo;
    }

    /**
     * Null listeners are ignored here and in removeListener.
     */
    public void addListener(SnsInfoListener listener)
    {
        if (listener != null)
        {
            listeners.add(listener);
        }
    }

    public void removeListener(SnsInfoListener listener)
    {
        if (listener != null)
        {
            listeners.remove(listener);
        }
    }

    /**
     * Only succeeded picks the message; neither this method nor showModifyPasswordResult reads the
     * account argument.
     */
    public void showModifyNameResult(Context context, boolean succeeded, TrunxAccount account)
    {
        if (succeeded)
        {
            Toast.makeText(context, context.getResources().getString(R.string.options_menu_profile_modify_name_succeeded), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(context, context.getResources().getString(R.string.options_menu_profile_modify_name_failed), Toast.LENGTH_SHORT).show();
        }
    }

    public void showModifyPasswordResult(Context context, boolean succeeded, TrunxAccount account)
    {
        if (succeeded)
        {
            Toast.makeText(context, context.getResources().getString(R.string.options_menu_profile_modify_password_succeeded), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(context, context.getResources().getString(R.string.options_menu_profile_modify_password_failed), Toast.LENGTH_SHORT).show();
        }
    }

    public void notifySnsInfo(SnsInfo snsInfo)
    {
        for (SnsInfoListener listener : listeners)
        {
            listener.onSnsInfo(snsInfo);
        }
    }

    public void notifySnsInfoChanged(boolean isSetSns, SnsInfo snsInfo)
    {
        for (SnsInfoListener listener : listeners)
        {
            listener.onSnsInfoChanged(isSetSns, snsInfo);
        }
    }

    public void refreshUserInfo()
    {
        SLLib.getUserInfo();
    }

    public void onAccountUpdated(Context context, boolean result, TrunxAccount account)
    {
    }
}

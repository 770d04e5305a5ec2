/*
 * Bridges Java code to the native sealion library. Requests go into the library through the static
 * native methods. Most of the static notify and on methods take results as arguments, pack them
 * into an android Message (a what code, arg1 and arg2, obj or a data Bundle) and post it to the
 * CoreMessageHandler or SharepixHandler singleton, so the work runs on that handler's looper
 * thread. Static boolean flags gate some deliveries: the timeline refresh methods clear their flag
 * after posting and drop later refreshes until a consume method sets it back, while the
 * detail-view methods post nothing until their flag is set. The two non-native getEvent and
 * getMomentForGridView overloads wrap native calls that report a status through a boxed Integer.
 */
package net.bradetec.lib;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;

import net.bradetec.core.CoreMessageHandler;
import net.bradetec.util.Logger;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.MemMoment;
import net.bradetec.model.NotifyDetailViewDataChangedParam;
import net.bradetec.model.SPPartialMoment;
import net.bradetec.model.SPRoom;
import net.bradetec.model.SPRoomDetail;
import net.bradetec.model.ServerMessage;
import net.bradetec.model.SnsInfo;
import net.bradetec.model.StatInfo;
import net.bradetec.model.TagDetail;
import net.bradetec.model.TimelineSliderInfo;
import net.bradetec.model.TotalStatInfo;
import net.bradetec.model.TrunxAccount;
import net.bradetec.model.TrunxMomentUpdate;
import net.bradetec.model.TrunxQuotaInfo;
import net.bradetec.model.TrunxTag;
import net.bradetec.ui.cleanup.CleanItemInfo;
import net.bradetec.ui.sharepix.SharepixHandler;

public class SLLib {
    public static final String TAG = "SLLib";
    static {
        // Runs once when the class is initialized, before any native method here can be called; if
        // the library cannot be found or linked, this throws UnsatisfiedLinkError from class
        // initialization, and every later use of SLLib then fails with NoClassDefFoundError.
        System.loadLibrary("sealion");
    }
    
    public static final int NS_NO_NETWORK = 0;
    public static final int NS_3G = 1;
    public static final int NS_WIFI = 2;

    /**
     * Starts true, so the first main-timeline refresh that reaches notifyTimelineSliderRefreshView
     * is posted; that method then clears the flag, and only
     * consumeResponseMainTimelineRefreshAction(true) lets the next one through.
     */
    private static boolean mResponseMainTimelineRefreshAction = true;
    /**
     * Same one-shot gate as the main-timeline flag, but for refreshes with a non-zero roomId,
     * which go to SharepixHandler; the two gates are independent, so a dropped room refresh never
     * blocks a main-timeline one.
     */
    private static boolean mResponseSharepixTimelineRefreshAction = true;
    private static boolean mResponseTagGridRefreshAction = true;
    /**
     * Read by notifyTagDetailsLoaded on every call; nothing in this class clears it after a post,
     * so while it is true every tag-detail result is forwarded.
     */
    private static boolean mResponseTagDetailsAction = true;
    /**
     * Starts false, so notifyDetailViewDataChanged and notifyDetailViewRefreshView post nothing
     * until consumeResponseDetailViewPaginateAction(true) is called; neither of those methods
     * resets it.
     */
    private static boolean mResponseDetailViewPaginate = false;
    
    /**
     * Every member is static, so an instance carries no state and the class is used only through
     * its static methods.
     */
    public SLLib(){
        
    }

    /**
     * Each native method is bound to a symbol in the sealion library the first time it is called,
     * so a missing symbol shows up as UnsatisfiedLinkError at that call rather than when the class
     * loads.
     */
    public static native void init(String defaultPath);
    public static native void deinit();
    public static native boolean isBusy();

    public static native void setScreenWidth(int width);
    public static native void setScreenHeight(int height);
    public static native String getUserConfig();
    public static native boolean setAppConfig(String key, String value, int type);
    public static native void onNetworkReachabilityChanged(int state);
    public static native void reconnect();
    public static native void disconnect();
    public static native void TouchFile(String path);

    public static native void uploadAvatar(String path);
    public static native void downloadAvatar(String url);

    public static native void getTotalStat();

    public static native void login(String user, String password);
    public static native void loginWithExtra(String user, String password, String mixedUserId,
        String avatarUrl, String displayName, String url,
        String location, String bio);
    public static native void loginViaFacebook(String accessToken);
    public static native void loginViaGoogle(String accessToken);
    public static native TrunxAccount getCurrentAccount();

    public static native void register(String user, String password, String email);
    public static native void logout();
    public static final String ACCOUNT_TAG = "account";
    public static native void getEventStat(int start, int type, int timeStart, int timeEnd);
    public static native void EnquireServerMessages(int zone, String room, int id, String pass, String topic, int start, int last, String text);

    public static final int STAT_TYPE_DAY = 1;
    public static final int STAT_TYPE_WEEK = 2;
    public static final int STAT_TYPE_MONTH = 3;
    public static final int STAT_TYPE_YEAR = 4;
    public static final int MAX_STAT_NUMBER = 1200;
    public static native void getMomentList(int eventIndex, int revision, int readSize, boolean overwrite);
    public static native void getSnsInfo(SnsInfo snsInfo);
    public static native void refreshSnsInfo();

    public static native void getAllTags();
    public static native void addNewTag(String name);
    public static native void updateTag(long tagId, String name);
    public static native void getAllEventsOfTag(long tagId);
    public static native void removeTag(long tagId);
    public static native void addNewEvent(MemEvent event);
    public static native void updateEventCaption(int id, String newCaption);
    public static native void updateExistingEvent(MemEvent event);
    public static native void tagEvents(int[] eventIds, long[] tagIds);
    public static native void untagEvents(int[] eventIds, long[] tagIds);
    public static native void addBulkOfNewEvents(ArrayList<MemEvent> events);
    public static native void removeEvents(int[] eventIds);
    public static native void removeEvent(MemEvent event);
    public static native void getAllEventsOfFileType(int fileType);

    public static native void getMediasOfEvent(MemEvent e);
    public static native void getThumbnailsOfEvent(MemEvent e);

    public static native void cancelDownload(MemEvent e);
    public static native void getUserInfo();
    public static native void modifyUserInfo(String jsonString);
    public static native void getUserQuota();
    public static native void refreshUserQuota();
    public static native void updateToLatest();
    public static native void sendResetMail(String email);
    public static native void modifyUserPassword(String oldPassword, String newPassword);

    public static native String Encrypt(String input);
    public static native String Decrypt(String input);

    public static native void connectFacebook();
    public static native void connectInstagram();
    public static native void connectDropbox();
    public static native String getFacebookOauthUrl();
    public static native String getInstagramOauthUrl();
    public static native String getDropboxOauthUrl();
    public static native void setUserConfigWithIntValue(String key, int value);
    public static native void setUserConfigWithStringValue(String key, String value);
    public static native boolean saveUserConfig();

    public static native void ConnectFacebook(boolean isConnect, String userId, String accessTokenWithDsc, long expirationDate);
    public static native void ConnectInstagram(boolean isConnect);
    public static native void ConnectDropbox(boolean isConnect);

    public static native void GetCodeForDesktopUploader();
    public static native void GetProductListFromGooglePlayServer();
    public static native void VerifySubscriptionFromGooglePlayServer(String productId, String purchaseData, String signature);
    public static native void GetInvitationUrlToIncreaseQuota();
    public static native void VerifyInvitationCodeFromServer(String code);
    public static native void LinkInvitationCode(String code);
    public static native String getInvitationUrl(String code);

    public static native void GetAllTagDetails();
    public static native void RegisterGCMToken(String token, String deviceId);
    public static native void UnregisterGCMToken(String token);
    public static native void UpdateLocationOfExistingEvent(int eventIndex, byte[] readPointer, String location);
    
    
    public static native boolean checkIfUpgradeIsRequired(String local);

    /**
     * Passing true re-arms the main-timeline refresh gate and false closes it;
     * notifyTimelineSliderRefreshView passes false itself right after posting. Synchronized on the
     * SLLib class object, so two of these setters never interleave.
     */
    public static synchronized void consumeResponseMainTimelineRefreshAction(boolean mResponseMainTimelineRefreshAction) {
        SLLib.mResponseMainTimelineRefreshAction = mResponseMainTimelineRefreshAction;
    }

    /**
     * Re-arms or closes the gate for refreshes with a non-zero roomId, which are posted to
     * SharepixHandler.
     */
    public static synchronized void consumeResponseSharepixTimelineRefreshAction(boolean mResponseSharepixTimelineRefreshAction) {
        SLLib.mResponseSharepixTimelineRefreshAction = mResponseSharepixTimelineRefreshAction;
    }

    /**
     * Controls whether notifyTagDetailsLoaded forwards its results; the flag starts true, so
     * results flow until this is called with false.
     */
    public static synchronized void consumeResponseTagDetailsAction(boolean mResponseTagDetailsAction) {
        SLLib.mResponseTagDetailsAction = mResponseTagDetailsAction;
    }

    /**
     * Must be called with true before any detail-view paginate notification is posted, because the
     * flag starts false.
     */
    public static synchronized void consumeResponseDetailViewPaginateAction(boolean mResponseDetailViewPaginate) {
        SLLib.mResponseDetailViewPaginate = mResponseDetailViewPaginate;
    }

    public static void notifyTagDetailsLoaded(TagDetail[] tags) {
        // Logs the count, or the null case, before the gate check, so the log records every result
        // even when it is not forwarded.
        if (tags != null) {
            Logger.info("AddTag", "notifyTagDetailsLoaded tags.length = " + tags.length);
        } else {
            Logger.info("AddTag", "notifyTagDetailsLoaded tags == null");
        }
        // With the gate open, the array is posted as message code 302 even when it is null, so the
        // receiver must accept a null obj.
        if (mResponseTagDetailsAction) {
            Handler handler = CoreMessageHandler.getInstance();
            // A null handler drops the result without posting anything.
            if (handler != null) {
                Message m = handler.obtainMessage();
                m.what = 302;
                m.obj = tags;
                handler.sendMessage(m);
            }
        }
    }

    /**
     * The handler is fetched once and used both to obtain and to send; the result code goes in
     * arg1 and the URL in obj under code 34.
     */
    public static void notifyGetInvitationUrlToIncreaseQuota(int result, String url){
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 34;
        m.arg1 = result;
        m.obj = url;
        handler.sendMessage(m);
    }
    
    /**
     * A roomId of 0 selects the main timeline and posts code 28 to CoreMessageHandler; any other
     * roomId posts code 18 to SharepixHandler. Both carry roomId in arg1, version in arg2, and the
     * two index arrays wrapped in one TimelineSliderInfo, since a Message has only one obj slot.
     */
    public static void notifyTimelineSliderDataChanged(int roomId, int version, int[] insertedIndexes, int[] removedIndexes){
        Logger.info("sharepix", "notifyTimelineSliderDataChanged roomId: " + roomId );
        if(0 == roomId){
            CoreMessageHandler handler = CoreMessageHandler.getInstance();
            Message m = handler.obtainMessage();
            m.what = 28;
            m.arg1 = roomId;
            m.arg2 = version;
            m.obj = new TimelineSliderInfo(insertedIndexes, removedIndexes);
            handler.sendMessage(m);
        } else {
            SharepixHandler handler = SharepixHandler.getInstance();
            Message m = handler.obtainMessage();
            m.what = 18;
            m.arg1 = roomId;
            m.arg2 = version;
            m.obj = new TimelineSliderInfo(insertedIndexes, removedIndexes);
            handler.sendMessage(m);
        }
    }

    /**
     * Both int slots hold version and insertCount, so removedCount is autoboxed to an Integer in
     * obj; the receiver of code 27 must unbox it from obj rather than read it from an arg slot.
     */
    public static void notifyMainTagGridSliderDataChanged(int version, int insertCount, int removedCount) {
        Logger.debug(TAG, "notifyMainTagGridSliderDataChanged version: " + version + " insertCount: " + insertCount + " removedCount: " + removedCount);
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 27;
        m.arg1 = version;
        m.arg2 = insertCount;
        m.obj = removedCount;
        handler.sendMessage(m);
    }
    
    public static void notifyTimelineSliderRefreshView(int roomId, int version){
        Logger.info("sharepix", "notifyTimelineSliderRefreshView " + roomId);
        // Main timeline (roomId 0) and shared rooms use separate gates. Example: two calls with
        // roomId 0 and an open gate. The first posts code 30 to run 1000 ms later and closes the
        // gate; the second only logs the lost refresh. A third call made after
        // consumeResponseMainTimelineRefreshAction(true) is posted again.
        if(0 == roomId){
            if(mResponseMainTimelineRefreshAction){
                Logger.info("timeline", "************************************sllib notifyTimelineSliderRefreshView : roomID: " + roomId + " version: " + version);
                // The gate is closed before the message is queued, so a refresh arriving during
                // the 1000 ms delay is dropped instead of being queued a second time.
                consumeResponseMainTimelineRefreshAction(false);
                
                Message m = CoreMessageHandler.getInstance().obtainMessage();
                m.what = 30;
                m.arg1 = roomId;
                m.arg2 = version;
                
                // Delivered no sooner than 1000 ms later, and the gate stays closed for that whole
                // time unless something re-arms it.
                CoreMessageHandler.getInstance().sendMessageDelayed(m, 1000);
            } else {
                Logger.info("timeline", "sllib lose refresh event");
            }
        } else {
            if(mResponseSharepixTimelineRefreshAction){
                Logger.info("sharepix", "************************************sllib notifyTimelineSliderRefreshView : roomID: " + roomId + " version: " + version);
                // Same one-shot pattern for shared rooms: close the room gate, then post code 22
                // to SharepixHandler with a 1000 ms delay.
                consumeResponseSharepixTimelineRefreshAction(false);
                
                SharepixHandler handler = SharepixHandler.getInstance();
                Message m = handler.obtainMessage();
                m.what = 22;
                m.arg1 = roomId;
                m.arg2 = version;
                handler.sendMessageDelayed(m, 1000);
            } else {
                Logger.info("sharepix", "sllib lose refresh event");
            }
        }
        
    }
    
    /**
     * Unlike the timeline refresh, this path has no gate: every call posts code 31 with the
     * version in arg1, delayed by 1000 ms, so rapid calls each produce their own message.
     */
    public static void notifyMainTagGridSliderRefreshView(int version) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 31;
        m.arg1 = version;
        CoreMessageHandler.getInstance().sendMessageDelayed(m, 1000);
    }
    
    @Deprecated
    public static void notifyAddNewEvent(MemEvent event){
    
    }

    /**
     * The boolean is packed as 1 or 0 in arg1, a layout the notify methods below repeat; here the
     * URL goes in obj under code 1.
     */
    public static void notifyDownloadAvatarFinished(String url, boolean succeed) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 1;
        m.arg1 = succeed ? 1 : 0;
        m.obj = url;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    /**
     * Same layout as the avatar download result, under code 2 with the local path in obj.
     */
    public static void notifyUploadAvatarFinished(String path, boolean succeed) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 2;
        m.arg1 = succeed ? 1 : 0;
        m.obj = path;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    /**
     * Posted as code 6, the same code notifyGetMediasOfEvent uses; both put a MemMedia in obj, so
     * their messages look identical to the receiver.
     */
    public static void notifyDownloadMediaFile(MemMedia media) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.obj = media;
        m.what = 6;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    /**
     * Posts the array as it is under code 8, with no null check, so obj may be null.
     */
    public static void notifyDownloadEventList(MemEvent[] array) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 8;
        m.obj = array;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    public static void notifyLoadedLocalEventList(MemEvent[] array) {

    }

    /**
     * Posts the moment array under code 7 without checking it.
     */
    public static void notifyLoadedMomentList(MemMoment[] array) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 7;
        m.obj = array;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    public static void notifyUploadMediaFile(MemMedia media) {

    }

    public static void notifyUploadNewEventMeta(MemEvent event) {

    }

    /**
     * Same code 6 and obj layout as notifyDownloadMediaFile.
     */
    public static void notifyGetMediasOfEvent(MemMedia media) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 6;
        m.obj = media;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    public static void notifyGetEventStatistics(int type, StatInfo[] array) {
        // array.length is read for the log line, so a null array throws NullPointerException
        // before anything is posted; type goes in arg1 and the array in obj under code 9.
        Logger.debug(TAG, "notifyGetEventStatistics type: " + type + " size: " + array.length);
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 9;
        m.obj = array;
        m.arg1 = type;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    public static void notifyGetTotalStatistics(TotalStatInfo info) {
        // Drops null info, and drops every value until notifyTotalStatisticsUpdated has once
        // received a non-null value and set mTotalStatInnfoCanBeTrust; nothing here sets the flag
        // back to false, so from then on each non-null value is posted as code 18.
        if (info == null || !mTotalStatInnfoCanBeTrust) 
            return;
        
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 18;
        m.obj = info;
        CoreMessageHandler.getInstance().sendMessage(m);
    }
    
    /**
     * userId goes in obj and the result code in arg1, under code 3.
     */
    public static void notifyLoginResult(String userId, int result) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 3;
        m.obj = userId;
        m.arg1 = result;
        CoreMessageHandler.getInstance().sendMessage(m);
    }
    
    /**
     * The message string goes in obj under code 4, with no arg values.
     */
    public static void notifyRegisterResult(String message) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 4;
        m.obj = message;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    public static void notifyDownloadEventListByRevision(MemEvent[] array) {

    }

    /**
     * newEvent is packed as 1 or 0 in arg1 and latestRevision goes in arg2, under code 25.
     */
    public static void notifyEventRevisionsUpToDate(boolean newEvent, int latestRevision){
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 25;
        m.arg1 = newEvent ? 1 : 0;
        m.arg2 = latestRevision;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    @Deprecated
    public static void notifyMomentsUpdated(int startTime, int endTime, MemMoment[]array) {
        // Reads array.length for the log, so array must be non-null; startTime and endTime travel
        // in arg1 and arg2 with the array in obj under code 5.
        Logger.info("mom_prog", "notifyMomentsUpdated startTime=" + startTime + " endTime=" + endTime + " size=" + array.length);
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 5;
        m.arg1 = startTime;
        m.arg2 = endTime;
        m.obj = array;
        CoreMessageHandler.getInstance().sendMessage(m);
    }
    
    
    public static void notifyBatchMomentsUpdated(TrunxMomentUpdate[]array){
        // Skips null and empty arrays, so each code 11 message carries at least one update.
        if(null != array && 0 < array.length){
            Message m = CoreMessageHandler.getInstance().obtainMessage();
            m.what = 11;
            m.obj = array;
            CoreMessageHandler.getInstance().sendMessage(m);
        }
    }

    /**
     * The tag array is posted unchecked under code 10, so obj may be null.
     */
    public static void notifyGetAllTagsFinished(TrunxTag[]tags){
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 10;
        m.obj = tags;
        CoreMessageHandler.getInstance().sendMessage(m);
    }
    
    public static void notifyUpdateTagFinished(TrunxTag[] tags){
        // Logs tags.length first, so a null array throws before code 12 is posted.
        Logger.debug("AddTag", "notifyUpdateTagFinished: tags.length = " + tags.length);
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 12;
        m.obj = tags;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    /**
     * The single updated event goes in obj under code 13.
     */
    public static void notifyEventUpdated(MemEvent event) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 13;
        m.obj = event;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    /**
     * obj holds one object, so the media and the percent are paired, with percent autoboxed to a
     * Double; major goes in arg1 as 1 or 0 under code 22. Example: media m with 0.5 and major true
     * posts obj Pair(m, 0.5) and arg1 1.
     */
    public static void notifyDownloadingProgressUpdated(MemMedia media, double percent, boolean major) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 22;
        Pair<MemMedia, Double> pair = new Pair<MemMedia, Double>(media, percent);
        m.obj = pair;
        m.arg1 = major ? 1 : 0;
    	CoreMessageHandler.getInstance().sendMessage(m);
    }

    /**
     * Carries no payload; code 21 alone is the signal.
     */
    public static void notifyAutoLoginFailedDueToWrongPassword() {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 21;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    /**
     * Success flag as 1 or 0 in arg1 and the account in obj, under code 15.
     */
    public static void notifyGetUserInfoResult(boolean succeed, TrunxAccount account) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 15;
        m.arg1 = succeed ? 1 : 0;
        m.obj = account;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    /**
     * Same layout as the user-info result, under code 16.
     */
    public static void notifyModifyUserInfoResult(boolean succeed, TrunxAccount account) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 16;
        m.arg1 = succeed ? 1 : 0;
        m.obj = account;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    /**
     * Same layout again, under code 17.
     */
    public static void notifyModifyUserPasswordResult(boolean succeeded, TrunxAccount account) {
        Message message = CoreMessageHandler.getInstance().obtainMessage();
        message.what = 17;
        message.arg1 = succeeded ? 1 : 0;
        message.obj = account;
        CoreMessageHandler.getInstance().sendMessage(message);
    }

    /**
     * Only the int result code is passed, in arg1 under code 14.
     */
    public static void notifySendResetMailResult(int result) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 14;
        m.arg1 = result;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    /**
     * Codes 101, 102 and 103 share one layout for the three connect results: accountId in arg1 and
     * the connect flag as 1 or 0 in arg2.
     */
    public static void notifyConnectFacebookResult(int accountId, boolean connect, String message) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 101;
        m.arg1 = accountId;
        m.arg2 = connect ? 1 : 0;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    public static void notifyConnectInstagramResult(int accountId, boolean connect) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 102;
        m.arg1 = accountId;
        m.arg2 = connect ? 1 : 0;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    public static void notifyConnectDropboxResult(int accountId, boolean connect) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 103;
        m.arg1 = accountId;
        m.arg2 = connect ? 1 : 0;
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    /**
     * Code 23 here and code 24 in notifyRefreshQuota carry the same result-in-arg1, quota-in-obj
     * layout, so the receiver tells a get from a refresh only by what.
     */
    public static void notifyGetQuota(int result, TrunxQuotaInfo quota) {
        Message msg = CoreMessageHandler.getInstance().obtainMessage();
        msg.what = 23;
        msg.arg1 = result;
        msg.obj = quota;
        CoreMessageHandler.getInstance().sendMessage(msg);
    }
    
    public static void notifyRefreshQuota(int result, TrunxQuotaInfo quota) {
        Message msg = CoreMessageHandler.getInstance().obtainMessage();
        msg.what = 24;
        msg.arg1 = result;
        msg.obj = quota;
        CoreMessageHandler.getInstance().sendMessage(msg);
    }

    /**
     * The user code string goes in obj under code 37.
     */
    public static void onGetCodeForDesktopUploader(String userCode){
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 37;
        m.obj = userCode;
        handler.sendMessage(m);
    }

    /**
     * quarter goes in arg1 and productId in obj, under code 35.
     */
    public static void onVerifySubscriptionFromServer(int quarter, String productId){
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 35;
        m.obj = productId;
        m.arg1 = quarter;
        handler.sendMessage(m);
    }
    
    public static void notifyTotalStatisticsUpdated(TotalStatInfo info) {
        // A non-null value sets mTotalStatInnfoCanBeTrust before posting code 19, and from then on
        // notifyGetTotalStatistics forwards its values; null is ignored and leaves the flag
        // unchanged.
        if (info != null) {
            mTotalStatInnfoCanBeTrust = true;
            Message m = CoreMessageHandler.getInstance().obtainMessage();
            m.what = 19;
            m.obj = info;
            CoreMessageHandler.getInstance().sendMessage(m);
        }
    }
    /**
     * Public and starts false; Java lets methods refer to a static field wherever it is declared,
     * because source order matters only among static initializers.
     */
    public static boolean mTotalStatInnfoCanBeTrust = false;

    public static void notifyGetSnsInfo(SnsInfo info) {
        // Null info is ignored; anything else is posted under code 20.
        if (info != null) {
            Message m = CoreMessageHandler.getInstance().obtainMessage();
            m.what = 20;
            m.obj = info;
            CoreMessageHandler.getInstance().sendMessage(m);
        }
    }

    /**
     * sendToTarget works because obtainMessage on a handler sets that handler as the message's
     * target; the code goes in obj and the result in arg1 under code 38.
     */
    public static void onVerifyInvitationCode(String code, int result) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 38;
        m.obj = code;
        m.arg1 = result;
        m.sendToTarget();
    }

    public static void onLinkInvitaionCode(String code, int result, String message) {
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 39;
        // Two strings and an int must travel together, more than the arg slots and single obj can
        // carry, so they go in a Bundle under the keys code, msg and result. The capacity of 2 is
        // only an initial size hint, and the Bundle grows to hold the third entry.
        Bundle data = new Bundle(2);
        data.putString("code", code);
        data.putString("msg", message);
        data.putInt("result", result);
        m.setData(data);
        m.sendToTarget();
    }
    
    /**
     * Payload-free signal under code 26.
     */
    public static void notifyOnAutoLoginFailedDueToSnsTokenExpiration(){
        Logger.debug(TAG, "notifyOnAutoLoginFailedDueToSnsTokenExpiration");
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 26;
        CoreMessageHandler.getInstance().sendMessage(m);
    }
    
    /**
     * The result is packed as 1 or 0 in arg1 and the info in obj, under code 301.
     */
    public static void notifyOnServerSnsInfo(boolean result, SnsInfo info){
        Message m =  CoreMessageHandler.getInstance().obtainMessage();
        m.what = 301;
        m.obj = info;
        m.arg1 = (result ? 1 : 0);
        CoreMessageHandler.getInstance().sendMessage(m);
    }

    public static void notifyServerMessagesArrived(ServerMessage[] messages) {
        // Only null is dropped; an empty array is still posted as code 201.
        if (messages == null)
            return;
        Message m = CoreMessageHandler.getInstance().obtainMessage();
        m.what = 201;
        m.obj = messages;
        CoreMessageHandler.getInstance().sendMessage(m);
    }
    
    /**
     * The raw JSON string goes in obj under code 36 without being parsed here.
     */
    public static void onGetProductListFromGooglePlayServer(String jsonStr){
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        Message message = handler.obtainMessage();
        message.what = 36;
        message.obj = jsonStr;
        handler.sendMessage(message);
    }

    /**
     * Native half of the getEvent wrapper below: it returns the event and writes its status into
     * the passed Integer.
     */
    public static native MemEvent getEvent(int eventIndex, int readSize, byte[] readPointer, int revision, Integer status);

    /**
     * Native half of the getMomentForGridView wrapper below, following the same
     * status-through-Integer contract.
     */
    public static native SPPartialMoment getMomentForGridView(int eventIndex, int count, int revision, Integer status);

    // The native side reports its status through the passed Integer; on status 2 the result is copied into the caller's object
    @SuppressLint("UseValueOf")
    public static int getMomentForGridView(int eventIndex, int count, int revision, SPPartialMoment moment) {
        // A fresh Integer is created deliberately, which is why the lint check is suppressed: the
        // native call writes the status into this object, and Integer.valueOf(0) would return the
        // cached instance shared by every boxed zero.
        Integer status = new Integer(0);
        SPPartialMoment result = getMomentForGridView(eventIndex, count, revision, status);
        // Only status 2 copies the result into the caller's moment; for any other status the
        // moment is left as it was. Example: native writes 2, moment.copy(result) runs, and 2 is
        // returned; status left at 0 means nothing is copied and 0 is returned.
        if (status.intValue() == 2) {
            moment.copy(result);
        }
        // Auto-unboxed to int; the value is whatever the native call wrote, or 0 if it wrote
        // nothing.
        return status;
    }

    /**
     * Same status pattern as the grid-view wrapper above: a fresh Integer receives the native
     * status, and only status 2 copies the native result into the caller's event.
     */
    @SuppressLint("UseValueOf")
    public static int getEvent(int eventIndex, int readSize, byte[] readPointer, int revision, MemEvent event) {
        Integer status = new Integer(0);
        MemEvent result = getEvent(eventIndex, readSize, readPointer, revision, status);
        if (status.intValue() == 2) {
            event.copy(result);
        }
        return status;
    }
    
    public static native boolean addEventsIntoRoom(int roomId, ArrayList<MemEvent> list);
    public static native boolean removeEventsFromRoom(int roomId, ArrayList<MemEvent> list);
    
    public static native void getEventList(int index, int revision, int eventIndex, boolean overwrite);
    public static native void getUploadedMediaOriginalNames(int threshold, int current);
    public static native boolean importEventsToTimeline(int roomId, ArrayList<MemEvent> list);
    public static native boolean reserveRooms(int baseID, int version, int index, int readSize, String brief);
    public static native boolean getBugReportMode();
    public static native void setBugReportMode(boolean isTestMode);
    public static native void removeUploadedMediaOriginalNames(ArrayList<String> list);
    
    public static native void prepareZipLogFiles();
    public static native String getZipLogFilePath();
    public static native String getLogFilePath();
    public static native int getLocalHttpServerPort();
    public static native void stopLocalHttpServer();
    
    public static void onLogFilesPackFinished(String originFilePath, int result) {
        // The original file path goes in obj and the result in arg1, under code 40.
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 40;
        m.obj = originFilePath;
        m.arg1 = result;
        handler.sendMessage(m);
    }

    public static String getUserExtraMessagePath() {
        String original = getLogFilePath();
        // A non-empty log path gets .extra appended, and an empty path is returned unchanged, so
        // an empty result stays empty. Example: app.log becomes app.log.extra. length() is called
        // on the native result, so this relies on a non-null path.
        return (original.length() > 0) ? (original + ".extra") : original;
    }

    public static native void requestShareLink(ArrayList<MemEvent> list);

    public static void onRequestShareLink(String url, int zone) {
        Logger.info("link", "onRequestShareLink: " + zone + " url: " + url);
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        // obtainMessage(309) sets what directly; zone goes in arg1 and the URL in obj.
        Message msg = handler.obtainMessage(309);
        msg.arg1 = zone;
        msg.obj = url;
        handler.sendMessage(msg);
    }
    
    /*************************SharedPix*************************/
    
    public static void notifyJoinRoom(int zone){
        // SharepixHandler has its own what-code space, so code 10 here is unrelated to code 10
        // posted to CoreMessageHandler by notifyGetAllTagsFinished.
        Logger.debug("sharepix", "notifyJoinRoom code: " + zone);
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 10;
        m.arg1 = zone;
        handler.sendMessage(m);
    }
    
    public static void notifyQuitRoom(int roomId, int result){
        // roomId goes in arg1 and result in arg2, under code 7.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 7;
        m.arg1 = roomId;
        m.arg2 = result;
        handler.sendMessage(m);
    }
    
    public static void notifyKickoutMember(int memberId, int result, int roomId){
        // The arg slots hold memberId and result, so roomId is autoboxed to an Integer in obj
        // under code 8.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 8;
        m.arg1 = memberId;
        m.arg2 = result;
        m.obj = roomId;
        handler.sendMessage(m);
    }
    
    public static void notifyRoomDetailUpdated(boolean succeed, int roomId, SPRoomDetail detail){
        // Success as 1 or 0 in arg1, roomId in arg2 and the detail in obj, under code 4.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 4;
        m.arg1 = succeed ? 1 : 0;
        m.arg2 = roomId;
        m.obj = detail;
        handler.sendMessage(m);
    }

    public static void notifyLockRoom(int roomId, int result, boolean locked){
        // roomId and result fill both int slots, so locked is autoboxed to a Boolean in obj under
        // code 9.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 9;
        m.arg1 = roomId;
        m.arg2 = result;
        m.obj = locked;
        handler.sendMessage(m);
    }
    
    public static void notifyMemberAvatarDownloaded(int memberId, int regionId, String localPath){
        // memberId and regionId go in the arg slots and the local path in obj, under code 11.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 11;
        m.arg1 = memberId;
        m.arg2 = regionId;
        m.obj = localPath;
        handler.sendMessage(m);
    }
    
    public static void notifyRegisterGCMTokenResult(boolean succeed, boolean registered){
        // Both booleans use the int slots as 1 or 0; this is code 19, and the unregister result
        // below uses code 20 with the same layout.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 19;
        m.arg1 = succeed ? 1 : 0;
        m.arg2 = registered ? 1 : 0;
        handler.sendMessage(m);
    }
    
    public static void notifyUnregisterGCMTokenResult(boolean succeed, boolean unregistered){
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 20;
        m.arg1 = succeed ? 1 : 0;
        m.arg2 = unregistered ? 1 : 0;
        handler.sendMessage(m);
    }

    public static void notifyDBCreateRoom(boolean succeed, SPRoom room){
        // Success as 1 or 0 in arg1 and the room in obj, under code 5.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 5;
        m.arg1 = succeed ? 1 : 0;
        m.obj = room;
        handler.sendMessage(m);
    }

    public static void notifyServerCreatedRoom(int result, SPRoom room){
        // Same layout as the database result, but arg1 holds the raw int result under code 6.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 6;
        m.arg1 = result;
        m.obj = room;
        handler.sendMessage(m);
    }
    
    public static void notifyRoomListChanged(){
        // sendEmptyMessage(0) posts a message with what 0 and no payload.
        SharepixHandler.getInstance().sendEmptyMessage(0);
    }
    
    public static void notifyRoomListItemChanged(int index){
        // The changed index goes in arg1 under code 21.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 21;
        m.arg1 = index;
        handler.sendMessage(m);
    }
    
    public static void notifyRoomTimelineListChanged(int roomId){
        // roomId goes in arg1 under code 1.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 1;
        m.arg1 = roomId;
        handler.sendMessage(m);
    }
    
    public static void notifyRoomTimelineListItemChanged(int alignment, int version){
        assert(false);
    }
    
    public static void notifyMomentListChanged(int momentPos){
        // The moment position goes in arg1 under code 15.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 15;
        m.arg1 = momentPos;
        handler.sendMessage(m);
    }
    
    public static void notifyEventListChanged(int version){
        // The version goes in arg1 under code 17.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 17;
        m.arg1 = version;
        handler.sendMessage(m);
    }
    
    public static void notifyRoomListDownloaded(boolean succeed){
        // Success as 1 or 0 in arg1, under code 2.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 2;
        m.arg1 = succeed ? 1 : 0;
        handler.sendMessage(m);
    }
    
    public static void notifyEventDeltaDownloaded(int version, boolean succeed){
        // Success goes in arg1 and version in arg2, the reverse of the parameter order, under code
        // 3.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 3;
        m.arg1 = succeed ? 1 : 0;
        m.arg2 = version;
        handler.sendMessage(m);
    }
    
    public static void notifyGetMyOwnEvents(int momentPosForTimeline, MemEvent[] array){
        // The timeline moment position goes in arg1 and the events in obj, under code 14.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 14;
        m.arg1 = momentPosForTimeline;
        m.obj = array;
        handler.sendMessage(m);
    }
    
    public static void notifyMomentGridEventListChanged(int dateId){
        // dateId goes in arg1 under code 13.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 13;
        m.arg1 = dateId;
        handler.sendMessage(m);
    }

    public static void notifyDetailViewDataChanged(int roomID, int version, int countOfInsertedEvents,
            int countOfRemovedEvents) {
        // Both detail-view notifications depend on mResponseDetailViewPaginate, and only roomID 0
        // is handled; any other room is logged as an error and dropped. The four values exceed the
        // two int slots, so they are bundled into one NotifyDetailViewDataChangedParam under code
        // 303.
        if (mResponseDetailViewPaginate) {
            if (roomID == 0) {
                Handler handler = CoreMessageHandler.getInstance();
                Message m = handler.obtainMessage();
                m.what = 303;
                NotifyDetailViewDataChangedParam param = new NotifyDetailViewDataChangedParam();
                param.roomID = roomID;
                param.version = version;
                param.countOfInsertedEvents = countOfInsertedEvents;
                param.countOfRemovedEvents = countOfRemovedEvents;
                m.obj = param;
                handler.sendMessage(m);
            } else {
                Logger.error(TAG, "notifyDetailViewDataChanged wrong roomID : " + roomID);
            }
        }
    }

    public static void notifyDetailViewRefreshView(int roomId, int version) {
        // Same gate and room check as the data-changed notification; roomId and version go in the
        // arg slots under code 304.
        if (mResponseDetailViewPaginate) {
            if (roomId == 0) {
                Handler handler = CoreMessageHandler.getInstance();
                Message m = handler.obtainMessage();
                m.what = 304;
                m.arg1 = roomId;
                m.arg2 = version;
                handler.sendMessage(m);
            } else {
                Logger.error(TAG, "notifyDetailViewRefreshView wrong roomID : " + roomId);
            }
        }
    }
    
    public static void notifyMonthGridEventListChanged(int version){
        // The version goes in arg1 under code 29.
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 29;
        m.arg1 = version;
        handler.sendMessage(m);
    }
    
    public static void notifyOnTimelineSliderScrollToTop(int version, int index){
        // index goes in arg1 and version in arg2, the reverse of the parameter order, so the
        // receiver of code 32 must read them that way round.
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 32;
        m.arg1 = index;
        m.arg2 = version;
        handler.sendMessage(m);
    }
    
    public static void notifyBatchEventsForUpdatingLocation(MemEvent[] events) {
        // The events go in obj under code 33 without any check.
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 33;
        m.obj = events;
        handler.sendMessage(m);
    }
    
    public static void notifyGetUploadedMediaOriginalNamesFinished(String[] names, int[] sizes, int[] counts){
        // names drives the loop and its length is logged first, so names must be non-null, and
        // sizes and counts must each be at least as long or the loop throws
        // ArrayIndexOutOfBoundsException.
        Logger.info("remove", "notifyGetUploadedMediaOriginalNamesFinished is working: " + names.length );
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 41;
        // Pre-sized to names.length, since exactly one item is added per name.
        ArrayList<CleanItemInfo> l = new ArrayList<CleanItemInfo>(names.length);
        for(int i = 0 ; i < names.length; i ++){
            // CleanItemInfo receives the count before the size, the reverse of this method's
            // parameter order.
            l.add(new CleanItemInfo(names[i], counts[i], sizes[i]));
        }
        m.obj = l;
        handler.sendMessage(m);
    }
    
    public static void notifyRemoveUploadedMediaOriginalNamesFinished(String[] names){
        // Logs names.length, so names must be non-null.
        Logger.info("remove", "notifyRemoveUploadedMediaOriginalNamesFinished is working: " + names.length );
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 42;
        // Arrays.asList returns a fixed-size view backed by names, so it is copied into an
        // ArrayList that the receiver of code 42 can modify.
        m.obj = new ArrayList<String>(Arrays.asList(names));
        handler.sendMessage(m);
    }
    
    public static void onSharedPixRoomSummaryReady(String brief, String roomName) {
        // obtainMessage(305) sets what, and getData creates an empty Bundle on first access, so
        // both strings can be put without calling setData; brief is stored under the key owner.
        Message message = CoreMessageHandler.getInstance().obtainMessage(305);
        message.getData().putString("owner", brief);
        message.getData().putString("roomName", roomName);
        message.sendToTarget();
    }

    public static native void getSharedPixSummary(String code);
    
    public static void notifyGetAllEventsOfTagFinished(long tagId, MemEvent[] events) {
        // A long tag id does not fit the int arg slots, so it travels in a Bundle under TAGID with
        // the events in obj under code 43; events.length is logged first, so events must be
        // non-null.
        Logger.info("alltag", "notifyGetAllEventsOfTagFinished: " + tagId + " length: " + events.length);
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 43;
        m.obj = events;
        Bundle b = new Bundle();
        b.putLong("TAGID", tagId);
        m.setData(b);
        handler.sendMessage(m);
    }
    
    public static void notifyGetAllEventsOfFileTypeFinished(int fileType, MemEvent[] events) {
        // Same layout under code 44. fileType would fit in arg1 but goes in the Bundle under
        // FILE_TYPE, so the receiver must read it from getData(); events must be non-null for the
        // log.
        Logger.info("alltag", "notifyGetAllEventsOfFileTypeFinished: " + fileType + " length: " + events.length);
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 44;
        m.obj = events;
        Bundle b = new Bundle();
        b.putInt("FILE_TYPE", fileType);
        m.setData(b);
        handler.sendMessage(m);
    }
    
    public static void onTagEventsOperationFinished() {
        // No data attached, only used to refresh the UI
        CoreMessageHandler.getInstance().sendEmptyMessage(306);
    }
    
    public static void onUpdateEventCaption(int eventId, int version) {
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        // obtainMessage(307) sets what; eventId goes in arg1 and version in arg2.
        Message m = handler.obtainMessage(307);
        m.arg1 = eventId;
        m.arg2 = version;
        handler.sendMessage(m);
    }
    
    public static void onUploadProgress(MemEvent[] parimaries, MemMedia[] allMedias, int[] sended, int[] totaled) {
        CoreMessageHandler handler = CoreMessageHandler.getInstance();
        Message m = handler.obtainMessage(308);
        // getData creates the Bundle lazily and the message keeps that instance, so the arrays put
        // into it travel with the message under code 308; putParcelableArray compiles only because
        // MemEvent and MemMedia are Parcelable.
        Bundle bundle = m.getData();
        bundle.putParcelableArray("events", parimaries);
        bundle.putParcelableArray("medias", allMedias);
        bundle.putIntArray("sends", sended);
        bundle.putIntArray("totals", totaled);
        handler.sendMessage(m);
    }
    
    public static void notifyUploadAddShareFailed(int version, SPRoom oldRoom){
        
    }

    public static void notifyDownloadSharePixMediaFile(MemMedia media){
        // The media goes in obj under code 16 on SharepixHandler, separate from the
        // CoreMessageHandler code 6 that notifyDownloadMediaFile uses.
        SharepixHandler handler = SharepixHandler.getInstance();
        Message m = handler.obtainMessage();
        m.what = 16;
        m.obj = media;
        handler.sendMessage(m);
    }
    
    /****************************SharedPix end****************************/

    public static native void setUploadProgressEnabled(boolean enabled);

    public static native void createRoom(String brief);
    
    public static native boolean refreshRoomDetail(int roomId);

    public static native void initializeSharedPix();

    /**
     * The file-type slider has a full form taking type and status and a _default form that takes
     * neither.
     */
    public static native boolean initTagEventsSliderWithFileType_paginate(int roomId, int index, int version, int type, int readSize, int status);
    public static native boolean initTagEventsSliderWithFileType_paginate_default(int roomId, int index, int version, int readSize);
    
    public static native boolean initTagEventsSlider_paginate(long tagId, int roomId, int index, int version, int readSize, int status);
    public static native void deinitTagEventsSlider_paginate();
    public static native int getTagEventsCount_paginate(int revision);
    public static native MemEvent getTagEvent_paginate(int index, int type);

    /**
     * The timeline queries come in _refactor and _paginate forms, each with an initialize and a
     * deinitialize call around its count and get methods.
     */
    public static native void initializeTimeline_refactor(int eventIndex, int maxTimelineIndex, int version, int revision);
    public static native boolean deinitializeTimeline_refactor(int version);
    public static native int getMomentCountForTimeline_refactor(int version, int eventIndex);
    public static native int getMomentSizeForTimelineCellHeight_refactor(int momentIndex, int eventIndex, int version);
    public static native SPPartialMoment getMomentForTimeline_refactor(int momentIndex, int eventIndex, int revision);
    
    
    public static native void initializeTimeline_paginate(int eventIndex, int maxTimelineIndex, int version);
    public static native void deinitializeTimeline_paginate();
    public static native SPPartialMoment getMomentForTimeline_paginate(int index, int size);
    public static native int getMomentCountForTimeline_paginate(int revision);
    
    /**
     * The detail view is offered per version and per tag, each with initialize, deinitialize,
     * count, peek and get calls.
     */
    public static native void initializeDetailView_paginate(int version, MemEvent focusEvent);
    public static native void deinitializeDetailView_paginate();
    public static native int getEventCountForDetailView_paginate(int revision);
    public static native MemEvent peekEventForDetailView_paginate(int index, int size);
    public static native MemEvent getEventForDetailView_paginate(int index, int type);
    
    public static native void initializeDetailViewByTag_paginate(long tagId, int version, int maxTimelineIndex, MemEvent focusEvent);
    public static native void deinitializeDetailViewByTag_paginate();
    public static native int getEventCountForDetailViewByTag_paginate(int revision);
    public static native MemEvent peekEventForDetailViewByTag_paginate(int index, int size);
    public static native MemEvent getEventForDetailViewByTag_paginate(int index, int type);
    
    public static native void scrollToTopOfTimeline_paginate();
    
    public static native boolean reserveMomentsForGridView(int eventIndex, int version, int readSize, int status);
    public static native boolean reserveMomentsForGridView_deprecated(int startTime, int offset, int count);
    public static native SPPartialMoment getMomentForGridView_deprecated(int index, int revision);
    
    public static native int getEventCountInMoment(int momentIndex, int revision);
    public static native MemEvent getEventInMoment(int monthIndex, int eventIndex, int revision);
    
    public static native int getEventCountInMonth_deprecated(int monthIndex, int revision);
    public static native MemEvent getEventInMonth_deprecated(int monthIndex, int eventIndex, int revision);

    public static native boolean joinRoom(String roomId);
    public static native boolean kickoutFromRoom(int roomId);
    public static native boolean kickoutMember(int roomId, int memberId);
    public static native boolean downloadEventFromServer_refactor(int eventIndex);
    public static native boolean lockRoom(int baseID);
    public static native boolean unlockRoom(int baseID);
    public static native boolean downloadRoomListFromServer();
    public static native boolean getRoomDetail(int baseID);
    public static native boolean getMyOwnEvents(int baseID);
    public static native boolean createRoomOnServer(int baseID);
    public static native boolean leaveRoom(int baseID);
    public static native SPRoom getRoom(int revision);
    public static native int getRoomCount();
    
    public static native boolean reserveEvents(int version, int baseIndex, byte[] readPointer, int readSize, int revision);
    public static native boolean reserveEventsInMoment(int version, int momentIndex, int baseIndex, int maxTimelineIndex, int readSize, int revision);
    public static native boolean reserveEventsInMoment_deprecated(int momentIndex, int baseIndex, int maxTimelineIndex, int readSize, int revision);
    
    public static native boolean reserveEventsInMonth_deprecated(int monthIndex, int version, int baseIndex, int maxTimelineIndex, int readSize, int revision);

    public static native int getEventCountInMoment_deprecated(int baseId);
    public static native MemEvent getEventInMoment_deprecated(int baseId, int eventIndexInMoment);
    public static native boolean containsMedia(String dirPath, int width, int height);
    
    /**
     * Each voice, thumbnail, major-image and major-video download has a second overload that takes
     * a leading roomId; the shorter form leaves the room out.
     */
    public static native boolean downloadVoice(int eventIndex, byte[] readPointer);
    public static native boolean downloadVoice(int roomId, int eventIndex, byte[] readPointer);
    public static native boolean downloadThumbnail(int eventIndex, byte[] readPointer);
    public static native boolean downloadThumbnail(int roomId, int eventIndex, byte[] readPointer);

    public static native boolean downloadMajorImage(int eventIndex, byte[] readPointer, int width, int height, int revision, int majorRatio);
    public static native boolean downloadMajorImage(int roomId, int eventIndex, byte[] readPointer, int width, int height, int revision, int majorRatio);
    public static native boolean downloadMajorVideo(int eventIndex, byte[] readPointer);
    public static native boolean downloadMajorVideo(int roomId, int eventIndex, byte[] readPointer);
}

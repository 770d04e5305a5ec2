package net.bradetec.lib;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.SPPartialMoment;
import net.bradetec.model.SPRoom;
import net.bradetec.model.SnsInfo;
import net.bradetec.model.StatInfo;
import net.bradetec.model.TagDetail;
import net.bradetec.model.TrunxAccount;
import net.bradetec.model.TrunxQuotaInfo;
import net.bradetec.model.TrunxTag;

/**
 * Java stand-in for the native library "sealion" behind SLLib, which the project does not have:
 * a Robolectric shadow with one method per native of SLLib (same signature). Results go out, as
 * from the native side, through SLLib's own notify and on senders. Real here: start-up and user
 * config (saved in the app dir given to init), the accounts (SealionServer: a sign-in "server"
 * kept on this machine; Facebook and Google sign-in accept only tokens set by setSignInToken),
 * quota and totals, and the main timeline of the events added on this device (SealionStore).
 * Everything else answers as a service that is out of reach: "failed", empty, 0 or null.
 */
@Implements(value = SLLib.class, isInAndroidSdk = false)
public class ShadowSLLib {
    private static final String CONFIG_FILE = "user_config.json";
    private static final int FAILED = -1;

    /** State of one application (one test); replaced when another application runs. */
    private static final class State {
        final Application app = RuntimeEnvironment.getApplication();
        final SealionServer server = new SealionServer(app.getFilesDir());
        final SealionStore store = new SealionStore();
        String appDir;
        JSONObject config = new JSONObject();
        boolean bugReportMode;
    }

    private static State state;

    private static synchronized State st() {
        if (state == null || state.app != RuntimeEnvironment.getApplication()) {
            reset();
            state = new State();
        }
        return state;
    }

    @Resetter
    public static synchronized void reset() {
        state = null;
        SLLib.consumeResponseMainTimelineRefreshAction(true);
        SLLib.consumeResponseSharepixTimelineRefreshAction(true);
        SLLib.consumeResponseTagDetailsAction(true);
        SLLib.consumeResponseDetailViewPaginateAction(false);
        SLLib.mTotalStatInnfoCanBeTrust = false;
    }

    /** Test hook: the Facebook (1) or Google (2) sign-in stand-in accepts this token as that e-mail. */
    public static void setSignInToken(int source, String token, String email) {
        st().server.signInTokens.put(source + ":" + token, email);
    }

    // ---- lifecycle and configuration (02 §2.1) ----

    @Implementation
    protected static void init(String defaultPath) {
        State s = st();
        s.appDir = defaultPath;
        if (defaultPath == null) return;
        try {
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(defaultPath, CONFIG_FILE).toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> it = s.config.keys(); it.hasNext(); ) {
                String key = it.next();
                saved.put(key, s.config.get(key)); // values set before init win
            }
            s.config = saved;
        } catch (IOException | JSONException e) {
            // nothing saved yet
        }
    }

    @Implementation protected static void deinit() {}
    @Implementation protected static boolean isBusy() { return false; }
    @Implementation protected static void setScreenWidth(int width) {}
    @Implementation protected static void setScreenHeight(int height) {}
    @Implementation protected static String getUserConfig() { return st().config.toString(); }
    @Implementation protected static boolean setAppConfig(String key, String value, int type) { return true; }
    @Implementation protected static void onNetworkReachabilityChanged(int state) {}

    /** Screen on/off: no server connection to resume or drop. */
    @Implementation protected static void reconnect() {}
    @Implementation protected static void disconnect() {}

    @Implementation
    protected static void TouchFile(String path) {
        new File(path).setLastModified(System.currentTimeMillis());
    }

    @Implementation protected static void setUserConfigWithIntValue(String key, int value) { putConfig(key, value); }

    @Implementation
    protected static void setUserConfigWithStringValue(String key, String value) {
        putConfig(key, value);
    }

    private static void putConfig(String key, Object value) {
        try {
            st().config.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected static boolean saveUserConfig() {
        State s = st();
        if (s.appDir == null) return false;
        try {
            new File(s.appDir).mkdirs();
            Files.write(new File(s.appDir, CONFIG_FILE).toPath(), s.config.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation protected static boolean checkIfUpgradeIsRequired(String local) { return false; }

    /** The stand-in's own reversible encoding: Base64 of the UTF-8 text. */
    @Implementation
    protected static String Encrypt(String input) {
        return input == null ? "" : Base64.getEncoder().encodeToString(input.getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected static String Decrypt(String input) {
        try {
            return input == null ? "" : new String(Base64.getDecoder().decode(input), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    @Implementation protected static boolean getBugReportMode() { return st().bugReportMode; }
    @Implementation protected static void setBugReportMode(boolean isTestMode) { st().bugReportMode = isTestMode; }

    /** This stand-in writes no log files, so there is nothing to pack. */
    @Implementation protected static void prepareZipLogFiles() { SLLib.onLogFilesPackFinished("", 0); }
    @Implementation protected static String getZipLogFilePath() { return ""; }
    @Implementation protected static String getLogFilePath() { return ""; }

    /** No local streaming server: the viewer plays local files only. */
    @Implementation protected static int getLocalHttpServerPort() { return 0; }
    @Implementation protected static void stopLocalHttpServer() {}

    // ---- account, login, profile (02 §2.2) ----

    @Implementation protected static TrunxAccount getCurrentAccount() { return st().server.current(); }

    @Implementation
    protected static void login(String user, String password) {
        loginResult(st().server.login(user, password), TrunxAccount.ACCOUNT_SOURCE_TRUNX);
    }

    @Implementation
    protected static void loginWithExtra(String user, String password, String mixedUserId, String avatarUrl,
                                         String displayName, String url, String location, String bio) {
        loginResult(st().server.login(user, password), TrunxAccount.ACCOUNT_SOURCE_TRUNX);
    }

    @Implementation
    protected static void loginViaFacebook(String accessToken) {
        int source = TrunxAccount.ACCOUNT_SOURCE_FACEBOOK;
        loginResult(st().server.loginWithToken(source, accessToken), source);
    }

    @Implementation
    protected static void loginViaGoogle(String accessToken) {
        int source = TrunxAccount.ACCOUNT_SOURCE_GOOGLE;
        loginResult(st().server.loginWithToken(source, accessToken), source);
    }

    private static void loginResult(int code, int source) {
        JSONObject result = null;
        if (code == 0) {
            try {
                result = new JSONObject().put("new", st().server.newAccount);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        SLLib.notifyLoginResult(reply(code, result), source);
    }

    /** Server reply {"code":..,"msg":..[,"result":..]}. */
    private static String reply(int code, JSONObject result) {
        String msg;
        switch (code) {
            case 0: msg = "success"; break;
            case 3001: msg = "Wrong e-mail or password"; break;
            case 3002: msg = "This e-mail is already registered"; break;
            case 3003: msg = "Wrong e-mail format"; break;
            case 3006: msg = "Sign-in was refused"; break;
            case 3007: msg = "Invalid invitation code"; break;
            default: msg = "Error " + code;
        }
        try {
            JSONObject reply = new JSONObject().put("code", code).put("msg", msg);
            return (result != null ? reply.put("result", result) : reply).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static void register(String user, String password, String email) {
        SLLib.notifyRegisterResult(reply(st().server.register(user, password, email), null));
    }

    @Implementation protected static void logout() { st().server.logout(); }

    @Implementation
    protected static void sendResetMail(String email) {
        SLLib.notifySendResetMailResult(st().server.sendResetMail(email));
    }

    @Implementation
    protected static void VerifyInvitationCodeFromServer(String code) {
        SLLib.onVerifyInvitationCode(code, st().server.inviterOf(code) != null ? 0 : 3007);
    }

    @Implementation
    protected static void getUserInfo() {
        SealionServer s = st().server;
        SLLib.notifyGetUserInfoResult(s.signedIn(), s.current());
    }

    @Implementation
    protected static void modifyUserInfo(String jsonString) {
        SealionServer s = st().server;
        boolean ok;
        try {
            ok = s.setName(new JSONObject(jsonString).getString("name"));
        } catch (JSONException e) {
            ok = false;
        }
        SLLib.notifyModifyUserInfoResult(ok, s.current());
    }

    @Implementation
    protected static void modifyUserPassword(String oldPassword, String newPassword) {
        SealionServer s = st().server;
        SLLib.notifyModifyUserPasswordResult(s.changePassword(oldPassword, newPassword), s.current());
    }

    @Implementation
    protected static void uploadAvatar(String path) {
        SLLib.notifyUploadAvatarFinished(path, st().server.uploadAvatar(path));
    }

    /** Callers pass the local destination path of the avatar. */
    @Implementation
    protected static void downloadAvatar(String url) {
        SLLib.notifyDownloadAvatarFinished(url, st().server.downloadAvatar(url));
    }

    @Implementation
    protected static void getUserQuota() {
        TrunxQuotaInfo q = st().server.quota();
        SLLib.notifyGetQuota(q != null ? 0 : FAILED, q);
    }

    @Implementation
    protected static void refreshUserQuota() {
        TrunxQuotaInfo q = st().server.quota();
        SLLib.notifyRefreshQuota(q != null ? 0 : FAILED, q);
    }

    @Implementation protected static void getTotalStat() { SLLib.notifyTotalStatisticsUpdated(st().store.totals()); }

    // ---- events and the main timeline (02 §2.4, §2.5) ----

    @Implementation protected static void addNewEvent(MemEvent event) { if (st().store.add(event)) eventsChanged(); }

    @Implementation
    protected static void addBulkOfNewEvents(ArrayList<MemEvent> events) {
        boolean added = false;
        for (MemEvent e : events) {
            added |= st().store.add(e);
        }
        if (added) eventsChanged();
    }

    private static void eventsChanged() {
        SealionStore store = st().store;
        int[][] diff = store.regroup();
        SLLib.notifyGetTotalStatistics(store.totals());
        if (store.timelineOpen) postTimeline(diff);
    }

    private static void postTimeline(int[][] diff) {
        int version = st().store.version;
        SLLib.notifyTimelineSliderDataChanged(0, version, diff[0], diff[1]);
        SLLib.notifyTimelineSliderRefreshView(0, version);
    }

    @Implementation
    protected static boolean containsMedia(String dirPath, int width, int height) {
        return st().store.containsMedia(dirPath, width, height);
    }

    /** Called (pageSize, cushion, capacity). */
    @Implementation
    protected static void initializeTimeline_paginate(int eventIndex, int maxTimelineIndex, int version) {
        postTimeline(st().store.openTimeline(eventIndex));
    }

    @Implementation protected static void deinitializeTimeline_paginate() { st().store.timelineOpen = false; }

    @Implementation
    protected static int getMomentCountForTimeline_paginate(int revision) {
        return st().store.momentCount();
    }

    /** Called (version, position). */
    @Implementation
    protected static SPPartialMoment getMomentForTimeline_paginate(int index, int size) {
        return st().store.moment(size);
    }

    /** Nothing to fetch from a server: the timeline is up to date. */
    @Implementation
    protected static void updateToLatest() {
        SLLib.notifyEventRevisionsUpToDate(false, st().store.version);
    }

    @Implementation
    protected static void scrollToTopOfTimeline_paginate() {
        SLLib.notifyOnTimelineSliderScrollToTop(st().store.version, 0);
    }

    @Implementation
    protected static void updateEventCaption(int id, String newCaption) {
        SLLib.onUpdateEventCaption(id, 0);
    }

    @Implementation protected static void updateExistingEvent(MemEvent event) {}
    @Implementation protected static void removeEvents(int[] eventIds) {}
    @Implementation protected static void removeEvent(MemEvent event) {}

    @Implementation
    protected static void UpdateLocationOfExistingEvent(int eventIndex, byte[] readPointer, String location) {
    }

    @Implementation protected static void getEventList(int index, int revision, int eventIndex, boolean overwrite) {}

    @Implementation
    protected static void getMomentList(int eventIndex, int revision, int readSize, boolean overwrite) {
    }

    @Implementation
    protected static void EnquireServerMessages(int zone, String room, int id, String pass, String topic, int start,
                                                int last, String text) {
    }

    // ---- calendar (02 §2.7) ----

    @Implementation
    protected static void getEventStat(int start, int type, int timeStart, int timeEnd) {
        SLLib.notifyGetEventStatistics(start, new StatInfo[0]);
    }

    @Implementation protected static int getEventCountInMonth_deprecated(int monthIndex, int revision) { return 0; }

    @Implementation
    protected static MemEvent getEventInMonth_deprecated(int monthIndex, int eventIndex, int revision) {
        return null;
    }

    @Implementation
    protected static boolean reserveEventsInMonth_deprecated(int monthIndex, int version, int baseIndex,
                                                             int maxTimelineIndex, int readSize, int revision) {
        return false;
    }

    // ---- moment pages of the own library (02 §2.8) ----

    @Implementation
    protected static boolean reserveMomentsForGridView_deprecated(int startTime, int offset, int count) {
        return false;
    }

    @Implementation
    protected static SPPartialMoment getMomentForGridView_deprecated(int index, int revision) {
        return null;
    }

    @Implementation protected static int getEventCountInMoment_deprecated(int baseId) { return 0; }

    @Implementation
    protected static MemEvent getEventInMoment_deprecated(int baseId, int eventIndexInMoment) {
        return null;
    }

    @Implementation
    protected static boolean reserveEventsInMoment_deprecated(int momentIndex, int baseIndex, int maxTimelineIndex,
                                                              int readSize, int revision) {
        return false;
    }

    // ---- full-screen viewer paging (02 §2.6) ----

    @Implementation protected static void initializeDetailView_paginate(int version, MemEvent focusEvent) {}
    @Implementation protected static void deinitializeDetailView_paginate() {}
    @Implementation protected static int getEventCountForDetailView_paginate(int revision) { return 0; }
    @Implementation protected static MemEvent peekEventForDetailView_paginate(int index, int size) { return null; }
    @Implementation protected static MemEvent getEventForDetailView_paginate(int index, int type) { return null; }

    @Implementation
    protected static void initializeDetailViewByTag_paginate(long tagId, int version, int maxTimelineIndex,
                                                             MemEvent focusEvent) {
    }

    @Implementation protected static void deinitializeDetailViewByTag_paginate() {}
    @Implementation protected static int getEventCountForDetailViewByTag_paginate(int revision) { return 0; }
    @Implementation protected static MemEvent peekEventForDetailViewByTag_paginate(int index, int size) { return null; }
    @Implementation protected static MemEvent getEventForDetailViewByTag_paginate(int index, int type) { return null; }

    // ---- tags (02 §2.9) ----

    @Implementation protected static void GetAllTagDetails() { SLLib.notifyTagDetailsLoaded(new TagDetail[0]); }
    @Implementation protected static void getAllTags() { SLLib.notifyGetAllTagsFinished(new TrunxTag[0]); }
    @Implementation protected static void addNewTag(String name) { SLLib.notifyUpdateTagFinished(new TrunxTag[0]); }

    @Implementation
    protected static void updateTag(long tagId, String name) {
        SLLib.notifyUpdateTagFinished(new TrunxTag[0]);
    }

    @Implementation protected static void removeTag(long tagId) { SLLib.notifyUpdateTagFinished(new TrunxTag[0]); }

    @Implementation
    protected static void tagEvents(int[] eventIds, long[] tagIds) {
        SLLib.onTagEventsOperationFinished();
    }

    @Implementation
    protected static void untagEvents(int[] eventIds, long[] tagIds) {
        SLLib.onTagEventsOperationFinished();
    }

    @Implementation
    protected static void getAllEventsOfTag(long tagId) {
        SLLib.notifyGetAllEventsOfTagFinished(tagId, new MemEvent[0]);
    }

    @Implementation
    protected static void getAllEventsOfFileType(int fileType) {
        SLLib.notifyGetAllEventsOfFileTypeFinished(fileType, new MemEvent[0]);
    }

    /** Called (tagId, 4, 32, pageSize, startTime, lastEventId): an empty grid, loaded. */
    @Implementation
    protected static boolean initTagEventsSlider_paginate(long tagId, int roomId, int index, int version, int readSize,
                                                          int status) {
        return emptyTagGrid();
    }

    @Implementation
    protected static boolean initTagEventsSliderWithFileType_paginate_default(int roomId, int index, int version,
                                                                              int readSize) {
        return emptyTagGrid();
    }

    @Implementation
    protected static boolean initTagEventsSliderWithFileType_paginate(int roomId, int index, int version, int type,
                                                                      int readSize, int status) {
        return emptyTagGrid();
    }

    private static boolean emptyTagGrid() {
        SLLib.notifyMainTagGridSliderDataChanged(1, 0, 0);
        SLLib.notifyMainTagGridSliderRefreshView(1);
        return true;
    }

    @Implementation protected static void deinitTagEventsSlider_paginate() {}
    @Implementation protected static int getTagEventsCount_paginate(int revision) { return 0; }
    @Implementation protected static MemEvent getTagEvent_paginate(int index, int type) { return null; }

    // ---- social accounts (02 §2.3): services out of reach ----

    @Implementation protected static void getSnsInfo(SnsInfo snsInfo) {}
    @Implementation protected static void refreshSnsInfo() { SLLib.notifyOnServerSnsInfo(false, new SnsInfo()); }
    @Implementation protected static void connectFacebook() { SLLib.notifyConnectFacebookResult(FAILED, false, ""); }
    @Implementation protected static void connectInstagram() { SLLib.notifyConnectInstagramResult(FAILED, false); }
    @Implementation protected static void connectDropbox() { SLLib.notifyConnectDropboxResult(FAILED, false); }

    @Implementation
    protected static void ConnectFacebook(boolean isConnect, String userId, String accessTokenWithDsc,
                                          long expirationDate) {
        SLLib.notifyConnectFacebookResult(FAILED, false, "");
    }

    @Implementation
    protected static void ConnectInstagram(boolean isConnect) {
        SLLib.notifyConnectInstagramResult(FAILED, false);
    }

    @Implementation
    protected static void ConnectDropbox(boolean isConnect) {
        SLLib.notifyConnectDropboxResult(FAILED, false);
    }

    /** The OAuth pages answer at once with a failed redirect back to the app. */
    @Implementation protected static String getFacebookOauthUrl() { return "trunx://facebook?error=1"; }
    @Implementation protected static String getInstagramOauthUrl() { return "trunx://instagram?error=1"; }
    @Implementation protected static String getDropboxOauthUrl() { return "trunx://dropbox?error=1"; }
    @Implementation protected static void GetCodeForDesktopUploader() { SLLib.onGetCodeForDesktopUploader(""); }

    // ---- quota, purchase, invitation, push (02 §2.10) ----

    @Implementation
    protected static void GetProductListFromGooglePlayServer() {
        SLLib.onGetProductListFromGooglePlayServer(reply(FAILED, null));
    }

    @Implementation
    protected static void VerifySubscriptionFromGooglePlayServer(String productId, String purchaseData, String signature) {
        SLLib.onVerifySubscriptionFromServer(FAILED, "");
    }

    @Implementation
    protected static void GetInvitationUrlToIncreaseQuota() {
        SLLib.notifyGetInvitationUrlToIncreaseQuota(FAILED, "");
    }

    @Implementation
    protected static void LinkInvitationCode(String code) {
        SLLib.onLinkInvitaionCode(code, FAILED, "");
    }

    @Implementation protected static String getInvitationUrl(String code) { return ""; }

    @Implementation
    protected static void RegisterGCMToken(String token, String deviceId) {
        SLLib.notifyRegisterGCMTokenResult(false, false);
    }

    @Implementation
    protected static void UnregisterGCMToken(String token) {
        SLLib.notifyUnregisterGCMTokenResult(false, false);
    }

    // ---- shared albums (02 §2.11): no album server ----

    @Implementation protected static void initializeSharedPix() {}

    @Implementation
    protected static boolean downloadRoomListFromServer() {
        SLLib.notifyRoomListDownloaded(false);
        return false;
    }

    @Implementation protected static int getRoomCount() { return 0; }

    @Implementation
    protected static boolean reserveRooms(int baseID, int version, int index, int readSize, String brief) {
        return false;
    }

    @Implementation protected static SPRoom getRoom(int revision) { return null; }
    @Implementation protected static void createRoom(String brief) { SLLib.notifyDBCreateRoom(false, null); }
    @Implementation protected static boolean createRoomOnServer(int baseID) { return false; }
    @Implementation protected static boolean getRoomDetail(int baseID) { return false; }
    @Implementation protected static boolean refreshRoomDetail(int roomId) { return false; }
    @Implementation protected static boolean leaveRoom(int baseID) { return false; }
    @Implementation protected static boolean kickoutMember(int roomId, int memberId) { return false; }
    @Implementation protected static boolean kickoutFromRoom(int roomId) { return false; }
    @Implementation protected static boolean lockRoom(int baseID) { return false; }
    @Implementation protected static boolean unlockRoom(int baseID) { return false; }

    @Implementation
    protected static boolean joinRoom(String roomId) {
        SLLib.notifyJoinRoom(FAILED);
        return false;
    }

    @Implementation
    protected static void getSharedPixSummary(String code) {
        SLLib.onSharedPixRoomSummaryReady("", "");
    }

    @Implementation protected static boolean downloadEventFromServer_refactor(int eventIndex) { return false; }
    @Implementation protected static boolean getMyOwnEvents(int baseID) { return false; }
    @Implementation protected static boolean addEventsIntoRoom(int roomId, ArrayList<MemEvent> list) { return false; }

    @Implementation
    protected static boolean removeEventsFromRoom(int roomId, ArrayList<MemEvent> list) {
        return false;
    }

    @Implementation
    protected static boolean importEventsToTimeline(int roomId, ArrayList<MemEvent> list) {
        return false;
    }

    @Implementation
    protected static void requestShareLink(ArrayList<MemEvent> list) {
        SLLib.onRequestShareLink(null, 0);
    }

    @Implementation
    protected static void initializeTimeline_refactor(int eventIndex, int maxTimelineIndex, int version, int revision) {
    }

    @Implementation protected static boolean deinitializeTimeline_refactor(int version) { return false; }
    @Implementation protected static int getMomentCountForTimeline_refactor(int version, int eventIndex) { return 0; }

    @Implementation
    protected static int getMomentSizeForTimelineCellHeight_refactor(int momentIndex, int eventIndex, int version) {
        return 0;
    }

    @Implementation
    protected static SPPartialMoment getMomentForTimeline_refactor(int momentIndex, int eventIndex, int revision) {
        return null;
    }

    @Implementation
    protected static boolean reserveMomentsForGridView(int eventIndex, int version, int readSize, int status) {
        return false;
    }

    @Implementation
    protected static SPPartialMoment getMomentForGridView(int eventIndex, int count, int revision, Integer status) {
        return null;
    }

    @Implementation protected static int getEventCountInMoment(int momentIndex, int revision) { return 0; }

    @Implementation
    protected static MemEvent getEventInMoment(int monthIndex, int eventIndex, int revision) {
        return null;
    }

    @Implementation
    protected static boolean reserveEventsInMoment(int version, int momentIndex, int baseIndex, int maxTimelineIndex,
                                                   int readSize, int revision) {
        return false;
    }

    @Implementation
    protected static boolean reserveEvents(int version, int baseIndex, byte[] readPointer, int readSize, int revision) {
        return false;
    }

    @Implementation
    protected static MemEvent getEvent(int eventIndex, int readSize, byte[] readPointer, int revision, Integer status) {
        return null;
    }

    // ---- media download/upload (02 §2.12): nothing is on a server ----

    @Implementation
    protected static boolean downloadMajorImage(int eventIndex, byte[] readPointer, int width, int height, int revision,
                                                int majorRatio) {
        return downloadFailed(eventIndex, readPointer);
    }

    @Implementation
    protected static boolean downloadMajorImage(int roomId, int eventIndex, byte[] readPointer, int width, int height,
                                                int revision, int majorRatio) {
        return downloadFailed(eventIndex, readPointer);
    }

    @Implementation
    protected static boolean downloadMajorVideo(int eventIndex, byte[] readPointer) {
        return downloadFailed(eventIndex, readPointer);
    }

    @Implementation
    protected static boolean downloadMajorVideo(int roomId, int eventIndex, byte[] readPointer) {
        return downloadFailed(eventIndex, readPointer);
    }

    /** Progress -1 = failed, for the major media of the event (time, hash). */
    private static boolean downloadFailed(int time, byte[] hash) {
        MemMedia major = MemMedia.createInstance(0, "", "", 0, 1, 0, hash, 0, "", MemMedia.INVALID_LATITUDE,
                MemMedia.INVALID_LONGITUDE, MemMedia.INVALID_ALTITUDE, 0, time, null, "");
        SLLib.notifyDownloadingProgressUpdated(major, FAILED, true);
        return false;
    }

    @Implementation protected static boolean downloadVoice(int eventIndex, byte[] readPointer) { return false; }

    @Implementation
    protected static boolean downloadVoice(int roomId, int eventIndex, byte[] readPointer) {
        return false;
    }

    @Implementation protected static boolean downloadThumbnail(int eventIndex, byte[] readPointer) { return false; }

    @Implementation
    protected static boolean downloadThumbnail(int roomId, int eventIndex, byte[] readPointer) {
        return false;
    }

    @Implementation protected static void getMediasOfEvent(MemEvent e) {}
    @Implementation protected static void getThumbnailsOfEvent(MemEvent e) {}
    @Implementation protected static void cancelDownload(MemEvent e) {}

    @Implementation
    protected static void setUploadProgressEnabled(boolean enabled) {
        if (enabled) SLLib.onUploadProgress(new MemEvent[0], new MemMedia[0], new int[0], new int[0]);
    }

    /** Nothing was uploaded, so no original can be cleaned up: one empty page ends the scan. */
    @Implementation
    protected static void getUploadedMediaOriginalNames(int threshold, int current) {
        SLLib.notifyGetUploadedMediaOriginalNamesFinished(new String[0], new int[0], new int[0]);
    }

    @Implementation protected static void removeUploadedMediaOriginalNames(ArrayList<String> list) {}
}

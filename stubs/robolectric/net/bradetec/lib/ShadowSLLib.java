package net.bradetec.lib;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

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
 * quota, invitations and subscriptions (SealionPlans), totals, and the main timeline of the events added on this device (SealionStore),
 * each account with a library (events, moments, calendar, tags) of its own.
 * The full-screen viewer, media, downloads, removal and places of those events, share links and the
 * local streaming server are SealionMedia's.
 * The log file, bug-report mode and log zip are SealionLog's; the bind state of Facebook, Instagram
 * and Dropbox, their sign-in page URLs and the desktop-uploader code are SealionSocial's.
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
        // the signed-in account's library (openLibrary)
        SealionStore store;
        SealionMoments moments;
        SealionCalendar calendar;
        SealionTags tags;
        private final java.util.Map<String, Library> libraries = new java.util.HashMap<String, Library>();

        State() {
            openLibrary();
        }

        /** Each account has a library of its own, as on the server (signed out: an empty one); called on sign-in and out. */
        void openLibrary() {
            String uid = server.current().uid;
            Library lib = libraries.get(uid);
            if (lib == null) libraries.put(uid, lib = new Library());
            store = lib.store;
            moments = lib.moments;
            calendar = lib.calendar;
            tags = lib.tags;
        }

        final SealionPlans plans = new SealionPlans(app.getFilesDir());
        String appDir;
        JSONObject config = new JSONObject();
        final SealionSocial social = new SealionSocial(app.getFilesDir());
        SealionLog log = new SealionLog(null);
        String zipLogPath = "";
    }

    /** One account's events and what is built from them. */
    private static final class Library {
        final SealionStore store = new SealionStore();
        final SealionMoments moments = new SealionMoments(store);
        final SealionCalendar calendar = new SealionCalendar(store);
        final SealionTags tags = new SealionTags(store);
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

    /** Test hook: whether the server reaches Google Play to check purchases (true unless a test says not). */
    public static void setPlayServerReachable(boolean reachable) {
        st().plans.playReachable = reachable;
    }

    // ---- lifecycle and configuration ----

    @Implementation
    protected static void init(String defaultPath) {
        State s = st();
        s.appDir = defaultPath;
        s.log = new SealionLog(defaultPath);
        s.log.log("init " + defaultPath);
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
    /** Network and screen state: SealionLink keeps them, the log tells of them. */
    @Implementation
    protected static void onNetworkReachabilityChanged(int state) {
        SealionLink.get().network = state;
        st().log.log("network reachability " + state);
    }

    @Implementation
    protected static void reconnect() {
        SealionLink.get().connected = true;
        st().log.log("reconnect");
    }

    @Implementation
    protected static void disconnect() {
        SealionLink.get().connected = false;
        st().log.log("disconnect");
    }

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
            st().log.log("user config: " + key + " set"); // no values: the PIN is one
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
            s.log.log("user config saved");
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

    @Implementation protected static boolean getBugReportMode() { return st().log.bugReportMode(); }
    @Implementation protected static void setBugReportMode(boolean isTestMode) { st().log.setBugReportMode(isTestMode); }

    /** Zips the stand-in's own log file and the user's message beside it (SealionLog). */
    @Implementation
    protected static void prepareZipLogFiles() {
        String zip = st().log.zip();
        st().zipLogPath = zip != null ? zip : "";
        SLLib.onLogFilesPackFinished(st().zipLogPath, zip != null ? 1 : 0);
    }

    @Implementation protected static String getZipLogFilePath() { return st().zipLogPath; }
    @Implementation protected static String getLogFilePath() { return st().log.path(); }

    /** The local server on 127.0.0.1 that streams the library's files (SealionMedia); 0 if it cannot run. */
    @Implementation protected static int getLocalHttpServerPort() { return SealionMedia.of(st().store).port(); }
    @Implementation protected static void stopLocalHttpServer() { SealionMedia.of(st().store).stopServer(); }

    // ---- account, login, profile ----

    @Implementation protected static TrunxAccount getCurrentAccount() { return st().server.current(); }

    @Implementation
    protected static void login(String user, String password) {
        loginResult(st().server.login(user, password), TrunxAccount.ACCOUNT_SOURCE_TRUNX);
    }

    @Implementation
    protected static void loginWithExtra(String email, String password, String versionName, String versionCode,
                                         String channelId, String imei, String mac, String deviceId2) {
        loginResult(st().server.login(email, password), TrunxAccount.ACCOUNT_SOURCE_TRUNX);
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
            st().openLibrary();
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
    protected static void register(String email, String password, String invitationCode) {
        SLLib.notifyRegisterResult(reply(st().server.register(email, password, invitationCode), null));
    }

    @Implementation
    protected static void logout() {
        st().server.logout();
        st().openLibrary();
    }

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
        TrunxQuotaInfo q = st().plans.quota(st().server, st().store);
        SLLib.notifyGetQuota(q != null ? 0 : FAILED, q);
    }

    @Implementation
    protected static void refreshUserQuota() {
        TrunxQuotaInfo q = st().plans.quota(st().server, st().store);
        SLLib.notifyRefreshQuota(q != null ? 0 : FAILED, q);
    }

    @Implementation protected static void getTotalStat() { SLLib.notifyTotalStatisticsUpdated(st().store.totals()); }

    // ---- events and the main timeline ----

    @Implementation
    protected static void addNewEvent(MemEvent event) {
        addBulkOfNewEvents(new ArrayList<MemEvent>(java.util.Collections.singletonList(event)));
    }

    /** Keeps the events not yet held, then posts the changes and (33) those with a place to name. */
    @Implementation
    protected static void addBulkOfNewEvents(ArrayList<MemEvent> events) {
        boolean added = false;
        ArrayList<MemEvent> placed = new ArrayList<MemEvent>();
        for (MemEvent e : events) {
            if (!st().store.add(e)) continue;
            added = true;
            MemMedia major = e.getMajorMedia();
            if (major != null && major.hasValidGPS() && android.text.TextUtils.isEmpty(e.location)) placed.add(SealionMedia.copy(e));
        }
        if (added) eventsChanged();
        if (!placed.isEmpty()) SLLib.notifyBatchEventsForUpdatingLocation(placed.toArray(new MemEvent[0]));
    }

    private static void eventsChanged() {
        SealionStore store = st().store;
        st().moments.changed(); // 11, the timeline (28, 30) and the moment pager (sp 15, 13)
        if (st().server.signedIn()) refreshUserQuota(); // the bytes used changed (before the totals that show it)
        SLLib.notifyGetTotalStatistics(store.totals());
        libraryChanged();
    }

    @Implementation
    protected static boolean containsMedia(String dirPath, int width, int height) {
        return st().store.containsMedia(dirPath, width, height);
    }

    /** Called (pageSize, cushion, capacity). */
    @Implementation
    protected static void initializeTimeline_paginate(int eventIndex, int maxTimelineIndex, int version) {
        st().moments.openTimeline(eventIndex);
    }

    @Implementation protected static void deinitializeTimeline_paginate() { st().moments.timelineOpen = false; }

    @Implementation
    protected static int getMomentCountForTimeline_paginate(int revision) {
        return st().moments.count(revision);
    }

    /** Called (version, position). */
    @Implementation
    protected static SPPartialMoment getMomentForTimeline_paginate(int index, int size) {
        return st().moments.row(index, size);
    }

    /** The library is all on this device: nothing newer to fetch, the timeline is up to date. */
    @Implementation
    protected static void updateToLatest() {
        SLLib.notifyEventRevisionsUpToDate(false, st().moments.version);
    }

    @Implementation
    protected static void scrollToTopOfTimeline_paginate() {
        SLLib.notifyOnTimelineSliderScrollToTop(st().moments.version, 0);
    }

    /** 307 with the new version, or 0 (nothing to redraw) for an unknown event or an unchanged caption. */
    @Implementation
    protected static void updateEventCaption(int id, String newCaption) {
        SLLib.onUpdateEventCaption(id, st().moments.caption(id, newCaption));
    }

    @Implementation protected static void updateExistingEvent(MemEvent event) {}
    @Implementation
    protected static void removeEvents(int[] eventIds) {
        if (SealionMedia.of(st().store).removeByIds(eventIds)) eventsChanged();
    }

    @Implementation
    protected static void removeEvent(MemEvent event) {
        if (SealionMedia.of(st().store).remove(java.util.Collections.singletonList(event))) eventsChanged();
    }

    /** Called (time, hash, address). */
    @Implementation
    protected static void UpdateLocationOfExistingEvent(int eventIndex, byte[] readPointer, String location) {
        MemEvent updated = SealionMedia.of(st().store).setLocation(eventIndex, readPointer, location);
        if (updated != null) {
            eventsChanged();
            SLLib.notifyEventUpdated(updated);
        }
    }

    @Implementation protected static void getEventList(int index, int revision, int eventIndex, boolean overwrite) {}

    @Implementation
    protected static void getMomentList(int eventIndex, int revision, int readSize, boolean overwrite) {
    }

    @Implementation
    protected static void EnquireServerMessages(int zone, String room, int id, String pass, String topic, int start,
                                                int last, String text) {
    }

    // ---- calendar ----

    /** Called (type, from, to, max): statistics per day/week/month/year (SealionCalendar). */
    @Implementation
    protected static void getEventStat(int type, int from, int to, int max) {
        SLLib.notifyGetEventStatistics(type, st().calendar.stats(type, from, to, max));
    }

    /** Called (start, end) of the month. */
    @Implementation
    protected static int getEventCountInMonth_deprecated(int start, int end) {
        return st().calendar.inRange(start, end).size();
    }

    @Implementation
    protected static MemEvent getEventInMonth_deprecated(int start, int end, int index) {
        ArrayList<MemEvent> events = st().calendar.inRange(start, end);
        return index >= 0 && index < events.size() ? SealionTags.copy(events.get(index)) : null;
    }

    /** Every event is held in memory, so the range is readable already; changes post 29 (libraryChanged). */
    @Implementation
    protected static boolean reserveEventsInMonth_deprecated(int start, int end, int reserveFrom, int reserveTo,
                                                             int keepFrom, int keepTo) {
        return true;
    }

    /**
     * After the events of the library changed (added, removed, tagged): the statistics last asked
     * for (9), the month grids (29, arg1 0 = reload), and the open tag grid and viewer by tag.
     */
    static void libraryChanged() {
        State s = st();
        if (s.calendar.statType() != 0) SLLib.notifyGetEventStatistics(s.calendar.statType(), s.calendar.restat());
        SLLib.notifyMonthGridEventListChanged(0);
        tagViewsChanged();
    }

    // ---- moment pages of the own library ----

    /** Called (startTime, -5, 6): the moments at offsets -5..5 around startTime; their changes post sp 15. */
    @Implementation
    protected static boolean reserveMomentsForGridView_deprecated(int startTime, int offset, int count) {
        st().moments.reserveGrid(startTime, offset, count);
        return true;
    }

    /** Called (startTime, offset); null when no moment is there. */
    @Implementation
    protected static SPPartialMoment getMomentForGridView_deprecated(int index, int revision) {
        return st().moments.gridMoment(index, revision);
    }

    @Implementation protected static int getEventCountInMoment_deprecated(int baseId) { return st().moments.eventCount(baseId); }

    @Implementation
    protected static MemEvent getEventInMoment_deprecated(int baseId, int eventIndexInMoment) {
        return st().moments.event(baseId, eventIndexInMoment);
    }

    /** Called (startTime, reserveFrom, reserveTo, keepFrom, keepTo): all held, readable at once; changes post sp 13. */
    @Implementation
    protected static boolean reserveEventsInMoment_deprecated(int momentIndex, int baseIndex, int maxTimelineIndex,
                                                              int readSize, int revision) {
        st().moments.reserveEvents(momentIndex);
        return true;
    }

    // ---- full-screen viewer paging ----

    /** Called (pageSize, focus); then (version, index) below. */
    @Implementation
    protected static void initializeDetailView_paginate(int version, MemEvent focusEvent) {
        SealionMedia.of(st().store).openDetail(version, focusEvent);
    }

    @Implementation protected static void deinitializeDetailView_paginate() { SealionMedia.of(st().store).closeDetail(); }

    @Implementation
    protected static int getEventCountForDetailView_paginate(int revision) {
        return SealionMedia.of(st().store).detailCount();
    }

    @Implementation
    protected static MemEvent peekEventForDetailView_paginate(int index, int size) {
        return SealionMedia.of(st().store).detailEvent(size, false);
    }

    @Implementation
    protected static MemEvent getEventForDetailView_paginate(int index, int type) {
        return SealionMedia.of(st().store).detailEvent(type, true);
    }

    /**
     * Called (tagId, fileType, pageSize, focus); tag id 0 = the file type's events. Posts 303 with
     * the focus event's index as "inserted" (the viewer moves there) and 304; a tag without events
     * posts nothing, as the viewer re-initialises on 0 events.
     */
    @Implementation
    protected static void initializeDetailViewByTag_paginate(long tagId, int fileType, int pageSize, MemEvent focus) {
        State s = st();
        s.tags.detail = s.tags.open(tagId, fileType, focus != null ? focus.getTime() : Integer.MAX_VALUE,
                focus != null ? focus.id : Integer.MAX_VALUE);
        if (!s.tags.detail.events.isEmpty()) postDetailByTag(s.tags.detail, s.tags.detail.aboveMissing(s.tags.detail.events,
                new ArrayList<MemEvent>()), 0);
    }

    private static void postDetailByTag(SealionTags.View v, int inserted, int removed) {
        SLLib.notifyDetailViewDataChanged(0, v.version, inserted, removed);
        SLLib.notifyDetailViewRefreshView(0, v.version);
    }

    @Implementation protected static void deinitializeDetailViewByTag_paginate() { st().tags.detail = null; }

    /** Called (state = version, ...) like the other readers: the open view's current list. */
    @Implementation
    protected static int getEventCountForDetailViewByTag_paginate(int state) {
        SealionTags.View v = st().tags.detail;
        return v != null ? v.events.size() : 0;
    }

    @Implementation
    protected static MemEvent peekEventForDetailViewByTag_paginate(int state, int index) {
        SealionTags.View v = st().tags.detail;
        return v != null ? v.get(index) : null;
    }

    @Implementation
    protected static MemEvent getEventForDetailViewByTag_paginate(int state, int index) {
        return peekEventForDetailViewByTag_paginate(state, index);
    }

    // ---- tags ----

    /** User tags, then the smart categories (SealionTags); posted only while the 302 gate is open. */
    @Implementation protected static void GetAllTagDetails() { SLLib.notifyTagDetailsLoaded(st().tags.details()); }
    @Implementation protected static void getAllTags() { SLLib.notifyGetAllTagsFinished(st().tags.tags()); }

    /** A blank name or one a tag has already is refused: the set posted (12) stays the same. */
    @Implementation
    protected static void addNewTag(String name) {
        st().tags.add(name);
        SLLib.notifyUpdateTagFinished(st().tags.tags());
    }

    @Implementation
    protected static void updateTag(long tagId, String name) {
        st().tags.rename(tagId, name);
        SLLib.notifyUpdateTagFinished(st().tags.tags());
    }

    @Implementation
    protected static void removeTag(long tagId) {
        List<MemEvent> changed = st().tags.remove(tagId);
        SLLib.notifyUpdateTagFinished(st().tags.tags());
        eventsRetagged(changed);
    }

    @Implementation
    protected static void tagEvents(int[] eventIds, long[] tagIds) {
        eventsRetagged(st().tags.tag(eventIds, tagIds));
        SLLib.onTagEventsOperationFinished();
    }

    @Implementation
    protected static void untagEvents(int[] eventIds, long[] tagIds) {
        eventsRetagged(st().tags.untag(eventIds, tagIds));
        SLLib.onTagEventsOperationFinished();
    }

    /** Each event with its new tags (13), then the tag views (27/31, 303/304) that show them. */
    private static void eventsRetagged(List<MemEvent> changed) {
        for (MemEvent e : changed) {
            SLLib.notifyEventUpdated(SealionTags.copy(e));
        }
        if (!changed.isEmpty()) tagViewsChanged();
    }

    @Implementation
    protected static void getAllEventsOfTag(long tagId) {
        SLLib.notifyGetAllEventsOfTagFinished(tagId, SealionTags.copies(st().tags.withTag(tagId, 0)));
    }

    @Implementation
    protected static void getAllEventsOfFileType(int fileType) {
        SLLib.notifyGetAllEventsOfFileTypeFinished(fileType, SealionTags.copies(st().tags.withTag(0, fileType)));
    }

    /**
     * Called (tagId, 4 columns, 32, pageSize, startTime, lastEventId): the tag's events, newest
     * first, at version 1. "Inserted" counts the events above the start event, so that the grid
     * scrolls back to the row it showed before (TagGridEventsListFragmentBase.onPause).
     */
    @Implementation
    protected static boolean initTagEventsSlider_paginate(long tagId, int columns, int rows, int pageSize, int startTime,
                                                          int lastEventId) {
        return openTagGrid(tagId, 0, startTime, lastEventId);
    }

    /** Called (fileType, 4, 32, pageSize): the file type's events from the newest. */
    @Implementation
    protected static boolean initTagEventsSliderWithFileType_paginate_default(int fileType, int columns, int rows,
                                                                              int pageSize) {
        return openTagGrid(0, fileType, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Implementation
    protected static boolean initTagEventsSliderWithFileType_paginate(int fileType, int columns, int rows, int pageSize,
                                                                      int startTime, int lastEventId) {
        return openTagGrid(0, fileType, startTime, lastEventId);
    }

    private static boolean openTagGrid(long tagId, int fileType, int startTime, int lastEventId) {
        SealionTags.View v = st().tags.open(tagId, fileType, startTime, lastEventId);
        st().tags.grid = v;
        SLLib.notifyMainTagGridSliderDataChanged(v.version, v.aboveMissing(v.events, new ArrayList<MemEvent>()), 0);
        SLLib.notifyMainTagGridSliderRefreshView(v.version);
        return true;
    }

    /** The open tag grid (27, 31) and viewer by tag (303, 304) post their new version if their list changed. */
    private static void tagViewsChanged() {
        SealionTags tags = st().tags;
        SealionTags.View grid = tags.grid, detail = tags.detail;
        int[] diff = grid != null ? tags.update(grid) : null;
        if (diff != null) {
            SLLib.notifyMainTagGridSliderDataChanged(grid.version, diff[0], diff[1]);
            SLLib.notifyMainTagGridSliderRefreshView(grid.version);
        }
        diff = detail != null ? tags.update(detail) : null;
        if (diff != null) postDetailByTag(detail, diff[0], diff[1]);
    }

    @Implementation protected static void deinitTagEventsSlider_paginate() { st().tags.grid = null; }

    /** Called (version): the number of events in the open grid (its rows of 4 are counted by the caller). */
    @Implementation
    protected static int getTagEventsCount_paginate(int version) {
        SealionTags.View v = st().tags.grid;
        return v != null ? v.events.size() : 0;
    }

    /** Called (version, index). */
    @Implementation
    protected static MemEvent getTagEvent_paginate(int version, int index) {
        SealionTags.View v = st().tags.grid;
        return v != null ? SealionMedia.copy(v.get(index)) : null; // a copy with the original as filename (SealionMedia)
    }

    // ---- social accounts: bind state kept by SealionSocial; the services can't be reached ----

    private static final int REFUSED = 2001;

    private static String uid() { return st().server.current().uid; }

    @Implementation
    protected static void getSnsInfo(SnsInfo snsInfo) {
        SnsInfo s = st().social.info(uid());
        snsInfo.facebook = s.facebook;
        snsInfo.instagram = s.instagram;
        snsInfo.dropbox = s.dropbox;
    }

    @Implementation
    protected static void refreshSnsInfo() {
        SLLib.notifyOnServerSnsInfo(st().server.signedIn(), st().social.info(uid()));
    }

    /** Back from a service's sign-in page (trunx://<service>?error=0): bound if that page was handed out. */
    @Implementation protected static void connectFacebook() { SLLib.notifyConnectFacebookResult(oauthReturn("facebook"), true, ""); }
    @Implementation protected static void connectInstagram() { SLLib.notifyConnectInstagramResult(oauthReturn("instagram"), true); }
    @Implementation protected static void connectDropbox() { SLLib.notifyConnectDropboxResult(oauthReturn("dropbox"), true); }

    private static int oauthReturn(String service) {
        int code = st().social.completeOAuth(uid(), service) ? 0 : REFUSED;
        st().log.log("sns: " + service + " sign-in page returned, code " + code);
        return code;
    }

    /** Binds only with a Facebook token the sign-in stand-in accepts (setSignInToken(1, ..)); false unbinds. */
    @Implementation
    protected static void ConnectFacebook(boolean isConnect, String userId, String accessTokenWithDsc,
                                          long expirationDate) {
        boolean accepted = !isConnect
                || st().server.signInTokens.containsKey(TrunxAccount.ACCOUNT_SOURCE_FACEBOOK + ":" + accessTokenWithDsc);
        SLLib.notifyConnectFacebookResult(bind("facebook", isConnect, accepted), isConnect, "");
    }

    @Implementation
    protected static void ConnectInstagram(boolean isConnect) {
        SLLib.notifyConnectInstagramResult(isConnect ? oauthReturn("instagram") : bind("instagram", false, true), isConnect);
    }

    @Implementation
    protected static void ConnectDropbox(boolean isConnect) {
        SLLib.notifyConnectDropboxResult(isConnect ? oauthReturn("dropbox") : bind("dropbox", false, true), isConnect);
    }

    private static int bind(String service, boolean bound, boolean accepted) {
        int code = accepted && st().social.setBound(uid(), service, bound) ? 0 : REFUSED;
        st().log.log("sns: " + service + (bound ? " bind" : " unbind") + ", code " + code);
        return code;
    }

    /** The service's sign-in page, redirecting to trunx://<service>; "" signed out. */
    @Implementation protected static String getFacebookOauthUrl() { return st().social.oauthUrl(uid(), "facebook"); }
    @Implementation protected static String getInstagramOauthUrl() { return st().social.oauthUrl(uid(), "instagram"); }
    @Implementation protected static String getDropboxOauthUrl() { return st().social.oauthUrl(uid(), "dropbox"); }

    @Implementation
    protected static void GetCodeForDesktopUploader() {
        String code = st().social.uploaderCode(uid());
        st().log.log("desktop uploader code " + (code.isEmpty() ? "refused" : "issued"));
        SLLib.onGetCodeForDesktopUploader(code);
    }

    // ---- quota, purchase, invitation, push ----

    @Implementation
    protected static void GetProductListFromGooglePlayServer() {
        SLLib.onGetProductListFromGooglePlayServer(SealionPlans.productList());
    }

    /** Called (token, sku, orderId). */
    @Implementation
    protected static void VerifySubscriptionFromGooglePlayServer(String productId, String purchaseData, String signature) {
        int code = st().plans.verify(st().server.current().uid, productId, purchaseData, signature);
        String msg;
        switch (code) {
            case 0: case 3302: msg = "success"; break;
            case -1: msg = "Google Play can't be reached"; break;
            default: msg = "No such purchase of this account";
        }
        SLLib.onVerifySubscriptionFromServer(code, msg);
    }

    @Implementation
    protected static void GetInvitationUrlToIncreaseQuota() {
        SealionServer s = st().server;
        boolean ok = s.signedIn();
        SLLib.notifyGetInvitationUrlToIncreaseQuota(ok ? 0 : FAILED, ok ? SealionPlans.invitationUrl(s.current().invitationCode) : "");
    }

    @Implementation
    protected static void LinkInvitationCode(String code) {
        int result = st().server.linkInviter(code);
        String msg = result == 3007 ? "Invalid invitation code" : result == 3008 ? "An invitation code was redeemed already" : "";
        SLLib.onLinkInvitaionCode(code, result, msg);
    }

    @Implementation protected static String getInvitationUrl(String code) { return SealionPlans.invitationUrl(code); }

    /** Called (token, senderId): the server keeps the token for the signed-in account (SealionLink). */
    @Implementation
    protected static void RegisterGCMToken(String token, String deviceId) {
        boolean kept = SealionLink.get().register(st().server.current().uid, token);
        SLLib.notifyRegisterGCMTokenResult(kept, kept);
    }

    @Implementation
    protected static void UnregisterGCMToken(String token) {
        SLLib.notifyUnregisterGCMTokenResult(true, SealionLink.get().unregister(token));
    }

    // ---- shared albums: kept on this machine by SealionRooms, results on SharepixHandler ----

    private static String me() { return st().server.current().uid; }

    @Implementation protected static void initializeSharedPix() { SealionRooms.get(); }

    @Implementation
    protected static boolean downloadRoomListFromServer() {
        SLLib.notifyRoomListDownloaded(true);
        SLLib.notifyRoomListChanged();
        return true;
    }

    @Implementation protected static int getRoomCount() { return SealionRooms.get().list(me()).size(); }

    /** Called (start, end, bufferStart, bufferEnd, filter ""): every row is at hand at once. */
    @Implementation
    protected static boolean reserveRooms(int baseID, int version, int index, int readSize, String brief) {
        return true;
    }

    /** Called with the row index. */
    @Implementation
    protected static SPRoom getRoom(int revision) {
        SealionRooms rooms = SealionRooms.get();
        java.util.List<SealionRooms.Room> list = rooms.list(me());
        return revision >= 0 && revision < list.size() ? rooms.view(list.get(revision), me()) : null;
    }

    @Implementation
    protected static void createRoom(String brief) {
        if (!st().server.signedIn()) {
            SLLib.notifyDBCreateRoom(false, null);
            return;
        }
        SealionRooms rooms = SealionRooms.get();
        SPRoom room = rooms.view(rooms.create(me(), st().server.current().realName, brief), me());
        SLLib.notifyDBCreateRoom(true, room);
        SLLib.notifyServerCreatedRoom(0, room);
        SLLib.notifyRoomListChanged();
    }

    /** Rooms are created on the server by createRoom. */
    @Implementation protected static boolean createRoomOnServer(int baseID) { return false; }

    @Implementation
    protected static boolean getRoomDetail(int baseID) {
        SealionRooms rooms = SealionRooms.get();
        net.bradetec.model.SPRoomDetail detail = rooms.detail(me(), baseID);
        SLLib.notifyRoomDetailUpdated(detail != null, baseID, detail);
        for (net.bradetec.model.SPMember m : detail != null ? detail.getMembers() : new net.bradetec.model.SPMember[0]) {
            if (!m.getAvatarPath().isEmpty()) SLLib.notifyMemberAvatarDownloaded(m.getId(), baseID, m.getAvatarPath());
        }
        return true;
    }

    @Implementation protected static boolean refreshRoomDetail(int roomId) { return getRoomDetail(roomId); }

    /** The owner leaving deletes the album for all its members. */
    @Implementation
    protected static boolean leaveRoom(int baseID) {
        SLLib.notifyQuitRoom(baseID, SealionRooms.get().leave(me(), baseID));
        SLLib.notifyRoomListChanged();
        return true;
    }

    @Implementation
    protected static boolean kickoutMember(int roomId, int memberId) {
        int result = SealionRooms.get().kick(me(), roomId, String.valueOf(memberId));
        SLLib.notifyKickoutMember(memberId, result, roomId);
        if (result == 0) roomChanged(roomId);
        return true;
    }

    @Implementation protected static boolean kickoutFromRoom(int roomId) { return false; }
    @Implementation protected static boolean lockRoom(int baseID) { return lock(baseID, true); }
    @Implementation protected static boolean unlockRoom(int baseID) { return lock(baseID, false); }

    private static boolean lock(int roomId, boolean locked) {
        int result = SealionRooms.get().setLocked(me(), roomId, locked);
        SLLib.notifyLockRoom(roomId, result, locked);
        if (result == 0) roomChanged(roomId);
        return true;
    }

    /** Called with the album's invitation code. */
    @Implementation
    protected static boolean joinRoom(String roomId) {
        int result = st().server.signedIn() ? SealionRooms.get().join(me(), st().server.current().realName, roomId)
                : SealionRooms.NOT_ALLOWED;
        SLLib.notifyJoinRoom(result);
        if (result == 0) SLLib.notifyRoomListChanged();
        return true;
    }

    /** Owner's name and album name, then the cover "downloaded" to a file of its own (the receiver deletes it). */
    @Implementation
    protected static void getSharedPixSummary(String code) {
        SealionRooms rooms = SealionRooms.get();
        SealionRooms.Room room = rooms.byCode(code);
        SLLib.onSharedPixRoomSummaryReady(room != null ? room.members.get(room.owner) : "", room != null ? room.name : "");
        MemEvent cover = room != null && !room.events.isEmpty() ? room.events.get(0) : null;
        File from = cover != null ? new File(cover.getThumbnailPath()) : null;
        if (from != null && from.isFile()) {
            MemMedia media = SealionMedia.copy(cover.getThumbMedia());
            File to = new File(st().app.getCacheDir(), "summary-" + room.code + ".jpg");
            if (SealionServer.copy(from, to)) {
                media.filename = to.getPath();
                SLLib.notifyDownloadMediaFile(media);
            }
        }
    }

    /** What changed in the album since this device last looked: row, open timeline, grid and viewer. */
    @Implementation
    protected static boolean downloadEventFromServer_refactor(int eventIndex) {
        java.util.List<SealionRooms.Room> list = SealionRooms.get().list(me());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == eventIndex) SLLib.notifyRoomListItemChanged(i);
        }
        boolean changed = postRoomTimeline(eventIndex);
        if (SealionRooms.get().timelineOpen(eventIndex)) {
            SLLib.notifyEventDeltaDownloaded(SealionRooms.get().version(eventIndex), true);
        }
        if (changed) {
            SLLib.notifyMomentListChanged(eventIndex);
            SLLib.notifyEventListChanged(SealionRooms.get().version(eventIndex));
        }
        return true;
    }

    /** After a change on this device: the lists, the open timeline (sp 18, 22), grid (sp 15, 13) and viewer (sp 17). */
    private static void roomChanged(int roomId) {
        SLLib.notifyRoomListChanged();
        postRoomTimeline(roomId);
        SLLib.notifyMomentListChanged(roomId);
        SLLib.notifyMomentGridEventListChanged(roomId);
        SLLib.notifyEventListChanged(SealionRooms.get().version(roomId));
    }

    private static boolean postRoomTimeline(int roomId) {
        SealionRooms rooms = SealionRooms.get();
        int[][] diff = rooms.refreshTimeline(roomId);
        if (diff == null) return false;
        SLLib.notifyTimelineSliderDataChanged(roomId, rooms.version(roomId), diff[0], diff[1]);
        SLLib.notifyTimelineSliderRefreshView(roomId, rooms.version(roomId));
        return true;
    }

    /** My events in the album; arg1 of sp 14 is the room id. */
    @Implementation
    protected static boolean getMyOwnEvents(int baseID) {
        SLLib.notifyGetMyOwnEvents(baseID, SealionRooms.get().eventsBy(me(), baseID));
        return true;
    }

    @Implementation
    protected static boolean addEventsIntoRoom(int roomId, ArrayList<MemEvent> list) {
        if (!SealionRooms.get().add(me(), roomId, list)) return false;
        roomChanged(roomId);
        return true;
    }

    @Implementation
    protected static boolean removeEventsFromRoom(int roomId, ArrayList<MemEvent> list) {
        if (!SealionRooms.get().remove(me(), roomId, list)) return false;
        roomChanged(roomId);
        return true;
    }

    /** Copies album events into my own library (SealionStore), as events of this device. */
    @Implementation
    protected static boolean importEventsToTimeline(int roomId, ArrayList<MemEvent> list) {
        if (SealionRooms.get().room(roomId) == null) return false;
        boolean added = false;
        for (MemEvent e : list) {
            MemEvent shared = SealionRooms.get().event(roomId, e.getTime(), e.getHash(), 0);
            if (shared != null) added |= st().store.add(SealionRooms.copy(shared));
        }
        if (added) eventsChanged();
        return true;
    }

    /** A link to a page of the events on the local server (SealionMedia); null when it cannot be made. */
    @Implementation
    protected static void requestShareLink(ArrayList<MemEvent> list) {
        SLLib.onRequestShareLink(SealionMedia.of(st().store).shareLink(list), 0);
    }

    /** Called (roomId, pageSize 12, cushion 5, capacity 100): every moment counts as inserted. */
    @Implementation
    protected static void initializeTimeline_refactor(int eventIndex, int maxTimelineIndex, int version, int revision) {
        SealionRooms.get().openTimeline(eventIndex);
        postRoomTimeline(eventIndex);
    }

    @Implementation
    protected static boolean deinitializeTimeline_refactor(int version) {
        SealionRooms.get().closeTimeline(version);
        return true;
    }

    /** Called (roomId, version). */
    @Implementation
    protected static int getMomentCountForTimeline_refactor(int version, int eventIndex) {
        return SealionRooms.get().momentCount(version);
    }

    /** Called (roomId, index, version): the events the row holds. */
    @Implementation
    protected static int getMomentSizeForTimelineCellHeight_refactor(int momentIndex, int eventIndex, int version) {
        SPPartialMoment m = SealionRooms.get().timelineMoment(momentIndex, eventIndex);
        return m == null ? 0 : m.getEventSize();
    }

    /** Called (roomId, version, index). */
    @Implementation
    protected static SPPartialMoment getMomentForTimeline_refactor(int momentIndex, int eventIndex, int revision) {
        return SealionRooms.get().timelineMoment(momentIndex, revision);
    }

    /** Called (roomId, startTime, -5, 6): the moments are read straight from the album. */
    @Implementation
    protected static boolean reserveMomentsForGridView(int eventIndex, int version, int readSize, int status) {
        return SealionRooms.get().room(eventIndex) != null;
    }

    /** Called (roomId, startTime, offset, status): status 2 = present. */
    @Implementation
    protected static SPPartialMoment getMomentForGridView(int eventIndex, int count, int revision, Integer status) {
        SPPartialMoment m = SealionRooms.get().gridMoment(eventIndex, count, revision);
        setStatus(status, m != null ? 2 : 0);
        return m;
    }

    /**
     * Writes a status into the caller's own Integer (SLLib's wrappers pass a new Integer(0)), as JNI would; never
     * into a shared cached one (Integer.valueOf, autoboxing), which would change that number for the whole JVM.
     */
    private static void setStatus(Integer status, int value) {
        if (status == Integer.valueOf(status.intValue())) return;
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            java.lang.reflect.Field f = unsafeClass.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object unsafe = f.get(null);
            Object offset = unsafeClass.getMethod("objectFieldOffset", java.lang.reflect.Field.class)
                    .invoke(unsafe, Integer.class.getDeclaredField("value"));
            unsafeClass.getMethod("putInt", Object.class, long.class, int.class).invoke(unsafe, status, offset, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Called (roomId, startTime). */
    @Implementation
    protected static int getEventCountInMoment(int momentIndex, int revision) {
        return SealionRooms.get().momentEvents(momentIndex, revision).size();
    }

    /** Called (roomId, startTime, index). */
    @Implementation
    protected static MemEvent getEventInMoment(int monthIndex, int eventIndex, int revision) {
        java.util.List<MemEvent> events = SealionRooms.get().momentEvents(monthIndex, eventIndex);
        return revision >= 0 && revision < events.size() ? SealionMedia.copy(events.get(revision)) : null;
    }

    /** Called (roomId, startTime, start, count, offset, offsetCount): read straight from the album. */
    @Implementation
    protected static boolean reserveEventsInMoment(int version, int momentIndex, int baseIndex, int maxTimelineIndex,
                                                   int readSize, int revision) {
        return true;
    }

    /** Called (roomId, time, hash, -5, 6). */
    @Implementation
    protected static boolean reserveEvents(int version, int baseIndex, byte[] readPointer, int readSize, int revision) {
        return SealionRooms.get().room(version) != null;
    }

    /** Called (roomId, time, hash, offset, status): status 2 = present. */
    @Implementation
    protected static MemEvent getEvent(int eventIndex, int readSize, byte[] readPointer, int revision, Integer status) {
        MemEvent e = SealionMedia.copy(SealionRooms.get().event(eventIndex, readSize, readPointer, revision));
        setStatus(status, e != null ? 2 : 0);
        return e;
    }

    // ---- media download/upload: own events from the library's files, albums' from the album server's (SealionMedia) ----

    /** Called (time, hash, longer, shorter, longer, shorter); 0 sides ask for the original. */
    @Implementation
    protected static boolean downloadMajorImage(int eventIndex, byte[] readPointer, int width, int height, int revision,
                                                int majorRatio) {
        return SealionMedia.of(st().store).download(0, eventIndex, readPointer, 1, width, height);
    }

    @Implementation
    protected static boolean downloadMajorImage(int roomId, int eventIndex, byte[] readPointer, int width, int height,
                                                int revision, int majorRatio) {
        return SealionMedia.of(st().store).download(roomId, eventIndex, readPointer, 1, width, height);
    }

    @Implementation
    protected static boolean downloadMajorVideo(int eventIndex, byte[] readPointer) {
        return SealionMedia.of(st().store).download(0, eventIndex, readPointer, 1, 0, 0);
    }

    @Implementation
    protected static boolean downloadMajorVideo(int roomId, int eventIndex, byte[] readPointer) {
        return SealionMedia.of(st().store).download(roomId, eventIndex, readPointer, 1, 0, 0);
    }

    @Implementation
    protected static boolean downloadVoice(int eventIndex, byte[] readPointer) {
        return SealionMedia.of(st().store).download(0, eventIndex, readPointer, 0, 0, 0);
    }

    @Implementation
    protected static boolean downloadVoice(int roomId, int eventIndex, byte[] readPointer) {
        return SealionMedia.of(st().store).download(roomId, eventIndex, readPointer, 0, 0, 0);
    }

    @Implementation
    protected static boolean downloadThumbnail(int eventIndex, byte[] readPointer) {
        return SealionMedia.of(st().store).download(0, eventIndex, readPointer, 3, 0, 0);
    }

    @Implementation
    protected static boolean downloadThumbnail(int roomId, int eventIndex, byte[] readPointer) {
        return false;
    }

    @Implementation protected static void getMediasOfEvent(MemEvent e) { SealionMedia.of(st().store).sendMedias(e, false); }
    @Implementation protected static void getThumbnailsOfEvent(MemEvent e) { SealionMedia.of(st().store).sendMedias(e, true); }
    @Implementation protected static void cancelDownload(MemEvent e) { SealionMedia.of(st().store).cancel(e); }

    // ---- uploads and the clean-up of uploaded originals (SealionUploads) ----

    /** Start/test hook: the stand-in's upload run over the library's events not yet uploaded; tests join its thread. */
    public static Thread uploadLibrary() {
        State s = st();
        return SealionUploads.of(s.store).uploadAll(s.server.signedIn(), s.config.optInt("only_wifi_sync", 1) > 0,
                new File(s.app.getFilesDir(), "uploads"), () -> {
                    eventsChanged();
                    SealionMedia.of(s.store).detailChanged(); // the open viewer (303, 304)
                });
    }

    @Implementation
    protected static void setUploadProgressEnabled(boolean enabled) {
        SealionUploads.of(st().store).setProgressEnabled(enabled);
    }

    /** Called (200, offset): a page of the uploaded originals still on the phone (41); an empty one ends the scan. */
    @Implementation
    protected static void getUploadedMediaOriginalNames(int threshold, int current) {
        SealionUploads.of(st().store).postPage(threshold, current);
    }

    @Implementation
    protected static void removeUploadedMediaOriginalNames(ArrayList<String> list) {
        SealionUploads.of(st().store).forget(list);
    }
}

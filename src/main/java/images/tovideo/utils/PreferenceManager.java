/*
 * Wraps one private SharedPreferences file in static getters and setters grouped by key. Many
 * public methods are aliases that forward to a single key, so a write through one alias is seen by
 * every reader of that key. init must run before any method that reads or writes a key, because
 * they all go through the static prefs field. Frame sizes are not stored: they are computed from
 * the system display metrics on each call.
 */
package images.tovideo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;

/**
 * App-wide settings and counters in one SharedPreferences file. The Context is set once at
 * process start (images.tovideo.App); every getter has a usable default. Several screens name
 * the same value differently; those names share one key.
 */
public class PreferenceManager {
    private static final String PREFS_NAME = "video_maker_prefs";
    private static final String ORIENTATION = "orientation";
    private static final String VERSION_CODE = "version_code";
    private static final String ACTION_BAR_HEIGHT = "action_bar_height";
    private static final String SELECTION_COUNTER = "selection_counter";
    private static final String SELECTION_INDEX = "selection_index";
    private static final String FRAME_COUNT = "frame_count";
    private static final String MUSIC = "music";
    private static final String MEDIA_ID = "media_id";
    private static final String SELECTION_FLAG = "selection_flag";
    private static final String IMPORT_PANEL_STATE = "import_panel_state";
    private static final String CLICK_COUNT = "click_count";
    private static final String RATE_COUNT = "rate_count";
    private static final String SHARE_COUNT = "share_count";
    private static final String BACKGROUND_COLOR = "background_color";
    private static final String FACEBOOK_USER_NAME = "facebook_user_name";
    private static final String INSTAGRAM_USER_NAME = "instagram_user_name";
    private static final String DROPBOX_USER_NAME = "dropbox_user_name";
    private static final String DROPBOX_ACCESS_TOKEN = "dropbox_access_token";
    private static final String DROPBOX_LOGGED_IN = "dropbox_logged_in";

    /**
     * This is null until init runs. Any accessor that touches a key throws NullPointerException
     * before then.
     */
    private static SharedPreferences prefs;

    public static void init(Context context) {
        // Going through the application context lets any Context, such as an Activity, be passed
        // in. Only the returned SharedPreferences is kept.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    private static void putInt(String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background. A
        // getter called right after sees the new value, but the disk write may not have finished.
        prefs.edit().putInt(key, value).apply();
    }

    private static String getString(String key) {
        // A missing key reads as the empty string, which is how the user-name getters below report
        // that no one is signed out of that service.
        return prefs.getString(key, "");
    }

    private static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    // Video orientation: "square", "portrait" or "landscape".
    public static String getOrientation() {
        // Any stored string is returned as it is. Only an unset key falls back to square.
        return prefs.getString(ORIENTATION, "square");
    }

    public static String getVideoOrientation() {
        return getOrientation();
    }

    public static String getVideoRatio() {
        return getOrientation();
    }

    public static void setOrientation(String orientation) {
        putString(ORIENTATION, orientation);
    }

    // Frame sizes in px, from the screen: the square is the short side; portrait is short x long,
    // landscape long x short. Kept even, as the video encoder needs.
    public static int getSquareSize() {
        return getShortSide();
    }

    public static int getSquareFrameSize() {
        return getShortSide();
    }

    public static int getShortSide() {
        // The metrics come from the system resources, so no Context is needed and the result is
        // the same whichever screen asks.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // & ~1 clears the lowest bit, which rounds an odd length down: 1081 becomes 1080, and 1080
        // stays 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels) & ~1;
    }

    public static int getShortFrameSide() {
        return getShortSide();
    }

    public static int getPortraitWidth() {
        return getShortSide();
    }

    public static int getLongSide() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // The longer side gets the same even rounding. A 1080x2341 display gives 2340 here and
        // 1080 from getShortSide, so portrait is 1080x2340.
        return Math.max(metrics.widthPixels, metrics.heightPixels) & ~1;
    }

    public static int getLongFrameSide() {
        return getLongSide();
    }

    public static int getPortraitHeight() {
        return getLongSide();
    }

    public static int getVersionCode() {
        return getInt(VERSION_CODE, 0);
    }

    public static void setVersionCode(int versionCode) {
        putInt(VERSION_CODE, versionCode);
    }

    public static int getActionBarHeight() {
        return getInt(ACTION_BAR_HEIGHT, 0);
    }

    public static int getActionBarSize() {
        return getActionBarHeight();
    }

    /**
     * This is package-private, so only code in this package, such as ActionBarUtils, can write the
     * action-bar height.
     */
    static void setActionBarHeight(int height) {
        putInt(ACTION_BAR_HEIGHT, height);
    }

    // Pick order of photos in the album grids; reset on the home screens.
    public static int getSelectionCounter() {
        return getInt(SELECTION_COUNTER, 0);
    }

    public static void setSelectionCounter(int counter) {
        putInt(SELECTION_COUNTER, counter);
    }

    public static void setCounter(int counter) {
        setSelectionCounter(counter);
    }

    /**
     * This writes the selection counter key, the same value that setSelectionCounter and
     * setCounter store.
     */
    public static void setSelectedTheme(int counter) {
        setSelectionCounter(counter);
    }

    public static void setSelectionIndex(int index) {
        putInt(SELECTION_INDEX, index);
    }

    public static void setIndex(int index) {
        setSelectionIndex(index);
    }

    /**
     * This writes the selection index key, the same value that setSelectionIndex and setIndex
     * store.
     */
    public static void setSelectedMusic(int index) {
        setSelectionIndex(index);
    }

    public static int getFrameCount() {
        return getInt(FRAME_COUNT, 0);
    }

    public static void setFrameCount(int count) {
        putInt(FRAME_COUNT, count);
    }

    /**
     * This writes the frame count key, as setFrameCount and setSelectedFrame also do.
     */
    public static void setPosition(int count) {
        setFrameCount(count);
    }

    public static void setSelectedFrame(int count) {
        setFrameCount(count);
    }

    public static boolean hasMusic() {
        return prefs.getBoolean(MUSIC, false);
    }

    public static void setMusicEnabled(boolean enabled) {
        prefs.edit().putBoolean(MUSIC, enabled).apply();
    }

    /**
     * This writes the music flag read by hasMusic, as setMusicEnabled and setMusicChanged also do.
     */
    public static void setActive(boolean enabled) {
        setMusicEnabled(enabled);
    }

    public static void setMusicChanged(boolean enabled) {
        setMusicEnabled(enabled);
    }

    // Id of the next selected media item, kept across runs.
    public static int getNextMediaId() {
        return getInt(MEDIA_ID, 0);
    }

    public static void setNextMediaId(int id) {
        putInt(MEDIA_ID, id);
    }

    /**
     * getMediaCounter, getMediaIdCounter and their setters all use the single media id key.
     */
    public static int getMediaCounter() {
        return getNextMediaId();
    }

    public static void setMediaCounter(int id) {
        setNextMediaId(id);
    }

    public static int getMediaIdCounter() {
        return getNextMediaId();
    }

    public static void setMediaIdCounter(int id) {
        setNextMediaId(id);
    }

    public static int getSelectionFlag() {
        return getInt(SELECTION_FLAG, 0);
    }

    public static void setSelectionFlag(int flag) {
        putInt(SELECTION_FLAG, flag);
    }

    public static void setImportPanelState(int state) {
        putInt(IMPORT_PANEL_STATE, state);
    }

    public static int getClickCount() {
        return getInt(CLICK_COUNT, 0);
    }

    public static void setClickCount(int count) {
        putInt(CLICK_COUNT, count);
    }

    public static int getRateCount() {
        return getInt(RATE_COUNT, 0);
    }

    public static void setRateCount(int count) {
        putInt(RATE_COUNT, count);
    }

    public static int getShareCount() {
        return getInt(SHARE_COUNT, 0);
    }

    public static void setShareCount(int count) {
        putInt(SHARE_COUNT, count);
    }

    public static int getBackgroundColor() {
        // A colour that was never set reads as opaque black.
        return getInt(BACKGROUND_COLOR, Color.BLACK);
    }

    public static void setBackgroundColor(int color) {
        putInt(BACKGROUND_COLOR, color);
    }

    // An empty name means signed out.
    public static String getFacebookUserName() {
        return getString(FACEBOOK_USER_NAME);
    }

    public static void setFacebookUserName(String name) {
        putString(FACEBOOK_USER_NAME, name);
    }

    public static String getInstagramUserName() {
        return getString(INSTAGRAM_USER_NAME);
    }

    public static void setInstagramUserName(String name) {
        putString(INSTAGRAM_USER_NAME, name);
    }

    public static String getDropboxUserName() {
        return getString(DROPBOX_USER_NAME);
    }

    public static void setDropboxUserName(String name) {
        putString(DROPBOX_USER_NAME, name);
    }

    public static void setDropboxAccessToken(String token) {
        putString(DROPBOX_ACCESS_TOKEN, token);
    }

    /**
     * The result is never null here: getBoolean returns a primitive, which is then boxed.
     */
    public static Boolean isDropboxLoggedIn() {
        return prefs.getBoolean(DROPBOX_LOGGED_IN, false);
    }

    /**
     * loggedIn is unboxed for putBoolean, so passing null throws NullPointerException.
     */
    public static void setDropboxLoggedIn(Boolean loggedIn) {
        prefs.edit().putBoolean(DROPBOX_LOGGED_IN, loggedIn).apply();
    }
}

package images.tovideo.utils;

/**
 * Keeps the measured action-bar height (from ?android:attr/actionBarSize) in the preferences.
 */
public class ActionBarUtils {
    public static void setActionBarHeight(int height) {
        PreferenceManager.setActionBarHeight(height);
    }

    public static void setActionBarSize(int height) {
        setActionBarHeight(height);
    }
}

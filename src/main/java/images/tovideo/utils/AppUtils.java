/*
 * Static helpers and shared static state: a network check, display metric lookups and dp
 * conversion, selection limits, and public static fields for the current selection, edits, paths,
 * timing and progress. Every field is public, static and mutable, so all code that touches one
 * sees the same single copy. The lists start empty, and most other reference fields start null.
 */
package images.tovideo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import images.tovideo.data.MediaItem;
import images.tovideo.data.PackItem;
import images.tovideo.facebook.AlbumInfo;
import images.tovideo.selection.SelectedPhoto;

import top.images.editpack.EditInfo;

import java.util.ArrayList;

public class AppUtils {

    /**
     * Returns true when either the mobile or the Wi-Fi network is connected or still connecting.
     * Other network types are not checked, and a missing ConnectivityManager or any thrown
     * exception gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo mobileInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if ((mobileInfo != null && mobileInfo.isConnectedOrConnecting())
                        || (wifiInfo != null && wifiInfo.isConnectedOrConnecting())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // The cast truncates toward zero: at density 2.75, 5 dp gives 13.75, which returns 13. The
        // system display metrics are used, not those of any app Context.
        return (int) (dp * displayMetrics.density);
    }

    // A slideshow needs at least two photos.
    public static int getMinSelection() {
        return 2;
    }

    public static int getMaxSelection() {
        return 16;
    }

    // Extra list rows are ads, which exist only online.
    public static boolean shouldHideVideoDetails(Context context) {
        // This is true exactly when isNetworkAvailable is true, so details are hidden whenever
        // mobile or Wi-Fi is up.
        return isNetworkAvailable(context);
    }



    public static Bitmap backgroundBitmap = null;
    /**
     * Starts at -1, which lies outside any list index. filterIndex starts the same way.
     */
    public static int selectedIndex = -1;
    public static Bitmap previewBitmap = null;
    public static ArrayList<PackItem> packItems = new ArrayList<>();
    public static ArrayList<SelectedPhoto> clipItems = new ArrayList<>();
    public static ArrayList<MediaItem> templateItems = new ArrayList<>();
    /**
     * These start as the same list object as templateItems, so adding to either one shows in both.
     * Assigning a new list to one field later leaves the other unchanged. albumPacks and packItems
     * share a list in the same way.
     */
    public static ArrayList<MediaItem> selectedImages = templateItems;
    public static ArrayList<PackItem> albumPacks = packItems;
    public static String textValue = null;
    public static String titleText = null;
    public static String musicPath = null;
    public static boolean isReady=true;
    public static int counter = 0;

    public static String savedPath = null;

    public static String outputPath = null;

    public static ArrayList<Integer> selectedIds = new ArrayList<>();
    public static ArrayList<AlbumInfo> facebookItems = new ArrayList<>();
    public static ArrayList<String> pathList = new ArrayList<>();
    public static String currentLabel;
    // The one edit list, index-aligned with templateItems. It is reassigned, so it can have no
    // second name.
    public static ArrayList<EditInfo> editItems = new ArrayList<>();
    public static String framePath;
    public static String frameThumbPath;
    public static int filterIndex = -1;
    public static String selectedTheme;
    public static int currentMode;

    public static int progress;
    public static long recordTime;
    public static long startTime;
}

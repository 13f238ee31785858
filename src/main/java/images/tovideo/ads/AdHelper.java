package images.tovideo.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import images.tovideo.core.ProgressListener;
import images.tovideo.theme.ThemeType;
import images.tovideo.utils.PreferenceManager;
import top.app.moviemaker.weddingvideomaker.R;

/**
 * The ad stand-ins and the state of one slideshow session: the frame images picked for the
 * video (framePaths), the transition frames rendered from them (videoImages), the chosen
 * transition theme and the frame size.
 */
public class AdHelper {
    private static AdHelper instance;

    public static Interstitial interstitialAd;
    public static InterstitialAd shareInterstitial;
    public static InterstitialAd themeInterstitial;

    public static ArrayList<String> framePaths = new ArrayList<>();
    public static ArrayList<String> previewPaths = new ArrayList<>();
    public static ArrayList<String> savedFramePaths = previewPaths;
    public static ArrayList<String> themeImagePaths = new ArrayList<>();
    public static boolean busy;
    public static volatile boolean stopRequested;
    public static int width = PreferenceManager.getSquareSize();
    public static int height = width;

    public ArrayList<String> videoImages = new ArrayList<>();
    public ArrayList<String> selectedPaths = videoImages;
    public ArrayList<String> selectedItems = videoImages;
    public ThemeType theme = ThemeType.DEFAULT;
    public ThemeType selectedTheme = ThemeType.DEFAULT;
    private ProgressListener progressListener;

    /**
     * The screens' interstitial, called by some screens with Audience Network's calls and by
     * others with Mobile Ads' calls.
     */
    public static class Interstitial extends com.facebook.ads.InterstitialAd {
        private final InterstitialAd googleAd;

        Interstitial(Context context, String placementId) {
            super(context, placementId);
            googleAd = new InterstitialAd(context);
        }

        public boolean isLoaded() {
            return googleAd.isLoaded();
        }

        public void setAdListener(AdListener listener) {
            googleAd.setAdListener(listener);
        }

        public void loadAd(AdRequest request) {
            googleAd.loadAd(request);
        }
    }

    /**
     * Creates the interstitials and requests their first ads.
     */
    public static void init(Context context) {
        interstitialAd = new Interstitial(context, context.getString(R.string.fb_interstitial));
        interstitialAd.loadAd();
        interstitialAd.loadAd(new AdRequest.Builder().build());
        shareInterstitial = new InterstitialAd(context);
        shareInterstitial.loadAd(new AdRequest.Builder().build());
        themeInterstitial = new InterstitialAd(context);
        themeInterstitial.loadAd(new AdRequest.Builder().build());
    }

    public static void showInterstitialAd(Activity activity) {
        interstitialAd.show();
    }

    public static void showInterstitial(Activity activity) {
        showInterstitialAd(activity);
    }

    public static void show(Activity activity) {
        interstitialAd.googleAd.show();
    }

    public static void showShareInterstitial(Context context) {
        shareInterstitial.show();
    }

    public static void showThemeInterstitial(Context context) {
        themeInterstitial.show();
    }

    public static AdHelper getInstance() {
        if (instance == null) {
            instance = new AdHelper();
        }
        return instance;
    }

    public ArrayList<String> getPaths() {
        return framePaths;
    }

    public ArrayList<String> getImagePaths() {
        return framePaths;
    }

    public ArrayList<String> getSecondaryPaths() {
        return previewPaths;
    }

    public ArrayList<String> getThemeNames() {
        ArrayList<String> names = new ArrayList<>();
        for (ThemeType type : ThemeType.values()) {
            names.add(type.toString());
        }
        return names;
    }

    // The picked theme is the one the frames are drawn with.
    public void setSelectedTheme(String name) {
        selectedTheme = ThemeType.valueOf(name);
        theme = selectedTheme;
    }

    public String getSelectedTheme() {
        return theme.toString();
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * Starts a new rendering run: clears the rendered frames and the stop request and takes the
     * frame size of the chosen orientation. The picked images stay.
     */
    public void reset() {
        videoImages.clear();
        stopRequested = false;
        String orientation = PreferenceManager.getOrientation();
        if (orientation.equals("portrait")) {
            width = PreferenceManager.getShortSide();
            height = PreferenceManager.getLongSide();
        } else if (orientation.equals("landscape")) {
            width = PreferenceManager.getLongSide();
            height = PreferenceManager.getShortSide();
        } else {
            width = PreferenceManager.getSquareSize();
            height = width;
        }
    }
}

/*
 * Home screen of a video-making app. On start it keeps the screen on and asks for storage
 * permission, then stops until that permission is granted. With the permission it prepares the
 * ffmpeg binary, wires the toolbar, share, rate and side-menu views, records version and action
 * bar data, sets up the image loader and the main buttons, and clears leftover images and temp
 * folders. It then copies bundled music and theme assets to external storage in the background.
 * The create, creation and draft buttons all go through one shared interstitial ad: when an ad is
 * loaded it is shown, and the next screen opens only after it is dismissed. onResume rebuilds
 * appFolderPath and empties the shared lists and counters held in AppUtils and PreferenceManager.
 */
package images.tovideo.imagealbumselection;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;

import images.tovide.drawerview.BaseActivity;
import images.tovide.drawerview.DrawerMenu.MenuHeaderListener;
import images.tovideo.SaveAssetsToInternal;
import images.tovideo.activity.AlbumListActivity;
import images.tovideo.activity.DraftActivity;
import images.tovideo.activity.SettingsActivity;
import images.tovideo.ads.AdHelper;
import images.tovideo.schedular.SAlarmReceiver;
import images.tovideo.utils.ActionBarUtils;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import top.app.moviemaker.weddingvideomaker.R;
import top.videolib.libffmpeg.FfmpegListener;
import top.videolib.libffmpeg.FfmpegLoader;
import top.videolib.libffmpeg.FfmpegPaths;
import top.videolib.libffmpeg.exceptions.FfmpegException;

public class MainActivity extends BaseActivity implements MenuHeaderListener {
    /**
     * Set to this activity in onCreate before the permission check, and later passed to
     * SAlarmReceiver.scheduleAlarm.
     */
    static Context appContext = null;
    private ImageView menuButton;
    private ImageView rateUsView;
    private ImageView tellFriendView;
    private ImageView privacyView;
    ImageView createButton;
    Toolbar mainToolbar;
    ImageView myCreationButton;
    ImageView draftButton;
    ImageLoader imageLoader;
    View.OnClickListener createClickListener = new CreateButtonClickListener();
    /**
     * Absolute path of the app folder on external storage. It stays null until onResume or one of
     * the folder helpers builds it from the app_folder_name string. Each helper that reads it
     * builds it first if it is still null, so none of them depends on call order.
     */
    String appFolderPath = null;
    /**
     * True while the slide-out menu items are hidden. onClick flips it, and its value decides
     * which way the menu icon turns.
     */
    private boolean menuClosed = true;
    private NativeAd nativeAd;
    private FrameLayout rootLayout;


    /**
     * Turns the menu icon from 0 to the given angle around its centre over one second. fillAfter
     * keeps the end angle after the animation stops, so the icon stays turned while the menu is
     * open.
     */
    private void rotateMenuIcon(float degrees) {
        RotateAnimation rotate = new RotateAnimation(0, degrees,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(1000);
        rotate.setFillAfter(true);
        menuButton.startAnimation(rotate);
    }

    /*
        Installs music asset into the music folder
     */
    private void copyMusicAsset(String assetName, String targetFolder) {
        // Both streams start as null so that finally and catch can tell which ones were actually
        // opened.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getAssets().open("music/" + assetName);
            // The asset stream is opened even when the target already exists. A file of the same
            // name is never overwritten, so running the copy again only fills in missing tracks.
            File target = new File(targetFolder + "/" + assetName);
            if (!target.exists()) {
                // copy from assets into the music folder
                out = new FileOutputStream(targetFolder + "/" + assetName);
                byte[] buffer = new byte[1024];
                // read returns -1 at the end of the stream, and the count <= 0 test ends the loop
                // there. Each chunk holds at most 1024 bytes, so a 2500-byte asset is written as
                // 1024, 1024 and then 452 bytes.
                while (true) {
                    int count = in.read(buffer);
                    if (count <= 0) {
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            }
        } catch (IOException ignored) {
            // A partial copy is removed, or the exists test above would keep it for good.
            if (out != null) {
                new File(targetFolder + "/" + assetName).delete();
            }
        } finally {
            // The two streams are closed in separate try blocks. A failure while closing the
            // output stream still lets the input stream close.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Deletes depth first, removing children before their folder, because File.delete only removes
     * empty directories. It stops at the first child that cannot be deleted, returns false and
     * leaves the remaining entries in place. A path that does not exist is not a directory, so it
     * falls straight to delete, which returns false.
     */
    public static boolean deleteFileTree(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteFileTree(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Closing counterpart of rotateMenuIcon. It starts from 90 degrees so the icon turns back from
     * where the opening animation left it.
     */
    private void rotateMenuIconFrom90(float degrees) {
        RotateAnimation rotate = new RotateAnimation(90, degrees,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(1000);
        rotate.setFillAfter(true);
        menuButton.startAnimation(rotate);
    }

    /*
    Installs theme asset into the sdcard
 */
    private void copyThemeAsset(String assetName, String targetFolder) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getAssets().open("themes/" + assetName);
            // An existing theme file is kept unchanged. To replace the themes, the Themes folder
            // must be deleted first, which onCreate does when the app version changes.
            File target = new File(targetFolder + "/" + assetName);
            if (!target.exists()) {
                // copy from assets into theme folder
                out = new FileOutputStream(targetFolder + "/" + assetName);
                byte[] buffer = new byte[1024];
                while (true) {
                    int count = in.read(buffer);
                    if (count <= 0) {
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            }
        } catch (IOException ignored) {
            // A partial copy is removed, or the exists test above would keep it for good.
            if (out != null) {
                new File(targetFolder + "/" + assetName).delete();
            }
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Same recursive, stop-at-first-failure delete as deleteFileTree; here it is used for the
     * Themes folder.
     */
    public static boolean deleteThemeTree(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteThemeTree(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }


    /**
     * Requests a native ad. Only onAdLoaded does any work: it renders the ad with a black
     * background and light text and appends it to native_ad_container at full width and a fixed
     * height of 800 pixels. Load errors are ignored, so the container simply stays empty.
     */
    private void loadNativeAd() {
        // Instantiate a NativeAd object.
        nativeAd = new NativeAd(this, getResources().getString(R.string.fb_native_full));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                if (MainActivity.this == null) {
                    return;
                }

                NativeAdViewAttributes attrs = new NativeAdViewAttributes()
                        .setBackgroundColor(Color.BLACK)
                        .setTitleTextColor(Color.WHITE)
                        .setDescriptionTextColor(Color.LTGRAY)
                        .setButtonColor(Color.WHITE)
                        .setButtonTextColor(Color.BLACK);
                // render builds the complete ad view from the loaded ad and the colour attributes,
                // so no custom layout is needed.
                View adView = NativeAdView.render(MainActivity.this, nativeAd, attrs);

                LinearLayout nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);

                nativeAdContainer.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 800));
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        });

        // Request an ad
        nativeAd.loadAd();
    }

    /**
     * Wires the create, my-creation and draft buttons. Both ad-gated handlers below follow the
     * same rule: with an interstitial loaded, navigation waits for onInterstitialDismissed, which
     * also starts loading the next interstitial; otherwise the target screen opens at once.
     */
    private void setupMainButtons() {
        createButton = (ImageView) findViewById(R.id.ivBtnCreate);
        createButton.setOnClickListener(createClickListener);
        if (getIntent() != null) {
            // A caller can pass createmore=1 to go straight into album selection. A missing extra
            // reads as 0 and changes nothing.
            if (getIntent().getIntExtra("createmore", 0) == 1) {
                openAlbumList();
            }
        }
                /* configure home buttons */
        myCreationButton = (ImageView) findViewById(R.id.mycreation);
        myCreationButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                      if (AdHelper.interstitialAd.isAdLoaded()) {
                            AdHelper.showInterstitialAd(MainActivity.this);
                            AdHelper.interstitialAd.setAdListener(new AbstractAdListener() {
                                @Override
                                public void onInterstitialDismissed(Ad ad) {
                                    super.onInterstitialDismissed(ad);
                                    // Loading again here keeps an interstitial ready for the next
                                    // tap. The listener set above replaces any earlier listener on
                                    // the shared interstitial, so the most recently tapped button
                                    // decides where dismissal leads.
                                    AdHelper.interstitialAd.loadAd();
                                    Intent myCreationIntent = new Intent(MainActivity.this.getApplicationContext(), mycreation.class);
                                    startActivity(myCreationIntent);

                                }
                            });
                        } else {

                            Intent myCreationIntent = new Intent(MainActivity.this.getApplicationContext(), mycreation.class);
                            startActivity(myCreationIntent);
                        }
                    }
                }
        );

        draftButton = (ImageView) findViewById(R.id.ivdraft);
        draftButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               if (AdHelper.interstitialAd.isAdLoaded()) {

                                                   AdHelper.showInterstitialAd(MainActivity.this);
                                                   AdHelper.interstitialAd.setAdListener(new AbstractAdListener() {
                                                       @Override
                                                       public void onInterstitialDismissed(Ad ad) {

                                                           super.onInterstitialDismissed(ad);
                                                           AdHelper.interstitialAd.loadAd();

                                                           Intent draftIntent = new Intent(MainActivity.this.getApplicationContext(), DraftActivity.class);
                                                           startActivity(draftIntent);

                                                       }
                                                   });
                                               } else {

                                                   Intent draftIntent = new Intent(MainActivity.this.getApplicationContext(), DraftActivity.class);
                                                   startActivity(draftIntent);
                                               }
                                           }
                                       }
        );


    }

    /**
     * Copies every file listed under the music assets unless ensureMusicFolder reports the folder
     * as filled. The path is built here as well, in case no earlier call has set it.
     */
    private void copyMusicAssets() {
        if (!ensureMusicFolder()) {
            if (appFolderPath == null) {
                appFolderPath = (Environment.getExternalStorageDirectory()).getPath() + "/"
                        + getResources().getString(R.string.app_folder_name);
            }
            String musicFolder = appFolderPath + "/music";
            String[] assets = null;
            try {
                assets = this.getAssets().list("music");
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (String asset : assets) {
                copyMusicAsset(asset, musicFolder);
            }
        }
    }

    /**
     * Same pattern as copyMusicAssets for themes. It also makes sure a .nomedia marker exists so
     * Android's media scanner does not index the theme images in the gallery.
     */
    private void copyThemeAssets() {
        if (!ensureThemesFolder()) {
            if (appFolderPath == null) {
                appFolderPath = (Environment.getExternalStorageDirectory()).getPath() + "/"
                        + getResources().getString(R.string.app_folder_name);
            }
            String themesFolder = appFolderPath + "/Themes";
            File file = new File((new File(themesFolder)), ".nomedia");
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            String[] assets = null;
            try {
                assets = this.getAssets().list("themes");
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (String asset : assets) {
                copyThemeAsset(asset, themesFolder);
            }
        }
    }

    /**
     * Ensures that the music folder exists; returns true when it already holds two entries
     */
    private Boolean ensureMusicFolder() {
        if (appFolderPath == null) {
            appFolderPath = (Environment.getExternalStorageDirectory()).getPath() + "/"
                    + getResources().getString(R.string.app_folder_name);
        }
        File file = new File(appFolderPath + "/music");
        // A folder created here gets a .nomedia file and the method reports false, so the caller
        // copies the tracks in.
        if (!file.exists()) {
            file.mkdirs();
            try {
                new File(file, ".nomedia").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            // The listing counts the .nomedia marker too, so two entries means the marker plus one
            // other file. Any other count, such as 1 or 5, reports false and starts a copy that
            // skips files already present.
            if (file.list().length == 2) {
                return true;
            } else
                return false;

        }
    }

    /**
     * Themes counterpart of ensureMusicFolder. It reports the folder as filled as soon as it holds
     * any entry, the .nomedia marker included. Only a missing or empty folder leads to a copy.
     */
    private Boolean ensureThemesFolder() {
        if (appFolderPath == null) {
            appFolderPath = (Environment.getExternalStorageDirectory()).getPath() + "/"
                    + getResources().getString(R.string.app_folder_name);
        }
        File file = new File(appFolderPath + "/Themes");
        if (!file.exists()) {
            file.mkdirs();
            try {
                new File(file, ".nomedia").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            if (file.list().length > 0) {
                return true;
            } else
                return false;

        }
    }

    /**
     * Removes the QyzxcTmp folder under the app folder along with everything inside it. The result
     * of deleteFileTree is not checked.
     */
    private void deleteTempFolder() {
        File temp = new File(
                (Environment.getExternalStorageDirectory()).getPath() + "/"
                        + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp");
        deleteFileTree(temp);

    }

    /**
     * Removes the whole Themes folder. The next copyThemeAssets then finds no folder, recreates it
     * and copies every theme again.
     */
    private void deleteThemesFolder() {
        File themes = new File(
                (Environment.getExternalStorageDirectory()).getPath() + "/"
                        + getResources().getString(R.string.app_folder_name) + "/Themes");
        deleteThemeTree(themes);

    }

    /**
     * Deletes only the direct children of the temp folder at the root of external storage. The
     * final delete of the folder itself succeeds only if that left it empty. It runs at startup
     * and before every album selection from the create button.
     */
    private void clearTempDir() {
        File temp = new File((Environment.getExternalStorageDirectory()) + "/temp");
        if (temp.exists()) {
            File[] files = temp.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            temp.delete();
        }
    }

    /**
     * Deletes .jpg and .png files lying directly in the app folder. Subfolders such as music and
     * Themes are left alone, because only top-level names are checked.
     */
    private void deleteImageFiles() {
        File appFolder = new File((Environment.getExternalStorageDirectory()).getPath() + "/"
                + getResources().getString(R.string.app_folder_name));
        if (appFolder.exists()) {
            File[] files = appFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (name.endsWith(".jpg") || name.endsWith(".png")) {
                        file.delete();

                    }
                }
            }
        }

    }

    /**
     * Creates the app folder when it is missing; otherwise it deletes the .jpg files at its top
     * level. It runs first in StartupTask.
     */
    private void clearJpgFiles() {
        if (appFolderPath == null) {
            appFolderPath = (Environment.getExternalStorageDirectory()).getPath() + "/"
                    + getResources().getString(R.string.app_folder_name);
        }
        File file = new File(appFolderPath);
        if (!file.exists()) {
            file.mkdirs();
        } else {
            if (file.exists()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        String name = child.getName();
                        if (name.endsWith(".jpg")) {
                            child.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Configures the shared ImageLoader singleton: a weak memory cache, memory and disk caching by
     * default, RGB_565 bitmaps at 2 bytes per pixel instead of 4, and a 400 ms fade-in. The
     * singleton must be initialised this way before the library is asked to display images.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext()).memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(400)).build()).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * Asks the library loader to load the ffmpeg binary for this context. Its messages and
     * failures reach the log through FfmpegLogListener. A FfmpegException is passed on to
     * onCreate.
     */
    private void initFfmpeg() throws FfmpegException {
        FfmpegLoader.getInstance(this).loadBinary(new FfmpegLogListener());
    }

    /**
     * Runs the asset copies off the UI thread. doInBackground delegates to copyAssetsInBackground.
     * onPostExecute only forwards to the base implementation, so nothing on screen changes when
     * copying ends.
     */
    private class AssetCopyTask extends AsyncTask<Void, String, Boolean> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            return copyAssetsInBackground(unused);
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(final Boolean success) {
            finishAssetCopy(success);
        }

        /**
         * Music is copied before themes, and the SaveAssetsToInternal service is started last,
         * once both copies have finished on this background thread.
         */
        protected Boolean copyAssetsInBackground(Void... unused) {
            // deal with music assets
            copyMusicAssets();
            // copy theme assets
            copyThemeAssets();
            // the theme images that the gallery shows
            startService(new Intent(MainActivity.this, SaveAssetsToInternal.class));
            return null;
        }

        protected void finishAssetCopy(Boolean success) {
            super.onPostExecute(success);
        }
    }

    /**
     * Each of the three item listeners makes its slide stick. The TranslateAnimation has fillAfter
     * set to false, so at its end the view would snap back. Clearing the animation and setting
     * margins equal to the slide distance (here 125 right and 410 down) leaves the view where the
     * slide ended. All three listeners take their width and height from rateUsView.
     */
    private class ShareItemAnimListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            tellFriendView.clearAnimation();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rateUsView.getWidth(), rateUsView.getHeight());
            // Margins are raw pixels and must match the offsets of the matching TranslateAnimation
            // in animateMenuItems; change both together.
            params.setMargins(125, 410, 0, 0);
            tellFriendView.setLayoutParams(params);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

    private class PrivacyItemAnimListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            privacyView.clearAnimation();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rateUsView.getWidth(), rateUsView.getHeight());
            // Matches the 520-pixel drop of the privacy slide in animateMenuItems.
            params.setMargins(125, 520, 0, 0);
            privacyView.setLayoutParams(params);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

    private class RateItemAnimListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            rateUsView.clearAnimation();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rateUsView.getWidth(), rateUsView.getHeight());
            // Matches the 300-pixel drop of the rate slide, the first of the three.
            params.setMargins(125, 300, 0, 0);
            rateUsView.setLayoutParams(params);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

    /**
     * Click handler for the create button, gated by the interstitial in the same way as the other
     * buttons. Each path first clears the temp folder and then opens album selection.
     */
    class CreateButtonClickListener implements View.OnClickListener {


        @Override
        public void onClick(View view) {
            if (AdHelper.interstitialAd.isAdLoaded()) {
                AdHelper.showInterstitialAd(MainActivity.this);

                AdHelper.interstitialAd.setAdListener(new AbstractAdListener() {

                                             @Override
                                             public void onInterstitialDismissed(Ad ad) {
                                                 super.onInterstitialDismissed(ad);

                                                 AdHelper.interstitialAd.loadAd();
                                                 clearTempDir();
                                                 // For example, a button whose left edge is at x=200
                                                 // and whose width is 100 gives x=250, its horizontal
                                                 // centre, while y stays at the top edge. This point
                                                 // is passed to startAlbumList as the starting
                                                 // location.
                                                 int[] startingLocation = new int[2];
                                                 createButton.getLocationOnScreen(startingLocation);
                                                 startingLocation[0] += createButton.getWidth() / 2;
                                                 AlbumListActivity.startAlbumList(startingLocation, MainActivity.this, 0);
                                                 // Called right after starting the next screen, it
                                                 // suppresses the default window transition.
                                                 overridePendingTransition(0, 0);
                                             }
                                         }

                );
            } else {
                clearTempDir();
                int[] startingLocation = new int[2];
                createButton.getLocationOnScreen(startingLocation);
                startingLocation[0] += createButton.getWidth() / 2;
                AlbumListActivity.startAlbumList(startingLocation, MainActivity.this, 0);
                overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Only ffmpeg messages and failures are logged, both at error level under the tag "ffmpeg".
     * The start, finish and success callbacks do nothing.
     */
    class FfmpegLogListener implements FfmpegListener {

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onMessage(String message) {
            Log.e("ffmpeg", message);
        }

        @Override
        public void onFailure(String message) {
            Log.e("ffmpeg", message);
        }
    }

    /**
     * Opens settings for action_settings. It returns true for every item, so all toolbar menu
     * clicks count as handled.
     */
    class SettingsMenuItemListener implements Toolbar.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.action_settings) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
            return true;
        }
    }

    /**
     * Cleanup order: top-level jpg files, then jpg and png files, then QyzxcTmp, then the temp
     * folder, and finally the asset copy. onCreate calls run() directly, so the deletes happen on
     * the UI thread and only the copy moves to the background.
     */
    class StartupTask implements Runnable {
        public void run() {
            clearJpgFiles();
            deleteImageFiles();
            deleteTempFolder();
            clearTempDir();
            new AssetCopyTask().execute();
        }
    }

    /**
     * Used for the createmore extra. It passes the screen width and height as the starting
     * location instead of a button position.
     */
    void openAlbumList() {
        AlbumListActivity.startAlbumList(new int[]{AppUtils.getScreenWidth(), AppUtils.getScreenHeight()}, MainActivity.this, 0);
        overridePendingTransition(0, 0);
    }

    /**
     * Returns true when storage can be used now. Below API 23 permissions are granted at install
     * time. Otherwise it may request both storage permissions under code 201 and return false;
     * onCreate then skips its setup, and onRequestPermissionsResult handles the answer.
     */
    @TargetApi(value = Build.VERSION_CODES.M)
    boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //Android version is lesser than 6.0
            return true;
        } else {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, 201);
                return false;
            }
            return true;
        }
    }

    /**
     * Back sends the user to the launcher and finishes this activity, instead of returning to
     * whatever screen came before.
     */
    @Override
    public void onBackPressed() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        finish();
    }

    /**
     * The first tap turns the icon and slides the items out. The next tap turns the icon back and
     * restarts the activity with transitions suppressed. The items are never animated back: the
     * restart rebuilds the layout, which undoes the margins set by the item listeners.
     */
    public void onClick(View view) {
        if (view == menuButton) {
            if (menuClosed) {
                rotateMenuIcon(90);
                menuClosed = false;
                animateMenuItems();

            } else {
                menuClosed = true;
                rotateMenuIconFrom90(0);
                // doing refresh
                tellFriendView.clearAnimation();
                rateUsView.clearAnimation();
                privacyView.clearAnimation();

                Intent restartIntent = new Intent(MainActivity.this,
                        MainActivity.class);
                finish();
                overridePendingTransition(0, 0);
                startActivity(restartIntent);
                overridePendingTransition(0, 0);

            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keep-screen-on flag stays set for this activity's life; onDestroy clears it.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        setContentView(R.layout.activity_main_view);
        appContext = this;

        // The ad is requested before the permission check, so it loads even while storage access
        // is still pending.
        loadNativeAd();

        // Every view lookup and listener below depends on this branch. Without permission, fields
        // such as menuButton stay null and none of the setup or cleanup runs.
        if (checkStoragePermission()) {
            try {
                initFfmpeg();
                // chmod 755 makes the ffmpeg binary executable. waitFor blocks the UI thread until
                // chmod exits, and destroy then releases the process.
                String[] chmod = new String[]{"/system/bin/chmod", "755", FfmpegPaths.getFfmpegPath(this)};
                try {
                    Process process = new ProcessBuilder(chmod).start();
                    try {
                        process.waitFor();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    process.destroy();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FfmpegException e) {
                // Without ffmpeg no new video can be made, but the home screen still works.
                e.printStackTrace();
            }

            rateUsView = (ImageView) findViewById(R.id.llrateus);
            tellFriendView = (ImageView) findViewById(R.id.lltellafriend);
            privacyView = (ImageView) findViewById(R.id.llprivacy_policy);
            rootLayout = (FrameLayout) findViewById(R.id.linear_root);
            menuButton = (ImageView) findViewById(R.id.img_menu);

            mainToolbar = (Toolbar) findViewById(R.id.maintoolbar);
            mainToolbar.setOnMenuItemClickListener(new SettingsMenuItemListener());

            mainToolbar.inflateMenu(R.menu.select_album);

            rateUsView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + "top.app.moviemaker.weddingvideomaker")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

            tellFriendView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent sharingIntent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = "Create your Video Story By - https://play.google.com/store/apps/details?id=top.app.moviemaker.weddingvideomaker";
                    sharingIntent.putExtra(
                            android.content.Intent.EXTRA_SUBJECT,
                            "Video Maker App");
                    sharingIntent.putExtra(
                            android.content.Intent.EXTRA_TEXT,
                            shareBody);
                    sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(Intent.createChooser(
                            sharingIntent, "Share Application").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });

            privacyView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Toast.makeText(MainActivity.this, "Under Developing Comming Soon...Privacy Policy",Toast.LENGTH_SHORT).show();
                }
            });


            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Runs once for each installed version: when the stored code differs from the
                // installed one, it deletes the Themes folder (unless the stored code is 33),
                // saves the new code and schedules the alarm. Equal codes skip all of this.
                if (PreferenceManager.getVersionCode() != packageInfo.versionCode) {
                    //new update version.
                    if (PreferenceManager.getVersionCode() != 33) {
                        deleteThemesFolder();
                    }
                    PreferenceManager.setVersionCode(packageInfo.versionCode);
                    SAlarmReceiver alarm = new SAlarmReceiver();
                    alarm.scheduleAlarm(appContext);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Measured only while PreferenceManager reports 0. getDimensionPixelSize returns -1 if
            // the theme lacks actionBarSize. recycle must come after the read, because it hands
            // the TypedArray back for reuse.
            if (PreferenceManager.getActionBarHeight() == 0) {
                final TypedArray styledAttributes = MainActivity.this.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
                int actionBarSize = styledAttributes.getDimensionPixelSize(0, -1);
                ActionBarUtils.setActionBarHeight(actionBarSize);
                styledAttributes.recycle();
            }
            initImageLoader();
            setupMainButtons();
            // Runs after the image loader and buttons are ready, and synchronously on this thread,
            // as described in StartupTask.
            new StartupTask().run();
        }
    }

    /**
     * Slides the three items out at 0, 300 and 600 ms. Each slide lasts 500 ms and moves 125
     * pixels right and 300, 410 or 520 pixels down, so the items land 110 pixels apart. Each slide
     * starts before the previous one ends. Each item becomes visible just before its own slide
     * begins.
     */
    private void animateMenuItems() {

        rateUsView.setVisibility(View.VISIBLE);
        TranslateAnimation rateSlide = new TranslateAnimation(0, 125, 0, 300);
        rateSlide.setDuration(500);
        rateSlide.setFillAfter(false);
        rateSlide.setAnimationListener(new RateItemAnimListener());
        rateUsView.startAnimation(rateSlide);

        // Each delayed slide gets its own Handler bound to the UI thread's looper, so the views
        // are changed on the UI thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                tellFriendView.setVisibility(View.VISIBLE);
                TranslateAnimation shareSlide = new TranslateAnimation(0, 125, 0, 410);
                shareSlide.setDuration(500);
                shareSlide.setFillAfter(false);
                shareSlide.setAnimationListener(new ShareItemAnimListener());
                tellFriendView.startAnimation(shareSlide);

            }
        }, 300);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                privacyView.setVisibility(View.VISIBLE);
                TranslateAnimation privacySlide = new TranslateAnimation(0, 125, 0, 520);
                privacySlide.setDuration(500);
                privacySlide.setFillAfter(false);
                privacySlide.setAnimationListener(new PrivacyItemAnimListener());
                privacyView.startAnimation(privacySlide);

            }
        }, 600);

    }


    @Override
    protected void onDestroy() {
        // Undoes the keep-screen-on flag added in onCreate before the window goes away.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Closes the drawer inherited from BaseActivity from its start edge.
     */
    @Override
    public void onGlobalMenuHeaderClick(View v) {
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * For code 201 both permissions must be granted. On success a fresh MainActivity is started,
     * and its onCreate runs the full setup now that access is available; this instance is not
     * finished. Any other answer shows a toast.
     */
    @TargetApi(value = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 201: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(MainActivity.this, MainActivity.class));
                } else {
                    Toast.makeText(this, "Permission not granted...", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so the helpers always see the current external storage path.
        appFolderPath = (Environment.getExternalStorageDirectory()).getPath() + "/" + getResources().getString(R.string.app_folder_name);


        // Resets the shared state each time this screen comes to the front: the AppUtils counter,
        // six AppUtils lists, and PreferenceManager's counter, index, position and active flag.
        // The size checks before each clear do not change the result; an empty list stays empty
        // either way.
        AppUtils.counter = 0;
        if (AppUtils.packItems.size() > 0) {
            AppUtils.packItems.clear();
        }

        if (AppUtils.templateItems.size() > 0) {
            AppUtils.templateItems.clear();
        }

        if (AppUtils.editItems.size() > 0) {
            AppUtils.editItems.clear();
        }

        if (AppUtils.facebookItems.size() > 0) {
            AppUtils.facebookItems.clear();
        }
        if (AppUtils.clipItems.size() > 0) {
            AppUtils.clipItems.clear();
        }
        if (AppUtils.pathList.size() > 0) {
            AppUtils.pathList.clear();
        }
        PreferenceManager.setCounter(0);
        PreferenceManager.setIndex(0);
        PreferenceManager.setPosition(0);
        PreferenceManager.setActive(false);


    }
}

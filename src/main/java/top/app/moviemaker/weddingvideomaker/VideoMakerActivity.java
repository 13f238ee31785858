/*
 * Builds a slideshow video from the chosen images. It previews them as timed slides, with an
 * optional theme overlay and music track. On Save it composes each image with the overlay into
 * numbered JPEG frames, lists them in a concat file and runs ffmpeg to encode an MP4. Editing
 * panels for slide time, music, filter, theme and transition are swapped into the sub menu and
 * report back through setTimeline, playAudio, setPlayPosition, resetAudio and clearImageCache.
 * Preview refreshes and export both wait for ImageCreatorService.isFinished, polled every 100 ms
 * on the main handler. Much state is shared through static fields of AppUtils, PreferenceManager
 * and the AdHelper session, such as the selected images, filter index, theme frame path and
 * orientation.
 */
package top.app.moviemaker.weddingvideomaker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;

import images.tovideo.ImageCreatorService;
import images.tovideo.activity.AudioSelectActivity;
import images.tovideo.activity.SelectImageActivity;
import images.tovideo.activity.ThemeTabActivity;
import images.tovideo.activity.VideoViewActivity;
import images.tovideo.adapter.AudioAdapter;
import images.tovideo.adapter.EffectAdapter;
import images.tovideo.filter.BitmapFilter;
import images.tovideo.ads.AdHelper;
import images.tovideo.imagealbumselection.MainActivity;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;
import images.tovideo.view.CustomTextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import top.common.audio.AudioLoader;
import top.images.editpack.EditInfo;
import top.images.editpack.PhotoEditorActivity;
import top.images.editor.FilterPanel;
import top.images.editor.MusicPanel;
import top.images.editor.SlideTimePanel;
import top.images.editor.ThemePanel;
import top.videolib.libffmpeg.FfmpegBinary;
import top.videolib.libffmpeg.FfmpegProcess;

/**
 * Keeps preview, timing and audio state in package-visible fields that the inner listeners,
 * runnables and tasks read and write directly. The public static fields panelMode, editMenu,
 * subMenu, minimizeButton, previewImage and formatIndex can be reached without an instance, so
 * they hold the values of the most recently created screen.
 */
public class VideoMakerActivity extends AppCompatActivity implements Serializable {
    View.OnClickListener musicClick;
    ImageView playButton;
    View.OnClickListener playClick;
    ViewPager pager;
    Bitmap currentBitmap;
    /**
     * 1 while an editing panel fills the sub menu and 0 otherwise; onBackPressed and the minimize
     * button read it to decide whether Back closes a panel or leaves the screen.
     */
    public static int panelMode;
    public static LinearLayout editMenu;
    public static LinearLayout subMenu;
    public static ImageView minimizeButton;
    /**
     * Track length in ms as stored by the player's prepared listener; VideoEncodeTask subtracts
     * playPosition from this field itself before comparing it with the video length.
     */
    int duration;
    Context context;
    ImageLoader imageLoader;
    FrameLayout previewFrame;
    public static ImageView previewImage;
    ImageView previewTheme;
    /**
     * Holds the output folder first and then the full .mp4 path built in startRender;
     * finishRunnable hands it to the viewer and the media scan registers it.
     */
    String videoPath;
    /**
     * Both audio fields are null while no track is set; playAudio fills them and resetAudio clears
     * them, and the export reads audioPath as its second ffmpeg input.
     */
    String audioName = null;
    String audioPath = null;
    /**
     * Set only when the save dialog accepts a name; FrameComposer writes its frames here,
     * startRender places the orientation subfolder under it and deleteImages cleans it after
     * encoding.
     */
    String appDir;
    ProgressDialog loadingDialog;
    SeekBar seekBar;
    TextView timeLabel;
    Handler handler = new Handler();
    /**
     * Number of the next frame FrameComposer writes, starting at 1, so the first composed image is
     * frame_00001.jpg and frame_00000.jpg is free for the thumbnail copy.
     */
    int frameCounter = 1;
    /**
     * Count of session paths to compose, taken when a FrameComposer is built; the chain stops once
     * imageIndex reaches it.
     */
    int imageCount;
    int retryCount = 0;
    ProgressDialog saveDialog;
    MusicPanel musicPanel;
    boolean firstLaunch = true;
    /**
     * Folder the preview reads frame_%05d.jpg files from; startPreview and the FrameComposer
     * constructor both point it at the QyzxcTmp folder under the app folder.
     */
    String tempDir;
    boolean stopRequested = false;
    /**
     * Seconds each slide is shown; it sets the preview fade-out offset in ms and the ffmpeg input
     * rate 30 / secondsPerFrame.
     */
    float secondsPerFrame;
    /**
     * Preview length in seconds; startPreview turns it into the seek bar range in ms, e.g. 12.0
     * becomes 12000.
     */
    float totalSeconds;
    /**
     * Offset in ms into the track where preview music resumes and where exported audio begins, the
     * latter rounded down to whole seconds for -ss.
     */
    int playPosition;
    /**
     * True from startPreview until stopPreview; Back, Save, Play, minimize and onPause all branch
     * on it.
     */
    boolean previewPlaying = false;
    Timer playTimer;
    int progressStep;
    int unusedCounter = 0;
    /**
     * Index of the slide now animating, or -1 after stopPreview; the animation listener checks it
     * so a stopped preview neither preloads nor shows another slide.
     */
    int animIndex = -1;
    /**
     * Output and preview frame height in px, set by initPager from the saved orientation; it stays
     * 0 until then and for any orientation other than square, portrait or landscape.
     */
    int frameHeight = 0;
    EffectAdapter.EffectCallback panelListener;
    /**
     * Read from the instaidx extra in onCreate; 2 and 11 get their own timing, theme path or
     * output folder rules, every other value follows the saved orientation.
     */
    public static int formatIndex;
    ImageView frameImage;
    int frameWidth = 0;
    /**
     * The .video.txt concat list in the app folder; the save dialog deletes it before rendering
     * and ffmpeg reads it as the video input.
     */
    File listFile;
    /**
     * null when no track is set; any existing player is released before a new one is made, and
     * startRender releases it before export.
     */
    MediaPlayer player = null;
    Toolbar toolbar;
    View.OnClickListener backClick;
    View.OnClickListener nextClick;
    public View.OnClickListener minimizeClick;
    View.OnClickListener themeClick;
    View.OnClickListener timeClick;
    View.OnClickListener transitionClick;
    View.OnClickListener filterClick;
    private RequestManager glideManager;
    private float savedSeconds;
    private View timePanelView, musicPanelView, themePanelView, filterPanelView;
    /**
     * Index into session.selectedPaths of the image FrameComposer is loading or composing.
     */
    int imageIndex;
    /**
     * Time option handed to the slide time panel; onCreate sets 1 for format 2 and 0 otherwise,
     * and setTimeline stores whatever a caller passes.
     */
    int timeMode;
    Runnable saveWait;
    private AdHelper session;
    Runnable waitService;
    Runnable finishRunnable;
    /**
     * Seek bar position in ms while a preview runs, raised by progressStep on each timer tick.
     */
    int progress;
    String timeRegex;
    /**
     * Session path list bound in onCreate; its size minus one drives the seek bar range, the time
     * label and the video length used for export.
     */
    private ArrayList<String> imagePaths;

    /**
     * Creates every listener and runnable up front; they capture the activity and use views that
     * initViews assigns later in onCreate, so none of them may run before onCreate has bound the
     * views.
     */
    public VideoMakerActivity() {
        imageIndex = 0;
        backClick = new BackClickListener();
        // Shows only the filter marker and hides the minimize button before the filter panel
        // replaces the sub menu contents.
        filterClick = new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            public void onClick(View view) {
                minimizeButton.setVisibility(View.GONE);
                timePanelView.setVisibility(View.INVISIBLE);
                musicPanelView.setVisibility(View.INVISIBLE);
                themePanelView.setVisibility(View.INVISIBLE);
                filterPanelView.setVisibility(View.VISIBLE);
                showFilterPanel();
            }
        };
        minimizeClick = new MinimizeClickListener();
        musicClick = new MusicClickListener();
        nextClick = new SaveClickListener();
        playClick = new PlayClickListener();
        themeClick = new View.OnClickListener() {
            public void onClick(View view) {
                // When an interstitial is loaded it is shown first, and the theme screen opens
                // only after it is dismissed, which also starts loading the next ad; otherwise the
                // theme screen opens at once. Both paths use request code 98, which
                // onActivityResult handles.
                if (AdHelper.interstitialAd.isAdLoaded()) {
                    AdHelper.showInterstitial(VideoMakerActivity.this);
                    AdHelper.interstitialAd.setAdListener(new AbstractAdListener() {
                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            super.onInterstitialDismissed(ad);
                            AdHelper.interstitialAd.loadAd();
                            timePanelView.setVisibility(View.INVISIBLE);
                            musicPanelView.setVisibility(View.INVISIBLE);
                            themePanelView.setVisibility(View.VISIBLE);
                            filterPanelView.setVisibility(View.INVISIBLE);
                            Intent intent = new Intent(context, ThemeTabActivity.class);
                            startActivityForResult(intent, 98);
                        }
                    });
                }else{
                    timePanelView.setVisibility(View.INVISIBLE);
                    musicPanelView.setVisibility(View.INVISIBLE);
                    themePanelView.setVisibility(View.VISIBLE);
                    filterPanelView.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(context, ThemeTabActivity.class);
                    startActivityForResult(intent, 98);
                }
            }
        };
        timeClick = new TimeClickListener();
        // Opens the ThemePanel in the sub menu, with the minimize button shown using the close
        // icon so the panel can be dismissed.
        transitionClick = new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            public void onClick(View view) {
                minimizeButton.setVisibility(View.VISIBLE);
                minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
                showThemePanel();
            }
        };
        saveWait = new SaveWaitRunnable();
        // Reposts itself every 100 ms until ImageCreatorService reports finished, then dismisses
        // the wait dialog, empties the session selection, clears the busy flag, resets isFinished
        // and starts the service again. When loadingDialog is null it stops after the wait and
        // nothing else happens.
        waitService = new Runnable() {
            public void run() {
                if (!ImageCreatorService.isFinished) {
                    handler.postDelayed(waitService, 100L);
                    return;
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    session.selectedPaths.clear();
                    AdHelper.busy = false;
                    ImageCreatorService.isFinished = false;
                    Intent intent = new Intent(VideoMakerActivity.this.getApplicationContext(), ImageCreatorService.class);
                    startService(intent);
                }
            }
        };
        // Dismisses the progress dialog if still showing and opens the viewer on the new file in a
        // cleared task, then finishes this screen, so Back from the viewer cannot return to the
        // editor.
        finishRunnable = new Runnable() {
            public void run() {
                if (saveDialog != null && saveDialog.isShowing()) {
                    saveDialog.dismiss();
                }
                handler.removeCallbacks(finishRunnable);
                Intent intent = new Intent(context, VideoViewActivity.class);
                intent.putExtra("videourl", videoPath);
                intent.putExtra("fromactivity", "vmaker");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        };
        progress = 0;
        timeRegex = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
        // Given to ThemePanel inside a Bundle in showThemePanel; when an effect is chosen it
        // clears the Glide caches and the session selection through clearImageCache.
        panelListener = new EffectAdapter.EffectCallback() {
            @Override
            public void onEffectSelected() {
                clearImageCache();
            }
        };
    }

    /**
     * Returns the largest power of two that keeps both halved sides above the request, for
     * BitmapFactory's inSampleSize. For a 4000 x 3000 image and a 1080 x 1080 request the halves
     * are 2000 and 1500; with 1 both exceed 1080, so it becomes 2; then 750 is not above 1080, so
     * 2 is returned and the image decodes at 2000 x 1500. An image no larger than the request on
     * either side gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Shows one slide as an animation set: an instant fade-in, then a 1 ms fade-out whose start
     * offset is secondsPerFrame in ms, e.g. 2000 for 2.0 s. When the animation starts the next
     * slide is preloaded into currentBitmap, and when it ends showFrame(index + 1) displays it, so
     * slides chain until preloadFrame passes the last image and leaves currentBitmap null. Setting
     * animIndex to -1 breaks the chain at either callback.
     */
    private void playFrameAnimation(ImageView view, int index, boolean wait) {
        int delay = (int) (secondsPerFrame * 1000.0f);
        animIndex = index;
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(0);
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(delay);
        fadeOut.setDuration(1L);
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(fadeIn);
        set.addAnimation(fadeOut);
        set.setRepeatCount(1);
        view.setAnimation(set);
        set.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if (animIndex != -1) {
                    showFrame(index + 1);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                if (animIndex != -1) {
                    preloadFrame(index + 1);
                }
            }
        });
    }

    /**
     * Deletes children depth first and stops at the first failure, returning false and leaving the
     * rest in place; a plain file is deleted directly, and the result is that of the final delete.
     */
    public static boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            for (String child : file.list()) {
                if (!deleteRecursive(new File(file, child))) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Shows the non-cancelable progress dialog that stays up until encoding finishes or fails,
     * releases the preview player, picks the output folder and starts composing frames. appDir
     * must already be set by the save dialog.
     */
    private void startRender(String name) {
        saveDialog = new ProgressDialog(context, R.style.AppDialogTheme);
        saveDialog.setMessage("Creating your Video Story...");
        saveDialog.setCancelable(false);
        saveDialog.show();
        // Only the player is released; audioPath and playPosition stay set, and the encoder uses
        // them to add the track.
        if (player != null) {
            player.release();
            player = null;
        }
        File appVideoDir;
        // Format 2 always writes to Square; format 11 goes by the first letter of the theme frame
        // file name, p for Portrait, n for Square and anything else Landscape; every other format
        // follows the saved orientation, with any value other than square or portrait giving
        // Landscape.
        if (formatIndex == 2) {
            videoPath = appDir + "/Square";
            appVideoDir = new File(videoPath);
            if (!appVideoDir.exists()) {
                appVideoDir.mkdirs();
            }
        } else if (formatIndex == 11) {
            if (new File(AppUtils.framePath).getName().charAt(0) == 'p') {
                videoPath = appDir + "/Portrait";
            } else {
                if (new File(AppUtils.framePath).getName().charAt(0) == 'n') {
                    videoPath = appDir + "/Square";
                } else {
                    videoPath = appDir + "/Landscape";
                }
            }
            appVideoDir = new File(videoPath);
            if (!appVideoDir.exists()) {
                appVideoDir.mkdirs();
            }
        } else if (PreferenceManager.getOrientation().equals("square")) {
            videoPath = appDir + "/Square";
            appVideoDir = new File(videoPath);
            if (!appVideoDir.exists()) {
                appVideoDir.mkdirs();
            }
        } else if (PreferenceManager.getOrientation().equals("portrait")) {
            videoPath = appDir + "/Portrait";
            appVideoDir = new File(videoPath);
            if (!appVideoDir.exists()) {
                appVideoDir.mkdirs();
            }
        } else {
            videoPath = appDir + "/Landscape";
            appVideoDir = new File(videoPath);
            if (!appVideoDir.exists()) {
                appVideoDir.mkdirs();
            }
        }
        // The final path is the chosen folder plus the typed name, e.g. a name My Story in square
        // orientation gives appDir/Square/My Story.mp4.
        videoPath = appVideoDir.getAbsolutePath() + "/" + name + ".mp4";
        // Composition proceeds image by image through loader callbacks; the FrameComposer
        // constructor resets the counters and prepares the overlay before the first load is
        // requested.
        new FrameComposer().renderNextFrame();
    }

    /**
     * Removes only .jpg and .png files directly inside the folder, so the Square, Portrait and
     * Landscape subfolders and their videos are kept; a missing folder or a failed listing does
     * nothing.
     */
    private void deleteImages(String folderPath) {
        File folder = new File(folderPath);
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".jpg") || file.getName().endsWith(".png")) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Resolves a name against the app folder on external storage and removes it recursively,
     * whether it is a file or a folder.
     */
    private void deleteAppFile(String name) {
        deleteRecursive(new File(Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name) + "/" + name));
    }

    /**
     * Binds the toolbar, preview, seek bar, menus and panel markers, and attaches the listeners
     * built in the constructor; everything else in onCreate that touches these views must come
     * after this call.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ImageButton backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClick);
        ImageButton nextButton = (ImageButton) findViewById(R.id.ivBtnNextforsave);
        nextButton.setImageResource(R.drawable.video_save);
        nextButton.setOnClickListener(nextClick);
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        // The title shows the count of AppUtils.selectedImages, e.g. Preview (6) for six images.
        title.setText("Preview (" + AppUtils.selectedImages.size() + ")");
        frameImage = (ImageView) findViewById(R.id.ivframe);
        previewFrame = (FrameLayout) findViewById(R.id.fl_preview);
        previewImage = (ImageView) findViewById(R.id.iv_preview);
        previewTheme = (ImageView) findViewById(R.id.iv_preview_theme);
        seekBar = (SeekBar) findViewById(R.id.seekbar_player);
        // The seek bar only reports progress; the touch listener consumes every event, so the user
        // cannot drag it.
        seekBar.setOnTouchListener(new SeekBarTouchBlocker());
        timeLabel = (TextView) findViewById(R.id.tv_seek_player);
        editMenu = (LinearLayout) findViewById(R.id.ll_edit_menu);
        subMenu = (LinearLayout) findViewById(R.id.ll_sub_menu);
        minimizeButton = (ImageView) findViewById(R.id.ivbtn_minimize);
        timePanelView = findViewById(R.id.view_preview_time);
        musicPanelView = findViewById(R.id.view_preview_music);
        themePanelView = findViewById(R.id.view_preview_theme);
        filterPanelView = findViewById(R.id.view_preview_filter);
        minimizeButton.setOnClickListener(minimizeClick);
        findViewById(R.id.ivbtn_preview_time).setOnClickListener(timeClick);
        findViewById(R.id.ivbtn_preview_music).setOnClickListener(musicClick);
        findViewById(R.id.ivbtn_preview_filter).setOnClickListener(filterClick);
        findViewById(R.id.ivbtn_preview_theme).setOnClickListener(themeClick);
        findViewById(R.id.ivbtn_preview_transition).setOnClickListener(transitionClick);
        playButton = (ImageView) findViewById(R.id.ivbtn_preview);
        playButton.setOnClickListener(playClick);
    }

    /**
     * Configures the shared ImageLoader once per activity instance with a weak memory cache,
     * memory and disk caching and RGB_565 bitmaps at 2 bytes per pixel, each shown with a 400 ms
     * fade-in.
     */
    private void initImageLoader() {
        if (imageLoader == null) {
            ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(getApplicationContext()).memoryCache(new WeakMemoryCache()).defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(400)).build()).build();
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(imageLoaderConfiguration);
        }
    }

    /**
     * Asks for a story name, prefilled with a timestamp and fully selected so typing replaces it,
     * and starts rendering only when the name is non-empty and no .mp4 of that name already exists
     * in the folder checked below.
     */
    @SuppressLint("ResourceType")
    private void showSaveDialog() {
        final Dialog dialog = new Dialog(this, R.style.AppDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.setContentView(R.layout.dialog_story_caption);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        // Screens at least 720 px wide get a fixed 320 dp dialog; narrower screens get a
        // full-width dialog with an 8 dp horizontal margin value.
        if (AppUtils.getScreenWidth() >= 720) {
            layoutParams.width = AppUtils.dpToPx(320);
        } else {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.horizontalMargin = AppUtils.dpToPx(8);
        }
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        final EditText storyName = (EditText) dialog.findViewById(R.id.edStoryName);
        long time = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // The pattern writes month abbreviation, day, year, hour, minute and second separated by
        // spaces, formatted in the device's default locale.
        storyName.setText("Wedding Video Story " + new SimpleDateFormat("MMM dd yyyy HH mm ss").format(cal.getTime()));
        storyName.selectAll();
        storyName.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ImageView storyThumb = (ImageView) dialog.findViewById(R.id.ivStoryThumb);
        String imgpath = AppUtils.selectedImages.get(0).isLocal ? "file://" + AppUtils.selectedImages.get(0).path : AppUtils.selectedImages.get(0).path;
        imageLoader.displayImage(imgpath, storyThumb);
        dialog.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        CustomTextView saveButton = (CustomTextView) dialog.findViewById(R.id.tvSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            public void onClick(View view) {
                // Concatenating with an empty string turns the Editable into a String, so an empty
                // field becomes an empty name.
                String name = "" + storyName.getText();
                boolean ok = false;
                if (!name.equals("")) {
                    // appDir is assigned here, before startRender and FrameComposer use it for the
                    // frames and the output folder.
                    appDir = Environment.getExternalStorageDirectory().getPath() + "/"
                            + getResources().getString(R.string.app_folder_name);
                    File appFolder = new File(appDir);
                    if (!appFolder.exists()) {
                        appFolder.mkdir();
                    }
                    // The list is deleted first because appendConcatEntry only appends; without
                    // this, entries from an earlier export would stay in it. FrameComposer adds a
                    // line file '<path>' for each composed frame, in order.
                    listFile = new File(appFolder, ".video.txt");
                    listFile.delete();
                    // Format 2 checks the Square folder; every other format checks the folder for
                    // the saved orientation, with anything other than square or portrait checked
                    // under Landscape.
                    if (formatIndex == 2) {
                        if (new File(appDir + "/Square", name + ".mp4").exists()) {
                            Toast.makeText(context, "Story Name Already Exist.", Toast.LENGTH_SHORT).show();
                            storyName.setFocusable(true);
                            storyName.setSelected(true);
                        } else {
                            ok = true;
                        }
                    } else {
                        File orientationDir;
                        if (PreferenceManager.getOrientation().equals("square")) {
                            orientationDir = new File(appDir + "/Square");
                        } else if (PreferenceManager.getOrientation().equals("portrait")) {
                            orientationDir = new File(appDir + "/Portrait");
                        } else {
                            orientationDir = new File(appDir + "/Landscape");
                        }
                        if (new File(orientationDir, name + ".mp4").exists()) {
                            Toast.makeText(context, "Story Name Already Exist.", Toast.LENGTH_SHORT).show();
                            storyName.setFocusable(true);
                            storyName.setSelected(true);
                        } else {
                            ok = true;
                        }
                    }
                } else {
                    Toast.makeText(context, "Please Enter Story Name.", Toast.LENGTH_SHORT).show();
                    storyName.setFocusable(true);
                    storyName.setSelected(true);
                }
                if (ok) {
                    // With a valid name the keyboard is hidden and the dialog closed before
                    // startRender shows its own progress dialog.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    dialog.dismiss();
                    startRender(name);
                }
            }
        });
        dialog.show();
    }

    /**
     * Stores the timing and resets the seek bar to 30 units per gap between images, with the label
     * showing (count - 1) x secondsPerFrame as mm:ss. For 7 images at 2.0 s the max is 180 and the
     * label reads 00:12. It needs imagePaths bound, which onCreate does just before its own call.
     */
    public void setTimeline(float secondsPerFrame, float totalSeconds, int timeMode) {
        this.secondsPerFrame = secondsPerFrame;
        this.totalSeconds = totalSeconds;
        this.timeMode = timeMode;
        savedSeconds = this.totalSeconds;
        seekBar.setMax((imagePaths.size() - 1) * 30);
        int totalSec = (int) ((imagePaths.size() - 1) * secondsPerFrame);
        timeLabel.setText(String.format("%02d:%02d", totalSec / 60, totalSec % 60));
    }

    /**
     * Opens the track picker with the given source index; a RESULT_OK answer with request code 97
     * comes back through onActivityResult into playAudio.
     */
    public void openAudioSelect(int musicSource) {
        Intent intent = new Intent(this, AudioSelectActivity.class);
        intent.putExtra("mindex", musicSource);
        startActivityForResult(intent, 97);
    }

    /**
     * Sets currentBitmap for the slide at index, decoding tempDir/frame_%05d.jpg (index + 1) itself when the
     * loader delivered no bitmap, and applies the selected filter. Only index 0 also sets the
     * theme overlay and starts the display chain; for later slides the running animation picks up
     * currentBitmap when it ends.
     */
    void loadFrame(Bitmap image, int index) {
        // Locale.US keeps the digits ASCII; index 2 gives frame_00003.jpg in tempDir.
        String tempPath = "file://" + tempDir + "/" + String.format(Locale.US, "frame_%05d", index + 1) + ".jpg";
        if (image == null) {
            // Decoding happens in two passes, bounds first and then a subsampled decode sized for
            // the frame, so large files are not loaded at full resolution.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(tempPath.replace("file://", ""), options);
            options.inSampleSize = calculateInSampleSize(options, frameWidth, frameHeight);
            options.inJustDecodeBounds = false;
            image = BitmapFactory.decodeFile(tempPath.replace("file://", ""), options);
        }
        currentBitmap = image;
        // The selected filter is applied to each slide and to the theme overlay, the same way
        // FrameComposer filters the exported frames.
        if (AppUtils.filterIndex != -1) {
            currentBitmap = new BitmapFilter(this, image).applyFilter(AppUtils.filterIndex, false);
        }
        if (index == 0) {
            if (AppUtils.framePath != null) {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(AppUtils.framePath.replace("file://", ""), bitmapOptions);
                bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, frameWidth, frameHeight);
                bitmapOptions.inJustDecodeBounds = false;
                Bitmap theme = BitmapFactory.decodeFile(AppUtils.framePath.replace("file://", ""), bitmapOptions);
                if (AppUtils.filterIndex != -1) {
                    theme = new BitmapFilter(context, theme).applyFilter(AppUtils.filterIndex, false);
                }
                // The overlay is stretched to exactly frameWidth x frameHeight without smoothing,
                // the same size FrameComposer draws over each exported frame.
                Bitmap scaledTheme = Bitmap.createScaledBitmap(theme, frameWidth, frameHeight, false);
                previewTheme.setImageBitmap(scaledTheme);
            } else {
                previewTheme.setImageBitmap(null);
            }
            showFrame(0);
        }
    }

    /**
     * Opens the list in append mode for each line and closes it at once, so every entry is written
     * before the next frame is composed. The file is the same .video.txt that the save dialog
     * deletes and ffmpeg reads. Errors are only logged, and a line that fails to write leaves its
     * frame out of the list.
     */
    public void appendConcatEntry(String line) {
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name));
        if (!folder.exists()) {
            folder.mkdir();
        }
        File list = new File(folder, ".video.txt");
        if (!list.exists()) {
            try {
                list.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(list, true));
            writer.append(line);
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares synchronously, so the player is ready when this returns; a track that fails with a
     * logged exception is dropped through resetAudio and music stays off. Turning music on here
     * is what makes VideoEncodeTask add the audio track.
     */
    public void playAudio(String path, final String name) {
        audioPath = path;
        audioName = name;
        // Any previous player is released first, so at most one track is loaded at a time.
        if (player != null) {
            player.release();
            player = null;
        }
        player = new MediaPlayer();
        boolean prepared = false;
        try {
            player.setDataSource(audioPath);
            player.prepare();
            prepared = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!prepared) {
            resetAudio();
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                duration = player.getDuration();
                playPosition = 0;
                if (musicPanel != null) {
                    musicPanel.setTrack(audioPath, name, playPosition, duration);
                }
            }
        });
        // When the track ends it seeks back to playPosition, so the next start resumes at the
        // chosen offset instead of the end.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                player.seekTo(playPosition);
            }
        });
        PreferenceManager.setMusicEnabled(true);
    }

    /**
     * Offset in ms used on the next preview start and as the -ss value on export, where integer
     * division drops the remainder: 30500 gives 30.
     */
    public void setPlayPosition(int position) {
        playPosition = position;
    }

    /**
     * Opens the editor for one slide with request code 99; on return onActivityResult rebuilds the
     * pager and moves to the position the editor reports.
     */
    public void openPhotoEditor(int index) {
        Intent intent = new Intent(context, PhotoEditorActivity.class);
        intent.putExtra("position", index);
        intent.putExtra("viewsave", 1);
        startActivityForResult(intent, 99);
    }

    /**
     * Ends the preview when preloadFrame found no next slide, restoring the menus; otherwise shows
     * currentBitmap and animates it, and that animation preloads the slide after it.
     */
    @SuppressLint("WrongConstant")
    void showFrame(int index) {
        if (currentBitmap == null) {
            previewFrame.setVisibility(View.GONE);
            stopPreview();
            if (panelMode == 1) {
                subMenu.setVisibility(View.VISIBLE);
            } else {
                editMenu.setVisibility(View.VISIBLE);
            }
        } else {
            previewFrame.setVisibility(View.VISIBLE);
            previewImage.setImageBitmap(currentBitmap);
            playFrameAnimation(previewImage, index, true);
        }
    }

    /**
     * The Runnable is run in place on the calling thread, so the bounds check and the load request
     * happen immediately. An index past the last selected image sets currentBitmap to null, which
     * makes the pending showFrame end the preview.
     */
    void preloadFrame(final int index) {
        new Runnable() {
            public void run() {
                if (index >= AppUtils.selectedImages.size()) {
                    currentBitmap = null;
                    return;
                }
                // index 0 gives frame_00001.jpg.
                // A failed or cancelled load falls back to loadFrame(null, ...), which decodes the
                // file directly.
                imageLoader.loadImage("file://" + tempDir + "/" + String.format(Locale.US, "frame_%05d", index + 1) + ".jpg", new SimpleImageLoadingListener() {
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        loadFrame(bitmap, index);
                    }

                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        loadFrame(null, index);
                    }

                    public void onLoadingCancelled(String imageUri, View view) {
                        loadFrame(null, index);
                    }
                });
            }
        }.run();
    }

    /**
     * Returns the screen to editing: shows the toolbar and menus, pauses the music at
     * playPosition, cancels the timer, sets animIndex to -1 so no animation callback advances
     * further, and gives the pager a new adapter after startPreview cleared its views.
     */
    @SuppressLint("WrongConstant")
    void stopPreview() {
        toolbar.setVisibility(View.VISIBLE);
        // Landscape keeps the minimize button hidden.
        if (!PreferenceManager.getOrientation().equals("landscape")) {
            minimizeButton.setVisibility(View.VISIBLE);
        }
        subMenu.setVisibility(View.VISIBLE);
        editMenu.setVisibility(View.VISIBLE);
        seekBar.setProgress(seekBar.getMax());
        previewFrame.setVisibility(View.GONE);
        playButton.setImageResource(R.drawable.preview_play);
        animIndex = -1;
        // Pausing and then seeking makes the next preview resume the music from playPosition.
        if (player != null && player.isPlaying()) {
            player.pause();
            player.seekTo(playPosition);
        }
        previewPlaying = false;
        if (playTimer != null) {
            playTimer.cancel();
        }
        seekBar.setProgress(0);
        pager.setAdapter(new FramePagerAdapter(this, imageLoader));
    }

    /**
     * Clears the pager, points tempDir at the prepared frame folder, preloads slide 0, whose
     * loadFrame starts the slide chain, and starts the music if a track is loaded.
     */
    @SuppressLint("WrongConstant")
    void startPreview() {
        pager.removeAllViews();
        minimizeButton.setVisibility(View.GONE);
        playButton.setImageResource(R.drawable.preview_stop);
        previewFrame.setVisibility(View.VISIBLE);
        tempDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp";
        preloadFrame(0);
        if (player != null) {
            // Seeks to the chosen offset only when the player is still at 0; a player paused by
            // stopPreview has already been moved back to playPosition.
            if (player.getCurrentPosition() == 0) {
                player.seekTo(playPosition);
            }
            player.start();
        }
        // Rounded to whole ms; totals under 100 ms make totalMs / 100 zero, which Math.max lifts
        // to 1 so the single step covers the whole total.
        final int totalMs = Math.round(totalSeconds * 1000.0f);
        // Step per 100 ms tick is totalMs / (totalMs / 100) in integer arithmetic. For 12000 ms
        // that is 12000 / 120 = 100, so progress reaches totalMs after 120 ticks, i.e. 12 s. The
        // timer stops once progress reaches totalMs.
        progressStep = totalMs / Math.max(1, totalMs / 100);
        seekBar.setMax(totalMs);
        progress = 0;
        seekBar.setProgress(0);
        previewPlaying = true;
        playTimer = new Timer();
        // Advances the seek bar every 100 ms until the whole preview duration is reached
        playTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // The Timer runs on its own thread, so each tick moves the seek bar update and any
                // stopPreview call onto the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress += progressStep;
                        seekBar.setProgress(progress);
                        if (progress >= totalMs) {
                            seekBar.setProgress(seekBar.getMax());
                            if (playTimer != null) {
                                playTimer.cancel();
                                stopPreview();
                            }
                        }
                    }
                });
            }
        }, 100L, 100L);
    }

    /**
     * Replaces the sub menu with the slide time panel, preset to the current timing and
     * time mode.
     */
    @SuppressLint("WrongConstant")
    void showSlideTimePanel() {
        panelMode = 1;
        editMenu.setVisibility(View.VISIBLE);
        subMenu.setVisibility(View.VISIBLE);
        SlideTimePanel panel = new SlideTimePanel(this);
        View view = panel.createView();
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        subMenu.removeAllViews();
        subMenu.addView(view);
        panel.updateCustomLabel(secondsPerFrame, totalSeconds);
        panel.selectOption(timeMode);
    }

    /**
     * Replaces whatever panel the sub menu held with a new FilterPanel and marks a panel as open.
     */
    @SuppressLint("WrongConstant")
    void showFilterPanel() {
        panelMode = 1;
        editMenu.setVisibility(View.VISIBLE);
        subMenu.setVisibility(View.VISIBLE);
        FilterPanel panel = new FilterPanel(this);
        View panelView = panel.createView();
        subMenu.removeAllViews();
        subMenu.addView(panelView);
    }

    /**
     * Works like the other panel openers, except that the effect callback is put in a Bundle under
     * the key listener and given to restoreState before createView is called.
     */
    @SuppressLint("ResourceType")
    void showThemePanel() {
        panelMode = 1;
        editMenu.setVisibility(View.VISIBLE);
        subMenu.setVisibility(View.VISIBLE);
        subMenu.removeAllViews();
        ThemePanel themePanel = new ThemePanel(this);
        Bundle bundle = new Bundle();
        bundle.putSerializable("listener", panelListener);
        themePanel.restoreState(bundle);
        View view = themePanel.createView();
        subMenu.addView(view);
    }

    /**
     * Resets the session selection and busy flag, clears Glide's memory cache on this thread and
     * its disk cache on a new thread, since Glide requires the disk clear off the main thread,
     * then takes a fresh RequestManager.
     */
    public void clearImageCache() {
        AdHelper.busy = false;
        session.selectedPaths.clear();
        Glide.get(this).clearMemory();
        new Thread() {
            public void run() {
                Glide.get(context).clearDiskCache();
            }
        }.start();
        glideManager = Glide.with(this);
    }

    /**
     * Shows a blocking wait dialog, starts waitService, which dismisses it once
     * ImageCreatorService reports finished, and gives the pager a new adapter if it exists.
     */
    public void reloadPager() {
        if (AppUtils.filterIndex != -1) {
            loadingDialog = new ProgressDialog(this, R.style.AppDialogTheme);
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage("Please wait...");
            loadingDialog.show();
            handler.postDelayed(waitService, 100);
            if (pager != null) {
                pager.setAdapter(new FramePagerAdapter(this, imageLoader));
            }
        } else {
            loadingDialog = new ProgressDialog(this, R.style.AppDialogTheme);
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage("Please wait...");
            loadingDialog.show();
            handler.postDelayed(waitService, 100);
            if (pager != null) {
                pager.setAdapter(new FramePagerAdapter(this, imageLoader));
            }
        }
    }

    /**
     * Builds a new MusicPanel, fills it with the current track if one is set and, on the first
     * open only, plays Happy.mp3 from the app's music folder when that file exists.
     */
    @SuppressLint("WrongConstant")
    void showAudioPanel() {
        panelMode = 1;
        editMenu.setVisibility(View.VISIBLE);
        subMenu.setVisibility(View.VISIBLE);
        subMenu.removeAllViews();
        musicPanel = new MusicPanel(this);
        View view = musicPanel.createView();
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (audioPath != null) {
            musicPanel.setTrack(audioPath, audioName, playPosition, duration);
        }
        if (firstLaunch) {
            firstLaunch = false;
            String path = Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name) + "/music/Happy.mp3";
            if (new File(path).exists()) {
                playAudio(path, "Happy");
            }
        }
        subMenu.addView(view);
        AudioAdapter.setLoader(new AudioLoader() {
        });
    }

    /**
     * Clears the track, releasing its player, and turns music off, so the next export has no
     * audio track.
     */
    public void resetAudio() {
        audioPath = null;
        audioName = null;
        playPosition = 0;
        if (player != null) {
            player.release();
        }
        player = null;
        PreferenceManager.setMusicEnabled(false);
    }

    /**
     * Empties the sub menu; both menus stay visible.
     */
    @SuppressLint("WrongConstant")
    void hideEditPanels() {
        subMenu.removeAllViews();
        editMenu.setVisibility(View.VISIBLE);
        subMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Request 99 is the photo editor, 98 the theme screen and 97 the track picker. 99 and 98 run
     * whatever the result code: each shows a wait dialog that stays until ImageCreatorService
     * reports finished and gives the pager a new adapter, in emptyMode when no theme is selected.
     * 97 acts only on RESULT_OK.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99) {
            loadingDialog = new ProgressDialog(this, R.style.AppDialogTheme);
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage("Please wait...");
            loadingDialog.show();
            handler.postDelayed(waitService, 100);
            if (pager != null) {
                pager.setAdapter(new FramePagerAdapter(this, imageLoader));
                // A null result intent returns the pager to slide 0.
                pager.setCurrentItem(data != null ? data.getIntExtra("position", 0) : 0);
            }
        } else if (requestCode == 98) {
            if (AppUtils.selectedTheme != null) {
                loadingDialog = new ProgressDialog(this, R.style.AppDialogTheme);
                loadingDialog.setIndeterminate(true);
                loadingDialog.setCancelable(false);
                loadingDialog.setMessage("Please wait...");
                loadingDialog.show();
                handler.postDelayed(waitService, 100);
                if (pager != null) {
                    pager.setAdapter(new FramePagerAdapter(this, imageLoader));
                }
            } else {
                loadingDialog = new ProgressDialog(this, R.style.AppDialogTheme);
                loadingDialog.setIndeterminate(true);
                loadingDialog.setCancelable(false);
                loadingDialog.setMessage("Please wait...");
                loadingDialog.show();
                handler.postDelayed(waitService, 100);
                if (pager != null) {
                    FramePagerAdapter adapter = new FramePagerAdapter(this, imageLoader);
                    adapter.emptyMode = true;
                    pager.setAdapter(adapter);
                }
            }
        }
        if (resultCode == RESULT_OK && requestCode == 97) {
            playAudio(data.getStringExtra("audiopath"), data.getStringExtra("audioname"));
        }
    }

    /**
     * Back works in three steps: during a preview it only restores the menus; with a panel open it
     * closes the panel; otherwise it clears the theme frame path, temporary folders, concat list
     * and session paths and goes to image selection in a new task.
     */
    @SuppressLint("WrongConstant")
    public void onBackPressed() {
        if (previewPlaying) {
            subMenu.setVisibility(View.VISIBLE);
            subMenu.removeAllViews();
            editMenu.setVisibility(View.VISIBLE);
            if (PreferenceManager.getOrientation().equals("landscape")) {
                minimizeButton.setVisibility(View.GONE);
            }
        } else if (panelMode == 1) {
            hideEditPanels();
            if (PreferenceManager.getOrientation().equals("landscape")) {
                minimizeButton.setVisibility(View.GONE);
            }
            panelMode = 0;
            if (musicPanel != null) {
                musicPanel = null;
            }
        } else {
            AppUtils.framePath = null;
            deleteAppFile("QyzxcTmp");
            deleteAppFile(".tmp");
            deleteAppFile(".video.txt");
            session.getPaths().clear();
            session.getSecondaryPaths().clear();
            Intent intent = new Intent(this, SelectImageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Order matters here: views are bound before the time panel uses subMenu, initPager sets
     * frameWidth and frameHeight before any decode, and imagePaths is bound before setTimeline
     * reads its size.
     */
    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glideManager = Glide.with(this);
        session = AdHelper.getInstance();
        // Clears the shared selection and flags and starts ImageCreatorService; isFinished stays
        // false until the service reports done, which the save and refresh flows poll for.
        session.selectedPaths.clear();
        AdHelper.busy = false;
        ImageCreatorService.isFinished = false;
        Intent intent = new Intent(getApplicationContext(), ImageCreatorService.class);
        startService(intent);
        if (PreferenceManager.getOrientation().equals("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.activity_create_movie);
        formatIndex = getIntent().getIntExtra("instaidx", 0);
        context = this;
        initViews();
        resetAudio();
        showSlideTimePanel();
        initImageLoader();
        initPager();
        imagePaths = session.getPaths();
        seekBar.setProgress(0);
        if (PreferenceManager.getOrientation().equals("landscape")) {
            minimizeButton.setVisibility(View.GONE);
        }
        // Format 11 takes the full theme frame from the thumbnail path by removing thumb_ and
        // adding .png.
        if (formatIndex == 11) {
            AppUtils.framePath = AppUtils.frameThumbPath.replace("thumb_", "") + ".png";
        }
        // Format 2 spreads a fixed 15 s over all images, e.g. 5 images give 3.0 s each, and uses
        // time mode 1. Other formats use 2.0 s per image, so 6 images give totalSeconds 12, with
        // time mode 0.
        float seconds = 2.0f;
        this.secondsPerFrame = seconds;
        if (formatIndex == 2) {
            seconds = 15.0f / AppUtils.selectedImages.size();
            this.secondsPerFrame = seconds;
            this.totalSeconds = 15.0f;
            this.timeMode = 1;
        } else {
            if (PreferenceManager.getOrientation().equals("square")) {
                seconds = 2.0f;
                this.secondsPerFrame = seconds;
            }
            this.totalSeconds = seconds * AppUtils.selectedImages.size();
            this.timeMode = 0;
        }
        setTimeline(this.secondsPerFrame, this.totalSeconds, this.timeMode);
        String musicPath = Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name) + "/music/Happy.mp3";
        // When present, Happy.mp3 is the track the video starts with.
        if (new File(musicPath).exists()) {
            playAudio(musicPath, "Happy");
        }
    }

    /**
     * Empties the loader's memory and disk caches and dismisses any wait dialog before the window
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Leaving the screen stops a running preview, which pauses the music and cancels the timer.
     */
    protected void onPause() {
        super.onPause();
        if (previewPlaying) {
            stopPreview();
        }
    }

    /**
     * Drops a theme frame path whose file no longer exists, builds default edit entries when the
     * list is empty, sends the user to album selection when no images are selected, and gives the
     * pager a new adapter.
     */
    @SuppressLint("WrongConstant")
    protected void onResume() {
        super.onResume();
        if (AppUtils.framePath != null && !new File(AppUtils.framePath.replace("file://", "")).exists()) {
            AppUtils.framePath = null;
        }
        if (AppUtils.editItems.size() <= 0) {
            initEditList();
        }
        if (AppUtils.selectedImages.size() <= 0) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        if (pager != null) {
            pager.setAdapter(new FramePagerAdapter(this, imageLoader));
        }
    }

    /**
     * Sizes the pager and preview frame to the output size for the saved orientation, aligned
     * right: square uses one saved size for both sides, portrait is short by long and landscape is
     * long by short.
     */
    @SuppressLint("WrongConstant")
    void initPager() {
        pager = (ViewPager) findViewById(R.id.pager);
        if (PreferenceManager.getOrientation().equals("square")) {
            frameWidth = PreferenceManager.getSquareSize();
            frameHeight = PreferenceManager.getSquareSize();
        } else if (PreferenceManager.getOrientation().equals("portrait")) {
            frameWidth = PreferenceManager.getShortSide();
            frameHeight = PreferenceManager.getLongSide();
        } else if (PreferenceManager.getOrientation().equals("landscape")) {
            frameWidth = PreferenceManager.getLongSide();
            frameHeight = PreferenceManager.getShortSide();
        }
        pager.setLayoutParams(new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.RIGHT));
        pager.setAdapter(new FramePagerAdapter(this, imageLoader));
        // The preview frame is made visible only while its layout params are set, then hidden
        // again until a preview starts.
        previewFrame.setVisibility(View.VISIBLE);
        previewFrame.setLayoutParams(new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.RIGHT));
        previewFrame.setVisibility(View.GONE);
    }

    /**
     * Adds one EditInfo per selected image with no bitmaps, no rotation or flip and adjustValue
     * 256.
     */
    void initEditList() {
        AppUtils.editItems = new ArrayList<>();
        int count = AppUtils.selectedImages.size();
        for (int i = 0; i < count; i++) {
            EditInfo info = new EditInfo();
            info.originalImage = null;
            info.editedImage = null;
            info.rotation = 0;
            info.flipMode = 0;
            info.adjustValue = 256;
            AppUtils.editItems.add(info);
        }
    }

    /**
     * The toolbar back button behaves exactly like the system Back key.
     */
    class BackClickListener implements View.OnClickListener {
        public void onClick(View v) {
            onBackPressed();
        }
    }

    /**
     * Stops any preview, then saveWait polls until ImageCreatorService has finished before the
     * name dialog appears.
     */
    class SaveClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (previewPlaying) {
                stopPreview();
            }
            handler.post(saveWait);
        }
    }

    /**
     * Stops any preview and clears panelMode if a panel was open; in both cases the menus end up
     * visible and landscape keeps the button hidden.
     */
    class MinimizeClickListener implements View.OnClickListener {
        @SuppressLint("WrongConstant")
        public void onClick(View v) {
            if (previewPlaying) {
                stopPreview();
            }
            if (panelMode == 1) {
                panelMode = 0;
                subMenu.setVisibility(View.VISIBLE);
                editMenu.setVisibility(View.VISIBLE);
                if (PreferenceManager.getOrientation().equals("landscape")) {
                    minimizeButton.setVisibility(View.GONE);
                }
            } else {
                if (PreferenceManager.getOrientation().equals("landscape")) {
                    minimizeButton.setVisibility(View.GONE);
                }
                if (editMenu.getVisibility() == View.GONE) {
                    editMenu.setVisibility(View.VISIBLE);
                } else {
                    editMenu.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows only the music marker, shows the minimize button with the close icon and opens the
     * music panel.
     */
    class MusicClickListener implements View.OnClickListener {
        @SuppressLint("WrongConstant")
        public void onClick(View v) {
            timePanelView.setVisibility(View.INVISIBLE);
            musicPanelView.setVisibility(View.VISIBLE);
            themePanelView.setVisibility(View.INVISIBLE);
            filterPanelView.setVisibility(View.INVISIBLE);
            minimizeButton.setVisibility(View.VISIBLE);
            minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
            showAudioPanel();
        }
    }

    /**
     * Toggles between preview and editing; the menus are made visible after either action.
     */
    class PlayClickListener implements View.OnClickListener {
        @SuppressLint("WrongConstant")
        public void onClick(View v) {
            if (previewPlaying) {
                stopPreview();
            } else {
                startPreview();
            }
            subMenu.setVisibility(View.VISIBLE);
            editMenu.setVisibility(View.VISIBLE);
        }
    }

    class SeekBarTouchBlocker implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return true;
        }
    }

    /**
     * Shows only the time marker and reopens the slide time panel with the current timing.
     */
    class TimeClickListener implements View.OnClickListener {
        @SuppressLint("WrongConstant")
        public void onClick(View v) {
            timePanelView.setVisibility(View.VISIBLE);
            musicPanelView.setVisibility(View.INVISIBLE);
            themePanelView.setVisibility(View.INVISIBLE);
            filterPanelView.setVisibility(View.INVISIBLE);
            showSlideTimePanel();
        }
    }

    // Draws each selected image with the theme frame on top and writes it as a numbered JPEG frame
    public class FrameComposer {
        /**
         * The frame being saved; it is null until an image decodes and composes.
         */
        Bitmap composedBitmap = null;
        /**
         * Theme frame decoded, filtered and scaled once to frameWidth x frameHeight; null when no
         * theme is set.
         */
        Bitmap overlayBitmap = null;

        /**
         * Resets the counters for a new export and prepares the overlay. It must be built after
         * initPager, so the overlay is scaled to a non-zero frame size.
         */
        public FrameComposer() {
            // imageCount comes from the session's selectedPaths, not from AppUtils.selectedImages.
            imageCount = session.selectedPaths.size();
            frameCounter = 1;
            imageIndex = 0;
            tempDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp";
            if (AppUtils.framePath != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(AppUtils.framePath.replace("file://", ""), options);
                options.inSampleSize = calculateInSampleSize(options, frameWidth, frameHeight);
                options.inJustDecodeBounds = false;
                overlayBitmap = BitmapFactory.decodeFile(AppUtils.framePath.replace("file://", ""), options);
                if (AppUtils.filterIndex != -1) {
                    overlayBitmap = new BitmapFilter(context, overlayBitmap).applyFilter(AppUtils.filterIndex, false);
                }
                overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, frameWidth, frameHeight, false);
            }
        }

        /**
         * Each step asks the loader for one image; its callback composes and saves it and calls
         * this again for the next index, so only one image is in flight at a time.
         */
        void renderNextFrame() {
            loadFrameAsync(imageIndex);
        }

        /**
         * Writes the composed frame as frame_<counter>.jpg at JPEG quality 70 in appDir, appends
         * it to the concat list, then moves to the next image or, after the last, starts
         * ThumbnailSaveTask. With no composed frame it only advances and uses no frame number.
         * Three images give frame_00001.jpg to frame_00003.jpg.
         */
        private void saveFrameAndAdvance() {
            if (composedBitmap == null) {
                imageIndex++;
                if (imageIndex < imageCount) {
                    renderNextFrame();
                } else {
                    new ThumbnailSaveTask().execute(new Void[0]);
                }
                return;
            }
            File appFolder = new File(appDir);
            if (!appFolder.exists()) {
                appFolder.mkdirs();
            }
            File frameFile = new File(appFolder, "frame_" + String.format(Locale.US, "%05d", frameCounter) + ".jpg");
            frameCounter++;
            try {
                FileOutputStream out = new FileOutputStream(frameFile);
                try {
                    composedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                    out.flush();
                    out.close();
                    // The concat line is added only after the write and close succeed.
                    appendConcatEntry("file '" + frameFile.getAbsolutePath() + "'");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageIndex++;
            if (imageIndex < imageCount) {
                renderNextFrame();
            } else {
                new ThumbnailSaveTask().execute(new Void[0]);
            }
        }

        /**
         * Every loader outcome leads to composeFrame; a failed or cancelled load passes null so
         * composeFrame decodes the file itself, and the chain moves on either way.
         */
        void loadFrameAsync(final int index) {
            imageLoader.loadImage(session.selectedPaths.get(index), new SimpleImageLoadingListener() {
                public void onLoadingStarted(String imageUri, View view) {
                }

                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    composeFrame(bitmap, index);
                }

                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    composeFrame(null, index);
                }

                public void onLoadingCancelled(String imageUri, View view) {
                    composeFrame(null, index);
                }
            });
        }

        /**
         * Draws the image, filtered when a filter is set, at the top left of a frameWidth x
         * frameHeight ARGB_8888 canvas and the overlay on top. An image larger than the frame is
         * cropped at the right and bottom edges; a smaller one leaves the rest of the canvas
         * transparent before JPEG compression.
         */
        void composeFrame(Bitmap frameBitmap, int index) {
            String path = session.selectedPaths.get(index);
            if (frameBitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path.replace("file://", ""), options);
                options.inSampleSize = calculateInSampleSize(options, frameWidth, frameHeight);
                options.inJustDecodeBounds = false;
                frameBitmap = BitmapFactory.decodeFile(path.replace("file://", ""), options);
            }
            if (AppUtils.filterIndex != -1) {
                frameBitmap = new BitmapFilter(context, frameBitmap).applyFilter(AppUtils.filterIndex, false);
            }
            if (frameBitmap != null) {
                composedBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(composedBitmap);
                canvas.drawBitmap(frameBitmap, 0.0f, 0.0f, null);
                if (overlayBitmap != null) {
                    canvas.drawBitmap(overlayBitmap, 0.0f, 0.0f, null);
                }
            }
            saveFrameAndAdvance();
        }

        // Copies the first frame to frame_00000.jpg, then starts the encoding
        class ThumbnailSaveTask extends AsyncTask {
            /**
             * Decodes frame_00001.jpg and writes it again at quality 70 as frame_00000.jpg; that
             * file is not added to the concat list, so it stays out of the video. Errors inside
             * are logged and true is still returned, so encoding follows either way.
             */
            protected Boolean saveFirstFrameInBackground(Void... inParams) {
                try {
                    File target = new File(appDir);
                    if (target.exists()) {
                        target = new File(target, "frame_" + String.format(Locale.US, "%05d", 0) + ".jpg");
                    }
                    try {
                        FileOutputStream out = new FileOutputStream(target);
                        Bitmap frameBitmap = BitmapFactory.decodeFile(appDir + "/frame_00001.jpg");
                        frameBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            /**
             * Runs on the UI thread after the copy; it clears the edit entries and the loader
             * caches before starting the encode task.
             */
            protected void finishThumbnail(Boolean result) {
                super.onPostExecute(result);
                AppUtils.editItems.clear();
                if (imageLoader != null) {
                    imageLoader.clearMemoryCache();
                    imageLoader.clearDiskCache();
                }
                new VideoEncodeTask().execute(new Void[0]);
            }

            @Override
            protected Object doInBackground(Object[] inParams) {
                return saveFirstFrameInBackground((Void[]) inParams);
            }

            @Override
            protected void onPostExecute(Object result) {
                finishThumbnail((Boolean) result);
            }
        }
    }

    /**
     * Reposts itself every 100 ms until ImageCreatorService has finished, then dismisses any wait
     * dialog and opens the name dialog.
     */
    class SaveWaitRunnable implements Runnable {
        public void run() {
            if (ImageCreatorService.isFinished) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                showSaveDialog();
                return;
            }
            handler.postDelayed(saveWait, 100);
        }
    }

    // Runs ffmpeg on the concat list of frames, adding the selected audio when music is enabled
    class VideoEncodeTask extends AsyncTask {
        String[] concatArgs = null;

        /**
         * The -r before -i sets the rate the listed images are read at, 30 / secondsPerFrame, so
         * 2.0 s per image reads at 15 while the output is written at 30. -f concat with -safe 0
         * accepts the absolute paths in the list. With music, -ss before the audio input skips
         * playPosition in whole seconds, and the maps take the first stream of each input.
         */
        protected Boolean encodeVideo(Void... inParams) {
            // The music flag is set by playAudio and cleared by resetAudio.
            if (PreferenceManager.hasMusic()) {
                // Compares the video length, (count - 1) x secondsPerFrame, with the audio left
                // after the offset, both in ms. 7 images at 2 s give 12000; a 180000 ms track from
                // offset 30000 leaves 150000, which is longer, so -shortest ends the output with
                // the video. With less audio than video, -shortest is left out and the video keeps
                // its full length.
                int videoDuration = Math.round((imagePaths.size() - 1) * secondsPerFrame * 1000);
                duration -= playPosition;
                if (duration < videoDuration) {
                    concatArgs = new String[]{FfmpegBinary.getBinaryPath(VideoMakerActivity.this), "-y", "-r",
                            "" + (30.0f / secondsPerFrame), "-f", "concat", "-safe", "0", "-i",
                            listFile.getAbsolutePath(), "-ss",
                            "" + (playPosition / 1000), "-i", audioPath, "-map", "0:0", "-map", "1:0", "-vcodec",
                            "libx264", "-acodec", "aac", "-r", "30", "-pix_fmt", "yuv420p", "-strict",
                            "experimental", "-preset", "ultrafast", videoPath};
                } else {
                    concatArgs = new String[]{FfmpegBinary.getBinaryPath(VideoMakerActivity.this), "-y", "-r",
                            "" + (30.0f / secondsPerFrame), "-f", "concat", "-safe", "0", "-i",
                            listFile.getAbsolutePath(), "-ss",
                            "" + (playPosition / 1000), "-i", audioPath, "-map", "0:0", "-map", "1:0", "-vcodec",
                            "libx264", "-acodec", "aac", "-r", "30", "-pix_fmt", "yuv420p", "-strict",
                            "experimental", "-shortest", "-preset", "ultrafast", videoPath};
                }
            } else {
                // Without music the output is cut by -t at (count - 1) x secondsPerFrame truncated
                // to whole seconds: 6 images at 2.5 s give 12.5, written as -t 12.
                concatArgs = new String[]{FfmpegBinary.getBinaryPath(VideoMakerActivity.this), "-y", "-r",
                        "" + (30.0f / secondsPerFrame), "-f", "concat", "-safe", "0", "-i",
                        listFile.getAbsolutePath(), "-strict", "experimental", "-r", "30", "-t",
                        "" + ((int) ((imagePaths.size() - 1) * secondsPerFrame)), "-c:v", "libx264", "-preset", "ultrafast",
                        "-pix_fmt", "yuv420p", "-ac", "2", videoPath};
            }
            System.gc();
            Process process = null;
            try {
                // The argument array is run directly, without a shell, so names with spaces stay
                // single arguments.
                process = Runtime.getRuntime().exec(concatArgs);
                // stderr is read while ffmpeg runs, since an undrained pipe can block the process
                // once its buffer fills. The task returns true only when ffmpeg exits with 0.
                while (!FfmpegProcess.isDone(process)) {
                    new BufferedReader(new InputStreamReader(process.getErrorStream())).readLine();
                }
                return process.exitValue() == 0;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block destroys the process on every path out of the try.
                FfmpegProcess.destroyProcess(process);
            }
            return false;
        }

        /**
         * Deletes the composed frames, temporary folders and concat list and clears the shared
         * path lists, then registers the video with the media scanner. finishRunnable opens the
         * viewer after 2 s. A failed encode deletes only the composed frames and says so, so
         * Save can be tried again.
         */
        protected void onEncodeFinished(Boolean result) {
            super.onPostExecute(result);
            deleteImages(appDir);
            if (!result) {
                saveDialog.dismiss();
                Toast.makeText(context, "Video could not be created.", Toast.LENGTH_SHORT).show();
                return;
            }
            deleteAppFile("QyzxcTmp");
            deleteAppFile(".tmp");
            deleteAppFile(".video.txt");
            session.getPaths().clear();
            session.getSecondaryPaths().clear();
            PreferenceManager.setFrameCount(0);
            // Registering the file with the media scanner makes the new MP4 visible to gallery
            // apps.
            MediaScannerConnection.scanFile(context, new String[]{videoPath}, new String[]{"video/mp4"}, null);
            handler.postDelayed(finishRunnable, 2000);
        }

        @Override
        protected Object doInBackground(Object[] inParams) {
            return encodeVideo((Void[]) inParams);
        }

        @Override
        protected void onPostExecute(Object result) {
            onEncodeFinished((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}

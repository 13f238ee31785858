/*
 * Plays back one finished video file, named by the "videourl" intent extra, and offers share,
 * delete and go-home actions around it. onCreate picks the screen orientation from the path,
 * builds the views, sizes the player and attaches the prepare, error and completion listeners.
 * Once playback starts, a Runnable posted on the shared Handler every 100 ms keeps the seek bar
 * and elapsed label in step; pause, completion, error, back and delete remove it. Share and delete
 * first show the shared interstitial when one is loaded, and run their action only after it is
 * dismissed. Leaving goes through onBackPressed or handleExit, which count exits in preferences,
 * sometimes show a rate or share-app prompt, and then clear the task and start MainActivity;
 * results for request code 99 also end there.
 */
package images.tovideo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;

import images.tovideo.ads.AdHelper;
import images.tovideo.imagealbumselection.MainActivity;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;
import images.tovideo.view.CustomTextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import top.app.moviemaker.weddingvideomaker.R;

/**
 * The activity is its own seek bar listener, and the seek bar works in milliseconds. The
 * View.OnClickListener it implements is separate from the listener objects held in the fields
 * below, and initViews attaches those fields to the views.
 */
public class VideoViewActivity extends Activity implements OnClickListener,OnSeekBarChangeListener
{
    TextView titleText,durationText,elapsedText;
    ImageView deleteButton,secondDeleteButton,shareButton,whatsAppButton;
    RelativeLayout screenLayout;
    ImageButton backButton,nextButton,previewButton;

    SeekBar videoSeekBar;

    VideoView videoView;

    private NativeBannerAd nativeBannerAd;

    /**
     * Absolute path of the video, taken from the "videourl" extra. It drives orientation, layout
     * size, playback, the share Uris, file deletion and the media store match. onCreate calls
     * indexOf on it at once, so the extra must be present.
     */
    String videoPath;
    /**
     * Length of the video in milliseconds, read once the player is prepared. It also becomes the
     * seek bar maximum, so seek bar progress and player position share one scale.
     */
    int duration=0;
    Context context;
    /**
     * Taken from the "fromactivity" extra. Only the value "vmaker" routes back through the rate
     * and create-more prompts; any other value goes straight home.
     */
    String sourceActivity="";

    /**
     * Built with the no-argument constructor while the activity is being constructed, so it posts
     * to the main thread and the runnables below may touch views.
     */
    Handler handler=new Handler();
    /**
     * Starts true so back works before the player is prepared. The error listener sets it false,
     * and after that back on the "vmaker" path goes straight home.
     */
    boolean playerReady=true;
    /**
     * Set by onPause only when it interrupts playback, and consumed by onResume, so playback
     * resumes only if it was running when the activity lost focus.
     */
    boolean wasPlaying=false;

    Toolbar toolbar;

    /**
     * The listener objects are created with the activity and attached in initViews. The preview
     * toggle is shared by the screen area and the preview button, so tapping either one toggles
     * playback.
     */
    OnClickListener backClickListener=new BackListener();

    OnClickListener deleteClickListener=new DeleteListener();

    OnClickListener previewClickListener=new PreviewToggleListener();
    OnClickListener nextClickListener=new NextListener();
    OnClickListener shareClickListener=new ShareListener();
    OnClickListener whatsAppClickListener=new WhatsAppShareListener();
    OnClickListener instagramClickListener=new InstagramShareListener();

    ProgressDialog progressDialog=null;

    /**
     * Like context, this is set to the activity in onCreate. The dialogs, toasts and share chooser
     * below use these two fields, so they are null before onCreate runs.
     */
    Context activityContext;

    /**
     * Splits milliseconds into whole minutes and the remaining seconds. For example, 125000 ms
     * gives 2 minutes and 125 − 120 = 5 seconds, so "02:05". Minutes are not capped: 6000000 ms
     * gives "100:00".
     */
    public static String formatTime(long millis) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    /**
     * Looks up every view and wires the listener fields, so setContentView must come first. The
     * toolbar's next button gets the share_home image, and its click goes to MainActivity rather
     * than to a next step.
     */
    private void initViews()
    {
        titleText=(TextView)findViewById(R.id.toolbar_title);
        titleText.setText("SHARE VIDEO");

        nextButton = (ImageButton)findViewById(R.id.ivBtnNextforsave);
        nextButton.setImageResource(R.drawable.share_home);
        nextButton.setOnClickListener(nextClickListener);

        backButton=(ImageButton)findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);

        whatsAppButton = (ImageView)findViewById(R.id.ivBtnwhatsApp);
        whatsAppButton.setOnClickListener(whatsAppClickListener);

        shareButton=(ImageView)findViewById(R.id.ivBtnShareVideo);
        shareButton.setOnClickListener(shareClickListener);

        deleteButton=(ImageView)findViewById(R.id.ivBtnDelete);
        secondDeleteButton=(ImageView)findViewById(R.id.ivBtnDelete1);
        deleteButton.setOnClickListener(deleteClickListener);

        screenLayout=(RelativeLayout)findViewById(R.id.rlScreenView);
        screenLayout.setOnClickListener(previewClickListener);

        videoView=(VideoView)findViewById(R.id.vvScreen);


        previewButton=(ImageButton)findViewById(R.id.ivBtnPreview);
        previewButton.setOnClickListener(previewClickListener);

        videoSeekBar=(SeekBar)findViewById(R.id.seekVideo);
        videoSeekBar.setOnSeekBarChangeListener(this);

        elapsedText=(TextView)findViewById(R.id.tvSeekLeft);
        durationText=(TextView)findViewById(R.id.tvSeekRight);

    }

    /**
     * Only sets the source and the callbacks. The player prepares asynchronously, so the duration,
     * the seek bar maximum and playerReady are filled in later by PreparedListener.
     */
    private void setupVideoPlayer()
    {
        videoView.setVideoPath(videoPath);

        videoView.setOnPreparedListener(new PreparedListener());
        videoView.setOnErrorListener(new ErrorListener());
        videoView.setOnCompletionListener(new CompletionListener());

    }

    /**
     * Sizes the container by case-sensitive substrings anywhere in the path. A path containing
     * "Square" first gets a width-by-width square container, while "Portrait" and all other paths
     * make the container match its parent. The container's params are LinearLayout params, so its
     * parent must be a LinearLayout.
     */
    private  void  setupVideoLayout()
    {
        RelativeLayout.LayoutParams layoutParams=null;

        if (videoPath.indexOf("Square") != -1) {
            screenLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    AppUtils.getScreenWidth(), AppUtils.getScreenWidth()));
            layoutParams = new RelativeLayout.LayoutParams(
                    AppUtils.getScreenWidth(), AppUtils.getScreenWidth());
            layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        }else if (videoPath.indexOf("Portrait") != -1){
            screenLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }else{
            screenLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        // Pinning the VideoView to all four edges of screenLayout stretches it across the whole
        // container, whatever size the branch above chose.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        videoView.setLayoutParams(layoutParams);
    }

    /**
     * Decides what back does on the "vmaker" path. One call in every five shows a prompt; the
     * other calls go home, or to the create-more dialog.
     */
    private  void  handleExit()
    {
        int clickCount = PreferenceManager.getClickCount();

        // The remainder is taken before the stored count is bumped. Counts 0, 5, 10 and so on give
        // 0 and a prompt turn. Counts 1 to 4 fall to the else branch.
        int promptTurn=clickCount % 5;
        PreferenceManager.setClickCount(clickCount + 1);
        if (promptTurn == 0) {

            // Once the user has accepted the rate prompt more than twice, or declined it more than
            // three times, the share-app dialog replaces the rate dialog. For example, rate count
            // 3 with share count 0 already switches.
            if (PreferenceManager.getRateCount() > 2|| PreferenceManager.getShareCount() > 3) {
                showShareAppDialog();
            }else{

                final Dialog dialog = new Dialog(activityContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.dialog_rate_us);

                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                params.copyFrom(window.getAttributes());

                // Screens 720 pixels or wider get a fixed 320 dp dialog width. Narrower screens
                // let the dialog span the full width. The same rule sizes every dialog in this
                // class.
                if (AppUtils.getScreenWidth() >= 720)
                    params.width = AppUtils.dpToPx(320);
                else
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;

                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER_HORIZONTAL;
                window.setAttributes(params);

                CustomTextView header=(CustomTextView)dialog.findViewById(R.id.tvHeader) ;

                header.setText("Rate our App?");
                CustomTextView cancel=(CustomTextView)dialog.findViewById(R.id.tvCancel);
                cancel.setText("NOT NOW");
                CustomTextView save=(CustomTextView)dialog.findViewById(R.id.tvSave);
                save.setText("YES");

                cancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Declining the rate prompt counts toward the share threshold. After four
                        // declines (share count above 3), later prompt turns show the share-app
                        // dialog instead.
                        PreferenceManager.setShareCount(PreferenceManager.getShareCount()+1);
                        dialog.dismiss();
                        Intent intent = new Intent(VideoViewActivity.this,MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
                save.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        PreferenceManager.setRateCount(PreferenceManager.getRateCount()+1);
                        // Request code 99 makes onActivityResult send the user home once they come
                        // back from the store page, whatever the result; with no store app, home
                        // comes at once.
                        try {
                            VideoViewActivity.this.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=top.app.moviemaker.weddingvideomaker")), 99);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activityContext, "No app store found.", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(VideoViewActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            finish();
                        }
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }
        else{
            // Off turns go to the create-more question when the video came from "vmaker". Every
            // other source clears the task and returns to MainActivity.
            if(sourceActivity.equals("vmaker")) {
                showCreateMoreDialog();
            }
            else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

        }
    }

    /**
     * Asks whether to make another video. Both buttons dismiss, clear the task and start
     * MainActivity. The header keeps the text from dialog_ask_morecreate, since it is never set
     * here.
     */
    private  void  showCreateMoreDialog()
    {
        final Dialog dialog = new Dialog(activityContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_ask_morecreate);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        params.copyFrom(window.getAttributes());

        if (AppUtils.getScreenWidth() >= 720)
            params.width = AppUtils.dpToPx(320);
        else
            params.width = WindowManager.LayoutParams.MATCH_PARENT;

        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        window.setAttributes(params);

        CustomTextView header = (CustomTextView) dialog.findViewById(R.id.tvHeader);


        CustomTextView btnNegative = (CustomTextView) dialog.findViewById(R.id.tvCancel);
        btnNegative.setText("NOT NOW");

        CustomTextView btnPositive = (CustomTextView) dialog.findViewById(R.id.tvSave);
        btnPositive.setText("YES");

        btnNegative.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(VideoViewActivity.this,MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
        btnPositive.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(VideoViewActivity.this, MainActivity.class);
                // The only difference from the negative button is this extra, value 1, which
                // MainActivity receives under "createmore".
                intent.putExtra("createmore", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Second stage of the prompt. Once the rate count is above 4 or the share count is above 6,
     * the activity just finishes, and no MainActivity start is issued.
     */
    private void showShareAppDialog(){


        if (PreferenceManager.getRateCount() > 4|| PreferenceManager.getShareCount() > 6) {
            finish();
        }else {

            final Dialog dialog = new Dialog(activityContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.dialog_rate_us);
            // The dialog cannot be cancelled, so it closes only through one of its two buttons.
            // Both buttons leave the screen.
            dialog.setCancelable(false);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            params.copyFrom(window.getAttributes());

            if (AppUtils.getScreenWidth() >= 720)
                params.width = AppUtils.dpToPx(320);
            else
                params.width = WindowManager.LayoutParams.MATCH_PARENT;

            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER_HORIZONTAL;
            window.setAttributes(params);

            CustomTextView header=(CustomTextView)dialog.findViewById(R.id.tvHeader) ;

            header.setText("Share App to Friend ?");
            // Unlike the rate dialog, the button labels here are not set, so they show the text
            // from the dialog_rate_us layout.
            CustomTextView cancel=(CustomTextView)dialog.findViewById(R.id.tvCancel);

            CustomTextView save=(CustomTextView)dialog.findViewById(R.id.tvSave);


            cancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    PreferenceManager.setShareCount(PreferenceManager.getShareCount()+1);
                    dialog.dismiss();
                    Intent intent = new Intent(VideoViewActivity.this,MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            });
            save.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    PreferenceManager.setRateCount(PreferenceManager.getRateCount()+1);
                    try {
                        // The result arrives in onActivityResult with code 99, which then clears
                        // the task and goes home.
                        VideoViewActivity.this.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=top.app.moviemaker.weddingvideomaker")), 99);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activityContext, "No app store found.", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(VideoViewActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    }
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Request code 99 comes from the store page opened by the rate and share-app dialogs, and from
     * the single-app share in InstagramShareListener. Any result code for 99, including a cancel,
     * clears the task and starts MainActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 99:
                Intent intent = new Intent(this,MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Shared exit path for the hardware back key and the toolbar back button (BackListener).
     */
    @Override
    public void onBackPressed()
    {
        if(videoView!=null && videoView.isPlaying())
        {
            videoView.pause();
            // Resets the bar at once, because the progress runnable removed below will not run
            // again to update it.
            videoSeekBar.setProgress(0);
        }
        try {
            handler.removeCallbacks(progressRunnable);
        }catch (Exception e){

        }

        // Callers other than "vmaker" release the player with suspend before going home; the
        // "vmaker" path leaves that to handleExit or to finish.
        if(!sourceActivity.equals("vmaker"))
        {
            if(videoView!=null)
                videoView.suspend();
            Intent intent=new Intent(this,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        else {
            // playerReady is false only after a playback error. In that case the prompts are
            // skipped and the task is cleared straight to MainActivity.
            if (playerReady) {
                handleExit();
            } else {
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
        }


    }

    /**
     * Shows the preview button only when called with the screen layout while the video plays. It
     * leaves the playback state unchanged.
     */
    @Override
    public void onClick(View v)
    {
        if(v==screenLayout)
        {
            if(videoView.isPlaying())
            {
                previewButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Order matters here. The orientation is requested before setContentView, the views are found
     * before layout and player setup use them, and the ad is loaded last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the display on while this screen is shown; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoPath=getIntent().getStringExtra("videourl");
        context=this;
        sourceActivity=getIntent().getStringExtra("fromactivity");

        // Landscape is chosen only when the path has no "/Square/" or "/Portrait/" folder and
        // either has a "/Landscape/" folder or has an 'l' as the fifth character from the end. For
        // example, in "clip_l.mp4" (length 10), index 5 is 'l', just before ".mp4". All other
        // paths get portrait.
        if (videoPath.indexOf("/Square/") == -1 && videoPath.indexOf("/Portrait/")==-1
                && (videoPath.indexOf("/Landscape/")!=-1||videoPath.charAt(videoPath.length()-5)=='l')) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{               setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_view_share);

        activityContext=this;


        toolbar=(Toolbar)findViewById(R.id.maintoolbar);
        initViews();

        setupVideoLayout();

        setupVideoPlayer();


        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");

        // Native banner ad with the placement id from the fb_native_banner1 string. Only the
        // loaded callback acts; the other callbacks are empty.
        nativeBannerAd = new NativeBannerAd(this, getResources().getString(R.string.fb_native_banner1));
        nativeBannerAd.setAdListener(new NativeAdListener() {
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

                if (VideoViewActivity.this == null) {
                    return;
                }
                // Create native UI using the ad metadata.
                NativeAdViewAttributes viewAttributes = new NativeAdViewAttributes()
                        .setBackgroundColor(Color.BLACK)
                        .setTitleTextColor(Color.WHITE)
                        .setDescriptionTextColor(Color.LTGRAY)
                        .setButtonColor(Color.WHITE)
                        .setButtonTextColor(Color.BLACK);

                // Renders the ad as a 100-height banner with a black background and white text,
                // and appends it to the native_banner3 container. Each load callback adds another
                // child.
                View adView = NativeBannerAdView.render(VideoViewActivity.this, nativeBannerAd, NativeBannerAdView.Type.HEIGHT_100, viewAttributes);
                RelativeLayout nativeAdLayout = (RelativeLayout) findViewById(R.id.native_banner3);
                nativeAdLayout.addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad was clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        });

        // load the ad
        nativeBannerAd.loadAd();


    }


    /**
     * Destroys the native ad. The ad object is created in onCreate, so it exists by the time this
     * runs.
     */
    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        nativeBannerAd.destroy();

        super.onDestroy();

    }

    /**
     * Pauses only real playback, and records that in wasPlaying so onResume can restart it.
     * Stopping the runnable here keeps it from posting while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(videoView!=null) {
            if (videoView.isPlaying()) {
                videoView.pause();
                wasPlaying = true;
                handler.removeCallbacks(progressRunnable);
                previewButton.setImageResource(R.drawable.preview_play);
            }
        }
    }

    /**
     * Only user drags seek the player. The progress runnable also calls setProgress, which arrives
     * here with fromUser false; seeking on those calls would make the player seek every 100 ms.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser)
        {
            videoView.seekTo(progress);
            try {
                elapsedText.setText(""+formatTime(progress));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restarts only playback that onPause interrupted. The button shows the stop image but is
     * hidden until the user taps the screen, and updates resume after 100 ms.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(videoView!=null)
        {
            if(wasPlaying)
            {
                wasPlaying=false;
                videoView.start();

                previewButton.setImageResource(R.drawable.preview_stop);
                previewButton.setVisibility(View.GONE);
                handler.postDelayed(progressRunnable, 100);
            }

        }

    }

    /**
     * Play and pause toggle for both the screen area and the preview button. It keeps the button
     * image and the progress runnable in step with the player state.
     */
    class PreviewToggleListener implements OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            if(videoView==null)
                return;

            if(videoView.isPlaying())
            {
                videoView.pause();
                previewButton.setVisibility(View.VISIBLE);
                previewButton.setImageResource(R.drawable.preview_play);
                handler.removeCallbacks(progressRunnable);
            }
            else
            {
                videoView.start();

                previewButton.setImageResource(R.drawable.preview_stop);
                previewButton.setVisibility(View.VISIBLE);
                // The first tick comes 100 ms after start, and from then on the runnable posts
                // itself again.
                handler.postDelayed(progressRunnable, 100);
            }


        }
    }
    /**
     * No action is needed at drag start or end, because onProgressChanged seeks on each user move.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }



    /**
     * Declared down here but initialized with the other fields when the activity is constructed,
     * so handler.removeCallbacks can name it from anywhere.
     */
    Runnable progressRunnable=new ProgressUpdater();
    /**
     * Posted 2000 ms after a successful delete. It drops any other pending copy of itself, then
     * clears the task to MainActivity and finishes.
     */
    Runnable returnHomeRunnable=new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(returnHomeRunnable);
            Intent intent = new Intent(VideoViewActivity.this,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Copies the player position in milliseconds to the seek bar and elapsed label, then posts
     * itself again 100 ms later. Once the player is not playing, it simply does not post again, so
     * the chain ends by itself.
     */
    class ProgressUpdater implements Runnable
    {
        @Override
        public void run()
        {
            if(videoView!=null && videoView.isPlaying())
            {
                int position=videoView.getCurrentPosition();
                videoSeekBar.setProgress(position);
                try {
                    elapsedText.setText(""+formatTime(position));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                handler.postDelayed(progressRunnable, 100);
            }
        }
    }

    class PreparedListener implements OnPreparedListener
    {

        @Override
        public void onPrepared(MediaPlayer mp)
        {
            // Moves the player to 1000 ms, while the seek bar and label below are still set to
            // zero.
            videoView.seekTo(1000);

            previewButton.setImageResource(R.drawable.preview_play);
            videoSeekBar.setProgress(0);
            elapsedText.setText("00:00");

            // The duration in milliseconds becomes the seek bar maximum, so positions from
            // getCurrentPosition and seekTo map one to one onto the bar.
            duration=videoView.getDuration();
            videoSeekBar.setMax(duration);
            try {
                durationText.setText(""+formatTime(duration));
            } catch (Exception e) {
            }
            // Set back to true so that a later successful prepare restores the prompt path in
            // onBackPressed.
            playerReady=true;
        }
    }

    /**
     * Marks the player as failed, so that back on the "vmaker" path skips the prompts. Returning
     * true tells VideoView the error is handled, so it shows no error dialog of its own.
     */
    class ErrorListener implements OnErrorListener
    {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            playerReady=false;
            Toast.makeText(activityContext, "Video Player Supporting issue.", Toast.LENGTH_SHORT).show();

            try {
                handler.removeCallbacks(progressRunnable);
            }catch (Exception e){

            }
            return true;
        }
    }

    /**
     * Resets the controls to their start state at the end of playback and stops the updates,
     * because the runnable would otherwise stop only on its next tick.
     */
    class CompletionListener implements OnCompletionListener
    {

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            previewButton.setVisibility(View.VISIBLE);
            previewButton.setImageResource(R.drawable.preview_play);
            videoSeekBar.setProgress(0);
            elapsedText.setText("00:00");
            handler.removeCallbacks(progressRunnable);

        }

    }

    /**
     * Routes the toolbar back button through onBackPressed, so it takes the same stop, prompt and
     * exit logic as the hardware key.
     */
    class BackListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            onBackPressed();
        }

    }
    /**
     * Pauses and goes home without any prompt. It uses CLEAR_TOP with NEW_TASK, while the other
     * exits use CLEAR_TASK.
     */
    class NextListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if(videoView!=null && videoView.isPlaying())
                videoView.pause();

            Intent intent = new Intent(VideoViewActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Opens the system chooser to share the video file. When an interstitial is loaded, the share
     * waits until the ad is dismissed.
     */
    class ShareListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Installs a VM policy with no checks, so the file: Uri put in the intent below is not
            // rejected when the intent leaves the app.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

            if(AdHelper.interstitialAd.isAdLoaded()){
                AdHelper.showInterstitial(VideoViewActivity.this);
                // The listener is attached to the shared interstitial after show and replaces any
                // earlier one. Dismissal triggers a reload for the next use, and only then the
                // share.
                AdHelper.interstitialAd.setAdListener(new AbstractAdListener() {

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        super.onInterstitialDismissed(ad);
                        AdHelper.interstitialAd.loadAd();
                        if(videoView!=null && videoView.isPlaying())
                        {
                            videoView.pause();
                        }
                        Uri uri = Uri.fromFile(new File(videoPath));
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        try
                        {
                            activityContext.startActivity(Intent.createChooser(shareIntent, "Share Video using"));
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(activityContext, "No application found to open this file.", Toast.LENGTH_LONG).show();

                        }
                    }
                });

            }else{

                if(videoView!=null && videoView.isPlaying())
                {
                    videoView.pause();
                }
                Uri uri = Uri.fromFile(new File(videoPath));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try
                {
                    activityContext.startActivity(Intent.createChooser(shareIntent, "Share Video using"));
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(activityContext, "No application found to open this file.", Toast.LENGTH_LONG).show();

                }
            }



        }
    }

    class WhatsAppShareListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {

            // The same ad gating as the general share. setPackage limits the intent to that one
            // app, so ActivityNotFoundException means it is not installed. It carries the video file.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            if(AdHelper.interstitialAd.isAdLoaded()){
                AdHelper.showInterstitial(VideoViewActivity.this);
                // Each press replaces the ad listener on the shared interstitial, so only the most
                // recent share action runs on dismissal.
                AdHelper.interstitialAd.setAdListener(new AbstractAdListener() {

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        super.onInterstitialDismissed(ad);
                        AdHelper.interstitialAd.loadAd();
                        if(videoView!=null && videoView.isPlaying())
                        {
                            videoView.pause();
                        }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setPackage("com.whatsapp");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));

                        try {
                            startActivity(shareIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, "Whatsapp have not been installed", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });

            }else{

                if(videoView!=null && videoView.isPlaying())
                {
                    videoView.pause();
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setPackage("com.whatsapp");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
                try {
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "Whatsapp have not been installed", Toast.LENGTH_SHORT)
                            .show();
                }
            }



        }
    }

    /**
     * Shares the video to one fixed package. A null launch intent means that package is not
     * installed, and only a toast is shown.
     */
    class InstagramShareListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if(videoView!=null && videoView.isPlaying())
            {
                videoView.pause();
                previewButton.setImageResource(R.drawable.preview_play);
            }

            Intent appStartIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
            if (null != appStartIntent) {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setPackage("com.instagram.android");

                try {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + videoPath));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent.setType("video/*");
                // Started for a result with code 99, so returning from the other app leads
                // onActivityResult to clear the task and go home.
                startActivityForResult(intent, 99);
            } else
                Toast.makeText(getApplicationContext(), "Please download Instagram App", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Confirms, then deletes the video file and its media store row. When an interstitial is
     * loaded, the whole flow waits until the ad is dismissed.
     */
    class DeleteListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {

            if(AdHelper.interstitialAd.isAdLoaded()){
                AdHelper.showInterstitial(VideoViewActivity.this);
                AdHelper.interstitialAd.setAdListener(new AbstractAdListener() {

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        super.onInterstitialDismissed(ad);
                        AdHelper.interstitialAd.loadAd();
                        // Stops playback and the updates, and releases the player with suspend
                        // before the file is removed.
                        if(videoView!=null)
                        {
                            if(videoView.isPlaying())
                                videoView.pause();

                            handler.removeCallbacks(progressRunnable);
                            videoView.suspend();
                        }
                        final File file = new File(videoPath);

                        // Uses the AppDialogTheme style. The OK listener has the file object and
                        // path captured from above.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppDialogTheme);
                        builder.setMessage("Are you sure to delete this video?");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The file and then its media store row, matched by path, are
                                // removed; any exception is ignored. The return home is scheduled
                                // 2 s later once the file is gone; while it is still there the user
                                // is told and stays.
                                if(file.exists())
                                {
                                    try {
                                        if(file.delete())
                                            getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{videoPath});
                                    }catch (Exception e){
                                    }
                                }
                                dialog.dismiss();
                                if(file.exists())
                                    Toast.makeText(context, "The video could not be deleted.", Toast.LENGTH_SHORT).show();
                                else
                                    handler.postDelayed(returnHomeRunnable, 2000);
                            }
                        });
                        // Cancel only closes the dialog. Playback stays suspended and the user
                        // remains on this screen.
                        class CancelDialogListener implements DialogInterface.OnClickListener{

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                        builder.setNegativeButton("Cancel", new CancelDialogListener());
                        Dialog dialog = builder.create();
                        // The window is sized after show(). Wide screens get 320 dp; narrow ones
                        // get full width with an 8 dp horizontal margin value.
                        dialog.show();

                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        params.copyFrom(dialog.getWindow().getAttributes());

                        if(AppUtils.getScreenWidth()>=720)
                            params.width=AppUtils.dpToPx(320);
                        else
                        {
                            params.width=WindowManager.LayoutParams.MATCH_PARENT;
                            params.horizontalMargin=AppUtils.dpToPx(8);
                        }

                        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        dialog.getWindow().setAttributes(params);
                    }
                });

            }else {
                // Without a loaded interstitial, the same stop, confirm, delete and resize steps
                // run at once.
                if (videoView != null) {
                    if (videoView.isPlaying())
                        videoView.pause();

                    handler.removeCallbacks(progressRunnable);
                    videoView.suspend();
                }
                final File file = new File(videoPath);

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppDialogTheme);
                builder.setMessage("Are you sure to delete this video?");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file, and once it is gone its media store row, are removed only if
                        // the file still exists. The return home comes 2 s later when no file is
                        // left; a file that could not be deleted is reported and the user stays.
                        if (file.exists()) {
                            try {
                                if (file.delete())
                                    getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{videoPath});
                            } catch (Exception e) {
                            }
                        }
                        dialog.dismiss();
                        if (file.exists())
                            Toast.makeText(context, "The video could not be deleted.", Toast.LENGTH_SHORT).show();
                        else
                            handler.postDelayed(returnHomeRunnable, 2000);
                    }
                });
                class CancelDialogListener implements DialogInterface.OnClickListener {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
                builder.setNegativeButton("Cancel", new CancelDialogListener());
                // Built and shown right away. The resize below follows the same width rule as the
                // ad-gated branch.
                Dialog dialog = builder.create();
                dialog.show();

                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(dialog.getWindow().getAttributes());

                if (AppUtils.getScreenWidth() >= 720)
                    params.width = AppUtils.dpToPx(320);
                else {
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.horizontalMargin = AppUtils.dpToPx(8);
                }

                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(params);
            }
        }

    }

}

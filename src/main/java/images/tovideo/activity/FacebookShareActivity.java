/*
 * Previews a local video, whose path comes from the "videourl" intent extra, in a square player
 * with a seek bar and elapsed and total time labels, then posts it to Facebook with the typed
 * description. Playback is driven by the prepared, completion and error listeners plus a
 * ProgressUpdater loop on the shared handler, which the play/pause button starts and stops.
 * Posting goes through postVideo, which either shares at once or first logs in for
 * publish_actions. onActivityResult has to forward to callbackManager so that the login outcome
 * reaches LoginCallback. ShareCallback closes the shared progressDialog and ends the screen on
 * success.
 */
package images.tovideo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;

import images.tovideo.utils.AppUtils;
import images.tovideo.view.CustomTextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import top.app.moviemaker.weddingvideomaker.R;

public class FacebookShareActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    String videoPath;
    VideoView videoView;
    ImageButton backButton, previewButton;
    Button postButton;
    RelativeLayout screenLayout;
    SeekBar seekBar;
    EditText descriptionEdit;
    CustomTextView leftTimeText, rightTimeText;
    /**
     * Length of the video in milliseconds, taken from the MediaPlayer once it is prepared; it
     * becomes the seek bar's max, so seek bar progress is measured in milliseconds.
     */
    int duration = 0;

    /**
     * Built with no Looper argument while the activity is constructed on the main thread, so
     * progressRunnable runs there and may update views.
     */
    Handler handler = new Handler();
    CallbackManager callbackManager;

    Context context;
    /**
     * Stays null until the first post attempt; postVideo only builds a dialog while this is null.
     */
    ProgressDialog progressDialog = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook login activity's result never reaches the
        // LoginCallback registered on callbackManager, and the post never continues.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Elapsed-time text as zero-padded minutes and seconds; minutes are not wrapped into hours.
     * For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "02:05", while 3725000
     * ms gives "62:05".
     */
    public static String formatTime(long millis) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);
        postButton = (Button) findViewById(R.id.ivBtnPost);
        postButton.setOnClickListener(postClickListener);
        screenLayout = (RelativeLayout) findViewById(R.id.rlScreenView);
        videoView = (VideoView) findViewById(R.id.vvScreen);
        previewButton = (ImageButton) findViewById(R.id.ivBtnPreview);
        previewButton.setOnClickListener(previewClickListener);
        seekBar = (SeekBar) findViewById(R.id.seekVideo);
        seekBar.setOnSeekBarChangeListener(this);
        leftTimeText = (CustomTextView) findViewById(R.id.tvSeekLeft);
        rightTimeText = (CustomTextView) findViewById(R.id.tvSeekRight);
        descriptionEdit = (EditText) findViewById(R.id.edFbContent);
        // Prefills the description so a post never goes out with an empty text unless the user
        // clears it.
        descriptionEdit.setText("VideoMaker...");
    }

    /**
     * Shares the file at videoPath directly when the token holds publish_actions. Otherwise it
     * starts a login that asks for publish_actions, and LoginCallback calls back into this method once that
     * login succeeds.
     */
    private void postVideo(final String description) {
        ShareVideo video = new ShareVideo.Builder().setLocalUrl(Uri.parse("file://" + videoPath)).build();
        ShareVideoContent shareContent = new ShareVideoContent.Builder().setContentDescription(description).setVideo(video).build();

        if (hasPublishPermission()) {
            // The dialog cannot be cancelled by the user and is closed only by ShareCallback,
            // whatever the share outcome.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Posting video on Facebook...");
                progressDialog.show();
            }
            if (hasPublishPermission()) {
                ShareApi.share(shareContent, new ShareCallback());
            } else {
                Toast.makeText(context, "Permission not Granted it", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Launches Facebook's login screen. Its result comes back later through
            // onActivityResult, so the callback registered on the next line is in place before the
            // result is delivered.
            LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
            LoginManager.getInstance().registerCallback(callbackManager, new LoginCallback());
        }
    }


    /**
     * Preparation is asynchronous; duration, the seek bar range and the total time label stay
     * unset until PreparedListener runs.
     */
    private void setupVideoPlayer() {
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(new PreparedListener());
        videoView.setOnErrorListener(new ErrorListener());
        videoView.setOnCompletionListener(new CompletionListener());
    }

    /**
     * The current token is null when no one is logged in, and that counts as having no permission.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_facebook);
        context = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoPath = getIntent().getStringExtra("videourl");
        // The SDK must be initialised before the CallbackManager is created and before any login
        // or share call.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        initViews();
        // The frame is made square, with both sides set to the screen width less
        // AppUtils.dpToPx(32), and placed below a top margin of AppUtils.dpToPx(16).
        int width = AppUtils.getScreenWidth() - AppUtils.dpToPx(32);
        LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(width, width);
        linearLayoutParam.setMargins(0, AppUtils.dpToPx(16), 0, 0);
        screenLayout.setLayoutParams(linearLayoutParam);
        // The player fills the square frame by matching the parent and aligning to all four of its
        // edges.
        RelativeLayout.LayoutParams relativeLayoutParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        videoView.setLayoutParams(relativeLayoutParam);
        setupVideoPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the keep-screen-on flag that onCreate set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress calls from ProgressUpdater and the listeners also fire this callback with
        // fromUser false. Without the check, each such update would seek the video back to the
        // position it had just reported.
        if (fromUser) {
            // progress is already in milliseconds because the seek bar's max is the duration.
            videoView.seekTo(progress);
            try {
                leftTimeText.setText(formatTime(progress));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    View.OnClickListener postClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Concatenating with "" turns the Editable into a String snapshot of the current text.
            postVideo(""+descriptionEdit.getText());
        }
    };

    View.OnClickListener previewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (videoView == null)
                return;
            // Toggles playback. Pausing cancels the pending progress update, and starting
            // schedules the first update 100 ms later.
            if (videoView.isPlaying()) {
                videoView.pause();
                previewButton.setImageResource(R.drawable.video_play);
                handler.removeCallbacks(progressRunnable);
            } else {
                videoView.start();
                previewButton.setImageResource(R.drawable.video_pause);
                handler.postDelayed(progressRunnable, 100);
            }
        }
    };

    /**
     * Reschedules itself every 100 ms while the video plays and stops on its own once playback has
     * paused or ended.
     */
    class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            if (videoView == null || !videoView.isPlaying())
                return;
            int progress = videoView.getCurrentPosition();
            seekBar.setProgress(progress);
            try {
                leftTimeText.setText(formatTime(progress));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            handler.postDelayed(progressRunnable, 100);
        }
    }

    /**
     * A single shared instance, so that removeCallbacks can cancel the pending update by identity.
     */
    Runnable progressRunnable = new ProgressUpdater();

    class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The video is placed 100 ms in, while the seek bar and label are reset to zero.
            videoView.seekTo(100);
            previewButton.setImageResource(R.drawable.video_play);
            seekBar.setProgress(0);
            leftTimeText.setText("00:00");
            // For example, a 95000 ms video sets the seek bar max to 95000 and the right label to
            // "01:35".
            duration = mp.getDuration();
            seekBar.setMax(duration);
            try {
                rightTimeText.setText(formatTime(duration));
            } catch (Exception e) {
            }
        }
    }

    class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Resets the player to the same state as after preparing, so the next press of play
            // starts from the beginning.
            videoView.seekTo(100);
            previewButton.setImageResource(R.drawable.video_play);
            seekBar.setProgress(0);
            leftTimeText.setText("00:00");
            handler.removeCallbacks(progressRunnable);
        }
    }

    class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Toast.makeText(context, "Video Player Supporting issue.", Toast.LENGTH_SHORT).show();
            try {
                handler.removeCallbacks(progressRunnable);
            } catch (Exception e) {

            }
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and the completion listener is not called.
            return true;
        }
    }

    class LoginCallback implements FacebookCallback<LoginResult> {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // Login succeeded, so the token should now hold publish_actions and postVideo goes
            // down its share branch.
            progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Posting video on Facebook...");
            progressDialog.show();
            // progressDialog is already non-null here, so postVideo does not create a second dialog.
            postVideo("" + descriptionEdit.getText());
        }

        @Override
        public void onCancel() {
            // No progress dialog exists at this stage of the login path, so there is nothing to
            // dismiss.
            Toast.makeText(context, "Authorization reason login be Cancelled.", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(FacebookException error) {
            Toast.makeText(context, "Authorization error in login.", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Each of the three outcomes dismisses the progress dialog if it is showing; only success
     * closes the activity.
     */
    class ShareCallback implements FacebookCallback<Sharer.Result> {
        @Override
        public void onCancel() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(context, "Authorization reason post be Cancelled.", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(FacebookException error) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(context, "Authorization error...", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onSuccess(Sharer.Result result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(context, "You can now watch your video on Facebook Wall.", Toast.LENGTH_SHORT).show();
            // The screen closes only after a successful post; after a cancel or error the user
            // stays here and can press post again.
            finish();
        }
    }
}

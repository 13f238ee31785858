/*
 * Runs the music controls. createView inflates the panel and wires the offline and online buttons
 * to openAudioSelect with 1 and 0, the remove button to resetAudio, and the seek bar to this
 * listener. setTrack fills in the name and the seek range of a chosen track and posts
 * ProgressUpdater to place the time label under the thumb. Each progress change moves that label,
 * shows mm:ss and forwards the position to setPlayPosition. createView must run before setTrack,
 * because the views it uses are looked up there, and the context must be a VideoMakerActivity.
 */
package top.images.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import images.tovideo.view.MySeekBar;

import java.util.concurrent.TimeUnit;

import top.app.moviemaker.weddingvideomaker.R;
import top.app.moviemaker.weddingvideomaker.VideoMakerActivity;

public class MusicPanel implements SeekBar.OnSeekBarChangeListener {
    LinearLayout musicMenu;
    LinearLayout musicView;
    LayoutInflater inflater;
    MySeekBar seekBar;
    RelativeLayout.LayoutParams thumbLayoutParams;
    TextView thumbText;
    TextView musicNameText;
    /**
     * Created in the constructor, so posts run on the looper of the thread that built the panel.
     */
    Handler handler;
    Runnable progressRunnable;

    RemoveMusicListener removeListener;
    OnlineMusicListener onlineListener;
    OfflineMusicListener offlineListener;

    Context context;

    public MusicPanel(Context context) {
        this.context = context;
        handler = new Handler();
        onlineListener = new OnlineMusicListener();
        offlineListener = new OfflineMusicListener();
        removeListener = new RemoveMusicListener();
        progressRunnable = new ProgressUpdater();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Whole minutes, then the seconds left over; 125000 ms gives 2 and 125 - 120 = 5, so "02:05".
     * Minutes do not wrap into hours: 3723000 ms gives "62:03".
     */
    public static String formatTime(long ms) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(ms),
                TimeUnit.MILLISECONDS.toSeconds(ms)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms)));
    }

    @SuppressLint("InflateParams")
    public View createView() {

        View musicPanelLayout = inflater.inflate(R.layout.view_preview_music, null);
        musicMenu = (LinearLayout) musicPanelLayout.findViewById(R.id.ll_music_menu);
        musicView = (LinearLayout) musicPanelLayout.findViewById(R.id.ll_music_view);

        TextView btnOffline = (TextView) musicPanelLayout.findViewById(R.id.ivbtn_preview_music_offline);
        btnOffline.setOnClickListener(offlineListener);
        TextView btnOnline = (TextView) musicPanelLayout.findViewById(R.id.ivbtn_preview_music_online);
        btnOnline.setOnClickListener(onlineListener);

        musicNameText = (TextView) musicPanelLayout.findViewById(R.id.tv_music_name);
        thumbText = (TextView) musicPanelLayout.findViewById(R.id.tv_thumb_view);
        // These params are kept and changed in place each time the label is repositioned.
        thumbLayoutParams = (RelativeLayout.LayoutParams) thumbText.getLayoutParams();

        ImageView removeBtn = (ImageView) musicPanelLayout.findViewById(R.id.btn_remove_music);
        removeBtn.setOnClickListener(removeListener);

        seekBar = (MySeekBar) musicPanelLayout.findViewById(R.id.seek_music);
        seekBar.setOnSeekBarChangeListener(this);

        showMusicViews();
        musicMenu.setVisibility(View.VISIBLE);

        return musicPanelLayout;
    }

    /**
     * position and duration share one unit with formatTime, which reads progress as milliseconds.
     */
    public void setTrack(String path, String name, int position, int duration) {
        showMusicViews();

        musicView.setVisibility(View.VISIBLE);
        musicNameText.setText(name + "");
        // The max is set before the progress, so a position beyond the previous max is not clamped
        // down to it.
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        // Placement is deferred by 100 ms and reads the thumb bounds and label width at that later
        // moment.
        handler.postDelayed(progressRunnable, 100);

    }

    void showMusicViews() {
        musicMenu.setVisibility(View.VISIBLE);
        musicView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        thumbLayoutParams.addRule(RelativeLayout.BELOW, bar.getId());
        // Centres the label under the thumb: a thumb centre at 300 px and a label 80 px wide give
        // a left margin of 260.
        thumbLayoutParams.setMargins(bar.getThumb().getBounds().centerX()
                - (thumbText.getWidth() / 2), 0, 0, 0);
        thumbText.setLayoutParams(thumbLayoutParams);
        // Runs for changes made in code as well as by the user, since fromUser is not checked;
        // setProgress in setTrack therefore also reaches setPlayPosition when the value changes.
        thumbText.setText(formatTime(progress));
        ((VideoMakerActivity) context).setPlayPosition(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {

    }

    /**
     * Repeats the label placement from onProgressChanged for the current progress, without calling
     * setPlayPosition.
     */
    class ProgressUpdater implements Runnable {

        @Override
        public void run() {
            thumbLayoutParams.addRule(RelativeLayout.BELOW, seekBar.getId());
            thumbLayoutParams.setMargins(seekBar.getThumb().getBounds().centerX()
                    - (thumbText.getWidth() / 2), 0, 0, 0);
            thumbText.setLayoutParams(thumbLayoutParams);
            thumbText.setText(formatTime(seekBar.getProgress()));
            // Removes any pending posts of itself, so one setTrack leads to one placement rather
            // than a loop.
            handler.removeCallbacks(progressRunnable);
        }
    }

    class RemoveMusicListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showMusicViews();
            musicMenu.setVisibility(View.VISIBLE);
            // Hides only the track row; the menu for picking a new source stays visible.
            musicView.setVisibility(View.GONE);
            ((VideoMakerActivity) context).resetAudio();
        }
    }

    class OnlineMusicListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ((VideoMakerActivity) context).openAudioSelect(0);
        }
    }

    class OfflineMusicListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ((VideoMakerActivity) context).openAudioSelect(1);
        }
    }

}

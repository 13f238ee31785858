/*
 * Robolectric tests of VideoMakerActivity's preview screen, plus the shared helpers that
 * VideoExportTest imports. open rebuilds the state the photo screens leave behind. It grants
 * storage permissions and writes solid red, green and blue frames, listed in both
 * AppUtils.selectedImages and AdHelper.framePaths. It clears the overlay and the filter, selects
 * the default theme, then builds the activity through its lifecycle. idle runs the main looper's
 * pending work once, and waitFor keeps pumping it while worker threads finish. setUp gives each
 * test a fresh activity, and the tests check timeline text, dialogs, toasts, started intents and
 * player state after clicks.
 */
package top.app.moviemaker.weddingvideomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import images.tovideo.ImageCreatorService;
import images.tovideo.activity.AudioSelectActivity;
import images.tovideo.activity.ThemeTabActivity;
import images.tovideo.ads.AdHelper;
import images.tovideo.data.MediaItem;
import images.tovideo.theme.ThemeType;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;
import top.images.editpack.PhotoEditorActivity;

import static images.tovideo.ImageCreatorServiceTest.photo;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w160dp-h240dp")
public class VideoMakerActivityTest {
    VideoMakerActivity activity;

    /** The state the photo screens leave: three frames in QyzxcTmp, listed in the session. */
    public static VideoMakerActivity open() throws Exception {
        // Granted first, so storage permission checks pass when the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These static lists and fields outlive a single activity, so they are cleared before the
        // frames are listed again.
        AdHelper.framePaths.clear();
        AppUtils.selectedImages.clear();
        AppUtils.framePath = null;
        AppUtils.filterIndex = -1;
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            MediaItem item = new MediaItem();
            // %05d with i + 1 names the frames frame_00001.jpg to frame_00003.jpg.
            item.path = photo(String.format("frame_%05d.jpg", i + 1), colours[i]);
            item.isLocal = true;
            AppUtils.selectedImages.add(item);
            AdHelper.framePaths.add(item.path);
        }
        AdHelper.getInstance().setSelectedTheme(ThemeType.DEFAULT.toString());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        VideoMakerActivity activity = Robolectric.buildActivity(VideoMakerActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs only tasks already due. Delayed posts need idleFor, as in waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background work (image loader, tasks, ffmpeg) goes on. */
    public static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Deadline of 60 s of wall-clock time. When it passes, the assertion fails with "timed
        // out".
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives worker threads real time. idleFor then advances the looper clock by
            // 100 ms and runs whatever became due, including delayed posts.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = open();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click applies posted UI updates before the caller asserts.
        idle();
    }

    private String timeline() {
        return ((TextView) activity.findViewById(R.id.tv_seek_player)).getText().toString();
    }

    @Test
    public void opensOnTheFramesAndStartsTheRenderer() {
        // The title counts the three frames from open.
        assertEquals("Preview (3)", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        // Default 2 s per slide: (3 - 1) x 2 = 4 s, shown as "00:04".
        assertEquals("00:04", timeline());
        assertEquals(ImageCreatorService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertFalse(PreferenceManager.hasMusic());

        // A page opens the photo editor on its image.
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.getChildAt(0).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
    }

    @Test
    public void slideTimeSetsTheTimeline() {
        click(R.id.tv_sec_four);
        // 4 s per slide: (3 - 1) x 4 = 8 s.
        assertEquals("00:08", timeline());

        click(R.id.tv_sec_custom);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText seconds = dialog.findViewById(R.id.edSlideTime);
        // Saving with an empty field is refused with a toast.
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Please Enter Slide Time.", ShadowToast.getTextOfLatestToast());
        seconds.setText("0");
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Minimum value Exceed.", ShadowToast.getTextOfLatestToast());
        // A refused value keeps the dialog open for another entry.
        assertTrue(dialog.isShowing());
        // Text that is no number is refused as 0.
        ShadowToast.reset();
        seconds.setText(".");
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Minimum value Exceed.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        seconds.setText("3");
        dialog.findViewById(R.id.tvSave).performClick();
        assertFalse(dialog.isShowing());
        // 3 s per slide: (3 - 1) x 3 = 6 s.
        assertEquals("00:06", timeline());

        // The fixed mode spreads 15 s over the three slides.
        click(R.id.radiobtn_instagam);
        assertEquals(5f, activity.secondsPerFrame, 0f);
        // 15 / 3 = 5 s per slide, so the timeline reads (3 - 1) x 5 = 10 s.
        assertEquals("00:10", timeline());
    }

    @Test
    public void musicIsPickedAndRemoved() {
        click(R.id.ivbtn_preview_music);
        click(R.id.ivbtn_preview_music_online);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioSelectActivity.class.getName(), pick.getComponent().getClassName());
        // The chooser request carries "mindex" 0.
        assertEquals(0, pick.getIntExtra("mindex", -1));

        // A 60 s track registered with the shadow player so it can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/song.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent result = new Intent().putExtra("audiopath", "/sdcard/song.mp3").putExtra("audioname", "song");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        idle();
        assertTrue(PreferenceManager.hasMusic());
        // The picked path becomes audioPath, and the music flag is set.
        assertEquals("/sdcard/song.mp3", activity.audioPath);
        // The seek bar sets where the track starts.
        ((SeekBar) activity.findViewById(R.id.seek_music)).setProgress(30000);
        // Seek bar progress is read as milliseconds into the track: 30000 → 30 s.
        assertEquals(30000, activity.playPosition);

        click(R.id.btn_remove_music);
        assertFalse(PreferenceManager.hasMusic());
        assertEquals(null, activity.audioPath);

        // A track that can't be read is not taken, so the export has no broken audio input.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/gone.mp3"), new java.io.IOException("unreadable"));
        // Calls playAudio directly, since the registered IOException makes the player's data
        // source fail.
        activity.playAudio("/sdcard/gone.mp3", "gone");
        assertFalse(PreferenceManager.hasMusic());
        assertEquals(null, activity.audioPath);
        assertEquals(null, activity.player);
    }

    @Test
    public void removingMusicDuringThePreviewStopsIt() {
        // With the choreographer paused, animation frames advance only when the looper clock is
        // moved.
        ShadowChoreographer.setPaused(true);
        click(R.id.ivbtn_preview_music);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/song.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity.playAudio("/sdcard/song.mp3", "song");
        click(R.id.ivbtn_preview);
        // Cancels the real-time seek bar timer so it cannot run on during the rest of the test.
        activity.playTimer.cancel();
        MediaPlayer playing = activity.player;
        assertTrue(playing.isPlaying());

        click(R.id.btn_remove_music);
        // END means the removed track's player was released, not only paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        click(R.id.ivbtn_preview);
        assertFalse(activity.previewPlaying);
    }

    @Test
    public void filterPicksApplyToThePreview() throws Exception {
        // The slides move on with the host's frames only as the test's idleFor moves the clock.
        ShadowChoreographer.setPaused(true);
        click(R.id.ivbtn_preview_filter);
        LinearLayout strip = activity.findViewById(R.id.ll_hs_container);
        // The filter strip holds nine thumbnails. Index 1 is grayscale, as the next assertion
        // shows.
        assertEquals(9, strip.getChildCount());
        View grayscale = strip.getChildAt(1).findViewById(R.id.llThumb);
        grayscale.performClick();
        idle();
        assertEquals(1, AppUtils.filterIndex);

        click(R.id.ivbtn_preview);
        assertTrue(activity.previewPlaying);
        // The seek bar's timer runs in real time; only Stop is to end this preview.
        activity.playTimer.cancel();
        final ImageView preview = activity.findViewById(R.id.iv_preview);
        // The first slide is drawn after background work, so the looper is pumped until the
        // preview has a drawable.
        waitFor(() -> preview.getDrawable() != null);
        int shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_preview)).getDrawable()).getBitmap().getPixel(10, 10);
        // A grayscale slide: the red, green or blue photo as a gray of its brightness.
        assertEquals(Color.red(shown), Color.green(shown), 3);
        assertEquals(Color.red(shown), Color.blue(shown), 3);
        assertTrue("" + Color.red(shown), Color.red(shown) > 20);
        click(R.id.ivbtn_preview);
        assertFalse(activity.previewPlaying);
        // Stopping the preview hides its container.
        assertEquals(View.GONE, activity.findViewById(R.id.fl_preview).getVisibility());
    }

    @Test
    public void themeScreenAndTransitionStrip() {
        click(R.id.ivbtn_preview_theme);
        Intent themes = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThemeTabActivity.class.getName(), themes.getComponent().getClassName());

        click(R.id.ivbtn_preview_transition);
        RecyclerView strip = activity.findViewById(R.id.recycler_theme);
        assertNotNull(strip);
        // Measures and lays the strip out at 1000 x 100 so it binds view holders. Before layout,
        // findViewHolderForAdapterPosition has nothing to return.
        strip.measure(0, 0);
        strip.layout(0, 0, 1000, 100);
        // One strip item per ThemeType.
        assertEquals(ThemeType.values().length, strip.getAdapter().getItemCount());
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_effect).performClick();
        // Tapping item 1 selects ThemeType.values()[1].
        assertEquals(ThemeType.values()[1], AdHelper.getInstance().theme);
    }

    @Test
    public void backClosesThePanelThenLeavesForThePhotos() {
        // The first back press keeps the activity and all three frame paths.
        activity.onBackPressed();
        assertEquals(3, AdHelper.framePaths.size());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The second back press finishes, returns to SelectImageActivity and deletes the QyzxcTmp
        // folder.
        assertTrue(activity.isFinishing());
        assertEquals(images.tovideo.activity.SelectImageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "WeddingVideoMaker/QyzxcTmp").exists());
    }
}

/*
 * Exercises the save flow of VideoMakerActivity end to end and inspects the MP4 it writes, using
 * the ffmpeg and ffprobe command-line tools started as host processes. run is the shared process
 * helper and fails the test on a nonzero exit. durations turns ffprobe output into a map of
 * durations. export fills the name dialog, waits for the viewer intent and returns the file that
 * intent names. withMusic attaches a generated tone first. Every test begins from
 * VideoMakerActivityTest.open, which resets framePath and filterIndex; the test that changes
 * formatIndex puts it back itself.
 */
package top.app.moviemaker.weddingvideomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.app.moviemaker.weddingvideomaker.VideoMakerActivityTest.idle;
import static top.app.moviemaker.weddingvideomaker.VideoMakerActivityTest.open;
import static top.app.moviemaker.weddingvideomaker.VideoMakerActivityTest.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import images.tovideo.ImageCreatorServiceTest;
import images.tovideo.activity.VideoViewActivity;
import images.tovideo.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/** Three photos at 2 s a slide make a video of (3 - 1) x 2 = 4 s. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w160dp-h240dp")
public class VideoExportTest {
    /**
     * App folder on the emulated external storage. The tests create music, theme and Square files
     * under it and check that the temporary paths there are gone.
     */
    final File app = new File(Environment.getExternalStorageDirectory(), "WeddingVideoMaker");

    /**
     * Merges stderr into stdout so a single reader drains both streams and the child cannot stall
     * on a full error pipe. Returns the output with '\n' after each line.
     */
    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = reader.readLine()) != null; ) {
            out.append(line).append('\n');
        }
        // waitFor runs only after the read loop reaches end of stream. A nonzero exit fails the
        // test with the tool's whole output as the message, so an ffmpeg error is visible in the
        // failure.
        assertEquals(out.toString(), 0, process.waitFor());
        return out.toString();
    }

    /** Stream type -> duration in seconds, and "format" -> the file's duration. */
    static Map<String, Double> durations(File video) throws Exception {
        // With compact=p=0:nk=1, ffprobe prints "codec_type|duration" for each stream and a bare
        // duration for the format section, e.g. "video|4.000000", "audio|1.000000", "4.000000".
        Map<String, Double> map = new HashMap<>();
        for (String line : run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,duration:format=duration",
                "-of", "compact=p=0:nk=1", video.getPath()).split("\n")) {
            // String.split takes a regex, so the pipe has to be escaped.
            String[] f = line.split("\\|");
            // A line with two fields is keyed by its type, and a single-field line is the format
            // line. A second stream of the same type overwrites the first. A last field that is
            // not a number makes parseDouble throw NumberFormatException.
            map.put(f.length > 1 ? f[0] : "format", Double.parseDouble(f[f.length - 1]));
        }
        return map;
    }

    /** Renders the transitions, saves under the name and waits for the viewer to open. */
    static File export(VideoMakerActivity activity, String name) throws Exception {
        // Runs before the save button so the renderer's output exists when saving starts.
        ImageCreatorServiceTest.render();
        activity.findViewById(R.id.ivBtnNextforsave).performClick();
        idle();
        // This is the story-name dialog opened by the next-for-save button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edStoryName)).setText(name);
        dialog.findViewById(R.id.tvSave).performClick();
        // A one-element array lets the lambda store the intent it found, because a lambda may only
        // capture effectively final locals. waitFor keeps pumping the looper until the encode
        // finishes, for up to 60 s.
        Intent[] viewer = new Intent[1];
        waitFor(() -> (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(VideoViewActivity.class.getName(), viewer[0].getComponent().getClassName());
        // The viewer is handed the output path in the "videourl" extra.
        File video = new File(viewer[0].getStringExtra("videourl"));
        assertTrue(video.exists());
        return video;
    }

    /**
     * Writes a 440 Hz sine of the given length with ffmpeg's lavfi source. It registers the tone
     * with ShadowMediaPlayer so the activity's player can prepare it. It then opens the music
     * panel, taps the pick button and answers the chooser request with the path and name, as the
     * audio picker would.
     */
    VideoMakerActivity withMusic(int seconds) throws Exception {
        VideoMakerActivity activity = open();
        File track = new File(app, "music/tone.mp3");
        track.getParentFile().mkdirs();
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, track.getPath());
        // MediaInfo takes a duration in milliseconds (e.g. 5 s → 5000) and a preparation delay of
        // 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        activity.findViewById(R.id.ivbtn_preview_music).performClick();
        activity.findViewById(R.id.ivbtn_preview_music_online).performClick();
        Intent picked = new Intent().putExtra("audiopath", track.getPath()).putExtra("audioname", "tone");
        // receiveResult pairs the result with the intent that started the chooser.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, picked);
        idle();
        return activity;
    }

    @Test
    public void exportHoldsFilterAndFrameAndLastsTheSlides() throws Exception {
        // Pixels of a new ARGB_8888 bitmap are all zero, i.e. transparent. Only columns 0–9 of the
        // 20 are painted, which leaves the right half clear.
        VideoMakerActivity activity = open();
        // A frame theme: opaque white on the left half, clear on the right.
        Bitmap overlay = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 20; y++) {
                overlay.setPixel(x, y, Color.WHITE);
            }
        }
        File frame = new File(app, "Themes/n_rose.png");
        frame.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(frame)) {
            overlay.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // framePath names the overlay PNG just written. filterIndex 1 is the grayscale entry in
        // the filter strip.
        AppUtils.framePath = frame.getPath();
        AppUtils.filterIndex = 1;

        ImageCreatorServiceTest.render();
        activity.findViewById(R.id.ivBtnNextforsave).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edStoryName)).setText("");
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Please Enter Story Name.", ShadowToast.getTextOfLatestToast());
        // An empty Square/Taken.mp4 is enough to trigger the duplicate-name check.
        new File(app, "Square").mkdirs();
        new File(app, "Square/Taken.mp4").createNewFile();
        ((EditText) dialog.findViewById(R.id.edStoryName)).setText("Taken");
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Story Name Already Exist.", ShadowToast.getTextOfLatestToast());
        // The Instagram format (instaidx 2) saves in Square too, so it refuses the name as well.
        VideoMakerActivity.formatIndex = 2;
        // Cleared so the assertion below reads a toast from this tap and not the earlier one.
        ShadowToast.reset();
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Story Name Already Exist.", ShadowToast.getTextOfLatestToast());
        // Restored so the export below saves to Square, where it is checked.
        VideoMakerActivity.formatIndex = 0;
        dialog.dismiss();

        // export opens a fresh name dialog, so the one dismissed above is not reused.
        File video = export(activity, "Our Day");
        assertEquals(new File(app, "Square/Our Day.mp4"), video);
        Map<String, Double> d = durations(video);
        // Three slides at 2 s give (3 - 1) x 2 = 4 s. No music was picked, so the file has no
        // audio stream key.
        assertEquals(4.0, d.get("format"), 0.1);
        assertFalse(d.containsKey("audio"));
        // A successful export removes its temporary paths.
        assertFalse(new File(app, ".tmp").exists());
        assertFalse(new File(app, ".video.txt").exists());
        assertFalse(new File(app, "QyzxcTmp").exists());

        File still = new File(app, "still.png");
        // Takes one frame at 0.1 s, which falls inside the first slide.
        run("ffmpeg", "-v", "error", "-y", "-ss", "0.1", "-i", video.getPath(), "-frames:v", "1", still.getPath());
        Bitmap shot = BitmapFactory.decodeFile(still.getPath());
        // A quarter of the width lies under the overlay's white half, and three quarters lies
        // under its clear half.
        int left = shot.getPixel(shot.getWidth() / 4, shot.getHeight() / 2);
        int right = shot.getPixel(shot.getWidth() * 3 / 4, shot.getHeight() / 2);
        // Thresholds just under 255 allow for colour lost in encoding.
        assertTrue(Integer.toHexString(left), Color.red(left) > 235 && Color.blue(left) > 235);
        // The red first slide through the grayscale filter.
        assertEquals(Color.red(right), Color.green(right), 12);
        assertEquals(Color.red(right), Color.blue(right), 12);
        // The gray must be neither black nor white, which shows the red photo passed through the
        // filter. The 50–120 range leaves room for encoding error.
        assertTrue(Integer.toHexString(right), Color.red(right) > 50 && Color.red(right) < 120);
    }

    @Test
    public void aFailedEncodeSaysSoAndOpensNoViewer() throws Exception {
        VideoMakerActivity activity = open();
        ImageCreatorServiceTest.render();
        activity.findViewById(R.id.ivBtnNextforsave).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edStoryName)).setText("Failed");
        ShadowToast.reset();
        // /bin/false exits nonzero, so the encode fails. The property is cleared in finally so the
        // other exports use the real tool even if the wait times out.
        System.setProperty("ffmpeg.path", "/bin/false");
        Intent[] viewer = new Intent[1];
        try {
            dialog.findViewById(R.id.tvSave).performClick();
            // Stops on whichever arrives first, the toast or a started viewer, so a wrong outcome
            // is caught instead of waiting out the timeout.
            waitFor(() -> ShadowToast.getLatestToast() != null
                    || (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null);
        } finally {
            System.clearProperty("ffmpeg.path");
        }
        assertEquals(null, viewer[0]);
        assertEquals("Video could not be created.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app, "Square/Failed.mp4").exists());
        // The slides stay for another try.
        assertTrue(new File(app, "QyzxcTmp/frame_00001.jpg").exists());
        // No output file was left behind, so the same name is accepted on the retry.
        assertEquals(new File(app, "Square/Failed.mp4"), export(activity, "Failed"));
    }

    @Test
    public void longerMusicIsCutAtTheVideosEnd() throws Exception {
        // A 5 s tone under a 4 s video.
        Map<String, Double> d = durations(export(withMusic(5), "Long"));
        assertEquals(4.0, d.get("video"), 0.1);
        // The audio tolerance is wider than the video's, to allow for audio frame boundaries.
        assertEquals(4.0, d.get("audio"), 0.25);
    }

    @Test
    public void shorterMusicLeavesTheVideoWhole() throws Exception {
        // A 1 s tone under a 4 s video.
        Map<String, Double> d = durations(export(withMusic(1), "Short"));
        assertEquals(4.0, d.get("video"), 0.1);
        assertEquals(1.0, d.get("audio"), 0.2);
    }
}

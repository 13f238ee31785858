/*
 * Drives the video viewer screen through Robolectric against a real file made by MyCreationTest's
 * helpers. Each test opens the screen with open, which passes the file path and a caller tag as
 * extras. The tests then check playback, seeking, sharing, deletion and the prompts shown on back.
 * The prompt tests depend on the click, rate and share counters in PreferenceManager. They set
 * those counters before each open because the screen reads and changes them.
 */
package images.tovideo.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

import images.tovideo.imagealbumselection.MainActivity;
import images.tovideo.imagealbumselection.MyCreationTest;
import images.tovideo.utils.PreferenceManager;
import top.app.moviemaker.weddingvideomaker.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {
    /**
     * Made afresh before every test, so the delete in the first test leaves the other tests their
     * own file.
     */
    File video;

    @Before
    public void setUp() throws Exception {
        MyCreationTest.setUpHost();
        video = MyCreationTest.makeVideo("Party.mp4");
    }

    /**
     * The from tag picks what back does: "main" in the playback test, "vmaker" where the rate,
     * share and create-more prompts are expected.
     */
    VideoViewActivity open(String from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class)
                .putExtra("videourl", video.getPath()).putExtra("fromactivity", from);
        return Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
    }

    @Test
    public void playsSharesAndDeletesTheVideo() {
        VideoViewActivity viewer = open("main");
        VideoView player = viewer.findViewById(R.id.vvScreen);
        ShadowVideoView shadowPlayer = shadowOf(player);
        assertEquals(video.getPath(), shadowPlayer.getVideoPath());
        viewer.findViewById(R.id.ivBtnPreview).performClick();
        assertTrue(player.isPlaying());
        // Calls the seek listener directly with fromUser true, as a drag would; 1500 ms shows as
        // "00:01" because the label counts whole seconds.
        viewer.onProgressChanged((SeekBar) viewer.findViewById(R.id.seekVideo), 1500, true);
        assertEquals(1500, player.getCurrentPosition());
        assertEquals("00:01", ((TextView) viewer.findViewById(R.id.tvSeekLeft)).getText().toString());
        viewer.findViewById(R.id.ivBtnPreview).performClick();
        assertFalse(player.isPlaying());

        viewer.findViewById(R.id.ivBtnShareVideo).performClick();
        // The share button wraps its send intent in a chooser, so the stream Uri is read from the
        // chooser's EXTRA_INTENT rather than the started intent.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));

        viewer.findViewById(R.id.ivBtnwhatsApp).performClick();
        Intent whatsApp = shadowOf(viewer).getNextStartedActivity();
        // This second share names one package instead of going through a chooser, so the stream
        // sits on the started intent itself.
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals(Uri.fromFile(video), whatsApp.getParcelableExtra(Intent.EXTRA_STREAM));

        viewer.findViewById(R.id.ivBtnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirmed delete finish before the file and the media
        // store are checked; the query by _data must then find no rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.exists());
        Cursor rows = viewer.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[]{video.getPath()}, null);
        assertEquals(0, rows.getCount());
        rows.close();
        // The return home is posted with a delay, so MainActivity only appears as the next start
        // after two seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAfterAnExportPromptsAsCounted() {
        // With every counter at zero, back from an export shows the rate prompt; Cancel there
        // raises the share count to 1, which the next open reads.
        PreferenceManager.setClickCount(0);
        PreferenceManager.setRateCount(0);
        PreferenceManager.setShareCount(0);
        VideoViewActivity viewer = open("vmaker");
        viewer.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals("Rate our App?", ((TextView) rate.findViewById(R.id.tvHeader)).getText().toString());
        rate.findViewById(R.id.tvCancel).performClick();
        assertEquals(1, PreferenceManager.getShareCount());

        // With the share count now 1, the prompt that follows has a Save button that goes home
        // with createmore set to 1.
        VideoViewActivity again = open("vmaker");
        again.onBackPressed();
        Dialog more = ShadowDialog.getLatestDialog();
        more.findViewById(R.id.tvSave).performClick();
        Intent home = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(1, home.getIntExtra("createmore", 0));

        // A click count of 5 and a rate count of 3 bring up the share prompt instead.
        PreferenceManager.setClickCount(5);
        PreferenceManager.setRateCount(3);
        VideoViewActivity third = open("vmaker");
        third.onBackPressed();
        assertEquals("Share App to Friend ?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvHeader)).getText().toString());
    }

    @Test
    public void yesOnARatePromptWithNoStoreAppGoesHome() {
        // checkActivities(true) makes startActivity throw when nothing can handle the intent, as
        // on a device with no store app; the screen must then fall back to MainActivity and
        // finish.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PreferenceManager.setShareCount(0);
        // Rate counts 0 and 3 are each tried with a share count of 0, and in both the prompt's
        // Save button must end at home.
        for (int rateCount : new int[]{0, 3}) {
            PreferenceManager.setClickCount(0);
            PreferenceManager.setRateCount(rateCount);
            VideoViewActivity viewer = open("vmaker");
            viewer.onBackPressed();
            ShadowDialog.getLatestDialog().findViewById(R.id.tvSave).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
            assertTrue(viewer.isFinishing());
        }
    }
}

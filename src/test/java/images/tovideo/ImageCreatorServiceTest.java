/*
 * Drives the service that turns the frame photos listed in AdHelper.framePaths into transition
 * images, using the theme chosen on the AdHelper instance. The test fills that static list with
 * solid-colour JPEGs and picks the Wipe theme. It then runs the service's intent handler on a
 * worker thread through render and checks the images listed in session.videoImages and the
 * ImageCreatorService.isFinished flag. Colours are checked with a small tolerance because every
 * image is a lossy JPEG.
 */
package images.tovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import images.tovideo.ads.AdHelper;
import images.tovideo.theme.ThemeType;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageCreatorServiceTest {

    /**
     * Writes a 64x48 JPEG of one colour into WeddingVideoMaker/QyzxcTmp and returns its absolute
     * path for the frame list.
     */
    public static String photo(String name, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "WeddingVideoMaker/QyzxcTmp/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getAbsolutePath();
    }

    public static void assertColour(int expected, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // Samples only the centre pixel. Each channel may differ from the expected colour by up to
        // 8, which absorbs JPEG rounding.
        int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertEquals(Color.red(expected), Color.red(c), 8);
        assertEquals(Color.green(expected), Color.green(c), 8);
        assertEquals(Color.blue(expected), Color.blue(c), 8);
    }

    /** Runs the service's work on a worker thread, as IntentService does. */
    public static void render() throws Exception {
        final Intent intent = new Intent();
        // The intent is empty, so the service works only from the static AdHelper state the test
        // set up.
        final ImageCreatorService service = Robolectric.buildService(ImageCreatorService.class, intent).create().get();
        Thread worker = new Thread() {
            public void run() {
                service.onHandleIntent(intent);
            }
        };
        worker.start();
        // join blocks until the handler returns, so the assertions never run against half-written
        // frames.
        worker.join();
        // Runs anything the service posted to the main thread while it worked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rendersThirtyJoinedFramesPerPairWithThePickedTheme() throws Exception {
        AdHelper session = AdHelper.getInstance();
        // framePaths is static, so it is cleared first. Three photos give two pairs: red to green,
        // and green to blue.
        AdHelper.framePaths.clear();
        AdHelper.framePaths.add(photo("frame_00001.jpg", Color.RED));
        AdHelper.framePaths.add(photo("frame_00002.jpg", Color.GREEN));
        AdHelper.framePaths.add(photo("frame_00003.jpg", Color.BLUE));
        session.setSelectedTheme(ThemeType.Wipe.toString());

        render();

        assertTrue(ImageCreatorService.isFinished);
        // 60 = 2 pairs × 30 frames per pair.
        assertEquals(60, session.videoImages.size());
        // Pair 1's frames go to .tmp/IMG_001 as img01 to img30: list index 0 is its img01, and
        // index 29 its img30.
        File pair1 = new File(Environment.getExternalStorageDirectory(), "WeddingVideoMaker/.tmp/IMG_001");
        assertEquals(new File(pair1, "img01.jpg").getAbsolutePath(), session.videoImages.get(0));
        assertEquals(new File(pair1, "img30.jpg").getAbsolutePath(), session.videoImages.get(29));
        // The source is 64 pixels wide, so matching AdHelper.width shows each frame is scaled to
        // that width.
        assertEquals(AdHelper.width, BitmapFactory.decodeFile(session.videoImages.get(0)).getWidth());
        // Each transition starts on its first slide and ends on the next, so pairs join.
        assertColour(Color.RED, session.videoImages.get(0));
        assertColour(Color.GREEN, session.videoImages.get(29));
        // Index 30 is the first frame of pair 2 and is green, the same colour as pair 1's last
        // frame.
        assertColour(Color.GREEN, session.videoImages.get(30));
        assertColour(Color.BLUE, session.videoImages.get(59));
        // Wipe's first mask sweeps from the left: halfway, the left side shows the next slide.
        Bitmap middle = BitmapFactory.decodeFile(session.videoImages.get(15));
        assertEquals(Color.green(Color.GREEN), Color.green(middle.getPixel(2, middle.getHeight() / 2)), 8);
        assertEquals(Color.red(Color.RED), Color.red(middle.getPixel(middle.getWidth() - 3, middle.getHeight() / 2)), 8);

        // A frame file that can't be opened (a folder stands in its place) is left out of the list.
        File blocked = new File(pair1, "img05.jpg");
        blocked.delete();
        // Making a child inside leaves a non-empty directory standing at img05's path.
        new File(blocked, "x").mkdirs();
        render();
        // 59 = 60 minus the blocked frame. It is not 119, so a second render rebuilds the list
        // rather than adding to it.
        assertEquals(59, session.videoImages.size());
        assertFalse(session.videoImages.contains(blocked.getAbsolutePath()));
    }
}

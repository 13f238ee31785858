/*
 * Posts a video from FacebookShareActivity while the current token holds only read permissions.
 * The test checks that posting gains "publish_actions", shows a toast and finishes the screen, and
 * that it leaves the video bytes and the typed description as two files. A path with no file
 * behind it must give an error toast and keep the screen open. Posting completes asynchronously,
 * so both tests poll with waitFor before asserting.
 */
package images.tovideo.activity;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import top.app.moviemaker.weddingvideomaker.R;

import static images.tovideo.PhotoTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Posting a video through the real screen, against the stand-in's share (into facebook-graph/posts). */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareActivityTest {

    /**
     * Each successful post leaves its files in this folder, which the first test lists.
     */
    private final File posts = new File(Environment.getExternalStorageDirectory(), "facebook-graph/posts");

    /**
     * Only read permissions are granted here, so the "publish_actions" permission asserted later
     * can only have come from the post itself.
     */
    @Before
    public void signedInForReadingOnly() {
        AccessToken.setCurrentAccessToken(new AccessToken(new HashSet<String>(Arrays.asList("public_profile", "user_photos"))));
    }

    /**
     * The current token is static, so it is cleared to keep it from reaching the next test.
     */
    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * The path goes in the "videourl" extra, and the description is typed before the post button
     * is clicked; the helper returns at once, and callers wait for the outcome.
     */
    private FacebookShareActivity post(String videoPath, String description) {
        FacebookShareActivity share = Robolectric.buildActivity(FacebookShareActivity.class,
                new Intent().putExtra("videourl", videoPath)).setup().get();
        ((EditText) share.findViewById(R.id.edFbContent)).setText(description);
        share.findViewById(R.id.ivBtnPost).performClick();
        return share;
    }

    @Test
    public void postAsksForPublishingAndPostsTheVideoWithItsDescription() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "movie.mp4");
        // A few fixed bytes act as the video so that the posted copy can be compared byte for
        // byte.
        byte[] bytes = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        FileOutputStream out = new FileOutputStream(video);
        out.write(bytes);
        out.close();

        final FacebookShareActivity share = post(video.getPath(), "Our day");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return share.isFinishing();
            }
        });

        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));
        assertEquals("You can now watch your video on Facebook Wall.", ShadowToast.getTextOfLatestToast());
        File[] posted = posts.listFiles();
        // listFiles gives no fixed order, so the files are sorted; the checks expect the video
        // copy at index 0 and the description at index 1.
        Arrays.sort(posted);
        assertEquals(2, posted.length);
        assertArrayEquals(bytes, java.nio.file.Files.readAllBytes(posted[0].toPath()));
        assertEquals("Our day", new String(java.nio.file.Files.readAllBytes(posted[1].toPath()), "UTF-8"));
    }

    @Test
    public void aVideoThatCannotBeReadIsReportedAndTheScreenStays() throws Exception {
        // No file is created at this path, so the video cannot be read.
        final FacebookShareActivity share = post(new File(Environment.getExternalStorageDirectory(), "gone.mp4").getPath(), "x");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Authorization error...".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        assertFalse(share.isFinishing());
    }
}

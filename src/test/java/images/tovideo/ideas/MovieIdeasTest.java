/*
 * Runs the movie idea screens, which pick photos in a date range given by the sdate, edate and
 * type extras and hand them to SelectImageActivity. The Facebook screen reads albums from folders
 * under facebook-graph on external storage and lists the photos oldest first. It starts with every
 * photo picked, so a tap removes one. The Insta screen has nothing to connect to here, so it only
 * shows its connecting dialog and refuses an empty Next. setUp clears the token, so each test
 * decides whether it is signed in.
 */
package images.tovideo.ideas;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.facebook.AccessToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import images.tovideo.activity.SelectImageActivity;
import images.tovideo.utils.AppUtils;
import top.app.moviemaker.weddingvideomaker.R;

import static images.tovideo.PhotoTestSupport.photo;
import static images.tovideo.PhotoTestSupport.reset;
import static images.tovideo.PhotoTestSupport.row;
import static images.tovideo.PhotoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MovieIdeasTest {

    @Before
    public void setUp() {
        reset();
        AccessToken.setCurrentAccessToken(null);
    }

    private static Intent range(String type) {
        // A start of 0 and an end of Long.MAX_VALUE take in every modification time, so no photo
        // falls outside the range.
        return new Intent().putExtra("sdate", "0").putExtra("edate", "" + Long.MAX_VALUE).putExtra("type", type);
    }

    @Test
    public void facebookPhotosArePickedOldestFirstAndHandedToTheArranger() throws Exception {
        File[] photos = new File[3];
        for (int i = 0; i < 3; i++) {
            photos[i] = photo("facebook-graph/Holiday", "p" + i + ".jpg", 40, 40, Color.RED);
            // Each later photo is one day (86400000 ms) older, so p2 is the oldest and p0 the
            // newest.
            photos[i].setLastModified(1500000000000L - i * 86400000L);
        }
        FbMovieMakerActivity activity = Robolectric.buildActivity(FbMovieMakerActivity.class, range("all")).setup().get();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.rvAlbumList);
        waitFor(() -> grid.getAdapter() != null);
        // The adapter is set only once the load finishes, so waitFor polls for it before the count
        // is read.
        assertEquals(3, grid.getAdapter().getItemCount());

        // Row 1 holds the middle photo, p1, and the tap unpicks it, leaving p2 then p0 for the
        // hand-off.
        row(grid, 1).findViewById(R.id.ivSelection).performClick();
        activity.findViewById(R.id.ivBtnNext).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectImageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("instaidx", -1));
        assertEquals(2, AppUtils.templateItems.size());
        assertEquals(Uri.fromFile(photos[2]).toString(), AppUtils.templateItems.get(0).path);
        assertEquals(Uri.fromFile(photos[0]).toString(), AppUtils.templateItems.get(1).path);
    }

    @Test
    public void instagramHasNoPhotosToHandOn() {
        InstaMovieMakerActivity activity = Robolectric.buildActivity(InstaMovieMakerActivity.class, range("all")).setup().get();
        // With no photos loaded, Next must show the toast and start nothing.
        activity.findViewById(R.id.ivBtnNextforsave).performClick();
        assertEquals("Select At Least One Image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Nothing connects to Instagram here, so back closes the connecting dialog and leaves the screen usable. */
    @Test
    public void instagramsConnectingDialogClosesWithBack() {
        InstaMovieMakerActivity activity = Robolectric.buildActivity(InstaMovieMakerActivity.class, range("all")).setup().get();
        assertTrue(activity.progressDialog.isShowing());
        // A full down and up back press is sent, since the dialog's back handling runs on the key
        // up.
        activity.progressDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.progressDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.progressDialog.isShowing());
        // Only the dialog goes; the screen itself stays open.
        assertFalse(activity.isFinishing());
    }

    /** A sign-in that didn't grant user_photos gets its toast and no dialog left up for good. */
    @Test
    public void facebookPhotosWithoutThePhotoPermissionCloseTheirDialog() {
        // The token grants no user_photos, so the screen must stop before loading and close its
        // dialog.
        AccessToken.setCurrentAccessToken(new AccessToken(new HashSet<>(Arrays.asList("public_profile", "email"))));
        FbMovieMakerActivity activity = Robolectric.buildActivity(FbMovieMakerActivity.class, range("all")).setup().get();
        assertEquals("permission not authorized", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.progressDialog.isShowing());
    }
}

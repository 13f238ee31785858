/*
 * Checks the drafts screen, which lists draft folders under the app folder on external storage,
 * using frame files written by PhotoTestSupport. Deleting a draft removes its folder and its row.
 * Tapping a draft copies its frames into the app's tmp folder on an AsyncTask. When every frame
 * copies, the tap opens SelectImageActivity with the folder name and the draft folder is gone.
 * reset() returns an object whose app_folder_name string names the app folder.
 */
package images.tovideo.album;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import images.tovideo.activity.DraftActivity;
import images.tovideo.activity.SelectImageActivity;
import top.app.moviemaker.weddingvideomaker.R;

import static images.tovideo.PhotoTestSupport.photo;
import static images.tovideo.PhotoTestSupport.reset;
import static images.tovideo.PhotoTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumFragmentTest {

    @Test
    public void draftsLeaveOutThePreviewFolderAndGoWithTheirFolder() throws Exception {
        // Two folders are made but the count must be 1, because the QyzxcTmp folder is left out of
        // the list.
        String app = reset().getString(R.string.app_folder_name);
        File draft = photo(app + "/Old", "frame_00001.jpg", 40, 40, Color.RED).getParentFile();
        photo(app + "/QyzxcTmp", "frame_00001.jpg", 40, 40, Color.BLUE);
        DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class).setup().get();
        RecyclerView list = (RecyclerView) drafts.findViewById(R.id.rvAlubmPhotos);
        assertEquals(1, list.getAdapter().getItemCount());

        // The delete asks first; the positive button confirms, and idling the looper lets the
        // removal and the list update land.
        row(list, 0).findViewById(R.id.ivBtnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(draft.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Taps the only draft's picture; the copy runs at once and its result waits on the main looper. */
    private static void tapDraft(DraftActivity drafts) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        row((RecyclerView) drafts.findViewById(R.id.rvAlubmPhotos), 0).findViewById(R.id.ivVideoThumb).performClick();
    }

    @Test
    public void aDraftWhoseFramesCannotBeCopiedStaysAndOpensNothing() throws Exception {
        String app = reset().getString(R.string.app_folder_name);
        File root = new File(Environment.getExternalStorageDirectory(), app);
        // The first frame can't be read; a later frame can't be read; tmp can't take the copy.
        for (int failing = 0; failing < 3; failing++) {
            File draft = new File(root, "Draft" + failing);
            // In case 0 the first frame path is a directory, so it can't be read as an image.
            if (failing == 0) {
                new File(draft, "frame_00001.jpg").mkdirs();
            } else {
                photo(app + "/Draft" + failing, "frame_00001.jpg", 40, 40, Color.RED);
                // Case 1 makes the second frame a directory and case 2 makes the tmp target of the
                // first frame one; the child "x" makes mkdirs create the named path itself as a
                // folder.
                new File(failing == 1 ? new File(draft, "frame_00002.jpg") : new File(root, "tmp/frame_00001.jpg"), "x").mkdirs();
            }
            DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class).setup().get();
            tapDraft(drafts);
            ShadowLooper.idleMainLooper();
            // In every case the draft's first frame must still be in place and no screen may have
            // opened.
            assertTrue(new File(draft, "frame_00001.jpg").exists());
            assertNull(shadowOf(drafts).getNextStartedActivity());
            // Clearing the whole app folder gives the next case a tree with no tmp folder or draft
            // left over.
            AlbumFragment.deleteRecursively(root);
        }
    }

    @Test
    public void aDraftOpensThoughItsScreenWasClosedDuringTheCopy() throws Exception {
        String app = reset().getString(R.string.app_folder_name);
        File draft = photo(app + "/Old", "frame_00001.jpg", 40, 40, Color.RED).getParentFile();
        ActivityController<DraftActivity> controller = Robolectric.buildActivity(DraftActivity.class).setup();
        tapDraft(controller.get());
        // The screen is destroyed while the copy's result is still queued; idling afterwards
        // checks that the result still opens the next screen and moves the frames.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SelectImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Old", open.getStringExtra("foldername"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), app + "/tmp/frame_00001.jpg").exists());
        assertFalse(draft.exists());
    }

    @Test
    public void aFileInPlaceOfTheAppFolderListsNoDrafts() throws Exception {
        String app = reset().getString(R.string.app_folder_name);
        // File.listFiles returns null for a plain file, and the screen must still come up showing
        // zero rows.
        new File(Environment.getExternalStorageDirectory(), app).createNewFile();
        DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class).setup().get();
        assertEquals(0, ((RecyclerView) drafts.findViewById(R.id.rvAlubmPhotos)).getAdapter().getItemCount());
    }
}

/*
 * Tests SelectImageActivity, which arranges the selection held in the static
 * AppUtils.templateItems inside the static dragGridView. Setup creates three single-colour photos
 * in one album and picks all three through the album screen, so each test starts with three
 * selected items. Tests open the screen and wait until loading is done, then drag cells or press
 * Next. Next writes frames to AdHelper.framePaths and opens VideoMakerActivity. Saving a draft
 * writes the frames to a named folder that DraftActivity reopens. Other tests delete a picked
 * photo, or block a frame's file with a folder, to check that the bad item is skipped and the next
 * screen opens only once.
 */
package images.tovideo.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import images.tovideo.ads.AdHelper;
import images.tovideo.imagealbumselection.MainActivity;
import images.tovideo.utils.AppUtils;
import top.animoto.android.views.DraggableGridView;
import top.app.moviemaker.weddingvideomaker.R;
import top.app.moviemaker.weddingvideomaker.VideoMakerActivity;

import static images.tovideo.PhotoTestSupport.firstAlbum;
import static images.tovideo.PhotoTestSupport.photo;
import static images.tovideo.PhotoTestSupport.pick;
import static images.tovideo.PhotoTestSupport.reset;
import static images.tovideo.PhotoTestSupport.row;
import static images.tovideo.PhotoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectImageActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before anything else because the selection and the grid are static and survive from
        // one test to the next.
        reset();
        // Each photo gets its own colour, so a frame's centre pixel shows which photo it came
        // from.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            photo("DCIM/Alpha", "p" + i + ".jpg", 80, 60, colors[i]);
        }
        DisplayAlbumActivity album = firstAlbum();
        // Picks album positions 0, 1 and 2 in that order, which fills templateItems with three
        // items.
        pick(album, 0, 1, 2);
        // getNextStartedActivity removes each intent as it returns it, so this loop empties the
        // queue and later checks see only intents started by the test.
        while (shadowOf(album).getNextStartedActivity() != null) {
            // the album list this opens is not under test here
        }
    }

    private static SelectImageActivity arranged(Intent intent) throws Exception {
        return arrangedIn(Robolectric.buildActivity(SelectImageActivity.class, intent).setup());
    }

    private static SelectImageActivity arrangedIn(ActivityController<SelectImageActivity> controller) throws Exception {
        final SelectImageActivity activity = controller.get();
        // The dialog is null until the activity creates it, so requiring it to be non-null and
        // hidden separates "loading finished" from "not yet started"; the child count must also
        // match the selection size.
        waitFor(() -> SelectImageActivity.dragGridView.getChildCount() == AppUtils.templateItems.size() && activity.progressDialog != null && !activity.progressDialog.isShowing());
        return activity;
    }

    /**
     * Copies the paths in their current order so that reorders can be compared with a list taken
     * earlier.
     */
    private static List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < AppUtils.templateItems.size(); i++) {
            paths.add(AppUtils.templateItems.get(i).path);
        }
        return paths;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both "now", with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void theStoredSelectionIsArrangedAndDraggingReordersIt() throws Exception {
        List<String> picked = paths();
        // The in-memory list is emptied, so the equal paths after arranging show the screen
        // rebuilt the selection from what it had stored.
        AppUtils.templateItems.clear();
        SelectImageActivity activity = arranged(null);
        assertEquals(picked, paths());
        // The title carries the item count in parentheses, here " (3)".
        assertEquals(activity.getString(R.string.editphoto_title) + " (3)", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        DraggableGridView grid = SelectImageActivity.dragGridView;
        // The grid is measured and laid out at 480x480; without bounds its children could not be
        // hit by touch coordinates.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 480);
        // A press at (80, 80) lands on the first cell.
        touch(grid, MotionEvent.ACTION_DOWN, 80, 80);
        // Holding 50 ms past the long-press timeout starts a drag. Moving to (400, 80) and
        // releasing drops that cell at the end, so the order [0, 1, 2] becomes [1, 2, 0].
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
        touch(grid, MotionEvent.ACTION_MOVE, 400, 80);
        touch(grid, MotionEvent.ACTION_UP, 400, 80);

        assertEquals(picked.get(1), AppUtils.templateItems.get(0).path);
        assertEquals(picked.get(2), AppUtils.templateItems.get(1).path);
        assertEquals(picked.get(0), AppUtils.templateItems.get(2).path);
        // After the drop, the children's tags are renumbered 0 to 2 to match their new places.
        for (int i = 0; i < 3; i++) {
            assertEquals(String.valueOf(i), grid.getChildAt(i).getTag().toString());
        }
    }

    @Test
    public void nextWritesTheFramesAndOpensTheVideoMaker() throws Exception {
        final SelectImageActivity activity = arranged(null);
        activity.findViewById(R.id.ivBtnNextforsave).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(VideoMakerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Next writes one frame per selected item, three here, and each must be a non-empty file.
        assertEquals(3, AdHelper.framePaths.size());
        for (String path : AdHelper.framePaths) {
            assertTrue(new File(path).length() > 0);
        }
    }

    @Test
    public void aSavedDraftReopensWithItsFrames() throws Exception {
        final SelectImageActivity activity = arranged(null);
        // Back asks for a draft name in a dialog instead of leaving the screen.
        activity.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.edDraftName)).setText("Trip");
        ask.findViewById(R.id.tvSave).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The draft folder takes the typed name inside the app folder, and frames are numbered
        // from 1 with five digits, so the third is frame_00003.jpg.
        File draft = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_folder_name) + "/Trip");
        assertTrue(new File(draft, "frame_00003.jpg").length() > 0);

        final DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class).setup().get();
        RecyclerView list = (RecyclerView) drafts.findViewById(R.id.rvAlubmPhotos);
        assertEquals(1, list.getAdapter().getItemCount());
        // Opening the draft reloads its frames into templateItems as local items whose paths end
        // in /tmp/frame_00001.jpg to frame_00003.jpg.
        row(list, 0).findViewById(R.id.ivVideoThumb).performClick();
        waitFor(() -> shadowOf(drafts).peekNextStartedActivity() != null);
        Intent reopen = shadowOf(drafts).getNextStartedActivity();
        assertEquals("Trip", reopen.getStringExtra("foldername"));
        assertEquals(3, AppUtils.templateItems.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(AppUtils.templateItems.get(i).isLocal);
            assertTrue(AppUtils.templateItems.get(i).path.endsWith("/tmp/frame_0000" + (i + 1) + ".jpg"));
        }
        // The reopen intent, carrying "foldername", must also arrange all three frames.
        arranged(reopen);
    }

    private static File appFolder(String name) {
        return new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.app_folder_name) + "/" + name);
    }

    /** The picked photo's file. */
    private static File photoFile(int index) {
        // Selected paths are content URIs, so the backing file is read from the "_data" column of
        // the single matching row.
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse(AppUtils.templateItems.get(index).path), new String[]{"_data"}, null, null, null);
        row.moveToFirst();
        File file = new File(row.getString(0));
        row.close();
        return file;
    }

    private static boolean sameColour(int a, int b) {
        // Each channel may differ by at most 39, so a frame that was scaled or re-encoded still
        // matches its source colour.
        return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
                && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    /** Waits until the background tasks queued so far (drafts' cover task among them) have delivered. */
    private static void finishQueuedTasks() throws Exception {
        // A one-element array lets the anonymous task set the flag from onPostExecute.
        final boolean[] done = {false};
        // execute runs tasks one after another, so this empty task delivers only after every task
        // queued before it has delivered.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        waitFor(() -> done[0]);
    }

    /** The photo at gone is removed from the device after it was picked; Next makes the preview frames. */
    private static void previewWithout(int gone) throws Exception {
        // Records the centre pixel (40, 30) of each 80x60 photo except the one to be removed,
        // keeping their order.
        List<Integer> kept = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File file = photoFile(i);
            if (i != gone) {
                kept.add(BitmapFactory.decodeFile(file.getPath()).getPixel(40, 30));
            }
        }
        // The file behind the picked URI is deleted after picking, so the selection still lists
        // it.
        assertTrue(photoFile(gone).delete());

        final SelectImageActivity activity = arranged(null);
        // The grid still shows all three cells; only frame writing must skip the missing photo.
        assertEquals(3, SelectImageActivity.dragGridView.getChildCount());
        activity.findViewById(R.id.ivBtnNextforsave).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(VideoMakerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Two frames remain, and their centre colours match the kept photos in order, so the gap
        // is not filled by repeating a neighbour.
        assertEquals(2, AdHelper.framePaths.size());
        for (int i = 0; i < 2; i++) {
            Bitmap frame = BitmapFactory.decodeFile(AdHelper.framePaths.get(i));
            assertTrue("frame " + i, sameColour(kept.get(i), frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2)));
        }
    }

    @Test
    public void aFirstPhotoThatCantBeReadIsLeftOutOfThePreview() throws Exception {
        previewWithout(0);
    }

    @Test
    public void aLaterPhotoThatCantBeReadIsLeftOutOfThePreviewNotRepeated() throws Exception {
        previewWithout(1);
    }

    @Test
    public void aLastPreviewFrameThatCantBeWrittenOpensTheVideoMakerOnce() throws Exception {
        // A folder left where the third frame goes, so that frame's file can't be opened.
        assertTrue(new File(appFolder("QyzxcTmp"), "frame_00003.jpg/keep").mkdirs());
        // The folder named "QyzxcTmp" is where Next writes its preview frames, so the blocked
        // third frame cannot be written.
        final SelectImageActivity activity = arranged(null);
        activity.findViewById(R.id.ivBtnNextforsave).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(VideoMakerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second poll returns null, which shows VideoMakerActivity was started only once.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDraftFrameThatCantBeWrittenIsPassedOverAndTheScreenIsTornDownOnce() throws Exception {
        // Records every activity destroyed, to check that the screen is torn down once and only by
        // the controller.
        final List<Activity> destroyed = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) {
                destroyed.add(a);
            }
        });
        // The controller is kept so the test can destroy the activity itself at the end.
        ActivityController<SelectImageActivity> controller = Robolectric.buildActivity(SelectImageActivity.class).setup();
        final SelectImageActivity activity = arrangedIn(controller);
        activity.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.edDraftName)).setText("Trip");
        ask.findViewById(R.id.tvSave).performClick();
        // The draft folder now exists; a folder where the second frame goes keeps that file from opening.
        final File draft = appFolder("Trip");
        assertTrue(new File(draft, "frame_00002.jpg/keep").mkdirs());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // Frames 1 and 3 are still written, so the blocked second frame is passed over rather than
        // stopping the save.
        assertTrue(new File(draft, "frame_00001.jpg").length() > 0);
        assertTrue(new File(draft, "frame_00003.jpg").length() > 0);
        // Lets tasks queued during the save deliver before checking that no further screen was
        // started.
        finishQueuedTasks();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Nothing is destroyed before the controller does it, and destroying once yields exactly
        // one callback.
        assertTrue(destroyed.isEmpty());
        controller.destroy();
        assertEquals(1, destroyed.size());
    }
}
